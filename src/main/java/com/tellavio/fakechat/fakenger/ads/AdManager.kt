package com.tellavio.fakechat.fakenger.ads

import android.app.Activity
import android.content.Context
import b.d.c.a0
import b.d.c.w0.b_2
import b.d.c.z0.k
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.Logger

class AdManager private constructor() {
    /**
     * Set by the listener's a() override, and cleared by a(b_2) and by every loadInterstitial
     * call. showInterstitial shows an ad only while this is true.
     */
    private var interstitialReady = false

    private val listener =
        object : k {
            override fun a() {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdReady")
                interstitialReady = true
            }

            override fun a(ironSourceError: b_2) {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdLoadFailed")
                interstitialReady = false
            }

            override fun d() {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdOpened")
            }

            // Both c overloads start a new load, which clears interstitialReady until a() runs
            // again.
            override fun c(ironSourceError: b_2) {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdShowFailed")
                loadInterstitial()
            }

            override fun c() {
                Logger.logError("IronSourceAdManagerLog onInterstitialAdClosed")
                loadInterstitial()
            }

            override fun e() {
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
        a0.a(context, context.getString(2131755283), a0.a_2.INTERSTITIAL, a0.a_2.BANNER)
        a0.a(listener)
        a0.a(true)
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
            // Cleared before the request, so a flag left from the previous load cannot let
            // showInterstitial show again before the new one reports ready.
            interstitialReady = false
            a0.a()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * onActivityResume.
     */
    fun onActivityResume(activity: Activity) {
        a0.b(activity)
    }

    fun onActivityPause(activity: Activity) {
        a0.a(activity)
    }

    companion object {
        @Volatile
        private var instance: AdManager? = null

        private fun createInstance(): AdManager = AdManager()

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
        // Any exception is logged and reported as not shown.
        try {
            if (interstitialReady) {
                a0.b()
                return true
            }

            // If not ready and a network is available, this starts a load but still returns false.
            // The caller must call again later to get a show.
            if (CommonUtils.isNetworkAvailable(context)) {
                loadInterstitial()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
}
