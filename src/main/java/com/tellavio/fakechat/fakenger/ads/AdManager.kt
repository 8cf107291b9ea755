/*
 * Wraps the IronSource SDK as one shared object that loads and shows interstitial ads. init
 * registers the app key, the listener and consent, then starts the first load. The listener's
 * callbacks flip interstitialReady as loads finish or fail, and start a new load whenever an ad
 * closes or fails to show. showInterstitial shows only while that flag is set; otherwise it asks
 * for a fresh load if the network is up. Activities pass their resume and pause events through
 * onActivityResume and onActivityPause.
 */
package com.tellavio.fakechat.fakenger.ads

import android.app.Activity
import android.content.Context
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.Logger

/**
 * The constructor is private, so the only instance comes from getInstance, and every caller shares
 * the listener and the readiness flag.
 */
class AdManager private constructor() {
    /**
     * Set by onInterstitialAdReady, and cleared by onInterstitialAdLoadFailed and by every loadInterstitial
     * call. showInterstitial shows an ad only while this is true.
     */
    private var interstitialReady = false

    /**
     * This is one listener object, registered in init, and its onInterstitialAdReady is the only
     * place interstitialReady becomes true.
     */
    private val listener =
        object : InterstitialListener {
            override fun onInterstitialAdReady() {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdReady")
                interstitialReady = true
            }

            override fun onInterstitialAdLoadFailed(ironSourceError: IronSourceError) {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdLoadFailed")
                interstitialReady = false
            }

            override fun onInterstitialAdOpened() {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdOpened")
            }

            // Both ShowFailed and Closed start a new load, which clears interstitialReady until
            // onInterstitialAdReady runs again.
            override fun onInterstitialAdShowFailed(ironSourceError: IronSourceError) {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdShowFailed")
                loadInterstitial()
            }

            override fun onInterstitialAdClosed() {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdClosed")
                loadInterstitial()
            }

            override fun onInterstitialAdShowSucceeded() {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdShowSucceeded")
            }

            override fun onInterstitialAdClicked() {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdClicked")
            }
        }

    /**
     * init.
     */
    fun init(context: Activity) {
        IronSource.init(context, context.getString(R.string.ironsource_app_key), IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER)
        // The listener is set before loadInterstitial runs, so the callbacks of that first load
        // reach it.
        IronSource.setInterstitialListener(listener)
        IronSource.setConsent(true)
        preloadBanner()
        loadInterstitial()
    }

    private fun preloadBanner(): Boolean = false

    /**
     * loadInterstitial.
     */
    // Always reports false; readiness is reported later through the listener.
    private fun loadInterstitial(): Boolean {
        try {
            // The flag is cleared before the request, so a show called before the next
            // onInterstitialAdReady will not use an ad that is being replaced.
            interstitialReady = false
            IronSource.loadInterstitial()
        } catch (e: Exception) {
            // An SDK exception is only printed; the flag stays false, so later showInterstitial
            // calls keep asking for loads.
            e.printStackTrace()
        }
        return false
    }

    /**
     * onActivityResume.
     */
    fun onActivityResume(activity: Activity) {
        // Forwards the activity's resume, and below its pause, to the SDK; callers pair them in
        // their own lifecycle methods.
        IronSource.onResume(activity)
    }

    fun onActivityPause(activity: Activity) {
        IronSource.onPause(activity)
    }

    companion object {
        @Volatile
        private var instance: AdManager? = null

        private fun createInstance(): AdManager = AdManager()

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second read inside the lock stops two threads that both saw null from creating two
         * instances.
         */
        fun getInstance(): AdManager {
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
     * shouldShowAd.
     */
    fun shouldShowAd(context: Context, force: Boolean): Boolean = false

    /**
     * showInterstitial.
     */
    fun showInterstitial(context: Context): Boolean {
        try {
            // Returns true when a show was requested, not when it succeeded; the outcome arrives
            // later through onInterstitialAdShowSucceeded or onInterstitialAdShowFailed.
            if (interstitialReady) {
                IronSource.showInterstitial()
                return true
            }

            // When no ad is ready, a load starts only if the network is up, and false comes back
            // either way, so the caller goes on without an ad this time.
            if (CommonUtils.isNetworkAvailable(context)) {
                loadInterstitial()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
}
