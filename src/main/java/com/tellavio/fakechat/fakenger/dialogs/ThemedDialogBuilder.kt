package com.tellavio.fakechat.fakenger.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.SettingsManager

class ThemedDialogBuilder(context: Context) : AlertDialog.Builder(context) {

    // Applies the setting-dependent window background to the built dialog.
    override fun create(): AlertDialog {
        // Exceptions from SettingsManager or the window call are swallowed, so the result of
        // super.create() is still returned.
        val config = super.create()
        try {
            val provider = SettingsManager.getInstance()
            // isDarkMode selects bg_rounded_private; otherwise bg_rounded is used.
            if (provider.isDarkMode) {
                config?.window?.setBackgroundDrawableResource(R.drawable.bg_rounded_private)
            } else {
                config?.window?.setBackgroundDrawableResource(R.drawable.bg_rounded)
            }
        } catch (ignored: Exception) {
        }
        return config
    }
}
