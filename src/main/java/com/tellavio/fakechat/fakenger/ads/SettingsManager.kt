/*
 * Keeps the chat display settings as one ChatSettings object, cached in memory and saved as JSON
 * through PreferenceStore under its SETTINGS key. loadSettings fills the cache on first use: it
 * parses the saved JSON, falls back to ChatSettings.createDefault when nothing is saved, and
 * overwrites a string that fails to parse with defaults. Each setter changes one field of the
 * cached object and then saves the whole object again. The public names map onto ChatSettings
 * fields with other names, such as dark mode onto sound and four tabs onto vibrate. The class also
 * compares the installed app version with the one PreferenceStore holds.
 */
package com.tellavio.fakechat.fakenger.ads

import android.content.Context
import android.content.pm.PackageManager
import android.text.format.DateFormat
import androidx.core.content.pm.PackageInfoCompat

import com.squareup.moshi.Moshi

import com.tellavio.fakechat.fakenger.models.ChatSettings
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity

class SettingsManager private constructor() {
    /**
     * This cache is null until loadSettings or initDefaults sets it; once it is set, the saved
     * JSON is not read again for the life of the instance.
     */
    private var settings: ChatSettings? = null

    /**
     * loadSettings.
     */
    @Synchronized
    private fun loadSettings(): ChatSettings? {
        // @Synchronized on the instance means only one thread fills the cache; later calls return
        // the same object at once.
        if (settings != null) {
            return settings
        }

        // PreferenceStore.initialize must already have run, or this read throws.
        val savedSettings = PreferenceStore.getInstance().getSettings()

        if (savedSettings != null) {
            try {
                settings = Moshi.Builder().build()
                    .adapter(ChatSettings::class.java)
                    .fromJson(savedSettings)
            } catch (e: Exception) {
                // Unparseable JSON is replaced on disk by defaults, so the next start does not hit
                // the same error.
                e.printStackTrace()
                settings = ChatSettings.createDefault()
                saveSettingsModel(settings)
            }
        } else {
            // When nothing is saved, defaults are cached but not written until the first setter or
            // initDefaults runs.
            settings = ChatSettings.createDefault()
        }

        return settings
    }

    /**
     * saveSettings.
     */
    private fun saveSettings() {
        try {
            // Turns into JSON whatever loadSettings returns, which is the cached object the setter
            // has just changed.
            val json = Moshi.Builder().build()
                .adapter(ChatSettings::class.java)
                .toJson(loadSettings())

            PreferenceStore.getInstance().saveSettings(json)
        } catch (e: Exception) {
            // A failure is only printed, and the change stays in memory.
            e.printStackTrace()
        }
    }

    /**
     * getPreviewEnabled.
     */
    fun getPreviewEnabled(): Boolean? = loadSettings()?.typingIndicator

    /**
     * Whether the auto conversation repeats: without it a played message is used up.
     */
    val repeatEnabled: Boolean? get() = loadSettings()?.muted


    /**
     * The 24-hour choice is kept in ChatSettings.readReceipts, which is24HourTime reads.
     */
    fun set24HourTime(twentyFourHour: Boolean) {
        loadSettings()?.readReceipts = twentyFourHour
        saveSettings()
    }

    fun setRepeatEnabled(context: Context, repeat: Boolean) {
        // Repeat is kept in ChatSettings.muted, the field repeatEnabled reads.
        loadSettings()?.muted = repeat
        saveSettings()
    }

    /**
     * setSeen.
     */
    fun setSeen(seen: Boolean) {
        // Only true sets the status to SEEN, while typingIndicator takes the flag either way.
        // Example: setSeen(true) and then setSeen(false) leaves the status at SEEN with
        // typingIndicator false.
        if (seen) {
            loadSettings()?.setStatus(ConversationEntity.DeliveryStatus.SEEN)
        }

        loadSettings()?.typingIndicator = seen
        saveSettings()
    }

    fun setNewUi(newUi: Boolean) {
        // The new-UI choice is kept in ChatSettings.notifications, which isNewUi reads.
        loadSettings()?.notifications = newUi
        saveSettings()
    }

    /**
     * Whether the main screen has the new layout (one page, people and group buttons below)
     * rather than the old tabs.
     */
    val isNewUi: Boolean get() = loadSettings()?.notifications ?: false

