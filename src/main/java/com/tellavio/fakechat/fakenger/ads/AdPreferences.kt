/*
 * Persists four integer ad counters and flags in a private SharedPreferences file, shared through
 * one process-wide instance. initialize must run before any property is read or written. Until
 * then, every getter falls back to 0 and every write is dropped with a printed stack trace. Reads
 * return 0 for keys never written. Writes go through apply, so later reads see the new value at
 * once while the disk write happens in the background.
 */
package com.tellavio.fakechat.fakenger.ads

import android.content.Context
import android.content.SharedPreferences

class AdPreferences private constructor() {

    private lateinit var prefs: SharedPreferences

    /**
     * Calling it again reopens the same named file, so values stored earlier are kept.
     */
    fun initialize(context: Context) {
        prefs = context.getSharedPreferences("ad_preference", Context.MODE_PRIVATE)
    }

    /**
     * Used as a plain get/set pair: any read failure, including a call before initialize, yields 0
     * instead of throwing.
     */
    var showAdGroup1: Int
        get() {
            try {
                return readPref(SHOW_AD_GROUP_1)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return 0
        }
        set(showAdGroup1) {
            try {
                savePref(SHOW_AD_GROUP_1, showAdGroup1)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    val totalVideoAdsToday: Int
        get() {
            try {
                return readPref(TOTAL_VIDEO_ADS_TODAY)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return 0
        }

    val lastVideoAdDay: Int
        get() {
            try {
                return readPref(LAST_VIDEO_AD_DAY)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return 0
        }

    var showAdGroup2: Int
        get() {
            try {
                return readPref(SHOW_AD_GROUP_2)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return 0
        }
        set(showAdGroup2) {
            try {
                savePref(SHOW_AD_GROUP_2, showAdGroup2)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    /**
     * The instance is created on first access through getInstance, and JVM class initialization
     * makes that creation happen once.
     */
    private object AdPreferencesHolder {

        val instance = AdPreferences()
    }

    private fun savePref(key: String, value: Int) {
        try {
            prefs.edit().putInt(key, value).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * getInt's default of 0 is what callers see for a key that was never saved, so a fresh install
     * reads 0 for all four values.
     */
    private fun readPref(key: String): Int {
        return prefs.getInt(key, 0)
    }

    /**
     * totalVideoAdsToday is read-only, so this explicit setter is the only way to change the value
     * it returns.
     */
    fun setTotalVideoAdsToday(totalVideoAdsToday: Int) {
        try {
            savePref(TOTAL_VIDEO_ADS_TODAY, totalVideoAdsToday)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Writes its argument under LAST_VIDEO_AD_DAY, which lastVideoAdDay reads back.
     */
    fun setLastVideoAdDay(totalVideoAdsToday: Int) {
        try {
            savePref(LAST_VIDEO_AD_DAY, totalVideoAdsToday)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object holder {

        fun getInstance(): AdPreferences = AdPreferencesHolder.instance

        private val SHOW_AD_GROUP_1 = "SHOW_AD_GROUP_1"
        private val TOTAL_VIDEO_ADS_TODAY = "TOTAL_VIDEO_ADS_TODAY"
        private val LAST_VIDEO_AD_DAY = "LAST_VIDEO_AD_DAY"
        private val SHOW_AD_GROUP_2 = "SHOW_AD_GROUP_2"
    }
}
