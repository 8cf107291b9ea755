package com.tellavio.fakechat.fakenger.ads

import android.app.Activity
import com.ironsource.mediationsdk.sdk.InterstitialListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.tellavio.fakechat.fakenger.utils.AdManager as Pacing

@RunWith(RobolectricTestRunner::class)
class UtilsAdManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()

    @Test
    fun videoGroupShowsOneCallInSixteenAndKeepsItsNetworkOrder() {
        AdPreferences.getInstance().initialize(activity)
        // as at the start, with StartApp first, then IronSource (other tests may have run it before)
        for ((name, value) in listOf("secondaryCounter" to -1, "secondaryMode" to 1)) {
            Pacing::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Pacing, value)
        }
        // IronSource reports an interstitial ready, as its SDK would
        val listener = AdManager::class.java.getDeclaredField("listener").apply { isAccessible = true }
        (listener.get(AdManager.getInstance()) as InterstitialListener).onInterstitialAdReady()

        val shown = (1..34).filter { Pacing.tryVideo(activity) }
        assertEquals(listOf(2, 18, 34), shown)
        // each show turns the order and stores it: 1 -> 0 -> 1 -> 0
        assertEquals(0, AdPreferences.getInstance().showAdGroup2)
    }
}
