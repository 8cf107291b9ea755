/*
 * Shows the entries of one status in a list, reads them from a LiveData database query chosen by
 * statusId, and lets the user delete an entry or edit its view count through dialogs. onCreate
 * reads an optional STATUS_ID argument, and onViewCreated builds the adapter and then starts the
 * query. Each emission stores the status, replaces the adapter's entries and redraws the header
 * views. bindStatus and clearStatusIfCurrent let the host switch or reset the shown status, and
 * each switch replaces the observed query. The fragment is the click and long-click listener
 * passed to the adapter, and clicked views are expected to carry their StatusEntryEntity in their
 * tag.
 */
package com.tellavio.fakechat.fakenger.fragments

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.ads.ToolTipManager
import com.tellavio.fakechat.fakenger.adapters.StatusEntryAdapter
import com.tellavio.fakechat.fakenger.dialogs.ThemedDialogBuilder
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager
import kotlinx.android.synthetic.main.fragment_status.*
import java.io.File

class StatusFragment : BaseFragment(), View.OnClickListener, View.OnLongClickListener {
    /**
     * A null value makes loadStatusLiveData query the latest status instead of a specific one, and
     * refreshEntries overwrites it with the localId of whatever status was loaded.
     */
    var statusId: Long? = null
    private var adapter: StatusEntryAdapter? = null
    private var status: Status? = null
    private var statusLiveData: LiveData<Status?>? = null

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ibDelete -> {
                // The tag cast throws if the clicked view holds no StatusEntryEntity.
                confirmDeleteEntry(view.tag as StatusEntryEntity)
            }
            R.id.tvSeenCount -> {
                showEditCountDialog(view.tag as StatusEntryEntity)
            }
        }
    }

    /**
     * Returning false leaves long clicks unconsumed, so the default handling still runs.
     */
    override fun onLongClick(view: View): Boolean {
        return false
    }

    /**
     * Deletes the current status: its image, keyed by the entity's localId, is removed only with
     * storage permission and a non-zero localId, while the database entries are deleted whether or
     * not permission is granted. Nothing happens when the fragment is not attached to an activity.
     */
    fun deleteEntries() {
        val activity = activity
        if (activity != null) {
            val checker = PermissionManager.getInstance()
            if (checker.hasStoragePermissions(activity)) {
                if (status != null && status!!.entity != null && status!!.entity!!.localId != 0L) {
                    ImageLoader.deleteImage(status!!.entity!!.localId.toString(), ImageLoader.FileCategory.ImageType.STATUS)
                }
            }
            val entries = status?.entries
            if (entries != null && entries.isNotEmpty()) {
                AppDatabase2.StatusDatabase.deleteEntries(activity, entries)
            }
        }
    }

    private fun confirmDeleteEntry(statusEntryEntity: StatusEntryEntity) {
        val context = context
        if (context != null) {
            val themedDialogBuilder = ThemedDialogBuilder(context)
            themedDialogBuilder.setCancelable(true)
            themedDialogBuilder.setTitle(R.string.title_delete)
            themedDialogBuilder.setMessage(R.string.text_entry_delete)
            // On confirmation, deleteEntry deletes the entry from the database and removes its
            // image.
            themedDialogBuilder.setPositiveButton(R.string.title_yes) { _, _ ->
                deleteEntry(statusEntryEntity)
            }
            themedDialogBuilder.setNegativeButton(R.string.title_no) { _, _ ->
                // No action needed
            }
            themedDialogBuilder.show()
        }
    }

    private fun setupRecyclerView(view: View) {
        val context = context
        if (context != null) {
            // The layout manager is set only while a context exists, and the add button is always
            // hidden on this screen.
            rvStatusEntry.layoutManager = WrapContentLinearLayoutManager(context)
        }
        ivAddButton.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey("STATUS_ID")) {
                // Without the key statusId stays null, so the latest status is shown.
                statusId = it.getLong("STATUS_ID")
            }
        }
    }

    /**
     * A null status resets to the latest status. Otherwise the id is the localId only when
     * remoteId is set, so a status without a remoteId yields null and always reloads the latest
     * status. Example: with statusId 5, binding localId 5 does nothing, while localId 7 empties
     * the list at once, so old entries are not shown, and then starts the new query.
     */
    fun bindStatus(status: Status?) {
        if (status == null) {
            statusId = null
            loadStatusLiveData()
            return
        }
        var newStatusId = if (status.entity != null && status.entity!!.remoteId != null) status.entity!!.localId else null
        if (newStatusId == null || newStatusId != statusId) {
            statusId = newStatusId
            adapter?.replaceEntries(null)
            adapter?.notifyDataSetChanged()
            loadStatusLiveData()
        }
    }

    /**
     * With no context the query is null, and observeStatus then only detaches the previous
     * observer.
     */
    private fun loadStatusLiveData() {
        val context = context
        val statusLiveData = if (context != null) {
            if (statusId == null) {
                AppDatabase2.StatusDatabase.latestStatus(context)
            } else {
                AppDatabase2.StatusDatabase.statusById(context, statusId)
            }
        } else null
        observeStatus(statusLiveData)
    }

    /**
     * viewLifecycleOwner throws IllegalStateException when the fragment has no view, so this
     * method, and bindStatus through it, may only run between onViewCreated and onDestroyView.
     */
    private fun observeStatus(statusLiveData: LiveData<Status?>?) {
        // Only the latest query is observed, and only while the view exists.
        this.statusLiveData?.removeObservers(viewLifecycleOwner)
        this.statusLiveData = statusLiveData
        statusLiveData?.observe(viewLifecycleOwner, Observer { status ->
            this@StatusFragment.status = status
            refreshEntries()
            // The tooltip target is enabled only when there is no status or the status has no
            // entries.
            ToolTipManager.getInstance().setTargetEnabled(
                this@StatusFragment.status == null ||
                this@StatusFragment.status!!.entries == null ||
                this@StatusFragment.status!!.entries!!.isEmpty()
            )
        })
    }

    /**
     * Emissions that arrive before onViewCreated has created the adapter are ignored. Adopting the
     * loaded entity's localId pins a latest-status query to a concrete id, which later bindStatus
     * and clearStatusIfCurrent calls compare against.
     */
    private fun refreshEntries() {
        if (adapter != null) {
            activity?.runOnUiThread {
                status?.let { status ->
                    if (status.entity != null) {
                        statusId = status.entity!!.localId
                    }
                }
                // A null status (no status has entries left) empties the list.
                adapter?.replaceEntries(status?.entries)
                adapter?.notifyDataSetChanged()
                updateViews()
            }
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        // Passing a null parent means the root's XML layout parameters are not resolved against
        // the container.
        return layoutInflater.inflate(R.layout.fragment_status, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView(view)
        // The adapter must exist before loadStatusLiveData, because refreshEntries skips every
        // emission while it is null.
        adapter = StatusEntryAdapter(ArrayList(), this, this)
        rvStatusEntry.adapter = adapter
        loadStatusLiveData()
    }

    /**
     * Deletes the database row first, then the image keyed by title and remoteId, and only when
     * title is non-null. Any exception is printed and swallowed. The list is not edited here and
     * changes only through the observed query.
     */
    private fun deleteEntry(statusEntryEntity: StatusEntryEntity) {
        try {
            activity?.let {
                AppDatabase2.StatusDatabase.deleteEntry(it, statusEntryEntity)
                if (statusEntryEntity.title != null) {
                    ImageLoader.deleteImage(statusEntryEntity.title!!, statusEntryEntity.remoteId.toString(), ImageLoader.FileCategory.ImageType.STATUS)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Input is limited to digits and five characters, so the largest value, 99999, fits in an Int.
     * Clearing the field and then appending the current count leaves the cursor at the end. An
     * empty entry is ignored on save, and the dialog has no negative button.
     */
    private fun showEditCountDialog(entity: StatusEntryEntity) {
        try {
            activity?.let {
                val input = EditText(it)
                input.inputType = InputType.TYPE_CLASS_NUMBER
                input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
                input.setPadding(20, 20, 20, 20)
                input.setText("")
                input.append(entity.viewCount.toString())
                val builder = ThemedDialogBuilder(it)
                builder.setTitle(it.getString(R.string.title_edit_view_count))
                builder.setPositiveButton(it.getString(R.string.title_save)) { _, _ ->
                    val newViewCount = input.text.toString()
                    if (!TextUtils.isEmpty(newViewCount)) {
                        saveViewCount(entity, newViewCount)
                    }
                }
                builder.setView(input)
                builder.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With entries, the header shows the count and splits the profile ring into one segment per
     * entry, with none marked seen. For example, 3 entries give the text "3" plus the available
     * label and 3 splits. With no entries, it shows the seen label and a plain ring.
     */
    private fun updateViews() {
        if (status != null) {
            val lastEntry = status!!.entries
            if (lastEntry != null && lastEntry.isNotEmpty()) {
                tvLastMessage.text = "${lastEntry.size} ${tvLastMessage.context.getString(R.string.text_status_avaliable)}"
                rlProfilePicContainer.let {
                    it.setTotalSplits(lastEntry.size)
                    it.setShowBorder(true)
                    it.setSeen(0)
                }
            } else {
                tvLastMessage.setText(R.string.text_status_seen)
                rlProfilePicContainer.let {
                    it.setTotalSplits(0)
                    it.setSeen(0)
                    it.setShowBorder(false)
                }
            }

            // A status with a remoteId shows its title with the user label and loads its picture
            // from subtitle. A status without one shows the device owner's stored profile picture
            // when storage permission is granted.
            var subTitle = civProfilePic?.context?.getString(R.string.text_user_name)
            if (status!!.entity != null) {
                if (status!!.entity!!.remoteId != null) {
                    subTitle = "${status!!.title} (${civProfilePic?.context?.getString(R.string.text_user)})"
                    if (!TextUtils.isEmpty(status!!.subtitle)) {
                        ImageLoader.loadImage(status!!.subtitle, null, ImageLoader.FileCategory.ImageType.PROFILE, R.drawable.ic_dp_placeholder, civProfilePic, true)
                        civProfilePic?.setBorderWidth(0)
                    } else {
                        civProfilePic?.setImageResource(R.drawable.ic_dp_placeholder)
                    }
                } else if (context != null) {
                    if (PermissionManager.getInstance().hasStoragePermissions(context!!)) {
                        val profilePic = ImageLoader.getFilePath("my_profile_pic.png", null, ImageLoader.FileCategory.ImageType.PROFILE, false)
                        if (profilePic != null && profilePic.isNotEmpty()) {
                            // Files of 50 bytes or less count as unusable and show the
                            // placeholder, and larger files are decoded at 150 by 150.
                            if (File(profilePic).exists() && File(profilePic).length() > 50) {
                                civProfilePic?.setImageBitmap(ImageLoader.decodeFile(profilePic, 150, 150))
                            } else {
                                civProfilePic?.setImageResource(R.drawable.ic_dp_placeholder)
                            }
                        } else {
                            civProfilePic?.setImageResource(R.drawable.ic_dp_placeholder)
                        }
                    } else {
                        civProfilePic?.setImageResource(R.drawable.ic_dp_placeholder)
                    }
                }
            }
            tvName.text = subTitle
        } else {
            tvName.text = tvName.context.getString(R.string.text_user_name)
            tvLastMessage.text = tvName.context.getString(R.string.text_status_seen)
            rlProfilePicContainer.let {
                it.setTotalSplits(0)
                it.setShowBorder(false)
            }
        }
    }

    /**
     * The entity is changed in place before it is written. NumberFormatException is caught and
     * printed, so a value that fails to parse leaves the stored count unchanged.
     */
    private fun saveViewCount(entity: StatusEntryEntity, viewCount: String) {
        val activity = activity ?: return
        try {
            entity.viewCount = viewCount.toInt()
            AppDatabase2.StatusDatabase.updateEntry(activity, entity)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same id rule as bindStatus, so a status without a remoteId never matches and never
     * clears the screen.
     */
    fun clearStatusIfCurrent(status: Status?) {
        val statusId = if (status?.entity?.remoteId != null) status.entity!!.localId else null
        if (statusId != null && statusId == this.statusId) {
            bindStatus(null)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * A null statusId is left out of the bundle, so onCreate keeps statusId null and the
         * latest status is shown.
         */
        fun newInstance(title: String, statusId: Long?): Fragment {
            val fragment = StatusFragment()
            val bundle = Bundle()
            bundle.putString(BaseFragment.titleKey, title)
            statusId?.let { bundle.putLong("STATUS_ID", it) }
            fragment.arguments = bundle
            return fragment
        }
    }
}
