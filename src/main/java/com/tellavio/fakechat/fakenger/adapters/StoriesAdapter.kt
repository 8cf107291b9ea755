/*
 * Binds a list of Status objects to story items. Position 0 is always the user's own item and
 * every later position is another contact. getItemViewType picks a different layout for position
 * 0, and onBindViewHolder follows the same split, so the holder's nullable views may be absent in
 * one of the layouts. Each item view gets the constructor's click and long-click listeners and
 * carries its Status under the R.id.story tag, which is how those listeners find the tapped story.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.ImageLoader.FileCategory
import com.tellavio.fakechat.fakenger.utils.ImageLoader.FileCategory.ImageType
import com.tellavio.fakechat.fakenger.views.CircleImageView
import com.tellavio.fakechat.fakenger.views.SplitBorderLayout

class StoriesAdapter(
    private val statuses: MutableList<Status>?,
    private val clickListener: View.OnClickListener?,
    private val longClickListener: View.OnLongClickListener?
) : RecyclerView.Adapter<StoriesAdapter.StoriesViewHolder>() {

  /**
   * Exceptions during binding are printed, and the item stays as far as it got.
   */
  override fun onBindViewHolder(holder: StoriesViewHolder, position: Int) {
    try {
      if (statuses != null) {
        val status = statuses[position]
        val entries = status.entries
        // For the own item, both add rings are shown and the avatar is cleared by default. The
        // rings are hidden again once a first entry has an image title.
        if (position == 0) {
          if (holder.outerRing != null) {
            holder.outerRing!!.visibility = View.VISIBLE
          }
          if (holder.innerRing != null) {
            holder.innerRing!!.visibility = View.VISIBLE
          }
          holder.profilePic.setImageBitmap(null)

          // show the first status entry
          if (entries != null && !entries.isEmpty()) {
            // Only the first entry is previewed.
            if (holder.splitBorder != null) {
              holder.splitBorder!!.setShowBorder(true)
            }

            val firstEntry = entries[0]
            if (!TextUtils.isEmpty(firstEntry.title)) {
              if (holder.outerRing != null) {
                holder.outerRing!!.visibility = View.GONE
              }
              if (holder.innerRing != null) {
                holder.innerRing!!.visibility = View.GONE
              }
              // The key is the entity's localId as text; when the entity is missing, toString on
              // the null value gives the text "null".
              ImageLoader.loadImage(
                  firstEntry.title, (if (status.entity != null) status.entity!!.localId else null).toString(),
                  FileCategory.ImageType.STATUS, R.drawable.ic_profile_pic_placeholder,
                  holder.profilePic, true
              )
            } else {
              holder.profilePic.setImageBitmap(null)
            }
          } else {
            holder.profilePic.setImageBitmap(null)
          }
        } else {
          // Only visible == false picks the silent avatar. Null or true keep the normal
          // placeholder, and the chosen image is also the fallback for the loads below.
          val profileImageRes = if (status.visible == false) R.drawable.ic_silent_profile_pic else R.drawable.ic_profile_pic_placeholder
          holder.name.text = status.title
          holder.profilePic.setImageResource(profileImageRes)
          // With entries, the first entry's image becomes the avatar. Without entries, subtitle is
          // loaded as the profile picture. The split border is shown in both cases.
          if (entries != null && !entries.isEmpty()) {
            if (holder.splitBorder != null) {
              holder.splitBorder!!.setShowBorder(true)
            }
            val storyEntry = entries[0]
            if (!TextUtils.isEmpty(storyEntry.title)) {
              ImageLoader.loadImage(
                  storyEntry.title, (if (status.entity != null) status.entity!!.localId else null).toString(), ImageType.STATUS,
                  profileImageRes, holder.profilePic, true
              )
            } else {
              holder.profilePic.setImageResource(profileImageRes)
            }
          } else {
            if (holder.splitBorder != null) {
              holder.splitBorder!!.setShowBorder(true)
            }
            if (!TextUtils.isEmpty(status.subtitle)) {
              ImageLoader.loadImage(
                  status.subtitle, null, ImageType.PROFILE, profileImageRes,
                  holder.profilePic, true
              )
            } else {
              holder.profilePic.setImageResource(profileImageRes)
            }
          }
          // === on an enum constant behaves like ==. Only ACTIVE_NOW shows the indicator, and it
          // is hidden otherwise so recycled items do not keep it.
          if (status.privacy === ContactEntity.ActiveStatus.ACTIVE_NOW) {
            if (holder.activeIndicator != null) {
              holder.activeIndicator!!.visibility = View.VISIBLE
            }
          } else {
            if (holder.activeIndicator != null) {
              holder.activeIndicator!!.visibility = View.GONE
            }
          }
        }
        // The tag is stored under the R.id.story key, so listeners read it with getTag(R.id.story)
        // rather than the plain tag.
        holder.itemView.setTag(R.id.story, status)
      }
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoriesViewHolder {
    // viewType 0 comes from getItemViewType, and only for position 0.
    val view: View = if (viewType == 0) {
      LayoutInflater.from(parent.context).inflate(R.layout.stories_mine_item, null)
    } else {
      LayoutInflater.from(parent.context).inflate(R.layout.stories_user_item, null)
    }
    // Listeners are attached once per created view; later binds only change the tag.
    view.setOnClickListener(clickListener)
    view.setOnLongClickListener(longClickListener)
    return StoriesViewHolder(view, clickListener)
  }

  override fun getItemCount(): Int = statuses?.size ?: 0

  override fun getItemViewType(position: Int): Int {
    // Position 0 uses the own-story layout, and all others use the contact layout.
    return if (position == 0) 0 else 1
  }

  /**
   * Views that are missing from one of the two layouts are nullable, because findViewById returns
   * null there, and binding checks them before use.
   */
  inner class StoriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    internal val name: TextView = itemView.findViewById(R.id.tvName)
    internal val profilePic: CircleImageView = itemView.findViewById(R.id.civProfilePic)
    internal val splitBorder: SplitBorderLayout? = itemView.findViewById(R.id.rlProfilePicContainer)
    internal val outerRing: RelativeLayout? = itemView.findViewById(R.id.rlAdd)
    internal val innerRing: RelativeLayout? = itemView.findViewById(R.id.rlAddImage)
    internal val activeIndicator: RelativeLayout? = itemView.findViewById(R.id.rlOnlineIndicatorNew)

    /**
     * Accepts the listener only to match the call in onCreateViewHolder; clicks are wired on the
     * view there instead.
     */
    constructor(itemView: View, listener: View.OnClickListener?) : this(itemView)
  }

  companion object
}
