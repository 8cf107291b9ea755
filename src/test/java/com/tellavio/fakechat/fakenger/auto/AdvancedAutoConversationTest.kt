/*
 * Drives AdvancedAutoConversationActivity through its UI and checks what ConversationRepository
 * stores for the contact. The tests cover lines sent from the input, the favourite button, and a
 * word-triggered reply saved straight into the repository. They also cover opening the editor from
 * a row, deleting one row or all rows, and choosing the sender in a group chat. open() creates a
 * contact and starts the activity for it, and flush() follows each action before the rows are read
 * back with await().
 */
package com.tellavio.fakechat.fakenger.auto

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.AdvancedAutoConversationActivity
import com.tellavio.fakechat.fakenger.EditAdvancedAutoConversationActivity
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.startFor
import com.tellavio.fakechat.fakenger.await
import com.tellavio.fakechat.fakenger.flush
import com.tellavio.fakechat.fakenger.newContact
import com.tellavio.fakechat.fakenger.row
import com.tellavio.fakechat.fakenger.dialogs.GroupMembersDialog
import com.tellavio.fakechat.fakenger.models.AdvancedAutoConversation
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2.ConversationRepository
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity.TriggerType
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationTriggerWordEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.ConversationKind
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdvancedAutoConversationTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun open(contactName: String, group: Boolean = false): Pair<AdvancedAutoConversationActivity, Long> {
        val contact = newContact(contactName, group)
        val activity = startFor<AdvancedAutoConversationActivity>(contact)
        flush()
        return activity to contact.id
    }

    /**
     * Typing into etMessage and pressing the outgoing send button is how a scripted line is added;
     * flush() follows so the row exists before anything reads it.
     */
    private fun send(activity: AdvancedAutoConversationActivity, text: String) {
        activity.findViewById<EditText>(R.id.etMessage).setText(text)
        activity.findViewById<View>(R.id.ibSendOutGoing).performClick()
        flush()
    }

    @Test
    fun scriptsListsEditsAndDeletesAdvancedReplies() {
        val (activity, id) = open("Dee")
        send(activity, "one")
        activity.findViewById<View>(R.id.btFavourite).performClick()
        send(activity, "three")
        // Rows come back in the order the actions were taken, each one wrapping an
        // AdvancedAutoConversationEntity.
        val rows = ConversationRepository.getConversations(id, context).await()!!.map { it.advancedConversation!! }
        assertEquals(listOf(MessageType.TEXT, MessageType.FAVOURITE, MessageType.TEXT), rows.map { it.messageType })
        // A line sent with no edits gets a typing delay (startDelay) of 2 s. The row shows it as
        // "2 s" beside a message delay of "3 s".
        assertEquals(2L, rows[0].startDelay)
        val list = activity.findViewById<RecyclerView>(R.id.rvConversation)
        assertEquals("2 s", list.row(0).findViewById<TextView>(R.id.tvTypingDelay).text.toString())
        assertEquals("3 s", list.row(0).findViewById<TextView>(R.id.tvMessageDelay).text.toString())
        // A reply saved through the repository rather than the UI still reaches the open list as
        // row 3, showing its word trigger and the word "hey".
        ConversationRepository.save(context, AdvancedAutoConversation().apply {
            advancedConversation = AdvancedAutoConversationEntity().also { it.contactId = id; it.text = "four"; it.triggerType = TriggerType.WORD }
            triggerWords = listOf(AutoConversationTriggerWordEntity(text = "hey"))
        })
        flush()
        assertEquals(context.getString(R.string.trigger_type_word), list.row(3).findViewById<TextView>(R.id.tvTriggerType).text.toString())
        assertEquals(true, list.row(3).findViewById<TextView>(R.id.tvTriggerWords).text.contains("hey"))

        // Tapping a row starts the editor for result and passes the entity id as CONVERSATION_ID.
        list.row(0).performClick()
        val edit = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(EditAdvancedAutoConversationActivity::class.java.name, edit.component!!.className)
        assertEquals(rows[0].id, edit.getLongExtra("CONVERSATION_ID", -1))

        // Row 1 is the favourite, so deleting it leaves the two text lines and the
        // repository-saved reply in their order.
        list.row(1).findViewById<View>(R.id.ibDeleteConversation).performClick()
        flush()
        assertEquals(listOf("one", "three", "four"), ConversationRepository.getConversations(id, context).await()!!.map { it.advancedConversation!!.text })
        // Delete-all clears the script only after the alert's positive button is pressed.
        activity.findViewById<View>(R.id.ibDeleteAll).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flush()
        assertEquals(0, ConversationRepository.getConversations(id, context).await()!!.size)
    }

    @Test
    fun groupMemberMeSendsOutgoing() {
        // In a group the send opens GroupMembersDialog. Once row 0 is picked, exactly one row
        // exists, stored as OUTGOING with the same 2 s typing delay.
        val (activity, id) = open("Crew", group = true)
        send(activity, "hi crew")
        val dialog = activity.supportFragmentManager.findFragmentByTag(GroupMembersDialog::class.java.simpleName) as DialogFragment
        dialog.requireView().findViewById<RecyclerView>(R.id.rvGroupMembers).row(0).performClick()
        flush()
        val row = ConversationRepository.getConversations(id, context).await()!!.single().advancedConversation!!
        assertEquals(ConversationKind.OUTGOING, row.kind)
        assertEquals(2L, row.startDelay)
    }
}
