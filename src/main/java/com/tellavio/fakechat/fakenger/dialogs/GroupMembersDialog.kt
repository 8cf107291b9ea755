/*
 * Shows the members of one group conversation in a list, lets the user add a member, and reports
 * the chosen member back to a MemberChangeListener before closing. create stores the position,
 * listener, self-chat flag and conversation on a new instance. Once the view exists, onViewCreated
 * wires the list and the two add views, then starts observing the conversation's members from
 * AppDatabase2. Each emission goes through applyMembers, which refreshes the adapter and toggles
 * the empty and add views. A save from MemberEditDialog inserts the member and sets
 * membersChanged, so the next non-empty emission selects a member and closes the dialog instead of
 * redrawing.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.adapters.GroupMembersAdapter
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager

/**
 * Passes itself to GroupMembersAdapter and to MemberEditDialog, and handles clicks on the add
 * views and on any view with id rlRoot whose tag holds a member.
 */
class GroupMembersDialog : BaseDialogFragment(), View.OnClickListener, MemberEditDialog.OnMemberSavedListener {

    private var conversation: ConversationEntity? = null
    private var adapter: GroupMembersAdapter? = null

    private var memberListener: MemberChangeListener? = null
    /**
     * When true, a built "Me" member heads the list and the add view is shown even with no stored
     * members.
     */
    private var isSelfChat = false
    /**
     * Set only by onMemberSaved; while true, the observer treats the next non-empty member list as
     * the result of the add and closes the dialog rather than redrawing.
     */
    private var membersChanged = false

    private val lifecycleRegistry = LifecycleRegistry(this)

    /**
     * Keeps the factory values in fields rather than a Bundle; create calls it once on a fresh
     * instance.
     */
    private fun setArguments(
            position: Int,
            listener: MemberChangeListener,
            isSelf: Boolean,
            conversationEntity: ConversationEntity
    ) {
        setPosition(position)
        conversation = conversationEntity
        isSelfChat = isSelf
        memberListener = listener
        isFullScreen = false
    }

    private fun setupMemberList() {
        // Returns without wiring anything if the fragment is not attached to an activity.
        val activity = activity ?: return
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvGroupMembers)
        recyclerView.layoutManager = WrapContentLinearLayoutManager(activity.applicationContext)
        requireView().findViewById<TextView>(R.id.tvNoMembers).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvAddNewMember).setOnClickListener(this)
    }

    private fun observeMembers() {
        try {
            val activity = activity ?: return
    
            // A missing conversation falls back to id -1 for the query.
            val conversationId = conversation?.contactId ?: -1L
            // The dialog's view is the lifecycle owner, so updates stop when the dialog is dismissed.
            AppDatabase2.GroupMemberStore.getGroupMembers(activity.applicationContext, conversationId).observe(viewLifecycleOwner, object : Observer<List<GroupMemberEntity>> {
                fun onMembersLoaded(members: List<GroupMemberEntity>?) {
                    // Example: after a save, the query next emits [A, B, C]; membersChanged is
                    // true and the list is non-empty, so C, the last entry, goes to the listener
                    // with this dialog's position and the dialog closes. Without the flag, the
                    // same emission only refreshes the list.
                    if (membersChanged && members != null && members.isNotEmpty()) {
                        memberListener?.onMemberSelected(position, members[members.size - 1], conversation)
                        dismiss()
                        return
                    }
                    applyMembers(members)
                }
    
                override fun onChanged(t: List<GroupMemberEntity>?) {
                    onMembersLoaded(t)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts its work to the UI thread and creates and attaches the adapter only on the first call,
     * so later emissions reuse it.
     */
    private fun applyMembers(members: List<GroupMemberEntity>?) {
        val activity = activity ?: return
        activity.runOnUiThread {
            if (adapter == null) {
                adapter = GroupMembersAdapter(false, this)
                requireView().findViewById<RecyclerView>(R.id.rvGroupMembers).adapter = adapter
            }
            // The self member, or null outside a self chat, is passed alongside the stored
            // members.
            adapter?.setMembersWithHead(buildSelfMember(), members)
            adapter?.notifyDataSetChanged()
    
            // && binds tighter than ||, so a self chat shows the add view even with an empty or
            // null list. Otherwise an empty list shows the no-members text and leaves the add
            // view's visibility as it was.
            if (members != null && members.isNotEmpty() || isSelfChat) {
                requireView().findViewById<TextView>(R.id.tvNoMembers).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvAddNewMember).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.tvNoMembers).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Returns null outside a self chat; otherwise a fresh entity with id -1 and a fixed name and
     * color, built on each call and never inserted.
     */
    private fun buildSelfMember(): GroupMemberEntity? {
        if (!isSelfChat) return null
    
        return GroupMemberEntity().apply {
            name = "Me"
            color = -0x1000000
            id = -1L
        }
    }

    // ---------------------------------------------------------------------------------------------

    override fun getLifecycle(): LifecycleRegistry {
        return lifecycleRegistry
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_group_members, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupMemberList()
        // Runs after setupMemberList so the RecyclerView already has its layout manager when
        // applyMembers attaches the adapter.
        observeMembers()
    }

    // ---------------------------------------------------------------------------------------------

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvNoMembers, R.id.tvAddNewMember -> {
                // Shown through childFragmentManager with this dialog as its
                // OnMemberSavedListener, so a save comes back to onMemberSaved.
                val memberEditDialog = MemberEditDialog.newInstance(1, this)
                memberEditDialog.show(childFragmentManager, MemberEditDialog::class.java.simpleName)
            }

            R.id.rlRoot -> {
                // The view's tag must hold a GroupMemberEntity; any other tag makes this cast
                // throw.
                val member = v.tag as GroupMemberEntity
                if (memberListener != null) {
                    memberListener?.onMemberSelected(position, member, conversation)
                }
                // Closes even when no listener is set.
                dismiss()
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    override fun onMemberSaved(position: Int, groupMember: GroupMemberEntity, isNew: Boolean) {
        // Does nothing when detached. Otherwise it tags the member with the conversation's
        // contactId, or 0 when there is none, inserts it, and arms membersChanged. The position
        // and isNew arguments are not used.
        context?.let {
            val conversationId = conversation?.contactId ?: 0L
            groupMember.groupId = conversationId
            AppDatabase2.GroupMemberStore.insertGroupMember(it, groupMember)
            membersChanged = true
        }
    }

    /**
     * Receives the dialog's position, the chosen member and the conversation, either from a row
     * click or after a completed add.
     */
    interface MemberChangeListener {
        fun onMemberSelected(position: Int, groupMember: GroupMemberEntity?, conversationEntity: ConversationEntity?)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // ---------------------------------------------------------------------------------------------

    companion object {

        /**
         * Builds the dialog and fills its fields; the bare constructor leaves conversation and
         * listener null.
         */
        @JvmStatic
        fun create(
                position: Int,
                conversationEntity: ConversationEntity,
                isSelf: Boolean,
                fromListener: MemberChangeListener
        ): GroupMembersDialog {
            val groupMembersDialog = GroupMembersDialog()
            groupMembersDialog.setArguments(position, fromListener, isSelf, conversationEntity)
            return groupMembersDialog
        }
    }
}
