/*
 * Shows the simple auto-conversation list, where each card has a message preview, a thumbnail and,
 * in group chats, the sender name of incoming messages. The constructor binds the contact and
 * resolves the themed drawables before any row is bound. onBindViewHolder builds the preview text,
 * passes the thumbnail to bindMedia, and stores the item and its position in view tags for the
 * shared click listeners. Every view reference in the holder is nullable, so a view the layout
 * lacks is skipped through safe calls.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LongSparseArray
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader

class AutoConversationAdapter(
    private val context: Context,
    private val items: List<AutoConversationEntity>?,
    contactEntity: ContactEntity?,
    private val groupMembers: LongSparseArray<GroupMemberEntity>?,
    private val clickListener: View.OnClickListener,
    private val longClickListener: View.OnLongClickListener?
) : RecyclerView.Adapter<AutoConversationAdapter.AutoViewHolder>() {

    /**
     * contactId sets where ImageLoader looks for media, and groupChat turns sender-name lookup on
     * or off.
     */
    private var contactId: Long = 0
    private var groupChat = false
    private var placeholderRes = 0
    private var audioRes = 0

    /**
     * Resolves the theme's placeholder and audio drawables once, falling back to the fixed
     * drawables when the theme does not define the attributes.
     */
    init {
        bindContact(contactEntity)
        val theme = context.theme
        val typedValue = TypedValue()
        placeholderRes = if (theme.resolveAttribute(R.attr.placeholderDrawable, typedValue, true)) typedValue.resourceId else R.drawable.light_placeholder
        val audioValue = TypedValue()
        audioRes = if (theme.resolveAttribute(R.attr.playerLogo, audioValue, true)) audioValue.resourceId else R.drawable.player_logo
    }

    /**
     * A null contact keeps the earlier values, so this can only set a binding, never clear it.
     */
    fun bindContact(entity: ContactEntity?) {
        if (entity != null) {
            this.contactId = entity.id
            groupChat = entity.isGroup
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_conversation_transparent, null)
        return AutoViewHolder(view)
    }

    override fun onBindViewHolder(holder: AutoViewHolder, position: Int) {
        // A null list skips binding. Otherwise position indexes items directly and must stay below
        // getItemCount.
        val item = items?.get(position) ?: return
        // Hidden first because holders are recycled; shown only for an incoming group message
        // whose sender is in groupMembers.
        holder.senderName?.visibility = View.GONE
        if (groupChat) {
            val members = groupMembers
            if (members != null) {
                val member = members.get(item.senderId)
                if (member != null && holder.senderName != null) {
                    holder.senderName?.setText(member.name)
                    holder.senderName?.setTextColor(member.color)
                    if (!item.isOutgoing) {
                        holder.senderName?.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            holder.senderName?.visibility = View.GONE
        }
        // Image and video show their caption, or a fixed label when the caption is empty.
        // Favourite uses a literal, audio uses a string resource, and other types show the raw
        // text. No duration is added here.
        val textBuilder = StringBuilder()
        val messageType = item.messageType
        if (messageType == MessageType.IMAGE) {
            if (!TextUtils.isEmpty(item.text)) {
                textBuilder.append(item.text)
            } else {
                textBuilder.append(holder.text?.context?.getString(R.string.image))
            }
        } else if (item.messageType == MessageType.VIDEO) {
            if (!TextUtils.isEmpty(item.text)) {
                textBuilder.append(item.text)
            } else {
                textBuilder.append(holder.text?.context?.getString(R.string.video))
            }
        } else if (item.messageType == MessageType.FAVOURITE) {
            textBuilder.append("Thumbs up")
        } else if (item.messageType == MessageType.AUDIO) {
            textBuilder.append(holder.text?.context?.getString(R.string.audio_message))
        } else {
            textBuilder.append(item.text)
        }
        bindMedia(item, holder)
        holder.text?.text = textBuilder
        // The card carries both the item and its position, and the delete button carries the same
        // item, so the shared click listener can act on the right row.
        holder.itemView.tag = item
        holder.itemView.setTag(R.id.position, position)
        holder.deleteButton?.tag = item
    }

    /**
     * Resets to the placeholder with the video badge hidden, then sets icons for favourite and
     * audio. It loads mediaPath only for image and video, and an empty path keeps the placeholder.
     */
    private fun bindMedia(entity: ConversationEntity, holder: AutoViewHolder) {
        holder.imageType?.visibility = View.GONE
        holder.image?.setImageResource(placeholderRes)
        if (entity.messageType != MessageType.IMAGE && entity.messageType != MessageType.VIDEO) {
            if (entity.messageType == MessageType.FAVOURITE) {
                holder.image?.setImageResource(R.drawable.ic_thumbs_icon)
            } else if (entity.messageType == MessageType.AUDIO) {
                holder.image?.setImageResource(audioRes)
            } else {
                holder.image?.setImageResource(placeholderRes)
            }
        } else if (!TextUtils.isEmpty(entity.mediaPath)) {
            ImageLoader.loadImage(entity.mediaPath, contactId.toString(), ImageLoader.FileCategory.ImageType.MEDIA, 0, holder.image, true)
        }
        if (entity.messageType == MessageType.VIDEO) {
            holder.imageType?.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    inner class AutoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView? = itemView.findViewById(R.id.ivImage)
        val imageType: ImageView? = itemView.findViewById(R.id.ivImageType)
        val text: TextView? = itemView.findViewById(R.id.tvText)
        val senderName: TextView? = itemView.findViewById(R.id.tvGroupMemberName)
        val deleteButton: ImageView? = itemView.findViewById(R.id.ibDeleteConversation)

        /**
         * Listeners are registered once per holder, so rebinding only changes the tags they read.
         */
        init {
            itemView.setOnClickListener(clickListener)
            itemView.setOnLongClickListener(longClickListener)
            deleteButton?.setOnClickListener(clickListener)
        }
    }
}
