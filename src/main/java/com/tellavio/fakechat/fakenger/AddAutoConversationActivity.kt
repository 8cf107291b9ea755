/*
 * Lets the user build a scripted message list for one contact. The list is read from
 * AutoConversationDao as LiveData and copied into one shared list that AutoConversationAdapter
 * draws. Every add, edit or delete is written back to the DAO, so the change returns through that
 * same observer. Typed text, favourites, picked media and held-to-record audio each become an
 * AutoConversationEntity; for group contacts the entity first goes to GroupMembersDialog and is
 * saved in onMemberSelected with the chosen sender. Flags set before a save tell
 * refreshConversationScroll how to notify the adapter when the data comes back, and for groups the
 * member list must load before the conversation list is set up.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.collection.LongSparseArray
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tellavio.fakechat.fakenger.adapters.AutoConversationAdapter
import com.tellavio.fakechat.fakenger.dialogs.BaseDialogFragment
import com.tellavio.fakechat.fakenger.dialogs.GroupMembersDialog
import com.tellavio.fakechat.fakenger.dialogs.AppNameInputDialog
import com.tellavio.fakechat.fakenger.dialogs.MessageDialog
import com.tellavio.fakechat.fakenger.dialogs.ThemedDialogBuilder
import com.tellavio.fakechat.fakenger.ads.AnalyticsTracker
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.ads.TapTargetTutorial
import com.tellavio.fakechat.fakenger.observers.DataChangeObservable
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2.AutoConversationDao
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2.GroupMemberDao
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.ConversationKind.DATE
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.ConversationKind.INCOMING
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.ConversationKind.OUTGOING
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.DeliveryStatus
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType.FAVOURITE
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity.MediaType
import com.tellavio.fakechat.fakenger.utils.ActivityLauncher
import com.tellavio.fakechat.fakenger.utils.AppInstallHelper
import com.tellavio.fakechat.fakenger.utils.AudioRecorder
import com.tellavio.fakechat.fakenger.utils.BackPressHelper
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.ImageLoader.FileCategory.ImageType
import com.tellavio.fakechat.fakenger.utils.UiUtils
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager
import kotlinx.android.synthetic.main.activity_add_auto_conversation.*
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.UUID

/**
 * Activity to allow users to create and edit auto conversations.
 *
 */

class AddAutoConversationActivity : AdsActivity(), View.OnClickListener, GroupMembersDialog.MemberChangeListener, Observer, TapTargetTutorial.TapTargetListener, AppNameInputDialog.InputListener, MessageDialog.ButtonListener, View.OnTouchListener
{
    // Required, since onCreate closes the screen when the intent carries none. It is replaced by
    // the contact returned from the editor in onActivityResult, and its id keys the DAO queries,
    // new entities and the media folder.
    private var contact: ContactEntity? = null
    // The same list instance is handed to the adapter, so loadConversations refills it in place
    // instead of replacing it. A null value is turned into an empty list before the adapter is
    // built.
    private var conversations: MutableList<AutoConversationEntity>? = null
    private var adapter: AutoConversationAdapter? = null
    // Members keyed by their id, used to find the sender of an incoming message; only created and
    // filled for group contacts.
    private var groupMembers: LongSparseArray<GroupMemberEntity>? = null
    // Set when the message editor returns OK; the next database load consumes it and calls
    // onReloadDone.
    private var reloadPending = false
    // Set by saveAndScroll before a save, so the next refresh announces only the appended last row
    // and scrolls to it; that refresh clears it.
    private var scrollPending = false
    // Set together with an entry in pendingPositions. A refresh that finds no scroll pending
    // applies the configured delivery status to those positions and then clears both.
    private var updatePending = false
    // Indexes of saved outgoing messages that await the configured delivery status; written under
    // a lock in addPendingPosition and emptied after each update pass.
    private val pendingPositions = ArrayList<Int>()
    // Passed as scrollToBottom by loadConversations and reset to false after each load, so only
    // the first load and loads that follow a send scroll to the end.
    private var autoScroll = true
    // Lets BackPressHelper see only the first back press; later presses leave directly.
    private var exitPromptShown = false
    // True until the tutorial has been shown and recorded in PreferenceStore.
    private var showTutorial = false
    // A fresh recorder is created for each press of the mic button; the last one is released in
    // onDestroy.
    private var audioRecorder: AudioRecorder? = null

    /**
     * Show a dialog for advanced features.
     */

    private fun showAdvancedReplyDialog()
    {
        // The positive button is handled in onConfirm, which tracks the click and opens a store
        // page. Because the dialog is not cancelable, back and outside taps do not dismiss it.
        val title = resources.getString(R.string.advanced_auto_reply)
        val message = resources.getString(R.string.advanced_auto_reply_coming_soon_dialog)

        // 216 identifies this dialog in onConfirm
        val dialog = MessageDialog.create(
                216, title, message, this)

        dialog.setPositiveText(resources.getString(R.string.download))
        dialog.setNegativeText(resources.getString(R.string.not_now))
        dialog.setCancelable(false)
        dialog.show(supportFragmentManager, MessageDialog::class.java.simpleName)
    }

    /**
     * Show the tutorial dialog.
     */

