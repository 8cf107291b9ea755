/*
 * Video library screen: the user picks a device video, which is stored as a library entry with a
 * generated thumbnail, and chooses one entry for the contact passed in the CONTACT extra. Picking
 * flows from the library button through pickVideo, the storage permission or the system chooser,
 * onActivityResult and saveVideoFromUri. That last step inserts the entry and sets awaitingVideo,
 * so the next list emission from observeVideos selects it. applySelection writes the chosen id to
 * the contact, saves it and returns the entity as the activity result. On first launch a tutorial
 * dialog runs, and confirming it records the launch and points at the library button.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.adapters.VideoLibraryAdapter
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.TapTargetTutorial
import com.tellavio.fakechat.fakenger.dialogs.BaseDialogFragment
import com.tellavio.fakechat.fakenger.dialogs.MessageDialog
import com.tellavio.fakechat.fakenger.dialogs.ThemedDialogBuilder
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import com.tellavio.fakechat.fakenger.utils.BackPressHelper
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager
import java.util.ArrayList
import java.util.UUID

class VideoCallLibraryActivity :
    AdsActivity(),
    View.OnClickListener,
    ImageLoader.ImageSaveCallbacks.ImageSaveListener,
    MessageDialog.ButtonListener,
    TapTargetTutorial.TapTargetListener {

    /**
     * Request code for the video chooser, matched in onActivityResult.
     */
    private val requestPickVideo = 100
    /**
     * Request code of the first-launch dialog, matched in onConfirm.
     */
    private val requestTutorial = 600

    private var adapter: VideoLibraryAdapter? = null
    /**
     * Guards the adapter's entry and selection updates against each other.
     */
    private val lock = Any()
    /**
     * Set just before a new video is inserted and consumed by the next list emission, which
     * selects index 0 whatever the list holds.
     */
    private var awaitingVideo = false
    /**
     * Contact from the CONTACT extra; when the extra is absent it stays null and no id is written
     * to it.
     */
    private var contact: ContactEntity? = null

    /**
     * True until the tutorial dialog is confirmed and PreferenceStore marks this class.
     */
    private var firstLaunch = false
    private var backPressed = false

    private fun setupViews() {
        findViewById<ImageView>(R.id.ibVideoLibrary).setOnClickListener {
            pickVideo(true)
        }

        findViewById<RecyclerView>(R.id.rvVideos).layoutManager =
            WrapContentLinearLayoutManager(this)
        // Starts empty and observeVideos fills it; the contact's stored id, possibly null, marks
        // the selected row.
        adapter = VideoLibraryAdapter(this, ArrayList(), this, null).also {
            it.setSelectedId(contact?.videoCallLibraryId)
        }
        findViewById<RecyclerView>(R.id.rvVideos).adapter = adapter
        findViewById<ImageView>(R.id.ibBack).setOnClickListener { onBackPressed() }
    }

    private fun observeVideos() {
        // Each emission refreshes the empty-state image and the adapter; a null or empty list
        // shows the image.
        AppDatabase2.VideoLibraryRepository.getVideos(applicationContext).observe(this) { data ->
            if ((data?.size ?: 0) > 0)
                findViewById<ImageView>(R.id.ivNoVideos).visibility = View.GONE
            else
                findViewById<ImageView>(R.id.ivNoVideos).visibility = View.VISIBLE
            synchronized(lock) {
                adapter?.setEntries(data)
                adapter?.notifyDataSetChanged()
            }
            // A freshly picked video is inserted first, so select it once it shows up
            if (awaitingVideo) {
                awaitingVideo = false
                if ((data?.size ?: 0) > 0)
                    data?.get(0)?.let { applySelection(it) }
            }
        }
    }

    private fun showLibraryTutorial() {
        try {
            // Highlights the library button; tapping the target reaches onTargetClick, which
            // clicks the button and so opens the picker.
            TapTargetTutorial.getInstance().showTutorial(
                this,
                findViewById<ImageView>(R.id.ibVideoLibrary),
                getString(R.string.ad_tutorial),
                "",
                true,
                true,
                false,
                30,
                this
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showTutorialDialog() {
        val dialog = MessageDialog.create(
            requestTutorial,
            getString(R.string.video_library),
            getString(R.string.video_library_tutorial),
            this
        ).also { it.isCancelable = false }
        dialog.setPositiveText(getString(R.string.button_ok))
        dialog.show(supportFragmentManager, MessageDialog::class.java.simpleName)
    }

    /**
     * Only a successful pick with a non-null URI is saved; any exception while saving shows the
     * unknown-error toast instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == requestPickVideo) {
                    val selectedVideoUri = data?.data
                    if (selectedVideoUri != null) {
                        saveVideoFromUri(selectedVideoUri)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.showToast(applicationContext, getString(R.string.const_unknown_error))
        }
    }

    override fun onBackPressed() {
        // Only the first back press is offered to the helper
        if (!backPressed) {
            backPressed = true
            // A true result means the helper handled the press and the activity stays; otherwise,
            // and on every later press, normal back handling runs.
            if (BackPressHelper.handleBackPress(this, false))
                return
        }
        super.onBackPressed()
    }

    /**
     * Row buttons carry their VideoCallLibraryEntity as the view tag; clicks on views without one
     * are ignored.
     */
    override fun onClick(view: View?) {
        val viewId = view?.id
        val viewTag = view?.tag
        when (viewId) {
            R.id.ibDelete -> {
                if (viewTag is VideoCallLibraryEntity) {
                    confirmDelete(viewTag)
                }
            }
            R.id.ibPlay -> {
                if (viewTag is VideoCallLibraryEntity) {
                    val intent = Intent(this, FullScreenVideoActivity::class.java)
                    // The player receives the stored URI, either a file path or the content URI
                    // string.
                    intent.putExtra("VIDEO_URI", viewTag.getVideoUri())
                    startActivity(intent)
                }
            }
            R.id.rlVideoLibraryItem -> {
                if (viewTag is VideoCallLibraryEntity) {
                    applySelection(viewTag)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setupViews, which looks up views in this layout.
        setContentView(R.layout.activity_picker)
        setAdsEnabled(false)

        firstLaunch = !PreferenceStore.getInstance()
            .isClassEnabled(applicationContext, VideoCallLibraryActivity::class.java.simpleName)

        if (intent != null && intent.hasExtra("CONTACT"))
            contact = intent.getParcelableExtra<ContactEntity>("CONTACT")

        setupViews()
        setupEmpty()
        observeVideos()
        if (firstLaunch)
            showTutorialDialog()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 5011 matches the request made in pickVideo; passing false opens the chooser if the
        // permission is now held and otherwise does nothing, so a denial does not prompt again.
        if (requestCode == 5011) {
            pickVideo(false)
        }
    }

    override fun onTargetClick(view: View?) {
        view?.performClick()
    }

    override fun onTargetCancel(view: View?) {
    }

    override fun onTargetLongClick(view: View?) {
    }

    override fun onOuterCircleClick(view: View?) {
    }

    /**
     * Without storage permission, asks for it under request code 5011 only when canShowPermission
     * is true, instead of opening the chooser.
     */
    private fun pickVideo(canShowPermission: Boolean) {
        if (PermissionManager.getInstance().hasStoragePermissions(applicationContext)) {
            val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(Intent.createChooser(pickIntent, "Select Video"), requestPickVideo)
        } else if (canShowPermission) {
            PermissionManager.getInstance().requestStoragePermissions(
                this, "Permission Required", 5011
            )
        }
    }

    private fun setupEmpty() {

    }

    /**
     * The result is set to RESULT_OK with the entity under VIDEO_ENTITY without finishing, so a
     * later selection or delete replaces it before the caller receives it.
     */
    private fun applySelection(videoCall: VideoCallLibraryEntity) {
        contact?.videoCallLibraryId = videoCall.getVideoLibraryId()
        AppDatabase2.updateContact(applicationContext, contact)
        val data = Intent()
        data.putExtra("VIDEO_ENTITY", videoCall)
        setResult(Activity.RESULT_OK, data)
        synchronized(lock) {
            adapter?.setSelectedId(videoCall.getVideoLibraryId())
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Yes removes the library row and then the thumbnail file; No just closes the dialog, and an
     * error in either step is printed.
     */
    private fun confirmDelete(videoCall: VideoCallLibraryEntity) {
        try {
            ThemedDialogBuilder(this).apply {
                setTitle(R.string.are_you_sure)
                setMessage(R.string.confirm_delete_video)
                setPositiveButton(R.string.button_yes) { _, _ ->
                    try {
                        // Deleting the contact's current video clears its selection
                        if (contact?.videoCallLibraryId == videoCall.getVideoLibraryId()) {
                            // -1 marks no selected video, and the RESULT_OK intent carries no
                            // VIDEO_ENTITY.
                            contact?.videoCallLibraryId = -1
                            setResult(Activity.RESULT_OK, Intent())
                            AppDatabase2.updateContact(applicationContext, contact)
                        }
                        AppDatabase2.VideoLibraryRepository.deleteVideo(applicationContext, videoCall)
                        ImageLoader.deleteImage(
                            videoCall.getThumbUrl(),
                            ImageLoader.FileCategory.ImageType.VIDEO_THUMB
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                setNegativeButton(R.string.button_no, null)
            }.create().show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getPathFromUri(uri: Uri): String? {
        var result: String? = null
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        // A null cursor leaves the result null. An empty cursor makes getString throw, and
        // onActivityResult catches that and shows an error, so nothing is saved; the cursor is
        // closed either way.
        contentResolver.query(uri, proj, null, null, null)?.use { cursor ->
            cursor.moveToFirst()
            // Throws when the provider lacks the column, which onActivityResult also catches.
            val columnIndex = cursor.getColumnIndexOrThrow(proj[0])
            result = cursor.getString(columnIndex)
        }
        return result
    }

    private fun saveVideoFromUri(uri: Uri) {
        val newEntry = VideoCallLibraryEntity()
        // The thumbnail file name is a random UUID with .jpg appended, so 36 UUID characters plus
        // 4 give a 40-character name.
        val imageId = UUID.randomUUID().toString() + ".jpg"
        newEntry.setThumbUrl(imageId)
        newEntry.setVideoName("Video")
        val filePath = getPathFromUri(uri)
        // Falls back to the content URI string, and a frame read through it, when the provider gives no file path.
        filePath?.let { newEntry.setVideoUri(it) } ?: newEntry.setVideoUri(uri.toString())
        val thumbnail = ImageLoader.videoThumbnail(this, filePath, uri)
        // Saved under the same name stored in thumbUrl, which confirmDelete later passes to
        // deleteImage; this activity is told through onImageSaved.
        ImageLoader.saveImage(
            thumbnail,
            null,
            imageId,
            ImageLoader.FileCategory.ImageType.VIDEO_THUMB,
            this
        )
        // Set before the insert so the observer's next emission selects the new entry.
        awaitingVideo = true
        AppDatabase2.VideoLibraryRepository.addVideo(applicationContext, newEntry)
    }

    /**
     * Rebinds rows on the UI thread whatever thread calls it, so the newly saved thumbnail can
     * appear.
     */
    override fun onImageSaved(filePath: String?) {
        synchronized(lock) {
            runOnUiThread { adapter?.notifyDataSetChanged() }
        }
    }

    /**
     * Handles only the tutorial dialog: confirming marks the class in PreferenceStore, so
     * firstLaunch is false next time, then starts the tap-target tutorial.
     */
    override fun onConfirm(requestCode: Int, dialogResult: Int) {
        if (requestCode == requestTutorial && dialogResult == BaseDialogFragment.getPositiveResult()) {
            PreferenceStore.getInstance()
                .setClassEnabled(applicationContext, VideoCallLibraryActivity::class.java.simpleName, true)
            showLibraryTutorial()
        }
    }

}
