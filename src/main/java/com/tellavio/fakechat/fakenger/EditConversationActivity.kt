/*
 * Lets the user edit one chat message and then save or delete it. The editable parts are its text,
 * direction, delivery status, media type and attachment, likes and group sender. onCreate takes
 * the message and its neighbours from intent extras, or observes a stored auto-conversation by id.
 * Either path calls bindButtonListeners and then bindConversation, which copy the entity into the
 * widgets. While editing, the radio groups and dialogs change the activity's fields.
 * saveConversation copies the widget state back onto the same entity, recomputes the neighbours'
 * sameSender flags and writes everything through AppDatabase2 before finishing. mediaPath holds a
 * newly picked file until save; a back press deletes it, and picking again deletes the earlier
 * pick.
 */
package com.tellavio.fakechat.fakenger

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.dialogs.GroupMembersDialog
import com.tellavio.fakechat.fakenger.dialogs.LikeCountDialog
import com.tellavio.fakechat.fakenger.dialogs.ThemedDialogBuilder
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.ConversationKind
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.DeliveryStatus
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utils.ActivityLauncher
import com.tellavio.fakechat.fakenger.utils.AdManager
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.ImageLoader.FileCategory.ImageType
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.views.ScrollableCustomEditText
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

class EditConversationActivity : AdsActivity(), View.OnClickListener,
    RadioGroup.OnCheckedChangeListener, GroupMembersDialog.MemberChangeListener,
    LikeCountDialog.LikedByListener {

    /**
     * Created on first use by findCachedView and maps each view id to the view found for it, so
     * each id goes through findViewById only once.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * The entity being edited. saveConversation overwrites its fields in place, and null means
     * there is nothing to edit.
     */
    private var conversation: ConversationEntity? = null
    /**
     * Only used as the owner when saving group members picked on request code 6016.
     */
    private var contact: ContactEntity? = null
    /**
     * The previous and next messages are used only on save to recompute sameSender; only the next
     * one is also written back.
     */
    private var previousConversation: ConversationEntity? = null
    private var nextConversation: ConversationEntity? = null
    /**
     * Set in bindConversation from the entity's time, or the current moment when that is null, and
     * written back unchanged on save.
     */
    private var scheduledTime: Calendar? = null

    /**
     * File name picked during this session and not yet saved; null means nothing new was picked.
     */
    private var mediaPath: String? = null

    /**
     * Sender for incoming group messages, from the GROUP_MEMBER extra or from the member dialog.
     */
    private var selectedGroupMember: GroupMemberEntity? = null
    private var isGroup: Boolean = false
    private var isAutoConversation: Boolean = false
    /**
     * Set by the first save tap so that only that tap may offer an interstitial.
     */
    private var saveInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_message)

        // -1 means no id was passed. Because of the else-if, a CONVERSATION extra wins over
        // CONVERSATION_ID.
        var conversationId = -1L
        val extras = intent
        if (extras != null) {
            if (extras.hasExtra("CONTACT")) {
                contact = extras.getParcelableExtra<ContactEntity>("CONTACT")
            }
            if (extras.hasExtra("CONVERSATION")) {
                conversation = extras.getParcelableExtra<ConversationEntity>("CONVERSATION")
            } else if (extras.hasExtra("CONVERSATION_ID")) {
                conversationId = extras.getLongExtra("CONVERSATION_ID", -1)
            }
            if (extras.hasExtra("PREV_CONVERSATION")) {
                previousConversation = intent.getParcelableExtra<ConversationEntity>("PREV_CONVERSATION")
            }
            if (extras.hasExtra("NEXT_CONVERSATION")) {
                nextConversation = intent.getParcelableExtra<ConversationEntity>("NEXT_CONVERSATION")
            }

            if (extras.hasExtra("IS_GROUP")) {
                isGroup = extras.getBooleanExtra("IS_GROUP", false)
            }
            if (extras.hasExtra("IS_AUTO_CONVERSATION")) {
                isAutoConversation = extras.getBooleanExtra("IS_AUTO_CONVERSATION", false)
            }
            // IS_GROUP is read above this, so a GROUP_MEMBER extra is ignored for non-group chats.
            if (isGroup && extras.hasExtra("GROUP_MEMBER")) {
                selectedGroupMember = extras.getParcelableExtra<GroupMemberEntity>("GROUP_MEMBER")
            }
        }

        // The id path loads asynchronously, so listeners and widgets are bound only once the data
        // arrives.
        if (conversationId != -1L) {
            loadConversation(conversationId)
        } else if (conversation != null) {
            bindButtonListeners()
            bindConversation()
        } else {
            Logger.returnText(applicationContext, "Cannot edit empty conversationEntity...")
            finish()
        }
    }

    private fun bindConversation() {
        scheduledTime = Calendar.getInstance()
        if (conversation?.time != null) {
            scheduledTime?.time = conversation?.time
        }
        (findCachedView(R.id.tvEditTime) as TextView).text =
            CommonUtils.formatTime(scheduledTime?.time)

        if (!TextUtils.isEmpty(conversation?.text)) {
            (findCachedView(R.id.etMessage) as EditText).append(conversation?.text)
        }

        // FAVOURITE and AUDIO show a fixed icon and hide the like editor. VIDEO and IMAGE show the
        // media container, preselect their radio and make the image open the picker. Every other
        // type hides the image container.
        if (conversation?.messageType == MessageType.FAVOURITE) {
            (findCachedView(R.id.rlMessageContainer) as RelativeLayout).visibility = View.GONE
            (findCachedView(R.id.rlImageContainer) as RelativeLayout).visibility = View.VISIBLE
            (findCachedView(R.id.rlEditLike) as RelativeLayout).visibility = View.GONE
            (findCachedView(R.id.ivImage) as ImageView).setImageResource(R.drawable.ic_sticker)
            (findCachedView(R.id.ivImage) as ImageView).setColorFilter(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.textColorSecondary
                ), PorterDuff.Mode.SRC_IN
            )
        } else if (conversation?.messageType == MessageType.VIDEO) {
            (findCachedView(R.id.ivImage) as ImageView).setOnClickListener(this)
            (findCachedView(R.id.rbVideo) as RadioButton).isChecked = true
            (findCachedView(R.id.rlMessageContainer) as RelativeLayout).visibility = View.GONE
            (findCachedView(R.id.rlMediaContainer) as RelativeLayout).visibility = View.VISIBLE

        } else if (conversation?.messageType == MessageType.IMAGE) {
            (findCachedView(R.id.ivImage) as ImageView).setOnClickListener(this)

            (findCachedView(R.id.rbImage) as RadioButton).isChecked = true
            (findCachedView(R.id.rlMessageContainer) as RelativeLayout).visibility = View.GONE
            (findCachedView(R.id.rlMediaContainer) as RelativeLayout).visibility = View.VISIBLE
        } else if (conversation?.messageType == MessageType.AUDIO) {
            (findCachedView(R.id.rlMessageContainer) as RelativeLayout).visibility = View.GONE
            (findCachedView(R.id.rlImageContainer) as RelativeLayout).visibility = View.VISIBLE
            (findCachedView(R.id.rlEditLike) as RelativeLayout).visibility = View.GONE
            (findCachedView(R.id.ivImage) as ImageView).setImageResource(R.drawable.ic_play_icon)
        } else {
            (findCachedView(R.id.rlImageContainer) as RelativeLayout).visibility = View.GONE
        }

        // The radios are preset before the change listeners are attached below, so restoring
        // INCOMING here does not open the group member picker.
        when (conversation?.kind) {
            ConversationKind.INCOMING ->
                (findCachedView(R.id.rbIncoming) as RadioButton).isChecked = true
            ConversationKind.OUTGOING ->
                (findCachedView(R.id.rbOutgoing) as RadioButton).isChecked = true
            else -> {
            }
        }

        when (conversation?.deliveryStatus) {
            DeliveryStatus.SENT ->
                (findCachedView(R.id.rbSent) as RadioButton).isChecked = true
            DeliveryStatus.DELIVERED ->
                (findCachedView(R.id.rbDelivered) as RadioButton).isChecked = true
            DeliveryStatus.SEEN ->
                (findCachedView(R.id.rbSeen) as RadioButton).isChecked = true
            else -> {
            }
        }

        (findCachedView(R.id.rgFrom) as RadioGroup).setOnCheckedChangeListener(this)
        (findCachedView(R.id.rgMediaType) as RadioGroup).setOnCheckedChangeListener(this)
        (findCachedView(R.id.rgStatus) as RadioGroup).setOnCheckedChangeListener(this)

        loadMediaPreviewIfNeeded()
        // Reuses the like callback to show the count from the entity itself; onLikeChanged ignores
        // the position and count arguments.
        onLikeChanged(0, conversation, 0)
        // Must run after the direction radio is preset, because it reads rbIncoming.
        updateGroupMemberName()
    }

    /**
     * Finishes even when there is no entity to delete.
     */
    private fun deleteConversation() {
        if (conversation != null) {
            AppDatabase2.deleteConversations(
                applicationContext,
                arrayListOf<ConversationEntity>(conversation!!)
            )
        }
        finish()
    }

    /**
     * Leaves the label untouched when no member is selected. Otherwise it shows the name only
     * while Incoming is checked.
     */
    private fun updateGroupMemberName() {
        if (selectedGroupMember != null) {
            if ((findCachedView(R.id.rbIncoming) as RadioButton).isChecked) {
                (findCachedView(R.id.tvSelectedGroupMemberName) as TextView).text =
                    selectedGroupMember?.name
                (findCachedView(R.id.tvSelectedGroupMemberName) as TextView).visibility =
                    View.VISIBLE
            } else {
                (findCachedView(R.id.tvSelectedGroupMemberName) as TextView).text = ""
                (findCachedView(R.id.tvSelectedGroupMemberName) as TextView).visibility = View.GONE
            }
        }
    }

    /**
     * Falls back to TEXT when neither media radio is checked.
     */
    private fun selectedMessageType(): MessageType {
        return if ((findCachedView(R.id.rbImage) as RadioButton).isChecked) {
            MessageType.IMAGE
        } else if ((findCachedView(R.id.rbVideo) as RadioButton).isChecked) {
            MessageType.VIDEO
        } else {
            MessageType.TEXT
        }
    }

    /**
     * The picker receives the contact id as SUB_DIR.
     */
    private fun mediaPickerArgs(): Bundle {
        val dataBundle = Bundle()
        dataBundle.putString("SUB_DIR", conversation?.contactId.toString())
        return dataBundle
    }

    /**
     * Anything other than Incoming is treated as outgoing.
     */
    private fun selectedKind(): ConversationKind {
        return if ((findCachedView(R.id.rbIncoming) as RadioButton).isChecked) {
            ConversationKind.INCOMING
        } else ConversationKind.OUTGOING

    }

    private fun bindButtonListeners() {
        (findCachedView(R.id.ibDelete) as ImageButton).setOnClickListener(this)
        (findCachedView(R.id.ibBack) as ImageButton).setOnClickListener(this)

        (findCachedView(R.id.ibSave) as TextView).setOnClickListener(this)

        (findCachedView(R.id.rlEditLike) as RelativeLayout).setOnClickListener(this)
        (findCachedView(R.id.tvSelectedGroupMemberName) as TextView).setOnClickListener(this)

        // Auto conversations hide the direction choice and the time container.
        if (isAutoConversation) {
            (findCachedView(R.id.rbIncoming) as RadioButton).visibility = View.GONE
            (findCachedView(R.id.rbOutgoing) as RadioButton).visibility = View.GONE
            (findCachedView(R.id.rlTimeContainer) as RelativeLayout).visibility = View.GONE
        }

    }

    override fun onClick(v: View) {
        // Runs for every click before dispatching on the view id.
        CommonUtils.hideKeyboard(this, v)
        when (v.id) {
            R.id.ivImage -> {
                ActivityLauncher
                    .openMediaPicker(this@EditConversationActivity, mediaPickerArgs())
            }
            // The member picker opens only for a group message marked incoming.
            R.id.tvSelectedGroupMemberName -> {
                if (isGroup) {
                    if ((findCachedView(R.id.rbIncoming) as RadioButton).isChecked) {
                        showGroupMemberPicker()
                    }
                }
            }
            R.id.ibDelete -> showDeleteDialog()
            R.id.ibBack -> onBackPressed()
            // Example: on the first tap the ad shows and nothing is saved here. On the next tap
            // saveInProgress is already true, so the flag stays false and the save happens. If no
            // ad is shown on the first tap, it saves at once.
            R.id.ibSave -> {
                // Only the first tap may show an interstitial; later taps save directly
                var interstitialAdShown = false
                if (!saveInProgress) {
                    saveInProgress = true
                    interstitialAdShown = AdManager.tryInterstitial(this)
                }
                if (!interstitialAdShown) {
                    saveConversation()
                }
            }
            // The dialog reports back through onLikeChanged.
            R.id.rlEditLike -> {
                if (conversation != null) {
                    val dialog = LikeCountDialog.create(
                        1,
                        conversation!!,
                        0,
                        isGroup,
                        this
                    )

                    dialog.show(supportFragmentManager, LikeCountDialog::class.java.simpleName)
                }
            }
        }
    }

    /**
     * The dialog reports the chosen member through onMemberSelected.
     */
    private fun showGroupMemberPicker() {
        if (conversation != null) {
            val dialog = GroupMembersDialog.create(
                1,
                conversation!!,
                false,
                this
            )
            dialog.setFullScreen(false)

            dialog.show(supportFragmentManager, GroupMembersDialog::class.java.simpleName)
        }
    }

    /**
     * Yes deletes the message and closes the screen; No does nothing.
     */
    private fun showDeleteDialog() {
        val builder = ThemedDialogBuilder(this@EditConversationActivity)
        builder.setCancelable(true)
            .setTitle(R.string.title_delete_chat)
            .setMessage(R.string.message_delete_web_view)
            .setPositiveButton(R.string.title_yes) { _, _ -> deleteConversation() }
            .setNegativeButton(R.string.title_no, NoOpClickListener)

        builder.show()
    }

    private fun saveConversation() {
        if (conversation != null) {

            // A text message whose box is empty is deleted instead of saved. This checks the
            // stored type, not the radio selection.
            if (conversation!!.messageType == MessageType.TEXT) {
                if (TextUtils.isEmpty((findCachedView(R.id.etMessage) as ScrollableCustomEditText).text.toString())) {
                    deleteConversation()
                    return
                }
            }

            conversation!!.text = (findCachedView(R.id.etMessage) as ScrollableCustomEditText).text.toString()
            conversation!!.kind = selectedKind()
            conversation!!.time = scheduledTime?.time
            // FAVOURITE and AUDIO keep their type; every other type takes the media radio choice.
            if (conversation!!.messageType != MessageType.FAVOURITE &&
                conversation!!.messageType != MessageType.AUDIO
            ) {
                conversation!!.messageType = selectedMessageType()
            }

            // A new pick replaces the stored attachment, and the old file is deleted first. The
            // pick is kept only if the resulting type is VIDEO or IMAGE.
            if ((conversation!!.messageType == MessageType.VIDEO || conversation!!.messageType == MessageType.IMAGE)
                && mediaPath != null
            ) {
                if (conversation!!.mediaPath != null) {
                    ImageLoader.deleteImage(
                        conversation!!.mediaPath!!, conversation!!.contactId.toString(), ImageType.MEDIA
                    )
                }
                conversation!!.mediaPath = mediaPath
            }

            // In a group, outgoing messages get sender -1. Incoming ones keep their old sender
            // when no member was chosen.
            if (isGroup) {
                if (conversation!!.kind == ConversationKind.INCOMING) {
                    if (selectedGroupMember != null) {
                        conversation!!.senderId = selectedGroupMember!!.id
                    }
                } else {
                    conversation!!.senderId = -1L
                }
            }

            // SEEN is the default when neither Sent nor Delivered is checked.
            conversation!!.deliveryStatus = if ((findCachedView(R.id.rbSent) as RadioButton).isChecked) {
                DeliveryStatus.SENT
            } else if ((findCachedView(R.id.rbDelivered) as RadioButton).isChecked) {
                DeliveryStatus.DELIVERED
            } else DeliveryStatus.SEEN

            // Example: previous INCOMING, this message switched to OUTGOING, next INCOMING. This
            // message gets sameSender false, and the next one also gets false and is written in
            // the same batch, ahead of this one.
            if (!isAutoConversation) {
                val conversationList = ArrayList<ConversationEntity>()

                if (previousConversation != null) {
                    conversation!!.sameSender = (conversation!!.kind == previousConversation!!.kind)
                }

                if (nextConversation != null) {
                    nextConversation!!.sameSender = (conversation!!.kind == nextConversation!!.kind)
                    conversationList.add(nextConversation!!)
                }
                conversationList.add(conversation!!)


                // The result is set before the write is started and before finish().
                setResult(RESULT_OK)
                AppDatabase2.updateConversations(applicationContext, conversationList)
            } else {
                // Only an AutoConversationEntity is written. Otherwise nothing is saved, though
                // the screen still finishes.
                if (conversation is AutoConversationEntity) {
                    val autoConversations = ArrayList<AutoConversationEntity>()
                    autoConversations.add(conversation as AutoConversationEntity)

                    setResult(RESULT_OK)
                    AppDatabase2.AutoConversationDao
                        .saveAutoConversations(applicationContext, autoConversations)
                }
            }
        }
        // Runs on every path, including when there is no entity.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the permission flow returns, the picker reopens only if storage access is now
        // granted.
        if (requestCode == PermissionManager.getRequestCode()) {
            if (resultCode == RESULT_OK &&
                PermissionManager.getInstance().hasStoragePermissions(applicationContext)
            ) {
                ActivityLauncher.openMediaPicker(
                    this@EditConversationActivity,
                    mediaPickerArgs()
                )
            }
        } else if (requestCode == 6003) {
            if (resultCode == RESULT_OK) {
                handleImagePicked(data)
            }
        } else if (requestCode == 6016) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    val groupMembers =
                        data.getParcelableArrayListExtra<ContactEntity>("CONTACTS")
                    if (groupMembers != null) {
                        CommonUtils.saveGroupMembers(
                            applicationContext,
                            contact,
                            groupMembers
                        )
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Deletes a pick that was never saved. Save leaves through finish(), not this method, so a
     * saved pick is kept.
     */
    override fun onBackPressed() {
        if (mediaPath != null) {
            ImageLoader.deleteImage(
                mediaPath!!, conversation?.contactId.toString(), ImageType.MEDIA
            )
        }
        super.onBackPressed()
    }

    /**
     * Only the direction group reacts here. The media and status radios are read at save time.
     */
    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        if (radioGroup == findCachedView(R.id.rgFrom)) {
            if (isGroup && (findCachedView(R.id.rbIncoming) as RadioButton).isChecked) {
                showGroupMemberPicker()
            }
        }
    }

    /**
     * The observer is tied to this activity's lifecycle. Every emission rebinds the screen, and a
     * missing row closes it.
     */
    private fun loadConversation(conversationId: Long) {
        AppDatabase2.AutoConversationDao
            .loadAutoConversation(conversationId, applicationContext)
            .observe(
                this@EditConversationActivity,
                object : Observer<AutoConversationEntity?> {
                    override fun onChanged(autoConversationEntity: AutoConversationEntity?) {
                        conversation = autoConversationEntity
                        if (conversation == null) {
                            finish()
                            return
                        }
                        bindButtonListeners()
                        bindConversation()
                    }
                })
    }

    /**
     * Only VIDEO and IMAGE messages get a preview.
     */
    private fun loadMediaPreviewIfNeeded() {
        when (conversation?.messageType) {
            MessageType.VIDEO, MessageType.IMAGE -> {
                loadImagePreview(conversation?.mediaPath)
            }
            else -> {
            }
        }
    }

    private fun loadImagePreview(filePath: String?) {
        // Resolves the stored name inside the contact's media folder. An empty result leaves the
        // image view unchanged.
        val path = ImageLoader.getFilePath(
            filePath, conversation?.contactId.toString(), ImageType.MEDIA, false
        )
        if (!TextUtils.isEmpty(path)) {
            // Files that are not images show the gallery placeholder instead. Glide skips its
            // memory cache, so a file at the same path is read from disk again.
            if (ImageLoader.isImageFile(path)) {
                try {
                    Glide.with((findCachedView(R.id.ivImage) as ImageView).context)
                        .load(File(path))
                        .apply(
                            RequestOptions()
                                .skipMemoryCache(true)
                                .placeholder(R.drawable.ic_gallery)
                                .dontAnimate()
                        )
                        .into((findCachedView(R.id.ivImage) as ImageView))
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            } else {
                (findCachedView(R.id.ivImage) as ImageView)
                    .setImageResource(R.drawable.ic_gallery)
            }
        }
    }

    /**
     * Shows the preview first, then deletes the previous unsaved pick, then remembers the new one.
     * The stored attachment is left for saveConversation to replace.
     */
    private fun handleImagePicked(data: Intent?) {
        if (data != null) {
            val path = data.getStringExtra("IMAGE_NAME")

            if (path != null) {
                loadImagePreview(path)
                if (mediaPath != null) {
                    ImageLoader.deleteImage(
                        mediaPath!!, conversation?.contactId.toString(), ImageType.MEDIA
                    )
                }
                mediaPath = path
            }
        }
    }

    /**
     * Example: liked by me, one-to-one chat, liked by friend gives 2. In a group, liked by me with
     * likeCount 3 gives 4.
     */
    override fun onLikeChanged(position: Int, conversationEntity: ConversationEntity?, likeCount: Int) {
        if (conversationEntity != null) {
            var totalLikes = if (conversationEntity.likedByMe) 1 else 0

            if (!isGroup) {
                if (conversationEntity.likedByFriend) {
                    totalLikes++
                }
            } else {
                totalLikes += conversationEntity.likeCount
            }

            (findCachedView(R.id.tvLikeCount) as TextView).text = String.format(
                getString(R.string.likes), totalLikes
            )
        }
    }

    /**
     * The conversation parameter shadows the field and is not used.
     */
    override fun onMemberSelected(
        position: Int,
        groupMemberEntity: GroupMemberEntity?,
        conversation: ConversationEntity?
    ) {
        selectedGroupMember = groupMemberEntity
        updateGroupMemberName()
    }

    /**
     * Public. It returns null for an id missing from the layout, and then the casts at the call
     * sites throw.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
