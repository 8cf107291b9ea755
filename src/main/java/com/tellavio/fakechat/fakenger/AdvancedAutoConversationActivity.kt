/*
 * Shows one contact's advanced auto-conversation script as a chat list and lets the user add
 * scripted messages: typed text, favourites, picked images and videos, and voice notes recorded
 * while the mic is held. Each new message starts from newEntity. markAsRead groups it with the
 * previous bubble, saveAndSchedule gives it a start delay, and then it is inserted into the
 * database. The on-screen list is never appended to directly: the observed query refills
 * conversations and calls scrollToLatest, and the flags scrollToBottom, pendingStatusUpdate and
 * autoScroll choose how that refresh redraws. For group contacts the members load first, and
 * incoming messages wait in GroupMembersDialog until onMemberSelected finishes the save.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.collection.LongSparseArray
import androidx.lifecycle.Observer as LiveDataObserver
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tellavio.fakechat.fakenger.adapters.AdvancedAutoConversationAdapter
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.ads.TapTargetTutorial
import com.tellavio.fakechat.fakenger.dialogs.GroupMembersDialog
import com.tellavio.fakechat.fakenger.dialogs.MessageDialog
import com.tellavio.fakechat.fakenger.dialogs.ThemedDialogBuilder
import com.tellavio.fakechat.fakenger.models.AdvancedAutoConversation as AdvancedAutoConversationData
import com.tellavio.fakechat.fakenger.observers.DataChangeObservable
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity
import com.tellavio.fakechat.fakenger.utils.ActivityLauncher
import com.tellavio.fakechat.fakenger.utils.AudioRecorder
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.UiUtils
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager
import com.tellavio.fakechat.fakenger.views.CircleImageView
import com.tellavio.fakechat.fakenger.views.audio_visualizer.VisualizerView

import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.UUID

/**
 * Acts as click listener for the header and input buttons, touch listener for the mic,
 * member-choice callback for GroupMembersDialog and java.util Observer of DataChangeObservable;
 * the four tap-target callbacks are empty.
 */
