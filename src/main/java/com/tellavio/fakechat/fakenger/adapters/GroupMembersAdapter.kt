/*
 * Lists group members with an avatar and a name drawn in each member's color, optionally with edit
 * and delete buttons. Members come from setMembers, which keeps the caller's list, or from
 * setMembersWithHead, which builds a new list with an optional head first. Until either is called,
 * the adapter is empty. The row and both buttons share one click listener, and each carries its
 * GroupMemberEntity as its tag, so the listener tells actions apart by the view it receives.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader

class GroupMembersAdapter (private val showDeleteButtons: Boolean, private val clickListener: View.OnClickListener) :RecyclerView.Adapter<GroupMembersAdapter.GroupMemberViewHolder>() {
     /**
      * Null until a setter runs, and getItemCount reports 0 until then.
      */
     private var members: MutableList<GroupMemberEntity>? = null

     override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): GroupMemberViewHolder {
         val inflater: LayoutInflater = LayoutInflater.from(viewGroup.context)
         val view: View = inflater.inflate(R.layout.group_member_item_layout, viewGroup, false)
         view.setOnClickListener(clickListener)
         return GroupMemberViewHolder(view, clickListener)
     }

    override fun onBindViewHolder(
            viewHolder: GroupMemberViewHolder, position: Int) {
        val members = this.members
        // Positions past the end of the current list are skipped without binding.
        if (members == null || position >= members.size) return
        val groupMember: GroupMemberEntity = members.get(position)

        // The default is set first, so a recycled row starts from the default picture before any
        // load is requested.
        viewHolder.colorView.setImageResource(R.drawable.default_avatar)
        val photoUrl: String? = groupMember.getProfileImage()
        if (!TextUtils.isEmpty(photoUrl)) {
            ImageLoader.loadImage(
                    photoUrl,
                    null,
                    ImageLoader.FileCategory.ImageType.PROFILE,
                    R.drawable.default_avatar,
                    viewHolder.colorView,
                    true
            )

        } else {
            viewHolder.colorView.setImageResource(R.drawable.default_avatar)
        }

        viewHolder.nameView.setText(groupMember.getName())
        viewHolder.nameView.setTextColor(groupMember.getColor())

        viewHolder.itemView.setTag(groupMember)

        // The container is only ever made visible here, never hidden. With showDeleteButtons
        // false, it keeps whatever visibility the layout gives it.
        if (showDeleteButtons) {
            viewHolder.editButtonContainer.visibility = View.VISIBLE
            viewHolder.editButton.tag = groupMember
            viewHolder.deleteButton.tag = groupMember
        }
    }

    override fun getItemCount(): Int {
        return members?.size ?: 0
    }

    fun setMembersWithHead(head: GroupMemberEntity?, members: List<GroupMemberEntity>?) {
        // A new list, so a list the caller passed to setMembers (or passes here) is left as it is.
        this.members = mutableListOf()
        if (head != null) this.members?.add(head)
        if (members != null) {
            this.members?.addAll(members)
        }
    }

    /**
     * Keeps a reference to the caller's list, so later changes to it show on the next bind.
     * Neither setter notifies the adapter, so callers must do so.
     */
    fun setMembers(members: MutableList<GroupMemberEntity>?) {
        this.members = members
    }

    inner class GroupMemberViewHolder(itemView: View, onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
        val colorView: ImageView = itemView.findViewById(R.id.ivMemberColor)
        val nameView: TextView = itemView.findViewById(R.id.tvMemberName)
        val editButton: ImageButton
        val deleteButton: ImageButton
        val editButtonContainer: ViewGroup = itemView.findViewById(R.id.llEditButtonContainer)

        init {
            editButton = itemView.findViewById(R.id.ibEditMember)
            deleteButton = itemView.findViewById(R.id.ibDeleteMember)
            editButton.setOnClickListener(onClickListener)
            deleteButton.setOnClickListener(onClickListener)
        }
    }
}
