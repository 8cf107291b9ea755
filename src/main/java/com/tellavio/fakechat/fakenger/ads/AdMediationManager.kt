/*
 * Rotates ads across several networks: each ad type keeps a pointer to one AdService, and every
 * show attempt moves that pointer on to the next available service for that type and saves the
 * pointers as JSON through PreferenceStore. init(context) reads the no-ads flag and starts the
 * available networks, then initFromActivity loads the saved pointers and starts the Activity-bound
 * ones. Non-forced interstitial and video requests show only after a run of attempts, and rewarded
 * videos are also capped per day with the count kept in AdPreferences. Lifecycle callbacks forward
 * to AdManager and record the resume time that showVideoIfReady compares against.
 */
package com.tellavio.fakechat.fakenger.ads

import android.app.Activity
import android.content.Context
import com.squareup.moshi.Moshi
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.AdMediationManager.AdService.AdType
import com.tellavio.fakechat.fakenger.adlimit.AdFrequencyLimiter
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.Logger
import java.io.IOException
import java.util.Calendar

class AdMediationManager private constructor() {
    /**
     * False once the no-ads unlock is stored; set only in init, and checked by the network starts,
     * show, showVideoIfReady and the lifecycle forwards.
     */
    var isEnabled = true
        private set
    private var networkCount = 0
    /**
     * Counts non-forced video requests since the last successful video; a non-forced video is
     * tried only once this passes 20.
     */
    private var videoAttempts = 0
    /**
     * Counts non-forced interstitial requests since the last successful interstitial; a non-forced
     * one is tried only once this passes 15.
     */
    private var interstitialAttempts = 0
    /**
     * Rewarded videos shown on the day key held in videoAdDay; both are read from AdPreferences in
     * init and reset by tryShowVideo when the day changes.
     */
    private var rewardedCountToday = 0
    private var videoAdDay = 0
    /**
     * Null until loadConfig runs; with the enum's current flags STARTAPP is the only available
     * banner-capable entry, so findNext always lands on it.
     */
    var bannerAd: AdService? = null
        private set
    private var interstitialAd: AdService? = null
    private var videoAd: AdService? = null
    /**
     * Set on every onActivityResumed; showVideoIfReady only shows within 3000 ms of it.
     */
    private var lastInterstitialTime: Long = 0
    /**
     * Replaced as a whole by loadConfig and rewritten by setBannerAd, setInterstitialAd and
     * setVideoAd.
     */
    private var config = AdConfig()

    /**
     * Pulls high counters down to fixed levels: an interstitial count of 10 or more becomes 10, a
     * video count of 15 or more becomes 15, and lower counts are left alone. For example, an
     * interstitial count of 14 becomes 10 and then needs six more non-forced attempts (11 to 16)
     * before one passes the > 15 check.
     */
    private fun adjustLimits() {
        if (interstitialAttempts + 5 >= 15) {
            interstitialAttempts = 10
        }
        if (videoAttempts + 5 >= 20) {
            videoAttempts = 15
        }
    }

