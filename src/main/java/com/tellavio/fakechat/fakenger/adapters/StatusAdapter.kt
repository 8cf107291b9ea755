/*
 * Binds a list of Status objects to status_entry rows. For each row it picks the avatar, the date
 * text, the delete button state and the segmented border from the status's entity, subtitle, title
 * and entries. Each row and its delete button share the click listener given at construction, and
 * both carry the bound Status as their tag, so the listener reads the item from the clicked view.
 * replaceStatuses refills the constructor's list in place and does not notify the RecyclerView, so
 * callers do that afterwards.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.PermissionManager
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.ImageLoader.FileCategory
import com.tellavio.fakechat.fakenger.views.CircleImageView
import com.tellavio.fakechat.fakenger.views.SplitBorderLayout

import java.io.File

class StatusAdapter(
    private val statuses: MutableList<Status>?, private val clickListener: View.OnClickListener,
    longClickListener: View.OnLongClickListener
) : RecyclerView.Adapter<StatusAdapter.StatusViewHolder>() {

  /**
   * Any exception while binding is printed and swallowed, so one bad item leaves its row partly
   * bound instead of stopping the list.
   */
  override fun onBindViewHolder(holder: StatusViewHolder, position: Int) {
    try {
      if (statuses != null) {
        val status = statuses[position]
        // The avatar is reset first because holders are recycled, and otherwise an earlier row's
        // image would stay visible.
        holder.profilePic.setImageResource(R.drawable.ic_profile_pic_placeholder)

        if (status != null) {
          // remoteId stays null when the entity or its remoteId is missing. That null later
          // selects the empty-status message and hides the delete button.
          var remoteId: Long? = null
          if (status.entity != null) {
            remoteId = status.entity?.remoteId
            if (remoteId != null) {
              if (!TextUtils.isEmpty(status.subtitle)) {
                // With a remote id, subtitle goes to ImageLoader as a profile image with the
                // placeholder as fallback, and the avatar border is removed.
                ImageLoader.loadImage(
                    status.subtitle, null, FileCategory.ImageType.PROFILE,
                    R.drawable.ic_profile_pic_placeholder, holder.profilePic, true
                )
                holder.profilePic.borderWidth = 0
              } else {
                holder.profilePic.setImageResource(R.drawable.ic_profile_pic_placeholder)
              }
            } else if (PermissionManager.getInstance().hasStoragePermissions(holder.profilePic.context)) {
              // own status without a remote id shows the user's own profile picture
              val filePath =
                  ImageLoader.getFilePath("my_profile_pic.png", null, FileCategory.ImageType.PROFILE, false)
              if (filePath != null && !TextUtils.isEmpty(filePath)) {
                val file = File(filePath)
                // Files of 50 bytes or fewer are skipped and the placeholder stays; larger files
                // are decoded through ImageLoader.decodeFile with 150 and 150.
                if (file.exists() && file.length() > 50) {
                  holder.profilePic.setImageBitmap(ImageLoader.decodeFile(filePath, 150, 150))
                }
              }
            }
          }

          // date
          if (remoteId == null) {
            // A null remoteId shows the empty-status message in place of a date and hides delete.
            holder.date.text = holder.date.context.getString(R.string.my_status_empty_message)
            holder.deleteButton.visibility = View.GONE
          } else {
            // With a remote id, title is shown with the click hint in brackets, so a title of
            // "Today" becomes "Today (" plus the my_status_click text plus ")".
            if (status.title != null) {
              val dateString =
                  status.title + " (" + holder.date.context.getString(R.string.my_status_click) + ")"
              holder.date.text = dateString
            } else {
              holder.date.text = ""
            }
            holder.deleteButton.visibility = View.VISIBLE
          }

          // segments
          val entriesCount = if (status.entries != null) status.entries!!.size else 0
          // Null and empty entries both count as 0, which shows the add prompt and hides the
          // border. Otherwise the border gets one split per entry (3 entries give 3 splits) with
          // none marked seen, and the count text reads "3 " plus the seen_status_count string.
          if (entriesCount == 0) {
            holder.statusCount.setText(R.string.my_status_add)
            holder.splitBorder.setShowBorder(false)
            holder.splitBorder.setTotalSplits(0)
            holder.splitBorder.setSeen(0)
          } else {
            val entriesCountString =
                "$entriesCount " + holder.statusCount.context.getString(R.string.seen_status_count)
            holder.statusCount.text = entriesCountString
            holder.splitBorder.setTotalSplits(entriesCount)
            holder.splitBorder.setShowBorder(true)
            holder.splitBorder.setSeen(0)
          }
        } else {
          // A null status only clears the date and the border.
          holder.date.text = ""
          holder.splitBorder.setTotalSplits(0)
          holder.splitBorder.setShowBorder(false)
        }

        // set tags
        holder.deleteButton.tag = status
        // The click listener finds the row's Status through these two tags.
        holder.itemView.tag = status

        // Only the last row shows bottomDummy. Every other row hides it explicitly, which is
        // needed because holders are recycled.
        if (position == statuses.size - 1) {
          holder.bottomDummy.visibility = View.VISIBLE
        } else {
          holder.bottomDummy.visibility = View.GONE
        }
      }
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.status_entry, null)
    return StatusViewHolder(view, clickListener)
  }

  /**
   * A null list counts as empty.
   */
  override fun getItemCount(): Int = statuses?.size ?: 0

  /**
   * Clears and refills the list passed to the constructor. A null argument just empties it, and a
   * null backing list makes the call do nothing.
   */
  fun replaceStatuses(newStatuses: List<Status>?) {
    statuses?.clear()
    if (newStatuses != null) {
      statuses?.addAll(newStatuses)
    }
  }

  /**
   * Looks up the row's views once and sends taps on the whole row and on delete to the same
   * listener.
   */
  inner class StatusViewHolder(itemView: View, listener: View.OnClickListener) :
      RecyclerView.ViewHolder(itemView) {
    internal val profilePic: CircleImageView = itemView.findViewById(R.id.civProfilePic)
    internal val splitBorder: SplitBorderLayout = itemView.findViewById(R.id.rlProfilePicContainer)
    internal val date: TextView = itemView.findViewById(R.id.tvDate)
    internal val statusCount: TextView = itemView.findViewById(R.id.tvStatusCount)
    internal val deleteButton: ImageButton = itemView.findViewById(R.id.ibDelete)
    internal val bottomDummy: RelativeLayout = itemView.findViewById(R.id.rlDummyBottom)

    init {
      deleteButton.setOnClickListener(listener)
      itemView.setOnClickListener(listener)
      // Both adapters inflate status_entry; this one shows statusCount, while StatusEntryAdapter
      // shows its seen count.
      statusCount.visibility = View.VISIBLE
    }
  }
}
