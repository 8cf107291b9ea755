/*
 * Robolectric tests of AdMediationManager's rotation through ad networks and of its caps, read
 * back from the JSON that PreferenceStore returns from getAdTrackData. started() builds a new
 * manager by reflection each time. Saved preferences persist between those builds, so several
 * calls to it act like successive starts of the app.
 */
package com.tellavio.fakechat.fakenger.ads

import android.app.Activity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AdMediationManagerTest {
    /**
     * A bare Activity is enough as context, and the same one serves every manager in a test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()

    // a new manager, as at the next start of the app
    private fun started(): AdMediationManager {
        // The store is initialized before the manager so that init sees what the previous start
        // saved.
        PreferenceStore.getInstance().initialize(activity)
        val manager = AdMediationManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        manager.init(activity)
        manager.initFromActivity(activity)
        return manager
    }

    /**
     * Throws NullPointerException if nothing has been saved yet.
     */
    private fun saved(type: String) = JSONObject(PreferenceStore.getInstance().getAdTrackData()!!).getInt(type)

    @Test
    fun interstitialNetworksRotateAndTheNextStartGoesOn() {
        val manager = started()
        val order = mutableListOf(saved("interstitialType"))
        repeat(4) {
            manager.showInterstitial(activity, true)
            order += saved("interstitialType")
        }
        // UNITY, IRONSOURCE, STARTAPP, VUNGLE, UNITY
        assertEquals(listOf(2, 3, 4, 8, 2), order)
        // A new manager goes on to 3, the next type after the saved 2, rather than repeating the
        // cycle from its start.
        started()
        assertEquals(3, saved("interstitialType"))
    }

    @Test
    fun unforcedAdsAreTriedOnlyAfterEnoughAttempts() {
        val manager = started()
        // Fifteen unforced calls leave the type at 2; the sixteenth moves it on to 3.
        repeat(15) { manager.showInterstitial(activity, false) }
        assertEquals(2, saved("interstitialType"))
        manager.showInterstitial(activity, false)
        assertEquals(3, saved("interstitialType"))

        // For rewarded videos the count is twenty: the twenty-first unforced call moves the type
        // from 2 to 8.
        repeat(20) { manager.showRewardedVideo(activity, false) }
        assertEquals(2, saved("videoType"))
        manager.showRewardedVideo(activity, false)
        assertEquals(8, saved("videoType"))
    }

    @Test
    fun sixRewardedVideosADayAreTheMost() {
        PreferenceStore.getInstance().initialize(activity)
        AdPreferences.getInstance().initialize(activity)
        // six counted on the same day of the month a month ago, when the day of the month alone was kept
        AdPreferences.getInstance().setLastVideoAdDay(Calendar.getInstance()[Calendar.DAY_OF_MONTH])
        AdPreferences.getInstance().setTotalVideoAdsToday(6)
        val lastMonth = started()
        val tried = saved("videoType")
        lastMonth.showRewardedVideo(activity, true)
        // The six from the earlier month do not block: the forced call moves the type on.
        assertNotEquals(tried, saved("videoType"))

        // After that call counted a video today, six blocks, and a forced call leaves the type
        // unchanged.
        AdPreferences.getInstance().setTotalVideoAdsToday(6)
        val manager = started()
        val capped = saved("videoType")
        manager.showRewardedVideo(activity, true)
        assertEquals(capped, saved("videoType"))

        // Five is under the limit, so the forced call moves the type on.
        AdPreferences.getInstance().setTotalVideoAdsToday(5)
        val next = started()
        val allowed = saved("videoType")
        next.showRewardedVideo(activity, true)
        assertNotEquals(allowed, saved("videoType"))
    }

    @Test
    fun noAdsUnlockedTurnsAdsOff() {
        assertTrue(started().isEnabled)
        // commit writes synchronously, so the flag is stored before the next started() reads it.
        activity.getSharedPreferences("general_preference", 0).edit().putBoolean("NO_ADS_UNLOCKED", true).commit()
        assertFalse(started().isEnabled)
    }
}