    /**
     * Whether times are shown on the 24-hour clock.
     */
    fun is24HourTime(): Boolean = loadSettings()?.readReceipts ?: false

    /**
     * saveSettingsModel.
     */
    private fun saveSettingsModel(chatSettings: ChatSettings?) {
        try {
            val json = Moshi.Builder().build()
                .adapter(ChatSettings::class.java)
                .toJson(chatSettings)

            PreferenceStore.getInstance().saveSettings(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The chat colour: message bubbles and icons take it.
     */
    fun getChatColor(): Int {
        // If loadSettings returns null, a fresh default supplies the colour without being cached
        // or saved.
        var value = loadSettings()

        if (value == null) {
            value = ChatSettings.createDefault()
        }

        return value!!.color
    }

    fun setChatColor(color: Int) {
        loadSettings()?.color = color
        saveSettings()
    }

    /**
     * getConversationStatus.
     */
    val conversationStatus: ConversationEntity.DeliveryStatus? get() = loadSettings()?.getStatus()

    /**
     * Gives 4 when isFourTabs is true (vibrate, or true when there are no settings), and otherwise
     * 2.
     */
    val columnCount get() = if (isFourTabs()) 4 else 2

    /**
     * initDefaults.
     */
    fun initDefaults(context: Context) {
        // Replaces the cache with fresh defaults, dropping whatever was loaded, and saves them at
        // once, so this must run before any setter whose change should survive.
        val defaults = ChatSettings.createDefault()
        settings = defaults

        if (defaults != null) {
            try {
                defaults.notifications = DateFormat.is24HourFormat(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        saveSettingsModel(settings)
    }

    companion object {
        @Volatile
        private var instance: SettingsManager? = null

        private fun createInstance(): SettingsManager = SettingsManager()

        fun getInstance(): SettingsManager {
            var value = instance
            if (value == null) {
                synchronized(this) {
                    value = instance
                    if (value == null) {
                        value = createInstance()
                        instance = value
                    }
                }
            }
            return value!!
        }
    }

    /**
     * Compares the installed version code, cut to Int, with the stored one, and a store that has
     * never been written gives 0. Example: installed 57 and stored 0 gives true.
     * NameNotFoundException is not caught here.
     */
    fun isVersionMismatch(context: Context): Boolean {
        fun getPackageInfo(context: Context) =
            context.packageManager.getPackageInfo(context.packageName, 0)

        // getLongVersionCode puts versionCodeMajor in the high 32 bits and versionCode in the low
        // 32 bits, and toInt keeps only versionCode.
        val version2 = PackageInfoCompat.getLongVersionCode(getPackageInfo(context))

        return version2.toInt() !=
            PreferenceStore.getInstance().getVersion()
    }

    /**
     * updateVersionIfChanged.
     */
    fun updateVersionIfChanged(context: Context): Boolean {
        try {
            fun getPackageInfo(context: Context) =
                context.packageManager.getPackageInfo(context.packageName, 0)

            val version2 = PackageInfoCompat.getLongVersionCode(getPackageInfo(context))

            // Stores the new code and returns true once per change, and later calls return false
            // until the installed code changes again. Example: stored 0 and installed 57 saves 57
            // and returns true, and the next call gives false.
            if (version2.toInt() != PreferenceStore.getInstance().getVersion()) {
                PreferenceStore.getInstance().setVersion(version2.toInt())
                return true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // If the app's own package is not found, the result is false and nothing is stored.
            e.printStackTrace()
        }

        return false
    }


    fun setFourTabs(fourTabs: Boolean) {
        // Four tabs is kept in ChatSettings.vibrate, which isFourTabs and columnCount read.
        loadSettings()?.vibrate = fourTabs
        saveSettings()
    }

    /**
     * Dark mode is kept in ChatSettings.sound and reads true when there are no settings; the
     * setter saves after every change.
     */
    var isDarkMode: Boolean get() = loadSettings()?.sound ?: true
        set(value) {
            loadSettings()?.sound = value
            saveSettings()
        }

    /**
     * Whether the main screen shows four tabs rather than two.
     */
    fun isFourTabs(): Boolean = loadSettings()?.vibrate ?: true
}
