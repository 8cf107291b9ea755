/*
 * The chooser intent also sets cameraOutputUri, a profile.png file in the external cache, which is
 * used whenever a result carries no data URI. onActivityResult picks the URI, and handleResult
 * routes it by kind into cropImageView: file path, Google Photos URI, MediaStore image or any
 * other URI. The rotate, flip and save buttons work on that view. Saving passes the scaled crop to
 * ImageHelper with this activity as listener, and onImageSaved sets the result and finishes.
 */
package com.tellavio.fakechat.fakenger.utility_activities

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ThemedActivity
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.utils.ImageLoader as ImageHelper
import com.tellavio.fakechat.fakenger.utils.Logger
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.io.IOException

/**
 * Profile picker: it opens the chooser when first created, then crops, scales with
 * PROFILE_IMAGE_SIZE and saves as a PROFILE image. The saved name is returned under IMAGE_NAME.
 */
class ProfileImagePickerActivity : ThemedActivity(),
    View.OnClickListener,
    ImageHelper.ImageSaveCallbacks.ImageSaveListener {

    /**
     * Bound once in bindViews; every loader and button writes through it, so it must be set before
     * results arrive.
     */
    private var cropImageView: CropImageView? = null
    /**
     * Reset each time createChooserIntent runs; null when external cache storage is unavailable.
     */
    private var cameraOutputUri: Uri? = null
    /**
     * Optional name from IMAGE_NAME; when non-empty, the profile image is saved under it.
     */
    private var imageName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_image_picker_activity)
        if (!PermissionManager.getInstance().hasStoragePermissions(applicationContext)) {
            PermissionManager.getInstance().requestStoragePermissions(this, "", 1)
        }

        intent?.let {
            if (it.hasExtra(imageNameKey)) {
                imageName = it.getStringExtra(imageNameKey)
            }
        }

        // Views are bound before launching because every result path draws into cropImageView.
        // A recreated picker (e.g. a turned device) keeps its picture and opens no new chooser.
        bindViews()
        if (savedInstanceState == null) launchPicker()
    }

    /**
     * Camera results are read as a file path. Otherwise, Google Photos URIs are decoded directly,
     * MediaStore image URIs are resolved through the DATA column, and other URIs are loaded by the
     * crop view itself. onActivityResult calls this only with a non-null URI.
     */
    private fun handleResult(imageUri: Uri?, fromCamera: Boolean) {
        when {
            fromCamera -> {
                val path = File(imageUri?.path).absolutePath
                loadImage(path)
            }
            imageUri != null && imageUri.toString().contains("com.google.android.apps.photos") -> {
                loadPickedImage(imageUri)
            }
            imageUri.toString().contains("/images/") -> {
                val path = queryColumn(imageUri, MediaStore.Images.Media.DATA)
                loadImage(path)
            }
            else -> {
                cropImageView?.setImageUriAsync(imageUri)
            }
        }
    }

    /**
     * A null or empty path, such as an unreadable DATA column, cancels. Otherwise the file is
     * decoded within IMAGE_SIZE and its orientation corrected by path.
     */
    private fun loadImage(path: String?) {
        if (TextUtils.isEmpty(path)) {
            finishWithCancel()
            return
        }
        path?.let {
            val bitmap = ImageHelper.decodeFile(it, IMAGE_SIZE, IMAGE_SIZE)
            cropImageView?.setImageBitmap(ImageHelper.correctOrientation(bitmap, path))
        }
    }

    private fun finishWithCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * The fixed file name means each launch points at the same file in the external cache
     * directory.
     */
    private fun createProfileOutputUri(): Uri? {
        return externalCacheDir?.let { dir ->
            Uri.fromFile(File(dir.path, PROFILE_FILE_NAME))
        }
    }

    private fun bindViews() {
        cropImageView = findViewById(R.id.cropImageView)
        findViewById<ImageButton>(R.id.ibRotateLeft).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibRotateRight).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibFlip).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSave).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibBack).setOnClickListener(this)
    }

    private fun launchPicker() {
        startActivityForResult(createChooserIntent(), PICKER_REQUEST)
    }

    /**
     * Crops, scales by PROFILE_IMAGE_SIZE and saves as PROFILE, under the given name if any; the
     * outcome arrives in onImageSaved. An exception finishes without setResult, so the caller gets
     * the default RESULT_CANCELED.
     */
    private fun saveCroppedImage() {
        try {
            val bitmap = ImageHelper.scaleBitmap(cropImageView?.croppedImage, PROFILE_IMAGE_SIZE)
            if (!TextUtils.isEmpty(imageName)) {
                ImageHelper.saveImage(
                    bitmap,
                    null,
                    imageName,
                    ImageHelper.FileCategory.ImageType.PROFILE,
                    this
                )
            } else {
                ImageHelper.saveImage(
                    bitmap,
                    null,
                    ImageHelper.FileCategory.ImageType.PROFILE,
                    this
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == PICKER_REQUEST) {
                    // Missing data or a capture action marks the result as the camera file.
                    val isCamera = data == null ||
                            data.action == MediaStore.ACTION_IMAGE_CAPTURE
                    var selectedUri = if (isCamera) cameraOutputUri else data?.data
                    var fromCamera = isCamera

                    // A result whose data has no URI also falls back to the camera file; if that
                    // is null too, nothing loads and the picker stays open.
                    if (selectedUri == null) {
                        selectedUri = cameraOutputUri
                        fromCamera = true
                    }

                    if (selectedUri != null) {
                        handleResult(selectedUri, fromCamera)
                    }
                } else {
                    finishWithCancel()
                }
            } else {
                finishWithCancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            finishWithCancel()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ibRotateLeft -> cropImageView?.rotateImage(-ROTATION_STEP)
            R.id.ibRotateRight -> cropImageView?.rotateImage(ROTATION_STEP)
            R.id.ibFlip -> cropImageView?.flipImageHorizontally()
            R.id.tvSave -> saveCroppedImage()
            R.id.ibBack -> finish()
        }
    }

    /**
     * The same source chooser as MediaPickerActivity's, but it first refreshes cameraOutputUri.
     * With no matching gallery activity, indexing size - 1 throws.
     */
    fun createChooserIntent(): Intent {
        cameraOutputUri = createProfileOutputUri()
        val intentList = mutableListOf<Intent>()

        val pickIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }

        val providers = packageManager.queryIntentActivities(pickIntent, 0)
        for (provider in providers) {
            val intent = Intent(pickIntent).apply {
                component = ComponentName(
                    provider.activityInfo.packageName,
                    provider.activityInfo.name
                )
                setPackage(provider.activityInfo.packageName)
            }
            intentList.add(intent)
        }

        // Use last one as default if no special docs activity
        var chooserIntent = intentList[intentList.size - 1]
        for (i in intentList) {
            if (i.component?.className == "com.android.documentsui.DocumentsActivity") {
                chooserIntent = i
                break
            }
        }
        intentList.remove(chooserIntent)

        val title = "Select source"
        val finalIntent = Intent.createChooser(chooserIntent, title)
        finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())
        return finalIntent
    }

    /**
     * Only IOException is caught here; other decoding errors propagate to onActivityResult's
     * catch, which also cancels.
     */
    private fun loadPickedImage(uri: Uri?) {
        if (uri == null) {
            finishWithCancel()
            return
        }
        try {
            val bitmap = ImageHelper.decodeUri(
                this,
                uri,
                IMAGE_SIZE,
                IMAGE_SIZE
            )
            cropImageView?.setImageBitmap(bitmap)
        } catch (e: IOException) {
            e.printStackTrace()
            finishWithCancel()
        }
    }

    /**
     * Returns the column from the first row, or null when the query or read throws, including on a
     * null cursor.
     */
    private fun queryColumn(uri: Uri?, column: String): String? {
        var result: String? = null
        try {
            val projection = arrayOf(column)
            val cursor = contentResolver.query(uri, projection, null, null, null)
            cursor!!.use {
                it.moveToFirst()
                result = it.getString(it.getColumnIndex(projection[0]))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Logs success or failure, then returns the name under IMAGE_NAME. setResult and finish go
     * through runOnUiThread so that they run on the main thread.
     */
    override fun onImageSaved(imageName: String?) {
        val success = imageName != null
        val msg = if (success) "Image saved $imageName" else "Image save failed..."
        Logger.returnText(applicationContext, msg)

        val intent = Intent().apply {
            putExtra(imageNameKey, imageName)
        }
        runOnUiThread {
            setResult(
                if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                intent
            )
            finish()
        }
    }

    /**
     * IMAGE_SIZE bounds decoding for display and PROFILE_IMAGE_SIZE bounds the saved crop;
     * PICKER_REQUEST is the only request code onActivityResult accepts.
     */
    companion object {
        private const val ROTATION_STEP = 90
        private const val IMAGE_SIZE = 1024
        private const val PROFILE_IMAGE_SIZE = 500
        private const val PROFILE_FILE_NAME = "profile.png"
        private const val PICKER_REQUEST = 6003
        const val imageNameKey = "IMAGE_NAME"

        fun getImageNameKey(): String {
            return imageNameKey
        }
    }
}
