/*
 * Edits one stored advanced auto conversation: its message text, media, typing and message delays,
 * group sender and trigger, which is a list of trigger words or a time. onCreate reads the
 * contact, conversation id, trigger word list and group flags from the intent, then
 * loadConversation observes the entity and, once it arrives, attaches listeners, fills the views
 * and starts the tutorial chain, in that order. Edits stay in the views and in the fields
 * triggerCalendar, pendingImagePath, triggerWords and removedTriggerWords until saveConversation
 * writes them into the entity and passes the model to ConversationRepository, after deleting any
 * removed stored words. Back deletes an unsaved picked file, and delete removes the conversation
 * through the repository. Tutorial steps advance through showNextTutorial each time a tap target
 * is dismissed.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.ads.TapTargetTutorial
import com.tellavio.fakechat.fakenger.dialogs.AppNameInputDialog
import com.tellavio.fakechat.fakenger.dialogs.GroupMembersDialog
import com.tellavio.fakechat.fakenger.dialogs.ThemedDialogBuilder
import com.tellavio.fakechat.fakenger.dialogs.TimePickerDialog2
import com.tellavio.fakechat.fakenger.models.AdvancedAutoConversation
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2.ConversationRepository
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2.TriggerWordRepository
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity.TriggerType
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationTriggerWordEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.ConversationKind
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utils.ActivityLauncher
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.utils.UiUtils
import kotlinx.android.synthetic.main.activity_edit_conversation2.*
import java.io.File
import java.util.Calendar

/**
 * The activity is its own listener for clicks, both radio-button callbacks, both time picker
 * kinds, the group member dialog, the trigger word input dialog and the tap-target tutorial, so
 * every callback below shares the fields declared here.
 */
