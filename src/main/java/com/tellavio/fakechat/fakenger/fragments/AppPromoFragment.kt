/*
 * Shows a promo screen with two tappable rows, each pointing to another app's store page. A tap
 * reaches onClick, which opens the store listing for a fixed package name. It then logs a
 * sponsored install click labeled with that app's display string. The title passed to newInstance
 * travels in the arguments bundle, where BaseFragment.onCreate reads it.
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
 * Use the [AppPromoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AppPromoFragment : BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * The title is stored under the shared titleKey so BaseFragment finds it on creation.
         */
        fun newInstance(title: String) = AppPromoFragment().apply {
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
        return inflater.inflate(R.layout.fragment_app_promo, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Calling super is what lets BaseFragment read the title argument.
        super.onCreate(savedInstanceState)


    }

    override fun onClick(v: View?) {
        // A null view, or an id other than these two rows, does nothing.
        when (v?.id) {
            R.id.rlWhatsMock -> {
                AppInstallHelper.openMarketPage(context, "com.applylabs.whatsmock.free")
                AnalyticsTracker.getInstance().sendSponsoredInstallsAnalytics2(
                    getString(R.string.whatsmock),
                    AnalyticsTracker.AnalyticsAction.CLICK
                )
            }

            R.id.rlFunsta -> {
                AppInstallHelper.openMarketPage(context, "com.tellavio.instafake.funsta")
                AnalyticsTracker.getInstance().sendSponsoredInstallsAnalytics2(
                    getString(R.string.funsta),
                    AnalyticsTracker.AnalyticsAction.CLICK
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached here, after onCreateView has returned the layout, because
        // requireView throws while no view exists.
        setupClickListeners()
    }

    private fun setupClickListeners() {
        requireView().findViewById<RelativeLayout>(R.id.rlWhatsMock).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlFunsta).setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
