package com.tellavio.fakechat.fakenger.utils

import android.app.Activity

/**
 * Offers a screen's back press to the interstitial pacing: true when an ad was shown and so the
 * back press was taken.
 */
object BackPressHelper {
    fun handleBackPress(activity: Activity, force: Boolean = false): Boolean = AdManager.tryInterstitial(activity, force)
}
