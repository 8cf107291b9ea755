/*
 * Settings screen: each control starts from the stored value and writes it back through
 * SettingsManager on change; only a dark-mode change sets RESULT_OK.
 */
package com.tellavio.fakechat.fakenger

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import com.tellavio.fakechat.fakenger.ads.SettingsManager

/**
 * The settings that shape the main screen. Each change is saved at once; MainActivity lays itself
 * out again when this screen returns (request 6007), and starts again when the theme changed
 * (RESULT_OK).
 */
class SettingsActivity : AdsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val settings = SettingsManager.getInstance()

        // Checked before the listener is set, so the initial state is not written back.
        findViewById<RadioButton>(if (settings.isNewUi) R.id.rbNewUI else R.id.rbOldUI).isChecked = true
        findViewById<RadioGroup>(R.id.rgScreenType).setOnCheckedChangeListener { _, checkedId ->
            settings.setNewUi(checkedId == R.id.rbNewUI)
        }

        val swTwentyFourHourTime = findViewById<Switch>(R.id.swTwentyFourHourTime)
        swTwentyFourHourTime.isChecked = settings.is24HourTime()
        swTwentyFourHourTime.setOnCheckedChangeListener { _, isChecked -> settings.set24HourTime(isChecked) }

        val swDarkMode = findViewById<Switch>(R.id.swDarkMode)
        swDarkMode.isChecked = settings.isDarkMode
        swDarkMode.setOnCheckedChangeListener { _, isChecked ->
            settings.isDarkMode = isChecked
            // Stays RESULT_OK even if the switch is turned back, as nothing resets it.
            setResult(RESULT_OK)
        }

        findViewById<RadioButton>(if (settings.isFourTabs()) R.id.rb4Tabs else R.id.rb2Tabs).isChecked = true
        // Only the four-tabs button is listened to; it writes false whenever it loses its check.
        findViewById<RadioButton>(R.id.rb4Tabs).setOnCheckedChangeListener { _, isChecked ->
            settings.setFourTabs(isChecked)
        }
    }
}
