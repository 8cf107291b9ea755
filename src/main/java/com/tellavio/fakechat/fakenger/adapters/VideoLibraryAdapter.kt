/*
 * Shows video call library entries in a RecyclerView, one row each with a thumbnail, name, play
 * button and delete button. The click listener given to the constructor is attached to every row's
 * buttons and layout when a holder is created. Each bind then tags those views with the current
 * entry, so that listener can tell which row was hit. setSelectedId picks the single row drawn in
 * the theme's highlight color. setEntries replaces the backing list's contents but makes no notify
 * call.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader

class VideoLibraryAdapter(
    private val context: Context,
    private val entries: MutableList<VideoCallLibraryEntity>?,
    private val clickListener: View.OnClickListener,
    listener: View.OnLongClickListener?
) : RecyclerView.Adapter<VideoLibraryAdapter.VideoViewHolder>() {

    private var defaultBackgroundColor: Int
    private var highlightColor: Int
    /**
     * Starts at -1, so no row is highlighted unless an entry has that id; null also means no
     * highlight.
     */
    private var selectedId: Long? = -1L

    /**
     * Each color comes from a theme attribute when the theme defines it, with tv.data taken as the
     * color; otherwise it falls back to a fixed color resource.
     */
    init {
        val theme = context.theme
        val tv = TypedValue()
        val hasBackground = theme.resolveAttribute(R.attr.videoLibraryItemBackground, tv, true)
        defaultBackgroundColor = if (hasBackground) tv.data else ContextCompat.getColor(context, R.color.video_library_item_background)

        val tv2 = TypedValue()
        val hasSelected = theme.resolveAttribute(R.attr.videoLibraryItemSelected, tv2, true)
        highlightColor = if (hasSelected) tv2.data else ContextCompat.getColor(context, R.color.video_library_item_selected)
        // listener not required here
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        try {
            val current = entries?.get(position) ?: return

            // Default UI state
            holder.videoIconView.visibility = View.GONE
            holder.itemLayout.setBackgroundColor(defaultBackgroundColor)

            // Highlight selected
            val currentId = current.videoLibraryId
            val sel = selectedId
            if (sel != null && currentId == sel) {
                holder.itemLayout.setBackgroundColor(highlightColor)
            }

            // Thumbnail
            holder.thumbView.setImageResource(R.drawable.video_thumb_placeholder)
            // TextUtils.isEmpty is true for both null and "", so only a real URL starts a load,
            // and only then is the video icon shown.
            if (!TextUtils.isEmpty(current.thumbUrl)) {
                ImageLoader.loadImage(
                    current.thumbUrl!!,
                    null,
                    ImageLoader.FileCategory.ImageType.VIDEO_THUMB,
                    R.drawable.video_thumb_placeholder,
                    holder.thumbView,
                    true
                )
                holder.videoIconView.visibility = View.VISIBLE
            } else {
                holder.thumbView.setImageResource(R.drawable.video_thumb_placeholder)
            }

            holder.nameView.text = current.videoName
            // Tags are rewritten on every bind because the listeners are set only once per holder;
            // the row also carries its position under R.id.position.
            holder.deleteButton.tag = current
            holder.itemLayout.tag = current
            holder.itemLayout.setTag(R.id.position, position)
            holder.playButton.tag = current
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_video_library, null)
        return VideoViewHolder(view, clickListener)
    }

    override fun getItemCount(): Int = entries?.size ?: 0

    /**
     * Passing null just clears the list; if the backing list is null, nothing changes.
     */
    fun setEntries(list: List<VideoCallLibraryEntity>?) {
        entries?.clear()
        if (list != null) {
            entries?.addAll(list)
        }
    }

    fun setSelectedId(id: Long?) {
        selectedId = id
    }

    inner class VideoViewHolder(
        itemView: View,
        onClickListener: View.OnClickListener
    ) : RecyclerView.ViewHolder(itemView) {
        val thumbView: ImageView = itemView.findViewById(R.id.ivThumb)
        val nameView: TextView = itemView.findViewById(R.id.tvVideoName)
        val deleteButton: ImageButton = itemView.findViewById(R.id.ibDelete)
        val playButton: ImageButton = itemView.findViewById(R.id.ibPlay)
        val videoIconView: ImageView = itemView.findViewById(R.id.ivVideoIcon)
        val itemLayout: RelativeLayout = itemView.findViewById(R.id.rlVideoLibraryItem)

        init {
            deleteButton.setOnClickListener(onClickListener)
            playButton.setOnClickListener(onClickListener)
            itemLayout.setOnClickListener(onClickListener)
        }
    }
}
