/*
 * Exercises AddAutoConversationActivity and checks the rows AutoConversationDao returns for the
 * contact. One test builds a script from text, the favourite button, an image returned by
 * MediaPickerActivity and a held microphone. Others edit a row through EditConversationActivity,
 * delete one row or all rows, and pick the sender in a group. The last uses the overflow popup to
 * toggle repeat and to open the advanced-reply dialog. Views are driven by clicks and synthetic
 * touch events, and flush() runs before rows are read back.
 */
package com.tellavio.fakechat.fakenger.auto

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.AddAutoConversationActivity
import com.tellavio.fakechat.fakenger.EditConversationActivity
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.startFor
import com.tellavio.fakechat.fakenger.await
import com.tellavio.fakechat.fakenger.flush
import com.tellavio.fakechat.fakenger.newContact
import com.tellavio.fakechat.fakenger.row
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.dialogs.GroupMembersDialog
import com.tellavio.fakechat.fakenger.dialogs.MessageDialog
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2.AutoConversationDao
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.ConversationKind
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AutoConversationTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun open(contactName: String, group: Boolean = false): Pair<AddAutoConversationActivity, Long> {
        val contact = newContact(contactName, group)
        val activity = startFor<AddAutoConversationActivity>(contact)
        flush()
        return activity to contact.id
    }

    /**
     * Dispatches one synthetic event at (1, 1), using the current uptime as both down and event
     * time. Press and release are separate calls so that real time can pass between them.
     */
    private fun touch(view: View, action: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1f, 1f, 0))

    @Test
    fun scriptsTextThumbsUpMediaAndVoice() {
        val (activity, id) = open("Ann")
        activity.findViewById<EditText>(R.id.etMessage).setText("hello")
        activity.findViewById<View>(R.id.ibSendOutGoing).performClick()
        activity.findViewById<View>(R.id.btFavourite).performClick()
        // The attach button starts MediaPickerActivity for result. Handing back RESULT_OK with
        // IMAGE_NAME and IMAGE_TYPE adds the IMAGE row without running the picker.
        activity.findViewById<View>(R.id.btAttach).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaPickerActivity::class.java.name, picker.intent.component!!.className)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent()
            .putExtra("IMAGE_NAME", "pic.jpg").putExtra("IMAGE_TYPE", MediaPickerActivity.MediaType.IMAGE))
        val mic = activity.findViewById<View>(R.id.ibMic)
        // Down, a real 1100 ms sleep, then up records a voice line. The stored duration reads
        // "0:01", so a hold just over a second shows as one second.
        touch(mic, MotionEvent.ACTION_DOWN)
        Thread.sleep(1100)
        touch(mic, MotionEvent.ACTION_UP)
        flush()
        val rows = AutoConversationDao.getConversations(id, context).await()!!
        assertEquals(listOf(MessageType.TEXT, MessageType.FAVOURITE, MessageType.IMAGE, MessageType.AUDIO), rows.map { it.messageType })
        assertEquals("0:01", rows[3].duration)
        assertEquals(4, activity.findViewById<RecyclerView>(R.id.rvConversation).adapter!!.itemCount)
    }

    @Test
    fun editsDeletesAndDeletesAllRows() {
        val (activity, id) = open("Bob")
        for (text in listOf("one", "two", "three")) {
            activity.findViewById<EditText>(R.id.etMessage).setText(text)
            activity.findViewById<View>(R.id.ibSendOutGoing).performClick()
            flush()
        }
        val list = activity.findViewById<RecyclerView>(R.id.rvConversation)
        // Tapping a row opens EditConversationActivity with IS_AUTO_CONVERSATION set. The read
        // after saving shows that the edit lands in the auto-conversation rows.
        list.row(0).performClick()
        val edit = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EditConversationActivity::class.java.name, edit.intent.component!!.className)
        assertTrue(edit.intent.getBooleanExtra("IS_AUTO_CONVERSATION", false))
        // The editor is built from the very intent the list started, so it opens on the tapped
        // row; saving ends it with RESULT_OK.
        val editor = Robolectric.buildActivity(EditConversationActivity::class.java, edit.intent).setup().get()
        flush()
        editor.findViewById<EditText>(R.id.etMessage).setText("uno")
        editor.findViewById<View>(R.id.ibSave).performClick()
        flush()
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        // Robolectric does not pass results between activities, so the list is handed RESULT_OK by
        // hand. Only after that is the first row checked as "uno".
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, null)
        flush()
        assertEquals(listOf("uno", "two", "three"), AutoConversationDao.getConversations(id, context).await()!!.map { it.text })

        // Row 1 now holds "two"; removing it leaves "uno" and "three" in order.
        list.row(1).findViewById<View>(R.id.ibDeleteConversation).performClick()
        flush()
        assertEquals(listOf("uno", "three"), AutoConversationDao.getConversations(id, context).await()!!.map { it.text })
        // Delete-all waits for the positive button of the alert before clearing the contact's
        // rows.
        activity.findViewById<View>(R.id.ibDeleteAll).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flush()
        assertEquals(0, AutoConversationDao.getConversations(id, context).await()!!.size)
    }

    @Test
    fun groupMemberMeSendsOutgoing() {
        val (activity, id) = open("Team", group = true)
        activity.findViewById<EditText>(R.id.etMessage).setText("hi all")
        activity.findViewById<View>(R.id.ibSendOutGoing).performClick()
        flush()
        // For a group the send brings up GroupMembersDialog, found by its simple class name as
        // tag. Picking row 0 leaves a single OUTGOING row.
        val dialog = activity.supportFragmentManager.findFragmentByTag(GroupMembersDialog::class.java.simpleName) as DialogFragment
        dialog.requireView().findViewById<RecyclerView>(R.id.rvGroupMembers).row(0).performClick()
        flush()
        val row = AutoConversationDao.getConversations(id, context).await()!!.single()
        assertEquals(ConversationKind.OUTGOING, row.kind)
    }

    @Test
    fun overflowTogglesRepeatAndShowsAdvancedReplyDialog() {
        val (activity, _) = open("Cy")
        // repeatEnabled may be null. Comparing with != false counts null as on, so only an
        // explicit false reads as off.
        val before = SettingsManager.getInstance().repeatEnabled != false
        // Opens the overflow popup and invokes the MenuItemImpl with the given id, as a tap would.
        // The ListView is either a child with android.R.id.list or the popup's content itself.
        fun pick(itemId: Int) {
            activity.findViewById<View>(R.id.ibMore).performClick()
            val popup = shadowOf(context).latestPopupWindow
            val listView = popup.contentView.findViewById<ListView>(android.R.id.list) ?: popup.contentView as ListView
            val adapter = listView.adapter
            (0 until adapter.count).map { adapter.getItem(it) as MenuItemImpl }.single { it.itemId == itemId }.invoke()
            popup.dismiss()
            flush()
        }
        pick(R.id.optRepeat)
        // One pick of optRepeat flips the setting from whatever it was before.
        assertEquals(!before, SettingsManager.getInstance().repeatEnabled != false)
        pick(R.id.optAdvanced)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(MessageDialog::class.java.simpleName))
    }
}
