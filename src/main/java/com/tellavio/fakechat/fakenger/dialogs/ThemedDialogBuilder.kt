package com.tellavio.fakechat.fakenger.dialogs

import android.content.Context
import androidx.appcompat.app.b
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.SettingsManager

class ThemedDialogBuilder(context: Context) : b.a(context) {

    // Applies the setting-dependent window background to the built dialog.
    override fun c(): b {
        // Exceptions from SettingsManager or the window call are swallowed, so the result of
        // super.c() is still returned.
        val config = super.c()
        try {
            val provider = SettingsManager.getInstance()
            // isPrivate selects bg_rounded_private; otherwise bg_rounded is used.
            if (provider.isPrivate()) {
                config?.window?.setBackgroundDrawableResource(R.drawable.bg_rounded_private)
            } else {
                config?.window?.setBackgroundDrawableResource(R.drawable.bg_rounded)
            }
        } catch (ignored: Exception) {
        }
        return config
    }
}