    /**
     * Any exception from building the adapter or writing is printed and swallowed, so the
     * in-memory pointers keep working even if nothing was stored.
     */
    private fun saveConfig() {
        try {
            Moshi.Builder().build().adapter(AdConfig::class.java).apply {
                PreferenceStore.getInstance().saveAdTrackData(this.toJson(config))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Falls back to a fresh all-zero AdConfig when nothing is stored, the JSON parses to null or
     * an IOException is thrown. Each stored ordinal then goes to its setter, and because findNext
     * searches after the given index, the pointer used is the next eligible service after the
     * saved one; for video, a saved 2 (UNITY) gives VUNGLE (8). Each setter saves again.
     */
    private fun loadConfig() {
        PreferenceStore.getInstance().getAdTrackData().let {
            if (it == null) {
                config = AdConfig()
                saveConfig()
            } else {
                try {
                    val configs = Moshi.Builder().build().adapter(AdConfig::class.java).fromJson(it)
                    config = configs ?: AdConfig()
                } catch (e: IOException) {
                    e.printStackTrace()
                    config = AdConfig()
                }
            }
        }
        setBannerAd(config.bannerType)
        setInterstitialAd(config.interstitialType)
        setVideoAd(config.videoType)
    }

    /**
     * Expected to run before initFromActivity, since isEnabled keeps its default true until this
     * method sets it. A network is counted, and started where it needs a context, only if its enum
     * entry is available and ads are enabled; with the current flags ADMOB, INMOBI, LEADBOLT,
     * APPLOVIN and INHOUSE are skipped.
     */
    fun init(context: Context) {
        AdPreferences.getInstance().initialize(context)
        isEnabled = !PreferenceStore.getInstance().isNoAdsUnlocked()
        if (AdService.ADMOB.isAvailable && isEnabled) {
            ++networkCount
            RewardedAdManager.instance.init(context)
        }
        if (AdService.INMOBI.isAvailable && isEnabled) {
            ++networkCount
        }
        if (AdService.LEADBOLT.isAvailable && isEnabled) {
            ++networkCount
        }
        if (AdService.APPLOVIN.isAvailable && isEnabled) {
            ++networkCount
            AppLovinAdManager.getInstance().init(context)
        }
        if (AdService.STARTAPP.isAvailable && isEnabled) {
            ++networkCount
        }
        if (AdService.VUNGLE.isAvailable && isEnabled) {
            ++networkCount
            VungleAdsHelper.getInstance().initialize(context, context.getString(R.string.vungle_app_id),
                    context.getString(R.string.vungle_interstitial_id),
                    context.getString(R.string.vungle_rewarded_video_id))
        }
        if (AdService.INHOUSE.isAvailable && isEnabled) {
            ++networkCount
        }
        // Restores the stored day key and today's count so the daily rewarded cap carries over
        // across restarts.
        videoAdDay = AdPreferences.getInstance().lastVideoAdDay
        rewardedCountToday = AdPreferences.getInstance().totalVideoAdsToday
    }

    /**
     * StartAppAds is initialized even with ads disabled and is only told the enabled state, while
     * AdManager and Unity start only when their entries are available and ads are enabled.
     */
    fun initFromActivity(activity: Activity) {
        loadConfig()
        StartAppAds.getInstance().initialize(activity, isEnabled)
        if (AdService.IRONSOURCE.isAvailable && isEnabled) {
            AdManager.getInstance().init(activity)
        }
        if (AdService.UNITY.isAvailable && isEnabled) {
            UnityAdsHelper.getInstance().initialize(activity, activity.getString(R.string.unity_ad_banner),
                    activity.getString(R.string.unity_ad_interstitial_video),
                    activity.getString(R.string.unity_ad_rewarded_video))
        }
    }

    /**
     * Only a successful show resets the attempt count to 0; after a failure the count stays past
     * the threshold, so the next non-forced call tries again.
     */
    fun showInterstitial(activity: Activity, forced: Boolean): Boolean {
        val show = tryShowInterstitial(activity, forced, 0)
        if (show) {
            interstitialAttempts = 0
        }
        return show
    }

    /**
     * Counts a non-forced call, then proceeds only when forced or on the 16th non-forced call
     * since the last reset. Each branch first calls setInterstitialAd with the current ordinal,
     * which moves the pointer on and saves it, so the rotation advances whether or not the show
     * succeeds; with the current flags UNITY goes to IRONSOURCE, STARTAPP to VUNGLE, and VUNGLE
     * wraps back to UNITY. An exception from any network is printed and the result is false.
     */
    private fun tryShowInterstitial(activity: Activity, forced: Boolean, retry: Int): Boolean {
        if (!forced) {
            ++interstitialAttempts
        }
        if (forced || interstitialAttempts > 15) {
            try {
                if (interstitialAd != null) {
                    // The when subject is evaluated once, so the branch shows the service chosen
                    // before setInterstitialAd replaces the field.
                    when (interstitialAd!!) {
                        AdService.ADMOB -> {
                            setInterstitialAd(interstitialAd!!.ordinal)
                            if (RewardedAdManager.instance.showInterstitialAd(activity)) {
                                return true
                            }
                        }
                        AdService.STARTAPP -> {
                            setInterstitialAd(interstitialAd!!.ordinal)
                            if (StartAppAds.getInstance().showAd(activity)) {
                                return true
                            }
                        }
                        AdService.IRONSOURCE -> {
                            setInterstitialAd(interstitialAd!!.ordinal)
                            if (AdManager.getInstance().showInterstitial(activity)) {
                                return true
                            }
                        }
                        AdService.APPLOVIN -> {
                            setInterstitialAd(interstitialAd!!.ordinal)
                            if (AppLovinAdManager.getInstance().showInterstitial(activity)) {
                                return true
                            }
                        }
                        AdService.UNITY -> {
                            setInterstitialAd(interstitialAd!!.ordinal)
                            if (UnityAdsHelper.getInstance().showInterstitial(activity)) {
                                return true
                            }
                        }
                        AdService.VUNGLE -> {
                            setInterstitialAd(interstitialAd!!.ordinal)
                            if (VungleAdsHelper.getInstance().showInterstitial(activity)) {
                                return true
                            }
                        }
                        // Only advances the pointer; nothing is shown, so this path returns false.
                        AdService.INMOBI -> {
                            setInterstitialAd(interstitialAd!!.ordinal)
                        }
                        AdService.INHOUSE -> {
                            setInterstitialAd(interstitialAd!!.ordinal)
                            if (AdFrequencyLimiter.getInstance().tick(activity)) {
                                return true
                            }
                        }
                        else -> {
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Same rotation step as setInterstitialAd, limited to video-capable services; with the current
     * flags only UNITY and VUNGLE qualify, so the pointer alternates between them.
     */
    private fun setVideoAd(index: Int) {
        videoAd = AdService.findNext(index, AdType.TYPE_VIDEO)
        config.videoType = if (videoAd == null) 0 else videoAd!!.ordinal
        Logger.logDebug("AdMediationManagerLog currentVideoAd: $videoAd")
        saveConfig()
    }

    /**
     * Shows an interstitial through the singleton, which is this same object, but only within 3000
     * ms of the last resume; later calls just lower the counters through adjustLimits.
     */
    fun showVideoIfReady(activity: Activity, forced: Boolean) {
        if (!isEnabled) {
            return
        }
        if (System.currentTimeMillis() < lastInterstitialTime + 3000) {
            instance.showInterstitial(activity, forced)
        } else {
            adjustLimits()
        }
    }

    /**
     * Called only from loadConfig, so unlike the interstitial and video pointers the banner
     * pointer does not move on each show.
     */
    private fun setBannerAd(index: Int) {
        bannerAd = AdService.findNext(index, AdType.TYPE_BANNER)
        config.bannerType = if (bannerAd == null) 0 else bannerAd!!.ordinal
        Logger.logDebug("AdMediationManagerLog currentBannerAd: $bannerAd")
        saveConfig()
    }

    /**
     * With no network, returns false without touching any counter or the daily count.
     */
    fun showRewardedVideo(activity: Activity, forced: Boolean): Boolean {
        if (CommonUtils.instance.isNetworkAvailable(activity)) {
            val success = tryShowVideo(activity, forced, 0)
            if (success) {
                videoAttempts = 0
            }
            return success
        }
        return false
    }

    /**
     * Shows one chosen network directly, bypassing the rotation pointers and attempt thresholds.
     * Only IRONSOURCE, UNITY, VUNGLE and STARTAPP can succeed; any other service, an unavailable
     * one, or one without interstitial or video support gives false. A success lowers high
     * counters through adjustLimits rather than resetting them.
     */
    fun show(activity: Activity, adService: AdService): Boolean {
        var show = false
        if (isEnabled && adService.isAvailable && (adService.supportsType(AdType.TYPE_INTERSTITIAL) || adService.supportsType(AdType.TYPE_VIDEO))) {
            show = when (adService) {
                AdService.IRONSOURCE -> AdManager.getInstance().showInterstitial(activity)
                AdService.UNITY -> UnityAdsHelper.getInstance().showInterstitial(activity)
                AdService.VUNGLE -> VungleAdsHelper.getInstance().showInterstitial(activity)
                AdService.STARTAPP -> StartAppAds.getInstance().showAd(activity)
                else -> false
            }
            if (show) {
                adjustLimits()
            }
        }
        return show
    }

    private fun tryShowVideo(activity: Activity, forced: Boolean, retry: Int): Boolean {
        // The daily rewarded video counter restarts when the date (year and day of year) changes.
        val todayDay = Calendar.getInstance().let { it[Calendar.YEAR] * 1000 + it[Calendar.DAY_OF_YEAR] }
        // The key is year * 1000 + day of year; for example day 45 of year Y gives Y * 1000 + 45,
        // and because day of year stays below 1000, different days give different keys. A new day
        // resets and stores both values before the cap check.
        if (todayDay != videoAdDay) {
            rewardedCountToday = 0
            videoAdDay = todayDay
            AdPreferences.getInstance().setLastVideoAdDay(videoAdDay)
            AdPreferences.getInstance().setTotalVideoAdsToday(rewardedCountToday)
        }
        // At most six rewarded videos per day; at the cap this returns false before the attempt
        // counter moves, even for forced calls.
        if (rewardedCountToday >= 6) {
            Logger.logDebug("Rewarded video Ad limit reached for today")
            return false
        }
        var show = false
        if (!forced) {
            ++videoAttempts
        }
        // A non-forced call proceeds only on the 21st attempt since the last reset.
        if (forced || videoAttempts > 20) {
            try {
                if (videoAd != null) {
                    // As with interstitials, each branch moves on and saves the video pointer
                    // before showing through the matched service; INMOBI and INHOUSE only move the
                    // pointer.
                    when (videoAd!!) {
                        AdService.ADMOB -> {
                            setVideoAd(videoAd!!.ordinal)
                            if (RewardedAdManager.instance.showRewardedVideo(activity, forced)) {
                                show = true
                            }
                        }
                        AdService.STARTAPP -> {
                            setVideoAd(videoAd!!.ordinal)
                            if (StartAppAds.getInstance().tryShowAd(activity, forced)) {
                                show = true
                            }
                        }
                        AdService.IRONSOURCE -> {
                            setVideoAd(videoAd!!.ordinal)
                            if (AdManager.getInstance().shouldShowAd(activity, forced)) {
                                show = true
                            }
                        }
                        AdService.APPLOVIN -> {
                            setVideoAd(videoAd!!.ordinal)
                            if (AppLovinAdManager.getInstance().showVideoAd(activity, forced)) {
                                show = true
                            }
                        }
                        AdService.UNITY -> {
                            setVideoAd(videoAd!!.ordinal)
                            if (UnityAdsHelper.getInstance().showRewarded(activity, forced)) {
                                show = true
                            }
                        }
                        AdService.VUNGLE -> {
                            setVideoAd(videoAd!!.ordinal)
                            if (VungleAdsHelper.getInstance().showRewarded(activity, forced)) {
                                show = true
                            }
                        }
                        AdService.INMOBI -> {
                            setVideoAd(videoAd!!.ordinal)
                        }
                        AdService.INHOUSE -> {
                            setVideoAd(videoAd!!.ordinal)
                        }
                        else -> {
                        }
                    }
                }
            } catch (e: Throwable) {
                // Throwable is caught here, so errors as well as exceptions from a network end in
                // false.
                e.printStackTrace()
            }
        }
        // Only successful shows count toward the daily cap, and the new count is stored at once.
        if (show) {
            ++rewardedCountToday
            AdPreferences.getInstance().setTotalVideoAdsToday(rewardedCountToday)
        }
        return show
    }

    fun onAttach(context: Context) {}

    // No network here holds anything to release.
    fun destroy(activity: Activity) {}

    /**
     * Records the resume time even while ads are disabled.
     */
    fun onActivityResumed(activity: Activity) {
        if (isEnabled) {
            AdManager.getInstance().onActivityResume(activity)
        }
        lastInterstitialTime = System.currentTimeMillis()
    }

    fun onActivityPaused(activity: Activity) {
        if (isEnabled) {
            AdManager.getInstance().onActivityPause(activity)
        }
    }

    /**
     * Called from loadConfig and before every interstitial show, so each show attempt moves the
     * stored pointer on by one eligible service.
     */
    private fun setInterstitialAd(index: Int) {
        interstitialAd = AdService.findNext(index, AdType.TYPE_INTERSTITIAL)
        config.interstitialType = if (interstitialAd == null) 0 else interstitialAd!!.ordinal
        Logger.logDebug("AdMediationManagerLog currentInterstitialAd: $interstitialAd")
        saveConfig()
    }

    /**
     * One AdService ordinal per ad type; the 0 defaults name ADMOB, but findNext searches after
     * the index, so a fresh config starts at the first eligible service after ADMOB.
     */
    private class AdConfig {
        var bannerType = 0
        var interstitialType = 0
        var videoType = 0
    }

    /**
     * Entries carry whether the network may be used and which ad types it serves. findNext walks
     * entries in declaration order and the config stores ordinals, so reordering or inserting
     * entries changes both the rotation and the meaning of saved configs.
     */
    enum class AdService(
            private val available: Boolean,
            private val supportsBanner: Boolean,
            private val supportsInterstitial: Boolean,
            private val supportsVideo: Boolean
    ) {
        ADMOB(false, true, true, true),
        LEADBOLT(false, true, true, true),
        UNITY(true, false, true, true),
        IRONSOURCE(true, false, true, false),
        STARTAPP(true, true, true, false),
        APPLOVIN(false, true, true, false),
        INMOBI(false, true, true, false),
        CHARTBOOST(false, true, true, false),
        VUNGLE(true, false, true, true),
        INHOUSE(false, false, true, false),
        UNDEFINED(false, false, false, false);

        enum class AdType {

            TYPE_BANNER,

            TYPE_INTERSTITIAL,

            TYPE_VIDEO
        }

        val isAvailable: Boolean
            get() = available

        /**
         * A null type supports nothing; otherwise the matching constructor flag is returned.
         */
        fun supportsType(adType: AdType?): Boolean {
            if (adType == null) {
                return false
            }
            return when (adType) {
                AdType.TYPE_BANNER -> supportsBanner
                AdType.TYPE_INTERSTITIAL -> supportsInterstitial
                AdType.TYPE_VIDEO -> supportsVideo
            }
        }

        companion object {
            // Picks the next available service after index that supports the type, wrapping around to the start.
            fun findNext(index: Int, adType: AdType): AdService? {
                // UNDEFINED is also the result when nothing matches, so callers get UNDEFINED
                // rather than null. The second pass covers 0..index, so the entry at index is
                // picked again only when no other entry matches; with index -1 only the first pass
                // runs, over the whole list.
                var next = UNDEFINED
                for (i in index + 1 until values().size) {
                    if (values()[i].isAvailable && values()[i].supportsType(adType)) {
                        next = values()[i]
                        break
                    }
                }
                if (next == UNDEFINED && index >= 0) {
                    for (i in 0..index) {
                        if (values()[i].isAvailable && values()[i].supportsType(adType)) {
                            next = values()[i]
                            break
                        }
                    }
                }
                return next
            }
        }
    }

    companion object {
        /**
         * by lazy synchronizes its first access by default, so concurrent first calls still create
         * one instance.
         */
        private val instance: AdMediationManager by lazy { AdMediationManager() }

        // the lazy property's own getter already has the JVM name getInstance
        @JvmName("instanceOf")
        fun getInstance() = instance

    }
}
