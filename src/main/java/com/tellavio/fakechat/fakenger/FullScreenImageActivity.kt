/*
 * Shows one conversation media image full screen. onCreate reads the FULLSCREEN_IMAGE_NAME and
 * CONTACT_ID extras and finishes at once if either is missing. Otherwise loadImage resolves the
 * file path through ImageLoader using the name and the contact id as text. Glide then loads the
 * file into ivImage, and the progress bar is hidden once the load succeeds or fails.
 */
package com.tellavio.fakechat.fakenger

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.tellavio.fakechat.fakenger.utils.ImageLoader

import java.io.File

class FullScreenImageActivity : AdsActivity() {
    private var imageName: String? = null
    /**
     * -1 means no contact id was supplied; onCreate treats it as missing.
     */
    private var contactId: Long = -1

    private fun loadImage() {
        try {
            // setTransitionName exists only from API 21, so older devices get no shared-element
            // name.
            if (Build.VERSION.SDK_INT >= 21) {
                findViewById<View>(R.id.ivImage).setTransitionName("transition_name_conversation_image")
            }
            if (imageName != null) {
                // Load the image only when its file path is known
                val filePath: String? = ImageLoader.getFilePath(imageName, contactId.toString(),
                        ImageLoader.FileCategory.ImageType.MEDIA, false)
                // A null path leaves the image empty and the progress bar showing.
                if (filePath != null) {
                    val requestListener: RequestListener<Drawable> = object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            hideProgress()
                            // Returning false lets Glide go on with its default handling instead
                            // of treating the event as consumed.
                            return false
                        }

                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            hideProgress()
                            return false
                        }
                    }
                    Glide.with(applicationContext)
                            .load(File(filePath))
                            .apply(RequestOptions().dontAnimate())
                            .listener(requestListener)
                            .into(findViewById<ImageView>(R.id.ivImage))
                }
            } else {
                findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.album_outline)
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun hideProgress() {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fullscreen_image)
        val intent = intent
        if (intent != null) {
            if (intent.hasExtra("FULLSCREEN_IMAGE_NAME")) {
                imageName = intent.getStringExtra("FULLSCREEN_IMAGE_NAME")
            }
            if (intent.hasExtra("CONTACT_ID")) {
                contactId = intent.getLongExtra("CONTACT_ID", -1)
            }
        }
        // Both extras are required; for example, a name with no CONTACT_ID keeps contactId at -1
        // and closes the screen.
        if (imageName == null || contactId == -1L) {
            finish()
        } else {
            loadImage()
        }
    }
}
