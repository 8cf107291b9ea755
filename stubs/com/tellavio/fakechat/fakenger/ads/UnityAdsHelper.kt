// Stand-in for the app's Unity Ads helper over the Unity Ads SDK (not served): no ad is ever loaded or shown.
package com.tellavio.fakechat.fakenger.ads

import android.app.Activity

class UnityAdsHelper private constructor() {
    fun initialize(activity: Activity, bannerId: String, interstitialId: String, rewardedId: String) {}

    fun showInterstitial(activity: Activity): Boolean = false

    fun showRewarded(activity: Activity, forced: Boolean): Boolean = false

    companion object {
        private val instance = UnityAdsHelper()

        fun getInstance() = instance
    }
}
