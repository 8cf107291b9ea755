/*
 * Edits the like state of one conversation and writes it back. Depending on showLikeCount, the
 * view offers either a numeric like count or a checkbox for the friend's like. A checkbox for the
 * user's own like is shown in both modes. bindLikeState copies the conversation's current values
 * into the views once the view exists. Pressing OK copies them back onto the same
 * ConversationEntity, notifies the LikedByListener, saves the entity through AppDatabase2 and
 * dismisses.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity

class LikeCountDialog : BaseDialogFragment(), View.OnClickListener {

    private var conversation: ConversationEntity? = null
    private var likedByListener: LikedByListener? = null
    /**
     * Chooses the mode: true edits likeCount and false edits likedByFriend; likedByMe is edited in
     * either mode.
     */
    private var showLikeCount = false
    /**
     * A second index that is passed back unchanged to LikedByListener.onLikeChanged.
     */
    private var position2 = 0

    private val lifecycleRegistry = LifecycleRegistry(this)

    private fun setArguments(
            position: Int,
            conversationEntity: ConversationEntity,
            position2: Int,
            showLikeCount: Boolean,
            likedByListener: LikedByListener
    ) {
        setPosition(position)
        conversation = conversationEntity
        this.position2 = position2
        this.showLikeCount = showLikeCount
        this.likedByListener = likedByListener
        isFullScreen = false
    }

    private fun bindLikeState() {
        // Skips binding if the fragment has no activity.
        if (activity == null) return
    
        if (showLikeCount) {
            requireView().findViewById<CheckBox>(R.id.cbYourFriendLiked).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.etLikeCount).visibility = View.VISIBLE
            // append adds the count after any text the field already holds; a missing conversation
            // shows 0.
            requireView().findViewById<EditText>(R.id.etLikeCount).append((conversation?.likeCount ?: 0).toString())
        } else {
            requireView().findViewById<CheckBox>(R.id.cbYourFriendLiked).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.etLikeCount).visibility = View.GONE
            requireView().findViewById<CheckBox>(R.id.cbYourFriendLiked).isChecked = conversation?.likedByFriend ?: false
        }
        requireView().findViewById<CheckBox>(R.id.cbYouLiked).isChecked = conversation?.likedByMe ?: false
        requireView().findViewById<TextView>(R.id.tvOk).setOnClickListener(this)
    }

    // ---------------------------------------------------------------------------------------------

    override fun getLifecycle(): LifecycleRegistry {
        return lifecycleRegistry
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_like_count, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindLikeState()
    }

    // ---------------------------------------------------------------------------------------------

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvOk -> {
                // In count mode the friend checkbox is hidden, so likedByFriend keeps its old
                // value.
                if (!showLikeCount) conversation?.likedByFriend = requireView().findViewById<CheckBox>(R.id.cbYourFriendLiked).isChecked
                conversation?.likedByMe = requireView().findViewById<CheckBox>(R.id.cbYouLiked).isChecked
    
                if (showLikeCount) {
                    // Any parse failure stores 0. For example, "12" gives 12, while "", "abc" or
                    // "3000000000" (beyond Int range) give 0.
                    var count = 0
                    try {
                        count = requireView().findViewById<EditText>(R.id.etLikeCount).text.toString().toInt()
                    } catch (e: Exception) {}
    
                    conversation?.likeCount = count
                }
    
                // The listener is called before the database write and gets the same entity that
                // was just changed in place, so it sees the new values.
                likedByListener?.onLikeChanged(position, conversation, position2)
                context?.let { context ->
                    conversation?.let { conversationEntity ->
                        val ids: MutableList<ConversationEntity> = ArrayList()
                        ids.add(conversationEntity)
                        // updateConversations takes a list, so the single entity is wrapped in a
                        // one-element list.
                        AppDatabase2.updateConversations(context, ids)
                    }
                }
    
                dismiss()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Called once per OK press with the positions given to create and the updated conversation, or
     * null if none was set.
     */
    interface LikedByListener {
        fun onLikeChanged(position: Int, conversation: ConversationEntity?, position2: Int)
    }

    // ---------------------------------------------------------------------------------------------

    companion object {
        @JvmStatic
        fun create(
                position: Int,
                conversationEntity: ConversationEntity,
                position2: Int,
                showLikeCount: Boolean,
                likedByListener: LikedByListener
        ): LikeCountDialog {
            val likeCountDialog = LikeCountDialog()
            likeCountDialog.setArguments(position, conversationEntity, position2, showLikeCount, likedByListener)
            return likeCountDialog
        }
    }
}
