/*
 * Shows contacts as avatar-and-name cells in a RecyclerView. The adapter reads the list given to
 * its constructor, and setContacts refills that list in place. Each bound cell carries its
 * ContactEntity as the view tag, so the single click listener set on every cell can tell which
 * contact was tapped.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.views.CircleImageView

/**
 * contacts may be null. The adapter then shows no items, and setContacts does nothing.
 */
class ContactAvatarAdapter (private val contacts: MutableList<ContactEntity>?, private val clickListener: View.OnClickListener): RecyclerView.Adapter<ContactAvatarAdapter.ContactAvatarViewHolder>() {
    override fun onBindViewHolder(viewHolder: ContactAvatarViewHolder, position: Int) {
        try {
            if (contacts == null) return
            val contactEntity: ContactEntity = contacts.get(position)

            viewHolder.nameText.setText(contactEntity.name)

            val defaultAvatarId: Int = R.drawable.default_avatar
            // A border of width 2 goes on with the default image and is set to 0 once a profile
            // picture is requested. This way a recycled cell never keeps the border state of the
            // previous contact.
            viewHolder.avatar.setBorderWidth(2)
            viewHolder.avatar.setImageResource(defaultAvatarId)
            if (!TextUtils.isEmpty(contactEntity.profilePic)) {
                ImageLoader.loadImage(
                        contactEntity.profilePic,
                        null,
                        ImageLoader.FileCategory.ImageType.PROFILE,
                        defaultAvatarId,
                        viewHolder.avatar,
                        true
                )
                viewHolder.avatar.setBorderWidth(0)
            } else {
                viewHolder.avatar.setImageResource(defaultAvatarId)
            }

            // The click listener attached in onCreateViewHolder reads this tag to find the tapped
            // contact.
            viewHolder.itemView.setTag(contactEntity)
        } catch (e: Exception) {
            // Any failure while binding is only logged, and the cell keeps whatever was set before
            // the failure.
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ContactAvatarViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(viewGroup.getContext())
        val view: View = inflater.inflate(R.layout.contact_avatar_item_layout, null)
        view.setOnClickListener(clickListener)
        return ContactAvatarViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contacts?.size ?: 0
    }

    /**
     * Replaces the contents of the existing list, not the reference, and a null argument changes
     * nothing. No notify call is made, so callers must notify the adapter afterwards for the view
     * to refresh.
     */
    fun setContacts(contacts: List<ContactEntity>?) {
        if (contacts != null) {
            this.contacts?.clear()
            this.contacts?.addAll(contacts)
        }
    }

    inner class ContactAvatarViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView
        val avatar: CircleImageView

        init {
            nameText = itemView.findViewById(R.id.tvName)
            avatar = itemView.findViewById(R.id.civProfilePic)
        }
    }
}
