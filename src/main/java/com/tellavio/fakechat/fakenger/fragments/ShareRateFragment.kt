/*
 * Offers three actions on one screen: share to WhatsApp, share through the system chooser, and
 * rate the app in its store. Each row is wired to onClick, which calls the matching
 * AppInstallHelper method. It then sends an analytics event naming the platform used, or, for
 * rating, this class's simple name. The title argument takes the same path through BaseFragment as
 * in the other fragments.
 */
package com.tellavio.fakechat.fakenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.AnalyticsTracker
import com.tellavio.fakechat.fakenger.utils.AppInstallHelper

/**
 * A simple [Fragment] subclass.
 * Use the [ShareRateFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ShareRateFragment : BaseFragment(), View.OnClickListener {

    companion object {
        fun newInstance(title: String) = ShareRateFragment().apply {
            arguments = Bundle().apply {
                putString(titleKey, title)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_share_rate, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rlWhatsappShare -> {
                // This branch passes the hosting activity, while the other two pass the context.
                AppInstallHelper.shareToPackage(activity, "com.whatsapp")
                AnalyticsTracker.getInstance().sendAppShareAnalytics2(AnalyticsTracker.SharePlatform.WHATSAPP)
            }

            R.id.rlShare -> {
                AppInstallHelper.shareApp(context)
                AnalyticsTracker.getInstance().sendAppShareAnalytics2(AnalyticsTracker.SharePlatform.SHARE_INTENT)
            }

            R.id.rlRate -> {
                AppInstallHelper.openOwnMarketPage(context)
                // The label comes from the class literal, so renaming the class changes what is
                // sent.
                AnalyticsTracker.getInstance().sendRateAnalytics2(ShareRateFragment::class.java.simpleName)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
    }

    private fun setupClickListeners() {
        // Runs from onViewCreated because requireView throws before onCreateView has returned a
        // view.
        requireView().findViewById<RelativeLayout>(R.id.rlWhatsappShare).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlShare).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlRate).setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
