/*
 * Exercises the main screen and the info, settings and share screens under Robolectric by clicking
 * views, popup menu items and dialog buttons, then checking the intents they start, stored rows,
 * shared settings, toasts and analytics log lines. Every test starts from a database emptied by
 * clearDatabase. The SettingsManager and PreferenceStore singletons are not reset, so most tests
 * set the new-UI flag first. Data goes in and flush() is called before main() builds the activity,
 * so the first list load sees it. Asynchronous results are polled with waitFor, which interleaves
 * flush(), 50 ms of main-looper time and a short real sleep.
 */
package com.tellavio.fakechat.fakenger.main

import com.tellavio.fakechat.fakenger.await
import com.tellavio.fakechat.fakenger.flush
import com.tellavio.fakechat.fakenger.newContact
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.tellavio.fakechat.fakenger.AddContactActivity
import com.tellavio.fakechat.fakenger.AddGroupActivity
import com.tellavio.fakechat.fakenger.EditStatusActivity
import com.tellavio.fakechat.fakenger.FakengerApplication
import com.tellavio.fakechat.fakenger.InfoActivity
import com.tellavio.fakechat.fakenger.MainActivity
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.SettingsActivity
import com.tellavio.fakechat.fakenger.ShareActivity
import com.tellavio.fakechat.fakenger.StatusViewActivity
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.db.DatabaseRepository
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    /**
     * The Robolectric application, used by the helpers for preferences, files, popups and
     * permissions.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clearDatabase() {
        // Room's clearAllTables refuses to run on the main thread, so it goes to AsyncTask's
        // executor. The flush() after it makes each test start against empty tables.
        AsyncTask.execute { DatabaseRepository.getInstance(app).getDatabase().clearAllTables() }
        flush()
    }

    /**
     * Advances the paused main looper's clock by 50 ms and runs whatever falls due. Work posted
     * with a longer delay stays queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun waitFor(what: String, done: () -> Boolean) {
        // Polls at most 300 times. Each unmet round costs one flush(), 50 ms of looper time and 10
        // ms of real sleep, so the worst case is about 3 s real and 15 s simulated. done() is
        // checked once more afterwards, so a condition that turns false again still fails with the
        // message what.
        repeat(300) { if (!done()) { flush(); idle(); Thread.sleep(10) } }
        assertTrue(what, done())
    }

    /**
     * setup() drives the activity through create, start, resume and visible. The extra idle lets
     * work it posted on the way run before the test looks at views.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * findViewHolderForAdapterPosition stays null until that position is laid out and bound, so
     * this waits for it. Position 0 holds the stories strip and chats start at 1.
     */
    private fun row(main: Activity, position: Int): View {
        val list = main.findViewById<RecyclerView>(R.id.rvContact)
        waitFor("no row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The first cell of the nested stories list inside row 0. It is null until that inner list
     * binds, so callers wrap it in waitFor.
     */
    private fun firstStory(main: Activity): View? =
        row(main, 0).findViewById<RecyclerView>(R.id.rvStories).findViewHolderForAdapterPosition(0)?.itemView

    /**
     * Reads the popup Robolectric last recorded and finds the list position whose MenuItem carries
     * the id. first throws if the menu lacks it. The click passes no view and id 0.
     */
    private fun clickPopupItem(id: Int) {
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }
        list.performItemClick(null, position, 0)
        idle()
    }

    /**
     * Pops the next queued start, so two calls in a row return different intents. It returns null
     * once the queue is empty.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Nullable cast, so an absent tag yields null for assertNull instead of throwing.
     */
    private fun dialog(activity: MainActivity, tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun analyticsCount() = ShadowLog.getLogsForTag("FirebaseAnalytics").size

    /**
     * First launch uses the old UI with a pre-aged rating record. It expects four pages, the
     * rating prompt and the changelog, whose close enables the contact tutorial. A second launch
     * in the new UI has one page and no changelog.
     */
    @Test
    fun startsWithDefaultsPagesChangelogOnceThenTutorialAndRatingPrompt() {
        // Confirms the test runs inside the app's own Application class, so its startup code has
        // run.
        assertTrue(app is FakengerApplication)
        assertNotNull(PreferenceStore.getInstance().getSettings())
        SettingsManager.getInstance().setNewUi(false)
        // Nine launches and a first launch 6 × 86,400,000 = 518,400,000 ms ago give the rater its
        // stored history before the activity starts.
        app.getSharedPreferences("app_rater", 0).edit().putInt("LAUNCHES", 9)
            .putLong("FIRST_LAUNCH", System.currentTimeMillis() - 6 * 86_400_000L).commit()
        val first = main()
        assertEquals(4, first.findViewById<ViewPager>(R.id.vpMainViewPager).adapter!!.count)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.tlIndicator).visibility)

        // single fails if no AlertDialog or more than one is showing, so the rating prompt must be
        // the only one.
        val rate = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=${app.packageName}", started(first).dataString)

        dialog(first, "DIALOG_CHANGELOG")!!.requireView().findViewById<View>(R.id.tvPositive).performClick()
        // A full second of looper time lets delayed work after the changelog closes run before the
        // tutorial flag is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(PreferenceStore.getInstance().isClassEnabled(app, "TUTORIAL_CREATE_CONTACT"))

        SettingsManager.getInstance().setNewUi(true)
        val second = main()
        // The changelog fragment is absent on the second activity, so it appears only once.
        assertNull(dialog(second, "DIALOG_CHANGELOG"))
        assertEquals(1, second.findViewById<ViewPager>(R.id.vpMainViewPager).adapter!!.count)
        assertEquals(View.GONE, second.findViewById<View>(R.id.tlIndicator).visibility)
    }

    /**
     * A contact marked RECEIVED with one incoming message and a status with one entry. The chat
     * row shows text, name, time and counts; clicks open the chat and the story viewer.
     */
    @Test
    fun chatListShowsChatsStoriesAndCountsAndOpensThem() {
        SettingsManager.getInstance().setNewUi(true)
        val ann = newContact("Ann") { messageUnread = ContactEntity.ContactSource.RECEIVED }
        Thread.sleep(5)
        DatabaseRepository.getInstance(app).let { repo ->
            AsyncTask.execute { repo.insertConversations(listOf(ConversationEntity().apply {
                contactId = ann.id; text = "hello"; date = Date()
                kind = ConversationEntity.ConversationKind.INCOMING }))
            }
        }
        // Entries attach through their remoteId matching the status's localId (42), not the
        // status's own remoteId 5.
        AppDatabase2.StatusDatabase.insertStatus(app, StatusEntity(localId = 42, remoteId = 5, createdAt = Date()))
        AppDatabase2.StatusDatabase.insertEntry(app, StatusEntryEntity(remoteId = 42, title = "x.jpg", createdAt = Date()))
        flush()
        val main = main()
        val chat = row(main, 1)
        waitFor("last message") { chat.findViewById<TextView>(R.id.tvLastMessage).text == "hello" }
        assertEquals("Ann", chat.findViewById<TextView>(R.id.tvName).text)
        // Today's date is shown as a clock time, so only the colon is checked, not the exact
        // format.
        assertTrue(chat.findViewById<TextView>(R.id.tvTime).text.contains(":"))
        assertEquals("1", main.findViewById<TextView>(R.id.tvUnreadCount).text)
        assertEquals("1", main.findViewById<TextView>(R.id.tvUnreadPeopleCount).text)

        chat.performClick()
        // The chat screen receives the whole contact as the "CONTACT" parcelable, and its id is
        // compared.
        assertEquals(ann.id, (started(main).getParcelableExtra<ContactEntity>("CONTACT"))!!.id)
        waitFor("story") { firstStory(main) != null }
        firstStory(main)!!.performClick()
        val viewer = started(main)
        assertEquals(StatusViewActivity::class.java.name, viewer.component!!.className)
        // The viewer is keyed by the status's local id 42. The default 0 would show the extra
        // missing.
        assertEquals(42L, viewer.getLongExtra("STATUS_ID", 0))
    }

    @Test
    fun createStoryCellOpensTheEditorWhenThereAreNoStories() {
        SettingsManager.getInstance().setNewUi(true)
        val main = main()
        // With no statuses, the first story cell is the create cell, which opens the status
        // editor.
        waitFor("create story cell") { firstStory(main) != null }
        firstStory(main)!!.performClick()
        assertEquals(EditStatusActivity::class.java.name, started(main).component!!.className)
    }

    @Test
    fun storyTutorialIsShownAfterTheFirstContact() {
        SettingsManager.getInstance().setNewUi(true)
        val main = main()
        val shown = { PreferenceStore.getInstance().isClassEnabled(app, "TUTORIAL_CREATE_STORY") }
        // Waiting for row 0 makes the false check below happen after the initial load, not before
        // it.
        row(main, 0)
        idle()
        assertFalse(shown())
        newContact("Ann")
        // Adding the first contact turns the story tutorial flag on asynchronously, so it is
        // polled.
        waitFor("story tutorial") { shown() }
    }

    @Test
    fun chatListMadeAgainReloadsOnceForAChange() {
        // Old UI, so the pager has several pages and moving away can drop the chat list's view.
        SettingsManager.getInstance().setNewUi(false)
        val main = main()
        val pager = main.findViewById<ViewPager>(R.id.vpMainViewPager)
        row(main, 0)
        // Paging away drops the chat list's view; a contact added meanwhile shows on return.
        pager.setCurrentItem(2, false)
        idle()
        newContact("Ann")
        pager.setCurrentItem(0, false)
        // onChanged counts only whole-list notifications, not item-range ones.
        var reloads = 0
        main.findViewById<RecyclerView>(R.id.rvContact).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { reloads++ }
        })
        // The observer is registered on the adapter present after returning to page 0, so only
        // reloads after that point count.
        waitFor("reload") { reloads > 0 }
        flush()
        // A second full reload for the same change would make this 2.
        assertEquals(1, reloads)
    }

    @Test
    fun longPressMarksEditsAndDeletesAChat() {
        // A real 4×4 PNG on disk gives the contact a picture file whose deletion can be checked.
        val picture = File(app.filesDir, "bo.png").apply { writeBytes(png()) }
        val bo = newContact("Bo") { profilePic = picture.absolutePath }
        val main = main()
        // Row 1 is the only chat, Bo's. Each menu action begins with a long press that opens the
        // popup.
        row(main, 1).performLongClick()
        clickPopupItem(R.id.optNotSent)
        waitFor("not sent stored") {
            AppDatabase2.getAllContacts(app).await()!!.single { it.name == "Bo" }.messageUnread == ContactEntity.ContactSource.NOT_SENT
        }
        // After the database shows NOT_SENT, the bound row must also show the unread marker.
        waitFor("row shows it") { row(main, 1).findViewById<View>(R.id.ivUnread).visibility == View.VISIBLE }

        row(main, 1).performLongClick()
        clickPopupItem(R.id.optEditContact)
        val edit = started(main)
        assertEquals(AddContactActivity::class.java.name, edit.component!!.className)
        assertEquals(bo.id, edit.getParcelableExtra<ContactEntity>("CONTACT")!!.id)

        row(main, 1).performLongClick()
        clickPopupItem(R.id.optRemoveContact)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Removal needs the confirmation dialog's positive button, and the contact's picture file
        // is deleted with the row.
        waitFor("contact gone") { AppDatabase2.getAllContacts(app).await()!!.isEmpty() }
        assertFalse(picture.exists())
    }

    /**
     * Compresses a 4×4 ARGB bitmap to PNG bytes. The quality argument 100 does not affect lossless
     * PNG.
     */
    private fun png() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** The device's contacts: one contact (id 7) with a mobile number and a photo. */
    class DeviceContacts : ContentProvider() {
        override fun onCreate() = true
        // Branches only on the path and ignores projection, selection and sort. A /photo path
        // returns the image blob in data15, /data/phones returns the number in data1, and any
        // other path returns contact 7. The /photo test comes first because a photo URI under
        // /contacts/7 would otherwise reach the final branch.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = when {
            uri.path!!.endsWith("/photo") -> MatrixCursor(arrayOf("data15")).apply { addRow(arrayOf<Any>(png)) }
            uri.path!!.startsWith("/data/phones") -> MatrixCursor(arrayOf("data1")).apply { addRow(arrayOf("555 0101")) }
            else -> MatrixCursor(arrayOf("_id", "display_name")).apply { addRow(arrayOf<Any>(7L, "Cara")) }
        }
        // Read-only provider: writes do nothing and report no URI or zero rows.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        // Shared with the test, which assigns real bytes before the provider is registered. Left
        // empty, the photo query returns an empty blob.
        companion object { var png = ByteArray(0) }
    }

    @Test
    fun addOptionsCreateContactOrGroupAndImportADeviceContact() {
        val main = main()
        // rlChat opens the contact options dialog, whose buttons are reached through its fragment
        // view.
        main.findViewById<View>(R.id.rlChat).performClick()
        idle()
        dialog(main, "ContactOptionsDialog")!!.requireView().findViewById<View>(R.id.rlCreateContact).performClick()
        assertEquals(AddContactActivity::class.java.name, started(main).component!!.className)

        // The create-group button sits in the floating menu, which is expanded before the click.
        main.findViewById<com.getbase.floatingactionbutton.FloatingActionsMenu>(R.id.floatingActionsMenu).expand()
        main.findViewById<View>(R.id.fabCreateGroup).performClick()
        idle()
        assertEquals(AddGroupActivity::class.java.name, started(main).component!!.className)

        main.findViewById<View>(R.id.rlChat).performClick()
        idle()
        dialog(main, "ContactOptionsDialog")!!.requireView().findViewById<View>(R.id.rlGetContact).performClick()
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Replays the permission callback for request code 5013 with grant result 0,
        // PackageManager.PERMISSION_GRANTED. The activity then starts the contact picker.
        main.onRequestPermissionsResult(5013, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(0))
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to 6010, pick.intent.action to pick.requestCode)

        // The bytes must be in place before the provider is created and the pick result delivered,
        // because the import reads the photo through it.
        DeviceContacts.png = png()
        // Registers the provider under the contacts authority, so queries from the import resolve
        // to it.
        Robolectric.buildContentProvider(DeviceContacts::class.java).create("com.android.contacts")
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")))
        waitFor("imported") { AppDatabase2.getAllContacts(app).await()!!.isNotEmpty() }
        val cara = AppDatabase2.getAllContacts(app).await()!!.single()
        // The imported phone number is kept in username, next to the display name.
        assertEquals("Cara" to "555 0101", cara.name to cara.username)
        // The stored profile picture must be byte-identical to the provider's photo blob.
        assertTrue(File(cara.profilePic!!).readBytes().contentEquals(DeviceContacts.png))
    }

    @Test
    fun popupMenuThemeHelpUpgradeRateSettingsShareAndBackPress() {
        val main = main()
        // Baseline of captured analytics log lines. The actions below must add exactly five.
        val events = analyticsCount()
        val darkMode = SettingsManager.getInstance().isDarkMode
        main.findViewById<View>(R.id.civProfilePic).performClick()
        clickPopupItem(R.id.optDarkMode)
        assertEquals(!darkMode, SettingsManager.getInstance().isDarkMode)
        // Toggling dark mode finishes this activity and starts a fresh MainActivity to apply the
        // theme.
        assertTrue(main.isFinishing)
        assertEquals(MainActivity::class.java.name, started(main).component!!.className)

        main.findViewById<View>(R.id.civProfilePic).performClick()
        clickPopupItem(R.id.optFollow)
        dialog(main, "SocialLinksDialog")!!.requireView().findViewById<View>(R.id.rlInstagram).performClick()
        assertEquals(Intent.ACTION_VIEW, started(main).action)

        main.findViewById<View>(R.id.civProfilePic).performClick()
        clickPopupItem(R.id.optProUpgrade)
        dialog(main, "ALERT_PRO_UPGRADE")!!.requireView().findViewById<View>(R.id.tvPositive).performClick()
        assertEquals("market://details?id=com.tellavio.fakechat.fakenger.pro", started(main).dataString)
        // A second pop returning null proves the upgrade click started exactly one activity.
        assertNull(shadowOf(main).nextStartedActivity)

        main.findViewById<View>(R.id.civProfilePic).performClick()
        clickPopupItem(R.id.optRateThisApp)
        assertEquals("market://details?id=${app.packageName}", started(main).dataString)
        main.findViewById<View>(R.id.civProfilePic).performClick()
        clickPopupItem(R.id.optSettings)
        // Settings is opened for a result with request code 6007.
        assertEquals(6007, shadowOf(main).nextStartedActivityForResult.requestCode)
        main.findViewById<View>(R.id.civProfilePic).performClick()
        clickPopupItem(R.id.optShare)
        assertEquals(Intent.ACTION_CHOOSER, started(main).action)
        main.findViewById<View>(R.id.civProfilePic).performClick()
        clickPopupItem(R.id.optWatchVideo)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(events + 5, analyticsCount())

        // A fresh activity, because the first one is already finishing from the dark mode restart.
        val other = main()
        other.onBackPressed()
        // The first back press only warns with a toast and keeps the activity. The second one
        // finishes it.
        assertEquals(app.getString(R.string.message_back_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(other.isFinishing)
        other.onBackPressed()
        assertTrue(other.isFinishing)
    }

    @Test
    fun settingsAreShownSavedAndTheMainScreenLaysItselfOutAgain() {
        SettingsManager.getInstance().setNewUi(false)
        val main = main()
        main.findViewById<View>(R.id.rlSettings).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(6007, request.requestCode)
        // The settings screen is built from the exact intent the main screen sent, so its result
        // belongs to that request.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        settings.findViewById<RadioButton>(R.id.rbNewUI).performClick()
        settings.findViewById<Switch>(R.id.swTwentyFourHourTime).isChecked = true
        settings.findViewById<RadioButton>(R.id.rb2Tabs).performClick()
        val manager = SettingsManager.getInstance()
        // Each control writes to SettingsManager at once, before any result returns. Choosing two
        // tabs turns the four-tab flag off.
        assertEquals(listOf(true, true, false), listOf(manager.isNewUi, manager.is24HourTime(), manager.isFourTabs()))

        // Even a canceled result makes the main screen re-read its layout: new UI means one page
        // and no tab indicator.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, main.findViewById<ViewPager>(R.id.vpMainViewPager).adapter!!.count)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tlIndicator).visibility)

        settings.findViewById<Switch>(R.id.swDarkMode).toggle()
        // Changing dark mode marks the settings result RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        // An OK result finishes the main screen so it can start again with the new theme.
        assertTrue(main.isFinishing)
    }

    @Test
    fun infoAndTabPagesShareRateAndPromoteWithAnalytics() {
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        val events = analyticsCount()
        info.findViewById<View>(R.id.rlWhatsappShare).performClick()
        // The WhatsApp share is limited to the com.whatsapp package rather than offered through a
        // chooser.
        assertEquals("com.whatsapp", started(info).`package`)
        info.findViewById<View>(R.id.rlShare).performClick()
        assertEquals(Intent.ACTION_CHOOSER, started(info).action)
        info.findViewById<View>(R.id.rlRate).performClick()
        assertEquals("market://details?id=${app.packageName}", started(info).dataString)
        info.findViewById<View>(R.id.tvInstallWhatsFun).performClick()
        assertTrue(started(info).dataString!!.startsWith("market://details?id="))

        val main = main()
        val pager = main.findViewById<ViewPager>(R.id.vpMainViewPager)
        // Page 2 holds the Funsta promotion. Idling lets that page's view exist before it is
        // looked up.
        pager.currentItem = 2
        idle()
        main.findViewById<View>(R.id.rlFunsta).performClick()
        assertEquals("market://details?id=com.tellavio.instafake.funsta", started(main).dataString)
        // Five new analytics lines span both activities: four from the info screen and one from
        // the tab page.
        assertEquals(events + 5, analyticsCount())
    }

    @Test
    fun shareScreenshotOpensShareActivityAndSnapshotShowsThePath() {
        // A real folder next to filesDir stands in for external storage, with its path
        // canonicalized. Granting storage permissions lets saving go ahead.
        val sd = File(app.filesDir.parentFile, "sd").apply { mkdirs() }.canonicalFile.toPath()
        ShadowEnvironment.setExternalStorageDirectory(sd)
        ShadowEnvironment.setExternalStoragePublicDirectory(sd)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = main()
        main.findViewById<View>(R.id.civProfilePic).performClick()
        clickPopupItem(R.id.optShareScreen)
        // peek leaves the intent queued, so started() below still returns it.
        waitFor("share screen") { shadowOf(main).peekNextStartedActivity() != null }
        val share = started(main)
        assertEquals(ShareActivity::class.java.name, share.component!!.className)
        val path = share.getStringExtra("IMAGE_PATH")!!
        // A non-empty file shows the screen capture was written before ShareActivity was launched.
        assertTrue(File(path).length() > 0)

        val screen = Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()
        screen.findViewById<View>(R.id.ibShare).performClick()
        val chooser = started(screen)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent whose EXTRA_STREAM carries a URI for the saved image.
        assertNotNull(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        main.findViewById<View>(R.id.civProfilePic).performClick()
        clickPopupItem(R.id.optTakeSnapshot)
        // A successful snapshot is announced by a toast naming a Screenshot_ file.
        waitFor("snapshot toast") { ShadowToast.getTextOfLatestToast()?.contains("Screenshot_") == true }

        // a file in the way of the pictures folder: the snapshot is reported as failed
        File(path).parentFile!!.apply { deleteRecursively(); writeText("") }
        // Same menu path as before. With a plain file where the folder was, saving fails and the
        // generic error toast appears.
        main.findViewById<View>(R.id.civProfilePic).performClick()
        clickPopupItem(R.id.optTakeSnapshot)
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.const_unknown_error) }
    }
}
