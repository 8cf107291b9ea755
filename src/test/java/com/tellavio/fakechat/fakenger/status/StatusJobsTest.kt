/*
 * Robolectric tests drive the status editing screen, its contact picker, entries page and media
 * picker, and the status viewer against the app's real database, then check both table rows and
 * image files on disk. Data is seeded first: contact inserts a contact and polls until its id can
 * be read back, and statusOf writes a status, its entries and an 8x8 PNG per entry from a
 * background thread. Each test builds the activity only after seeding, waits until the seeded row
 * is laid out, and then clicks. Every wait goes through waitFor, which alternates queued writes
 * with main-looper idling. Dialogs are answered through confirm or their negative button.
 */
package com.tellavio.fakechat.fakenger.status

import com.tellavio.fakechat.fakenger.afterQueuedWrites
import com.tellavio.fakechat.fakenger.flush
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.tellavio.fakechat.fakenger.EditStatusActivity
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.StatusViewActivity
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.adapters.StatusPagerAdapter
import com.tellavio.fakechat.fakenger.fragments.StatusFragment
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.db.DatabaseRepository
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity
import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.views.SplitBorderLayout
import com.tellavio.fakechat.fakenger.views.StatusProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.fragments.StatusListFragment
import com.tellavio.fakechat.fakenger.fragments.StatusEntriesFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatusJobsTest {
    /**
     * The Robolectric application, shared by the repository, the permission grants and the string
     * lookups.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks getInstance again rather than keeping the instance from
     * construction.
     */
    private val repo get() = DatabaseRepository.getInstance(app)
    /**
     * The single image category used for writing and for checking status images, so both produce
     * the same paths.
     */
    private val status = ImageLoader.FileCategory.ImageType.STATUS

    /** The status tutorials count as seen, so no tutorial view outlives a test and lays itself out in the next one. */
    @Before
    fun tutorialsSeen() = listOf(StatusListFragment::class.java, StatusEntriesFragment::class.java)
        .forEach { PreferenceStore.getInstance().setClassEnabled(app, it.simpleName, true) }

    /** Runs queued writes, Room's reads and the main looper until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // 300 rounds with a 10 ms sleep give roughly three seconds plus the work done before the
        // test fails.
        repeat(300) {
            // Pending writes and the main looper both run before the check, so a write and the UI
            // update it posts are seen in the same round.
            afterQueuedWrites {}
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        // fail throws, so a caller never continues past a condition that never held.
        fail("timed out")
    }

    /**
     * Reads the first column of the first row and closes the cursor. It is meant for COUNT
     * queries, which always return exactly one row.
     */
    private fun count(sql: String) = repo.getDatabase().query(sql, null).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Runs the task on AsyncTask's executor and blocks for at most 10 seconds. get rethrows a
     * failure in the task, wrapped, and throws TimeoutException when time runs out.
     */
    private fun <T> background(task: () -> T): T = FutureTask(task).also { AsyncTask.execute(it) }.get(10, TimeUnit.SECONDS)

    /**
     * The insert gives no id here, so the id is looked up by name. With duplicate names, the first
     * row the query returns wins.
     */
    private fun contact(name: String): Long {
        AppDatabase2.insertContact(app, ContactEntity(name = name))
        var id = 0L
        // The also stores the id as a side effect, so the block is true only once a matching row
        // exists.
        waitFor { repo.getDatabase().query("SELECT d_id FROM contact_table WHERE name = ?", arrayOf(name)).use { c -> c.moveToFirst() && true.also { id = c.getLong(0) } } }
        return id
    }

    /** A contact's status with one image entry per name, each image written to the status's folder. */
    private fun statusOf(contactId: Long?, vararg images: String): Long = background {
        // The new status id names the image folder and links each entry, so it must exist before
        // any entry is written.
        val id = repo.insertStatus(StatusEntity(remoteId = contactId, createdAt = Date()))
        images.forEach {
            // Each entry's image is a blank 8x8 PNG. With no names, as in statusOf(null), only the
            // status row is written.
            File(ImageLoader.getFilePath(it, id.toString(), status, true)!!).outputStream().use { out ->
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            // The title is the file name and the body is "cap " plus that name, which the viewer
            // test later reads as the caption "cap a.png".
            repo.insertStatusEntry(StatusEntryEntity(remoteId = id, title = it, body = "cap $it",
                type = StatusEntryEntity.MessageType.IMAGE, createdAt = Date()))
        }
        id
    }

    /**
     * An exact 720x1280 measure and layout makes the RecyclerView bind and attach its rows. Only
     * the attached children are returned, so rows beyond 1280 px are missing.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Gives null while the status is not yet laid out, or when a row's tag is not a Status.
     */
    private fun row(list: RecyclerView, id: Long) = rows(list).firstOrNull { (it.tag as? Status)?.entity?.localId == id }

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun statusListAddsOpensDeletesAndClearsStatuses() {
        val ann = contact("Ann")
        val first = statusOf(ann, "a.png")
        val activity = Robolectric.buildActivity(EditStatusActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvStatus)
        waitFor { row(list, first) != null }

        // The button on page 0 adds a status for the contact picked in the dialog.
        activity.findViewById<View>(R.id.fabSupport).performClick()
        // Idling lets the picker dialog's fragment transaction run before the fragment list is
        // searched.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.fragments.last { it.javaClass.simpleName == "ContactPickerDialog" }
        val contacts = picker.requireView().findViewById<RecyclerView>(R.id.rvContact)
        waitFor { contacts.adapter!!.itemCount > 0 }
        // Picking Ann adds a second status titled Ann next to the seeded one, hence the wait for
        // two rows.
        rows(contacts).first { (it.tag as ContactEntity).id == ann }.performClick()
        waitFor { rows(list).count { (it.tag as Status).title == "Ann" } == 2 }

        // Tapping a status opens its entries on page 1.
        row(list, first)!!.performClick()
        val pager = activity.findViewById<ViewPager>(R.id.vpStatusViewPager)
        // Opening a status switches the pager from page 0 to page 1.
        assertEquals(1, pager.currentItem)
        assertEquals(first, ((pager.adapter as StatusPagerAdapter).getItem(1) as StatusFragment).statusId)

        // Deleting asks first, then removes the status.
        pager.currentItem = 0
        row(list, first)!!.findViewById<View>(R.id.ibDelete).performClick()
        confirm()
        // The id is a Long, so it goes into the SQL as a plain number.
        waitFor { count("SELECT COUNT(*) FROM status_table WHERE d_id = $first") == 0 }

        // Clear all asks, then removes every status and its images.
        val second = statusOf(ann, "b.png")
        activity.findViewById<View>(R.id.ibDeleteAll).performClick()
        confirm()
        waitFor { count("SELECT COUNT(*) FROM status_table") == 0 }
        // The image that statusOf wrote for the second status must be gone, not just its row.
        assertFalse(File(ImageLoader.getFilePath("b.png", second.toString(), status, false)!!).exists())
    }

    @Test
    fun entriesPageAddsCaptionedImageEditsViewCountAndDeletesEntry() {
        val id = statusOf(contact("Bob"), "a.png")
        val activity = Robolectric.buildActivity(EditStatusActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvStatus)
        waitFor { row(list, id) != null }
        // The entries page names the status's contact, for the latest status and for the one opened.
        val pages = activity.findViewById<ViewPager>(R.id.vpStatusViewPager).adapter as StatusPagerAdapter
        val header = (pages.getItem(1) as StatusFragment).requireView().findViewById<TextView>(R.id.tvName)
        // Before any click, the entries page already shows the latest status, here Bob's only one.
        // The same header is checked again after the status is opened.
        waitFor { header.text.toString() == "Bob (${app.getString(R.string.text_user)})" }
        row(list, id)!!.performClick()
        val entries = activity.findViewById<RecyclerView>(R.id.rvStatusEntry)
        waitFor { entries.adapter!!.itemCount == 1 }
        assertEquals("Bob (${app.getString(R.string.text_user)})", header.text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tvLastMessage).text.startsWith("1 "))
        assertEquals(1, activity.findViewById<SplitBorderLayout>(R.id.rlProfilePicContainer).totalSplits)

        // Adding an image asks for the camera and storage first; the picker opens once granted.
        val fab = activity.findViewById<View>(R.id.fabSupport)
        fab.performClick()
        // nextStartedActivityForResult removes the started activity from Robolectric's queue, so
        // the later call sees the picker instead.
        assertEquals(5009, shadowOf(activity).nextStartedActivityForResult.requestCode)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Write storage is granted too, although only camera and read storage were requested.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // 0 is PackageManager.PERMISSION_GRANTED for both requested permissions, which leads the
        // activity to start the media picker.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaPickerActivity::class.java.name, request.intent.component!!.className)

        // The picker: a gallery answers with an image, the user writes a caption and saves.
        val gallery = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "g"; name = "g.Pick" } }
        // A fake gallery registered for image GET_CONTENT lets the picker resolve its chooser
        // intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery)
        val picker = Robolectric.buildActivity(MediaPickerActivity::class.java, request.intent).setup().get()
        val source = File(app.cacheDir, "pick.png").apply {
            outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val chooser = shadowOf(picker).nextStartedActivityForResult
        // The gallery's answer is the 16x16 file written above, passed as a file URI.
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        picker.findViewById<EditText>(R.id.etCaption).setText("hello")
        // Saving waits until the crop view has produced a cropped image.
        waitFor { picker.findViewById<com.theartofdev.edmodo.cropper.CropImageView>(R.id.cropImageView).croppedImage != null }
        picker.findViewById<View>(R.id.tvSave).performClick()
        waitFor { picker.isFinishing }
        // The picker's result is handed back as the answer to the status activity's request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor { entries.adapter!!.itemCount == 2 }
        assertEquals(1, count("SELECT COUNT(*) FROM status_entries_table WHERE status_id = $id AND body = 'hello'"))

        // The view count: numbers only, at most 5 digits.
        rows(entries)[0].findViewById<View>(R.id.tvSeenCount).performClick()
        // When no EditText has android.R.id.edit, the dialog's whole view tree is searched.
        val input = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(android.R.id.edit)
            ?: findEditText((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)!!
        // Seven digits are typed and 12345 is stored: only the first five digits remain.
        input.setText("1234567")
        confirm()
        waitFor { count("SELECT COUNT(*) FROM status_entries_table WHERE viewCount = 12345") == 1 }

        // Deleting an entry asks first; its image goes too.
        val image = File(ImageLoader.getFilePath("a.png", id.toString(), status, false)!!)
        assertTrue(image.exists())
        // The row is chosen by the StatusEntryEntity tagged on its delete button.
        rows(entries).first { (it.findViewById<View>(R.id.ibDelete).tag as StatusEntryEntity).title == "a.png" }
            .findViewById<View>(R.id.ibDelete).performClick()
        confirm()
        // Both the row and the file on disk must disappear.
        waitFor { count("SELECT COUNT(*) FROM status_entries_table WHERE title = 'a.png'") == 0 && !image.exists() }
    }

    @Test
    fun entriesPageDeleteAllRemovesEntriesAndTheirFolder() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val id = statusOf(contact("Di"), "a.png", "b.png")
        val activity = Robolectric.buildActivity(EditStatusActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvStatus)
        waitFor { row(list, id) != null }
        row(list, id)!!.performClick()
        val entries = activity.findViewById<RecyclerView>(R.id.rvStatusEntry)
        waitFor { entries.adapter!!.itemCount == 2 }
        // The folder that holds this status's images, named by the status id.
        val folder = ImageLoader.getDirectory(status, id.toString())

        // Cancel keeps everything; Delete empties the page, the table and the folder.
        activity.findViewById<View>(R.id.ibDeleteAll).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Any write that the cancel might have queued runs before the rows are counted.
        afterQueuedWrites {}
        assertEquals(2, count("SELECT COUNT(*) FROM status_entries_table WHERE status_id = $id"))
        assertTrue(folder.exists())
        activity.findViewById<View>(R.id.ibDeleteAll).performClick()
        confirm()
        waitFor { entries.adapter!!.itemCount == 0 }
        assertEquals(0, count("SELECT COUNT(*) FROM status_entries_table WHERE status_id = $id"))
        assertFalse(folder.exists())
    }

    @Test
    fun entriesPageFollowsOnlyTheStatusOpenedLast() {
        val eve = contact("Eve")
        val older = statusOf(eve, "e1.png", "e2.png")
        val newer = statusOf(eve, "e3.png")
        val activity = Robolectric.buildActivity(EditStatusActivity::class.java).setup().get()
        val page = (activity.findViewById<ViewPager>(R.id.vpStatusViewPager).adapter as StatusPagerAdapter).getItem(1) as StatusFragment
        val list = activity.findViewById<RecyclerView>(R.id.rvStatus)
        // The entries page starts on the newest status, so both conditions are awaited before the
        // older one is opened.
        waitFor { page.statusId == newer && row(list, older) != null }
        row(list, older)!!.performClick()
        val entries = activity.findViewById<RecyclerView>(R.id.rvStatusEntry)
        waitFor { entries.adapter!!.itemCount == 2 }

        // A later change reloads the opened status alone, not the latest one shown before it.
        val shown = mutableListOf<Long?>()
        // Records which status the page holds each time the entries adapter reports a full change.
        entries.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { shown.add(page.statusId) }
        })
        background { repo.insertStatusEntry(StatusEntryEntity(remoteId = older, title = "e4.png", createdAt = Date())) }
        waitFor { shown.isNotEmpty() }
        flush()
        // Exactly one change, and for the older status. A reload of the newer status would add
        // another id to the list.
        assertEquals(listOf(older), shown)
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when there is
     * none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findEditText(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun viewerPlaysEachEntryMarksItSeenAndCloses() {
        val id = statusOf(contact("Cy"), "a.png", "b.png")
        // The viewer reads the status id, the viewed count and whether the status is the user's
        // own from these extras.
        val intent = Intent(app, StatusViewActivity::class.java).putExtra("STATUS_ID", id)
            .putExtra("STATUS_VIEWED_COUNT", 0).putExtra("IS_MY_STATUS", false)
        val viewer = Robolectric.buildActivity(StatusViewActivity::class.java, intent).setup().get()
        val bar = viewer.findViewById<StatusProgressView>(R.id.statusProgress)
        waitFor { bar.total == 2 }
        val canvas = Canvas(Bitmap.createBitmap(720, 10, Bitmap.Config.ARGB_8888))
        // Drawing advances the progress bar, so the bar is laid out at a fixed size before each
        // draw.
        bar.layout(0, 0, 720, 10)
        bar.draw(canvas)
        assertEquals("cap a.png", viewer.findViewById<TextView>(R.id.tvCaption).text.toString())
        assertEquals("Cy", viewer.findViewById<TextView>(R.id.tvName).text.toString())
        // The first entry is marked viewed as soon as it is shown.
        waitFor { count("SELECT COUNT(*) FROM status_entries_table WHERE title = 'a.png' AND viewed = 1") == 1 }

        // A tap goes to the next entry.
        val screen = viewer.findViewById<View>(R.id.rlImageTextContainer)
        val now = android.os.SystemClock.uptimeMillis()
        // A down and an up at the same time and point make a tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5f, 5f, 0))
        bar.draw(canvas)
        assertEquals("cap b.png", viewer.findViewById<TextView>(R.id.tvCaption).text.toString())

        // After the last entry the screen closes.
        repeat(200) { if (!viewer.isFinishing) bar.draw(canvas) }
        assertTrue(viewer.isFinishing)

        // A status with no entries closes at once.
        val empty = statusOf(null)
        // Only the status id is passed, without the other extras.
        val none = Robolectric.buildActivity(StatusViewActivity::class.java,
            Intent(app, StatusViewActivity::class.java).putExtra("STATUS_ID", empty)).setup().get()
        waitFor { none.isFinishing }
    }
}
