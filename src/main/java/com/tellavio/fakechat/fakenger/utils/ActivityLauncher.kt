/*
 * Starts the app's screens from a caller activity, each method building an explicit Intent for one
 * target activity. Every method returns without doing anything when the activity is null. Extras
 * come either from a caller-supplied Bundle, copied in whole, or from a ContactEntity stored under
 * the "CONTACT" key. Most for-result launches use a fixed request code, which the calling
 * activity's onActivityResult must compare against to tell results apart; the rest use plain
 * startActivity. Several launches sit in try blocks that print and swallow any exception, so a
 * failed launch leaves the caller where it was.
 */
package com.tellavio.fakechat.fakenger.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.tellavio.fakechat.fakenger.AddAutoConversationActivity
import com.tellavio.fakechat.fakenger.CallActivity
import com.tellavio.fakechat.fakenger.ContactsChooserActivity
import com.tellavio.fakechat.fakenger.ConversationActivity
import com.tellavio.fakechat.fakenger.EditStatusActivity
import com.tellavio.fakechat.fakenger.ReceiveCallScheduleListActivity
import com.tellavio.fakechat.fakenger.SettingsActivity
import com.tellavio.fakechat.fakenger.VideoCallLibraryActivity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity
import com.tellavio.fakechat.fakenger.utility_activities.ProfileImagePickerActivity

object ActivityLauncher {

    /**
     * Opens the media picker with the optional bundle's extras under request code 6003, so the
     * result returns to this activity's onActivityResult.
     */
    fun openMediaPicker(activity: Activity?, bundle: Bundle?) {
        if (activity == null)
            return

        val intent = Intent(activity, MediaPickerActivity::class.java)
        bundle?.also {
            intent.putExtras(it)
        }
        activity.startActivityForResult(intent, 6003)
    }

    /**
     * The caller chooses the request code, so one picker can serve several callers that must tell
     * their results apart.
     */
    fun openProfileImagePicker(activity: Activity?, requestCode: Int) {

        if (activity == null)
            return

        activity.startActivityForResult(Intent(activity, ProfileImagePickerActivity::class.java), requestCode)
    }

    /**
     * The activity serves only as the Intent's context and null guard; launching through the
     * DialogFragment sends the result to that fragment's onActivityResult rather than the
     * activity's.
     */
    fun openProfileImagePickerFromDialog(activity: Activity?, dialogFragment: DialogFragment, requestCode: Int) {

        if (activity == null)
            return

        dialogFragment.startActivityForResult(Intent(activity, ProfileImagePickerActivity::class.java), requestCode)
    }

    fun openCall(activity: Activity?, bundle: Bundle?) {
        if (activity == null)
            return

        val intent = Intent(activity, CallActivity::class.java)
        bundle?.let {
            intent.putExtras(it)
        }

        activity.startActivity(intent)
    }

    /**
     * Builds and starts the same CallActivity intent as openCall.
     */
    fun openCallScreen(activity: Activity?, bundle: Bundle?) {
        if (activity == null)
            return

        val intent = Intent(activity, CallActivity::class.java)
        bundle?.let {
            intent.putExtras(it)
        }

        activity.startActivity(intent)
    }

    fun openSettings(activity: Activity?) {
        if (activity == null)
            return

        try {
            activity.startActivityForResult(Intent(activity, SettingsActivity::class.java), 6007)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The contact travels as the "CONTACT" extra; it gets no null check because the parameter type
     * is non-null.
     */
    fun openConversation(activity: Activity?, contactEntity: ContactEntity) {
        if (activity == null)
            return

        try {
            val intent = Intent(activity, ConversationActivity::class.java)
            intent.putExtra("CONTACT", contactEntity)
            activity.startActivity(intent)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns without launching when either argument is null; the result comes back under request
     * code 6018.
     */
    fun openReceiveCallSchedule(activity: Activity?, entity: ContactEntity?) {

        if (activity == null || entity == null)
            return

        try {
            val intent = Intent(activity, ReceiveCallScheduleListActivity::class.java)
            intent.putExtra("CONTACT", entity)
            activity.startActivityForResult(intent, 6018)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openEditStatus(activity: Activity?, bundle: Bundle?) {
        if (activity == null)
            return

        val intent = Intent(activity, EditStatusActivity::class.java)
        bundle?.also {
            intent.putExtras(it)
        }
        activity.startActivity(intent)
    }

    fun openVideoCallLibrary(activity: Activity?, entity: ContactEntity?) {
        if (activity == null || entity == null)
            return

        try {
            val intent = Intent(activity, VideoCallLibraryActivity::class.java)
            intent.putExtra("CONTACT", entity)
            activity.startActivityForResult(intent, 6017)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openContactsChooser(activity: Activity?) {
        if (activity == null)
            return

        try {
            activity.startActivityForResult(Intent(activity, ContactsChooserActivity::class.java), 6016)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike openVideoCallLibrary, a null entity does not stop the launch and is stored as a null
     * "CONTACT" extra.
     */
    fun openAddAutoConversation(activity: Activity?, entity: ContactEntity?) {
        if (activity == null)
            return

        try {
            val intent = Intent(activity, AddAutoConversationActivity::class.java)
            intent.putExtra("CONTACT", entity)
            activity.startActivityForResult(intent, 6014)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
