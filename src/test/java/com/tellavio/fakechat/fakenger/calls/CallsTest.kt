/*
 * Tests the call features under Robolectric. These are scheduling an incoming call from the chat
 * menu and the alarm it sets, and the incoming and outgoing CallActivity screens with ringing,
 * timer and camera. They also cover the schedule list with its long-press cancel and the video
 * library that assigns a clip to a contact. settle() and now() let queued Room writes and LiveData
 * deliveries finish before each assertion. scheduleFromChat() drives the chat's popup menu and
 * VideoCallScheduleDialog the way a user would.
 */
package com.tellavio.fakechat.fakenger.calls

import com.tellavio.fakechat.fakenger.newContact
import com.tellavio.fakechat.fakenger.afterQueuedWrites
import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.VideoView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.CallActivity
import com.tellavio.fakechat.fakenger.ConversationActivity
import com.tellavio.fakechat.fakenger.FullScreenVideoActivity
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.startFor
import com.tellavio.fakechat.fakenger.ReceiveCallScheduleListActivity
import com.tellavio.fakechat.fakenger.VideoCallLibraryActivity
import com.tellavio.fakechat.fakenger.dialogs.MessageDialog
import com.tellavio.fakechat.fakenger.dialogs.VideoCallScheduleDialog
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import com.tellavio.fakechat.fakenger.service.CallReceiveService
import com.tellavio.fakechat.fakenger.utils.ImageLoader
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the AlarmManager shadow anew.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    /** Waits for the queued writes, then lets Room's LiveData deliver until [done]. */
    private fun settle(done: () -> Boolean = { true }) {
        afterQueuedWrites {}
        // Polls at most 300 times, idling the main looper and sleeping 10 ms whenever the check
        // fails, about three seconds in all. The sleeps give work off the main thread time to
        // finish, and the final assert fails the test if done() never holds.
        repeat(300) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done())
    }

    private fun <T> LiveData<T>.now(): T? {
        var value: T? = null
        // Returns the first non-null value the observer receives; a LiveData that only ever gives
        // null fails settle's assertion.
        observeForever { value = it }
        settle { value != null }
        return value
    }

    private fun schedulesOf(contact: ContactEntity) =
        AppDatabase2.CallScheduler.getSchedules(context).now()!!.filter { it.contactId == contact.id }

    private fun openChat(contact: ContactEntity) = startFor<ConversationActivity>(contact)

    /** Picks [option] from the chat's menu and answers the schedule dialog with [choice]. */
    private fun scheduleFromChat(chat: ConversationActivity, option: Int, choice: Int) {
        chat.findViewById<View>(R.id.ibMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the item found by id, standing in for a tap
        // on it.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(option))
        settle()
        val dialog = chat.supportFragmentManager.findFragmentByTag("VideoCallScheduleDialog") as VideoCallScheduleDialog
        dialog.requireView().findViewById<RadioButton>(choice).isChecked = true
        dialog.requireView().findViewById<View>(R.id.tvOk).performClick()
        settle()
    }

    @Test
    fun chatSchedulesIncomingCallWithAlarmOrRingsAtOnce() {
        val contact = newContact("Cara")
        val chat = openChat(contact)
        // rbCallAfter on the video option stores one VIDEO schedule and an alarm at its
        // scheduledTime, about 600000 ms (ten minutes) from now, within 5 s. The alarm's
        // PendingIntent carries the contact id, the schedule code and both call flags.
        scheduleFromChat(chat, R.id.optReceiveVideoCall, R.id.rbCallAfter)
        val schedule = schedulesOf(contact).single()
        assertEquals(ReceiveCallEntity.CallType.VIDEO, schedule.callType)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(schedule.scheduledTime, alarm.triggerAtTime)
        assertEquals(600000.0, (alarm.triggerAtTime - System.currentTimeMillis()).toDouble(), 5000.0)
        val call = shadowOf(alarm.operation).savedIntent
        assertEquals(contact.id, call.getLongExtra("CONTACT_ID", -1))
        assertEquals(schedule.scheduleCode, call.getIntExtra("SCHEDULE_CODE", -1))
        assertTrue(call.getBooleanExtra("IS_INCOMMING_CALL", false) && call.getBooleanExtra("IS_VIDEO_CALL", false))

        // rbCallNow starts an incoming audio CallActivity at once and adds no schedule, so the
        // count stays at one.
        scheduleFromChat(chat, R.id.optReceiveCall, R.id.rbCallNow)
        val now = shadowOf(chat).nextStartedActivity
        assertEquals(CallActivity::class.java.name, now.component?.className)
        assertTrue(now.getBooleanExtra("IS_INCOMMING_CALL", false) && !now.getBooleanExtra("IS_VIDEO_CALL", true))
        assertEquals(1, schedulesOf(contact).size)
    }

    @Test
    fun incomingCallShowsCallerRingsAndTimesAfterAccept() {
        val contact = newContact("Dan")
        // Schedule code 70 is the same value passed as SCHEDULE_CODE below. Once the incoming
        // screen shows the caller, that schedule is gone.
        AppDatabase2.scheduleCall(context, ReceiveCallEntity().apply { refContactId = contact.id; scheduleCode = 70; callDate = 1 })
        settle()
        // A bind to CallReceiveService is answered with the service's real binder, so the
        // activity's bind succeeds and its connection can be counted.
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, CallReceiveService::class.java),
            Robolectric.buildService(CallReceiveService::class.java).create().get().onBind(Intent()))
        val call = Robolectric.buildActivity(CallActivity::class.java, Intent(context, CallActivity::class.java)
            .putExtra("CONTACT_ID", contact.id).putExtra("IS_INCOMMING_CALL", true).putExtra("SCHEDULE_CODE", 70)).setup().get()
        settle { call.findViewById<TextView>(R.id.tvCallerName).text == "Dan" }
        assertTrue(schedulesOf(contact).isEmpty())
        assertEquals(1, shadowOf(context).boundServiceConnections.size)

        // Accepting the call unbinds the ringing service.
        call.findViewById<View>(R.id.rlAcceptCall).performClick()
        assertEquals(1, shadowOf(context).unboundServiceConnections.size)
        // The timer shows minutes and seconds under an hour, e.g. "01:02" after 62 s, and adds an
        // hour field beyond that, e.g. "01:01:02" an hour later. The regexes leave the last
        // seconds digit free.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62))
        assertTrue(Regex("01:0\\d").matches(call.findViewById<TextView>(R.id.tvCallTime).text))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        assertTrue(Regex("01:0\\d:\\d\\d").matches(call.findViewById<TextView>(R.id.tvCallTime).text))
        call.findViewById<View>(R.id.ibEndCall).performClick()
        assertTrue(call.isFinishing)
    }

    @Test
    fun ringingFollowsRingerModeAndStopsOnUnbind() {
        // In vibrate mode the service vibrates as soon as it is created, and onUnbind stops it.
        context.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        val service = Robolectric.buildService(CallReceiveService::class.java).create().get()
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        service.onUnbind(Intent())
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun outgoingVideoCallPlaysContactVideoWithCameraAndToggles() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val contact = newContact("Gus")
        val call = Robolectric.buildActivity(CallActivity::class.java, Intent(context, CallActivity::class.java)
            .putExtra("CONTACT_ID", contact.id).putExtra("IS_VIDEO_CALL", true).putExtra("VIDEO_URI", "/sdcard/clip.mp4")).setup().get()
        // The contact's video is still hidden at 3.9 s and showing by 4.1 s, replacing the profile
        // picture, with the timer starting from "00:00".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertEquals(View.GONE, call.findViewById<VideoView>(R.id.vvReceiverVideo).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("00:00", call.findViewById<TextView>(R.id.tvCallTime).text)
        assertEquals(View.VISIBLE, call.findViewById<VideoView>(R.id.vvReceiverVideo).visibility)
        assertEquals(View.GONE, call.findViewById<View>(R.id.rlProfilePicContainer).visibility)
        // With camera and audio granted, the camera preview and the switch button are shown.
        val camera = call.findViewById<com.otaliastudios.cameraview.CameraView>(R.id.cameraView)
        assertEquals(View.VISIBLE, camera.visibility)
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.ivSwitchCamera).visibility)
        // Tapping the mic container turns the cbCallMic checkbox on.
        call.findViewById<View>(R.id.rlMicContainer).performClick()
        assertTrue(call.findViewById<CheckBox>(R.id.cbCallMic).isChecked)
    }

    @Test
    fun scheduleListShowsPendingCallsAndLongPressCancelsThem() {
        val contact = newContact("Eve")
        scheduleFromChat(openChat(contact), R.id.optReceiveCall, R.id.rbCallAfter)
        val list = Robolectric.buildActivity(ReceiveCallScheduleListActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.rvCallSchedule)
        settle { rows.childCount > 0 }
        // The row is chosen by its name, not its position. Its label must read as an incoming
        // audio call, and tvCallScheduled is hidden while a schedule exists.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvName).text == "Eve" }
        assertEquals(context.getString(R.string.incoming_audio_call), row.findViewById<TextView>(R.id.tvCall).text)
        assertEquals(View.GONE, list.findViewById<View>(R.id.tvCallScheduled).visibility)

        row.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The long-press menu opens in a window of its own, so the test takes the newest root view
        // from WindowManagerGlobal's private mViews list and searches it for the ListView.
        val roots = ReflectionHelpers.getField<List<View>>(
            ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews")
        val menu = findList(roots.last())!!
        // Item 0 cancels the call: both the schedule row and its alarm are removed.
        menu.performItemClick(null, 0, 0)
        settle { schedulesOf(contact).isEmpty() }
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /**
     * Depth-first search that returns the first ListView found in the view tree, or null.
     */
    private fun findList(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findList(group.getChildAt(it)) } }

    @Test
    fun videoLibraryAddsSelectsPreviewsAndDeletesVideos() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val contact = newContact("Fay")
        val library = startFor<VideoCallLibraryActivity>(contact)
        // Opening the library shows a tutorial MessageDialog first, and its positive button is
        // pressed to get past it.
        val tutorial = library.supportFragmentManager.findFragmentByTag("MessageDialog") as MessageDialog
        tutorial.requireView().findViewById<View>(R.id.tvPositive).performClick()

        // Inserting into MediaStore yields a content URI whose _data column gives a file path.
        // Metadata and a 64x48 frame are registered for that path so the library can read the
        // clip.
        val picked = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4") })!!
        val clip = context.contentResolver.query(picked, arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        for ((key, value) in mapOf(18 to "64", 19 to "48", 9 to "0")) ShadowMediaMetadataRetriever.addMetadata(clip, key, value)
        ShadowMediaMetadataRetriever.addFrame(clip, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        // The library button starts an intent that wraps ACTION_PICK in EXTRA_INTENT, and its
        // result is fed back with the picked URI.
        library.findViewById<View>(R.id.ibVideoLibrary).performClick()
        val pick = shadowOf(library).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, (pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.action)
        shadowOf(library).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        val rows = library.findViewById<RecyclerView>(R.id.rvVideos)
        settle { rows.childCount > 0 && shadowOf(library).resultIntent != null }
        // The picked clip becomes the contact's video. The result holds its entity with the file
        // path as URI, a thumbnail file is written, and the contact's videoCallLibraryId points to
        // it.
        val video = shadowOf(library).resultIntent.getParcelableExtra<VideoCallLibraryEntity>("VIDEO_ENTITY")!!
        assertEquals(clip, video.getVideoUri())
        assertTrue(File(ImageLoader.getFilePath(video.getThumbUrl(), null, ImageLoader.FileCategory.ImageType.VIDEO_THUMB, false)!!).exists())
        assertEquals(video.getVideoLibraryId(), AppDatabase2.getContact(context, contact.id).now()?.videoCallLibraryId)
        // The contact's video is painted in the theme's selected colour.
        assertEquals(library.getColor(R.color.video_library_item_selected), (rows.getChildAt(0).background as ColorDrawable).color)

        // Play opens FullScreenVideoActivity with the clip's path as VIDEO_URI.
        rows.getChildAt(0).findViewById<View>(R.id.ibPlay).performClick()
        val preview = shadowOf(library).nextStartedActivity
        assertEquals(FullScreenVideoActivity::class.java.name, preview.component?.className)
        assertEquals(clip, preview.getStringExtra("VIDEO_URI"))

        // Deleting the selected video through the alert shrinks the list by one and resets the
        // contact's videoCallLibraryId to -1. It also clears VIDEO_ENTITY from the result.
        val count = rows.adapter!!.itemCount
        rows.getChildAt(0).findViewById<View>(R.id.ibDelete).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(-1).performClick()
        settle { rows.adapter!!.itemCount == count - 1 }
        assertEquals(-1L, AppDatabase2.getContact(context, contact.id).now()?.videoCallLibraryId)
        assertNull(shadowOf(library).resultIntent.getParcelableExtra<VideoCallLibraryEntity>("VIDEO_ENTITY"))
    }

    @Test
    fun videoLibraryKeepsAVideoWhoseProviderGivesNoPath() {
        val library = startFor<VideoCallLibraryActivity>(newContact("Gus"))
        // A content URI with no file path behind it is kept as the URI string itself.
        val picked = Uri.parse("content://videos.elsewhere/7")
        library.findViewById<View>(R.id.ibVideoLibrary).performClick()
        shadowOf(library).receiveResult(shadowOf(library).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        settle { shadowOf(library).resultIntent != null }
        assertEquals(picked.toString(), shadowOf(library).resultIntent.getParcelableExtra<VideoCallLibraryEntity>("VIDEO_ENTITY")!!.getVideoUri())
    }
}
