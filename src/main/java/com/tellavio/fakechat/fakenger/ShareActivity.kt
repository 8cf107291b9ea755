package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.tellavio.fakechat.fakenger.ads.AnalyticsTracker
import java.io.File

/**
 * Shows a saved screenshot and shares it through the system chooser. The screen it was taken on
 * goes with the share analytics.
 */
class ShareActivity : AdsActivity(), View.OnClickListener {

    private var imagePath: String? = null
    private var screenSource = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH)
        screenSource = intent.getStringExtra(EXTRA_SCREEN_SOURCE) ?: ""
        if (TextUtils.isEmpty(imagePath)) {
            finish()
            return
        }
        findViewById<ImageView>(R.id.ivSharePic).setImageURI(Uri.fromFile(File(imagePath!!)))
        findViewById<ImageButton>(R.id.ibShare).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.ibShare) {
            shareImage()
        }
    }

    private fun shareImage() {
        try {
            // Another app reads the file, so it goes out as a content uri of the app's provider
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", File(imagePath!!))
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, getString(R.string.share_picture)))
            AnalyticsTracker.getInstance()
                .sendScreenShareAnalytics2(screenSource, AnalyticsTracker.SharePlatform.SHARE_INTENT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val EXTRA_IMAGE_PATH = "IMAGE_PATH"
        private const val EXTRA_SCREEN_SOURCE = "SCREEN_SOURCE"

        /**
         * Opens the screen for the picture at imagePath; without a path nothing is opened.
         */
        fun share(activity: Activity, imagePath: String?, screenSource: String) {
            if (TextUtils.isEmpty(imagePath))
                return
            val intent = Intent(activity, ShareActivity::class.java)
            intent.putExtra(EXTRA_IMAGE_PATH, imagePath)
            intent.putExtra(EXTRA_SCREEN_SOURCE, screenSource)
            activity.startActivity(intent)
        }
    }
}
