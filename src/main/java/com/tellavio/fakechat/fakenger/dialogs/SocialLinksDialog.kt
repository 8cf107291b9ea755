/*
 * Offers two social profile links. Tapping either one opens its fixed profile URL through
 * CommonUtils, records a follow event for that platform with AnalyticsTracker, and closes the
 * dialog. create only sets the base position and turns off full screen. The click listeners are
 * attached once the view is created.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.AnalyticsTracker
import com.tellavio.fakechat.fakenger.utils.CommonUtils

class SocialLinksDialog : BaseDialogFragment(), View.OnClickListener {

    companion object {

        @JvmStatic
        fun create(position: Int): SocialLinksDialog {
            val dialog = SocialLinksDialog()

            dialog.configure(position)

            return dialog
        }
    }

    private fun configure(position: Int) {
        setPosition(position)
        isFullScreen = false
    }

    private fun bindClickListeners() {
        // Instagram
        requireView().findViewById<RelativeLayout>(R.id.rlInstagram).setOnClickListener(this)
        // Twitter
        requireView().findViewById<RelativeLayout>(R.id.rlTwitter).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rlInstagram -> {

                // Errors from opening the URL or sending the event are only printed. If openUrl
                // throws, the analytics event is skipped.
                try {
                    CommonUtils.instance.openUrl(activity, "https://www.instagram.com/samplestudio/")
                    AnalyticsTracker.getInstance().sendFollowOnSocialMediaAnalytics2(AnalyticsTracker.SocialPlatform.INSTAGRAM)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Dismissed whether or not the link opened.
                dismiss()
            }

            R.id.rlTwitter -> {

                try {
                    CommonUtils.instance.openUrl(activity, "https://twitter.com/SampleStudio")
                    AnalyticsTracker.getInstance().sendFollowOnSocialMediaAnalytics2(AnalyticsTracker.SocialPlatform.TWITTER)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                dismiss()
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_social_links, container, false)
    }

    /**
     * Listeners are bound here because requireView needs the view that onCreateView inflated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindClickListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
