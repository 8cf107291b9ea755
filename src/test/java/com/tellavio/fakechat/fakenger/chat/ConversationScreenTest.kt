/*
 * Exercises the conversation screen under Robolectric: sending each message kind, opening the
 * screens reached from the header and menu, editing, liking and deleting a message, and opening
 * media full screen. Contacts and messages are inserted through the repository inside background.
 * settle joins the chat's background work with the main looper: it runs the started message
 * services, waits for queued writes, then lays out the list and polls until it shows the expected
 * rows. Row counts include the chat's header row, so a chat with one message shows 2.
 */
package com.tellavio.fakechat.fakenger.chat

import com.tellavio.fakechat.fakenger.afterQueuedWrites
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.AddAutoConversationActivity
import com.tellavio.fakechat.fakenger.AdvancedAutoConversationActivity
import com.tellavio.fakechat.fakenger.CallActivity
import com.tellavio.fakechat.fakenger.ConversationActivity
import com.tellavio.fakechat.fakenger.EditConversationActivity
import com.tellavio.fakechat.fakenger.FullScreenImageActivity
import com.tellavio.fakechat.fakenger.FullScreenVideoActivity
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.startFor
import com.tellavio.fakechat.fakenger.runStartedMessageServices
import com.tellavio.fakechat.fakenger.VideoCallLibraryActivity
import com.tellavio.fakechat.fakenger.room.db.DatabaseRepository
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.ConversationKind
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity
import com.tellavio.fakechat.fakenger.dialogs.LikeCountDialog
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.DeliveryStatus
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.UiUtils
import com.tellavio.fakechat.fakenger.views.AudioSeekBar
import android.widget.CheckBox
import com.tellavio.fakechat.fakenger.utils.ImageLoader.FileCategory.ImageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.FileOutputStream
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use asks DatabaseRepository for its instance again rather than keeping
     * one from construction.
     */
    private val repository get() = DatabaseRepository.getInstance(app)

    /** Runs [task] on AsyncTask's serial executor (where the app's writes queue) and waits for it. */
    private fun <T> background(task: () -> T): T = afterQueuedWrites(task)

    /** Runs the services the screens started (on a worker, as Android does), then waits until the chat shows [expected]. */
    private fun settle(chat: ConversationActivity, rows: Int, expected: List<String>? = null): RecyclerView {
        // Services run first, then an empty background task. That task only runs after the writes
        // those services queued ahead of it, so the database holds them before polling starts.
        runStartedMessageServices()
        background {}
        val list = chat.findViewById<RecyclerView>(R.id.rvConversation)
        // Up to 300 rounds of 10 ms, about 3 s, for the live query's result to reach the main
        // looper. The loop returns as soon as the row count and, when given, the visible texts
        // both match.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            // An explicit layout at 1080 by 4000 px creates the child views that texts reads;
            // without a real window the list might have no children to read.
            list.layout(0, 0, 1080, 4000)
            if (list.adapter!!.itemCount == rows && (expected == null || texts(list) == expected)) return list
            Thread.sleep(10)
        }
        // Reaching this point means the list never matched; the error reports what it showed last.
        throw AssertionError("chat shows ${list.adapter!!.itemCount} rows ${texts(list)}, not $rows $expected")
    }

    /**
     * Inserts a contact named Ada with status online and copies the generated id onto the entity,
     * since the chat and later inserts key on contact.id.
     */
    private fun contact(group: Boolean = false) = background {
        val entity = ContactEntity(name = "Ada", statusText = "online", isGroup = group)
        entity.id = repository.insertContact(entity)
        entity
    }

    /**
     * The id of the inserted row is written into conversationId, which stored and the edit
     * assertions look up.
     */
    private fun message(contact: ContactEntity, kind: ConversationKind, type: MessageType, text: String?) = background {
        val entity = ConversationEntity()
        entity.contactId = contact.id
        entity.kind = kind
        entity.messageType = type
        entity.text = text
        entity.date = Date(System.currentTimeMillis() + 1000)
        entity.time = entity.date
        entity.conversationId = repository.getDatabase().conversationDao().insert(entity)
        entity
    }

    /**
     * Scans the newest 1000 rows for the id; null means the row is gone, which the delete tests
     * assert.
     */
    private fun stored(id: Long) = background { repository.getDatabase().conversationDao().getRecent(1000) }
        .firstOrNull { it.conversationId == id }

    private fun open(contact: ContactEntity) = startFor<ConversationActivity>(contact)

    /**
     * Reads message texts from the laid-out children in screen order. Rows without tvMessage and
     * empty texts are skipped, so the header, favourite, image and audio rows drop out.
     */
    private fun texts(list: RecyclerView) = (0 until list.childCount).mapNotNull {
        list.getChildAt(it).findViewById<TextView?>(R.id.tvMessage)?.text?.toString()?.ifEmpty { null }
    }

    @Test
    fun chatShowsHeaderAndSendsEveryKindOfMessage() {
        val contact = contact()
        val chat = open(contact)
        assertEquals("Ada", chat.findViewById<TextView>(R.id.tvName).text.toString())
        // A fresh chat shows one row, the header.
        settle(chat, 1)

        val input = chat.findViewById<EditText>(R.id.etMessage)
        // Sending with the input empty starts no message service.
        chat.findViewById<View>(R.id.ibSendOutGoing).performClick()
        assertNull(shadowOf(app).peekNextStartedService())
        input.setText("Hello")
        chat.findViewById<View>(R.id.ibSendOutGoing).performClick()
        input.setText("Hi back")
        chat.findViewById<View>(R.id.ivIncoming).performClick()
        chat.findViewById<View>(R.id.btFavourite).performClick()

        chat.findViewById<View>(R.id.btAttach).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(MediaPickerActivity::class.java.name, pick.intent.component!!.className)
        // The picker's result is built by hand with the IMAGE_NAME and IMAGE_TYPE extras, naming
        // pic.png as an image.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("IMAGE_NAME", "pic.png")
            .putExtra("IMAGE_TYPE", MediaPickerActivity.MediaType.IMAGE))

        // The audio and storage permissions are granted before the mic is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val mic = chat.findViewById<View>(R.id.ibMic)
        // Holding the mic from ACTION_DOWN to ACTION_UP records one audio message; the press lasts
        // just over a second of wall-clock time.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        Thread.sleep(1100) // the recorder times the message by the wall clock
        mic.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0))

        // Six rows: header, Hello, Hi back, favourite, image and audio; only the two texts show in
        // tvMessage.
        settle(chat, 6, listOf("Hello", "Hi back"))
        // The kinds without text are checked in the database, since their rows have no text to
        // compare.
        val types = background { repository.getDatabase().conversationDao().getRecent(1000) }
            .filter { it.contactId == contact.id }.map { it.messageType }
        assertTrue(types.containsAll(listOf(MessageType.FAVOURITE, MessageType.IMAGE, MessageType.AUDIO)))
    }

    @Test
    fun chatStartsTheScreensThatTakeTheContact() {
        val contact = contact()
        val chat = open(contact)
        chat.findViewById<View>(R.id.ibCall).performClick()
        // The call button starts CallActivity directly, not for a result.
        assertEquals(CallActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)

        chat.findViewById<View>(R.id.ibMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // optReceiveCall / optReceiveVideoCall open the call-schedule dialog (calls.CallsTest covers them)
        val expected = mapOf(R.id.optVideoLibrary to VideoCallLibraryActivity::class.java,
            R.id.optAutoConversation to AddAutoConversationActivity::class.java,
            R.id.optAdvanced to AdvancedAutoConversationActivity::class.java)
        // Each menu item must start its screen with this contact, compared by id, in the CONTACT
        // extra.
        for ((item, screen) in expected) {
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            val started = shadowOf(chat).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            assertEquals(contact.id, started.getParcelableExtra<ContactEntity>("CONTACT")!!.id)
        }
    }

    @Test
    fun tappedMessageIsEditedThenDeleted() {
        val contact = contact()
        message(contact, ConversationKind.INCOMING, MessageType.TEXT, "Old")
        val chat = open(contact)
        // Two rows: the header and the inserted message, so child 1 is the message.
        var list = settle(chat, 2)
        list.getChildAt(1).performClick()
        val edit = shadowOf(chat).nextStartedActivity
        assertEquals(EditConversationActivity::class.java.name, edit.component!!.className)

        var editor = Robolectric.buildActivity(EditConversationActivity::class.java, edit).setup().get()
        editor.findViewById<EditText>(R.id.etMessage).setText("New")
        // The message is switched to outgoing with sent status, then the like dialog is opened.
        // Idling the looper lets its fragment transaction commit so the dialog can be found by
        // tag.
        editor.findViewById<View>(R.id.rbOutgoing).performClick()
        editor.findViewById<View>(R.id.rbSent).performClick()
        editor.findViewById<View>(R.id.rlEditLike).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val likes = editor.supportFragmentManager.findFragmentByTag(LikeCountDialog::class.java.simpleName)!!.requireView()
        likes.findViewById<CheckBox>(R.id.cbYouLiked).isChecked = true
        // Checking the liked box and confirming carries the like back to the editor before save.
        likes.findViewById<View>(R.id.tvOk).performClick()
        editor.findViewById<View>(R.id.ibSave).performClick()
        assertTrue(editor.isFinishing)
        list = settle(chat, 2, listOf("New"))
        // The editor's CONVERSATION extra gives the id of the row to read again.
        val saved = stored(edit.getParcelableExtra<ConversationEntity>("CONVERSATION")!!.conversationId)!!
        // All three edits are stored: kind OUTGOING, status SENT and likedByMe true.
        assertEquals(listOf(ConversationKind.OUTGOING, DeliveryStatus.SENT, true),
            listOf(saved.kind, saved.deliveryStatus, saved.likedByMe))

        list.getChildAt(1).performClick()
        editor = Robolectric.buildActivity(EditConversationActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // Delete asks for confirmation, given by the positive button of the latest alert dialog.
        editor.findViewById<View>(R.id.ibDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the header remains.
        settle(chat, 1)
    }

    @Test
    fun emptiedTextDeletesTheMessage() {
        val contact = contact()
        val message = message(contact, ConversationKind.INCOMING, MessageType.TEXT, "Old")
        // The editor is built directly with the CONTACT and CONVERSATION extras, without going
        // through the chat.
        val editor = Robolectric.buildActivity(EditConversationActivity::class.java, Intent()
            .putExtra("CONTACT", contact).putExtra("CONVERSATION", message as android.os.Parcelable)).setup().get()
        // Saving with the text emptied removes the row rather than storing an empty message.
        editor.findViewById<EditText>(R.id.etMessage).setText("")
        editor.findViewById<View>(R.id.ibSave).performClick()
        // The empty task waits for the delete queued by save before the row is looked up.
        background {}
        assertNull(stored(message.conversationId))
    }

    @Test
    fun mediaOpensFullScreen() {
        val contact = contact()
        val image = message(contact, ConversationKind.INCOMING, MessageType.IMAGE, null)
        background {
            // A 40 by 20 PNG is written where ImageLoader keeps this contact's media, and the row
            // is pointed at it by name, so the chat has an image to show and open.
            FileOutputStream(ImageLoader.getFilePath("pic.png", contact.id.toString(), ImageType.MEDIA, true)).use {
                Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            image.mediaPath = "pic.png"
            repository.updateConversation(image)
        }
        val chat = open(contact)
        val list = settle(chat, 2)
        // Tapping the image in the message row opens the full-screen viewer, which must not finish
        // when it starts.
        list.getChildAt(1).findViewById<View>(R.id.ivMedia).performClick()
        val full = shadowOf(chat).nextStartedActivity
        assertEquals(FullScreenImageActivity::class.java.name, full.component!!.className)
        assertFalse(Robolectric.buildActivity(FullScreenImageActivity::class.java, full).setup().get().isFinishing)

        val video = message(contact, ConversationKind.OUTGOING, MessageType.VIDEO, null)
        // videoUri is set after the insert, so only the entity handed to the player carries it.
        video.videoUri = "/sdcard/clip.mp4"
        val player = Robolectric.buildActivity(FullScreenVideoActivity::class.java, Intent()
            .putExtra("CONTACT", contact).putExtra("CONVERSATION", video as android.os.Parcelable)).setup().get()
        val view = shadowOf(player.findViewById<VideoView>(R.id.vvVideo))
        // A duration of 125000 ms is 125 s, or 2 min 5 s, which is expected in the stored row as
        // 02:05 once the player is prepared.
        view.setDuration(125000)
        view.onPreparedListener.onPrepared(null)
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, view.currentVideoState)
        // Seeking to 5000 of 125000 ms sets the elapsed-time label to UiUtils' format of 5000 ms.
        player.findViewById<AudioSeekBar>(R.id.seekVideo).seekBarUpdateListener!!.onSeekProgress(5000, 125000)
        assertEquals(UiUtils.formatElapsedTime(5000), player.findViewById<TextView>(R.id.tvPlayTime).text.toString())
        // Waits for the duration write queued by the player before the row is read again.
        background {}
        assertEquals("02:05", stored(video.conversationId)!!.duration)
    }
}
