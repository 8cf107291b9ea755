// Stand-in for the app's StartApp helper over the StartApp SDK (not served): no ad is ever loaded or shown.
package com.tellavio.fakechat.fakenger.ads

import android.app.Activity

class StartAppAds private constructor() {
    fun initialize(activity: Activity, adsEnabled: Boolean) {}

    fun showAd(activity: Activity): Boolean = false

    fun tryShowAd(activity: Activity, forced: Boolean): Boolean = false

    companion object {
        private val instance = StartAppAds()

        fun getInstance() = instance
    }
}
