/*
 * Typed findViewById properties for the edit-conversation2 layout. They cover the message and
 * play-time fields, the delay and trigger-time labels, the trigger and media radio buttons with
 * their groups, the image preview, and the toolbar buttons. Each read repeats the lookup on the
 * Activity and returns the view with its declared type, so the properties are read only after
 * setContentView. Code that reads one many times, for example in a loop, pays one tree search per
 * read. A mismatch between a declared type and the layout shows up as a ClassCastException at the
 * first read, not at compile time.
 */
package kotlinx.android.synthetic.main.activity_edit_conversation2

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.tellavio.fakechat.fakenger.R

// Stands in for the Kotlin Android Extensions synthetic views of layout activity_edit_conversation2 (that compiler plugin no longer exists).
val Activity.etMessage: EditText get() = findViewById(R.id.etMessage)
val Activity.etPlayTime: EditText get() = findViewById(R.id.etPlayTime)
val Activity.tvMessageDelay: TextView get() = findViewById(R.id.tvMessageDelay)
val Activity.tvTypingDelay: TextView get() = findViewById(R.id.tvTypingDelay)
val Activity.tvTriggerTime: TextView get() = findViewById(R.id.tvTriggerTime)
val Activity.tvSelectedGroupMemberName: TextView get() = findViewById(R.id.tvSelectedGroupMemberName)
/**
 * The six trigger radio buttons are looked up one by one by id; which radio group holds each one
 * is decided by the layout, not here.
 */
val Activity.rbTriggerByWord: RadioButton get() = findViewById(R.id.rbTriggerByWord)
val Activity.rbTriggerByTime: RadioButton get() = findViewById(R.id.rbTriggerByTime)
val Activity.rbTriggerByImage: RadioButton get() = findViewById(R.id.rbTriggerByImage)
val Activity.rbTriggerByVideo: RadioButton get() = findViewById(R.id.rbTriggerByVideo)
val Activity.rbTriggerByAudio: RadioButton get() = findViewById(R.id.rbTriggerByAudio)
val Activity.rbTriggerByMusic: RadioButton get() = findViewById(R.id.rbTriggerByMusic)
val Activity.rbImage: RadioButton get() = findViewById(R.id.rbImage)
val Activity.rbVideo: RadioButton get() = findViewById(R.id.rbVideo)
/**
 * rgMediaType is looked up on its own, apart from rbImage and rbVideo above; the checked state can
 * be read from either the group or the buttons.
 */
val Activity.rgMediaType: RadioGroup get() = findViewById(R.id.rgMediaType)
val Activity.rgTriggerType: RadioGroup get() = findViewById(R.id.rgTriggerType)
/**
 * rgTriggerType and rgTriggerType2 are separate ids, each a separate RadioGroup.
 */
val Activity.rgTriggerType2: RadioGroup get() = findViewById(R.id.rgTriggerType2)
val Activity.llTriggerWords: LinearLayout get() = findViewById(R.id.llTriggerWords)
val Activity.ivImagePreview: ImageView get() = findViewById(R.id.ivImagePreview)
val Activity.ivFavourite: ImageView get() = findViewById(R.id.ivFavourite)
/**
 * Typed as plain View, so whatever class the layout uses for this id passes the cast; only View
 * members are reachable.
 */
val Activity.addTriggerWord: View get() = findViewById(R.id.addTriggerWord)
val Activity.ibPlayVideo: ImageButton get() = findViewById(R.id.ibPlayVideo)
val Activity.ibDelete: ImageButton get() = findViewById(R.id.ibDelete)
/**
 * ImageButton here, while the add-auto-conversation and create-user packages type ibBack as
 * ImageView; each package matches its own layout.
 */
val Activity.ibBack: ImageButton get() = findViewById(R.id.ibBack)
val Activity.ibSave: ImageButton get() = findViewById(R.id.ibSave)
val Activity.ibMore: ImageButton get() = findViewById(R.id.ibMore)
val Activity.rlImagePreview: RelativeLayout get() = findViewById(R.id.rlImagePreview)
val Activity.rlMessageContainer: RelativeLayout get() = findViewById(R.id.rlMessageContainer)
val Activity.rlMediaContainer: RelativeLayout get() = findViewById(R.id.rlMediaContainer)
val Activity.rlTriggerTimeContainer: RelativeLayout get() = findViewById(R.id.rlTriggerTimeContainer)
val Activity.rlTriggerWordContainer: RelativeLayout get() = findViewById(R.id.rlTriggerWordContainer)
val Activity.rlMessageDelay: RelativeLayout get() = findViewById(R.id.rlMessageDelay)
val Activity.rlTypingDelay: RelativeLayout get() = findViewById(R.id.rlTypingDelay)
val Activity.rlTimeContainer: RelativeLayout get() = findViewById(R.id.rlTimeContainer)
/**
 * Like the other containers, this is found again on each read.
 */
val Activity.llMessageFromContainer: LinearLayout get() = findViewById(R.id.llMessageFromContainer)
