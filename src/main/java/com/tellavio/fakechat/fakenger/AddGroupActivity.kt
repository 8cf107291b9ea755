/*
 * Builds or edits a chat group: it sets the name, profile picture and colour, keeps a member list,
 * and returns the saved ContactEntity to the caller under "CONTACT". onCreate sets up the views,
 * and when editing it fills the form and loads the stored members once. Member dialogs and the
 * contacts result call onMemberSaved, which adds to both member lists. saveGroup then writes the
 * group, either alone or with the selected members. First-run hints chain through the
 * TapTargetTutorial callbacks and are switched off in PreferenceStore. The photo fields track
 * which picked image files can be deleted on replace, save or back.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.tellavio.fakechat.fakenger.adapters.GroupMembersAdapter
import com.tellavio.fakechat.fakenger.ads.AnalyticsTracker
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.ads.TapTargetTutorial
import com.tellavio.fakechat.fakenger.dialogs.MemberEditDialog
import com.tellavio.fakechat.fakenger.dialogs.ThemedDialogBuilder
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utility_activities.ProfileImagePickerActivity
import com.tellavio.fakechat.fakenger.utils.ActivityLauncher
import com.tellavio.fakechat.fakenger.utils.AdManager
import com.tellavio.fakechat.fakenger.utils.AppInstallHelper
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.views.CircleImageView

/**
 * The activity is the click listener for its views and for member rows, and it is the callback for
 * the member dialog, tutorial targets and colour picker.
 */
