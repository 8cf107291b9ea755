/*
 * Opens Play Store pages, shares the app through text intents, checks whether a package is
 * installed, and saves screenshots of an activity. The store helpers try a market: URI first and
 * fall back to the web details page when nothing handles it; launch failures are printed rather
 * than thrown. captureActivity picks a capture path by API level: on O and above it copies window
 * pixels through captureView, whose result arrives later through a handler, and below O it reads
 * the root view's drawing cache at once. Both paths end in saveBitmap, which writes a JPEG and
 * passes its path, or null, to the caller's callback.
 */
package com.tellavio.fakechat.fakenger.utils

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.view.PixelCopy
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.tellavio.fakechat.fakenger.R
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppInstallHelper {

    /**
     * Appends the store details URL for this app's own package and a trailing newline to the
     * share_message string, so both share methods send the same text.
     */
    private fun buildShareText(context: Context): String {
        return context.getString(R.string.share_message) + "https://play.google.com/store/apps/details?id=" + context.packageName + "\n"
    }

    fun openMarketPage(context: Context?, packageName: String) {
        if (context != null) {
            try {
                // An empty packageName returns before any intent is built.
                if (TextUtils.isEmpty(packageName)) {
                    return
                }
                var i = Intent("android.intent.action.VIEW", Uri.parse("market://details?id=$packageName"))
                // NO_HISTORY keeps the store page off the back stack. NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in a separate task. NEW_TASK lets an application context start it.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(i)
                    return
                } catch (e: Exception) {
                    // The market: URI fails when no store app handles it; the fallback opens the
                    // same details page over http, again with NEW_TASK.
                    try {
                        context.startActivity(Intent("android.intent.action.VIEW",
                                Uri.parse("http://play.google.com/store/apps/details?id=$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }

                    return
                }

            } catch (e3: Exception) {
                e3.printStackTrace()
                return
            }
        }
    }

    /**
     * setPackage limits the send to one app, so when that app is absent startActivity throws
     * ActivityNotFoundException and the user gets a toast instead.
     */
    fun shareToPackage(activity: FragmentActivity?, packageName: String) {

        if (activity == null)
            return

        try {
            val shareIntent = Intent()
            shareIntent.setAction(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
            shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(activity))
            shareIntent.setType("text/plain")

            shareIntent.setPackage(packageName)

            activity.startActivity(shareIntent)
        } catch (e: ActivityNotFoundException) {
            Logger.showToast(activity.applicationContext, "App not installed")
            e.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * getPackageInfo throws for a package the package manager does not know, which is reported as
     * false; any other exception also gives false.
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Exception) {
            false
        }

    }

    /**
     * Same market-then-web fallback as openMarketPage, applied to this app's own package.
     */
    fun openOwnMarketPage(context: Context?) {
        if (context != null) {
            try {
                var i = Intent("android.intent.action.VIEW", Uri.parse("market://details?id=${context.packageName}"))
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    context.startActivity(i)
                    return
                } catch (e: Exception) {
                    try {
                        context.startActivity(Intent("android.intent.action.VIEW",
                                Uri.parse("http://play.google.com/store/apps/details?id=${context.packageName}")))
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }

                    return
                }

            } catch (e3: Exception) {
                e3.printStackTrace()
                return
            }
        }
    }

    fun shareApp(context: Context?) {
        if (context == null)
            return
        try {
            val sharingIntent = Intent(android.content.Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
            sharingIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(context))

            // The chooser makes the system list the apps that accept plain text instead of sending
            // straight to a default handler.
            context.startActivity(Intent.createChooser(sharingIntent, "Share"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * onBitmapSaved receives the saved path, or null if the file could not be written. On O and above
     * it is called asynchronously, and it is never called if the pixel copy fails.
     */
    fun captureActivity(activity: Activity, onBitmapSaved: (String?) -> Unit) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val window = activity.window
                val view = window.decorView
                val rootView = view.rootView

                captureView(rootView, activity) { bitmap ->
                    onBitmapSaved(saveBitmap(activity, bitmap))
                }

            } else {
                // old capture
                val view = activity.window.decorView
                val rootView = view.rootView
                // The drawing cache is copied with createBitmap while it is enabled, so the copy
                // outlives turning the cache off again.
                rootView.isDrawingCacheEnabled = true

                val bmp: Bitmap = Bitmap.createBitmap(rootView.drawingCache)

                rootView.isDrawingCacheEnabled = false

                val imagePath = saveBitmap(activity, bmp)

                onBitmapSaved(imagePath)
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    fun captureView(view: View, activity: Activity, callback: (Bitmap) -> Unit) {
        val window = activity.window

        window?.apply {
            // The bitmap matches the view's size, and the source rectangle is the view's bounds in
            // window coordinates, so only that view's pixels are copied.
            val bitmap = Bitmap.createBitmap(view.width, view.height,
                Bitmap.Config.ARGB_8888)
            val locationOfViewInWindow = IntArray(2)
            view.getLocationInWindow(locationOfViewInWindow)
            try {
                // Handler() binds to the calling thread's Looper, so the callback, and saveBitmap
                // with it, runs on that thread once the copy finishes; a result other than SUCCESS
                // drops the bitmap and never calls back.
                PixelCopy.request(window, android.graphics.Rect(locationOfViewInWindow[0], locationOfViewInWindow[1],
                    locationOfViewInWindow[0] + view.width, locationOfViewInWindow[1] + view.height), bitmap, { copyResult ->
                    if (copyResult == PixelCopy.SUCCESS) {
                        callback(bitmap)
                    }
                }, Handler())
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private fun saveBitmap(activity: Activity, bitmap: Bitmap?): String? {
        var mPath: String? = null
        try {
            val now = Date()
            // HH is the 24-hour clock, so names repeat only after a day has passed.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault())
            val date = dateFormat.format(now)
            // Prefers a Fakenger folder under the shared Pictures directory, creating it if
            // missing; only a null public directory switches to ImageLoader's EXPORTED directory.
            var publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

            var destinationDirectory = publicDirectory?.let {
                File(it, "Fakenger")
            }

            if(destinationDirectory == null) {
                destinationDirectory = ImageLoader.getDirectory(ImageLoader.FileCategory.ImageType.EXPORTED)
            } else if (!destinationDirectory.isDirectory) {
                destinationDirectory.mkdirs()
            }


            mPath = File(destinationDirectory, "Screenshot_$date.jpg").absolutePath
            val imageFile = File(mPath!!)
            imageFile.createNewFile()
            // use closes the stream even if compress throws; quality 100 is the highest JPEG
            // setting.
            FileOutputStream(imageFile).use { outputStream ->
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.flush()
            }

            mPath?.let {
                CommonUtils.instance.scanMediaFile(activity, it)
            }

        } catch (e: Throwable) {
            // A file that could not be written is reported as no path.
            mPath = null
        }

        return mPath
    }
}
