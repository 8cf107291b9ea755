/*
 * Typed lookups on the Activity for the status layout, each read a fresh findViewById, so they
 * work only after that layout is the content view.
 */
package kotlinx.android.synthetic.main.common_view_status

import android.app.Activity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.views.CircleImageView
import com.tellavio.fakechat.fakenger.views.StatusProgressView

val Activity.tvCaption: TextView get() = findViewById(R.id.tvCaption)
val Activity.tvStatusDate: TextView get() = findViewById(R.id.tvStatusDate)
val Activity.tvStatus: TextView get() = findViewById(R.id.tvStatus)
/**
 * Same name and receiver as tvName in activity_add_auto_conversation, so a file importing both
 * packages gets an ambiguity error.
 */
val Activity.tvName: TextView get() = findViewById(R.id.tvName)
val Activity.ivStatus: ImageView get() = findViewById(R.id.ivStatus)
val Activity.ivClose: ImageView get() = findViewById(R.id.ivClose)
val Activity.rlRoot: RelativeLayout get() = findViewById(R.id.rlRoot)
val Activity.rlBottomButtonBG: RelativeLayout get() = findViewById(R.id.rlBottomButtonBG)
val Activity.rlProfilePicContainer: RelativeLayout get() = findViewById(R.id.rlProfilePicContainer)
val Activity.rlImageTextContainer: RelativeLayout get() = findViewById(R.id.rlImageTextContainer)
val Activity.rlBottomContainer: RelativeLayout get() = findViewById(R.id.rlBottomContainer)
/**
 * Typed as the project's StatusProgressView; the layout must use that class for this id.
 */
val Activity.statusProgress: StatusProgressView get() = findViewById(R.id.statusProgress)
val Activity.civProfilePic: CircleImageView get() = findViewById(R.id.civProfilePic)
