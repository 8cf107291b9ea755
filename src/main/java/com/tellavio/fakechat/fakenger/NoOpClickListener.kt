/*
 * A dialog button listener whose click handler does nothing.
 */
package com.tellavio.fakechat.fakenger

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {}
}