class AddGroupActivity : AdsActivity(), View.OnClickListener, MemberEditDialog.OnMemberSavedListener,
    TapTargetTutorial.TapTargetListener, ColorPickerDialogListener {

    /**
     * Created in initViews around the same list object as members, so changes to members only show
     * after notifyDataSetChanged.
     */
    private var adapter: GroupMembersAdapter? = null
    /**
     * Starts as Color.BLUE, is replaced by R.color.blue in initViews, then by the stored colour in
     * init, and finally by any colour picked.
     */
    private var groupColor = Color.BLUE
    /**
     * Set only when the launching intent carries "CONTACT"; if it is null the screen creates a new
     * group.
     */
    private var groupInfo: ContactEntity? = null
    /**
     * The image picked earlier in this session, so that picking again deletes it; it stays null
     * until the first pick.
     */
    private var previousPhotoUrl: String? = null
    /**
     * The picture the group will be saved with; it starts as the stored picture and changes on
     * each successful pick.
     */
    private var photoUrl: String? = null
    /**
     * True while the group tutorial has not been marked done in PreferenceStore; it also blocks
     * the interstitial on save.
     */
    private var showGroupHint = false
    /**
     * True while the contact tutorial is pending; then the first back press is used up to point at
     * Save.
     */
    private var showContactHint = false
    /**
     * Set on the first save click outside tutorials, so the interstitial is tried at most once per
     * screen.
     */
    private var saveRequested = false
    /**
     * All members shown in the list, both loaded from storage and newly added.
     */
    private var members: MutableList<GroupMemberEntity>? = null
    /**
     * Members passed to saveGroup on save; it holds new members and existing ones chosen with
     * isSelect.
     */
    private var selectedMembers: ArrayList<GroupMemberEntity>? = null
    /**
     * Limits the add-members hint that follows an activity result to one showing.
     */
    private var showHintPending = true

    /**
     * With requestPermission false (the call after the permission result) a refused permission
     * ends quietly, so no request loop forms.
     */
    private fun pickProfileImage(requestPermission: Boolean) {
        if (PermissionManager.getInstance().hasStoragePermissions(applicationContext)) {
            // 6004 is the request code that onActivityResult matches for the picked image.
            ActivityLauncher.openProfileImagePicker(this, 6004)
        } else if (requestPermission) {
            // 5001 is matched in onRequestPermissionsResult, which retries without asking again.
            PermissionManager.getInstance()
                .requestStoragePermissions(this, "Permission Required", 5001)
        }
    }

    private fun showColorPicker() {
        // Starts from the current colour; the result comes back through onColorSelected.
        val builder = ColorPickerDialog.newBuilder()
        builder.setColor(groupColor)
        builder.setShowAlphaSlider(false)
        builder.show(this)
    }

    private fun initViews() {
        try {
            findViewById<RecyclerView>(R.id.rvGroupMembers).isNestedScrollingEnabled = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The adapter gets the members list object itself, so onCreate must create members before
        // this call.
        findViewById<RecyclerView?>(R.id.rvGroupMembers)?.layoutManager = LinearLayoutManager(this)
        adapter = GroupMembersAdapter(true, this)
        adapter?.setMembers(members)
        findViewById<RecyclerView?>(R.id.rvGroupMembers)?.adapter = adapter
        findViewById<ImageView>(R.id.ibBack).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlImageContainer).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSave).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSave2).setOnClickListener(this)
        findViewById<View>(R.id.colorView).setOnClickListener(this)
        findViewById<TextView>(R.id.tvAddMembers).setOnClickListener(this)
        findViewById<TextView>(R.id.tvNoMembers).setOnClickListener(this)
        findViewById<CircleImageView>(R.id.civProfilePic).setOnClickListener(this)
        findViewById<TextView>(R.id.tvInstallWhatsFun).setOnClickListener(this)
        // The install link is hidden when that package is already installed.
        if (AppInstallHelper.isAppInstalled(applicationContext, "com.tellavio.instafake.funsta")) {
            findViewById<TextView>(R.id.tvInstallWhatsFun).visibility = View.GONE
        }
        // Default colour for a new group; init overrides it when editing.
        groupColor = ContextCompat.getColor(applicationContext, R.color.blue)
    }

    private fun refreshMembers() {
        // Posted to the UI thread so it can be called from any thread; it also toggles the
        // empty-list prompt, which opens the add-member dialog.
        runOnUiThread {
            adapter?.notifyDataSetChanged()
            if (members == null || members!!.size == 0) {
                findViewById<View?>(R.id.tvNoMembers)?.visibility = View.VISIBLE
            } else {
                findViewById<View?>(R.id.tvNoMembers)?.visibility = View.GONE
            }
        }
    }

    /**
     * Runs only when editing: it retitles the screen and fills the name, picture and colour from
     * groupInfo.
     */
    private fun init() {
        findViewById<TextView>(R.id.tvCreateGroup).text = getString(R.string.editgroup)
        if (!TextUtils.isEmpty(groupInfo?.name)) {
            findViewById<EditText>(R.id.etName).append(groupInfo?.name ?: "")
        } else {
            // An empty stored name falls back to "Group".
            findViewById<EditText>(R.id.etName).append("Group")
        }

        photoUrl = groupInfo?.profilePic
        ImageLoader.loadImage(
            photoUrl, null, ImageLoader.FileCategory.ImageType.PROFILE,
            R.drawable.user_default, findViewById(R.id.civProfilePic), true
        )
        groupColor = groupInfo?.color ?: ContextCompat.getColor(applicationContext, R.color.blue)
    }

    private fun showProfilePicHint() {
        try {
            // Posted so the tutorial is measured against a laid-out view.
            findViewById<View?>(R.id.civProfilePic)?.post {
                try {
                    if (findViewById<View?>(R.id.civProfilePic) != null) {
                        TapTargetTutorial.getInstance().showTutorial(
                            this@AddGroupActivity,
                            findViewById<CircleImageView>(R.id.civProfilePic),
                            getString(R.string.tap_target_group_pp),
                            "",
                            true,
                            false,
                            false,
                            this@AddGroupActivity
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns false without saving when the name is empty, so the caller does not finish the
     * screen.
     */
    private fun saveGroup(): Boolean {
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.etName).text)) {
            Logger.showToast(applicationContext, "Enter a name")
            return false
        }
        val group: ContactEntity
        val oldUrl: String?
        if (groupInfo != null) {
            // When editing, the same object is changed in place and keeps its id, so the update
            // path below is taken.
            group = groupInfo!!
            oldUrl = group.profilePic
        } else {
            group = ContactEntity()
            oldUrl = null
        }
        group.lastSeen = System.currentTimeMillis()
        group.name = findViewById<EditText>(R.id.etName).text.toString()
        group.isGroup = true
        group.profilePic = photoUrl
        // The colour is stored both as a chat setting and on the group.
        SettingsManager.getInstance().setChatColor(groupColor)
        group.color = groupColor
        group.memberOne = null
        group.memberTwo = null
        var memberCount = 0
        val members = this.members
        if (members != null) {
            // memberOne and memberTwo take the first two non-empty member images, e.g. images ["",
            // "a", "b", "c"] give memberOne "a" and memberTwo "b"; with none both stay null.
            for (i in members) {
                if (!TextUtils.isEmpty(i.profileImage)) {
                    if (memberCount == 0) {
                        group.memberOne = i.profileImage
                        memberCount++
                    } else {
                        group.memberTwo = i.profileImage
                        break
                    }
                }
            }
        }

        // With no selected members only the contact row is written, inserted when id is 0 and
        // updated otherwise; if not, saveGroup writes the group together with those members.
        if (selectedMembers == null || selectedMembers!!.isEmpty()) {
            if (group.id == 0L)
                AppDatabase2.instance.saveContact(this.applicationContext, group);
            else
                AppDatabase2.instance.updateContact(this.applicationContext, group);

        } else {
            AppDatabase2.instance.saveGroup(this.application, group, this.selectedMembers!!)
        }

        // The old stored picture file is deleted only after the save and only if it was replaced.
        if (oldUrl != null && oldUrl != photoUrl) ImageLoader.deleteImage(
            oldUrl,
            ImageLoader.FileCategory.ImageType.PROFILE
        )

        val intent = Intent()
        // The caller receives the saved group as a parcelable extra.
        intent.putExtra("CONTACT", group)
        setResult(Activity.RESULT_OK, intent)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 6004) {
            if (resultCode == Activity.RESULT_OK) {
                var uri: String? = null
                // A missing extra leaves uri null, which loads the default image and clears
                // photoUrl.
                if (data != null && data.hasExtra(ProfileImagePickerActivity.imageNameKey)) uri =
                    data.getStringExtra(ProfileImagePickerActivity.imageNameKey)
                ImageLoader.loadImage(
                    uri, null, ImageLoader.FileCategory.ImageType.PROFILE,
                    R.drawable.user_default, findViewById(R.id.civProfilePic), true
                )
                photoUrl = uri
                // Only images picked in this session are deleted here; the stored picture is kept
                // until save.
                if (previousPhotoUrl != null) ImageLoader.deleteImage(
                    previousPhotoUrl!!,
                    ImageLoader.FileCategory.ImageType.PROFILE
                )
                previousPhotoUrl = uri
            }
        } else if (requestCode == 6016 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                // Each returned contact becomes a red member linked by contactId and is added
                // through onMemberSaved with isSelect false, so it enters both lists.
                val contacts =
                    data.getParcelableArrayListExtra<ContactEntity>("CONTACTS")
                if (contacts != null) {
                    for (c in contacts) {
                        val member = GroupMemberEntity()
                        member.name = c.name
                        member.profileImage = c.profilePic
                        member.color = Color.RED
                        member.contactId = (c.id)
                        onMemberSaved(1, member, false)
                    }
                }
            } catch (e: Exception) {
            }
        }
        // Any returned result may resume the group tutorial, at most once per screen, with a 100
        // ms delay.
        if (showGroupHint && showHintPending) {
            showHintPending = false
            showAddMembersHint(100)
        }
    }

    private fun showAddMembersHint(delay: Long) {
        try {
            findViewById<TextView>(R.id.tvAddMembers).postDelayed({
                try {
                    if (findViewById<TextView?>(R.id.tvAddMembers) != null) {
                        TapTargetTutorial.getInstance().showTutorial(
                            this@AddGroupActivity,
                            findViewById<TextView>(R.id.tvAddMembers),
                            getString(R.string.tap_target_add_members),
                            "",
                            true,
                            true,
                            false,
                            this@AddGroupActivity
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, delay)
            // The group tutorial is marked done as soon as this hint is scheduled.
            PreferenceStore.getInstance()
                .setClassEnabled(applicationContext, AddGroupActivity::class.java.simpleName, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showSaveHint(delay: Long) {
        try {
            findViewById<TextView>(R.id.tvSave).postDelayed({
                try {
                    if (findViewById<TextView?>(R.id.tvSave) != null) {
                        TapTargetTutorial.getInstance().showTutorial(
                            this@AddGroupActivity,
                            findViewById<TextView>(R.id.tvSave),
                            getString(R.string.tap_target_save),
                            "",
                            true,
                            true,
                            false,
                            this@AddGroupActivity
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        try {
            // During the contact tutorial, the first back is consumed and points at Save instead of leaving.
            if (showContactHint) {
                showSaveHint(0)
                PreferenceStore.getInstance()
                    .setClassEnabled(applicationContext, AddContactActivity::class.java.simpleName, true)
                showContactHint = false
                return
            } else {
                // Drop a newly picked picture that the stored group does not use
                if (photoUrl != null && groupInfo?.profilePic != photoUrl) ImageLoader.deleteImage(
                    photoUrl!!,
                    ImageLoader.FileCategory.ImageType.PROFILE
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onBackPressed()
    }

    /**
     * Hides the keyboard first so dialogs and pickers are not covered.
     */
    override fun onClick(v: View) {
        CommonUtils.instance.hideKeyboard(this, v)
        when (v.id) {
            R.id.tvAddMembers -> {
                val mergeContactDialog = MemberEditDialog.newInstance(1, this)
                mergeContactDialog.show(
                    supportFragmentManager,
                    MemberEditDialog::class.java.simpleName
                )
            }
            R.id.ibBack -> onBackPressed()
            R.id.tvInstallWhatsFun -> {
                AppInstallHelper.openMarketPage(
                    this@AddGroupActivity,
                    "com.tellavio.instafake.funsta"
                )
                AnalyticsTracker.getInstance().sendSponsoredInstallsAnalytics2(
                    getString(R.string.install_funsta),
                    AnalyticsTracker.AnalyticsAction.CLICK
                )
            }
            // Member row buttons carry their GroupMemberEntity in the view tag.
            R.id.ibDeleteMember -> confirmDeleteMember(v.tag as GroupMemberEntity)
            R.id.tvNoMembers -> {
                val mergeContactDialog2 = MemberEditDialog.newInstance(1, this)
                mergeContactDialog2.show(
                    supportFragmentManager,
                    MemberEditDialog::class.java.simpleName
                )
            }
            R.id.ibEditMember -> showMemberOptions(v.tag as GroupMemberEntity)
            R.id.rlImageContainer, R.id.civProfilePic -> pickProfileImage(true)
            R.id.tvSave, R.id.tvSave2 -> {
                // An interstitial may be shown once before the first save outside the tutorial
                var dialogShown = false
                // The click that shows the interstitial does not save; a second tap saves because
                // saveRequested is then true.
                if (!showContactHint && !showGroupHint && !saveRequested) {
                    saveRequested = true
                    dialogShown = AdManager.tryInterstitial(this)
                }
                if (!dialogShown && saveGroup()) {
                    // Finishing a save completes whichever tutorial was running, so neither shows
                    // again.
                    if (showGroupHint) {
                        PreferenceStore.getInstance().setClassEnabled(
                            applicationContext,
                            AddGroupActivity::class.java.simpleName,
                            true
                        )
                        showGroupHint = false
                    }
                    if (showContactHint) {
                        PreferenceStore.getInstance().setClassEnabled(
                            applicationContext,
                            AddContactActivity::class.java.simpleName,
                            true
                        )
                        AnalyticsTracker.getInstance().sendCreateFirstContactAnalytics2(true)
                    }
                    finish()
                }
            }
            R.id.colorView -> showColorPicker()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_gruop)
        setAdsEnabled(false)
        // A tutorial counts as pending until its class name is enabled in PreferenceStore.
        showGroupHint = !PreferenceStore.getInstance()
            .isClassEnabled(applicationContext, AddGroupActivity::class.java.simpleName)
        showContactHint = !PreferenceStore.getInstance()
            .isClassEnabled(applicationContext, AddContactActivity::class.java.simpleName)
        // Both lists exist before initViews so the adapter and onMemberSaved always have a list to
        // use.
        members = ArrayList()
        selectedMembers = ArrayList()
        if (intent != null && intent.hasExtra("CONTACT")) {
            groupInfo = intent.getParcelableExtra("CONTACT")
        }
        initViews()
        if (groupInfo != null) {
            init()
            // A missing id loads with 0.
            loadMembers(groupInfo?.id ?: 0L)
        } else {
            findViewById<EditText?>(R.id.etName)?.append("Group")
        }
        // Set after init so an edited group shows its stored colour.
        findViewById<View>(R.id.colorView).setBackgroundColor(groupColor)

        // The contact tutorial comes before the group tutorial; the add-members hint follows when
        // the picture hint is dismissed.
        if (showContactHint) showProfilePicHint()
        else if (showGroupHint) showAddMembersHint(0)
    }

    override fun onOuterCircleClick(view: View) {
        // Tapping outside the picture target moves on to the add-members hint.
        if (view === findViewById<CircleImageView>(R.id.civProfilePic) && showGroupHint) showAddMembersHint(100)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5001) {
            pickProfileImage(false)
        }
    }

    override fun onTargetCancel(view: View) {
        if (view === findViewById<CircleImageView>(R.id.civProfilePic) && showGroupHint) showAddMembersHint(100)
    }

    override fun onTargetClick(view: View) {
        try {
            if (view === findViewById<TextView>(R.id.tvAddMembers)) {
                // A tap on a highlighted target runs that view's normal click handler.
                findViewById<TextView>(R.id.tvAddMembers).performClick()
            } else if (view === findViewById<TextView>(R.id.tvSave)) {
                findViewById<TextView>(R.id.tvSave).performClick()
            } else if (view === findViewById<CircleImageView>(R.id.civProfilePic)) {
                findViewById<CircleImageView>(R.id.civProfilePic).performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTargetLongClick(view: View) {}

    private fun loadMembers(contactId: Long) {
        val liveData = AppDatabase2.GroupMemberStore.instance.getGroupMembers(
            applicationContext,
            contactId
        )
        // Members are read once, then the observer removes itself
        liveData.observe(this, object : Observer<List<GroupMemberEntity>?> {
            override fun onChanged(contacts: List<GroupMemberEntity>?) {
                if (contacts != null) {
                    // The list is refilled in place, so the adapter set up in initViews shows the
                    // stored members.
                    members?.clear()
                    members?.addAll(contacts)
                }
                refreshMembers()
                liveData.removeObserver(this)
            }
        })
    }

    private fun confirmDeleteMember(member: GroupMemberEntity) {
        val builder = ThemedDialogBuilder(this)
        builder.setCancelable(true)
        builder.setTitle(getString(R.string.confirm))
        builder.setMessage(getString(R.string.member_delete_confirm))
        builder.setPositiveButton(getString(R.string.yes_upper)) { _: DialogInterface?, _: Int ->
            deleteMember(
                member
            )
        }
        builder.setNegativeButton(getString(R.string.no_upper)) { _: DialogInterface?, _: Int -> }
        builder.show()
    }

    /**
     * Only members that already belong to a stored group (groupId not 0) are removed from the
     * database; new ones are dropped from the lists only.
     */
    private fun deleteMember(member: GroupMemberEntity) {
        try {
            if (member.groupId != 0L) {
                AppDatabase2.GroupMemberStore.instance.deleteMember(
                    applicationContext,
                    member
                )
                AppDatabase2.instance.deleteMemberById(applicationContext, member.id)
            }
            selectedMembers?.remove(member)
            members?.remove(member)
            refreshMembers()
            // The image file is deleted only for members with contactId -1, so images copied from
            // picked contacts, whose path is the contact's own, stay in place.
            if (member.contactId == -1L) {
                val url = member.profileImage

                if (member.contactId != null  && member.contactId == -1L
                    && url != null
                ) ImageLoader.deleteImage(url, ImageLoader.FileCategory.ImageType.PROFILE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showMemberOptions(member: GroupMemberEntity) {
        val mergeContactDialog =
            MemberEditDialog.newInstance(1, member, this)
        mergeContactDialog.show(supportFragmentManager, MemberEditDialog::class.java.simpleName)
    }

    override fun onDialogDismissed(dialogId: Int) {}
    /**
     * The new colour is only shown here; it is stored when the group is saved.
     */
    override fun onColorSelected(dialogId: Int, color: Int) {
        groupColor = color
        findViewById<View>(R.id.colorView).setBackgroundColor(groupColor)
    }

    override fun onMemberSaved(
        dialogId: Int,
        groupMember: GroupMemberEntity,
        isSelect: Boolean
    ) {
        // Adding any member during the group tutorial marks it done.
        if (showGroupHint) PreferenceStore.getInstance()
            .setClassEnabled(applicationContext, AddGroupActivity::class.java.simpleName, true)
        if (isSelect) {
            // Existing members chosen again are selected once; a duplicate is not added twice.
            if (selectedMembers != null && !selectedMembers!!.contains(groupMember)) selectedMembers?.add(groupMember)
        } else {
            // New members join the group being edited, or keep groupId 0 for a new group.
            if (groupInfo != null) groupMember.groupId = groupInfo?.id ?: 0L
            members?.add(groupMember)
            selectedMembers?.add(groupMember)
        }
        refreshMembers()
    }
}
