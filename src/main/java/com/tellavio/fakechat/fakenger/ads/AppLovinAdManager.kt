/*
 * Loads and shows AppLovin interstitial ads through one shared instance, keeping at most one
 * preloaded ad. init starts the SDK, sets the privacy flags and requests the first ad, and the
 * load listener stores whatever arrives. showInterstitial either renders the stored ad and clears
 * it, or requests a new one when none is waiting. Hiding a shown ad triggers the next request.
 * None of the public methods report whether an ad was shown: each returns false.
 */
package com.tellavio.fakechat.fakenger.ads

import android.content.Context
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.tellavio.fakechat.fakenger.utils.Logger

class AppLovinAdManager private constructor() {
    private var appContext: Context? = null
    private var loadedAd: AppLovinAd? = null
    private var adDialog: AppLovinInterstitialAdDialog? = null

    /**
     * loadedAd holds the last received ad and is cleared on failure and once shown, so
     * showInterstitial renders each loaded ad once.
     */
    private val adLoadListener = object : AppLovinAdLoadListener {
        override fun adReceived(ad: AppLovinAd) {
            Logger.logDebug("ApplovinAdManagerLog adReceived")
            loadedAd = ad
        }

        // The error code is ignored and no retry is scheduled. The next request happens only when
        // showInterstitial is called without a loaded ad, or via init.
        override fun failedToReceiveAd(errorCode: Int) {
            Logger.logDebug("ApplovinAdManagerLog failedToReceiveAd")
            loadedAd = null
        }
    }

    fun init(context: Context) {
        appContext = context.applicationContext

        AppLovinSdk.initializeSdk(appContext)

        // Both privacy flags are set to true on every init, before the first ad request below.
        AppLovinPrivacySettings.setHasUserConsent(true, appContext)
        AppLovinPrivacySettings.setIsAgeRestrictedUser(true, appContext)

        requestNextAd(context)
    }

    /**
     * Always returns false without showing anything, whatever force is.
     */
    fun showVideoAd(context: Context, force: Boolean): Boolean {
        return false
    }

    private fun requestNextAd(context: Context): Boolean {
        try {
            val instance = AppLovinSdk.getInstance(context)
            instance.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, adLoadListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun showInterstitial(context: Context): Boolean {
        try {
            if ( loadedAd != null) {
                // A new dialog is built for each show, using the caller's context rather than
                // appContext.
                val ad = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context)
                ad?.setAdDisplayListener(object : AppLovinAdDisplayListener {
                    override fun adDisplayed(appLovinAd: AppLovinAd) {
                        Logger.logDebug("ApplovinAdManagerLog adDisplayed")
                    }

                    // Hiding the ad both preloads the next one and drops the dialog reference, so
                    // this singleton does not keep the finished dialog.
                    override fun adHidden(appLovinAd: AppLovinAd) {
                        Logger.logDebug("ApplovinAdManagerLog adHidden")
                        requestNextAd(context)
                        adDialog = null
                    }
                })
                adDialog = ad

                adDialog?.showAndRender(loadedAd)
                loadedAd = null
            } else {
                // No ad is waiting, so this starts a load and shows nothing now. A later call can
                // show the ad once adReceived has stored it.
                requestNextAd(context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    companion object {
        fun getInstance(): AppLovinAdManager = AppLovinAdManagerHolder.instance

        private object AppLovinAdManagerHolder {
            val instance = AppLovinAdManager()
        }
    }
}
