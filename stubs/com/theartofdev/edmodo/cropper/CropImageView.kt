package com.theartofdev.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Stand-in for the image cropper's CropImageView (android-image-cropper is not served): an
 * ImageView that shows the image, rotates and flips it, frames the largest centred area of the
 * crop aspect ratio (square) and returns that area as the cropped bitmap.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    private var source: Bitmap? = null
    private var shown: Bitmap? = null
    private var degrees = 0
    private var flipped = false
    private var aspectX = 1
    private var aspectY = 1
    private val framePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 3f
    }

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        source = bitmap
        degrees = 0
        flipped = false
        update()
    }

    /** Decodes the image off the main thread, then shows it. */
    fun setImageUriAsync(uri: Uri?) {
        uri ?: return
        Thread {
            val bitmap = try {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            post { setImageBitmap(bitmap) }
        }.start()
    }

    fun rotateImage(angle: Int) {
        degrees = ((degrees + angle) % 360 + 360) % 360
        update()
    }

    fun flipImageHorizontally() {
        flipped = !flipped
        update()
    }

    /** The framed area of the shown (rotated, flipped) image, or null without an image. */
    val croppedImage: Bitmap?
        get() {
            val bitmap = shown ?: return null
            val frame = frame(bitmap.width.toFloat(), bitmap.height.toFloat())
            return Bitmap.createBitmap(bitmap, frame.left.toInt(), frame.top.toInt(),
                frame.width().toInt().coerceAtLeast(1), frame.height().toInt().coerceAtLeast(1))
        }

    private fun update() {
        val bitmap = source
        shown = if (bitmap == null) null else {
            val matrix = Matrix()
            if (flipped) matrix.postScale(-1f, 1f)
            matrix.postRotate(degrees.toFloat())
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        super.setImageBitmap(shown)
    }

    /** The largest centred rectangle of the aspect ratio inside a width x height image. */
    private fun frame(width: Float, height: Float): RectF {
        var w = width
        var h = width * aspectY / aspectX
        if (h > height) {
            h = height
            w = height * aspectX / aspectY
        }
        return RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = shown ?: return
        val rect = frame(bitmap.width.toFloat(), bitmap.height.toFloat())
        imageMatrix.mapRect(rect)
        rect.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.drawRect(rect, framePaint)
    }

    /**
     * Keeps the image, turned and flipped, over a recreation of the screen: in memory, as the
     * bitmap is too large for the saved state.
     */
    override fun onSaveInstanceState(): Parcelable? {
        kept = Triple(source, degrees, flipped)
        return super.onSaveInstanceState()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
        kept?.let { (bitmap, angle, flip) -> source = bitmap; degrees = angle; flipped = flip; update() }
        kept = null
    }

    private companion object {
        var kept: Triple<Bitmap?, Int, Boolean>? = null
    }

    /** Sets the crop frame's width:height ratio (the media picker's wallpaper mode). */
    fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) {
        aspectX = aspectRatioX
        aspectY = aspectRatioY
        invalidate()
    }
}
