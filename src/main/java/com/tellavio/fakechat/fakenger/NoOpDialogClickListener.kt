/*
 * Dialog click listener whose onClick ignores the dialog and button.
 */
package com.tellavio.fakechat.fakenger

import android.content.DialogInterface

internal object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
