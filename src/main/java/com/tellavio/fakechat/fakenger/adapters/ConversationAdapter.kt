/*
 * Renders a list of ConversationEntity items as chat rows and drives playback of audio messages.
 * getItemViewType turns each position into a view type: position 0 is always the header, images
 * and videos get the media types, favourites get the icon types, and everything else uses its
 * kind's ordinal. onCreateViewHolder inflates a layout for that type and wraps it in a holder, and
 * onBindViewHolder fills the holder, choosing bubble shapes from the neighbouring items. Audio
 * rows share one MediaPlayer, tracked by playingHolder and playingPosition; the play-icon click,
 * preparePlayer, the completion listener and releasePlayback all read and reset that shared state.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.SettingsManager
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.UiUtils
import com.tellavio.fakechat.fakenger.views.CircleImageView

import java.io.File

/**
 * RecyclerView adapter that renders all conversation items in the chat screen.
 *
 * Handles: date headers, text and audio messages, outgoing/incoming bubbles,
 * media (images/videos as thumbnails), favourite/like icons, and the conversation header overview.
 */
class ConversationAdapter(
    private val context: Context,
    private val conversations: List<ConversationEntity>?,
    private var contact: ContactEntity?,
    private val groupMembers: LongSparseArray<GroupMemberEntity>?,
    private val clickListener: View.OnClickListener,
    private val longClickListener: View.OnLongClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One player for the whole list, so at most one audio message plays at a time; null means
     * nothing is loaded.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The holder whose play icon reflects the player. It is dropped when that row is recycled and
     * re-attached when the same position is bound again.
     */
    private var playingHolder: TextViewHolder? = null
    /**
     * Adapter position of the audio item chosen for playback, or -1 when none. It is compared with
     * adapterPosition on click and with position on bind.
     */
    private var playingPosition = -1
    /**
     * Size cap handed to Glide for media thumbnails, as 65% of the screen width; for example, a
     * width of 1080 gives 702.
     */
    private val maxWidth: Float = CommonUtils.getScreenWidth() * 0.65f
    /**
     * Height cap for thumbnails, as half the screen height; for example, 1920 gives 960.
     */
    private val maxHeight: Float = CommonUtils.getScreenHeight() * 0.5f

    // Incoming bubble backgrounds, taken from the current theme when it defines them
    private var incomingBubbleSingle = 0
    private var incomingBubbleTop = 0
    private var incomingBubbleMiddle = 0
    private var incomingBubbleBottom = 0

    /**
     * Each attribute is resolved with resolveRefs true, so a theme reference yields its final
     * drawable id. When the theme lacks the attribute, the bundled incoming drawable is used
     * instead.
     */
    init {
        val theme = context.theme
        val singleValue = TypedValue()
        incomingBubbleSingle = if (theme.resolveAttribute(R.attr.incomingBubbleSingle, singleValue, true)) {
            singleValue.resourceId
        } else {
            R.drawable.conversation_item_incoming_single
        }
        val topValue = TypedValue()
        incomingBubbleTop = if (theme.resolveAttribute(R.attr.incomingBubbleTop, topValue, true)) {
            topValue.resourceId
        } else {
            R.drawable.conversation_item_incoming_top
        }
        val middleValue = TypedValue()
        incomingBubbleMiddle = if (theme.resolveAttribute(R.attr.incomingBubbleMiddle, middleValue, true)) {
            middleValue.resourceId
        } else {
            R.drawable.conversation_item_incoming_middle
        }
        val bottomValue = TypedValue()
        incomingBubbleBottom = if (theme.resolveAttribute(R.attr.incomingBubbleBottom, bottomValue, true)) {
            bottomValue.resourceId
        } else {
            R.drawable.conversation_item_incoming_bottom
        }
    }

    /**
     * Finds the views shared by every message row. Layouts differ, so any of these can be null
     * when a layout lacks that id, and every use goes through a safe call.
     */
    abstract inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var avatar: CircleImageView? = null
        private var time: TextView? = null
        private var clickableText: TextView? = null
        private var seenAvatar: CircleImageView? = null
        private var status: ImageView? = null
        private var sender: TextView? = null

        init {
            avatar = itemView.findViewById(R.id.civProfilePic)
            time = itemView.findViewById(R.id.time)
            clickableText = itemView.findViewById(R.id.text_clickable)
            seenAvatar = itemView.findViewById(R.id.civSeenProfilePic)
            status = itemView.findViewById(R.id.ivSentDelivered)
            sender = itemView.findViewById(R.id.tvGroupMemberName)
            // A tap on the clickable text goes to the adapter-wide click listener rather than the
            // holder.
            clickableText?.setOnClickListener(clickListener)
        }

        fun getAvatar(): CircleImageView? = avatar
        fun getSeenAvatar(): CircleImageView? = seenAvatar
        fun getStatus(): ImageView? = status
        fun getSender(): TextView? = sender
        fun getTime(): TextView? = time
    }

    /**
     * Holder for plain incoming and outgoing rows, covering both text and audio messages. Its own
     * onClick reacts only to the audio play icon.
     */
    inner class TextViewHolder(itemView: View) : MessageViewHolder(itemView), View.OnClickListener {
        private var messageText: TextView? = null
        private var audioContainer: RelativeLayout? = null
        private var duration: TextView? = null
        private var playIcon: ImageView? = null

        init {
            messageText = itemView.findViewById(R.id.tvMessage)
            audioContainer = itemView.findViewById(R.id.rlAudioContainer)
            duration = itemView.findViewById(R.id.tvAudioLength)
            playIcon = itemView.findViewById(R.id.ivAudioPlay)
        }

        /**
         * onCreateViewHolder always calls this constructor, and it is the one that makes the
         * holder handle play-icon taps; the primary constructor alone leaves the icon without a
         * handler.
         */
        constructor(itemView: View, onClickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener) : this(itemView) {
            playIcon?.setOnClickListener(this)
        }

        fun getPlayIcon(): ImageView? = playIcon
        fun getAudioContainer(): RelativeLayout? = audioContainer
        fun getDurationView(): TextView? = duration
        fun getMessageText(): TextView? = messageText

        /**
         * Tapping the playing row pauses it. Tapping a paused row sends it through preparePlayer,
         * which releases the paused player and builds a new one, so audio starts again from the
         * beginning. Tapping another row resets the old row's icon, frees the player and makes
         * this row the playing one before preparing.
         */
        override fun onClick(view: View?) {
            if (view != null && view.id == R.id.ivAudioPlay) {
                try {
                    var startPlay = false
                    if (adapterPosition == playingPosition) {
                        // Same item — toggle play/pause
                        if (isMediaPlaying) {
                            mediaPlayer?.pause()
                        } else {
                            startPlay = true
                        }
                    } else {
                        // Different item — stop current, start new one
                        if (mediaPlayer != null) {
                            if (playingHolder != null) {
                                // The old row's icon must be reset before playingHolder is
                                // overwritten, or it would keep showing pause.
                                setPlayIcon(playingHolder)
                            }
                            stopMediaPlayer()
                        }
                        playingHolder = this
                        playingPosition = adapterPosition
                        startPlay = true
                    }

                    val items = conversations
                    // The bounds check also covers the -1 that adapterPosition returns for a
                    // holder that is no longer bound, so no invalid index reaches the list.
                    if (startPlay && items != null && playingPosition >= 0 && playingPosition < items.size) {
                        val conversation = items[playingPosition]
                        if (!TextUtils.isEmpty(conversation.mediaPath)) {
                            val ctx = view.context
                            if (preparePlayer(ctx, conversation)) {
                                playingHolder = this
                            }
                        }
                    }
                    // Right after prepareAsync the player is not yet playing, so this shows the
                    // play icon. The prepared listener calls updatePlayButton again once playback
                    // starts, which switches it to pause.
                    updatePlayButton()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Holder for favourite rows; the icon is tinted with the chat colour during binding.
     */
    inner class IconViewHolder(itemView: View) : MessageViewHolder(itemView) {
        private var icon: ImageView? = null

        init {
            icon = itemView.findViewById(R.id.ivFavourite)
        }

        fun getIconView(): ImageView? = icon
    }

    /**
     * Holder for image and video rows. The thumbnail has its own click and long-click handlers,
     * and it reads its conversation back from a tag set during binding.
     */
    inner class MediaViewHolder(
        itemView: View,
        onClickListener: View.OnClickListener,
        onLongClickListener: View.OnLongClickListener
    ) : MessageViewHolder(itemView) {

        private var thumbnail: ImageView? = null
        private var overlay: ImageView? = null

        init {
            thumbnail = itemView.findViewById(R.id.ivMedia)
            overlay = itemView.findViewById(R.id.ivVideoIcon)
            thumbnail?.let {
                it.setOnClickListener(onClickListener)
                it.setOnLongClickListener(onLongClickListener)
                // Every thumbnail gets this same transition name, for use in a shared-element
                // transition.
                ViewCompat.setTransitionName(it, "transition_name_conversation_image")
            }
        }

        fun getOverlay(): ImageView? = overlay
        fun getThumbnail(): ImageView? = thumbnail
    }

    /**
     * Holder for the contact header at position 0; a tap anywhere on the row goes to the click
     * listener.
     */
    inner class HeaderViewHolder(
        itemView: View,
        clickListener: View.OnClickListener
    ) : RecyclerView.ViewHolder(itemView) {

        private var profileImage: CircleImageView? = null
        private var title: TextView? = null
        private var subtitle: TextView? = null
        private var footer: TextView? = null
        private var activeIndicator: RelativeLayout? = null

        init {
            profileImage = itemView.findViewById(R.id.civHeaderContactImage)
            activeIndicator = itemView.findViewById(R.id.onlineIndicator)
            title = itemView.findViewById(R.id.tvHeaderContactName)
            subtitle = itemView.findViewById(R.id.tvHeaderAbout)
            footer = itemView.findViewById(R.id.tvHeaderAboutData)
            itemView.setOnClickListener(clickListener)
        }

        fun getProfileImage(): CircleImageView? = profileImage
        fun getActiveIndicator(): RelativeLayout? = activeIndicator
        fun getTitle(): TextView? = title
        fun getSubtitle(): TextView? = subtitle
        fun getFooter(): TextView? = footer
    }

    /**
     * Holder for date separator rows, whose text comes from the item's text field.
     */
    inner class DateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var dateText: TextView? = null

        init {
            dateText = itemView.findViewById(R.id.tvDate)
        }

        fun getDateText(): TextView? = dateText
    }

    /**
     * Adds a fixed gap below every item, in the same units as the spacing value passed in.
     */
    class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.bottom = spacing
        }
    }

    /**
     * A player in a bad state can throw from isPlaying, and that case is reported as not playing.
     */
    private val isMediaPlaying: Boolean
        get() = try {
            mediaPlayer != null && mediaPlayer?.isPlaying == true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    /**
     * Returns true only when the player was playing and stop() succeeded. In every case an
     * existing player is released and cleared, so a paused player yields false. preparePlayer
     * relies on this return value.
     */
    private fun stopMediaPlayer(): Boolean {
        var stopped = false
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer != null && mediaPlayer?.isPlaying == true) {
                    mediaPlayer?.stop()
                    stopped = true
                }
            } catch (e: Exception) { e.printStackTrace() }
            try {
                mediaPlayer?.release()
            } catch (e: Exception) { e.printStackTrace() }
            // Clearing the reference keeps a released player from being used again; the null
            // checks elsewhere depend on it.
            mediaPlayer = null
        }
        return stopped
    }

    /**
     * For example, an incoming VIDEO at position 4 maps to 51 and an outgoing text at position 5
     * maps to OUTGOING's ordinal. The item is read before the position check, so position 0 must
     * exist.
     */
    override fun getItemViewType(position: Int): Int {
        val items = conversations
        if (items != null) {
            val current = items[position]
            // Position 0 is treated as the header whatever the item there holds.
            if (position == 0) return ConversationEntity.ConversationKind.HEADER.ordinal

            return when (current.messageType) {
                ConversationEntity.MessageType.IMAGE, ConversationEntity.MessageType.VIDEO ->
                    if (current.kind == ConversationEntity.ConversationKind.INCOMING) INCOMING_MEDIA_TYPE else OUTGOING_MEDIA_TYPE
                ConversationEntity.MessageType.FAVOURITE ->
                    if (current.kind == ConversationEntity.ConversationKind.INCOMING) INCOMING_FAVOURITE_TYPE else OUTGOING_FAVOURITE_TYPE
                else -> current.kind?.ordinal ?: 0
            }
        }
        // Reached only with a null list, where getItemCount is 0.
        return 0
    }

    private fun setPlayIcon(holder: TextViewHolder?) {
        try {
            holder?.getPlayIcon()?.setImageResource(R.drawable.ic_play)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Does nothing without both a holder and a player, so icons already reset by stopMediaPlayer
     * callers stay as they are.
     */
    private fun updatePlayButton() {
        try {
            if (playingHolder != null && mediaPlayer != null) {
                if (isMediaPlaying) {
                    playingHolder?.getPlayIcon()?.setImageResource(R.drawable.ic_pause)
                } else {
                    playingHolder?.getPlayIcon()?.setImageResource(R.drawable.ic_play)
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * When the playing row scrolls off, the icon is reset and the holder dropped, so a reused
     * holder is not treated as the playing row. playingPosition is kept, and playback continues.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is TextViewHolder && playingPosition == holder.adapterPosition) {
            setPlayIcon(playingHolder)
            playingHolder = null
        }
    }

    /**
     * Stops and frees the player and resets the visible icon. playingPosition and playingHolder
     * are left unchanged.
     */
    fun releasePlayback() {
        try {
            if (playingHolder != null) setPlayIcon(playingHolder)
            stopMediaPlayer()
        } catch (e: Exception) { }
    }

    /**
     * Every type except the header gets the adapter's click and long-click listeners on the whole
     * row. Any view type not matched below gets the date layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view: View?
        val inflater = LayoutInflater.from(parent.context)

        when {
            // Incoming and outgoing text and audio rows share TextViewHolder; which content is
            // shown is decided during binding.
            viewType == ConversationEntity.ConversationKind.INCOMING.ordinal -> {
                view = inflater.inflate(R.layout.item_conversation_incoming, null)
                view.setOnClickListener(clickListener)
                view.setOnLongClickListener(longClickListener)
                return TextViewHolder(view, clickListener, longClickListener)
            }
            viewType == ConversationEntity.ConversationKind.OUTGOING.ordinal -> {
                view = inflater.inflate(R.layout.item_conversation_outgoing, null)
                view.setOnClickListener(clickListener)
                view.setOnLongClickListener(longClickListener)
                return TextViewHolder(view, clickListener, longClickListener)
            }
            viewType == INCOMING_MEDIA_TYPE -> {
                view = inflater.inflate(R.layout.item_conversation_incoming_media, null)
                view.setOnLongClickListener(longClickListener)
                view.setOnClickListener(clickListener)
                return MediaViewHolder(view, clickListener, longClickListener)
            }
            viewType == OUTGOING_MEDIA_TYPE -> {
                view = inflater.inflate(R.layout.item_conversation_outgoing_media, null)
                view.setOnLongClickListener(longClickListener)
                view.setOnClickListener(clickListener)
                return MediaViewHolder(view, clickListener, longClickListener)
            }
            viewType == INCOMING_FAVOURITE_TYPE -> {
                view = inflater.inflate(R.layout.item_conversation_incoming_favourite, null)
                view.setOnLongClickListener(longClickListener)
                view.setOnClickListener(clickListener)
                return IconViewHolder(view)
            }
            viewType == OUTGOING_FAVOURITE_TYPE -> {
                view = inflater.inflate(R.layout.item_conversation_outgoing_favourite, null)
                view.setOnLongClickListener(longClickListener)
                view.setOnClickListener(clickListener)
                return IconViewHolder(view)
            }
            viewType == ConversationEntity.ConversationKind.HEADER.ordinal -> {
                view = inflater.inflate(R.layout.item_conversation_header, null)
                // For a group the header is hidden but still takes position 0. This check runs
                // only when the holder is created, so a later setContact does not change it.
                if (contact != null && contact!!.isGroup) {
                    view.visibility = View.GONE
                }
                return HeaderViewHolder(view, clickListener)
            }
            else -> {
                view = inflater.inflate(R.layout.item_conversation_date, null)
                view.setOnClickListener(clickListener)
                view.setOnLongClickListener(longClickListener)
                return DateViewHolder(view)
            }
        }
    }

    /**
     * Only replaces the contact; rows already bound show the old contact's data until they are
     * bound again.
     */
    fun setContact(contact: ContactEntity?) {
        this.contact = contact
    }

    override fun getItemCount(): Int = conversations?.size ?: 0

    /**
     * Resolves the stored media path to a file and starts an asynchronous prepare. Playback begins
     * in the prepared listener, not here. Returns true once the prepare has been started, and
     * false on an empty path, an exception, or when stopMediaPlayer reports that a player was
     * still playing.
     */
    private fun preparePlayer(ctx: Context, conversation: ConversationEntity): Boolean {
        try {
            if (!stopMediaPlayer()) {
                val fileName = ImageLoader.getFilePath(
                    conversation.mediaPath,
                    conversation.contactId.toString(),
                    ImageLoader.FileCategory.ImageType.MEDIA,
                    false
                )
                // On an empty path, playingPosition stays set even though nothing plays.
                if (TextUtils.isEmpty(fileName)) return false

                val uri = Uri.parse(fileName)
                // Left unprepared so that prepareAsync below is valid and triggers the prepared listener
                // Kept before setDataSource, so stopMediaPlayer releases it when that throws.
                mediaPlayer = MediaPlayer()
                mediaPlayer?.setDataSource(ctx, uri)

                // start() runs only after preparation finishes; the icon then switches to pause.
                mediaPlayer?.setOnPreparedListener { _ ->
                    try {
                        mediaPlayer?.start()
                        updatePlayButton()
                    } catch (e: Exception) { e.printStackTrace() }
                }

                // At the end of the clip the player is freed, the icon is reset and the shared
                // state is cleared, so the next tap on any row starts fresh.
                mediaPlayer?.setOnCompletionListener { _ ->
                    stopMediaPlayer()
                    if (playingHolder != null) setPlayIcon(playingHolder)
                    playingPosition = -1
                    playingHolder = null
                }

                // Returns immediately; the call to updatePlayButton in onClick runs before
                // playback begins.
                mediaPlayer?.prepareAsync()
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Values used by several row types are worked out first. With a null contact, contactId is 0,
     * the title is null, and the subtitle and footer fall back to string resources.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val items = conversations ?: return
        val current = items[position]
        val view = holder.itemView
        val ctx = view.context

        val contactId = if (contact != null) contact!!.id else 0L
        val contactTitle = if (contact != null) contact!!.name else null
        val profileImage = if (contact != null) contact!!.profilePic else null

        var defaultSubtitle = if (contact != null) contact!!.friendsInfo else null
        if (defaultSubtitle == null) defaultSubtitle = ctx.getString(R.string.you_re_friends_on_facebook)

        var footerText = if (contact != null) contact!!.livesIn else null
        if (footerText == null) footerText = ctx.getString(R.string.lives_in)

        val isGroup = contact != null && contact!!.isGroup
        // A missing contact counts as active, so it gets the normal placeholder.
        val isActive = contact == null || contact!!.activeStatus == ContactEntity.ActiveStatus.ACTIVE_NOW
        // For example, a one-to-one contact that is not ACTIVE_NOW gets the inactive placeholder,
        // while any group gets the normal one.
        val defaultPlaceholder = if (isGroup || isActive) {
            R.drawable.ic_placeholder_avatar
        } else {
            R.drawable.ic_placeholder_inactive_avatar
        }

        try {
            if (holder is MessageViewHolder) {
                // Holders are reused, so avatars go back to the placeholder and the seen avatar
                // and sender name are hidden before this item sets them again.
                holder.getSeenAvatar()?.setImageResource(defaultPlaceholder)
                holder.getAvatar()?.setImageResource(defaultPlaceholder)
                holder.getSeenAvatar()?.visibility = View.INVISIBLE
                holder.getSender()?.visibility = View.GONE

                if (current.kind == ConversationEntity.ConversationKind.INCOMING) {
                    if (!isGroup) {
                        // In one-to-one chats every incoming avatar is the contact's picture.
                        ImageLoader.loadImage(profileImage, null, ImageLoader.FileCategory.ImageType.PROFILE, defaultPlaceholder, holder.getAvatar(), true)
                    } else {
                        holder.getAvatar()?.setImageResource(defaultPlaceholder)
                        var senderName: String? = null
                        // The member is looked up by senderId; when there is no match, the
                        // placeholder stays and no name is shown.
                        val member = if (groupMembers != null) groupMembers.get(current.senderId) else null
                        if (member != null) {
                            ImageLoader.loadImage(member.profileImage, null, ImageLoader.FileCategory.ImageType.PROFILE, defaultPlaceholder, holder.getAvatar(), true)
                        }

                        var showSender: Boolean
                        // The name appears only at the start of a run from one sender. For
                        // example, incoming items 2 and 3 from sender 7 show the name on item 2
                        // only, and item 4 from sender 9 shows it again.
                        if (position > 1) {
                            val previous = items[position - 1]
                            showSender = previous.kind != ConversationEntity.ConversationKind.INCOMING || previous.senderId != current.senderId
                        } else {
                            // Position 1 is the first message after the header. This branch runs
                            // only for incoming items, so the result is always true here.
                            showSender = current.kind == ConversationEntity.ConversationKind.INCOMING
                        }

                        if (showSender) {
                            senderName = member?.name
                            if (!TextUtils.isEmpty(senderName)) {
                                holder.getSender()?.visibility = View.VISIBLE
                                holder.getSender()?.text = senderName
                            }
                        }
                    }

                    // Hide the avatar when the next message continues this one
                    if (position < items.size - 1 && items[position + 1].isGroupedWithPrevious) {
                        // For example, if item 6 is marked as grouped with item 5, item 5's avatar
                        // is hidden and item 6 carries it.
                        holder.getAvatar()?.visibility = View.INVISIBLE
                    } else {
                        holder.getAvatar()?.visibility = View.VISIBLE
                    }
                }

                // The time is always hidden, and the status icon stays hidden unless the item is
                // SENT or DELIVERED.
                holder.getTime()?.visibility = View.GONE
                holder.getStatus()?.visibility = View.GONE

                val tintColor = SettingsManager.getInstance().getChatColor()
                var noStatusIcon = false

                // SENT shows an outlined badge stroked in the chat colour. DELIVERED shows a badge
                // filled with the chat colour, with the icon in the inverse text colour. If the
                // background is not a GradientDrawable, the cast fails and the colour step is
                // skipped silently.
                when (current.deliveryStatus) {
                    ConversationEntity.DeliveryStatus.SENT -> {
                        holder.getStatus()?.visibility = View.VISIBLE
                        holder.getStatus()?.setBackgroundResource(R.drawable.rounded_corner_status_sent)
                        holder.getStatus()?.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
                        try {
                            (holder.getStatus()?.background as GradientDrawable).setStroke(1, tintColor)
                        } catch (e: Exception) { }
                    }
                    ConversationEntity.DeliveryStatus.DELIVERED -> {
                        holder.getStatus()?.visibility = View.VISIBLE
                        holder.getStatus()?.setBackgroundResource(R.drawable.rounded_corner_status_delivered)
                        holder.getStatus()?.setColorFilter(ContextCompat.getColor(ctx, R.color.textColorPrimaryInverse), PorterDuff.Mode.SRC_IN)
                        try {
                            (holder.getStatus()?.background as GradientDrawable).setColor(tintColor)
                        } catch (e: Exception) { }
                    }
                    else -> {
                        noStatusIcon = true
                    }
                }

                val isLastMessage = position == items.size - 1

                // The seen avatar appears only on the final item, and only when it is an outgoing
                // message marked SEEN in a one-to-one chat.
                if (noStatusIcon && !isGroup && isLastMessage && current.kind == ConversationEntity.ConversationKind.OUTGOING && current.deliveryStatus == ConversationEntity.DeliveryStatus.SEEN) {
                    holder.getSeenAvatar()?.visibility = View.VISIBLE
                    holder.getSeenAvatar()?.setImageResource(defaultPlaceholder)
                    if (!TextUtils.isEmpty(profileImage)) {
                        ImageLoader.loadImage(profileImage, null, ImageLoader.FileCategory.ImageType.PROFILE, defaultPlaceholder, holder.getSeenAvatar(), true)
                    }
                }
            }

            if (holder is TextViewHolder) {
                // Audio rows hide the text as INVISIBLE, not GONE, and show the player container
                // with the stored duration string.
                if (current.messageType == ConversationEntity.MessageType.AUDIO) {
                    holder.getAudioContainer()?.visibility = View.VISIBLE
                    holder.getMessageText()?.text = ""
                    holder.getMessageText()?.visibility = View.INVISIBLE

                    if (position == playingPosition) {
                        // A recycled row bound again is the playing row once more.
                        playingHolder = holder
                        // Whether this row shows pause or play follows the live player state.
                        if (isMediaPlaying) {
                            holder.getPlayIcon()?.setImageResource(R.drawable.ic_pause)
                        } else {
                            holder.getPlayIcon()?.setImageResource(R.drawable.ic_play)
                        }
                    } else {
                        holder.getPlayIcon()?.setImageResource(R.drawable.ic_play)
                    }
                    holder.getDurationView()?.text = current.duration
                } else {
                    holder.getMessageText()?.visibility = View.VISIBLE
                    holder.getAudioContainer()?.visibility = View.GONE
                    holder.getMessageText()?.text = current.text
                }

                // Outgoing bubbles start as top. If the previous item is outgoing, the bubble is
                // middle when the next is outgoing too and bottom otherwise; if not, it is single
                // when the next is not outgoing. For example, outgoing items 3, 4 and 5 between
                // incoming ones become top, middle and bottom.
                if (current.kind == ConversationEntity.ConversationKind.OUTGOING) {
                    var bubbleBg = R.drawable.conversation_item_outgoing_top
                    if (position != 0) {
                        val prev = items[position - 1]
                        if (prev.kind == ConversationEntity.ConversationKind.OUTGOING) {
                            val next = position + 1
                            bubbleBg = if (next < items.size && items[next].kind == ConversationEntity.ConversationKind.OUTGOING) {
                                R.drawable.conversation_item_outgoing_middle
                            } else {
                                R.drawable.conversation_item_outgoing_bottom
                            }
                        } else {
                            val next = position + 1
                            if (next >= items.size || items[next].kind != ConversationEntity.ConversationKind.OUTGOING) {
                                bubbleBg = R.drawable.conversation_item_outgoing_single
                            }
                        }
                    }
                    // The text view and the audio container get the same shape, since only one of
                    // them is visible.
                    holder.getMessageText()?.setBackgroundResource(bubbleBg)
                    holder.getAudioContainer()?.setBackgroundResource(bubbleBg)

                    // Only outgoing bubbles take the theme colour
                    try {
                        (holder.getMessageText()?.background as GradientDrawable).setColor(SettingsManager.getInstance().getChatColor())
                        (holder.getAudioContainer()?.background as GradientDrawable).setColor(SettingsManager.getInstance().getChatColor())
                    } catch (e: Exception) { }
                } else if (current.kind == ConversationEntity.ConversationKind.INCOMING) {
                    // Incoming rows follow the same run rule with theme-resolved drawables, except
                    // that a TYPING item is always a single bubble. For example, incoming items 2
                    // and 3 after an outgoing item 1 become top and bottom.
                    val bubbleBg: Int
                    if (position == 0) {
                        bubbleBg = incomingBubbleTop
                    } else if (current.messageType == ConversationEntity.MessageType.TYPING) {
                        bubbleBg = incomingBubbleSingle
                    } else if (items[position - 1].kind != ConversationEntity.ConversationKind.INCOMING) {
                        val next = position + 1
                        bubbleBg = if (next < items.size && items[next].kind == ConversationEntity.ConversationKind.INCOMING) {
                            incomingBubbleTop
                        } else {
                            incomingBubbleSingle
                        }
                    } else {
                        val next = position + 1
                        bubbleBg = if (next < items.size && items[next].kind == ConversationEntity.ConversationKind.INCOMING) {
                            incomingBubbleMiddle
                        } else {
                            incomingBubbleBottom
                        }
                    }
                    holder.getMessageText()?.setBackgroundResource(bubbleBg)
                    holder.getAudioContainer()?.setBackgroundResource(bubbleBg)
                }
            } else if (holder is MediaViewHolder) {
                // Any media type other than IMAGE, which in practice means VIDEO, shows the video
                // overlay icon.
                if (current.messageType == ConversationEntity.MessageType.IMAGE) {
                    holder.getOverlay()?.visibility = View.GONE
                } else {
                    holder.getOverlay()?.visibility = View.VISIBLE
                }

                // The thumbnail is loaded from the resolved media file and scaled down to the size
                // caps. A load failure is swallowed and leaves whatever Glide shows; a null path
                // gets the placeholder directly.
                if (current.mediaPath != null) {
                    holder.getThumbnail()?.let {
                        try {
                            val imagePath = ImageLoader.getFilePath(current.mediaPath, contactId.toString(), ImageLoader.FileCategory.ImageType.MEDIA, false)
                            val options = RequestOptions().placeholder(R.drawable.chat_media_placeholder).skipMemoryCache(false).override(maxWidth.toInt(), maxHeight.toInt())
                            Glide.with(ctx).load(File(imagePath)).apply(options).into(it)
                        } catch (e: Exception) { }
                    }
                } else {
                    holder.getThumbnail()?.setImageResource(R.drawable.chat_media_placeholder)
                }

                // The click listeners read this tag to find which conversation a thumbnail belongs
                // to.
                holder.getThumbnail()?.setTag(R.id.conversation, current)
            } else if (holder is DateViewHolder) {
                val dateText = current.text
                holder.getDateText()?.setText(dateText)
            } else if (holder is IconViewHolder) {
                // The favourite icon follows the chat colour, just as outgoing bubbles do.
                UiUtils.tintImage(holder.getIconView(), SettingsManager.getInstance().getChatColor())
            } else if (holder is HeaderViewHolder && !isGroup) {
                if (!TextUtils.isEmpty(profileImage)) {
                    ImageLoader.loadImage(profileImage, null, ImageLoader.FileCategory.ImageType.PROFILE, defaultPlaceholder, holder.getProfileImage(), true)
                } else {
                    holder.getProfileImage()?.setImageResource(defaultPlaceholder)
                }

                if (contact?.activeStatus == ContactEntity.ActiveStatus.ACTIVE_NOW) {
                    holder.getActiveIndicator()?.visibility = View.VISIBLE
                } else {
                    holder.getActiveIndicator()?.visibility = View.GONE
                }

                holder.getTitle()?.setText(contactTitle)

                // Null values were already replaced with defaults, so a line is hidden only when
                // the contact holds an empty string.
                if (TextUtils.isEmpty(defaultSubtitle)) {
                    holder.getSubtitle()?.visibility = View.GONE
                } else {
                    holder.getSubtitle()?.visibility = View.VISIBLE
                    holder.getSubtitle()?.text = defaultSubtitle
                }

                if (TextUtils.isEmpty(footerText)) {
                    holder.getFooter()?.visibility = View.GONE
                } else {
                    holder.getFooter()?.visibility = View.VISIBLE
                    holder.getFooter()?.text = footerText
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // These tags are set after the try block, so they are present even when binding throws.
        // Listeners use them to find the row's conversation and position.
        holder.itemView.setTag(R.id.conversation, current)
        holder.itemView.setTag(R.id.position, position)
    }

    companion object {
        // View types for media and favourite items, outside the ConversationKind ordinals
        private const val OUTGOING_MEDIA_TYPE = 50
        /**
         * onCreateViewHolder checks these constants before the header and date cases.
         */
        private const val INCOMING_MEDIA_TYPE = 51
        private const val OUTGOING_FAVOURITE_TYPE = 52
        private const val INCOMING_FAVOURITE_TYPE = 53
    }
}
