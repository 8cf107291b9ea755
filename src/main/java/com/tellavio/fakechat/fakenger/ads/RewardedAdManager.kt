/*
 * Manages one AdMob rewarded video and one AdMob interstitial for the whole app through a single
 * shared instance. init must run first: it reads the rewarded unit id and builds the interstitial
 * listener that the lazily created ads depend on, then starts the first load of each. The show
 * methods display only an ad that is already loaded; otherwise they start a load and return false,
 * so a later call may succeed. A new load also starts after a rewarded video is rewarded,
 * completed or closed, and after an interstitial is closed or clicked.
 */
package com.tellavio.fakechat.fakenger.ads

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.utils.Logger

class RewardedAdManager : RewardedVideoAdListener {

    private var rewardedVideoAd: RewardedVideoAd? = null
    /**
     * Created once and then reused; every reload calls loadAd on this same object.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAdUnitId: String? = null
    private var interstitialListener: AdListener? = null

    private object RewardedAdManagerHolder {
        val instance = RewardedAdManager()
    }

    /**
     * The listener is attached only when the ad object is first created here, so init must already
     * have set interstitialListener. An interstitial created before init keeps a null listener and
     * never gets the close and click reloads.
     */
    private fun loadInterstitial(context: Context) {
        try {
            if (interstitialAd == null) {
                interstitialAd = InterstitialAd(context)
                interstitialAd?.adUnitId = context.getString(R.string.interstitial_unit_id)
                interstitialAd?.adListener = interstitialListener
            }
            interstitialAd?.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only for a loaded interstitial. Otherwise it creates the ad if needed, starts a
     * load when none is in progress, and returns false. For example, the first call after a failed
     * load triggers a new request and reports not ready.
     */
    private fun isInterstitialReady(context: Context): Boolean {
        try {
            if (interstitialAd == null) {
                loadInterstitial(context)
            }

            if (interstitialAd != null) {
                if (interstitialAd?.isLoaded == false) {
                    if (interstitialAd?.isLoading == false) {
                        interstitialAd?.loadAd(AdRequest.Builder().build())
                    }
                    return false
                }
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * The rewarded instance is fetched from MobileAds once, and this manager is registered as its
     * listener. Each call that finds no loaded video issues loadAd with rewardedAdUnitId again,
     * without checking whether a load is already running.
     */
    private fun isRewardedVideoReady(context: Context): Boolean {
        try {
            if (rewardedVideoAd == null) {
                rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context)
                setRewardedListener(this)
            }

            if (rewardedVideoAd?.isLoaded == false) {
                rewardedVideoAd?.loadAd(rewardedAdUnitId, AdRequest.Builder().build())
                return false
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Records a watched video in analytics and starts loading the next one;
     * onRewardedVideoCompleted performs the same two steps.
     */
    override fun onRewarded(rewardItem: RewardItem) {
        Logger.logDebug("onRewarded")
        AnalyticsTracker.getInstance().sendSupportVideoAnalytics2("RewardVideo", AnalyticsTracker.AnalyticsAction.VIEW)
        forceLoadRewardedVideo()
    }

    override fun onRewardedVideoAdLeftApplication() {
        Logger.logDebug("onRewardedVideoAdLeftApplication")
    }

    override fun onRewardedVideoAdClosed() {
        Logger.logDebug("onRewardedVideoAdClosed")
        forceLoadRewardedVideo()
    }

    /**
     * No retry happens here; the next load starts with the next isRewardedVideoReady call.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        Logger.logDebug("onRewardedVideoAdFailedToLoad")
    }

    override fun onRewardedVideoAdLoaded() {
        Logger.logDebug("onRewardedVideoAdLoaded")
    }

    override fun onRewardedVideoAdOpened() {
        Logger.logDebug("onRewardedVideoAdOpened")
    }

    override fun onRewardedVideoCompleted() {
        Logger.logDebug("onRewarded")
        AnalyticsTracker.getInstance().sendSupportVideoAnalytics2("RewardVideo", AnalyticsTracker.AnalyticsAction.VIEW)
        forceLoadRewardedVideo()
    }

    override fun onRewardedVideoStarted() {
        Logger.logDebug("onRewardedVideoStarted")
    }

    /**
     * Shared by the close and click callbacks of interstitialListener. It reuses the existing
     * interstitialAd and does nothing if none exists yet.
     */
    private fun reloadInterstitial() {
        try {
            interstitialAd?.loadAd(AdRequest.Builder().build())
            Logger.logDebug("InterstitialAd onAdClosed")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun init(context: Context) {
        // Must be set before isRewardedVideoReady below, whose loadAd call sends this unit id.
        rewardedAdUnitId = context.getString(R.string.rewarded_unit_id)

        interstitialListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                reloadInterstitial()
            }

            override fun onAdClicked() {
                super.onAdClicked()
                reloadInterstitial()
            }
        }

        // Besides starting the first load, this creates the rewarded instance and registers this
        // manager as its listener, which the reload callbacks depend on.
        isRewardedVideoReady(context)
        loadInterstitial(context)
    }

    /**
     * Returns true only when show was called on a loaded interstitial. False means a load may have
     * been started for a later call.
     */
    fun showInterstitialAd(context: Context): Boolean {
        try {
            if (isInterstitialReady(context)) {
                interstitialAd?.show()
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Does nothing until isRewardedVideoReady has created the rewarded instance.
     */
    private fun forceLoadRewardedVideo() {
        try {
            if (rewardedVideoAd != null) {
                rewardedVideoAd?.loadAd(rewardedAdUnitId, AdRequest.Builder().build())
                Logger.logDebug("videoAd forceLoadVideoAd")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Takes effect only once the rewarded instance exists. Passing another listener stops this
     * manager's callbacks, including the analytics events and the reloads after reward and close.
     */
    fun setRewardedListener(listener: RewardedVideoAdListener) {
        if (rewardedVideoAd != null && listener != null) {
            rewardedVideoAd?.rewardedVideoAdListener = listener
        }
    }

    /**
     * forceLoad does not change the outcome, because both branches run the same readiness check
     * and show. Any Throwable is caught, and the result is true only if show was reached.
     */
    fun showRewardedVideo(context: Context, forceLoad: Boolean): Boolean {
        var show = false

        try {
            if (forceLoad) {
                if (isRewardedVideoReady(context)) {
                    rewardedVideoAd?.show()
                    show = true
                }
            } else {
                if (isRewardedVideoReady(context)) {
                    rewardedVideoAd?.show()
                    show = true
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        return show
    }

    companion object {

        /**
         * Every access returns the same holder-created instance.
         */
        val instance: RewardedAdManager
            get() = RewardedAdManagerHolder.instance
    }
}
