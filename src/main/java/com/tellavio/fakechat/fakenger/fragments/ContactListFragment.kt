/*
 * Shows the chat list and the story strip in one RecyclerView, filled from database LiveData. Once
 * the view exists, setupRecyclerView builds a ConversationsAdapter over the contacts list, then
 * observes statuses and contacts with the view's lifecycle owner. Each emission refills the shared
 * lists, refreshes the adapter and sends unread counts to MainActivity. Rows carry their model as
 * a view tag and report to onClick and onLongClick, which open conversations, story viewers or
 * editors, or show a popup that changes a chat's delivery state and saves it to the database.
 */
package com.tellavio.fakechat.fakenger.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.tellavio.fakechat.fakenger.AddContactActivity
import com.tellavio.fakechat.fakenger.AddGroupActivity
import com.tellavio.fakechat.fakenger.MainActivity
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.StatusViewActivity
import com.tellavio.fakechat.fakenger.adapters.ConversationsAdapter
import com.tellavio.fakechat.fakenger.ads.PreferenceStore
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.ads.ToolTipManager
import com.tellavio.fakechat.fakenger.dialogs.ThemedDialogBuilder
import com.tellavio.fakechat.fakenger.observables.ObservableValue
import com.tellavio.fakechat.fakenger.models.ContactConversation as Contact
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ActivityLauncher
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager
import kotlinx.android.synthetic.main.fragment_contact_list.*

