/*
 * Lets the user pick or shoot a picture, adjust it in a crop view and save it, returning the saved
 * name to the caller. onCreate reads the caller's extras and starts one of three launches:
 * gallery, camera or a source chooser. onActivityResult routes the returned URI into the crop view
 * and remembers either a file path or a picked URI as the source for a full-size save. The flip,
 * rotate and save buttons then act on the crop view. Saving hands the bitmap to ImageHelper with
 * this activity as listener, so onImageSaved sets the result and finishes.
 */
package com.tellavio.fakechat.fakenger.utility_activities

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ThemedActivity
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader as ImageHelper
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.io.IOException

class MediaPickerActivity : ThemedActivity(),
    View.OnClickListener,
    ImageHelper.ImageSaveCallbacks.ImageSaveListener {

    /**
     * Only IMAGE is ever assigned in this class; the value is returned to the caller under
     * IMAGE_TYPE.
     */
    enum class MediaType {
        IMAGE,
        VIDEO,
        AUDIO
    }

    /**
     * Net degrees from the rotate buttons; for example, left twice then right once gives -90. It
     * is applied only in the full-image save, because that save decodes the source again instead
     * of reading the crop view.
     */
    private var rotation: Int = 0
    private var mediaType: MediaType? = null
    private var outputFileUri: Uri? = null
    /**
     * Set from a file path (MediaStore or camera) and used by the full-image save; loadPickedImage
     * clears it so that pickedUri is used instead.
     */
    private var imagePath: String? = null
    /**
     * Full-image source for Google Photos picks; consulted only when imagePath is null.
     */
    private var pickedUri: Uri? = null
    /**
     * Target subdirectory passed to saveImage when no imageName was given.
     */
    private var subDir: String? = null
    private var isWallpaper = false
    /**
     * When non-empty, the image is saved under this name with a null subdirectory.
     */
    private var imageName: String? = null
    /**
     * Defaults to MEDIA. A caller may override it with the IMAGE_TYPE extra, which must hold this
     * enum or the cast throws.
     */
    private var imageType = ImageHelper.FileCategory.ImageType.MEDIA

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.media_picker_activity)
        // The permission request is not awaited; the launch below runs right after it either way.
        if (!PermissionManager.getInstance().hasStoragePermissions(applicationContext)) {
            PermissionManager.getInstance().requestStoragePermissions(this, "", 1)
        }

        // Defaults to the source chooser; INTENT_TYPE may choose FILE_REQUEST or CAMERA_REQUEST
        // instead.
        var requestCode = Companion.PICKER_REQUEST
        intent?.let {
            if (it.hasExtra(Companion.subDirKey)) {
                subDir = it.getStringExtra(Companion.subDirKey)
            }
            if (it.hasExtra(Companion.isWallpaperKey)) {
                isWallpaper = it.getBooleanExtra(Companion.isWallpaperKey, false)
            }
            if (it.hasExtra(Companion.imageNameKey)) {
                imageName = it.getStringExtra(Companion.imageNameKey)
            }
            if (it.hasExtra(Companion.intentTypeKey)) {
                requestCode = it.getIntExtra(Companion.intentTypeKey, Companion.PICKER_REQUEST)
            }
            if (it.hasExtra("IMAGE_TYPE")) {
                imageType = it.getSerializableExtra("IMAGE_TYPE") as ImageHelper.FileCategory.ImageType
            }
        }
        // bindClickListeners reads isWallpaper, so it must run after the extras are parsed.
        bindClickListeners()
        handleRequest(requestCode)
    }

    /**
     * Routes a chooser or gallery result by URI text. Google Photos URIs are decoded from the URI,
     * MediaStore image URIs are resolved to a file path, and anything else is loaded by the crop
     * view straight from the URI. A null URI cancels; a camera-flagged result returns without
     * changing the view.
     */
    private fun handleSelection(uri: Uri?, fromCamera: Boolean) {
        uri ?: return finishWithCancel()
        if (fromCamera) return

        when {
            // Google Photos uri
            uri.toString().contains("com.google.android.apps.photos") -> {
                loadPickedImage(uri)
                mediaType = MediaType.IMAGE
            }
            // Normal local image uri
            uri.toString().contains("/images/") -> {
                mediaType = MediaType.IMAGE
                // If the DATA column cannot be read, queryColumn gives null, nothing is shown and
                // the activity stays open.
                queryColumn(uri, MediaStore.Images.Media.DATA)?.let { path ->
                    showImageFile(path)
                }
            }
            else -> {
                // This branch sets neither imagePath nor pickedUri, so the full-image button is
                // hidden; its handler would have no source to decode.
                findViewById<TextView>(R.id.tvSaveFullImage).visibility = View.GONE
                mediaType = MediaType.IMAGE
                findViewById<RelativeLayout?>(R.id.rlSaveContainer)?.visibility = View.VISIBLE
                findViewById<RelativeLayout?>(R.id.rlTaskBar)?.visibility = View.VISIBLE
                findViewById<CropImageView?>(R.id.cropImageView)?.setImageUriAsync(uri)
            }
        }
    }

    /**
     * Shows the editing bars and then cancels on an empty path. Otherwise it decodes the file
     * within IMAGE_SIZE on each side, corrects orientation by path and shows it. Keeping the path
     * lets the full-image save decode the file again.
     */
    private fun showImageFile(path: String) {
        findViewById<RelativeLayout?>(R.id.rlSaveContainer)?.visibility = View.VISIBLE
        findViewById<RelativeLayout?>(R.id.rlTaskBar)?.visibility = View.VISIBLE

        if (TextUtils.isEmpty(path)) {
            finishWithCancel()
            return
        }

        val bitmap = ImageHelper.decodeFile(
            path,
            Companion.IMAGE_SIZE,
            Companion.IMAGE_SIZE
        )
        imagePath = path
        findViewById<CropImageView?>(R.id.cropImageView)?.setImageBitmap(
            ImageHelper.correctOrientation(bitmap, path)
        )
    }

    /**
     * Any other code launches nothing and leaves the empty editor open.
     */
    private fun handleRequest(requestCode: Int) {
        when (requestCode) {
            Companion.FILE_REQUEST -> launchGallery()
            Companion.CAMERA_REQUEST -> launchCamera()
            Companion.PICKER_REQUEST -> launchPicker()
        }
    }

    /**
     * Creates a uniquely named JPEG in the app's external Pictures directory and, as a side
     * effect, records its file URI in outputFileUri.
     */
    @Throws(IOException::class)
    private fun createTempImageFile(): File {
        val file = File.createTempFile(
            "Camera_tmp",
            ".jpg",
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
        outputFileUri = Uri.fromFile(file)
        return file
    }

    private fun finishWithCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun bindClickListeners() {
        findViewById<ImageButton>(R.id.ibFlip).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibRotateLeft).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibRotateRight).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSave).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSaveFullImage).setOnClickListener(this)

        // Wallpapers hide the full-image save and lock the crop frame to the screen's aspect
        // ratio.
        if (isWallpaper) {
            findViewById<TextView>(R.id.tvSaveFullImage).visibility = View.GONE
            val screenWidth = CommonUtils.getScreenWidth()
            val screenHeight = CommonUtils.getScreenHeight()
            findViewById<CropImageView?>(R.id.cropImageView)?.setAspectRatio(
                screenWidth,
                screenHeight
            )
        }
    }

    private fun launchCamera() {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no camera app resolves, nothing is launched and the activity stays open. If the temp
        // file can't be created, it cancels.
        if (captureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createTempImageFile()
            } catch (e: IOException) {
                finishWithCancel()
            }
            if (photoFile != null) {
                // getUriForFile needs a FileProvider declared under the package name plus
                // ".provider". It shares the file with the camera app, while outputFileUri keeps
                // the plain path for reading back.
                val uri = FileProvider.getUriForFile(
                    this,
                    "$packageName.provider",
                    photoFile
                )
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                startActivityForResult(captureIntent, Companion.CAPTURE_IMAGE_REQUEST)
            }
        }
    }

    /**
     * Image GET_CONTENT wrapped in the system chooser; its result comes back under
     * SELECT_IMAGE_REQUEST, like the source chooser's.
     */
    private fun launchGallery() {
        val pickPhoto = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
        }
        startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"),
            Companion.SELECT_IMAGE_REQUEST)
    }

    private fun launchPicker() {
        startActivityForResult(createChooserIntent(), Companion.SELECT_IMAGE_REQUEST)
    }

    /**
     * Non-OK results, unknown request codes and any exception thrown while handling a result all
     * end with RESULT_CANCELED.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (resultCode == Activity.RESULT_OK) {
                when (requestCode) {
                    Companion.SELECT_IMAGE_REQUEST -> {
                        // A result with no data, or one tagged with the capture action, is treated
                        // as a camera shot and read from outputFileUri.
                        val isCamera = data == null ||
                                data.action == MediaStore.ACTION_IMAGE_CAPTURE
                        val uri = if (isCamera) outputFileUri else data?.data
                        handleSelection(uri, isCamera)
                    }
                    Companion.CAPTURE_IMAGE_REQUEST -> {
                        outputFileUri?.let {
                            mediaType = MediaType.IMAGE
                            showImageFile(File(it.path).absolutePath)
                        }
                    }
                    else -> {
                        finishWithCancel()
                        return
                    }
                }
            } else {
                finishWithCancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            finishWithCancel()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ibFlip -> findViewById<CropImageView?>(R.id.cropImageView)?.flipImageHorizontally()
            R.id.ibRotateLeft -> {
                rotation -= Companion.ROTATION_STEP
                findViewById<CropImageView?>(R.id.cropImageView)?.rotateImage(-Companion.ROTATION_STEP)
            }
            R.id.ibRotateRight -> {
                rotation += Companion.ROTATION_STEP
                findViewById<CropImageView?>(R.id.cropImageView)?.rotateImage(Companion.ROTATION_STEP)
            }
            R.id.tvSave -> {
                findViewById<ProgressBar?>(R.id.progressBar)?.visibility = View.VISIBLE
                // Saves the crop view's current crop, scaled by IMAGE_SIZE; a null crop makes
                // saveBitmap cancel.
                saveBitmap(
                    ImageHelper.scaleBitmap(
                        findViewById<CropImageView?>(R.id.cropImageView)?.croppedImage,
                        Companion.IMAGE_SIZE
                    )
                )
            }
            R.id.tvSaveFullImage -> {
                findViewById<ProgressBar?>(R.id.progressBar)?.visibility = View.VISIBLE
                // Decodes the whole source again rather than the crop. It reads from imagePath
                // with orientation fixed, or otherwise from pickedUri, and then applies the button
                // rotation. With neither source set, the click only shows the progress bar.
                imagePath?.let { path ->
                    try {
                        val bitmap = ImageHelper.decodeFile(
                            path,
                            Companion.IMAGE_SIZE,
                            Companion.IMAGE_SIZE
                        )
                        val corrected = ImageHelper.correctOrientation(bitmap, path)
                        saveBitmap(ImageHelper.rotateBitmap(corrected, rotation))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        finishWithCancel()
                    }
                } ?: pickedUri?.let { uri ->
                    try {
                        val bitmap = ImageHelper.decodeUri(
                            this, uri,
                            Companion.IMAGE_SIZE,
                            Companion.IMAGE_SIZE
                        )
                        saveBitmap(ImageHelper.rotateBitmap(bitmap, rotation))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        finishWithCancel()
                    }
                }
            }
            R.id.ibBack -> finish()
        }
    }

    /**
     * Builds an explicit image GET_CONTENT intent for each activity that handles one. It makes the
     * documents UI activity the chooser's main intent if present, or else the last one, and offers
     * the rest as extra initial choices. For example, A, B and DocumentsActivity give main
     * DocumentsActivity with A and B listed; A and B alone give main B with A listed.
     */
    fun createChooserIntent(): Intent {
        val intentList = mutableListOf<Intent>()
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }
        val providers = packageManager.queryIntentActivities(galleryIntent, 0)
        for (candidate in providers) {
            val intent = Intent(galleryIntent).apply {
                component = ComponentName(
                    candidate.activityInfo.packageName,
                    candidate.activityInfo.name
                )
                setPackage(candidate.activityInfo.packageName)
            }
            intentList.add(intent)
        }

        // prefer docs activity if exists
        var chooserIntent = intentList[intentList.size - 1]
        for (intent in intentList) {
            if (intent.component?.className == "com.android.documentsui.DocumentsActivity") {
                chooserIntent = intent
                break
            }
        }
        // Removed so the main intent is not listed twice in the chooser.
        intentList.remove(chooserIntent)

        val title = "Select source"
        val finalIntent = Intent.createChooser(chooserIntent, title)
        finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())
        return finalIntent
    }

    /**
     * Handles URIs without a file path, such as Google Photos, and makes the URI the full-image
     * source by setting pickedUri and clearing imagePath. The decode is bounded by IMAGE_SIZE,
     * with no orientation correction; any error cancels.
     */
    private fun loadPickedImage(uri: Uri?) {
        findViewById<RelativeLayout?>(R.id.rlSaveContainer)?.visibility = View.VISIBLE
        findViewById<RelativeLayout?>(R.id.rlTaskBar)?.visibility = View.VISIBLE

        if (uri == null) {
            finishWithCancel()
            return
        }
        try {
            pickedUri = uri
            imagePath = null
            val bitmap = ImageHelper.decodeUri(
                this,
                uri,
                Companion.IMAGE_SIZE,
                Companion.IMAGE_SIZE
            )
            findViewById<CropImageView?>(R.id.cropImageView)?.setImageBitmap(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            finishWithCancel()
        }
    }

    /**
     * Reads one column from the first row. A null cursor (through !!) or an empty cursor throws
     * inside the try, the exception is printed, and the method returns null.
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
     * A null bitmap cancels at once. Otherwise the result reaches the caller only through
     * onImageSaved, since this activity is passed as listener.
     */
    private fun saveBitmap(bitmap: Bitmap?) {
        bitmap ?: return finishWithCancel()
        if (!TextUtils.isEmpty(imageName)) {
            ImageHelper.saveImage(bitmap, null, imageName, imageType, this)
        } else {
            ImageHelper.saveImage(bitmap, subDir, imageType, this)
        }
    }

    /**
     * A null name means the save failed and gives RESULT_CANCELED, though the same extras are
     * still attached. The caption, media type and wallpaper flag travel with the name.
     * runOnUiThread keeps setResult, the progress bar and finish on the main thread, whichever
     * thread calls back.
     */
    override fun onImageSaved(imageName: String?) {
        val intent = Intent().apply {
            putExtra(Companion.imageNameKey, imageName)
            putExtra("IMAGE_CAPTION", findViewById<EditText?>(R.id.etCaption)?.text?.toString())
            putExtra("IMAGE_TYPE", mediaType)
            putExtra(Companion.isWallpaperKey, isWallpaper)
        }
        runOnUiThread {
            setResult(if (imageName != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, intent)
            findViewById<ProgressBar?>(R.id.progressBar)?.visibility = View.GONE
            finish()
        }
    }

    /**
     * FILE, CAMERA and PICKER are the values a caller may send under INTENT_TYPE. SELECT_IMAGE and
     * CAPTURE_IMAGE are the codes used with startActivityForResult, and IMAGE_SIZE bounds decoding
     * and scaling.
     */
    companion object {
        private const val CAMERA_REQUEST = 1002
        private const val FILE_REQUEST = 1001
        private const val PICKER_REQUEST = 1003
        private const val SELECT_IMAGE_REQUEST = 6003
        private const val CAPTURE_IMAGE_REQUEST = 6009
        private const val IMAGE_SIZE = 1024
        private const val ROTATION_STEP = 90
        private const val imageNameKey = "IMAGE_NAME"
        private const val isWallpaperKey = "IS_WALLPAPER"
        private const val subDirKey = "SUB_DIR"
        private const val intentTypeKey = "INTENT_TYPE"
    }
}
