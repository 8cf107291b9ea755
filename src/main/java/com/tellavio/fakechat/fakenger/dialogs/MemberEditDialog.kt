/*
 * Dialog for adding or editing a group member's name and profile image, handing the result to an
 * OnMemberSavedListener. A newInstance factory stores the position, the listener and an optional
 * existing entity in fields before the dialog is shown. onViewCreated then wires the clicks and,
 * for an existing entity, fills the form. Tapping the image checks storage permission and asks for
 * it once if missing, then launches the image picker, whose result replaces imagePath. Pressing OK
 * validates the name, writes the entity and calls the listener before dismissing.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utility_activities.ProfileImagePickerActivity
import com.tellavio.fakechat.fakenger.utils.ActivityLauncher
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.views.CircleImageView

class MemberEditDialog : BaseDialogFragment(), View.OnClickListener {
    private var listener: OnMemberSavedListener? = null

    /**
     * Every saved member gets this color, which replaces any color an existing entity had.
     */
    private val memberColor: Int = Color.RED
    private var memberEntity: GroupMemberEntity? = null
    /**
     * Passed to the listener so it can tell an edit from an addition; it becomes true only when a
     * non-null entity is supplied.
     */
    private var hasExistingEntry = false
    /**
     * Profile image to save; it starts from the existing entity and is replaced by the picker
     * result.
     */
    private var imagePath: String? = null

    interface OnMemberSavedListener {
        fun onMemberSaved(position: Int, memberEntity: GroupMemberEntity, hasExistingEntry: Boolean)
    }

    private fun bindClickListeners() {
        // requireView throws before onCreateView has produced a view, so this must run from
        // onViewCreated or later.
        requireView().findViewById<TextView?>(R.id.tvOk).setOnClickListener(this)
        requireView().findViewById<RelativeLayout?>(R.id.rlImageContainer)
            .setOnClickListener(this)
        requireView().findViewById<TextView?>(R.id.tvSelectFromContact)
            .setOnClickListener(this)
    }

    private fun populateFields() {
        // Relabels the confirm button to the save string; this is reached only when editing an
        // existing member.
        requireView().findViewById<TextView?>(R.id.tvOk)
            .setText(requireView().findViewById<TextView>(R.id.tvOk).context.getString(R.string.save))
        if (!TextUtils.isEmpty(memberEntity?.name)) {
            requireView().findViewById<EditText?>(R.id.etMemberName)
                .append(memberEntity?.name)
        }

        // Remembered so that saving without picking a new image keeps the old one.
        imagePath = memberEntity?.profileImage
        ImageLoader.loadImage(
            imagePath, null, ImageLoader.FileCategory.ImageType.PROFILE,
            R.drawable.ic_default_profile, requireView().findViewById<CircleImageView>(R.id.civImage), true
        )
    }

    private fun saveMember(): Boolean {
        // Only an empty field is rejected; a name made of spaces passes. Returning false keeps the
        // dialog open.
        if (TextUtils.isEmpty(requireView().findViewById<EditText?>(R.id.etMemberName).text)) {
            Logger.showToast(activity, getContext()?.getString(R.string.msg_enter_name))
            return false
        }

        var entity: GroupMemberEntity? = memberEntity
        // With no existing entity a new one is built. Otherwise the caller's own object is updated
        // in place, so its fields change whether or not a listener is set.
        if (entity == null) entity = GroupMemberEntity()

        if (entity != null) {
            entity.name =
                requireView().findViewById<EditText?>(R.id.etMemberName).text.toString()
            entity.color = memberColor
            entity.profileImage = imagePath

            if (listener != null)
                listener!!.onMemberSaved(position, entity, hasExistingEntry)
        }

        return true
    }

    /**
     * request decides whether a missing permission triggers a system prompt. The permission
     * callback passes false, so a denial does not prompt again in a loop.
     */
    private fun pickProfileImage(request: Boolean) {
        val activity = getActivity()
        if (activity == null) return

        if ((PermissionManager.getInstance().hasStoragePermissions(getContext()))) {
            // 6004 is the request code that onActivityResult matches to read the chosen image.
            ActivityLauncher.openProfileImagePickerFromDialog(activity, this, 6004)
        } else {
            if (request) {
                // 5001 routes the answer to onRequestPermissionsResult, which retries the pick.
                requestPermissions(
                    arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    5001
                )
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rlImageContainer -> {
                pickProfileImage(true)
            }

            R.id.tvSelectFromContact -> {
                // Choosing from contacts leaves this dialog: it closes without saving anything.
                ActivityLauncher.openContactsChooser(getActivity())
                dismiss()
            }

            R.id.tvOk -> {
                if (saveMember()) {
                    // The keyboard is hidden before dismissal so it does not stay over the host
                    // screen.
                    CommonUtils.hideKeyboard(
                        getActivity(),
                        requireView().findViewById<EditText?>(R.id.etMemberName)
                    )
                    dismiss()
                }
            }

            else -> {}
        }
    }

    private fun setInitialArgs(position: Int, listener: OnMemberSavedListener?) {
        this.position = position
        this.listener = listener
        isFullScreen = false
    }

    private fun setInitialArgsWithMember(
        position: Int, memberEntity: GroupMemberEntity?,
        listener: OnMemberSavedListener?
    ) {
        this.position = position
        this.listener = listener
        isFullScreen = false
        // Only a non-null entity marks the save as an update of an existing member.
        if (memberEntity != null) hasExistingEntry = true

        this.memberEntity = memberEntity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_member_edit_new, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindClickListeners()

        // A new member starts with empty fields, so populating them is skipped.
        if (memberEntity != null)
            populateFields()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 6004 && resultCode == Activity.RESULT_OK) {
            // If the picker returned no image name, path stays null and the saved member loses any
            // earlier image.
            var path: String? = null
            if (data != null && data.hasExtra(ProfileImagePickerActivity.getImageNameKey())) {
                path = data.getStringExtra(ProfileImagePickerActivity.getImageNameKey())
            }

            ImageLoader.loadImage(
                path, null, ImageLoader.FileCategory.ImageType.PROFILE,
                R.drawable.ic_default_profile, requireView().findViewById<CircleImageView>(R.id.civImage), true
            )
            // Stored after display so that the next save uses the picked image.
            imagePath = path
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Whatever the user answered, pickProfileImage(false) checks the permission again and
        // opens the picker only if it is now granted.
        if (requestCode == 5001)
            pickProfileImage(false)
    }

    companion object {
        /**
         * Used for adding a new member; hasExistingEntry stays false.
         */
        fun newInstance(
            position: Int,
            fromListener: OnMemberSavedListener
        ): MemberEditDialog {
            val fragment = MemberEditDialog()
            fragment.setInitialArgs(position, fromListener)
            return fragment
        }

        /**
         * Used for editing; the given entity fills the form and is updated in place on save.
         */
        fun newInstance(
            position: Int, memberEntity: GroupMemberEntity,
            fromListener: OnMemberSavedListener
        ): MemberEditDialog {
            val fragment = MemberEditDialog()
            fragment.setInitialArgsWithMember(position, memberEntity, fromListener)
            return fragment
        }
    }
}
