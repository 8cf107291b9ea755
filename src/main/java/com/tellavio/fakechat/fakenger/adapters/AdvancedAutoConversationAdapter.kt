/*
 * Shows a list of scheduled auto-reply messages for the advanced editor, one card per
 * AdvancedAutoConversation. Each card shows the message preview, a media thumbnail, the trigger
 * kind with its trigger words or trigger time, and the typing and end delays. The constructor
 * binds the contact and resolves two themed drawables before any row is bound, so contactId,
 * groupChat and the icon ids are ready for onBindViewHolder. Binding builds the preview text,
 * passes the thumbnail to bindMedia, then fills the trigger and delay fields and puts the item in
 * view tags. The view holder registers the shared listeners once, when it is created, so rebinding
 * a recycled card changes only the tags.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.collection.LongSparseArray
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.models.AdvancedAutoConversation
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity.TriggerType
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader

class AdvancedAutoConversationAdapter(
    private val context: Context,
    private val items: List<AdvancedAutoConversation>?,
    contactEntity: ContactEntity?,
    private val groupMembers: LongSparseArray<GroupMemberEntity>?,
    private val clickListener: View.OnClickListener,
    private val longClickListener: View.OnLongClickListener?
) : RecyclerView.Adapter<AdvancedAutoConversationAdapter.AdvancedViewHolder>() {

    /**
     * Id of the bound contact, passed to ImageLoader as a string so thumbnails are looked up under
     * that contact; it stays 0 when no contact was given.
     */
    private var contactId = 0L
    /**
     * When true, onBindViewHolder looks up each message's sender in groupMembers to show a
     * coloured name label.
     */
    private var groupChat = false
    /**
     * Theme-resolved drawable ids that bindMedia uses for the default thumbnail and for audio
     * messages.
     */
    private var placeholderRes = 0
    private var audioRes = 0

    /**
     * With resolveRefs set to true, resolveAttribute follows the reference to the drawable's
     * resource id. If the theme does not define the attribute, the light_placeholder or
     * player_logo drawable is used instead.
     */
    init {
        bindContact(contactEntity)
        val theme: Resources.Theme = context.theme
        val typedValue = TypedValue()
        placeholderRes = if (theme.resolveAttribute(R.attr.placeholderDrawable, typedValue, true)) typedValue.resourceId else R.drawable.light_placeholder
        val audioValue = TypedValue()
        audioRes = if (theme.resolveAttribute(R.attr.playerLogo, audioValue, true)) audioValue.resourceId else R.drawable.player_logo
    }

    /**
     * A null entity leaves the earlier contactId and groupChat unchanged, so passing null never
     * clears a binding. Rows already on screen keep their old look until they are bound again.
     */
    fun bindContact(entity: ContactEntity?) {
        if (entity != null) {
            this.contactId = entity.id
            this.groupChat = entity.isGroup
        }
    }

    /**
     * Every row uses the same card layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvancedViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.advanced_adapter_conversation, null)
        return AdvancedViewHolder(view)
    }

    override fun onBindViewHolder(holder: AdvancedViewHolder, position: Int) {
        // When items is null, getItemCount reports 0, so this early return leaves the holder
        // untouched.
        val items = items ?: return
        val item = items[position]
        val advancedConversation = item.advancedConversation
        // Holders are recycled, so the sender label is hidden first. It is shown again only for an
        // incoming group message whose sender is found in groupMembers.
        holder.senderName?.visibility = View.GONE
        if (groupChat) {
            val members = groupMembers
            if (members != null) {
                // When the conversation is missing, the lookup uses key 0 and shows a name only if
                // a member is stored under that key.
                val member = members.get(advancedConversation?.senderId ?: 0L)
                if (member != null && holder.senderName != null) {
                    holder.senderName?.setText(member.name)
                    holder.senderName?.setTextColor(member.color)
                    if (advancedConversation != null && !advancedConversation.isOutgoing) {
                        holder.senderName?.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            holder.senderName?.visibility = View.GONE
        }
        // Preview text by message type: audio, music and favourite use fixed string resources.
        // Image and video use the caption when it is non-empty and a fixed label otherwise. Every
        // other type shows the raw text.
        val textBuilder = StringBuilder()
        if (advancedConversation?.messageType == MessageType.AUDIO) {
            textBuilder.append(holder.text.context.getString(R.string.audio_message))
        } else if (advancedConversation?.messageType == MessageType.MUSIC) {
            textBuilder.append(holder.text.context.getString(R.string.music))
        } else if (advancedConversation?.messageType == MessageType.IMAGE) {
            if (!TextUtils.isEmpty(advancedConversation.text)) {
                textBuilder.append(advancedConversation.text)
            } else {
                textBuilder.append(holder.text.context.getString(R.string.image))
            }
        } else if (advancedConversation?.messageType == MessageType.VIDEO) {
            if (!TextUtils.isEmpty(advancedConversation.text)) {
                textBuilder.append(advancedConversation.text)
            } else {
                textBuilder.append(holder.text.context.getString(R.string.video))
            }
        } else if (advancedConversation?.messageType == MessageType.FAVOURITE) {
            textBuilder.append(holder.text.context.getString(R.string.thumbs_up))
        } else {
            textBuilder.append(advancedConversation?.text)
        }
        bindMedia(advancedConversation, holder)
        // Timed media get their duration added in parentheses after the label, for example an
        // audio row with duration 0:12 reads as the audio-message string followed by " (0:12)".
        if (advancedConversation?.messageType == MessageType.MUSIC || advancedConversation?.messageType == MessageType.AUDIO || advancedConversation?.messageType == MessageType.VIDEO) {
            textBuilder.append(" (")
            textBuilder.append(advancedConversation.duration)
            textBuilder.append(")")
        }
        holder.text.setText(textBuilder)
        // Trigger time and trigger words are filled on every row, but their containers are shown
        // only for TIME or WORD triggers further down.
        holder.triggerTime.setText(CommonUtils.formatDuration(advancedConversation?.scheduledTime))
        holder.triggerWords.setText(AdvancedAutoConversationEntity.joinTriggerWords(item.triggerWords))
        // Reset to the typing label on each bind, because a recycled holder may still show the
        // recording label from an earlier audio row.
        holder.typingDelayLabel.setText(holder.typingDelayLabel.context.getString(R.string.typing_duration))
        if (advancedConversation?.messageType == MessageType.AUDIO) {
            holder.typingDelayLabel.setText(holder.typingDelayLabel.context.getString(R.string.recording_duration_advanced))
        }
        // Delays are shown in seconds with a space before the unit, for example an endDelay of 3
        // gives "3 s".
        val delayBuilder = StringBuilder()
        delayBuilder.append(advancedConversation?.endDelay?.toString())
        delayBuilder.append(" ")
        delayBuilder.append("s")
        holder.messageDelay.setText(delayBuilder)
        val typingBuilder = StringBuilder()
        typingBuilder.append(advancedConversation?.startDelay?.toString())
        typingBuilder.append(" ")
        typingBuilder.append("s")
        holder.typingDelay.setText(typingBuilder)
        // Both containers are hidden first, then TIME or WORD reveals exactly one. Image, video,
        // music and audio triggers change only the label text and show neither container.
        holder.triggerWordContainer.visibility = View.GONE
        holder.triggerTimeContainer.visibility = View.GONE
        // Default label, kept when triggerType is null or reaches the else branch.
        var triggerTypeText = R.string.word_text
        val triggerType = advancedConversation?.triggerType
        if (triggerType != null) {
            when (triggerType) {
                TriggerType.TIME -> {
                    triggerTypeText = R.string.trigger_type_time
                    holder.triggerTimeContainer.visibility = View.VISIBLE
                }
                TriggerType.WORD -> {
                    triggerTypeText = R.string.trigger_type_word
                    holder.triggerWordContainer.visibility = View.VISIBLE
                }
                TriggerType.IMAGE -> triggerTypeText = R.string.trigger_type_image
                TriggerType.VIDEO -> triggerTypeText = R.string.trigger_type_video
                TriggerType.MUSIC -> triggerTypeText = R.string.trigger_type_music
                TriggerType.AUDIO -> triggerTypeText = R.string.trigger_type_audio
                else -> {
                    holder.triggerWordContainer.visibility = View.GONE
                    holder.triggerTimeContainer.visibility = View.GONE
                }
            }
        } else {
            holder.triggerWordContainer.visibility = View.GONE
            holder.triggerTimeContainer.visibility = View.GONE
        }
        holder.triggerType.setText(triggerTypeText)
        // The shared click listener reads the item from the tag, and the position from
        // R.id.position. The delete button carries the same item.
        holder.itemView.tag = item
        holder.itemView.setTag(R.id.position, position)
        holder.deleteButton.tag = item
    }

    /**
     * Starts from a placeholder with the video badge hidden, so a recycled holder never keeps the
     * previous row's picture. Image and video rows load mediaPath through ImageLoader under
     * contactId, and an empty path keeps the placeholder. Audio and favourite rows get fixed
     * icons. Only video shows the imageType overlay.
     */
    private fun bindMedia(entity: ConversationEntity?, holder: AdvancedViewHolder?) {
        holder?.imageType?.visibility = View.GONE
        holder?.image?.setImageResource(placeholderRes)
        if (entity?.messageType == MessageType.IMAGE || entity?.messageType == MessageType.VIDEO) {
            if (!TextUtils.isEmpty(entity.mediaPath)) {
                ImageLoader.loadImage(entity.mediaPath, contactId.toString(), ImageLoader.FileCategory.ImageType.MEDIA, 0, holder?.image, true)
            }
        } else if (entity?.messageType == MessageType.AUDIO) {
            holder?.image?.setImageResource(audioRes)
        } else if (entity?.messageType == MessageType.FAVOURITE) {
            holder?.image?.setImageResource(R.drawable.ic_thumbs_icon)
        } else {
            holder?.image?.setImageResource(placeholderRes)
        }
        if (entity?.messageType == MessageType.VIDEO) {
            holder?.imageType?.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Looks up the card's views once when the holder is created; tvGroupMemberName is nullable
     * because the layout may not contain it.
     */
    inner class AdvancedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), CompoundButton.OnCheckedChangeListener {
        val image: ImageView = itemView.findViewById(R.id.ivImage)
        val imageType: ImageView = itemView.findViewById(R.id.ivImageType)
        private val textContainer: RelativeLayout = itemView.findViewById(R.id.rlTextContainer)
        val senderName: TextView? = itemView.findViewById(R.id.tvGroupMemberName)
        val text: TextView = itemView.findViewById(R.id.tvText)
        val deleteButton: ImageButton = itemView.findViewById(R.id.ibDeleteConversation)
        private val triggerTypeGroup: RadioGroup = itemView.findViewById(R.id.rgTriggerType)
        val triggerWords: TextView = itemView.findViewById(R.id.tvTriggerWords)
        val messageDelay: TextView = itemView.findViewById(R.id.tvMessageDelay)
        val typingDelay: TextView = itemView.findViewById(R.id.tvTypingDelay)
        val triggerTime: TextView = itemView.findViewById(R.id.tvTriggerTime)
        val triggerType: TextView = itemView.findViewById(R.id.tvTriggerType)
        val typingDelayLabel: TextView = itemView.findViewById(R.id.tvTypingDelayLabel)
        val triggerTimeContainer: RelativeLayout = itemView.findViewById(R.id.rlTriggerTimeContainer)
        val triggerWordContainer: RelativeLayout = itemView.findViewById(R.id.rlTriggerWordContainer)

        // Stores the newly selected trigger type unless it is already set
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                // The checked button's tag has to hold an AdvancedAutoConversationEntity, or this
                // cast throws. Returning early when the type is unchanged skips a needless save.
                val entity = compoundButton.tag as AdvancedAutoConversationEntity
                if (compoundButton.id == R.id.rbTriggerByWord) {
                    if (entity.triggerType == TriggerType.WORD) return
                    entity.triggerType = TriggerType.WORD
                } else if (compoundButton.id == R.id.rbTriggerByTime) {
                    if (entity.triggerType == TriggerType.TIME) return
                    entity.triggerType = TriggerType.TIME
                }
                AppDatabase2.ConversationRepository.saveConversation(compoundButton.context, entity)
            }
        }

        init {
            // One clickListener receives both card clicks and delete clicks, so it has to tell
            // them apart by the view it gets. Both views carry the item as their tag.
            itemView.setOnClickListener(clickListener)
            itemView.setOnLongClickListener(longClickListener)
            deleteButton.setOnClickListener(clickListener)
        }
    }
}
