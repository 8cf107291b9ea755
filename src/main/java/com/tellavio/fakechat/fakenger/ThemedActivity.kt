/*
 * Base activity that applies the dark theme when the settings report dark mode, and locks every
 * screen set up through setContentView to portrait.
 */
package com.tellavio.fakechat.fakenger

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tellavio.fakechat.fakenger.ads.SettingsManager

abstract class ThemedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        if (SettingsManager.getInstance().isDarkMode) {
            try {
                // Set before super.onCreate so the theme applies to views created afterwards; on
                // API 23 and up all system UI flags on the decor view are then cleared.
                setTheme(R.style.AppThemePrivate)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility = 0
                }
            } catch (e: Exception) {
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: Exception) {
        }
    }

}
