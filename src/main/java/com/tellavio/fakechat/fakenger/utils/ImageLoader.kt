package com.tellavio.fakechat.fakenger.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID

/**
 * The app's own images: profile pictures, conversation media, statuses and video thumbnails, kept
 * under Fakenger/<category>/[subDir]/ in external storage. A name that is already an absolute
 * path is used as it is.
 */
object ImageLoader {

    object FileCategory {
        enum class ImageType(val folder: String) {
            PROFILE("Profile"),
            MEDIA("Media"),
            STATUS("Status"),
            VIDEO_THUMB("Thumbnails"),
            EXPORTED("Exported")
        }
    }

    object ImageSaveCallbacks {
        interface ImageSaveListener {
            // Called on the saving thread with the saved name, or null when saving failed.
            fun onImageSaved(imageName: String?)
        }
    }

    private fun folder(type: FileCategory.ImageType, subDir: String?): File {
        val directory = File(File(Environment.getExternalStorageDirectory(), "Fakenger"), type.folder)
        return if (TextUtils.isEmpty(subDir)) directory else File(directory, subDir!!)
    }

    fun getDirectory(type: FileCategory.ImageType, subDir: String? = null): File =
        folder(type, subDir).also { it.mkdirs() }

    /**
     * The path of the image [name] in its category; null for an empty name. With [createDirectory]
     * the folder is made ready for a new file.
     */
    fun getFilePath(name: String?, subDir: String?, type: FileCategory.ImageType, createDirectory: Boolean): String? {
        if (TextUtils.isEmpty(name)) return null
        if (name!!.startsWith(File.separator)) return name
        val directory = if (createDirectory) getDirectory(type, subDir) else folder(type, subDir)
        return File(directory, name).absolutePath
    }

    fun fileExists(path: String?): Boolean = !TextUtils.isEmpty(path) && File(path!!).exists()

    fun isImageFile(path: String?): Boolean {
        if (!fileExists(path)) return false
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return options.outWidth > 0 && options.outHeight > 0
    }

    /**
     * Shows the image [name] in [imageView], cropped to a circle with [resizeCircular]; the
     * placeholder (0 for none) stands while it loads and when there is no image.
     */
    fun loadImage(
        name: String?,
        subDir: String?,
        type: FileCategory.ImageType,
        placeholder: Int,
        imageView: ImageView?,
        resizeCircular: Boolean = false
    ) {
        imageView ?: return
        val path = getFilePath(name, subDir, type, false)
        if (path == null) {
            if (placeholder != 0) imageView.setImageResource(placeholder)
            return
        }
        var request = Glide.with(imageView).load(File(path))
        if (placeholder != 0) request = request.placeholder(placeholder).error(placeholder)
        if (resizeCircular) request = request.circleCrop()
        request.into(imageView)
    }

    fun saveImage(
        bitmap: Bitmap?,
        subDir: String?,
        type: FileCategory.ImageType,
        listener: ImageSaveCallbacks.ImageSaveListener?
    ) = saveImage(bitmap, subDir, null, type, listener)

    /**
     * Writes the bitmap on a worker thread (PNG for a .png name, else JPEG) and reports the name
     * to the listener. Without a name a new one is made.
     */
    fun saveImage(
        bitmap: Bitmap?,
        subDir: String?,
        name: String?,
        type: FileCategory.ImageType,
        listener: ImageSaveCallbacks.ImageSaveListener?
    ) {
        Thread {
            var savedName: String? = null
            try {
                if (bitmap != null) {
                    val imageName = if (TextUtils.isEmpty(name)) UUID.randomUUID().toString() + ".jpg" else name!!
                    FileOutputStream(getFilePath(imageName, subDir, type, true)!!).use {
                        val format = if (imageName.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                        if (bitmap.compress(format, 90, it)) savedName = imageName
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            listener?.onImageSaved(savedName)
        }.start()
    }

    /**
     * Copies the stream into a new image file and returns its path, or null on failure.
     */
    fun saveImageStream(inputStream: InputStream, subDir: String?, type: FileCategory.ImageType): String? {
        return try {
            val path = getFilePath(UUID.randomUUID().toString() + ".jpg", subDir, type, true)!!
            FileOutputStream(path).use { inputStream.copyTo(it) }
            path
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun deleteImage(name: String?, type: FileCategory.ImageType): Boolean = deleteImage(name, null, type)

    fun deleteImage(name: String?, subDir: String?, type: FileCategory.ImageType): Boolean {
        val path = getFilePath(name, subDir, type, false) ?: return false
        return File(path).deleteRecursively()
    }

    /**
     * Deletes every image of the category, or only those in [subDir] when it is given.
     */
    fun deleteFiles(subDir: String?, type: FileCategory.ImageType): Boolean =
        folder(type, subDir).deleteRecursively()

    /**
     * Decodes the file at a reduced sample size, so that it is no smaller than width x height
     * where it can be.
     */
    fun decodeFile(path: String?, width: Int, height: Int): Bitmap? {
        path ?: return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = sampleSize(options, width, height)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    /** A video's thumbnail from its file path, or a frame read through its URI when it has no path. */
    fun videoThumbnail(context: Context, path: String?, uri: Uri): Bitmap? =
        if (path != null) ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND)
        else MediaMetadataRetriever().run { setDataSource(context, uri); frameAtTime.also { release() } }

    @Throws(IOException::class)
    fun decodeUri(context: Context, uri: Uri, width: Int, height: Int): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        options.inSampleSize = sampleSize(options, width, height)
        options.inJustDecodeBounds = false
        return context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun sampleSize(options: BitmapFactory.Options, width: Int, height: Int): Int {
        var sampleSize = 1
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
            sampleSize *= 2
        return sampleSize
    }

    /**
     * Turns the bitmap upright as the file's EXIF orientation tells.
     */
    fun correctOrientation(bitmap: Bitmap?, path: String?): Bitmap? {
        if (bitmap == null || path == null) return bitmap
        return try {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(bitmap, 90)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(bitmap, 180)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(bitmap, 270)
                else -> bitmap
            }
        } catch (e: IOException) {
            bitmap
        }
    }

    fun rotateBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        if (bitmap == null || degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Scales the bitmap down so that its longer side is at most maxSize; a smaller one is kept.
     */
    fun scaleBitmap(bitmap: Bitmap?, maxSize: Int): Bitmap? {
        if (bitmap == null || (bitmap.width <= maxSize && bitmap.height <= maxSize)) return bitmap
        val scale = maxSize.toFloat() / maxOf(bitmap.width, bitmap.height)
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    }
}
