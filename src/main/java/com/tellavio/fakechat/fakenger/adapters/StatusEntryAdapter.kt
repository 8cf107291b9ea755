/*
 * Lists the entries of one status in status_entry rows, showing each entry's image, its creation
 * date and time, and its view count. The click listener is attached to the delete button and the
 * seen-count view, and both are tagged with the entry so the listener can tell which entry was
 * hit. replaceEntries swaps the list contents in place without notifying the RecyclerView.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.views.CircleImageView

class StatusEntryAdapter(
  private val entries: MutableList<StatusEntryEntity>?,
  private val clickListener: View.OnClickListener,
  longClickListener: View.OnLongClickListener
) : RecyclerView.Adapter<StatusEntryAdapter.StatusEntryViewHolder>() {

  /**
   * Binding failures are printed and swallowed, leaving that row as far as it got.
   */
  override fun onBindViewHolder(holder: StatusEntryViewHolder, position: Int) {
    try {
      if (entries != null) {
        val entry = entries[position]
        holder.profilePic.setImageResource(R.drawable.ic_profile_pic_placeholder)

        // date
        if (entry.createdAt != null) {
          // The relative date and the time from CommonUtils are joined with a space. A missing
          // createdAt clears the text so recycled rows drop an old date.
          val dateString = CommonUtils.formatRelativeDate(holder.date.context, entry.createdAt, false) +
              " " + CommonUtils.formatTime(entry.createdAt)
          holder.date.text = dateString
        } else {
          holder.date.text = ""
        }

        if (!TextUtils.isEmpty(entry.title)) {
          // title goes to ImageLoader as a status image, with remoteId as text for the second
          // argument and the placeholder as fallback; the border is then removed.
          ImageLoader.loadImage(
              entry.title, entry.remoteId.toString(), ImageLoader.FileCategory.ImageType.STATUS,
              R.drawable.ic_profile_pic_placeholder, holder.profilePic, true
          )
          with(holder.profilePic) {
            borderWidth = 0
          }
        } else {
          holder.profilePic.setImageResource(R.drawable.ic_profile_pic_placeholder)
        }
        // Shows viewCount as plain decimal text.
        holder.seenCount.text = "${entry.viewCount}"

        // set tags
        holder.deleteButton.tag = entry
        holder.seenCount.tag = entry
      }
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusEntryViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.status_entry, null)
    return StatusEntryViewHolder(view, clickListener)
  }

  override fun getItemCount(): Int {
    return entries?.size ?: 0
  }


  /**
   * A null argument leaves the list empty, and a null backing list ignores the call.
   */
  fun replaceEntries(seenEntries: List<StatusEntryEntity>?) {
    entries?.clear()
    if (seenEntries != null) {
      entries?.addAll(seenEntries)
    }
  }

  /**
   * Shares the status_entry layout with StatusAdapter, but makes the seen count visible and
   * clickable instead of the status count.
   */
  inner class StatusEntryViewHolder(itemView: View, listener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
    internal val profilePic: CircleImageView = itemView.findViewById(R.id.civProfilePic)
    internal val date: TextView = itemView.findViewById(R.id.tvDate)
    internal val seenCount: TextView = itemView.findViewById(R.id.tvSeenCount)
    internal val deleteButton: ImageButton = itemView.findViewById(R.id.ibDelete)

    init {
      deleteButton.setOnClickListener(listener)
      seenCount.visibility = View.VISIBLE

      seenCount.setOnClickListener(listener)
    }
  }
}
