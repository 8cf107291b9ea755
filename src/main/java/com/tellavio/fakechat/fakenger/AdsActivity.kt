/*
 * Base activity that connects a screen's ad views to the shared AdMediationManager. When a
 * subclass calls setContentView, the ad container, Leadbolt web view and Startapp banner are
 * looked up and shown or hidden according to whether the manager is enabled and which banner
 * service it reports. Pause and resume are forwarded to the manager. A static counter of live
 * instances lets the last one destroy the manager, and resume shows a video only after a subclass
 * turns ads on with setAdsEnabled.
 */
package com.tellavio.fakechat.fakenger

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import com.tellavio.fakechat.fakenger.ads.AdMediationManager
import com.tellavio.fakechat.fakenger.ads.AdMediationManager.AdService
import com.tellavio.fakechat.fakenger.ads.AnalyticsTracker
import com.tellavio.fakechat.fakenger.dialogs.BaseDialogFragment
import com.tellavio.fakechat.fakenger.dialogs.MessageDialog
import com.tellavio.fakechat.fakenger.dialogs.ProFeaturesDialog2
import com.tellavio.fakechat.fakenger.dialogs.SocialLinksDialog
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.views.ads.Banner
import java.util.concurrent.atomic.AtomicInteger

abstract class AdsActivity : ThemedActivity(),
    ProFeaturesDialog2.ProChoiceListener,
    MessageDialog.ButtonListener {

    /**
     * Looked up from R.id.rlAdContainer in setContentView, as bannerContainer is, so both refer to
     * the same view; null until then or when the layout lacks that id.
     */
    private var placeholderView: View? = null
    private var leadboltWebView: WebView? = null
    private var bannerContainer: RelativeLayout? = null
    private var banner: Banner? = null

    /**
     * Read in onResume to decide whether a video may be shown; onCreate resets it to false, so
     * only a later setAdsEnabled(true) turns it on.
     */
    private var adsEnabled = true

    companion object {
        /**
         * Counts AdsActivity instances between onCreate and onDestroy across all subclasses, which
         * lets onDestroy find the last one alive.
         */
        private val activeCount = AtomicInteger()
    }

    private fun hideWebView() {
        leadboltWebView?.visibility = View.GONE
    }

    /**
     * Any exception from the banner is swallowed, so hiding never interrupts the caller.
     */
    private fun hideBanner() {
        try {
            banner?.hideBanner()
            banner?.visibility = View.GONE
        } catch (e: Exception) {
        }
    }

    /**
     * Only the Leadbolt case does work, reloading the local banner page into the web view; other
     * services just log, and a null service does nothing.
     */
    private fun loadBannerAd() {
        try {
            if (null != AdMediationManager.getInstance().bannerAd) {
                when (AdMediationManager.getInstance().bannerAd) {
                    AdService.ADMOB -> {
                        Logger.logDebug("loadBannerAd called on Admob banner")
                    }

                    AdService.LEADBOLT -> {
                        if (null != leadboltWebView) {
                            leadboltWebView?.loadUrl("file:///android_asset/leadbolt_banner.html")
                            Logger.logDebug("loadBannerAd called on Leadbolt banner")
                        }
                    }

                    AdService.INMOBI -> {
                        Logger.logDebug("loadBannerAd called on inMobi Banner")
                    }

                    AdService.STARTAPP -> {
                        Logger.logDebug("loadBannerAd called on Startapp banner")
                    }

                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Leadbolt makes the web view visible and loads the local page, and Startapp shows the Banner
     * view. For every other service, Leadbolt included, and for no service, the Banner view is
     * then hidden, so it stays up only for Startapp.
     */
    private fun showBanner() {
        val service = AdMediationManager.getInstance().bannerAd
        if (null != service) {
            when (service) {
                AdService.LEADBOLT -> {
                    if (null != leadboltWebView) {
                        leadboltWebView?.visibility = View.VISIBLE
                        leadboltWebView?.loadUrl("file:///android_asset/leadbolt_banner.html")
                    }
                }
                AdService.STARTAPP -> {
                    banner?.showBanner()
                }
                else -> {
                }
            }
            if (service != AdService.STARTAPP) {
                hideBanner()
            }
        } else {
            hideBanner()
        }
    }

    /**
     * Hiding always hides both views; showing goes through showBanner only while the manager is
     * enabled, otherwise nothing changes.
     */
    protected fun setAdsVisible(visible: Boolean) {
        if (!visible) {
            hideWebView()
            hideBanner()
        } else {
            if (AdMediationManager.getInstance().isEnabled)
                showBanner()
        }
    }

    protected fun setAdsEnabled(enabled: Boolean) {
        adsEnabled = enabled
    }

    /**
     * Request code 101 is the one onConfirm checks to record the upgrade click.
     */
    protected fun showUpgradeDialog(showPromo: Boolean) {
        ProFeaturesDialog2
            .create(101, showPromo, this)
            .show(supportFragmentManager, "ALERT_PRO_UPGRADE")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so it is already false when subclass code runs after its own
        // super call.
        adsEnabled = false
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Paired with the decrement in onDestroy.
        activeCount.incrementAndGet()
    }

    override fun onDestroy() {
        val count = activeCount.decrementAndGet()
        // The last open activity releases the ad manager
        if (count == 0 && AdMediationManager.getInstance().isEnabled)
            AdMediationManager.getInstance().destroy(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        AdMediationManager.getInstance().onActivityPaused(this)
    }

    override fun onResume() {
        super.onResume()
        AdMediationManager.getInstance().onActivityResumed(this)
        if (adsEnabled)
            AdMediationManager.getInstance().showVideoIfReady(this, false)
    }

    protected fun showHelpDialog() {
        try {
            val dialog = SocialLinksDialog.create(1)
            dialog.show(supportFragmentManager, SocialLinksDialog::class.java.simpleName)
        } catch (e: Exception) {
        }
    }

    protected fun showInterstitial() {
        try {
            AdMediationManager.getInstance().showInterstitial(this, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onConfirm(requestCode: Int, dialogResult: Int) {
        when (requestCode) {
            101 ->
                if (dialogResult == BaseDialogFragment.getPositiveResult()) {
                    AnalyticsTracker.getInstance().sendNoAdsUpgradeAnalytics2(AnalyticsTracker.AnalyticsAction.CLICK)
                }
        }
    }

    /**
     * Runs the ad setup after the layout is inflated, so findViewById can find the ad views; every
     * subclass that inflates by layout id gets it. The web view is hidden first, and only
     * showBanner can reveal it again, for Leadbolt.
     */
    override fun setContentView(layoutResId: Int) {
        super.setContentView(layoutResId)
        try {
            placeholderView = findViewById(R.id.rlAdContainer)
            leadboltWebView = findViewById(R.id.webLeadboltBanner)
            banner = findViewById(R.id.startAppBanner)
            bannerContainer = findViewById(R.id.rlAdContainer)

            if (null != placeholderView) {
                if (AdMediationManager.getInstance().isEnabled) {
                    placeholderView?.visibility = View.VISIBLE
                } else {
                    placeholderView?.visibility = View.GONE
                }
            }
            hideWebView()
            if (AdMediationManager.getInstance().isEnabled) {
                // The cache and history are cleared and JavaScript is enabled before showBanner
                // and loadBannerAd load the local banner page into it.
                leadboltWebView?.let {
                    try {
                        it.clearCache(true)
                        it.clearHistory()

                        val webSettings = it.getSettings()
                        webSettings?.apply {
                            javaScriptEnabled = true
                            javaScriptCanOpenWindowsAutomatically = true
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                showBanner()
                loadBannerAd()
            } else {
                hideBanner()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
