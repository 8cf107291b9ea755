/*
 * Gives every Activity typed properties for the views of the add-auto-conversation layout, each
 * one a findViewById by the matching R.id. Nothing is cached, so each read searches the view tree
 * again. A read before setContentView, or in a screen whose layout lacks the id, fails at that
 * read instead of returning null. A view of another class under the id fails with
 * ClassCastException only when it is read. Other layout packages reuse names such as tvName and
 * ibBack, so a file imports only the package of its own layout.
 */
package kotlinx.android.synthetic.main.activity_add_auto_conversation

import android.app.Activity
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.views.CircleImageView
import com.tellavio.fakechat.fakenger.views.audio_visualizer.VisualizerView
import com.tellavio.fakechat.fakenger.R

// Stands in for the Kotlin Android Extensions synthetic views of layout activity_add_auto_conversation (that compiler plugin no longer exists).
val Activity.tvName: TextView get() = findViewById(R.id.tvName)
/**
 * This is the project's CircleImageView, so the layout must use that class for this id; the
 * library class it extends would fail the cast.
 */
val Activity.civProfilePic: CircleImageView get() = findViewById(R.id.civProfilePic)
val Activity.rvConversation: RecyclerView get() = findViewById(R.id.rvConversation)
val Activity.etMessage: EditText get() = findViewById(R.id.etMessage)
val Activity.btAttach: ImageView get() = findViewById(R.id.btAttach)
val Activity.btFavourite: ImageView get() = findViewById(R.id.btFavourite)
val Activity.ibBack: ImageView get() = findViewById(R.id.ibBack)
val Activity.ibMore: ImageView get() = findViewById(R.id.ibMore)
val Activity.ibDeleteAll: ImageView get() = findViewById(R.id.ibDeleteAll)
val Activity.ibMic: ImageView get() = findViewById(R.id.ibMic)
/**
 * Declared as ImageButton, while the other ib properties here are typed ImageView; an ImageButton
 * is itself an ImageView.
 */
val Activity.ibSendOutGoing: ImageButton get() = findViewById(R.id.ibSendOutGoing)
val Activity.rlProfilePicContainer: RelativeLayout get() = findViewById(R.id.rlProfilePicContainer)
val Activity.rlNameInnerContainer: RelativeLayout get() = findViewById(R.id.rlNameInnerContainer)
val Activity.rlProgress: RelativeLayout get() = findViewById(R.id.rlProgress)
val Activity.rlAudioVisualizerContainer: RelativeLayout get() = findViewById(R.id.rlAudioVisualizerContainer)
/**
 * The layout must declare this id as VisualizerView for the cast to succeed.
 */
val Activity.audioVisualizer: VisualizerView get() = findViewById(R.id.audioVisualizer)