    private fun showTutorialDialog()
    {
        try
        {
            val title = resources.getString(R.string.auto_conversation)
            val description = resources.getString(R.string.auto_conversation_tutorial)

            // No listener is passed, so this dialog only informs. Setting the preference right
            // after showing keeps it from appearing on later launches; if anything throws, neither
            // the preference nor showTutorial is changed.
            val dialog = MessageDialog.create(
                    215, title, description, null)

            dialog.setPositiveText(resources.getString(R.string.ok_i_understand))
            dialog.show(supportFragmentManager, "DIALOG_ADVANCED_AUTO_DESCRIPTION")

            val tutorialService = PreferenceStore.getInstance()
            tutorialService.setClassEnabled(applicationContext, "TUTORIAL_AUTO_CONVERSATION", true)

            showTutorial = false
        }
        catch (e: Exception)
        {
            //Do Nothing
        }

    }

    /**
     * Refresh the contact ui.
     */

    private fun refreshContactHeader()
    {
        // Falls back to the default picture both when the contact has no picture name and when
        // ImageLoader resolves no file path for it.
        tvName.text = contact?.name
        val contactPic = contact?.profilePic
        if (!TextUtils.isEmpty(contactPic))
        {
            val path = ImageLoader.getFilePath(contactPic, null, ImageType.PROFILE, false)
            if (!TextUtils.isEmpty(path))
            {
                // Loads the file without Glide's memory cache, decoded at 150 by 150 pixels, and
                // removes the border only when a real picture was found.
                Glide.with(civProfilePic.context)
                        .load(File(path))
                        .apply(RequestOptions().skipMemoryCache(true).override(150, 150).placeholder(R.drawable.default_profile_pic))
                        .into(civProfilePic)
                civProfilePic.borderWidth = 0
            }
            else
            {
                civProfilePic.setImageResource(R.drawable.default_profile_pic)
            }
        }
        else
        {
            civProfilePic.setImageResource(R.drawable.default_profile_pic)
        }
    }

    /**
     * Save a favourite.
     */

    private fun saveFavourite()
    {
        // A favourite is stored as an incoming FAVOURITE message stamped with the current time.
        // Groups need a sender first, so the entity goes to the member dialog and is saved in
        // onMemberSelected; a one-to-one contact gets sender id -1 and is saved at once with
        // scroll handling.
        if (canSend())
        {
            autoScroll = true
            val entity = newEntity()
            entity.kind = INCOMING
            entity.messageType = FAVOURITE
            entity.date = Date(System.currentTimeMillis())
            if (contact == null || contact!!.isGroup)
            {
                showConversationDialog(entity)
            }
            else
            {
                entity.senderId = -1L
                markSameSender(entity)
                saveAndScroll(entity)
            }
        }
    }

    /**
     * Open a dialog to inform user about an upgrade which includes
     * features on advanced reply.
     */

    private fun openAdvancedReply()
    {
        showAdvancedReplyDialog()
    }

    /**
     * Whether a new message can be added; currently always true.
     */

    private fun canSend(): Boolean
    {
        if (conversations != null)
        {
            if (conversations!!.size > 0 && conversations!![conversations!!.size - 1].messageType === FAVOURITE)
            {
            }
        }

        return true
    }

    /**
     * Build bundle for media picker.
     *
     * @return bundle
     */

    private fun buildSubDirBundle(): Bundle
    {
        // The media picker receives the contact id as its folder name; with no contact the value
        // becomes the text "null".
        val bundle = Bundle()
        bundle.putString("SUB_DIR", (contact?.id).toString())
        return bundle
    }

    /**
     * Setup views.
     */

