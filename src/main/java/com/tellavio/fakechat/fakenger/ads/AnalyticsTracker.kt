/*
 * Sends named Firebase Analytics events, each with one or two string parameters, through a single
 * shared instance. init must be called with a Context first; until it has run, every send method
 * returns without logging anything. Each send method follows the same path: check initialization,
 * fill a Bundle from the fixed parameter keys and either an enum's value string or the caller's
 * text, log the event, then write a debug line. Exceptions thrown anywhere on that path are
 * printed and swallowed, so callers never see a failure.
 */
package com.tellavio.fakechat.fakenger.ads

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.tellavio.fakechat.fakenger.utils.Logger

class AnalyticsTracker {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Event names and parameter keys are sent to Firebase verbatim, so changing one reports under
     * a different name from then on.
     */
    private val shareAppEvent = "event_share_app"
    private val shareScreenEvent = "event_share_screen"
    private val supportVideoEvent = "event_support_video"
    private val sponsoredInstallsEvent = "sponsored_installs"
    private val rateEvent = "event_rate"
    private val firstContactEvent = "event_first_contact"
    private val noAdsUpgradeEvent = "event_no_ads_upgrade"
    private val proUpgradeEvent = "event_pro_upgrade"
    private val followEvent = "event_follow"

    /**
     * Parameter keys are shared across events; for example platformParam is used by both the share
     * events and the follow event.
     */
    private val platformParam = "platform"
    private val screenParam = "screen"
    private val actionParam = "action"
    private val appNameParam = "app_name"
    private val contactParam = "contact"

    /**
     * Each enum carries the lowercase string that is actually sent, while the debug lines print
     * the constant's name through toString. For example, SharePlatform.SHARE_INTENT is sent as
     * "share_intent" but logged as SHARE_INTENT.
     */
    enum class SocialPlatform(val value: String) {
        TWITTER("twitter"),
        FACEBOOK("facebook"),
        INSTAGRAM("instagram")
    }

    enum class SharePlatform(val value: String) {
        WHATSAPP("whatsapp"),
        GMAIL("gmail"),
        HANGOUTS("hangouts"),
        FACEBOOK("facebook"),
        SHARE_INTENT("share_intent")
    }

    enum class ScreenSource(val value: String) {
        CONTACTS("contacts"),
        CONVERSATION("conversation"),
        CALL_LOG("call_log"),
        STATUS("status")
    }

    enum class AnalyticsAction(val value: String) {
        CLICK("click"),
        VIEW("view"),
        PURCHASED("purchased"),
        INSTALLED("installed")
    }

    private object AnalyticsTrackerHolder {
        val instance = AnalyticsTracker()
    }

    /**
     * Synchronized on the tracker instance. A later call replaces firebaseAnalytics with
     * FirebaseAnalytics.getInstance for the new context.
     */
    @Synchronized
    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun sendAppShareAnalytics2(platform: SharePlatform) {
        try {
            if (!isInitialized()) return

            val bundle = Bundle()
            bundle.putString(platformParam, platform.value)
            firebaseAnalytics.logEvent(shareAppEvent, bundle)

            Logger.logDebug("sendAppShareAnalytics() called with: platform = [$platform]")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun sendScreenShareAnalytics2(selectedSource: String, platform: SharePlatform) {
        try {
            if (!isInitialized()) return

            val bundle = Bundle()
            bundle.putString(platformParam, platform.value)
            // Empty text is reported as "N/A". For example, selectedSource "" sends screen =
            // "N/A", while "contacts" is sent unchanged. The log line below repeats the same
            // substitution.
            bundle.putString(screenParam, if (!TextUtils.isEmpty(selectedSource)) selectedSource else "N/A")
            firebaseAnalytics.logEvent(shareScreenEvent, bundle)

            Logger.logDebug("sendScreenShareAnalytics() called with: screen = [" + (if (TextUtils.isEmpty(selectedSource)) "N/A" else selectedSource) + "], platform = [" + platform + "]")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun sendSponsoredInstallsAnalytics2(appName: String, action: AnalyticsAction) {
        try {
            if (!isInitialized()) return

            val bundle = Bundle()
            // appName is passed through unchanged, so an empty name is sent as an empty parameter
            // value rather than "N/A".
            bundle.putString(appNameParam, appName)
            bundle.putString(actionParam, action.value)
            firebaseAnalytics.logEvent(sponsoredInstallsEvent, bundle)

            Logger.logDebug("sendSponsoredInstallsAnalytics() called with: app name = [$appName], action = [$action]")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Kotlin's isInitialized on the lateinit reference tells whether init has run. Reading
     * firebaseAnalytics before that would throw UninitializedPropertyAccessException.
     */
    private fun isInitialized(): Boolean {
        return ::firebaseAnalytics.isInitialized
    }

    fun sendRateAnalytics2(screenName: String) {
        try {
            if (!isInitialized()) return

            val bundle = Bundle()
            bundle.putString(screenParam, screenName)
            firebaseAnalytics.logEvent(rateEvent, bundle)

            Logger.logDebug("sendRateAnalytics() called with: screen = [$screenName]")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun sendNoAdsUpgradeAnalytics2(action: AnalyticsAction) {
        try {
            if (!isInitialized()) return

            val bundle = Bundle()
            bundle.putString(actionParam, action.value)
            firebaseAnalytics.logEvent(noAdsUpgradeEvent, bundle)

            Logger.logDebug("sendNoAdsUpgradeAnalytics() called with: action = [$action]")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun sendProUpgradeAnalytics(action: AnalyticsAction) {
        try {
            if (!isInitialized()) return

            val bundle = Bundle()
            bundle.putString(actionParam, action.value)
            firebaseAnalytics.logEvent(proUpgradeEvent, bundle)

            Logger.logDebug("sendProUpgradeAnalytics() called with: action = [$action]")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * screenSource is free text rather than a ScreenSource value; RewardedAdManager passes
     * "RewardVideo" here.
     */
    fun sendSupportVideoAnalytics2(screenSource: String, action: AnalyticsAction) {
        try {
            if (!isInitialized()) return

            val bundle = Bundle()
            bundle.putString(screenParam, screenSource)
            bundle.putString(actionParam, action.value)
            firebaseAnalytics.logEvent(supportVideoEvent, bundle)

            Logger.logDebug("sendSupportVideoAnalytics() called with: screen = [$screenSource], action = [$action]")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun sendFollowOnSocialMediaAnalytics2(socialMediaPlatform: SocialPlatform) {
        try {
            if (!isInitialized()) return

            val bundle = Bundle()
            bundle.putString(platformParam, socialMediaPlatform.value)
            firebaseAnalytics.logEvent(followEvent, bundle)

            Logger.logDebug("sendFollowOnSocialMediaAnalytics() called with: socialMediaPlatform = [$socialMediaPlatform]")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun sendCreateFirstContactAnalytics2(isGroup: Boolean) {
        try {
            if (!isInitialized()) return

            val bundle = Bundle()
            // The boolean becomes one of two parameter values: true sends contact = "group", false
            // sends contact = "contact".
            bundle.putString(contactParam, if (isGroup) "group" else "contact")
            firebaseAnalytics.logEvent(firstContactEvent, bundle)

            Logger.logDebug("sendCreateFirstContactAnalytics() called with: isGroup = [$isGroup]")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {
        /**
         * Returns the holder's instance, created once on first call, so every caller shares the
         * firebaseAnalytics set by init.
         */
        fun getInstance(): AnalyticsTracker = AnalyticsTrackerHolder.instance

    }
}
