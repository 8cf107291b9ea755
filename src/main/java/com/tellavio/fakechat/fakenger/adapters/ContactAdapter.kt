/*
 * Displays contacts in a RecyclerView, where each row shows the name, a lowercased group or mobile
 * label, an avatar and a background colour that marks selection. Both background colours are
 * resolved from the theme once, in the constructor, with fixed colour resources as fallbacks, and
 * then reused for every bind. Every row shares the same click and long-click listeners, so each
 * row's tags carry the bound contact and its position for the listeners to read back. The list is
 * held by reference and refilled in place by replaceContacts.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.views.CircleImageView

class ContactAdapter(private val context: Context, private val contacts: MutableList<ContactEntity>?,
                     private val clickListener: View.OnClickListener, private val longClickListener: View.OnLongClickListener?) : RecyclerView.Adapter<ContactAdapter.ContactViewHolder>() {

    /**
     * Background for unselected rows, fixed after the init block runs.
     */
    private var defaultColor: Int = 0
    /**
     * Background for rows whose contact has isSelected set.
     */
    private var selectedColor: Int = 0

    init {

        val theme = context.theme
        val typedValue = TypedValue()
        // The third argument follows attribute references, so a theme that points the attribute at
        // another resource still yields the final value in data.
        if (theme.resolveAttribute(R.attr.background, typedValue, true)) {
            defaultColor = typedValue.data
        } else {
            defaultColor = ContextCompat.getColor(context, R.color.white)
        }

        val selectedValue = TypedValue()
        if (theme.resolveAttribute(R.attr.contactsItemBackgroundSelected, selectedValue, true)) {
            selectedColor = selectedValue.data
        } else {
            selectedColor = ContextCompat.getColor(context, R.color.colorBackgroundMessage)
        }
    }

    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameText: TextView = itemView.findViewById(R.id.tvName)
        val lastMessageText: TextView = itemView.findViewById(R.id.tvLastMessage)
        val avatarView: CircleImageView = itemView.findViewById(R.id.civProfilePic)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        try {
            val contact = contacts?.get(position)
            if (contact != null) {
                holder.nameText.text = contact.name
                // The label is appended after a single space, so a group row reads " group" in
                // English.
                holder.lastMessageText.text = " "
                if (contact.isGroup) {
                    holder.lastMessageText.append(holder.lastMessageText.context.getString(R.string.group).lowercase())
                } else {
                    holder.lastMessageText.append(holder.lastMessageText.context.getString(R.string.mobile).lowercase())
                }
                holder.avatarView.setBorderWidth(0)
                // The placeholder is set before any picture is requested, so a recycled row starts
                // from it rather than from the previous contact's image.
                holder.avatarView.setImageResource(R.drawable.avatar_circle_large)
                // TextUtils.isEmpty is true for both null and "", so either case keeps the
                // placeholder.
                if (!TextUtils.isEmpty(contact.profilePic)) {
                    ImageLoader.loadImage(contact.profilePic, null, ImageLoader.FileCategory.ImageType.PROFILE, R.drawable.avatar_circle_large, holder.avatarView,true)
                    holder.avatarView.setBorderWidth(0)
                } else {
                    holder.avatarView.setImageResource(R.drawable.avatar_circle_large)
                }

                // Both branches set a colour because rows are recycled and would otherwise keep an
                // earlier row's selection state.
                if (contact.isSelected) {
                    holder.itemView.setBackgroundColor(selectedColor)
                } else {
                    holder.itemView.setBackgroundColor(defaultColor)
                }
                // The listeners read the contact from tag and the adapter position from the
                // R.id.position tag.
                holder.itemView.tag = contact
                holder.itemView.setTag(R.id.position, position)
            }

        } catch (ex: Exception) {
            // A failure is only logged, and the row keeps whatever was bound before the exception.
            ex.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_contact, null)
        itemView.setOnClickListener(clickListener)
        itemView.setOnLongClickListener(longClickListener)
        return ContactViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return contacts?.size ?: 0
    }

    /**
     * A null argument leaves the current contents unchanged. No change notification is sent here.
     */
    fun replaceContacts(contacts: List<ContactEntity>?) {
        if (contacts != null) {
            this.contacts?.clear()
            this.contacts?.addAll(contacts)
        }
    }
}