    private fun setupViews()
    {
        val layoutManager = WrapContentLinearLayoutManager(this)
        rvConversation!!.layoutManager = layoutManager

        // Typing hides the attach and favourite buttons and clearing the field brings them back,
        // so only sending is offered while text is present.
        etMessage.addTextChangedListener(object : TextWatcher
        {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
            {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
            {
                if (!TextUtils.isEmpty(s))
                {
                    btAttach.visibility = View.GONE
                    btFavourite.visibility = View.GONE
                }
                else
                {
                    btAttach.visibility = View.VISIBLE
                    btFavourite.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // The mic gets a touch listener rather than a click listener so it sees both press and
        // release, which start and stop a recording.
        ibSendOutGoing!!.setOnClickListener(this)
        ibBack!!.setOnClickListener(this)
        ibMore!!.setOnClickListener(this)
        ibDeleteAll!!.setOnClickListener(this)
        civProfilePic!!.setOnClickListener(this)
        rlProfilePicContainer!!.setOnClickListener(this)
        rlNameInnerContainer!!.setOnClickListener(this)
        btFavourite!!.setOnClickListener(this)
        btAttach!!.setOnClickListener(this)
        ibMic!!.setOnTouchListener(this)

        // Reuses the existing RelativeLayout params or builds wrap-content ones, then sizes the
        // visualizer from the screen: on a 1080 by 1920 screen it becomes 216 by 96 pixels.
        val params = if (audioVisualizer.getLayoutParams() == null)
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        else
            audioVisualizer.getLayoutParams() as RelativeLayout.LayoutParams

        params.width = (UiUtils.screenWidth * 0.2f).toInt()
        params.height = (UiUtils.screenHeight * 0.05f).toInt()
        audioVisualizer.layoutParams = params
    }

    /**
     * Setup conversations list.
     */

    private fun setupConversationList()
    {
        // The adapter keeps this reference, so the list must exist before the adapter is built. It
        // may still hold the conversations passed in the intent until the first database load
        // replaces them.
        if (conversations == null)
        {
            conversations = ArrayList()
        }

        adapter = AutoConversationAdapter(this, conversations, contact, groupMembers, this, null)
        rvConversation!!.adapter = adapter

        val id = contact?.id ?: -1L
        // Each change to this contact's stored entries, from any save or delete on this screen,
        // reaches loadConversations through this lifecycle-bound observer. Without a contact the
        // query uses id -1.
        AutoConversationDao.getConversations(id, applicationContext).observe(this, androidx.lifecycle.Observer<List<AutoConversationEntity>> { loadConversations(it) })
    }

    /**
     * Load conversations list from database.
     *
     * @param entities
     * List of entities from database
     */

    private fun loadConversations(entities: List<AutoConversationEntity>?)
    {
        // A null emission leaves the list as it is but still hides the progress view and handles a
        // pending reload.
        if (entities != null)
        {
            //keep reference and replace items from db
            conversations?.clear()
            conversations?.addAll(entities)

            // The first load and any load after a send scroll to the end. Resetting autoScroll
            // afterwards means later loads, for example after an edit, keep the current position.
            refreshConversationScroll(autoScroll)
            autoScroll = false
        }

        // Hidden in a task posted to the view's queue; any failure there is only logged.
        rlProgress.post {
            try
            {
                rlProgress!!.visibility = View.GONE
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }

        // Consumed here so the editor's OK result is acted on once, after fresh data has arrived.
        if (reloadPending)
        {
            reloadPending = false
            onReloadDone()
        }
    }

    /**
     * Observe group members for an auto conversation
     */

    private fun observeGroupMembers()
    {
        // The map is created before observing so populateGroupMembers has a target. Each emission
        // of the group's members goes there, and that method then sets up the conversation list.
        groupMembers = LongSparseArray()
        GroupMemberDao.getMembers(applicationContext, contact?.id ?: -1L).observe(this, androidx.lifecycle.Observer<List<GroupMemberEntity>> { populateGroupMembers(it) })
    }

    /**
     * Receive result from other activities.
     */

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
    {
        // Each branch below catches and drops its own exceptions, so a malformed result leaves the
        // screen unchanged.
        super.onActivityResult(requestCode, resultCode, intent)

        // Both codes carry a media picker result, which becomes a new message only when the user
        // confirmed.
        if (requestCode == 6003 || requestCode == 6001)
        {
            try
            {
                if (resultCode == Activity.RESULT_OK)
                {
                     handleMediaResult(intent)
                }
            }
            catch (e: Exception)
            {
                //Do Nothing
            }

        }
        else if (requestCode == 6005)
        {
            try
            {
                if (resultCode == Activity.RESULT_OK && intent != null)
                {
                    // This is the result from the contact or group editor opened by
                    // openContactEditor. The returned contact replaces the current one, the header
                    // is redrawn and the adapter rebinds it. autoScroll is cleared so the next
                    // load does not scroll, while this refresh, with no scroll or update pending,
                    // redraws all rows and scrolls to the end.
                    if (intent.hasExtra("CONTACT"))
                    {
                        val returnedContact = intent.getParcelableExtra<ContactEntity>("CONTACT")

                        if (returnedContact != null)
                        {
                            this.contact = returnedContact
                            refreshContactHeader()

                            if (adapter != null)
                            {
                                adapter?.bindContact(this.contact)
                                autoScroll = false
                                refreshConversationScroll(true)
                            }
                        }
                    }
                }
            }
            catch (ex: Exception)
            {

            }
        }
        else if (requestCode == 6011)
        {
            try
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // This is the result from the message editor opened by openEditConversation;
                    // the reload is acted on when the next database load arrives.
                    reloadPending = true
                }
            }
            catch (ex: Exception)
            {

            }

        }
        else if (requestCode == 6007)
        {
            try
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // Only redraws the header from the contact object already held.
                    refreshContactHeader()
                }
            }
            catch (ex: Exception)
            {

            }

        }
        else if (requestCode == 6015)
        {
            try
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // Passes OK back to the caller and closes this screen.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            catch (e: Exception)
            {

            }
        }
        else if (requestCode == 6016)
        {
            try
            {
                if (resultCode == Activity.RESULT_OK && intent != null)
                {
                    // The returned contacts are stored as members of the current group through
                    // CommonUtils.
                    val contacts = intent.getParcelableArrayListExtra<ContactEntity>("CONTACTS")

                    if (contacts != null)
                    {
                        CommonUtils.saveGroupMembers(applicationContext, contact, contacts)
                    }
                }
            }
            catch (ex: Exception)
            {

            }
        }
    }

    /**
     * Let the back press helper handle the first back press, then finish
     * with a result when conversations exist.
     */

    override fun onBackPressed()
    {
        // The first back press is offered to BackPressHelper, which may consume it; because the
        // flag is set first, any later press skips the helper. When leaving, the caller gets
        // RESULT_OK only if at least one message exists.
        if (!exitPromptShown)
        {
            exitPromptShown = true

            if (BackPressHelper.handleBackPress(this, false))
            {
                return
            }
        }

        if (conversations != null && conversations!!.size > 0)
        {
            setResult(Activity.RESULT_OK)
        }

        super.onBackPressed()
    }

    override fun onClick(v: View)
    {
        // Every view except the send button hides the keyboard, so the keyboard stays up while
        // messages are typed one after another.
        if (v.id != R.id.ibSendOutGoing)
        {
            CommonUtils.hideKeyboard(this, v)
        }

        when (v.id)
        {
            R.id.btAttach ->
            {
                // Passing true lets the picker request storage permission when it is missing.
                launchMediaPicker(true)
            }
            R.id.btFavourite ->
            {
                saveFavourite()
            }
            R.id.civProfilePic, R.id.ibBack ->
            {
                // Tapping the picture or the back arrow follows the same path as the back key,
                // including the helper prompt and the result.
                onBackPressed()
            }
            R.id.ibDeleteAll ->
            {
                try
                {
                    // Delete all asks for confirmation first. On yes it copies the list, removes
                    // each message's media file from the contact's folder, then deletes the rows
                    // one by one. The copy keeps the loop independent of the shared list, which
                    // loadConversations refills as the database reports the deletions. An
                    // exception on one row stops the remaining deletes and is logged.
                    val builder = ThemedDialogBuilder(this@AddAutoConversationActivity)
                    builder.setTitle(R.string.delete_all)
                    builder.setMessage(R.string.delete_all_details)
                            .setPositiveButton(R.string.yes) { _, _ ->

                                val list = conversations
                                if (list != null)
                                {
                                    try
                                    {
                                        val statusReference = ArrayList<AutoConversationEntity>()
                                        statusReference.addAll(list)
                                        val currentContact = contact
                                        if (currentContact != null)
                                        {
                                            statusReference.forEach { ImageLoader.deleteImage(it.mediaPath, currentContact.id.toString(), ImageType.MEDIA) }
                                        }

                                        try
                                        {
                                            statusReference.forEach { AutoConversationDao.delete(applicationContext, it) }

                                        }
                                        catch (ex: Exception)
                                        {
                                            ex.printStackTrace()
                                        }

                                    }
                                    catch (e: Exception)
                                    {
                                        e.printStackTrace()
                                    }

                                }
                            }
                            .setNegativeButton(R.string.no, null)
                    builder.show()
                }
                catch (ex: Exception)
                {
                    ex.printStackTrace()
                }

            }
            R.id.ibDeleteConversation ->
            {
                try
                {
                    // The entity comes from the clicked view's tag. The row is deleted first, then
                    // its media file when it has one.
                    if (v.tag is AutoConversationEntity)
                    {
                        val entity = v.tag as AutoConversationEntity
                        AutoConversationDao.delete(applicationContext, entity)

                        val mediaPath = entity.mediaPath
                        if (mediaPath != null)
                        {
                            ImageLoader.deleteImage(mediaPath, "${contact?.id}", ImageType.MEDIA)
                        }
                    }
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }

            }
            R.id.ibMore ->
            {
                showOverflowMenu(v)
            }
            R.id.ibSendOutGoing ->
            {
                // The send button passes fromMe false. For a one-to-one contact the text is
                // therefore saved as incoming, while for a group the member dialog decides, with
                // id -1 meaning outgoing. The field is cleared at once, before any dialog answer.
                if (!TextUtils.isEmpty(etMessage!!.text))
                {
                    sendText(etMessage!!.text.toString(), false)
                    etMessage!!.setText("")
                }
            }
            R.id.rlNameInnerContainer, R.id.rlProfilePicContainer ->
            {
                openContactEditor(contact)
            }
            R.id.rlRoot ->
            {
                try
                {
                    // Opens the editor for the tapped row's entity, read from the view's tag.
                    if (v.tag is AutoConversationEntity)
                    {
                        val edit = v.tag as AutoConversationEntity
                        val adapterPosition = v.getTag(R.id.position) as Int

                        openEditConversation(edit)
                    }
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_auto_conversation)

        val tutorialService = PreferenceStore.getInstance()
        // The tutorial shows until showTutorialDialog sets this preference.
        showTutorial = !tutorialService.isClassEnabled(applicationContext, "TUTORIAL_AUTO_CONVERSATION")

        if (showTutorial)
        {
            showTutorialDialog()
        }

        val intent = intent

        if (intent != null)
        {
            if (intent.hasExtra("CONTACT"))
            {
                contact = intent.getParcelableExtra("CONTACT")
            }

            // This extra may seed the list before the adapter exists; the first database load
            // replaces its contents.
            if (intent.hasExtra("CONVERSATION"))
            {
                conversations = intent.getParcelableArrayListExtra("CONVERSATION")
            }
        }

        // Without a contact nothing can be keyed, so the screen closes before any view or observer
        // is set up.
        if (contact == null)
        {
            finish()
            return
        }

        setupViews()
        refreshContactHeader()

        // A group must have its members mapped before the list is built, so setup is deferred to
        // populateGroupMembers; other contacts build the list now.
        if (contact != null && contact!!.isGroup)
        {
            observeGroupMembers()
        }
        else
        {
            setupConversationList()
        }

        // Any change announced through DataChangeObservable redraws the list via update; onDestroy
        // removes this registration and releases the recorder.
        DataChangeObservable.getInstance().addObserver(this)
    }

    override fun onDestroy()
    {
        // Removing an observer that was never added, as when onCreate finished early, has no
        // effect in java.util.Observable.
        DataChangeObservable.getInstance().deleteObserver(this)
        audioRecorder?.releaseRecorder()
        super.onDestroy()
    }

    /**
     * Receive permission callbacks.
     */

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 5002)
        {
            // Relaunches the picker without asking again, so a refused permission does not start
            // another request; launchMediaPicker checks the permission itself.
            launchMediaPicker(false)
        }
        else if (requestCode == 5003)
        {
            onPermissionDenied(false)
        }
    }

    /**
     * Refresh the conversation scrolling.
     *
     * @param scrollToBottom
     * whether to scroll to the last item after a full refresh
     */

    private fun refreshConversationScroll(scrollToBottom: Boolean)
    {
        // Does nothing until both the adapter and the list view exist, which is after
        // setupConversationList.
        if (adapter == null || rvConversation == null)
        {
            return
        }

        // Exactly one branch runs per call, checked in order. After an outgoing save with 4 rows,
        // the scroll branch announces row 4 and scrolls to it. The status update queued for row 4
        // waits for a later refresh, such as one from update.
        rvConversation!!.post {
            try
            {
                val count = conversations?.size ?: 0

                if (scrollPending)
                {
                    if (conversations != null && count > 0)
                    {
                        adapter?.notifyItemInserted(count - 1)
                        rvConversation!!.scrollToPosition(count - 1)
                    }
                    scrollPending = false
                }
                else if (updatePending)
                {
                    try
                    {
                        // Positions past the end of the list are skipped. The queue is emptied in
                        // finally even if one position throws, while updatePending stays set after
                        // such a failure.
                        for (position in pendingPositions)
                        {
                            if (position < count)
                            {
                                conversations?.get(position)?.deliveryStatus = SettingsManager.getInstance().conversationStatus
                                adapter?.notifyItemChanged(position)
                            }
                        }
                        updatePending = false
                    }
                    catch (e: Exception)
                    {
                        e.printStackTrace()
                    }

                    finally
                    {
                        pendingPositions.clear()
                    }
                }
                else
                {
                    // With nothing pending, all rows are redrawn, with a scroll to the last one
                    // when asked.
                    adapter?.notifyDataSetChanged()
                    if (scrollToBottom)
                    {
                        rvConversation!!.scrollToPosition(count - 1)
                    }
                }
            }
            catch (ex: Exception)
            {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Create a new auto conversation entity.
     *
     * @return entity
     */

    fun newEntity(): AutoConversationEntity
    {
        // New entities belong to the current contact, or -1 without one, and start as SENT.
        // addPendingPosition later changes the shown status of outgoing ones when the settings use
        // another status.
        val entity = AutoConversationEntity()
        entity.contactId = contact?.id ?: -1L
        entity.deliveryStatus = DeliveryStatus.SENT
        return entity
    }

    /**
     * Mark the entity as grouped when it continues the previous message's sender.
     *
     * @param entity
     * latest entity
     */

    private fun markSameSender(entity: AutoConversationEntity)
    {
        // Only the last stored message is compared. In a group, incoming messages group only when
        // sender ids match, say 7 then 7 but not 7 then 9, and consecutive outgoing messages
        // group. For a single contact a matching kind is enough. An empty list leaves grouped
        // unset.
        if (conversations != null && conversations!!.size > 0)
        {
            val lastEntity = conversations!![conversations!!.size - 1]

            if (contact != null && contact!!.isGroup)
            {
                if (entity.kind === lastEntity.kind
                        && (entity.kind === OUTGOING || entity.senderId == lastEntity.senderId))
                {
                    entity.grouped = true
                }
            }
            else
            {
                if (entity.kind === lastEntity.kind)
                {
                    entity.grouped = true
                }
            }
        }
    }

    /**
     * Handle observers.
     */

    override fun update(o: Observable, arg: Any)
    {
        // Only notifications from DataChangeObservable trigger a refresh, without scrolling; the
        // pending flags decide which branch runs.
        if (o is DataChangeObservable)
        {
            refreshConversationScroll(false)
        }
    }

    /**
     * To handle user touch on microphone
     *
     * @param v on which action occurred
     * @param motionEvent action
     * @return is action handled
     */

    override fun onTouch(v: View?, motionEvent: MotionEvent?): Boolean
    {
        // A press starts a recording and returns whether it began, and a release or cancel stops
        // it and sends the audio. Other actions on the mic are consumed, and touches on other
        // views return false.
        val action: Int? = motionEvent?.action
        when (v?.id)
        {
            R.id.ibMic ->
            {
                if (action == MotionEvent.ACTION_DOWN)
                {
                    return startRecording(true)
                }
                else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
                {
                    stopRecording(true)
                }
                return true
            }
        }

        return false
    }

    /**
     * To record audio
     *
     * @param request whether to ask for the record audio permission when it is missing
     */

    private fun startRecording(request: Boolean): Boolean
    {
        // Needs the record permission and then the storage permission. Lacking storage, it asks
        // for that and returns false, so the user must press again; a missing record permission is
        // asked for only when request is true. Each recording gets a random name ending in .3gp in
        // the contact's media folder, and the visualizer container shows while recording. Returns
        // true only when recording began.
        if (PermissionManager.getInstance().hasRecordAudioPermission(applicationContext))
        {
            if (PermissionManager.getInstance().hasStoragePermissions(applicationContext))
            {
                if (contact != null)
                {
                    val id = contact!!.id
                    val name = UUID.randomUUID().toString() + ".3gp"
                    val path = ImageLoader.getFilePath(name, id.toString(), ImageType.MEDIA, true)
                    audioRecorder = AudioRecorder.create(path)

                    audioRecorder?.visualizer = audioVisualizer
                    audioRecorder?.startRecording()
                    rlAudioVisualizerContainer!!.visibility = View.VISIBLE
                    return true
                }
            }
            else
            {
                PermissionManager.getInstance().requestStoragePermissions(this@AddAutoConversationActivity, "", 0)
            }
        }
        else if (request)
        {
            PermissionManager.getInstance().requestRecordAudioPermission(this@AddAutoConversationActivity, "", 5014)
        }

        return false
    }

    /**
     * To stop audio recording
     *
     * @param send is true if media needs to be sent
     */

    private fun stopRecording(send: Boolean)
    {
        // Stops the current recorder and reads its path before deciding whether to keep the file.
        audioRecorder?.stopRecording()
        val path = audioRecorder?.filePath

        if (send)
        {
            val recorder = audioRecorder
            // A zero duration sends nothing and deletes the file. A duration of 75 is formatted as
            // "1:15", and 5 as "0:05".
            if (recorder != null && recorder.durationSeconds > 0L)
            {
                val audioTime = String.format(Locale.getDefault(), "%d:%02d", recorder.durationSeconds / 60, recorder.durationSeconds % 60)
                sendMedia(recorder.fileName!!, null, MediaType.AUDIO, audioTime)
            }
            else
            {
                ImageLoader.deleteImage(path, "${contact?.id}", ImageType.MEDIA)
            }
        }
        else
        {
            // Discarding without sending removes the file only when a contact exists.
            if (contact != null)
            {
                ImageLoader.deleteImage(path, "${contact?.id}", ImageType.MEDIA)
            }
        }

        // The visualizer is hidden in every case.
        rlAudioVisualizerContainer!!.visibility = View.GONE

    }

    /**
     * Keep group members by id, then set up the conversation list.
     *
     * @param entities group members list
     */

    private fun populateGroupMembers(entities: List<GroupMemberEntity>?)
    {
        // Runs on the UI thread. Each member is stored under its id, and the list is set up on
        // every emission, even when entities is null.
        runOnUiThread {
            if (entities != null)
            {
                var count = 10
                val memberNames = StringBuilder()

                for (entity: GroupMemberEntity in entities)
                {
                    groupMembers?.put(entity.id, entity)

                    if (count > 0)
                    {
                        memberNames.append(entity.name)
                                .append(", ")
                        count--
                    }
                }
            }

            setupConversationList()
        }
    }

    /**
     * Process result from media picker activity.
     *
     * @param data
     * data from activity
     */

    private fun handleMediaResult(data: Intent?)
    {
        if (data == null)
        {
            return
        }

        try
        {
            // Reads the picked file name, caption and type from the picker result. A missing or
            // wrong type makes the cast throw and the result is dropped, and a missing name saves
            // nothing.
            val path = data.getStringExtra("IMAGE_NAME")
            val caption = data.getStringExtra("IMAGE_CAPTION")
            val mediaType = data.getSerializableExtra("IMAGE_TYPE") as MediaType
            if (path != null)
            {
                sendMedia(path, caption, mediaType, null)
            }
        }
        catch (e: Exception)
        {
            //Do Nothing
        }

    }

    /**
     * Launch media picker.
     */

    private fun launchMediaPicker(canCheckPermission: Boolean)
    {
        // With storage permission it opens the picker with the contact folder bundle. Otherwise it
        // asks with code 5002, whose callback returns here with canCheckPermission false.
        if (PermissionManager.getInstance().hasStoragePermissions(applicationContext))
        {
            val bundle = buildSubDirBundle()
            bundle.putInt("INTENT_TYPE", 1003)
            ActivityLauncher.openMediaPicker(this, bundle)
        }
        else if (canCheckPermission)
        {
            PermissionManager.getInstance().requestStoragePermissions(this@AddAutoConversationActivity, "Permission Required", 5002)
        }
    }

    /**
     * Show a dialog for conversation options.
     *
     * @param entity
     * to read data
     */

    private fun showConversationDialog(entity: ConversationEntity)
    {
        // Operation 1 carries the entity, and the chosen member arrives in onMemberSelected.
        val dialog = GroupMembersDialog.create(1, entity, true, this)
        dialog.show(supportFragmentManager, GroupMembersDialog::class.java.simpleName)
    }

    /**
     * Save entity and scroll listing if needed.
     *
     * @param entity
     * to save
     */

    private fun saveAndScroll(entity: AutoConversationEntity)
    {
        try
        {
            // Marks the coming load to announce and scroll to the new last row. An outgoing
            // message queues the index it will take, the current size: with 4 rows that is 4.
            scrollPending = true
            if (entity.kind === OUTGOING)
            {
                addPendingPosition(conversations?.size ?: 0)
            }

            saveEntity(entity)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

    }

    /**
     * Show overflow menu
     *
     * @param view
     * as anchor
     */

    private fun showOverflowMenu(view: View)
    {
        // The popup is built by hand so icons can be forced on in light mode and submenu icons
        // hidden in dark mode.
        val menuBuilder = MenuBuilder(this)
        val inflater = MenuInflater(this)
        inflater.inflate(R.menu.menu_conversation_overflow, menuBuilder)

        val optionsMenu = MenuPopupHelper(this, menuBuilder, view)

        if (SettingsManager.getInstance().isDarkMode)
        {
            UiUtils.hideSubMenuIcons(applicationContext, menuBuilder)
        }
        else
        {
            optionsMenu.setForceShowIcon(true)
        }

        val item = menuBuilder.findItem(R.id.optRepeat)
        // Null counts as enabled here, so the item is checked unless repeat is explicitly false.
        item.isChecked = SettingsManager.getInstance().repeatEnabled != false

        try
        {
            val advancedItem = menuBuilder.findItem(R.id.optAdvanced)
            // The advanced item's title is coloured red across its whole length; errors are only
            // logged.
            val spannableString = SpannableString(getString(R.string.get_it_free))
            spannableString.setSpan(ForegroundColorSpan(Color.RED), 0, spannableString.length, 0)
            advancedItem.title = spannableString
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }


        menuBuilder.setCallback(object : MenuBuilder.Callback
        {
            override fun onMenuItemSelected(menu: MenuBuilder, menuItem: MenuItem): Boolean
            {
                when (menuItem.itemId)
                {
                    R.id.optAdvanced ->
                    {
                        openAdvancedReply()
                        return true
                    }
                    R.id.optRepeat ->
                    {
                        // Toggles by storing true only when the current value is false, so true
                        // and null both become false.
                        SettingsManager.getInstance().setRepeatEnabled(applicationContext, SettingsManager.getInstance().repeatEnabled == false)
                        return true
                    }
                }

                return false
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })

        optionsMenu.show()
    }

    /**
     * Save a new or old conversation.
     *
     * @param entity
     * the entity to save
     */

    private fun saveEntity(entity: AutoConversationEntity)
    {
        // Only writes; the list changes when the observed query emits.
        AutoConversationDao.save(applicationContext, entity)
    }

    /**
     * Open editor for contact.
     *
     * @param contact
     * the contact to edit
     */

    private fun openContactEditor(contact: ContactEntity?)
    {
        // A null contact opens nothing. The group flag picks the editor, both editors receive the
        // contact, and their result comes back with code 6005.
        if (contact != null)
        {
            var intent: Intent? = null

            if (!contact.isGroup)
            {
                intent = Intent(this, AddContactActivity::class.java)
                intent.putExtra("CONTACT", contact)
            }
            else
            {
                intent = Intent(this, AddGroupActivity::class.java)
                intent.putExtra("CONTACT", contact)
            }

            startActivityForResult(intent, 6005)
        }
    }

    /**
     * Add a position that needs updating.
     */

    private fun addPendingPosition(position: Int)
    {
        // New entities start as SENT, so a position is queued only when the settings use another
        // status. The lock guards the list and the flag together.
        if (SettingsManager.getInstance().conversationStatus != DeliveryStatus.SENT)
        {
            synchronized(pendingPositions) {
                pendingPositions.add(position)
                updatePending = true
            }
        }
    }

    /**
     * Open edit page for an edit conversation to edit.
     *
     * @param conversation
     * the conversation to edit
     */

    private fun openEditConversation(conversation: AutoConversationEntity)
    {
        // The editor gets the entity id and the contact. For an incoming group message it also
        // receives the sender looked up by senderId, left out when no member matches. Its result
        // returns with code 6011.
        val intent = Intent(this, EditConversationActivity::class.java)
        intent.putExtra("CONVERSATION_ID", conversation.id)
        intent.putExtra("CONTACT", contact)

        if (contact != null && contact!!.isGroup)
        {
            intent.putExtra("IS_GROUP", true)

            if (conversation.kind === INCOMING)
            {
                var member: GroupMemberEntity? = null

                try
                {
                    if (groupMembers != null)
                        member = groupMembers!![conversation.senderId]
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }

                if (member != null)
                    intent.putExtra("GROUP_MEMBER", member)
            }
        }

        intent.putExtra("IS_AUTO_CONVERSATION", true)
        startActivityForResult(intent, 6011)
    }

    /**
     * Send a text as auto conversation.
     *
     * @param text
     * the text to send
     * @param fromMe
     * if it came from me
     */

    private fun sendText(text: String, fromMe: Boolean)
    {
        // Creates the list if missing, so markSameSender and saveAndScroll can read its size.
        if (conversations == null)
        {
            conversations = ArrayList()
        }

        autoScroll = true
        val entity = newEntity()
        entity.text = text
        entity.date = Date(System.currentTimeMillis())
        entity.kind = if (fromMe) OUTGOING else INCOMING

        // A text that is not from me, in a group or without a contact, waits for a sender choice.
        // Otherwise it gets sender -1 and grouping, and is saved with scroll handling.
        if (!fromMe && (contact == null || contact!!.isGroup))
        {
            //choose from user or member
            val dialog = GroupMembersDialog.create(1, entity, true, this@AddAutoConversationActivity)
            dialog.show(supportFragmentManager, GroupMembersDialog::class.java.simpleName)
        }
        else
        {
            entity.senderId = -1L
            markSameSender(entity)
            saveAndScroll(entity)
        }
    }

    /**
     * Send media as auto conversation.
     *
     * @param path
     * to the media
     * @param text
     * caption of the media
     * @param mediaType
     * the media type
     * @param time
     * time of the media.
     */

    private fun sendMedia(path: String, text: String?, mediaType: MediaType, time: String?)
    {
        autoScroll = true
        val entity = newEntity()
        // The message type comes from the picker's media type. Audio carries its m:ss duration,
        // and picked media carry a caption and no duration.
        entity.messageType = ConversationEntity.MessageType.fromMediaType(mediaType)
        entity.mediaPath = path
        entity.text = text
        entity.duration = time
        entity.date = Date(System.currentTimeMillis())

        // Groups choose the sender in the dialog; one-to-one media are saved as incoming.
        if (contact == null || contact!!.isGroup)
            showEditDialog(entity)
        else
        {
            entity.kind = INCOMING
            saveAndScroll(entity)
        }
    }

    /**
     * Save the conversation for the member picked in the dialog.
     *
     * @param operation
     * dialog operation
     * @param member
     * the picked member, id -1 for outgoing
     * @param extra
     * the conversation to save
     */

    override fun onMemberSelected(operation: Int, member: GroupMemberEntity?, extra: ConversationEntity?)
    {
        if (extra != null)
        {
            // Turns the dialog's conversation back into an auto entity. Member id -1 makes it
            // outgoing, and any other member makes it incoming from that member; no member means
            // nothing is saved. It is saved without setting scrollPending, so with autoScroll set
            // the next load redraws all rows and scrolls to the end.
            val autoEntity = AutoConversationEntity(extra)

            if (member != null)
            {
                if (member.id == -1L)
                {
                    autoEntity.kind = OUTGOING
                }
                else
                {
                    autoEntity.kind = INCOMING
                    autoEntity.senderId = member.id
                }

                markSameSender(autoEntity)

                autoScroll = true
                saveEntity(autoEntity)
            }
        }
    }

    /**
     * Show a dialog for editing conversations.
     *
     * @param entity
     * to read data
     */

    private fun showEditDialog(entity: AutoConversationEntity)
    {
        // Same dialog and operation as for text, so media saves for groups also finish in
        // onMemberSelected.
        val dialog = GroupMembersDialog.create(1, entity, true, this@AddAutoConversationActivity)
        dialog.show(supportFragmentManager, GroupMembersDialog::class.java.simpleName)
    }

    /**
     * Handle text submitted in the input dialog.
     *
     * @param requestCode
     * dialog request code
     * @param text
     * entered text
     * @param extra
     * the entity being edited, if any
     */

    override fun onSubmitted(requestCode: Int, text: String, extra: Any?)
    {
        // Empty text is ignored. An entity in extra gets the new text; otherwise a DATE row with
        // no date is created, and its text serves as the label.
        if (TextUtils.isEmpty(text))
        {
            return
        }

        val editEntity: AutoConversationEntity
        if (extra is AutoConversationEntity)
        {
            editEntity = extra
            editEntity.text = text
        }
        else
        {
            editEntity = newEntity()
            editEntity.kind = DATE
            editEntity.date = null
            editEntity.text = text
        }

        // Id 0 marks an unsaved entity, which is saved with scroll handling; a stored one is
        // rewritten through saveAll with a one-item list.
        if (editEntity.id == 0L)
        {
            autoScroll = true
            saveAndScroll(editEntity)
        }
        else
        {
            val editConversations = ArrayList<AutoConversationEntity>()
            editConversations.add(editEntity)
            AutoConversationDao.saveAll(applicationContext, editConversations)
        }
    }

    /**
     * Handle user selection from dialog.
     *
     * @param operation
     * selected option
     */

    override fun onSelected(operation: Int)
    {
    }

    /**
     * Handle tutorial cancel.
     *
     * @param view
     * activated
     */

    override fun onTargetCancel(view: View)
    {

    }

    /**
     * Handle user click on tutorial view.
     *
     * @param view
     * activated
     */

    override fun onTargetClick(view: View)
    {

    }

    /**
     * Handle user long click on tutorial view.
     *
     * @param view
     * activated
     */

    override fun onTargetLongClick(view: View)
    {

    }

    /**
     * Handle user click on tutorial am outer circle.
     *
     * @param view
     * activated
     */

    override fun onOuterCircleClick(view: View)
    {

    }

    /**
     * Open the pro app's store page when the advanced auto reply dialog is confirmed.
     */

    override fun onConfirm(requestCode: Int, resultCode: Int)
    {
        // Only the positive button of dialog 216 counts: the click is tracked, then the store page
        // opens.
        if (requestCode == 216 && resultCode == BaseDialogFragment.BUTTON_POSITIVE)
        {
            AnalyticsTracker.getInstance().sendProUpgradeAnalytics(AnalyticsTracker.AnalyticsAction.CLICK)
            AppInstallHelper.openMarketPage(applicationContext, "com.tellavio.fakechat.fakenger.pro")
        }
    }

    /**
     * Reload data finishes.
     */

    private fun onReloadDone()
    {

    }

    /**
     * Handle permission denied.
     *
     * @param alwaysDeny
     * true if never ask again is checked.
     */

    private fun onPermissionDenied(alwaysDeny: Boolean)
    {

    }

    companion object
}
