/*
 * Shows an information screen whose rows share the app, open store pages or go back. All clicks
 * pass through onClick, which runs the action through AppInstallHelper and then sends the matching
 * event to the shared AnalyticsTracker instance.
 */
package com.tellavio.fakechat.fakenger

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.tellavio.fakechat.fakenger.ads.AnalyticsTracker
import com.tellavio.fakechat.fakenger.utils.AppInstallHelper

class InfoActivity : AdsActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        setClickListeners()
    }

    /**
     * Wires the back button and the share, rate and install rows to
     * onClick.
     */
    private fun setClickListeners() {
        findViewById<ImageButton>(R.id.ibBack).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlWhatsappShare).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlShare).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlRate).setOnClickListener(this)
        findViewById<TextView>(R.id.tvInstallWhatsFun).setOnClickListener(this)
    }

    /**
     * Each branch runs its action first and then records the event; a null view matches no branch,
     * so nothing happens.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ibBack -> onBackPressed()
            R.id.rlWhatsappShare -> {
                AppInstallHelper.shareToPackage(this, "com.whatsapp")
                AnalyticsTracker.getInstance().sendAppShareAnalytics2(AnalyticsTracker.SharePlatform.WHATSAPP)
            }
            R.id.rlShare -> {
                AppInstallHelper.shareApp(this)
                AnalyticsTracker.getInstance().sendAppShareAnalytics2(AnalyticsTracker.SharePlatform.SHARE_INTENT)
            }
            R.id.rlRate -> {
                AppInstallHelper.openOwnMarketPage(this)
                // The screen's simple class name is sent as the source of the rate event.
                AnalyticsTracker.getInstance().sendRateAnalytics2(InfoActivity::class.java.simpleName)
            }
            R.id.tvInstallWhatsFun -> {
                // Opens the store page for a fixed package name and logs the tap as a sponsored
                // install click.
                AppInstallHelper.openMarketPage(this, "com.example.promoapp")
                AnalyticsTracker.getInstance().sendSponsoredInstallsAnalytics2(getString(R.string.install_whatsfun), AnalyticsTracker.AnalyticsAction.CLICK)
            }
        }
    }
}