class ContactListFragment : BaseFragment(),
    View.OnClickListener,
    View.OnLongClickListener {
    // Starts true when the "TUTORIAL_CREATE_STORY" preference is not enabled, but each contacts
    // emission overwrites it from ObservableValue before it is checked.
    private var showingTutorial = false
    private var contactAdapter: ConversationsAdapter? = null
    // Passed to the adapter in setupRecyclerView and refilled in place by the observer, never
    // reassigned. Once observed, index 0 is always a blank Contact placeholder ahead of the loaded
    // chats.
    val contacts = ArrayList<Contact>()
    // Holds the loaded stories, or a single blank Status when none exist.
    val statuses = ArrayList<Status>()
    private var filteredContacts = ArrayList<Contact>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.apply {
            val pref = PreferenceStore.getInstance()
            // Example: the preference not enabled gives true, so the story tutorial is still
            // pending.
            showingTutorial = !pref.isClassEnabled(this, "TUTORIAL_CREATE_STORY")
        }

        arguments?.apply {
            // Reads back the title that newInstance stored.
            setTitle(this.getString(BaseFragment.titleKey))
        }
    }

    private fun onSetupComplete() {
    }


    private fun filterContacts(query: String?) {
        filteredContacts.clear()
        if (!TextUtils.isEmpty(query)) {
            if (contacts.isNotEmpty()) {
                contacts.forEach { contact ->
                    if (!TextUtils.isEmpty(contact.contact?.name)) {
                        if (contact.contact?.name?.lowercase()?.contains(query?.lowercase() ?: "") == true) {
                            filteredContacts.add(contact)
                        }
                    }
                }
            }
        } else {
            filteredContacts.addAll(contacts)
        }

        contactAdapter?.apply {
            setConversations(filteredContacts)
            refreshAdapter()
        }
    }


    private fun loadStatusData() {
        activity?.applicationContext?.apply {
            observeStatuses(AppDatabase2.StatusDatabase.getAllStatuses(this))
        }
    }

    private fun loadContacts() {
        activity?.applicationContext?.apply {
            observeContacts(AppDatabase2.getContactConversations(this))
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // A chat row's tag holds its Contact. Only a non-null inner contact opens the
            // conversation.
            R.id.rlContactRoot -> {
                try {
                    (v.getTag(R.id.contact) as Contact).contact?.let {
                        ActivityLauncher.openConversation(activity, it)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            R.id.rlAddStoryRoot -> {
                try {
                    with(v.getTag(R.id.story) as Status) {
                        // The user's own story cell: with at least one entry it opens the viewer
                        // as the user's own story, otherwise the story editor with nothing
                        // preloaded.
                        if ((entries?.size ?: 0) > 0) {
                            openStatusView(this, true)
                        } else {
                            ActivityLauncher.openEditStatus(activity, null)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            R.id.rlStoryItemRoot -> {
                try {
                    (v.getTag(R.id.story) as Status).apply {
                        // A story from someone else. openStatusView does nothing if it has no
                        // entries.
                        openStatusView(this, false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onLongClick(view: View?): Boolean {
        when (view?.id) {
            R.id.rlContactRoot -> {
                context?.let {
                    // The cast is not guarded here, unlike in onClick.
                    val contact = (view.getTag(R.id.contact) as Contact).contact
                    val popMenu = PopupMenu(it, view)

                    popMenu.inflate(R.menu.editor_menu_contact)

                    popMenu.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            // Each of the four state options sets messageUnread and saves the
                            // contact. The `it` in these calls is the Context from the outer let,
                            // not the menu item, which is named item.
                            R.id.optSeen -> {
                                contact?.apply {
                                    messageUnread = ContactEntity.ContactSource.SEEN
                                    AppDatabase2.updateContact(it, this)
                                }
                            }

                            R.id.optReceived -> {
                                contact?.apply {
                                    messageUnread = ContactEntity.ContactSource.RECEIVED
                                    AppDatabase2.updateContact(it, this)
                                }
                            }

                            R.id.optNotSent -> {
                                contact?.apply {
                                    messageUnread = ContactEntity.ContactSource.NOT_SENT
                                    AppDatabase2.updateContact(it, this)
                                }
                            }

                            R.id.optNotReceived -> {
                                contact?.apply {
                                    messageUnread = ContactEntity.ContactSource.NOT_RECEIVED
                                    AppDatabase2.updateContact(it, this)
                                }
                            }

                            R.id.optEditContact -> {
                                openContactEditor(contact)
                            }

                            R.id.optRemoveContact -> {
                                showDeleteDialog(contact)
                            }

                            else -> {

                            }
                        }
                        // Returning false reports the menu item as unhandled, although the action
                        // above has already run.
                        false
                    }

                    popMenu.show()
                }

            }
        }

        // A chat row consumes its long press, so no click follows the menu on release. A story's
        // long press stays unconsumed, so the framework still delivers its click.
        return view?.id == R.id.rlContactRoot
    }

    private fun openContactEditor(contact: ContactEntity?) {
        try {
            // A non-null contact that is not a group opens AddContactActivity. A group, or a null
            // contact, opens AddGroupActivity, with a null "CONTACT" extra in the null case.
            val intent = if (contact != null && !contact.isGroup) {
                Intent(activity, AddContactActivity::class.java).also {
                    it.putExtra("CONTACT", contact)
                }
            } else {
                Intent(activity, AddGroupActivity::class.java).also {
                    it.putExtra("CONTACT", contact)
                }
            }
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    private fun openStatusView(status: Status?, myStatus: Boolean) {
        try {
            // Zero or null entries, or a null entity, start nothing.
            if ((status?.entries?.size ?: 0) > 0) {
                status?.apply {
                    entity?.apply {
                        startActivity(Intent(activity, StatusViewActivity::class.java).apply {
                            putExtra("STATUS_ID", entity?.localId)
                            // The viewer always starts with a viewed count of 0.
                            putExtra("STATUS_VIEWED_COUNT", 0)
                            putExtra("IS_MY_STATUS", myStatus)
                        })
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    // Runs from onViewCreated, so the synthetic rvContact view and viewLifecycleOwner are both
    // available. The adapter is created before either observer is registered because both
    // observers call into contactAdapter.
    private fun setupRecyclerView() {
        activity?.applicationContext?.apply {
            rvContact.layoutManager = WrapContentLinearLayoutManager(this)
        }
        contactAdapter = ConversationsAdapter(contacts, this, this)
        rvContact.adapter = contactAdapter
        loadStatusData()
        loadContacts()
        onSetupComplete()
    }


    private fun observeStatuses(data: LiveData<List<Status>>) {
        statuses.clear()
        // Tied to the view's lifecycle, so the observer stops when the view is destroyed and a new
        // one is added when the view is recreated.
        data.observe(viewLifecycleOwner, Observer {
            try {
                // Each emission replaces the whole list rather than merging into it.
                statuses.clear()
                it?.apply {
                    statuses.addAll(it)
                }
                // With no stories the strip still holds the user's own cell, which opens the story creator
                if (statuses.isEmpty()) statuses.add(Status())
                // Counts are taken after the placeholder is added, but updateStatusCount counts
                // only entries whose entity has a remoteId other than -1.
                updateStatusCount(statuses)
                contactAdapter?.setStories(statuses)
            } catch (ignored: Exception) {
            }
        })
    }

    private fun observeContacts(data: LiveData<List<Contact>>) {
        // the list always starts with an empty entry before the loaded contacts
        contacts.clear()
        contacts.add(Contact())
        data.observe(viewLifecycleOwner, Observer {
            try {
                contacts.clear()
                contacts.add(Contact())
                // A null emission is treated as an empty list, leaving only the placeholder.
                contacts.addAll(it ?: listOf())
                refreshAdapter()
                // Tests the emitted list, not contacts, because contacts always holds the
                // placeholder. An empty result shows the empty-state text and marks the tooltip as
                // shown.
                if (it.isNullOrEmpty()) {
                    tvNoContacts.visibility = View.VISIBLE
                    ToolTipManager.getInstance().setShown(true)
                } else {
                    tvNoContacts.visibility = View.GONE
                    ToolTipManager.getInstance().setShown(false)
                }
                updateContactCount(contacts)

                showingTutorial = ObservableValue.getInstance().getValue()
                if (showingTutorial) {
                    // A size above 1 means at least one real chat beyond the placeholder. Example:
                    // placeholder plus 3 chats gives size 4, so the tutorial is shown once with an
                    // argument of 200 and the flag is cleared.
                    if (contacts.size > 1 && activity is MainActivity) {
                        (activity as MainActivity).showStoryTutorial(200)
                        showingTutorial = false
                    }
                }

            } catch (ignored: java.lang.Exception) {
            }
        })
    }

    private fun refreshAdapter() {
        if (contactAdapter != null) {
            // The refresh is posted to the main thread. It is skipped when the fragment has no
            // activity or the adapter is not built yet.
            activity?.runOnUiThread {
                try {
                    contactAdapter?.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    }

    private fun showDeleteDialog(contact: ContactEntity?) {
        context?.apply {
            val builder = ThemedDialogBuilder(this)
            builder.setCancelable(true)
            builder.setTitle(R.string.delete_contact)
            builder.setMessage(R.string.delete_dialog_message)
            // Deletion runs only on the positive button. Cancel and dismissing the dialog leave
            // the contact unchanged.
            builder.setPositiveButton(R.string.delete) { _: DialogInterface, _: Int ->
                deleteContact(contact)
            }
            builder.setNegativeButton(R.string.cancel, DoNothingClickListener)
            builder.show()
        }
    }

    private fun deleteContact(contact: ContactEntity?) {

        contact?.apply {
            // The profile image file is removed first, then the database record. A null contact
            // skips both.
            ImageLoader.deleteImage(profilePic, ImageLoader.FileCategory.ImageType.PROFILE)
            activity?.applicationContext?.let {
                AppDatabase2.removeContact(it, contact)
            }
        }
    }

    // A shared no-op so the cancel button only closes the dialog.
    private object DoNothingClickListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    private fun updateStatusCount(statuses: ArrayList<Status>) {
        val newStatuses = ArrayList<Status>()
        statuses.forEach {
            // Entries with no entity, or with a remoteId of -1, are left out. Example: remoteIds
            // -1, 5 and 7 give a count of 2.
            if ((it.entity?.remoteId ?: -1) != -1L) {
                newStatuses.add(it)
            }
        }
        (activity as? MainActivity)?.setUnreadPeopleCount(newStatuses.size)
    }

    private fun updateContactCount(contacts: ArrayList<Contact>) {
        val newContacts = ArrayList<Contact>()
        contacts.forEach {
            // A contact whose messageUnread is null or has ordinal 0 is not counted, so the
            // placeholder entry only counts if its contact has a nonzero ordinal.
            if ((it.contact?.messageUnread?.ordinal ?: 0) > 0) {
                newContacts.add(it)
            }
        }
        (activity as? MainActivity)?.setUnreadCount(newContacts.size)
    }

    companion object {
        /**
         * The title goes into the arguments Bundle so that onCreate can read it back after the
         * fragment is recreated.
         */
        fun newInstance(title: String): ContactListFragment {
            return ContactListFragment().apply {
                arguments = Bundle().also {
                    it.putString(BaseFragment.titleKey, title)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a change to this setting takes effect when the user returns
        // to the fragment.
        if (SettingsManager.getInstance().isNewUi) {
            rlWatchAllContainer.visibility = View.GONE
        } else {
            rlWatchAllContainer.visibility = View.VISIBLE
        }
    }

}
