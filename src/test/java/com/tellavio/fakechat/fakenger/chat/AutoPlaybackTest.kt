/*
 * Drives the chat screen under Robolectric to check that scripted incoming replies play out over
 * time: a script built in the auto-conversation editor, a reply fired by trigger words in a sent
 * message, and a reply scheduled for a time of day. Each test saves or builds the replies, opens
 * the chat, then moves the main looper's clock forward with pass, which also runs the message
 * services the chat started. It reads the stored rows back with messages between passes, so the
 * length of each pass decides which stage of typing or delivery the test sees.
 */
package com.tellavio.fakechat.fakenger.chat

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tellavio.fakechat.fakenger.AddAutoConversationActivity
import com.tellavio.fakechat.fakenger.ConversationActivity
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.startFor
import com.tellavio.fakechat.fakenger.runStartedMessageServices
import com.tellavio.fakechat.fakenger.await
import com.tellavio.fakechat.fakenger.flush
import com.tellavio.fakechat.fakenger.newContact
import com.tellavio.fakechat.fakenger.models.AdvancedAutoConversation
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2.ConversationRepository
import com.tellavio.fakechat.fakenger.room.db.DatabaseRepository
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity.TriggerType
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationTriggerWordEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.ConversationKind
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AutoPlaybackTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(contact: ContactEntity): ConversationActivity {
        val chat = startFor<ConversationActivity>(contact)
        flush()
        return chat
    }

    /** Lets [seconds] pass on the chat's clock, then runs the message services the chat started. */
    private fun pass(seconds: Long) {
        // flush runs before the looper idles and again after the services run, so work queued on
        // either side of the clock step is settled before the caller asserts.
        flush()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        runStartedMessageServices()
        flush()
    }

    /**
     * Rows come back through an observed query. The list is reversed so the earliest message comes
     * first, as the assertions below expect. HEADER rows are dropped so an empty chat counts 0.
     */
    private fun messages(contact: ContactEntity) = DatabaseRepository.getInstance(app).observeConversations(contact.id)
        .await()!!.reversed().filter { it.kind != ConversationKind.HEADER }

    private fun status(chat: ConversationActivity) = chat.findViewById<TextView>(R.id.tvOnlineStatus).text.toString()

    /**
     * Stores one reply for the contact as an incoming entry dated now. typing becomes startDelay
     * and delay becomes endDelay, each word becomes its own trigger-word row, and time stays null
     * unless given.
     */
    private fun saveReply(contact: ContactEntity, text: String, trigger: TriggerType, typing: Long, delay: Long,
                          words: List<String> = emptyList(), time: Long? = null) {
        ConversationRepository.save(app, AdvancedAutoConversation().apply {
            advancedConversation = AdvancedAutoConversationEntity(startDelay = typing, endDelay = delay, text = text,
                scheduledTime = time, triggerType = trigger).also {
                it.contactId = contact.id
                it.kind = ConversationKind.INCOMING
                it.date = Date()
            }
            triggerWords = words.map { AutoConversationTriggerWordEntity(text = it) }
        })
        flush()
    }

    @Test
    fun scriptPlaysIntoTheChat() {
        val contact = newContact("Ingrid Solberg")
        val chat = open(contact)
        chat.findViewById<View>(R.id.ibMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Choosing the auto-conversation item starts the script editor for a result; that
        // request's intent is reused to build the editor, so the editor gets the extras the chat
        // sent.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.optAutoConversation))
        val request = shadowOf(chat).nextStartedActivityForResult
        val script = Robolectric.buildActivity(AddAutoConversationActivity::class.java, request.intent).setup().get()
        flush()
        script.findViewById<EditText>(R.id.etMessage).setText("Hey, are you awake?")
        script.findViewById<View>(R.id.ibSendOutGoing).performClick()
        // The favourite button between the two texts makes the middle step a FAVOURITE message, as
        // the type list asserted below shows.
        script.findViewById<View>(R.id.btFavourite).performClick()
        script.findViewById<EditText>(R.id.etMessage).setText("Call me when you land")
        script.findViewById<View>(R.id.ibSendOutGoing).performClick()
        flush()
        script.onBackPressed()
        // The first back press may leave the editor open; the second press only happens if it is
        // still open.
        if (!script.isFinishing) script.onBackPressed()
        // The editor's result code is handed to the chat by hand, with no data intent, because
        // Robolectric does not pass results between activities by itself.
        shadowOf(chat).receiveResult(request.intent, shadowOf(script).resultCode, null)

        // After 1 s the first step is still typing: the status line shows the typing text and
        // nothing is stored yet.
        pass(1)
        assertEquals(app.getString(R.string.typing), status(chat))
        assertEquals(0, messages(contact).size)
        // By 2 s in total the first text is stored.
        pass(1)
        assertEquals(listOf("Hey, are you awake?"), messages(contact).map { it.text })
        // By 7 s all three steps are stored in script order, all as incoming. The status line then
        // falls back to the contact's own status text, or to empty when it has none.
        pass(5)
        val played = messages(contact)
        assertEquals(listOf(MessageType.TEXT, MessageType.FAVOURITE, MessageType.TEXT), played.map { it.messageType })
        assertEquals("Call me when you land", played[2].text)
        assertEquals(setOf(ConversationKind.INCOMING), played.map { it.kind }.toSet())
        assertEquals(contact.statusText ?: "", status(chat))
    }

    @Test
    fun triggerWordGetsItsReplyAfterItsDelay() {
        val contact = newContact("Paz Ferreyra")
        // The reply has typing 3 s and delay 4 s. It is expected 7 s after the triggering message,
        // with the typing status already showing at 5 s.
        saveReply(contact, "Sure, noon at Cafe Rio", TriggerType.WORD, typing = 3, delay = 4, words = listOf("lunch", "noon"))
        val chat = open(contact)
        chat.findViewById<EditText>(R.id.etMessage).setText("Lunch at noon?")
        chat.findViewById<View>(R.id.ibSendOutGoing).performClick()

        // At 5 s only the sent message is stored, and the status already reads typing.
        pass(5)
        assertEquals(app.getString(R.string.typing), status(chat))
        assertEquals(listOf("Lunch at noon?"), messages(contact).map { it.text })
        // Two more seconds reach 7 s (3 + 4), when the reply lands as an incoming row after the
        // sent one.
        pass(2)
        val played = messages(contact)
        assertEquals(listOf("Lunch at noon?", "Sure, noon at Cafe Rio"), played.map { it.text })
        assertEquals(ConversationKind.INCOMING, played[1].kind)
    }

    @Test
    fun timeReplyComesAtItsTime() {
        val contact = newContact("Paz Morning")
        val chat = open(contact)
        // The chat reads the time of day from the wall clock, and plays on the looper's clock: the
        // reply is 59..60 s ahead when it is stored, so a slow start of the chat leaves it ahead.
        val time = Calendar.getInstance()
        time.timeInMillis = System.currentTimeMillis() + 60000
        saveReply(contact, "Good morning, sleepyhead!", TriggerType.TIME, typing = 3, delay = 3,
            time = CommonUtils.calendarToSeconds(time))

        // 30 s is about halfway to the stored time, so nothing has played yet.
        pass(30)
        assertEquals(0, messages(contact).size)
        // 61 s in total passes the 59..60 s offset, so the reply is stored.
        pass(31)
        assertEquals(listOf("Good morning, sleepyhead!"), messages(contact).map { it.text })
    }
}
