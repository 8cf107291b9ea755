// Stand-in for the app's Vungle helper over the Vungle SDK (not served): no ad is ever loaded or shown.
package com.tellavio.fakechat.fakenger.ads

import android.app.Activity
import android.content.Context

class VungleAdsHelper private constructor() {
    fun initialize(context: Context, appId: String, interstitialId: String, rewardedId: String) {}

    fun showInterstitial(activity: Activity): Boolean = false

    fun showRewarded(activity: Activity, forced: Boolean): Boolean = false

    companion object {
        private val instance = VungleAdsHelper()

        fun getInstance() = instance
    }
}
