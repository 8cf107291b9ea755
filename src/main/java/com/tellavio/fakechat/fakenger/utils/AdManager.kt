/*
 * Spaces out ads by counting calls: unless forced, each try method attempts an ad only when its
 * counter is a multiple of 16, and otherwise just increments the counter and returns false.
 * tryInterstitial alternates which of Unity and Vungle it tries first, and tryVideo does the same
 * for IronSource and StartApp; the starting provider is read from AdPreferences and is flipped and
 * saved back after every shown ad. An ad shown in one group resets the other group's counter to 8.
 * All counters live in this singleton object, so every caller shares them.
 */
package com.tellavio.fakechat.fakenger.utils

import android.app.Activity
import com.tellavio.fakechat.fakenger.ads.AdMediationManager
import com.tellavio.fakechat.fakenger.ads.AdPreferences

object AdManager {

    private var vungleCounter = 0
    /**
     * Starting at -1 makes the first call skip, moving the counter to 0, so the second call is the
     * first to attempt.
     */
    private var primaryCounter = -1
    private var primaryMode = AdPreferences.holder.getInstance().showAdGroup1 // 0 for show Unity, 1 for show Vungle
    private var secondaryCounter = -1
    private var secondaryMode = AdPreferences.holder.getInstance().showAdGroup2 // 0 for show IronSource, 1 for show StartApp

    fun showStartAppAd(activity: Activity): Boolean {
        return AdMediationManager.getInstance().show(activity, AdMediationManager.AdService.STARTAPP)
    }

    fun showUnityAd(activity: Activity): Boolean {
        return AdMediationManager.getInstance().show(activity, AdMediationManager.AdService.UNITY)
    }

    fun showVungleAd(activity: Activity): Boolean {

        // Same 16-call spacing, counted only on calls that reach this method; a failed show keeps
        // the counter at 0, so the next call tries again.
        if(vungleCounter % 16 == 0) {
            if(AdMediationManager.getInstance().show(activity, AdMediationManager.AdService.VUNGLE)) {
                vungleCounter++
                return true
            }
        } else {
            vungleCounter++
        }

        return false
    }

    fun tryInterstitial(activity: Activity, force: Boolean = false): Boolean {

        // Example: after a shown ad the counter is 1, calls see 1 through 15 and skip, and the
        // call that sees 16 attempts. A failed attempt leaves the counter unchanged, so every
        // later call retries until one succeeds. A primaryMode other than 0 or 1 matches no branch
        // and returns false.
        if(!force && primaryCounter % 16 != 0) {
            primaryCounter++
            return false
        }

        when(primaryMode) {
            0 -> {
                if(showUnityAd(activity) || showVungleAd(activity)) {
                    primaryCounter = 1
                    advancePrimaryMode()
                    return true
                }
            }

            1 -> {
                if(showVungleAd(activity) || showUnityAd(activity)) {
                    primaryCounter = 1
                    advancePrimaryMode()
                    return true
                }
            }
        }

        return false
    }

    fun showIronSourceAd(activity: Activity): Boolean {
        return AdMediationManager.getInstance().show(activity, AdMediationManager.AdService.IRONSOURCE)
    }

    fun tryVideo(activity: Activity, force: Boolean = false): Boolean {

        if(!force && secondaryCounter % 16 != 0) {
            secondaryCounter++
            return false
        }

        when(secondaryMode) {
            0 -> {
                if(showIronSourceAd(activity) || showStartAppAd(activity)) {
                    secondaryCounter = 1
                    advanceSecondaryMode()
                    return true
                }
            }
            1 -> {
                if(showStartAppAd(activity) || showIronSourceAd(activity)) {
                    secondaryCounter = 1
                    advanceSecondaryMode()
                    return true
                }
            }
        }

        return false
    }

    fun showNextAd(activity: Activity): Boolean {

        // The parity of the current time's low bits decides which group is tried first.
        val randomInt = System.currentTimeMillis().toInt()

        var shown = if(randomInt % 2 == 0) {
            tryInterstitial(activity, true) || tryVideo(activity, true)
        } else {
            tryVideo(activity, true) || tryInterstitial(activity, true)
        }

        // Both groups then skip eight calls (8 up to 15) before the next normal attempt.
        primaryCounter = 8
        secondaryCounter = 8

        return shown
    }

    private fun advancePrimaryMode() {
        primaryMode = ++primaryMode % 2
        AdPreferences.holder.getInstance().showAdGroup1 = primaryMode
        // Setting 8 makes the video group skip its next eight calls right after an interstitial is
        // shown.
        secondaryCounter = 8
    }

    private fun advanceSecondaryMode() {
        secondaryMode = ++secondaryMode % 2
        AdPreferences.holder.getInstance().showAdGroup2 = secondaryMode
        primaryCounter = 8
    }
}
