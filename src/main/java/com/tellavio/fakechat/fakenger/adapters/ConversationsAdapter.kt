/*
 * Drives the conversation list. Position 0 is a horizontal strip of stories, and every later
 * position is one conversation row built from a ContactConversation. onBindViewHolder fills each
 * row with a single avatar or a two-picture group avatar, a status icon from applyReadState, a
 * relative time from formatLastSeen and a last-message preview. Stories live in their own list,
 * which setStories refills and a new StoriesAdapter reads at each bind of position 0. That
 * StoriesAdapter gets the same click and long-click listeners as the rows. Rows and avatars carry
 * their ContactConversation under R.id.contact for those listeners.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.models.ContactConversation
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.UiUtils
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager
import com.tellavio.fakechat.fakenger.views.CircleImageView
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * conversations also sets the item count. Its first element sits at the stories position, so it is
 * never drawn as a conversation row.
 */
class ConversationsAdapter (private val conversations: MutableList<ContactConversation>?,
                            private val onItemClickListener: View.OnClickListener,
                            private val onItemLongClickListener: View.OnLongClickListener): RecyclerView.Adapter<ConversationsAdapter.ConversationBaseViewHolder>() {
    /**
     * Kept apart from conversations. setStories replaces its contents, and each bind of position 0
     * passes it to a new StoriesAdapter.
     */
    private var stories: ArrayList<Status> = ArrayList()
    private val storyClickListener: View.OnClickListener = onItemClickListener
    private val storyLongClickListener: View.OnLongClickListener = onItemLongClickListener

    override fun onBindViewHolder(viewHolder: ConversationBaseViewHolder, position: Int) {
        try {
            if (conversations == null) return

            val contactConversation: ContactConversation = conversations.get(position)
            val contactEntity: ContactEntity? = contactConversation.contact
            // A null contact is treated as a one-to-one conversation.
            val isGroup: Boolean = contactEntity?.isGroup ?: false
            val context: Context = viewHolder.itemView.getContext()

            if (viewHolder is ConversationViewHolder) {
                viewHolder.nameText.setText(contactEntity?.name)

                // Groups and missing contacts always use default_avatar. A contact with a
                // profile picture switches to ic_default_caller_small.
                var defaultAvatarId: Int = R.drawable.default_avatar
                if (!isGroup) {
                    if (contactEntity != null && !TextUtils.isEmpty(contactEntity.profilePic)) {
                        defaultAvatarId = R.drawable.ic_default_caller_small
                    }
                }

                if (isGroup) {
                    viewHolder.profilePic.setVisibility(View.GONE)
                    viewHolder.groupContainer.setVisibility(View.VISIBLE)

                    var pic1Url: String? = null
                    var pic2Url: String? = null

                    // Group avatar order: if the group has a picture, it is shown first and
                    // memberOne second. Without a group picture but with memberOne, memberOne is
                    // first and memberTwo second. With neither, the second picture is the default
                    // and the first gets a null URL.
                    if (!TextUtils.isEmpty(contactEntity?.profilePic)) {
                        pic2Url = contactEntity?.memberOne
                        pic1Url = contactEntity?.profilePic
                        UiUtils.loadProfileImage(viewHolder.groupPic2, pic2Url, defaultAvatarId)
                    } else if (!TextUtils.isEmpty(contactEntity?.memberOne)) {
                        pic2Url = contactEntity?.memberTwo
                        pic1Url = contactEntity?.memberOne
                        UiUtils.loadProfileImage(viewHolder.groupPic2, pic2Url, defaultAvatarId)
                    } else {
                        viewHolder.groupPic2.setImageResource(defaultAvatarId)
                    }
                    // This runs in every group case, so groupPic1 is always passed to
                    // loadProfileImage, with a null URL in the last branch above.
                    UiUtils.loadProfileImage(viewHolder.groupPic1, pic1Url, defaultAvatarId)
                } else {
                    viewHolder.profilePic.setVisibility(View.VISIBLE)
                    viewHolder.groupContainer.setVisibility(View.GONE)
                    UiUtils.loadProfileImage(viewHolder.profilePic, contactEntity?.profilePic, defaultAvatarId)
                }

                applyReadState(context, viewHolder, contactEntity, defaultAvatarId)

                viewHolder.timeText.setText(formatLastSeen(context, contactConversation.getConversationDate()))

                // The preview stays at this placeholder in two cases: the kind is null, DATE or
                // HEADER, or the message type is none of TEXT, FAVOURITE, IMAGE or VIDEO.
                var lastMessage: String? = "Hi..."
                if (contactConversation.getConversationKind() != null &&
                        contactConversation.getConversationKind() != ConversationEntity.ConversationKind.DATE &&
                        contactConversation.getConversationKind() != ConversationEntity.ConversationKind.HEADER) {
                    if (contactConversation.getConversationState() === ConversationEntity.MessageType.TEXT ||
                            contactConversation.getConversationState() === ConversationEntity.MessageType.FAVOURITE) {
                        var messageText: String? = contactConversation.getConversationText()
                        if (messageText == null) messageText = ""
                        // Outgoing text is prefixed with the label_you string and ": ", so "hello"
                        // is shown after that label and a colon.
                        if (contactConversation.getConversationKind() === ConversationEntity.ConversationKind.OUTGOING) {
                            messageText = viewHolder.lastMessageText.getContext().getString(R.string.label_you) + ": " + messageText
                        }
                        lastMessage = messageText + ""
                    } else if (contactConversation.getConversationState() === ConversationEntity.MessageType.IMAGE) {
                        var userName: String = viewHolder.lastMessageText.getContext().getString(R.string.label_you)
                        // For an incoming photo, the name is the contact's in a one-to-one chat
                        // and empty in a group. Any other kind keeps label_you. The chosen name
                        // fills the format argument of sent_a_photo, and the video branch below
                        // does the same with sent_a_video.
                        if (contactConversation.getConversationKind() === ConversationEntity.ConversationKind.INCOMING) {
                            userName = if (isGroup) "" else contactEntity?.name ?: ""
                        }
                        lastMessage = String.format(Locale.getDefault(),
                                viewHolder.lastMessageText.getContext().getString(R.string.sent_a_photo), userName)
                    } else if (contactConversation.getConversationState() === ConversationEntity.MessageType.VIDEO) {
                        var userName: String = viewHolder.lastMessageText.getContext().getString(R.string.label_you)
                        if (contactConversation.getConversationKind() === ConversationEntity.ConversationKind.INCOMING) {
                            userName = if (isGroup) "" else contactEntity?.name ?: ""
                        }
                        lastMessage = String.format(Locale.getDefault(),
                                viewHolder.lastMessageText.getContext().getString(R.string.sent_a_video), userName)
                    }
                }
                viewHolder.lastMessageText.setText(lastMessage)

                // FAVOURITE is also handled as text above, so such a row shows its text and the
                // thumbs-up icon together.
                if (contactConversation.getConversationState() === ConversationEntity.MessageType.FAVOURITE) {
                    viewHolder.thumbsUpIcon.setVisibility(View.VISIBLE)
                } else {
                    viewHolder.thumbsUpIcon.setVisibility(View.GONE)
                }

                // overlayContainer may be missing from the inflated layout, hence the null-checked
                // calls. The indicator appears only for one-to-one contacts marked ACTIVE_NOW.
                if (!isGroup && contactEntity?.activeStatus === ContactEntity.ActiveStatus.ACTIVE_NOW) {
                    viewHolder.overlayContainer?.setVisibility(View.VISIBLE)
                } else {
                    viewHolder.overlayContainer?.setVisibility(View.GONE)
                }

                // Both the row and the avatar carry the conversation under R.id.contact, so the
                // shared listeners can recover it from either view.
                viewHolder.itemView.setTag(R.id.contact, contactConversation)
                viewHolder.profilePic.setTag(R.id.contact, contactConversation)
            } else if (viewHolder is StoriesViewHolder) {
                // A new StoriesAdapter and a new layout manager are built on every bind of this
                // row, so the strip always reads the current stories list.
                val storiesAdapter: StoriesAdapter = StoriesAdapter(stories, storyClickListener, storyLongClickListener)
                viewHolder.storiesList.setAdapter(storiesAdapter)
                viewHolder.storiesList.setLayoutManager(WrapContentLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))

                // The strip's visibility follows SettingsManager's isNewUi flag at bind time, not
                // the story count.
                if (SettingsManager.getInstance().isNewUi) {
                    viewHolder.storiesContainer?.setVisibility(View.VISIBLE)
                } else {
                    viewHolder.storiesContainer?.setVisibility(View.GONE)
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, which can leave the row partly bound.
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ConversationBaseViewHolder {
        // viewType comes from getItemViewType: 0 is the stories strip and any other value is a
        // conversation row. Only conversation rows get the click and long-click listeners on the
        // row view itself.
        if (viewType == 0) {
            val inflater: LayoutInflater = LayoutInflater.from(viewGroup.getContext())
            val storiesView: View = inflater.inflate(R.layout.item_conversations_stories, null)
            return StoriesViewHolder(storiesView, onItemClickListener)
        } else {
            val inflater: LayoutInflater = LayoutInflater.from(viewGroup.getContext())
            val view: View = inflater.inflate(R.layout.item_conversations_row, null)
            view.setOnClickListener(onItemClickListener)
            view.setOnLongClickListener(onItemLongClickListener)
            return ConversationViewHolder(view, onItemClickListener)
        }
    }

    override fun getItemCount(): Int {
        return conversations?.size ?: 0
    }

    /**
     * A null argument empties the strip. Only position 0 is refreshed, and only when the list has
     * a row there, because with no conversations the stories row does not exist.
     */
    fun setStories(stories: List<Status>?) {
        this.stories.clear()
        if (stories != null) {
            this.stories.addAll(stories)
        }
        if (getItemCount() > 0) {
            notifyItemChanged(0)
        }
    }

    /**
     * Swaps the contents of the existing list without notifying, so callers must notify
     * afterwards. A null argument, or a null list from the constructor, leaves everything
     * unchanged.
     */
    fun setConversations(conversations: List<ContactConversation>?) {
        if (conversations != null) {
            this.conversations?.clear()
            this.conversations?.addAll(conversations)
        }
    }

    // The first row holds the stories strip, all others are conversations
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    /**
     * Sets the typeface of the name and preview and the small status icon from the contact's
     * messageUnread. A null contact or null value counts as READ, which hides the icon. Any
     * exception is dropped silently.
     */
    private fun applyReadState(context: Context, viewHolder: ConversationViewHolder, contactEntity: ContactEntity?, defaultAvatarId: Int) {
        try {
            val messageStatus: ContactEntity.ContactSource = contactEntity?.messageUnread ?: ContactEntity.ContactSource.READ
            // Only RECEIVED is bold. The bold call keeps the view's current typeface, while the
            // normal call passes null and so falls back to the default one.
            if (messageStatus !== ContactEntity.ContactSource.RECEIVED) {
                viewHolder.nameText.setTypeface(null, Typeface.NORMAL)
                viewHolder.lastMessageText.setTypeface(null, Typeface.NORMAL)
            } else {
                viewHolder.nameText.setTypeface(viewHolder.nameText.getTypeface(), Typeface.BOLD)
                viewHolder.lastMessageText.setTypeface(viewHolder.lastMessageText.getTypeface(), Typeface.BOLD)
            }

            val primaryColor: Int = ContextCompat.getColor(context, R.color.colorAccent)
            val grayColor: Int = ContextCompat.getColor(context, R.color.gray_primary)
            // The border, and in SEEN the color filter, are reset here because a recycled holder
            // may still carry them from another state.
            viewHolder.unreadIcon.setBorderWidth(0)

            when (messageStatus) {
                ContactEntity.ContactSource.READ -> viewHolder.unreadIcon.setVisibility(View.GONE)
                ContactEntity.ContactSource.SEEN -> {
                    viewHolder.unreadIcon.setVisibility(View.VISIBLE)
                    // SEEN shows the contact's own picture, or the default avatar, inside a 1.5dp
                    // border instead of a status glyph.
                    viewHolder.unreadIcon.setBorderWidth(UiUtils.dpToPx(context, 1.5f).toInt())
                    viewHolder.unreadIcon.setColorFilter(null)
                    viewHolder.unreadIcon.setImageResource(defaultAvatarId)
                    if (!TextUtils.isEmpty(contactEntity?.profilePic)) {
                        ImageLoader.loadImage(
                                contactEntity?.profilePic,
                                null,
                                ImageLoader.FileCategory.ImageType.PROFILE,
                                defaultAvatarId,
                                viewHolder.unreadIcon,
                                true
                        )
                    } else {
                        viewHolder.unreadIcon.setImageResource(defaultAvatarId)
                    }
                }
                ContactEntity.ContactSource.RECEIVED -> {
                    viewHolder.unreadIcon.setVisibility(View.VISIBLE)
                    viewHolder.unreadIcon.setImageResource(R.drawable.ic_check_circle_black_24dp)
                    UiUtils.tintImage(viewHolder.unreadIcon, primaryColor)
                }
                ContactEntity.ContactSource.NOT_RECEIVED -> {
                    viewHolder.unreadIcon.setVisibility(View.VISIBLE)
                    viewHolder.unreadIcon.setImageResource(R.drawable.ic_border_circle)
                    UiUtils.tintImage(viewHolder.unreadIcon, grayColor)
                }
                ContactEntity.ContactSource.NOT_SENT -> {
                    viewHolder.unreadIcon.setVisibility(View.VISIBLE)
                    viewHolder.unreadIcon.setImageResource(R.drawable.ic_border_check_circle)
                    UiUtils.tintImage(viewHolder.unreadIcon, grayColor)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Returns label_last_updated, a space and a time whose format depends on age. Under 86,400,000
     * ms (one day) it uses formatTime, under 604,800,000 ms (seven days) formatDay, and otherwise
     * formatMonth. For example, a date 3 days back gives a diff of 259,200,000, so formatDay is
     * used. A null date, or one at or after the current time, leaves the part after the label
     * empty.
     */
    private fun formatLastSeen(context: Context, date: Date?): String {
        var dateText: String? = ""
        if (date != null) {
            val calendar: Calendar = Calendar.getInstance()
            val currentTimeMsec: Long = calendar.getTimeInMillis()
            val dateMsec: Long = date.getTime()

            if (currentTimeMsec > dateMsec) {
                val diff: Long = currentTimeMsec - dateMsec
                if (diff < 24 * 3600 * 1000) {
                    dateText = CommonUtils.formatTime(date)
                } else if (diff < 7 * 24 * 3600 * 1000) {
                    dateText = CommonUtils.formatDay(date)
                } else {
                    dateText = CommonUtils.formatMonth(date)
                }
            }
        }
        return context.getString(R.string.label_last_updated) + " " + dateText
    }

    /**
     * Common parent type, so one adapter can return either kind of holder.
     */
    abstract inner class ConversationBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ConversationViewHolder(itemView: View) : ConversationBaseViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.tvName)
        val lastMessageText: TextView = itemView.findViewById(R.id.tvLastMessage)
        val timeText: TextView = itemView.findViewById(R.id.tvTime)
        val unreadIcon: CircleImageView = itemView.findViewById(R.id.ivUnread)
        val profilePic: CircleImageView = itemView.findViewById(R.id.civProfilePic)
        val groupPic1: CircleImageView = itemView.findViewById(R.id.civProfilePicGroup1)
        val groupPic2: CircleImageView = itemView.findViewById(R.id.civProfilePicGroup2)
        val groupContainer: RelativeLayout = itemView.findViewById(R.id.rlGroupProfilePicContainer)
        val thumbsUpIcon: ImageView = itemView.findViewById(R.id.ivThumbsUp)
        val overlayContainer: RelativeLayout? = itemView.findViewById(R.id.rlOnlineIndicatorNew)

        constructor(itemView: View, onClickListener: View.OnClickListener) : this(itemView)
    }

    inner class StoriesViewHolder internal constructor(itemView: View, clickListener: View.OnClickListener) : ConversationBaseViewHolder(itemView) {
        val storiesList: RecyclerView = itemView.findViewById(R.id.rvStories)
        val storiesContainer: RelativeLayout? = itemView.findViewById(R.id.rlStatusRow)
    }
}
