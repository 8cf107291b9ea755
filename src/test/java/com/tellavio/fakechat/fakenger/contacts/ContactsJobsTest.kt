/*
 * Robolectric tests for creating and editing contacts and groups, the profile picture picker, the
 * contacts chooser and the group member dialogs. Every test starts from an empty contact table,
 * cleared in clean with storage permissions granted. Database work runs on AsyncTask's executor
 * through inBackground. Answers that worker threads post back are awaited with waitFor, which
 * idles the main looper in a bounded loop. Activity results are passed between screens by hand
 * with receiveResult, and pickPicture answers the image chooser with a real PNG file so the picker
 * can crop and save it.
 */
package com.tellavio.fakechat.fakenger.contacts

import com.tellavio.fakechat.fakenger.flush
import com.tellavio.fakechat.fakenger.newContact
import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.jaredrummler.android.colorpicker.ColorPanelView
import com.tellavio.fakechat.fakenger.AddContactActivity
import com.tellavio.fakechat.fakenger.AddGroupActivity
import com.tellavio.fakechat.fakenger.ContactsChooserActivity
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.adapters.GroupMembersAdapter
import com.tellavio.fakechat.fakenger.dialogs.GroupMembersDialog
import com.tellavio.fakechat.fakenger.dialogs.MemberEditDialog
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.db.DatabaseRepository
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utility_activities.ProfileImagePickerActivity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository get() = DatabaseRepository.getInstance(app)

    @Before
    fun clean() {
        // Storage permissions are granted up front for the tests that save pictures to files.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Deleting every stored contact lets counts such as contacts().single() see only what the
        // test itself saved.
        inBackground { repository.getRawContacts().forEach { repository.deleteContact(it) } }
    }

    /**
     * The task is queued on AsyncTask's executor and flush is called straight after; callers read
     * the task's effects as soon as this returns.
     */
    private fun inBackground(task: () -> Unit) { AsyncTask.execute(task); flush() }

    /** Idles the main looper until [done] holds (worker threads post their results to it). */
    private fun waitFor(done: () -> Boolean) {
        // At most 500 rounds of 10 ms, about 5 s. Once done holds, the remaining rounds skip both
        // the idle and the sleep, and the final assert fails the test if it never held.
        repeat(500) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertTrue(done())
    }

    /**
     * The list is filled inside the background task and read by the caller after inBackground
     * returns.
     */
    private fun contacts() = ArrayList<ContactEntity>().also { list -> inBackground { list.addAll(repository.getRawContacts()) } }

    private fun members(groupId: Long): List<GroupMemberEntity> {
        var members: List<GroupMemberEntity>? = null
        // The store returns observable data, so an observer that is never removed captures the
        // first list it emits; waitFor drives the main looper until that list arrives.
        AppDatabase2.GroupMemberStore.getGroupMembers(app, groupId).observeForever { members = it }
        waitFor { members != null }
        return members!!
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Measuring and laying out at 1000 by 2000 px binds the view holders, so the position lookup
     * returns the row instead of null.
     */
    private fun RecyclerView.row(i: Int): View { measure(0, 0); layout(0, 0, 1000, 2000); return findViewHolderForAdapterPosition(i)!!.itemView }

    /** Answers the picker's chooser with an image file, crops and saves it; returns the picker's result. */
    private fun pickPicture(request: Intent, turned: Boolean = false): Intent {
        // A made-up gallery activity is registered for ACTION_GET_CONTENT on images, so the
        // picker's chooser intent resolves to an activity under Robolectric.
        val filter = IntentFilter(Intent.ACTION_GET_CONTENT).apply { addDataType("image/*") }
        val gallery = ComponentName("com.example.gallery", "com.example.gallery.Pick")
        shadowOf(app.packageManager).addActivityIfNotPresent(gallery)
        shadowOf(app.packageManager).addIntentFilterForActivity(gallery, filter)
        val controller = Robolectric.buildActivity(ProfileImagePickerActivity::class.java, request).setup()
        var picker = controller.get()
        val file = File(app.cacheDir, "pick.png")
        // A real 40 by 30 PNG in the cache dir gives the picker a file to decode and crop.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val chooser = shadowOf(picker).nextStartedActivityForResult
        // The chooser's answer carries the file's Uri as its data, as a gallery's result would.
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The 200 ms sleep and the idle give work done off the main thread time to post its result
        // back.
        Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle()
        // Turning the device while cropping keeps the picture and opens no second chooser.
        if (turned) picker = controller.recreate().get().also { assertNull(shadowOf(it).nextStartedActivityForResult) }
        picker.click(R.id.tvSave)
        // Save does not finish the picker at once, so the test waits for isFinishing rather than
        // checking it straight away.
        waitFor { picker.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The result intent carries the saved image name under imageNameKey, which the callers
        // read.
        return shadowOf(picker).resultIntent
    }

    @Test
    fun createsContactWithPictureThenEditsIt() {
        val add = Robolectric.buildActivity(AddContactActivity::class.java).setup().get()
        add.click(R.id.civProfilePic)
        val pick = shadowOf(add).nextStartedActivityForResult
        // The picker is started for a result with request code 6004.
        assertEquals(6004, pick.requestCode)
        // The picker's own result, produced by pickPicture, is fed back to the editor.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, pickPicture(pick.intent))
        add.type(R.id.etName, "Ann")
        add.click(R.id.rbFemale)
        add.click(R.id.cbOnline)
        // Checking online shows the online indicator straight away, before saving.
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.onlineIndicator).visibility)
        add.click(R.id.colorView)
        shadowOf(Looper.getMainLooper()).idle()
        val picker = (ShadowDialog.getLatestDialog() as AlertDialog)
        // The colour dialog's palette grid is read through the colour-picker library's ids. The
        // panel at index 3 is clicked, and its color is later compared with the stored one.
        val palette = picker.findViewById<GridView>(com.jaredrummler.android.colorpicker.R.id.gridView)!!
        val panel = palette.adapter.getView(3, null, palette).findViewById<ColorPanelView>(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view)
        panel.performClick()
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        add.click(R.id.tvSave)
        flush()
        assertTrue(add.isFinishing)
        val saved = contacts().single()
        assertEquals("Ann", saved.name)
        assertFalse(saved.isMale)
        // Online at save time gives ACTIVE_NOW and the online status string; the picked panel's
        // color and the profile picture file are stored with the contact.
        assertEquals(ContactEntity.ActiveStatus.ACTIVE_NOW, saved.activeStatus)
        assertEquals(add.getString(R.string.init_active_status_val_online), saved.statusText)
        assertEquals(panel.color, saved.color)
        assertTrue(ImageLoader.fileExists(ImageLoader.getFilePath(saved.profilePic, null, ImageLoader.FileCategory.ImageType.PROFILE, false)))
        // The editor also returns the saved contact in its CONTACT result extra.
        assertEquals("Ann", shadowOf(add).resultIntent.getParcelableExtra<ContactEntity>("CONTACT")!!.name)

        // Editing starts the same activity with the stored contact in CONTACT; the online box
        // comes back checked from it.
        val edit = Robolectric.buildActivity(AddContactActivity::class.java, Intent(app, AddContactActivity::class.java).putExtra("CONTACT", saved)).setup().get()
        assertTrue(edit.findViewById<CheckBox>(R.id.cbOnline).isChecked)
        edit.type(R.id.etName, "Anna")
        edit.click(R.id.tvSave)
        flush()
        // A single Anna and no Ann means the edit updated the row rather than inserting a second
        // contact.
        assertEquals(listOf("Anna"), contacts().map { it.name })
    }

    @Test
    fun firstRunBackPointsAtSaveOnceThenLeaves() {
        val add = Robolectric.buildActivity(AddContactActivity::class.java).setup().get()
        // On a new contact the first back press keeps the editor open and the second closes it.
        add.onBackPressed()
        assertFalse(add.isFinishing)
        add.onBackPressed()
        assertTrue(add.isFinishing)
    }

    @Test
    fun profilePickerKeepsItsPictureWhenTurned() {
        // turned = true recreates the picker while it crops; the name it returns must still point
        // at a saved profile file.
        val name = pickPicture(Intent(app, ProfileImagePickerActivity::class.java), turned = true).getStringExtra(ProfileImagePickerActivity.imageNameKey)
        assertTrue(ImageLoader.fileExists(ImageLoader.getFilePath(name, null, ImageLoader.FileCategory.ImageType.PROFILE, false)))
    }

    @Test
    fun contactWithEmptyNameIsNotSaved() {
        val add = Robolectric.buildActivity(AddContactActivity::class.java).setup().get()
        add.type(R.id.etName, "")
        add.click(R.id.tvSave)
        flush()
        // An empty name keeps the editor open, shows the enter-name toast and stores nothing.
        assertFalse(add.isFinishing)
        assertEquals(add.getString(R.string.msg_enter_contact_name), ShadowToast.getTextOfLatestToast())
        assertTrue(contacts().isEmpty())
    }

    @Test
    fun createsGroupWithMembers() {
        val bo = newContact("Bo").apply { profilePic = "bo.png" }
        val add = Robolectric.buildActivity(AddGroupActivity::class.java).setup().get()
        add.type(R.id.etName, "Team")
        // a member typed in
        add.click(R.id.tvAddMembers)
        shadowOf(Looper.getMainLooper()).idle()
        // The member dialog is a fragment tagged with its class's simple name, found once the
        // looper has run the transaction.
        var dialog = add.supportFragmentManager.findFragmentByTag(MemberEditDialog::class.java.simpleName) as MemberEditDialog
        dialog.requireView().findViewById<EditText>(R.id.etMemberName).setText("Cy")
        // Tapping the image area starts the picture picker from the activity; its result, naming
        // cy.png, is handed back through the activity's receiveResult.
        dialog.requireView().findViewById<View>(R.id.rlImageContainer).performClick()
        val pick = shadowOf(add).nextStartedActivityForResult
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(ProfileImagePickerActivity.imageNameKey, "cy.png"))
        dialog.requireView().findViewById<View>(R.id.tvOk).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // a member picked from the contacts
        add.click(R.id.tvAddMembers)
        shadowOf(Looper.getMainLooper()).idle()
        dialog = add.supportFragmentManager.findFragmentByTag(MemberEditDialog::class.java.simpleName) as MemberEditDialog
        // Choosing from contacts starts the chooser with request code 6016; its result lists Bo in
        // CONTACTS.
        dialog.requireView().findViewById<View>(R.id.tvSelectFromContact).performClick()
        val choose = shadowOf(add).nextStartedActivityForResult
        assertEquals(6016, choose.requestCode)
        shadowOf(add).receiveResult(choose.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("CONTACTS", arrayListOf(bo)))
        // a third member, edited, then removed
        add.click(R.id.tvNoMembers)
        shadowOf(Looper.getMainLooper()).idle()
        dialog = add.supportFragmentManager.findFragmentByTag(MemberEditDialog::class.java.simpleName) as MemberEditDialog
        dialog.requireView().findViewById<EditText>(R.id.etMemberName).setText("Dee")
        dialog.requireView().findViewById<View>(R.id.tvOk).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = add.findViewById<RecyclerView>(R.id.rvGroupMembers)
        // Row 0 is Cy, renamed to Cyd through the same dialog.
        list.row(0).findViewById<View>(R.id.ibEditMember).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        dialog = add.supportFragmentManager.findFragmentByTag(MemberEditDialog::class.java.simpleName) as MemberEditDialog
        dialog.requireView().findViewById<EditText>(R.id.etMemberName).setText("Cyd")
        dialog.requireView().findViewById<View>(R.id.tvOk).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Row 2 is Dee, the third member. Deleting it asks for confirmation and leaves Cyd and Bo.
        list.row(2).findViewById<View>(R.id.ibDeleteMember).performClick()
        confirm()
        assertEquals(2, list.adapter!!.itemCount)

        add.click(R.id.tvSave)
        flush()
        assertTrue(add.isFinishing)
        val group = contacts().single { it.isGroup }
        assertEquals("Team", group.name)
        // memberOne and memberTwo hold the first two members' pictures in list order: cy.png from
        // the picker and bo.png from Bo's contact.
        assertEquals(listOf("cy.png", "bo.png"), listOf(group.memberOne, group.memberTwo))
        // The stored members keep the edited name and the list order.
        assertEquals(listOf("Cyd", "Bo"), members(group.id).map { it.name })

        // editing it: a stored member is removed
        val edit = Robolectric.buildActivity(AddGroupActivity::class.java, Intent(app, AddGroupActivity::class.java).putExtra("CONTACT", group)).setup().get()
        val rows = edit.findViewById<RecyclerView>(R.id.rvGroupMembers)
        // The editor loads the stored members asynchronously, so the test waits for both rows
        // before deleting row 1, which is Bo.
        waitFor { rows.adapter!!.itemCount == 2 }
        rows.row(1).findViewById<View>(R.id.ibDeleteMember).performClick()
        confirm()
        edit.click(R.id.tvSave)
        flush()
        // Saving an edited group keeps a single group row and drops Bo from the stored members.
        assertEquals(1, contacts().count { it.isGroup })
        assertEquals(listOf("Cyd"), members(group.id).map { it.name })
    }

    @Test
    fun groupWithEmptyNameIsNotSaved() {
        val add = Robolectric.buildActivity(AddGroupActivity::class.java).setup().get()
        add.type(R.id.etName, "")
        add.click(R.id.tvSave)
        flush()
        assertFalse(add.isFinishing)
        // The group editor's toast is compared as a literal text, unlike the contact editor's
        // string resource.
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast())
        assertTrue(contacts().isEmpty())
    }

    @Test
    fun choosesContacts() {
        newContact("Ann"); newContact("Bo")
        val chooser = Robolectric.buildActivity(ContactsChooserActivity::class.java).setup().get()
        flush()
        assertEquals(View.GONE, chooser.findViewById<View>(R.id.rlNoContacts).visibility)
        val list = chooser.findViewById<RecyclerView>(R.id.rvContact)
        // Rows are clicked in order; the selected label joins the names with a comma and a space,
        // and the result lists them in the same order.
        list.row(0).performClick()
        list.row(1).performClick()
        assertEquals("Ann, Bo", chooser.findViewById<TextView>(R.id.tvSelectedContacts).text.toString())
        chooser.click(R.id.fabSend)
        assertTrue(chooser.isFinishing)
        val chosen = shadowOf(chooser).resultIntent.getParcelableArrayListExtra<ContactEntity>("CONTACTS")!!
        assertEquals(listOf("Ann", "Bo"), chosen.map { it.name })
    }

    @Test
    fun chooserWithoutContactsShowsEmptyViewThenAddsOne() {
        val chooser = Robolectric.buildActivity(ContactsChooserActivity::class.java).setup().get()
        flush()
        assertEquals(View.VISIBLE, chooser.findViewById<View>(R.id.rlNoContacts).visibility)
        // The add button opens the contact editor; the chooser lists the contact saved there.
        chooser.click(R.id.ibAdd)
        val add = shadowOf(chooser).nextStartedActivityForResult
        // The add button starts AddContactActivity for a result with request code 6005.
        assertEquals(AddContactActivity::class.java.name to 6005, add.intent.component!!.className to add.requestCode)
        val editor = Robolectric.buildActivity(AddContactActivity::class.java, add.intent).setup().get()
        editor.type(R.id.etName, "Ann")
        editor.click(R.id.tvSave)
        flush()
        // The editor's result code and intent are handed back to the chooser, which then lists the
        // saved contact; each row's tag holds its ContactEntity.
        shadowOf(chooser).receiveResult(add.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        flush()
        assertEquals(View.GONE, chooser.findViewById<View>(R.id.rlNoContacts).visibility)
        assertEquals("Ann", (chooser.findViewById<RecyclerView>(R.id.rvContact).row(0).tag as ContactEntity).name)
    }

    @Test
    fun membersWithHeadLeaveTheCallersListAlone() {
        val list = mutableListOf(GroupMemberEntity().apply { name = "Cy" })
        val adapter = GroupMembersAdapter(false, View.OnClickListener {})
        adapter.setMembers(list)
        // setMembersWithHead puts the head row into the adapter without changing the list passed
        // in: the caller's list stays [Cy] while the adapter counts 2.
        adapter.setMembersWithHead(GroupMemberEntity().apply { name = "Me" }, list)
        assertEquals(listOf("Cy"), list.map { it.name })
        assertEquals(2, adapter.itemCount)
    }

    @Test
    fun groupMembersDialogListsAndAddsMembers() {
        val group = newContact("Team")
        inBackground { repository.insertGroupMember(GroupMemberEntity().apply { name = "Cy"; groupId = group.id }) }
        // A bare AppCompatActivity hosts the dialog so that it can be shown through a fragment
        // manager.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Every member the dialog reports through onMemberSelected is recorded in order, nulls
        // included.
        val picked = mutableListOf<GroupMemberEntity?>()
        val listener = object : GroupMembersDialog.MemberChangeListener {
            override fun onMemberSelected(position: Int, groupMember: GroupMemberEntity?, conversationEntity: ConversationEntity?) { picked += groupMember }
        }
        // Each call builds a new dialog for the group's contact id with the same listener, shows
        // it on the host and flushes.
        fun open() = GroupMembersDialog.create(1, ConversationEntity().apply { contactId = group.id }, true, listener)
            .also { it.show(host.supportFragmentManager, "members"); flush() }
        // Adds a member through the dialog's own child MemberEditDialog, then flushes the save.
        fun GroupMembersDialog.add(name: String) {
            requireView().findViewById<View>(R.id.tvAddNewMember).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val edit = childFragmentManager.findFragmentByTag(MemberEditDialog::class.java.simpleName) as MemberEditDialog
            edit.requireView().findViewById<EditText>(R.id.etMemberName).setText(name)
            edit.requireView().findViewById<View>(R.id.tvOk).performClick()
            flush()
        }
        val dialog = open()
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.rvGroupMembers)
        // The list starts with the Me row, followed by the stored Cy.
        assertEquals(listOf("Me", "Cy"), (0..1).map { list.row(it).text(R.id.tvMemberName) })

        dialog.add("Dee")
        // Adding Dee reports it once to the listener and stores it after Cy.
        assertEquals(listOf("Dee"), picked.map { it?.name })
        assertEquals(listOf("Cy", "Dee"), members(group.id).map { it.name })
        // opened again: only the open dialog reports the new member
        open().add("Eve")
        assertEquals(listOf("Dee", "Eve"), picked.map { it?.name })
    }
}