class EditAdvancedAutoConversationActivity : AdsActivity(), View.OnClickListener,
    TimePickerDialog.OnTimeSetListener, RadioGroup.OnCheckedChangeListener, GroupMembersDialog.MemberChangeListener,
    CompoundButton.OnCheckedChangeListener, AppNameInputDialog.InputListener,
    TimePickerDialog2.TimeSetListener, TapTargetTutorial.TapTargetListener {

    /**
     * The entity being edited. It is null until loadConversation's observer delivers it, so most
     * reads use safe calls and do nothing before then.
     */
    private var advancedConversation: AdvancedAutoConversationEntity? = null
    /**
     * Contact from the intent; it is used only when a contacts result arrives, to save group
     * members for it.
     */
    private var contact: ContactEntity? = null
    /**
     * Words shown as rows in llTriggerWords. They come from the intent, the list is created on the
     * first added word if absent, and it is handed to the saved model.
     */
    private var triggerWords: ArrayList<AutoConversationTriggerWordEntity>? = null
    /**
     * Holds the chosen trigger time in its hour, minute and second fields. It is seeded from the
     * stored scheduledTime and converted back to seconds on save.
     */
    private val triggerCalendar = Calendar.getInstance()
    /**
     * Read once from the intent; it enables the sender row and the group member chooser.
     */
    private var isGroup = false
    /**
     * When set, setupClickListeners hides the time container.
     */
    private var isAutoConversation = false
    /**
     * Sender shown for group conversations; on save an incoming message takes this member's id.
     */
    private var selectedGroupMember: GroupMemberEntity? = null
    /**
     * File name of a newly picked image or video that is not saved yet. A later pick or a back
     * press deletes it, and saving adopts it as mediaPath.
     */
    private var pendingImagePath: String? = null
    /**
     * Stored trigger words (id above zero) removed during this visit. They are deleted through
     * TriggerWordRepository on save.
     */
    private val removedTriggerWords = ArrayList<AutoConversationTriggerWordEntity>()
    /**
     * Each tutorial flag is true while its step has not been shown. onCreate sets it to the
     * negation of the stored preference.
     */
    private var showMessageDelayTutorial = false
    private var showTypingDelayTutorial = false
    private var showAddTextTutorial = false
    private var showTimeTutorial = false

    /**
     * Order matters: the tutorial flags are read first so that showNextTutorial, which runs after
     * the load, knows which steps remain. A missing CONVERSATION_ID leaves messageId at -1, which
     * shows a toast and finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_conversation2)
        showMessageDelayTutorial = !PreferenceStore.getInstance().isClassEnabled(
            applicationContext,
            "TUTORIAL_ADVANCED_AUTO_CONVERSATION_SET_MESSAGE_DELAY"
        )
        showTypingDelayTutorial = !PreferenceStore.getInstance().isClassEnabled(
            applicationContext,
            "TUTORIAL_ADVANCED_AUTO_CONVERSATION_SET_TYPING_DURATION"
        )
        showAddTextTutorial = !PreferenceStore.getInstance().isClassEnabled(
            applicationContext,
            "TUTORIAL_ADVANCED_AUTO_CONVERSATION_ADD_TEXT"
        )
        showTimeTutorial = !PreferenceStore.getInstance().isClassEnabled(
            applicationContext,
            "TUTORIAL_ADVANCED_AUTO_CONVERSATION_SET_TIME"
        )
        // -1 marks that no id was passed.
        var messageId: Long = -1
        val intent = intent
        if (intent != null) {
            if (intent.hasExtra("CONTACT")) {
                contact =
                    intent.getParcelableExtra<ContactEntity>("CONTACT")
            }
            if (intent.hasExtra("CONVERSATION_ID")) {
                messageId =
                    intent.getLongExtra("CONVERSATION_ID", -1L)
            }
            if (intent.hasExtra("TRIGGER_WORDS_LIST")) {
                triggerWords =
                    intent.getParcelableArrayListExtra<AutoConversationTriggerWordEntity>("TRIGGER_WORDS_LIST")
            }
            if (intent.hasExtra("IS_GROUP")) {
                isGroup = intent.getBooleanExtra("IS_GROUP", false)
            }
            if (intent.hasExtra("IS_AUTO_CONVERSATION")) {
                isAutoConversation =
                    intent.getBooleanExtra("IS_AUTO_CONVERSATION", false)
            }
            // GROUP_MEMBER is read only for groups, since isGroup was set from the intent just
            // above.
            if (isGroup && intent.hasExtra("GROUP_MEMBER")) {
                selectedGroupMember =
                    intent.getParcelableExtra<GroupMemberEntity>("GROUP_MEMBER")
            }
        }
        if (messageId == -1L) {
            Logger.showToast(applicationContext, "Cannot edit empty conversationEntity...")
            finish()
        }
        // The rest of the setup waits for the repository's observer in loadConversation.
        loadConversation(messageId)
    }

    /**
     * Switches the preview area by the stored message type. TEXT shows only the text box. IMAGE
     * and VIDEO show the media preview, plus the text box only when text exists. AUDIO shows the
     * favourite icon with the audio drawable, and FAVOURITE shows the icon with its layout image.
     * Any other type, or a null entity, changes nothing.
     */
    private fun updateMediaPreview() {
        val type = advancedConversation?.messageType
        if (type == MessageType.TEXT) {
            rlImagePreview.visibility = View.GONE
            rlMessageContainer.visibility = View.VISIBLE
        } else if (type == MessageType.IMAGE || type == MessageType.VIDEO) {
            rlImagePreview.visibility = View.VISIBLE
            if (!TextUtils.isEmpty(advancedConversation?.text)) {
                rlMessageContainer.visibility = View.VISIBLE
            } else {
                rlMessageContainer.visibility = View.GONE
            }
            loadImagePreview(advancedConversation?.mediaPath)
        } else if (type == MessageType.AUDIO) {
            ivFavourite.visibility = View.VISIBLE
            rlImagePreview.visibility = View.GONE
            rlMessageContainer.visibility = View.GONE
            ivFavourite.setImageResource(R.drawable.ic_action_audio)
        } else if (type == MessageType.FAVOURITE) {
            ivFavourite.visibility = View.VISIBLE
            rlImagePreview.visibility = View.GONE
            rlMessageContainer.visibility = View.GONE
        }
    }

    /**
     * Marks all four tutorial steps as pending again, both in memory and in the stored
     * preferences, so the overflow menu can replay the chain from its first step.
     */
    private fun resetTutorials() {
        showMessageDelayTutorial = true
        showTypingDelayTutorial = true
        showAddTextTutorial = true
        showTimeTutorial = true
        PreferenceStore.getInstance().setClassEnabled(
            applicationContext,
            "TUTORIAL_ADVANCED_AUTO_CONVERSATION_SET_MESSAGE_DELAY", false
        )
        PreferenceStore.getInstance().setClassEnabled(
            applicationContext,
            "TUTORIAL_ADVANCED_AUTO_CONVERSATION_SET_TYPING_DURATION", false
        )
        PreferenceStore.getInstance().setClassEnabled(
            applicationContext,
            "TUTORIAL_ADVANCED_AUTO_CONVERSATION_ADD_TEXT", false
        )
        PreferenceStore.getInstance().setClassEnabled(
            applicationContext,
            "TUTORIAL_ADVANCED_AUTO_CONVERSATION_SET_TIME", false
        )
    }

    /**
     * Wraps TapTargetTutorial with this activity as listener, so each dismissal reaches
     * onTargetClick, onTargetCancel or onOuterCircleClick and advances the chain. raduis defaults
     * to 30, and the time target uses 50.
     */
    private fun showTutorialTarget(title: String, view: View, raduis: Int = 30) {
        TapTargetTutorial.getInstance().showTutorial(this, view, title, "", true, false, true, raduis, this)
    }

    /**
     * Shows at most one pending tutorial per call, in the order message delay, typing delay, add
     * trigger word, trigger time. Each step clears its flag and stores its preference as true
     * before showing, so it is not offered again on a later visit. The last two run only while
     * their trigger button is checked; otherwise they stay pending until onCheckedChanged checks
     * that button and calls here again.
     */
    private fun showNextTutorial() {
        if (showMessageDelayTutorial) {
            showMessageDelayTutorial = false
            PreferenceStore.getInstance().setClassEnabled(
                applicationContext,
                "TUTORIAL_ADVANCED_AUTO_CONVERSATION_SET_MESSAGE_DELAY", true
            )
            val title = getString(R.string.tutorial_deletion_secs)
            showTutorialTarget(title, tvMessageDelay)
        } else if (showTypingDelayTutorial) {
            showTypingDelayTutorial = false
            PreferenceStore.getInstance().setClassEnabled(
                applicationContext,
                "TUTORIAL_ADVANCED_AUTO_CONVERSATION_SET_TYPING_DURATION", true
            )
            val title = getString(R.string.tutorial_set_typing_secs)
            showTutorialTarget(title, tvTypingDelay)
        } else {
            if (showAddTextTutorial && rbTriggerByWord.isChecked) {
                showAddTextTutorial = false
                PreferenceStore.getInstance().setClassEnabled(
                    applicationContext,
                    "TUTORIAL_ADVANCED_AUTO_CONVERSATION_ADD_TEXT", true
                )
                var title = getString(R.string.tutorial_add_trigger)
                // The "$1" placeholder in the string resource is filled with the maximum word
                // count.
                title = title.replace("$1", AdvancedAutoConversationEntity.maxWords().toString())
                showTutorialTarget(title, addTriggerWord)
                // Returns so the time tutorial cannot also show in the same call.
                return
            }
            if (showTimeTutorial && rbTriggerByTime.isChecked) {
                showTimeTutorial = false
                PreferenceStore.getInstance().setClassEnabled(
                    applicationContext,
                    "TUTORIAL_ADVANCED_AUTO_CONVERSATION_SET_TIME", true
                )
                val title = getString(R.string.tutorial_set_time_to_send_message)
                showTutorialTarget(title, tvTriggerTime, 50)
            }
        }
    }

    /**
     * Maps the media radio buttons to a type; with neither image nor video checked the result is
     * TEXT.
     */
    private fun selectedMessageType(): MessageType {
        var messageType = MessageType.TEXT
        if (rbImage.isChecked) {
            messageType = MessageType.IMAGE
        } else if (rbVideo.isChecked) {
            messageType = MessageType.VIDEO
        }
        return messageType
    }

    /**
     * SUB_DIR is the contact id (as in the list screen), so a picked file lands in the same folder that
     * loadImagePreview and ImageLoader.deleteMedia read from.
     */
    private fun mediaPickerArgs(): Bundle {
        val bundle = Bundle()
        bundle.putString("SUB_DIR", advancedConversation?.contactId.toString())
        return bundle
    }

    /**
     * Shows the selected member's name in the member's color; with no member the label keeps its
     * current state.
     */
    private fun updateGroupMemberView() {
        val member = selectedGroupMember
        if (member != null) {
            tvSelectedGroupMemberName.text = member.name
            tvSelectedGroupMemberName.setTextColor(member.color)
            tvSelectedGroupMemberName.visibility = View.VISIBLE
        }
    }

    /**
     * Opens the group member chooser for the loaded conversation. It cannot be dismissed with back
     * or outside taps, and the choice returns through onMemberSelected.
     */
    private fun showScheduleDialog() {
        val conversation = advancedConversation
        if (conversation != null) {
            val dlg = GroupMembersDialog.create(
                1, conversation,
                false, this
            )
            dlg.isCancelable = false
            dlg.show(this.supportFragmentManager, GroupMembersDialog::class.java.simpleName)
        }
    }

    /**
     * Lets the user pick a message delay from 1 to 100 seconds. The start value is parsed from the
     * label: "5 s" splits into "5" and "s", and the first part gives 5. Done writes the value back
     * in the same "N s" form that saveConversation parses into endDelay; cancel leaves the label
     * unchanged.
     */
    private fun showMessageDelayPicker() {
        val dlg = ThemedDialogBuilder(this)
        val numberPicker = NumberPicker(this)
        dlg.setTitle(R.string.dlg_message_delay)
        numberPicker.minValue = 1
        numberPicker.maxValue = 100
        numberPicker.value = tvMessageDelay.text.toString().split(" ").dropLastWhile { it.isEmpty() }
            .toTypedArray()[0].toInt()
        dlg.setView(numberPicker)
        dlg.setPositiveButton(R.string.done) { dialog, which ->
            tvMessageDelay.text = numberPicker.value.toString() + " s"
        }
        dlg.setNegativeButton(R.string.cancel, null)
        dlg.show()
    }

    /**
     * Same picker as the message delay, but for the typing duration label, which saveConversation
     * parses into startDelay.
     */
    private fun showTypingDelayPicker() {
        val dlg = ThemedDialogBuilder(this)
        val numberPicker = NumberPicker(this)
        dlg.setTitle(R.string.dlg_typing_duration)
        numberPicker.minValue = 1
        numberPicker.maxValue = 100
        numberPicker.value = tvTypingDelay.text.toString().split(" ").dropLastWhile { it.isEmpty() }
            .toTypedArray()[0].toInt()
        dlg.setView(numberPicker)
        dlg.setPositiveButton(R.string.done) { dialog, which -> tvTypingDelay.text = numberPicker.value.toString() + " s" }
        dlg.setNegativeButton(R.string.cancel, null)
        dlg.show()
    }

    /**
     * Starts the hour, minute and second picker at the current clock time, not at the stored
     * trigger time. The choice arrives in the four-argument onTimeSet.
     */
    private fun showTimePicker() {
        val mcurrentTime = Calendar.getInstance()
        val timePicker2 = TimePickerDialog2(
            this, this, mcurrentTime.get(Calendar.HOUR_OF_DAY),
            mcurrentTime.get(Calendar.MINUTE), mcurrentTime.get(Calendar.SECOND), true
        )
        timePicker2.show()
    }

    /**
     * Asks before deleting. Yes calls deleteConversation, which also closes the screen; no only
     * closes the dialog.
     */
    private fun showDeleteConfirm() {
        val dlg = ThemedDialogBuilder(this)
        dlg.setCancelable(true)
        dlg.setTitle(R.string.delete_conversation)
        dlg.setMessage(R.string.delete_conversation_desc)
        dlg.setPositiveButton(R.string.yes) { dialog, which -> deleteConversation() }
        dlg.setNegativeButton(R.string.no) { _, _ -> }
        dlg.show()
    }

    /**
     * Handles three results. The permission request reopens the media picker only when it
     * succeeded and storage permission is now held. Request 6003 passes a successful result to
     * handleImagePicked. Request 6016 saves the returned CONTACTS list as group members of the
     * intent's contact, and any exception while reading or saving is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PermissionManager.getRequestCode()) {
            if (resultCode == Activity.RESULT_OK && PermissionManager.getInstance().hasStoragePermissions(applicationContext)) {
                ActivityLauncher.openMediaPicker(this, mediaPickerArgs())
            }
        } else if (requestCode == 6003) {
            if (resultCode == Activity.RESULT_OK) {
                handleImagePicked(data)
            }
        } else if (requestCode == 6016) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    val ids = data.getParcelableArrayListExtra<ContactEntity>("CONTACTS")
                    if (ids != null) {
                        CommonUtils.saveGroupMembers(applicationContext, contact, ids)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * A picked file that was never saved is deleted from the contact's media folder before
     * leaving; the stored mediaPath is not touched.
     */
    override fun onBackPressed() {
        val imagePath = pendingImagePath
        if (imagePath != null) {
            ImageLoader.deleteImage(imagePath, advancedConversation?.contactId.toString(), ImageLoader.FileCategory.ImageType.MEDIA)
        }
        super.onBackPressed()
    }

    /**
     * All three dismissal callbacks advance the tutorial chain; a long click does nothing.
     */
    override fun onOuterCircleClick(view: View?) {
        showNextTutorial()
    }

    override fun onTargetCancel(view: View?) {
        showNextTutorial()
    }

    override fun onTargetClick(view: View?) {
        showNextTutorial()
    }

    override fun onTargetLongClick(view: View?) {}

    /**
     * Handles the six trigger buttons. Only a button becoming checked matters: b is false when
     * clearCheck unchecks the other group's button, so that nested call does nothing. Both
     * containers are hidden first, then word or time shows its own. Time, video and music pass
     * true, which clears rgTriggerType; word, image and audio pass false, which clears
     * rgTriggerType2. This leaves one trigger checked across both groups. The image, video, audio
     * and music buttons only show a toast, though saveConversation still stores their trigger
     * type.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
        if (b) {
            rlTriggerWordContainer.visibility = View.GONE
            rlTriggerTimeContainer.visibility = View.GONE
            if (compoundButton.id == R.id.rbTriggerByWord) {
                rlTriggerWordContainer.visibility = View.VISIBLE
                clearTriggerTypeChecks(false)
                // Checking word or time can reveal the tutorial step that was waiting for it.
                if (showAddTextTutorial) {
                    showNextTutorial()
                }
            } else if (compoundButton.id == R.id.rbTriggerByTime) {
                rlTriggerTimeContainer.visibility = View.VISIBLE
                clearTriggerTypeChecks(true)
                if (showTimeTutorial) {
                    showNextTutorial()
                }
            } else if (compoundButton.id == R.id.rbTriggerByImage) {
                clearTriggerTypeChecks(false)
                Logger.showToast(applicationContext, getString(R.string.completely_upcoming_feature))
            } else if (compoundButton.id == R.id.rbTriggerByVideo) {
                clearTriggerTypeChecks(true)
                Logger.showToast(applicationContext, getString(R.string.coming_in_this_version))
            } else if (compoundButton.id == R.id.rbTriggerByAudio) {
                clearTriggerTypeChecks(false)
                Logger.showToast(applicationContext, getString(R.string.coming_in_future_version))
            } else if (compoundButton.id == R.id.rbTriggerByMusic) {
                clearTriggerTypeChecks(true)
                Logger.showToast(applicationContext, getString(R.string.coming_in_next_version))
            }
        }
    }

    /**
     * Only the media type group is handled here; switching between image and video updates the
     * play button.
     */
    override fun onCheckedChanged(radioGroup: RadioGroup, i: Int) {
        if (radioGroup == rgMediaType) {
            updatePlayButton()
        }
    }

    /**
     * Platform time picker callback: it sets hour and minute and shows them with formatTime, while
     * seconds keep their earlier value.
     */
    override fun onTimeSet(timePicker: TimePicker, hourOfDay: Int, minute: Int) {
        triggerCalendar[Calendar.HOUR_OF_DAY] = hourOfDay
        triggerCalendar[Calendar.MINUTE] = minute
        tvTriggerTime.text = CommonUtils.formatTime(triggerCalendar.time)
    }

    /**
     * Callback of TimePickerDialog2 from showTimePicker. It sets all three fields, and the label
     * shows calendarToSeconds of the calendar through formatDuration, the same conversion
     * saveConversation stores as scheduledTime.
     */
    override fun onTimeSet(view: com.tellavio.fakechat.fakenger.dialogs.TimePicker?, hour: Int, minute: Int, second: Int) {
        triggerCalendar[Calendar.HOUR_OF_DAY] = hour
        triggerCalendar[Calendar.MINUTE] = minute
        triggerCalendar[Calendar.SECOND] = second
        tvTriggerTime.text = CommonUtils.formatDuration(CommonUtils.calendarToSeconds(triggerCalendar))
    }

    override fun onSelected(requestCode: Int) {}

    /**
     * Only submissions with triggerWordRequestCode are handled. The text becomes a new word
     * entity, added to the list (created on first use) and shown as a row; addTriggerWordView
     * hides the add button once the limit is reached.
     */
    override fun onSubmitted(requestCode: Int, text: String, extras: Any?) {
        if (requestCode == triggerWordRequestCode) {
            val triggerWordEntity = AutoConversationTriggerWordEntity()
            triggerWordEntity.text = text
            if (triggerWords == null) {
                triggerWords = ArrayList()
            }
            triggerWords?.add(triggerWordEntity)
            addTriggerWordView(triggerWordEntity)
        }
    }

    /**
     * Stores the chosen member and refreshes the label; a null member leaves the label showing the
     * previous name.
     */
    override fun onMemberSelected(
        mode: Int,
        member: GroupMemberEntity?,
        conversation: ConversationEntity?
    ) {
        selectedGroupMember = member
        updateGroupMemberView()
    }

    /**
     * Hides the keyboard first for every click, then dispatches by view id.
     */
    override fun onClick(view: View) {
        CommonUtils.hideKeyboard(this, view)
        when (view.id) {
            R.id.ibDelete -> showDeleteConfirm()
            R.id.ibBack -> onBackPressed()
            R.id.ibSave -> saveConversation()
            // The input dialog reports back through onSubmitted with triggerWordRequestCode.
            R.id.addTriggerWord -> {
                val dialog = AppNameInputDialog.newInstance(
                    triggerWordRequestCode,
                    getString(R.string.trigger_word),
                    "",
                    getString(R.string.trigger_word_hint),
                    false,
                    this
                )
                dialog.show(supportFragmentManager, "AddTriggerWordDialog")
            }
            R.id.ivRemoveTriggerWord -> {
                // The row view is kept in the button's plain tag, and the word entity under
                // R.id.trigger_word; addTriggerWordView sets both.
                val addTextViewToRemove = view.tag as View
                llTriggerWords.removeView(addTextViewToRemove)
                if (view.getTag(R.id.trigger_word) is AutoConversationTriggerWordEntity) {
                    val triggerWordEntity = view.getTag(R.id.trigger_word) as AutoConversationTriggerWordEntity
                    // Only words with an id above zero are queued for deletion on save. Others
                    // exist only in memory and are just dropped from the list.
                    if (triggerWordEntity.id > 0) {
                        removedTriggerWords.add(triggerWordEntity)
                    }
                    triggerWords?.remove(triggerWordEntity)
                }
                // Re-evaluates the add button: with fewer rows than maxWords it becomes visible
                // again.
                if (llTriggerWords.childCount >= AdvancedAutoConversationEntity.maxWords()) {
                    addTriggerWord.visibility = View.GONE
                } else {
                    addTriggerWord.visibility = View.VISIBLE
                }
            }
            R.id.ivImagePreview -> ActivityLauncher.openMediaPicker(this, mediaPickerArgs())
            R.id.ibMore -> showOverflowMenu(view)
            R.id.rlTriggerTimeContainer -> showTimePicker()
            // The member chooser opens only for groups.
            R.id.tvSelectedGroupMemberName -> if (isGroup) {
                showScheduleDialog()
            }
            R.id.rlMessageDelay -> showMessageDelayPicker()
            R.id.rlTypingDelay -> showTypingDelayPicker()
            else -> {}
        }
    }

    /**
     * Writes the screen into the entity and saves. The trigger type comes from whichever of the
     * six buttons is checked, or UNDEFINED if none. A WORD trigger needs at least one row, and a
     * TIME trigger needs a shown time; failing either shows a toast and returns without saving,
     * keeping the screen open. Then text, message type, play time, media path, delays and group
     * sender are written, removed words are deleted, the model is saved and the screen closes.
     */
    private fun saveConversation() {
        val model = AdvancedAutoConversation()
        model.advancedConversation = advancedConversation
        model.triggerWords = triggerWords
        // A TEXT message with empty text is not saved: deleteConversation deletes the stored conversation
        // and closes the screen.
        if (advancedConversation?.messageType == MessageType.TEXT) {
            if (TextUtils.isEmpty(etMessage.text.toString())) {
                deleteConversation()
                return
            }
        }
        if (rbTriggerByTime.isChecked) {
            advancedConversation?.triggerType = TriggerType.TIME
        } else if (rbTriggerByWord.isChecked) {
            advancedConversation?.triggerType = TriggerType.WORD
        } else if (rbTriggerByImage.isChecked) {
            advancedConversation?.triggerType = TriggerType.IMAGE
        } else if (rbTriggerByVideo.isChecked) {
            advancedConversation?.triggerType = TriggerType.VIDEO
        } else if (rbTriggerByMusic.isChecked) {
            advancedConversation?.triggerType = TriggerType.MUSIC
        } else if (rbTriggerByAudio.isChecked) {
            advancedConversation?.triggerType = TriggerType.AUDIO
        } else {
            advancedConversation?.triggerType = TriggerType.UNDEFINED
        }
        if (advancedConversation?.triggerType == TriggerType.WORD) {
            if (llTriggerWords.childCount <= 0) {
                Logger.showToast(applicationContext, getString(R.string.empty_trigger_word))
                return
            }
        } else if (advancedConversation?.triggerType == TriggerType.TIME) {
            if (TextUtils.isEmpty(tvTriggerTime.text)) {
                Logger.showToast(applicationContext, getString(R.string.empty_trigger_time))
                return
            } else {
                // Stores seconds from triggerCalendar, which populateViews seeded from the old
                // value or a picker callback has since updated.
                advancedConversation?.scheduledTime = CommonUtils.calendarToSeconds(triggerCalendar)
            }
        }
        advancedConversation?.text = etMessage.text.toString()
        // Music, audio and favourite have no media radio button, and selectedMessageType would turn them
        // into TEXT. They keep their stored type.
        if (advancedConversation?.messageType != MessageType.MUSIC &&
            advancedConversation?.messageType != MessageType.AUDIO &&
            advancedConversation?.messageType != MessageType.FAVOURITE
        ) {
            advancedConversation?.messageType = selectedMessageType()
        }
        // Play time is stored only for video.
        if (advancedConversation?.messageType == MessageType.VIDEO) {
            advancedConversation?.playTime = etPlayTime.text.toString()
        }
        if (advancedConversation?.messageType == MessageType.VIDEO ||
            advancedConversation?.messageType == MessageType.IMAGE
        ) {
            // A newly picked file replaces the stored one: the old file is deleted from the
            // contact's media folder before mediaPath points at the new name.
            if (pendingImagePath != null) {
                ImageLoader.deleteImage(advancedConversation?.mediaPath, advancedConversation?.contactId.toString(), ImageLoader.FileCategory.ImageType.MEDIA)
                advancedConversation?.mediaPath = pendingImagePath
            }
        }
        // Delay labels use the "N s" form, and the number before the first space is stored; for
        // example "12 s" gives 12.
        if (!TextUtils.isEmpty(tvMessageDelay.text)) {
            advancedConversation?.let {
                val str = tvMessageDelay.text.toString().split(" ").dropLastWhile { it.isEmpty() }
                    .toTypedArray()[0].toInt()
                it.endDelay = str.toLong()
            }
        }
        if (!TextUtils.isEmpty(tvTypingDelay.text)) {
            advancedConversation?.let {
                val str = tvTypingDelay.text.toString().split(" ").dropLastWhile { it.isEmpty() }
                    .toTypedArray()[0].toInt()
                it.startDelay = str.toLong()
            }
        }
        // In a group, an incoming message takes the selected member's id as sender, and without a
        // selected member the stored sender stays. Any other kind gets -1.
        if (isGroup) {
            if (advancedConversation?.kind == ConversationKind.INCOMING) {
                if (selectedGroupMember != null) {
                    advancedConversation?.senderId = selectedGroupMember!!.id
                }
            } else {
                advancedConversation?.senderId = -1
            }
        }
        // Passes the removed, already-stored words to TriggerWordRepository.deleteAll before the
        // conversation model is saved.
        if (!removedTriggerWords.isEmpty()) {
            TriggerWordRepository.deleteAll(applicationContext, removedTriggerWords)
        }
        ConversationRepository.save(applicationContext, model)
        finish()
    }

    /**
     * Deletes through the repository and closes the screen. The confirm dialog and a save with
     * empty text both use it.
     */
    private fun deleteConversation() {
        ConversationRepository.delete(applicationContext, advancedConversation)
        finish()
    }

    /**
     * Builds a popup from R.menu.out_going_options. Dark mode hides submenu icons; otherwise icons
     * are forced on. Only optShowTut is handled: it resets the tutorials and shows the first step
     * again. Any exception while building or showing the menu is ignored.
     */
    private fun showOverflowMenu(view: View) {
        try {
            val menu = MenuBuilder(this)
            val inflater = MenuInflater(this)
            inflater.inflate(R.menu.out_going_options, menu)
            val optionsMenu = MenuPopupHelper(this, menu, view)
            if (SettingsManager.getInstance().isDarkMode) {
                UiUtils.hideSubMenuIcons(applicationContext, menu)
            } else {
                optionsMenu.setForceShowIcon(true)
            }
            menu.setCallback(object : MenuBuilder.Callback {
                override fun onMenuItemSelected(menu: MenuBuilder, menuItem: MenuItem): Boolean {
                    when (menuItem.itemId) {
                        R.id.optShowTut -> {
                            resetTutorials()
                            showNextTutorial()
                            return true
                        }
                    }
                    return false
                }

                override fun onMenuModeChange(menu: MenuBuilder) {}
            })
            optionsMenu.show()
        } catch (e: Exception) {
        }
    }

    /**
     * Takes IMAGE_NAME from the result, previews it, and deletes the previous unsaved pick before
     * storing the new name, so at most one unsaved file is kept per visit. A result without a name
     * changes nothing.
     */
    private fun handleImagePicked(data: Intent?) {
        val imageName = data?.getStringExtra("IMAGE_NAME")
        if (imageName != null) {
            loadImagePreview(imageName)
            val previousPath = pendingImagePath
            if (previousPath != null) {
                ImageLoader.deleteImage(previousPath, advancedConversation?.contactId.toString(), ImageLoader.FileCategory.ImageType.MEDIA)
            }
            pendingImagePath = imageName
        }
    }

    private fun loadImagePreview(fileName: String?) {
        // The file name is resolved inside the contact's media folder. A path that
        // resolves but has no file shows the brush placeholder.
        var mediUri = ImageLoader.getFilePath(
            fileName, advancedConversation?.contactId.toString(), ImageLoader.FileCategory.ImageType.MEDIA,
            false
        )
        // An empty resolved path leaves the preview as it is.
        if (!TextUtils.isEmpty(mediUri)) {
            if (!ImageLoader.fileExists(mediUri)) {
                ivImagePreview?.setImageResource(R.drawable.ic_action_brush)
                return
            }
            try {
                val imageView = ivImagePreview
                if (imageView != null) {
                    val options = RequestOptions()
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.ic_action_brush)
                        .centerCrop()
                    Glide.with(imageView.context)
                        .load(File(mediUri))
                        .apply(options)
                        .into(imageView)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Fills the views from the loaded entity. Image and video make the preview clickable to pick a
     * new file and check their media button. Trigger words become rows, and the delays are shown
     * as "N s" labels, the form the pickers and saveConversation parse. It ends with
     * updateMediaPreview.
     */
    private fun populateViews() {
        if (TextUtils.isEmpty(advancedConversation?.text) == false) {
            etMessage.append(advancedConversation?.text)
        }

        if (advancedConversation?.messageType === MessageType.IMAGE) {
            ivImagePreview.setOnClickListener(this)
            rbImage.isChecked = true
        } else if (advancedConversation?.messageType === MessageType.VIDEO) {
            ivImagePreview.setOnClickListener(this)
            rbVideo.isChecked = true
        }
        if (advancedConversation?.scheduledTime != null) {
            tvTriggerTime.text =
                CommonUtils.formatDuration(advancedConversation?.scheduledTime ?: triggerCalendar.timeInMillis)
            // The stored time also seeds the picker's calendar, so a save without a new pick keeps it.
            val seconds = advancedConversation?.scheduledTime ?: 0L
            // For example, 3725 seconds gives 3725 / 3600 = 1 hour, 3725 % 3600 / 60 = 2 minutes
            // and 3725 % 60 = 5 seconds.
            triggerCalendar[Calendar.HOUR_OF_DAY] = (seconds / 3600).toInt()
            triggerCalendar[Calendar.MINUTE] = (seconds % 3600 / 60).toInt()
            triggerCalendar[Calendar.SECOND] = (seconds % 60).toInt()
        }
        // Posted to run after the current layout pass. For image or video it sets the play button
        // and shows the media container.
        ivImagePreview.post {
            if (advancedConversation?.messageType === MessageType.VIDEO || advancedConversation?.messageType === MessageType.IMAGE) {
                updatePlayButton()
                rlMediaContainer.visibility = View.VISIBLE
            }
        }
        // Attached after rbImage or rbVideo was checked above, so those checks do not call
        // updatePlayButton; the posted block does that instead.
        rgMediaType.setOnCheckedChangeListener(this)

        // setupClickListeners has already attached the trigger listeners, so checking one here runs
        // onCheckedChanged. That shows the matching container and clears the other radio group.
        if (advancedConversation?.triggerType == TriggerType.TIME) {
            rbTriggerByTime.isChecked = true
        } else if (advancedConversation?.triggerType == TriggerType.WORD) {
            rbTriggerByWord.isChecked = true
        } else if (advancedConversation?.triggerType == TriggerType.IMAGE) {
            rbTriggerByImage.isChecked = true
        } else if (advancedConversation?.triggerType == TriggerType.VIDEO) {
            rbTriggerByVideo.isChecked = true
        } else if (advancedConversation?.triggerType == TriggerType.MUSIC) {
            rbTriggerByMusic.isChecked = true
        } else if (advancedConversation?.triggerType == TriggerType.AUDIO) {
            rbTriggerByAudio.isChecked = true
        }

        if (triggerWords != null) {
            for (triggerWordEntity in triggerWords!!) {
                addTriggerWordView(triggerWordEntity)
            }
        }
        tvTypingDelay.text = "${advancedConversation?.startDelay} s"
        tvMessageDelay.text = "${advancedConversation?.endDelay} s"
        updateMediaPreview()
    }

    /**
     * The play button shows only while video is checked.
     */
    private fun updatePlayButton() {
        if (rbVideo.isChecked) {
            ibPlayVideo.visibility = View.VISIBLE
        } else {
            ibPlayVideo.visibility = View.GONE
        }
    }

    /**
     * Must run before populateViews, because the trigger listeners set here react to the checks
     * populateViews makes. It hides the time container for auto conversations and the sender row
     * for non-groups. A group with no member shows an empty name in black.
     */
    private fun setupClickListeners() {
        rlTriggerTimeContainer.setOnClickListener(this)
        rlMessageDelay.setOnClickListener(this)
        rlTypingDelay.setOnClickListener(this)
        ibDelete.setOnClickListener(this)
        ibBack.setOnClickListener(this)
        ibSave.setOnClickListener(this)
        addTriggerWord.setOnClickListener(this)
        tvSelectedGroupMemberName.setOnClickListener(this)
        ibMore.setOnClickListener(this)

        rbTriggerByWord.setOnCheckedChangeListener(this)
        rbTriggerByTime.setOnCheckedChangeListener(this)
        rbTriggerByImage.setOnCheckedChangeListener(this)
        rbTriggerByVideo.setOnCheckedChangeListener(this)
        rbTriggerByAudio.setOnCheckedChangeListener(this)
        rbTriggerByMusic.setOnCheckedChangeListener(this)

        if (isAutoConversation) {
            rlTimeContainer.visibility = View.GONE
        }

        if (!isGroup) {
            llMessageFromContainer.visibility = View.GONE
        } else {
            tvSelectedGroupMemberName.text = selectedGroupMember?.name
            tvSelectedGroupMemberName.setTextColor(selectedGroupMember?.color ?: Color.BLACK)
            tvSelectedGroupMemberName.visibility = View.VISIBLE
        }
    }

    /**
     * Observes the entity from the repository. A null value closes the screen. Otherwise the
     * entity is stored, and setup, filling and the first tutorial run on the UI thread in that
     * order, for each value delivered.
     */
    private fun loadConversation(id: Long) {
        ConversationRepository.load(id, applicationContext).observe(this,
            Observer<AdvancedAutoConversationEntity> { conversation ->
                if (conversation == null) {
                    finish()
                    return@Observer
                }

                advancedConversation = conversation
                runOnUiThread {
                    setupClickListeners()
                    populateViews()
                    showNextTutorial()
                }
            })
    }

    // The trigger options are split across two radio groups; clear the one not holding the new choice.
    private fun clearTriggerTypeChecks(type2: Boolean) {
        if (type2) {
            rgTriggerType.clearCheck()
        } else {
            rgTriggerType2.clearCheck()
        }
    }

    /**
     * Inflates one row per word. The remove button keeps the row in its plain tag and the entity
     * under R.id.trigger_word, which the ivRemoveTriggerWord click reads. The add button hides
     * once the row count reaches maxWords. A null entity adds nothing.
     */
    private fun addTriggerWordView(triggerWordEntity: AutoConversationTriggerWordEntity?) {
        if (triggerWordEntity != null) {
            val addTextView = LayoutInflater.from(this).inflate(R.layout.item_add_text_view, null)
            val tvTriggerWord = addTextView.findViewById<TextView>(R.id.tvWord)
            val ibRemoveTriggerWord = addTextView.findViewById<ImageView>(R.id.ivRemoveTriggerWord)
            tvTriggerWord.text = triggerWordEntity.text
            ibRemoveTriggerWord.tag = addTextView
            ibRemoveTriggerWord.setTag(R.id.trigger_word, triggerWordEntity)
            ibRemoveTriggerWord.setOnClickListener(this)
            llTriggerWords.addView(addTextView)
            if (llTriggerWords.childCount >= AdvancedAutoConversationEntity.maxWords()) {
                addTriggerWord.visibility = View.GONE
            } else {
                addTriggerWord.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        /**
         * Request code given to the trigger word dialog and checked in onSubmitted.
         */
        private val triggerWordRequestCode = 203
    }
}
