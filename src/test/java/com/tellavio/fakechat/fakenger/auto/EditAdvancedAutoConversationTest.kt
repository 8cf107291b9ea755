/*
 * Covers EditAdvancedAutoConversationActivity, the editor for one stored advanced reply. edit()
 * saves a reply with its trigger words for a fresh contact and reads it back to learn its id. It
 * then starts the editor with the extras CONTACT, CONVERSATION_ID, TRIGGER_WORDS_LIST and
 * IS_GROUP. Tests change trigger words, delays, the time trigger and the group sender through the
 * editor's dialogs, then press save or delete. They read the row back with stored().
 */
package com.tellavio.fakechat.fakenger.auto

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.EditAdvancedAutoConversationActivity
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.await
import com.tellavio.fakechat.fakenger.flush
import com.tellavio.fakechat.fakenger.newContact
import com.tellavio.fakechat.fakenger.row
import com.tellavio.fakechat.fakenger.dialogs.GroupMembersDialog
import com.tellavio.fakechat.fakenger.dialogs.TimePicker
import com.tellavio.fakechat.fakenger.dialogs.TimePickerDialog2
import com.tellavio.fakechat.fakenger.models.AdvancedAutoConversation
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2.ConversationRepository
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity.TriggerType
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationTriggerWordEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditAdvancedAutoConversationTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Stores a reply (with its words) for a new contact and opens the editor on it as the list does. */
    private fun edit(text: String, trigger: TriggerType, vararg words: String, group: Boolean = false): Pair<EditAdvancedAutoConversationActivity, ContactEntity> {
        // The name mixes text and trigger so that each call builds a contact with its own name.
        val contact = newContact("Eve$text$trigger", group)
        ConversationRepository.save(context, AdvancedAutoConversation().apply {
            advancedConversation = AdvancedAutoConversationEntity().also { it.contactId = contact.id; it.text = text; it.triggerType = trigger; it.kind = ConversationEntity.ConversationKind.INCOMING }
            triggerWords = words.map { AutoConversationTriggerWordEntity(text = it) }
        })
        flush()
        // The contact is new, so the saved reply is its only row, and its id can be read back for
        // CONVERSATION_ID.
        val stored = ConversationRepository.getConversations(contact.id, context).await()!!.single()
        val intent = Intent(context, EditAdvancedAutoConversationActivity::class.java).putExtra("CONTACT", contact)
            .putExtra("CONVERSATION_ID", stored.advancedConversation!!.id)
            .putParcelableArrayListExtra("TRIGGER_WORDS_LIST", ArrayList(stored.triggerWords!!)).putExtra("IS_GROUP", group)
        val activity = Robolectric.buildActivity(EditAdvancedAutoConversationActivity::class.java, intent).setup().get()
        flush()
        return activity to contact
    }

    /**
     * Returns null when the contact has no reply left; singleOrNull also gives null if more than
     * one row exists.
     */
    private fun stored(contact: ContactEntity) = ConversationRepository.getConversations(contact.id, context).await()!!.singleOrNull()

    /**
     * The delay container opens an AlertDialog whose custom area holds a NumberPicker as its first
     * child. The value is set directly and confirmed with the positive button. The main looper is
     * then idled so the choice reaches the activity.
     */
    private fun pickDelay(activity: EditAdvancedAutoConversationActivity, container: Int, seconds: Int) {
        activity.findViewById<View>(container).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as NumberPicker).value = seconds
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun editsWordTriggerAndDelays() {
        val (activity, contact) = edit("hello", TriggerType.WORD, "hi")
        val words = activity.findViewById<LinearLayout>(R.id.llTriggerWords)
        // Removes the only stored word "hi" before adding "yo" through AddTriggerWordDialog, whose
        // text field is etAppName.
        words.getChildAt(0).findViewById<View>(R.id.ivRemoveTriggerWord).performClick()
        activity.findViewById<View>(R.id.addTriggerWord).performClick()
        flush()
        val input = activity.supportFragmentManager.findFragmentByTag("AddTriggerWordDialog") as DialogFragment
        input.requireView().findViewById<EditText>(R.id.etAppName).setText("yo")
        input.requireView().findViewById<View>(R.id.tvOk).performClick()
        // The message delay is stored as endDelay and the typing delay as startDelay, so picking 7
        // and then 100 here is read back as 7 to 100.
        pickDelay(activity, R.id.rlMessageDelay, 7)
        pickDelay(activity, R.id.rlTypingDelay, 100)
        activity.findViewById<View>(R.id.ibSave).performClick()
        flush()
        val saved = stored(contact)!!
        assertEquals(TriggerType.WORD, saved.advancedConversation!!.triggerType)
        assertEquals(listOf("yo"), saved.triggerWords!!.map { it.text })
        assertEquals(7L to 100L, saved.advancedConversation!!.endDelay to saved.advancedConversation!!.startDelay)
    }

    @Test
    fun triggerWordsStopAtMaxWords() {
        // Starting one short of maxWords() means a single added word reaches the limit. If
        // maxWords() were 5, words w0 to w3 would be stored and the add button visible, and adding
        // "last" would hide it.
        val (activity, _) = edit("hello", TriggerType.WORD, *Array(AdvancedAutoConversationEntity.maxWords() - 1) { "w$it" })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.addTriggerWord).visibility)
        activity.findViewById<View>(R.id.addTriggerWord).performClick()
        flush()
        val input = activity.supportFragmentManager.findFragmentByTag("AddTriggerWordDialog") as DialogFragment
        input.requireView().findViewById<EditText>(R.id.etAppName).setText("last")
        input.requireView().findViewById<View>(R.id.tvOk).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.addTriggerWord).visibility)
    }

    @Test
    fun setsTimeTriggerWithSeconds() {
        val (activity, contact) = edit("wake up", TriggerType.UNDEFINED)
        activity.findViewById<RadioButton>(R.id.rbTriggerByTime).isChecked = true
        activity.findViewById<View>(R.id.rlTriggerTimeContainer).performClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog2
        val picker = dialog.findViewById<TimePicker>(R.id.timePicker)!!
        // 13:05:30 is stored as seconds since midnight, 13 * 3600 + 5 * 60 + 30 = 47130, with the
        // trigger type switched to TIME.
        picker.currentHour = 13; picker.currentMinute = 5; picker.setCurrentSecond(30)
        // The dialog's state is saved and restored before confirming, so the confirmed time is the
        // one that survives that round trip.
        dialog.onRestoreInstanceState(dialog.onSaveInstanceState())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.ibSave).performClick()
        flush()
        val saved = stored(contact)!!.advancedConversation!!
        assertEquals(TriggerType.TIME to 47130L, saved.triggerType to saved.scheduledTime)
    }

    @Test
    fun refusesEmptyTriggerWordAndTime() {
        // The reply has a word trigger but no words, so save is refused with empty_trigger_word.
        // Switched to the time trigger with no time set, it is refused with empty_trigger_time.
        val (activity, contact) = edit("hello", TriggerType.WORD)
        activity.findViewById<View>(R.id.ibSave).performClick()
        assertEquals(context.getString(R.string.empty_trigger_word), ShadowToast.getTextOfLatestToast())
        activity.findViewById<RadioButton>(R.id.rbTriggerByTime).isChecked = true
        activity.findViewById<View>(R.id.ibSave).performClick()
        assertEquals(context.getString(R.string.empty_trigger_time), ShadowToast.getTextOfLatestToast())
        flush()
        // Neither refusal finishes the editor or changes the stored trigger type.
        assertFalse(activity.isFinishing)
        assertEquals(TriggerType.WORD, stored(contact)!!.advancedConversation!!.triggerType)
    }

    @Test
    fun emptyTextIsDeletedOnSave() {
        val (activity, contact) = edit("bye", TriggerType.WORD, "ok")
        // Saving with empty text deletes the reply rather than storing an empty one.
        activity.findViewById<EditText>(R.id.etMessage).setText("")
        activity.findViewById<View>(R.id.ibSave).performClick()
        flush()
        assertNull(stored(contact))
    }

    @Test
    fun deleteAsksThenDeletes() {
        val (activity, contact) = edit("bye", TriggerType.WORD, "ok")
        // Delete removes the reply only after the alert's positive button is pressed.
        activity.findViewById<View>(R.id.ibDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flush()
        assertNull(stored(contact))
    }

    @Test
    fun groupReplyTakesThePickedMember() {
        val (activity, contact) = edit("hey", TriggerType.WORD, "hi", group = true)
        // The member is added after the editor opened, yet the dialog lists it, so members are
        // read when the dialog is shown.
        AppDatabase2.GroupMemberStore.insertGroupMember(context, GroupMemberEntity().also { it.name = "Zed"; it.groupId = contact.id })
        flush()
        activity.findViewById<View>(R.id.tvSelectedGroupMemberName).performClick()
        flush()
        val dialog = activity.supportFragmentManager.findFragmentByTag(GroupMembersDialog::class.java.simpleName) as DialogFragment
        dialog.requireView().findViewById<RecyclerView>(R.id.rvGroupMembers).row(0).performClick()
        assertEquals("Zed", activity.findViewById<TextView>(R.id.tvSelectedGroupMemberName).text.toString())
        activity.findViewById<View>(R.id.ibSave).performClick()
        flush()
        val member = AppDatabase2.GroupMemberStore.getGroupMembers(context, contact.id).await()!!.single()
        // The picked member's database id becomes the reply's senderId.
        assertEquals(member.id, stored(contact)!!.advancedConversation!!.senderId)
    }
}