class AdvancedAutoConversationActivity : AdsActivity(), View.OnClickListener, GroupMembersDialog.MemberChangeListener, Observer, TapTargetTutorial.TapTargetListener, View.OnTouchListener {
    /**
     * Set from the "CONTACT" extra in onCreate or from the contact editor's result; onCreate
     * finishes the screen when it is still null, so later code runs with a contact.
     */
    private var contact: ContactEntity? = null
    /**
     * Stays null for single contacts; for groups it is filled by member id in
     * updateGroupMemberNames, handed to the adapter and read by openEditor to find a message's
     * sender.
     */
    private var groupMembers: LongSparseArray<GroupMemberEntity>? = null
    /**
     * Refilled in place by onConversationsChanged; its indices are the adapter positions that
     * scrollToLatest passes to notifyItemInserted and notifyItemChanged.
     */
    private var conversations: MutableList<AdvancedAutoConversationData> = ArrayList()
    /**
     * Positions of outgoing messages recorded by trackOutgoingIndex; scrollToLatest reads them and
     * then clears them once pendingStatusUpdate is set.
     */
    private val pendingIndices: MutableList<Int> = ArrayList()
    // passed to scrollToLatest on the next list update
    private var autoScroll = true
    // set after saving an entity, scrolls to the last item on the next refresh
    private var scrollToBottom = false
    /**
     * Null until initConversationList runs; scrollToLatest does nothing while it is null, and the
     * contact-editor result only rebinds it when it exists.
     */
    private var adapter: AdvancedAutoConversationAdapter? = null
    // refreshes the delivery status of the items in pendingIndices
    private var pendingStatusUpdate = false
    /**
     * Set when the message editor returns OK; the next list delivery clears it and calls
     * onSendDone.
     */
    private var pendingRefresh = false
    /**
     * A new recorder is created for each mic press; onDestroy releases whichever one was created
     * last.
     */
    private var audioRecorder: AudioRecorder? = null
    private var showTutorial = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427358)
        // The flag is the inverse of the stored tutorial preference. showAdvancedOverview writes
        // that preference, so the overview dialog appears until it has been shown once.
        showTutorial = !PreferenceStore.getInstance().isClassEnabled(applicationContext, "TUTORIAL_ADVANCED_AUTO_CONVERSATION")
        if (showTutorial) {
            showAdvancedOverview()
        }
        with(intent) {
            if (this != null && this.hasExtra("CONTACT")) {
                contact = this.getParcelableExtra("CONTACT")
            }
        }
        // Without a contact there is nothing to load, so the screen closes before views, adapter
        // or observer are set up.
        if (contact == null) {
            finish()
            return
        }
        setupViews()
        updateContactHeader()
        // Groups load their members first, and updateGroupMemberNames then creates the list, so
        // the adapter gets the filled member map; single contacts build the list at once with a
        // null map.
        if (contact != null && (contact ?: return).isGroup) {
            initGroupMembers()
        } else {
            initConversationList()
        }
        // Registered last and removed in onDestroy; every notification from it leads to
        // scrollToLatest(false).
        DataChangeObservable.getInstance().addObserver(this)
    }

    override fun onDestroy() {
        DataChangeObservable.getInstance().deleteObserver(this)
        audioRecorder?.releaseRecorder()
        super.onDestroy()
    }

    /**
     * Passing false means a plain notification redraws the list without forcing a scroll, unless a
     * send or status flag is pending.
     */
    override fun update(observable: Observable, o: Any) {
        if (observable is DataChangeObservable) {
            scrollToLatest(false)
        }
    }

    override fun onClick(view: View) {
        // The send button leaves the keyboard up; every other button hides it before its action
        // runs.
        if (view.id != R.id.ibSendOutGoing) {
            CommonUtils.hideKeyboard(this, view)
        }
        when (view.id) {
            R.id.btAttach -> openAttachmentPicker(true)
            R.id.btFavourite -> sendFavourite()
            R.id.civProfilePic, R.id.ibBack -> onBackPressed()
            // Asks for confirmation first. On the positive button, every message's media file is
            // removed from the contact's folder, then all rows are deleted; a database failure is
            // logged and does not restore files already removed.
            R.id.ibDeleteAll -> {
                try {
                    with(ThemedDialogBuilder(this)) {
                        setTitle(2131755072)
                        setMessage(2131755073)
                        setPositiveButton(2131755595, DialogInterface.OnClickListener { dialog, which ->
                            try {
                                // Media deletion walks a copy of the list, while the database
                                // delete receives the list itself.
                                with(ArrayList<AdvancedAutoConversationData>().apply { addAll(conversations) }) {
                                    ImageLoader.deleteMediaFiles(this, contact?.contactId ?: 0L)
                                    try {
                                        AppDatabase2.ConversationRepository.deleteAll(applicationContext, conversations)
                                    } catch (e1: Exception) {
                                        e1.printStackTrace()
                                    }
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        })
                        setNegativeButton(2131755370, null)
                        show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Handles views whose tag holds a conversation item: the row is deleted through the
            // repository and its media file, if it has one, is removed from the contact's media
            // folder.
            2131230976 -> {
                try {
                    with(view.tag) {
                        if (this is AdvancedAutoConversationData) {
                            with(this.conversation) {
                                // A missing entity returns from onClick as a whole, not only from
                                // this branch.
                                if (this == null) return
                                AppDatabase2.ConversationRepository.deleteConversation(applicationContext, this)
                                mediaPath?.let { ImageLoader.deleteImage(it, contact?.contactId?.toString() ?: "null", ImageLoader.FileCategory.ImageType.MEDIA) }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.ibMore -> showPopupMenu(view)
            // Empty input does nothing. Typed text is saved as incoming (isOutgoing is false), so
            // for a group it first opens the member chooser.
            R.id.ibSendOutGoing -> {
                with(findViewById<EditText>(R.id.etMessage)) {
                    if (TextUtils.isEmpty(this.text)) return
                    sendTextMessage(this.text.toString(), false)
                    // The field is cleared only after sendTextMessage has copied the text into the
                    // entity, so a message still waiting on the member dialog keeps its text.
                    findViewById<EditText>(R.id.etMessage).setText("")
                }
            }
            R.id.rlNameInnerContainer, R.id.rlProfilePicContainer -> openContactEditor(contact)
            // Handles views whose tag holds a conversation item by opening that item in the
            // editor; any exception from the tags is logged and the editor stays closed.
            2131231279 -> {
                try {
                    with(view.tag) {
                        if (this is AdvancedAutoConversationData) {
                            // the item's position tag has to be an Int
                            view.getTag(2131231167) as Int
                            openEditor(this)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onBackPressed() {
        // Returns RESULT_OK only when the script has at least one message; an empty script leaves
        // the default result.
        if (conversations.size > 0) setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes are image results. Wallpaper picks are ignored; a null intent passes the
        // check, and handleImageResult then returns early.
        if (requestCode == 6003 || requestCode == 6001) {
            if (resultCode == Activity.RESULT_OK && (data == null || !data.getBooleanExtra("IS_WALLPAPER", false))) {
                handleImageResult(data)
            }
        } else if (requestCode == videoRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    handleVideoResult(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (requestCode == 6005) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.hasExtra("CONTACT")) {
                    val c = data.getParcelableExtra<ContactEntity>("CONTACT")
                    if (c != null) {
                        contact = c
                        updateContactHeader()
                        if (adapter != null) {
                            adapter?.bindContact(contact)
                            // Cleared before the call because scrollToLatest's forced scroll here
                            // comes from its argument, not from autoScroll.
                            autoScroll = false
                            scrollToLatest(true)
                        }
                    }
                }
            }
        } else if (requestCode == 6011) {
            if (resultCode == Activity.RESULT_OK) {
                pendingRefresh = true
            }
        } else if (requestCode == 6007) {
            if (resultCode == Activity.RESULT_OK) {
                updateContactHeader()
            }
        } else if (requestCode == 6016) {
            // Contacts picked for the group are saved as its members; any failure is silently
            // ignored.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    with(data.getParcelableArrayListExtra<ContactEntity>("CONTACTS")) {
                        if (this != null) {
                            CommonUtils.saveGroupMembers(applicationContext, contact, this)
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // 5002 is the code openAttachmentPicker passes. The retry uses false, so a denied
            // permission is not asked for again in a loop.
            5002 -> openAttachmentPicker(false)
            // When storage is still missing after this request, it is requested once more with
            // code 0.
            6012 -> if (!PermissionManager.getInstance().hasStoragePermissions(applicationContext)) {
                PermissionManager.getInstance().requestStoragePermissions(this, "", 0)
            }
        }
    }

    /**
     * Called by GroupMembersDialog with the chosen member and the message that was waiting. Member
     * id -1 makes it outgoing; any other id makes it incoming from that member. A null member
     * drops the message.
     */
    override fun onMemberSelected(position: Int, member: GroupMemberEntity?, m: ConversationEntity?) {
        with(m) {
            if (this != null) {
                // The waiting entity is copied into a new auto-conversation entity before the
                // sender fields are set.
                with(AdvancedAutoConversationEntity(this)) {
                    member?.let {
                        if (it.id == -1L) {
                            this.conversationType = ConversationEntity.ConversationKind.OUTGOING
                        } else {
                            this.conversationType = ConversationEntity.ConversationKind.INCOMING
                            this.groupMemberId = it.id
                        }
                        // Runs before saving because it compares with the last item of
                        // conversations, which does not yet hold this message.
                        markAsRead(this)
                        autoScroll = true
                        saveAndSchedule(this)
                    }
                }
            }
        }
    }

    /**
     * Favourites are always incoming. A single contact gets sender id -1 and is saved at once;
     * otherwise the member chooser decides the sender.
     */
    private fun sendFavourite() {
        if (canSendFavourite()) {
            autoScroll = true
            with(newEntity()) {
                this.conversationType = ConversationEntity.ConversationKind.INCOMING
                this.messageType = ConversationEntity.MessageType.FAVOURITE
                this.date = Date(System.currentTimeMillis())
                val current = contact
                if (current != null && !current.isGroup) {
                    this.groupMemberId = -1L
                    markAsRead(this)
                    saveAndSchedule(this)
                } else {
                    showIncomingDialog(this)
                }
            }
        }
    }

    private fun canSendFavourite(): Boolean {
        if (conversations.size > 0) {
            val last = conversations[conversations.size - 1].conversation
            if (last?.messageType == ConversationEntity.MessageType.FAVOURITE) {
            }
        }
        return true
    }

    /**
     * Sets content, date and direction, then either saves directly or defers to the member dialog.
     */
    private fun sendTextMessage(message: String, isOutgoing: Boolean) {
        autoScroll = true
        with(newEntity()) {
            this.text = message
            this.date = Date(System.currentTimeMillis())
            this.conversationType = if (isOutgoing) ConversationEntity.ConversationKind.OUTGOING else ConversationEntity.ConversationKind.INCOMING
            // Incoming group messages are not saved here; onMemberSelected saves them after a
            // member is picked.
            if (!isOutgoing && contact != null && (contact ?: return).isGroup) {
                // show member selection dialog
                val dialog = GroupMembersDialog.create(1, this, true, this@AdvancedAutoConversationActivity)
                dialog.show(supportFragmentManager, GroupMembersDialog::class.java.simpleName)
            } else {
                // -1 is the sender id for messages without a group member, the same value
                // onMemberSelected reads as outgoing.
                this.groupMemberId = -1L
                markAsRead(this)
                saveAndSchedule(this)
            }
        }
    }

    /**
     * Non-text or empty messages start at 3000 ms. Text uses its character count as milliseconds,
     * clamped to 2000–8000, and startDelay stores whole seconds. So a 50-character message gives
     * 2000 and then 2, an image gives 3, and 5000 characters give 5.
     */
    private fun saveAndSchedule(model: AdvancedAutoConversationEntity) {
        var duration = 3000L
        try {
            if (model.messageType == ConversationEntity.MessageType.TEXT && !TextUtils.isEmpty(model.text)) {
                duration = model.text?.length?.toLong() ?: 0L
                duration = if (duration < 2000) 2000L
                else if (duration > 8000) 8000L
                else duration
            }
            model.startDelay = duration / 1000
        } catch (ignored: Exception) {
        }
        try {
            // Set before the insert so the refresh that follows takes scrollToLatest's
            // insert-and-scroll branch.
            scrollToBottom = true
            if (model.conversationType == ConversationEntity.ConversationKind.OUTGOING) {
                // The current size is the index the new message takes if it lands at the end of
                // the refilled list.
                trackOutgoingIndex(conversations.size)
            }
            saveAutoEntity(model)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveAutoEntity(entity: AdvancedAutoConversationEntity) {
        AppDatabase2.ConversationRepository.insertConversation(applicationContext, entity)
    }

    /**
     * Saves a thumbnail under a random .jpg name in the contact's media folder, reads the clip
     * length and sends the thumbnail name as the message's media.
     */
    private fun handleVideoResult(intent: Intent?) {
        if (intent == null) return
        val uri = intent.data
        if (uri != null) {
            val file = UUID.randomUUID().toString() + ".jpg"
            val resolvedPath = resolveFilePath(uri)
            // When the DATA column gives no path, the URI string is used instead, and the thumbnail
            // is read through the URI.
            val path = resolvedPath ?: uri.toString()
            val file_path = arrayOf(MediaStore.Video.VideoColumns.DURATION)
            val cursor = contentResolver.query(uri, file_path, null, null, null)
            // Stays 0 when the query returns no cursor or the read fails, for example on an empty
            // cursor, so the shown length is formatElapsedTime(0).
            var duration: Long = 0
            if (cursor != null) {
                try {
                    cursor.moveToFirst()
                    val index = cursor.getColumnIndex(file_path[0])
                    duration = cursor.getLong(index)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                } finally {
                    cursor.close()
                }
            }
            // The thumbnail comes from the resolved file path, or from the URI when no path was
            // found.
            val thumb = ImageLoader.videoThumbnail(this, resolvedPath, uri)
            ImageLoader.saveImage(thumb, contact?.contactId?.toString() ?: "null", file, ImageLoader.FileCategory.ImageType.MEDIA, null)
            sendMediaMessage(file, null, path, MediaPickerActivity.MediaType.VIDEO, UiUtils.formatElapsedTime(duration))
        }
    }

    private fun handleImageResult(intent: Intent?) {
        if (intent == null) return
        val imageName = intent.getStringExtra("IMAGE_NAME")
        val caption = intent.getStringExtra("IMAGE_CAPTION")
        val mediaType = intent.getSerializableExtra("IMAGE_TYPE") as MediaPickerActivity.MediaType
        // A picker result without an image name sends nothing.
        if (imageName != null) {
            sendMediaMessage(imageName, caption, null, mediaType, null)
        }
    }

    /**
     * Group contacts go to the member chooser. Single contacts are saved as incoming straight away
     * without markAsRead, so the bubble is not grouped with the previous one.
     */
    private fun sendMediaMessage(filename: String, caption: String?, sourceFilePath: String?,
                                 mediaType: MediaPickerActivity.MediaType?, duration: String?) {
        autoScroll = true
        with(newEntity()) {
            this.messageType = ConversationEntity.MessageType.fromMediaType(mediaType)
            this.mediaPath = filename
            this.text = caption
            this.duration = duration
            this.date = Date(System.currentTimeMillis())
            if (contact != null && (contact ?: return).isGroup) {
                showEntityDialog(this)
            } else {
                this.conversationType = ConversationEntity.ConversationKind.INCOMING
                saveAndSchedule(this)
            }
        }
    }

    /**
     * Opens the member chooser for a media message; the choice returns through onMemberSelected.
     */
    private fun showEntityDialog(model: AdvancedAutoConversationEntity) {
        val dialog = GroupMembersDialog.create(1, model, true, this)
        dialog.show(supportFragmentManager, GroupMembersDialog::class.java.simpleName)
    }

    /**
     * Same chooser as showEntityDialog, used for favourites; the choice returns through
     * onMemberSelected.
     */
    private fun showIncomingDialog(model: ConversationEntity) {
        val dialog = GroupMembersDialog.create(1, model, true, this)
        dialog.show(supportFragmentManager, GroupMembersDialog::class.java.simpleName)
    }

    /**
     * Base for every new message: tied to the current contact (0 without one) and starting as
     * SENT. Callers set type, date and content.
     */
    fun newEntity(): AdvancedAutoConversationEntity {
        val e = AdvancedAutoConversationEntity()
        e.contactId = contact?.contactId ?: 0L
        e.deliveryStatus = ConversationEntity.DeliveryStatus.SENT
        return e
    }

    private fun onSendDone() {}
    private fun trackOutgoingIndex(pos: Int?) {
        // Positions are kept only when the configured status differs from SENT, since new entities
        // already start as SENT. A null position is ignored.
        if (pos != null && SettingsManager.getInstance().conversationStatus != ConversationEntity.DeliveryStatus.SENT) {
            synchronized(pendingIndices) { pendingIndices.add(pos) }
        }
    }

    /**
     * Picks the group or single-contact editor; the edited contact returns under 6005 in
     * onActivityResult.
     */
    private fun openContactEditor(c: ContactEntity?) {
        if (c == null) return
        var i = if (!c.isGroup) {
            Intent(this, AddContactActivity::class.java)
        } else {
            Intent(this, AddGroupActivity::class.java)
        }
        i.putExtra("CONTACT", c)
        startActivityForResult(i, 6005)
    }

    override fun onOuterCircleClick(targetView: View) {}
    override fun onTargetCancel(targetView: View) {}
    override fun onTargetClick(view: View) {}
    override fun onTargetLongClick(view: View) {}
    /**
     * Posted to the RecyclerView's queue and runs exactly one branch, in this priority:
     * insert-and-scroll after a send, then delivery-status update, then a full redraw. For
     * example, after a send the next delivery calls this with scrollToBottom set, so only the
     * insert branch runs and force is not used.
     */
    private fun scrollToLatest(force: Boolean) {
        // Does nothing before initConversationList, for example when a data notification arrives
        // while group members are still loading.
        if (adapter == null || findViewById<RecyclerView>(R.id.rvConversation) == null) return
        findViewById<RecyclerView>(R.id.rvConversation).post {
            try {
                if (scrollToBottom) {
                    if (conversations.size > 0) {
                        // Only the last position is announced, because a send adds its message at
                        // the end.
                        adapter?.notifyItemInserted(conversations.size - 1)
                        findViewById<RecyclerView>(R.id.rvConversation).scrollToPosition(conversations.size - 1)
                    }
                    scrollToBottom = false
                } else if (pendingStatusUpdate) {
                    try {
                        try {
                            // Each tracked index still inside the list gets the configured status
                            // in memory and is redrawn; indices past the end are skipped.
                            for (idx in pendingIndices) {
                                if (idx < conversations.size) {
                                    with(conversations[idx].conversation) {
                                        this?.deliveryStatus = SettingsManager.getInstance().conversationStatus
                                    }
                                    adapter?.notifyItemChanged(idx)
                                }
                            }
                            pendingStatusUpdate = false
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } finally {
                        // Cleared even when the loop fails, so indices do not carry over to a
                        // later refresh.
                        pendingIndices.clear()
                    }
                } else {
                    adapter?.notifyDataSetChanged()
                    if (force) {
                        findViewById<RecyclerView>(R.id.rvConversation)
                                .scrollToPosition(conversations.size - 1)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Opens the media picker with the contact's folder in the bundle. The retry from the
     * permission callback passes false, so denial does not ask again.
     */
    private fun openAttachmentPicker(requestPermission: Boolean) {
        if (PermissionManager.getInstance().hasStoragePermissions(applicationContext)) {
            with(sendBundle()) {
                this.putInt("INTENT_TYPE", 1003)
                ActivityLauncher.openMediaPicker(this@AdvancedAutoConversationActivity, this)
            }
        } else if (requestPermission) {
            PermissionManager.getInstance().requestStoragePermissions(this, "Permission Required", 5002)
        }
    }

    /**
     * getColumnIndexOrThrow throws when the provider has no DATA column, after which the cursor is
     * closed. The video path's caller catches that in onActivityResult.
     */
    private fun resolveFilePath(uri: Uri): String? {
        val file_path = arrayOf(MediaStore.Video.VideoColumns.DATA)
        val cursor = contentResolver.query(uri, file_path, null, null, null)
        cursor?.use {
            // Reads the DATA value of the first row; a null cursor makes the method return null.
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndexOrThrow(file_path[0])
            val path = cursor.getString(columnIndex)
            return path
        }
        return null
    }

    /**
     * SUB_DIR is the contact id as text, or "null" without a contact, the same folder name used
     * when saving and deleting media here.
     */
    private fun sendBundle(): Bundle {
        val b = Bundle()
        return b.apply {
            this.putString("SUB_DIR", (contact?.contactId)?.toString() ?: "null")
        }
    }

    private fun setupViews() {
        with(findViewById<TextView>(R.id.tvAdvanced)) {
            visibility = View.VISIBLE
        }
        val layoutManager = WrapContentLinearLayoutManager(this)
        with(findViewById<RecyclerView>(R.id.rvConversation)) {
            this.layoutManager = layoutManager
        }
        // The attach and favourite buttons are hidden while the field has text and come back when
        // it is empty.
        findViewById<EditText>(R.id.etMessage).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s)) {
                    findViewById<ImageView>(R.id.btAttach).visibility = View.GONE
                    findViewById<ImageView>(R.id.btFavourite).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.btAttach).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.btFavourite).visibility = View.VISIBLE
                }
            }
        })
        //setup click listeners
        findViewById<ImageButton>(R.id.ibSendOutGoing).setOnClickListener(this)
        findViewById<CircleImageView>(R.id.civProfilePic).setOnClickListener(this)
        findViewById<ImageView>(R.id.btAttach).setOnClickListener(this)
        findViewById<ImageView>(R.id.btFavourite).setOnClickListener(this)
        findViewById<ImageView>(R.id.ibBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ibMore).setOnClickListener(this)
        findViewById<ImageView>(R.id.ibDeleteAll).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlProfilePicContainer).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlNameInnerContainer).setOnClickListener(this)
        // The mic uses a touch listener rather than a click, so press and release can start and
        // stop recording.
        findViewById<ImageView>(R.id.ibMic).setOnTouchListener(this)
        //setup audio visualizer
        var params: RelativeLayout.LayoutParams? = null
        if (findViewById<VisualizerView>(R.id.audioVisualizer).layoutParams != null) {
            params = findViewById<VisualizerView>(R.id.audioVisualizer).layoutParams as RelativeLayout.LayoutParams
        }
        // Existing layout params are reused when present; otherwise new wrap-content params are
        // created.
        if (params == null) params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        // The visualizer takes 20% of screen width and 5% of screen height, so 1080×1920 gives
        // 216×96.
        params.width = (UiUtils.getScreenWidth() * .20f).toInt()
        params.height = (UiUtils.getScreenHeight() * .05f).toInt()
        findViewById<VisualizerView>(R.id.audioVisualizer).setLayoutParams(params)
    }

    /**
     * Shows the contact's name and picture; a missing picture name or file path shows the
     * placeholder instead.
     */
    private fun updateContactHeader() {
        findViewById<TextView>(R.id.tvName).text = contact?.name
        with(contact?.profilePic) {
            if (!this.isNullOrEmpty()) {
                with(ImageLoader.getFilePath(this, null, ImageLoader.FileCategory.ImageType.PROFILE, false)) {
                    if (!this.isNullOrEmpty()) {
                        // The memory cache is skipped, so a picture rewritten under the same file
                        // is read again from disk.
                        Glide.with(findViewById<CircleImageView>(R.id.civProfilePic).context)
                                .load(File(this))
                                .apply(RequestOptions().skipMemoryCache(true)
                                        .override(150, 150)
                                        .placeholder(2131165321))
                                .into(findViewById<CircleImageView>(R.id.civProfilePic))
                        val circleImageView = findViewById<CircleImageView>(R.id.civProfilePic)
                        // The border is removed only when a real photo is loaded.
                        circleImageView.setBorderWidth(0)
                    } else {
                        findViewById<CircleImageView>(R.id.civProfilePic).setImageResource(2131165321)
                    }
                }
            } else {
                findViewById<CircleImageView>(R.id.civProfilePic).setImageResource(2131165321)
            }
        }
    }

    /**
     * The adapter is built over the shared conversations list, then the contact's query is
     * observed for the activity's lifecycle, using id -1 when there is no contact.
     */
    private fun initConversationList() {
        adapter = AdvancedAutoConversationAdapter(this, conversations, contact, groupMembers, this, null)
        findViewById<RecyclerView>(R.id.rvConversation).adapter = adapter
        AppDatabase2.ConversationRepository.getConversations(contact?.contactId ?: -1L, applicationContext)
                .observe(this, LiveDataObserver { onConversationsChanged(it) })
    }

    /**
     * Each delivery replaces the list contents. autoScroll is used once and then cleared, so only
     * the first load and a fresh send force a scroll.
     */
    private fun onConversationsChanged(list: List<AdvancedAutoConversationData>?) {
        if (list != null) {
            conversations.clear()
            conversations.addAll(list)
            scrollToLatest(autoScroll)
            autoScroll = false
        }
        // The loading overlay is hidden on every delivery, even a null one.
        findViewById<RelativeLayout>(R.id.rlProgress).post {
            try {
                findViewById<RelativeLayout>(R.id.rlProgress).visibility = View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (pendingRefresh) {
            pendingRefresh = false
            onSendDone()
        }
    }

    /**
     * The map exists before the first member delivery so updateGroupMemberNames can fill it.
     */
    private fun initGroupMembers() {
        groupMembers = LongSparseArray()
        AppDatabase2.GroupMemberStore.getGroupMembers(applicationContext, contact?.contactId ?: -1L)
                .observe(this, LiveDataObserver { updateGroupMemberNames(it) })
    }

    /**
     * Each delivery puts members into the map by id without removing old ones, then runs
     * initConversationList again.
     */
    private fun updateGroupMemberNames(it: List<GroupMemberEntity>?) {
        runOnUiThread {
            if (it != null) {
                val builder = StringBuilder()
                var limit = 10
                for (member in it) {
                    groupMembers?.put(member.id, member)
                    // The name summary takes at most 10 members.
                    if (limit > 0) {
                        builder.append(member.name).append(", ")
                        limit--
                    }
                }
                if (builder.length > 0) builder.substring(0, builder.length - 2)
            }
            initConversationList()
        }
    }

    /**
     * Returns true only when a recording started, which needs both audio and storage permission. A
     * missing storage permission is requested with code 0; a missing audio permission is requested
     * only when openKeyboard is true.
     */
    private fun startVoiceRecording(openKeyboard: Boolean): Boolean {
        //Check if audio recording permission is granted
        if (PermissionManager.getInstance().hasRecordAudioPermission(applicationContext)) {
            //Check if we have write permission
            if (PermissionManager.getInstance().hasStoragePermissions(applicationContext)) {
                with(contact) {
                    if (this != null) {
                        // Each recording gets a random .3gp file in the contact's media folder.
                        val fileName = UUID.randomUUID().toString() + ".3gp"
                        val destFilePath = ImageLoader
                                .getFilePath(fileName, this.contactId.toString(), ImageLoader.FileCategory.ImageType.MEDIA, true)
                        audioRecorder = AudioRecorder.create(destFilePath)
                        audioRecorder?.visualizer = findViewById(R.id.audioVisualizer)
                        audioRecorder?.startRecording()
                        findViewById<RelativeLayout>(R.id.rlAudioVisualizerContainer).visibility = View.VISIBLE
                        return true
                    }
                }
            } else {
                PermissionManager.getInstance().requestStoragePermissions(this, "", 0)
            }
        } else {
            if (openKeyboard) {
                PermissionManager.getInstance().requestRecordAudioPermission(this, "", 5014)
            }
        }
        return false
    }

    /**
     * The recording is only sent when it lasted at least one second. The duration is shown as
     * m:ss, so 75 seconds becomes "1:15". When not sent, the file is deleted from the contact's
     * media folder.
     */
    private fun stopVoiceRecording(send: Boolean) {
        audioRecorder?.stopRecording()
        val f = audioRecorder?.filePath
        if (send) {
            with(audioRecorder) {
                if (this != null && this.durationSeconds > 0) {
                    val d = String.format(
                            Locale.getDefault(),
                            "%d:%02d",
                            this.durationSeconds / 60,
                            this.durationSeconds % 60)
                    val sourcePath = this.fileName
                    // The recorder's file name becomes the media path, or an empty string when it
                    // has none.
                    sendMediaMessage(sourcePath ?: "", null, null,
                            MediaPickerActivity.MediaType.AUDIO, d)
                } else {
                    ImageLoader.deleteImage(f, contact?.contactId.toString(), ImageLoader.FileCategory.ImageType.MEDIA)
                }
            }
        } else {
            with(contact) {
                if (this != null) {
                    ImageLoader.deleteImage(f, this.contactId.toString(), ImageLoader.FileCategory.ImageType.MEDIA)
                }
            }
        }
        findViewById<RelativeLayout>(R.id.rlAudioVisualizerContainer).visibility = View.GONE
    }

    /**
     * ACTION_DOWN returns whether recording started. UP or CANCEL stops and sends. Mic events
     * return true; other views return false.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        with(view?.id) {
            if (this != null && this == R.id.ibMic) {
                with(motionEvent?.action) {
                    if (this != null && this == MotionEvent.ACTION_DOWN) return startVoiceRecording(true)
                    if (this != null && this == MotionEvent.ACTION_CANCEL || this != null && this == MotionEvent.ACTION_UP) {
                        stopVoiceRecording(true)
                    }
                }
                return true
            }
        }
        return false
    }

    private fun showAdvancedOverview() {
        try {
            // Shown once. The preference is written right after show, so a failure while showing
            // skips it and the dialog can appear again next time.
            val info = MessageDialog.create(1, getString(R.string.advanced_auto_reply_beta),
                    getString(R.string.advanced_auto_reply_description), null)
            info.setPositiveText(getString(2131755382))
            info.show(supportFragmentManager, "ADVANCED_AUTO_OVERVIEW")
            PreferenceStore.getInstance().setClassEnabled(applicationContext,
                    "TUTORIAL_ADVANCED_AUTO_CONVERSATION", true)
            showTutorial = false
        } catch (exception: java.lang.Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Builds the overflow menu by hand. Icons are hidden in dark mode and forced on otherwise, the
     * repeat item mirrors the setting, and the cancel item's title is drawn red.
     */
    private fun showPopupMenu(view: View) {
        val popupMenu = MenuBuilder(this)
        MenuInflater(this).inflate(2131492864, popupMenu)
        val magicalPopup = MenuPopupHelper(this, popupMenu, view)
        if (SettingsManager.getInstance().isDarkMode) {
            UiUtils.hideSubMenuIcons(applicationContext, popupMenu)
        } else {
            magicalPopup.setForceShowIcon(true)
        }
        val item = popupMenu.findItem(R.id.optRepeat)
        // A null repeat setting shows the item unchecked.
        item.isChecked = SettingsManager.getInstance().repeatEnabled ?: false
        try {
            val cancelItem = popupMenu.findItem(2131231123)
            val cancel = SpannableString(getString(2131755375))
            cancel.setSpan(ForegroundColorSpan(Color.RED), 0, cancel.length, 0)
            cancelItem.title = cancel
        } catch (exception: java.lang.Exception) {
            exception.printStackTrace()
        }
        popupMenu.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, menuItem: MenuItem): Boolean {
                return when (menuItem.itemId) {
                    2131231123 -> {
                        // Closes without going through onBackPressed, so no OK result is set.
                        finish()
                        true
                    }
                    R.id.optRepeat -> {
                        // Stores true only when the current value is false; a null value compares
                        // unequal to false, so it stores false.
                        SettingsManager.getInstance().setRepeatEnabled(applicationContext, SettingsManager.getInstance().repeatEnabled == false)
                        true
                    }
                    else -> false
                }
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })
        magicalPopup.show()
    }

    /**
     * Passes the message id, contact and a copy of its trigger words. For an incoming group
     * message it also passes the sender found in groupMembers. The result returns under 6011.
     */
    private fun openEditor(m: AdvancedAutoConversationData) {
        val intent = Intent(this, EditAdvancedAutoConversationActivity::class.java)
        intent.putExtra("CONVERSATION_ID", m.conversation?.id)
        intent.putExtra("CONTACT", contact)
        m.triggerWords?.let { intent.putParcelableArrayListExtra("TRIGGER_WORDS_LIST", ArrayList(it)) }
        if (contact != null && (contact ?: return).isGroup) {
            intent.putExtra("IS_GROUP", true)
            if (m.conversation?.conversationType == ConversationEntity.ConversationKind.INCOMING) {
                var member: GroupMemberEntity? = null
                try {
                    with(m.conversation) {
                        if (this != null) {
                            member = groupMembers?.get(this.groupMemberId)
                        }
                    }
                } catch (ignored: java.lang.Exception) {
                    ignored.printStackTrace()
                }
                member?.let { intent.putExtra("GROUP_MEMBER", it) }
            }
        }
        startActivityForResult(intent, 6011)
    }

    /**
     * Sets sameSenderAsPrevious when the new message matches the last listed one. Single contacts
     * need only the same direction. Groups also need the same member id unless both are outgoing:
     * incoming from members 5 then 7 stays separate, and two outgoing are grouped. An empty list
     * sets nothing.
     */
    private fun markAsRead(model: AdvancedAutoConversationEntity) {
        if (conversations.size > 0) {
            with(conversations[conversations.size - 1]) {
                val previous = this.conversation
                if (contact != null && (contact ?: return).isGroup) {
                    if (model.conversationType == previous?.conversationType) {
                        if (model.conversationType != ConversationEntity.ConversationKind.OUTGOING) {
                            if (previous == null || model.groupMemberId != previous.groupMemberId) {
                                return
                            }
                        }
                        model.sameSenderAsPrevious = true
                    }
                } else {
                    if (model.conversationType == previous?.conversationType) {
                        model.sameSenderAsPrevious = true
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Request code matched against video results in onActivityResult; it lives in the
         * companion, so every instance shares it.
         */
        private var videoRequestCode = 100
    }
}

// The names this screen gives to fields of the shared model and entities.
private val AdvancedAutoConversationData.conversation get() = advancedConversation
/**
 * Reads the contact's id.
 */
private val ContactEntity.contactId get() = id
private var ConversationEntity.conversationType
    get() = kind
    set(value) { kind = value }
/**
 * Maps to senderId; -1 is written for messages with no group member.
 */
private var ConversationEntity.groupMemberId
    get() = senderId
    set(value) { senderId = value }

// Deletes the media file of each conversation from the contact's media folder.
private fun ImageLoader.deleteMediaFiles(list: List<AdvancedAutoConversationData>, contactId: Long) =
    list.forEach { deleteImage(it.conversation?.mediaPath, contactId.toString(), ImageLoader.FileCategory.ImageType.MEDIA) }
