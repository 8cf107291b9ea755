package com.tellavio.fakechat.fakenger.views.fam

/**
 * Told which menu button was clicked, once the menu has collapsed.
 */
interface FloatingMenuListener {
    fun onMenuButtonClicked(clickedButtonId: Int)
}
