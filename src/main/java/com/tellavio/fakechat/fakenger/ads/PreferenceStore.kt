/*
 * Stores app flags, numbers and strings in one private SharedPreferences file, behind a single
 * shared instance. initialize must run before any read or write, because every accessor goes
 * through the lateinit generalSP and throws until it is set. The write helpers and a few getters
 * catch that exception and print it, while the other getters pass it on. Public getters and
 * setters map a fixed key, or a caller-given class or alert name, onto private readX and writeX
 * helpers. A missing key reads as false, 0, 0L or null. Writes use commit, which blocks until the
 * value is on disk, except for ad track data, which uses apply.
 */
package com.tellavio.fakechat.fakenger.ads

import android.content.Context
import android.content.SharedPreferences

class PreferenceStore {
    private lateinit var generalSP: SharedPreferences
    private val preferenceName = "general_preference"

    /**
     * initialize.
     */
    fun initialize(context: Context) {
        // Calling initialize again replaces the handle, but Android returns the same
        // SharedPreferences object for the same file name within a process, so the values already
        // stored stay visible.
        generalSP = context.getSharedPreferences(
            preferenceName,
            Context.MODE_PRIVATE
        )
    }

    /**
     * isLicenceVerified.
     */
    fun isLicenceVerified(): Boolean = try {
        // A missing key, or any exception such as an uninitialised store, gives false.
        readBoolean("LICENCE_VERIFIED")
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    /**
     * isIntroComplete.
     */
    fun isIntroComplete(context: Context): Boolean = readBoolean("INTRO_COMPLETE")


    /**
     * setIntroComplete.
     */
    fun setIntroComplete(context: Context, isIntroComplete: Boolean) {
        // writeBoolean takes the value first and the key second.
        writeBoolean(isIntroComplete, "INTRO_COMPLETE")
    }

    /**
     * readBoolean.
     */
    private fun readBoolean(key: String): Boolean = generalSP.getBoolean(key, false)

    /**
     * writeBoolean.
     */
    private fun writeBoolean(key: Boolean, prefKey: String) {
        try {
            // commit writes synchronously and returns whether it succeeded; that result is not
            // checked, and an exception is only printed.
            generalSP.edit().putBoolean(prefKey, key).commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * setVersion.
     */
    fun setVersion(version: Int) {
        writeInt(version, "VERSION")
    }

    /**
     * getVersion.
     */
    fun getVersion(): Int = readInt("VERSION")

    /**
     * readInt.
     */
    private fun readInt(key: String): Int = generalSP.getInt(key, 0)

    /**
     * writeInt.
     */
    private fun writeInt(key: Int, prefKey: String) {
        try {
            generalSP.edit().putInt(prefKey, key).commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * saveSettings.
     */
    fun saveSettings(s: String) {

        // SettingsManager stores its ChatSettings, turned into JSON, under this key.
        writeStringSync(s, "SETTINGS")
    }

    /**
     * getSettings.
     */
    fun getSettings(): String? {
        // Gives null when nothing has been saved yet, and SettingsManager then falls back to
        // defaults.
        val settings = readString("SETTINGS")

        return settings
    }

    /**
     * isNoAdsUnlocked.
     */
    fun isNoAdsUnlocked(): Boolean = try {
        readBoolean("NO_ADS_UNLOCKED")
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    /**
     * getLastLicenseCheck.
     */
    fun getLastLicenseCheck(): Long = try {
        // Gives 0 when no check time has been stored or when the read throws.
        readLong("LAST_LICENSE_CHECK")
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }

    fun saveAdTrackData(s: String) {
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after sees the new value.
        writeStringAsync(s, "AD_TRACK_DATA")
    }

    /**
     * isClassEnabled.
     */
    fun isClassEnabled(context: Context, className: String): Boolean = readBoolean(className)

    /** The same flag, for callers that hold no context (ObservableValue). */
    fun isClassEnabled(className: String): Boolean = readBoolean(className)

    /**
     * setClassEnabled.
     */
    fun setClassEnabled(context: Context, className: String, enabled: Boolean) {
        // The class name is used directly as the key, in the same file as the fixed keys.
        writeBoolean(enabled, className)
    }

    /**
     * readLong.
     */
    private fun readLong(key: String): Long {
        val result = generalSP.getLong(key, 0L)

        return result
    }

    /**
     * getAdTrackData.
     */
    fun getAdTrackData(): String? {
        val settings = readString("AD_TRACK_DATA")

        return settings
    }

    fun setAlertFlag(alert: String, s: Boolean) {
        // Alert names are likewise used directly as keys.
        writeBoolean(s, alert)
    }


    /**
     * writeLong.
     */
    private fun writeLong(timeStamp: Long, saveKey: String) {
        try {
            generalSP.edit().putLong(saveKey, timeStamp).commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        @Volatile
        private var instance: PreferenceStore? = null

        private fun createInstance(): PreferenceStore = PreferenceStore()

        /**
         * Uses the same double-checked locking: the volatile read skips the lock once the instance
         * exists, and the read inside the lock keeps two threads from creating two instances.
         */
        fun getInstance(): PreferenceStore {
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
     * writeString.
     */
    private fun writeStringSync(key: String?, attributeKey: String) {
        // Passing null to putString removes the key, so later readString calls give null.
        try {
            generalSP.edit().putString(attributeKey, key).commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * readString.
     */
    private fun readString(key: String): String? {
        val result = generalSP.getString(key, null)

        return result
    }

    private fun writeStringAsync(key: String?, attributeKey: String) {
        try {
            generalSP.edit().putString(attributeKey, key).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * getAlertFlag.
     */
    fun getAlertFlag(alert: String): Boolean {
        // An alert that was never set reads as false.
        val readBoolean = readBoolean(alert)

        return readBoolean
    }

    /**
     * getConsentTimestamp.
     */
    fun getConsentTimestamp(): Long {
        // Gives 0L when no consent time has been stored.
        val consentTimestamp = readLong("CONSENT_TIMESTAMP")

        return consentTimestamp
    }

    /**
     * setConsentTimestamp.
     */
    fun setConsentTimestamp(timeStamp: Long) {
        writeLong(timeStamp, "CONSENT_TIMESTAMP")
    }
}
