/*
 * Typed lookups on the Activity for the create-user layout, one fresh findViewById per read with
 * nothing cached, so they are read only after the content view is set. ibBack and civProfilePic
 * have the same names in other layout packages. Importing two such packages into one file makes
 * those names ambiguous, so a screen imports only the package of the layout it set.
 */
package kotlinx.android.synthetic.main.activity_create_user

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.views.CircleImageView

val Activity.etName: EditText get() = findViewById(R.id.etName)
val Activity.etAbout: EditText get() = findViewById(R.id.etAbout)
val Activity.etStatus: EditText get() = findViewById(R.id.etStatus)
val Activity.etActiveStatus: EditText get() = findViewById(R.id.etActiveStatus)
val Activity.rbMale: RadioButton get() = findViewById(R.id.rbMale)
val Activity.rbFemale: RadioButton get() = findViewById(R.id.rbFemale)
val Activity.rgGender: RadioGroup get() = findViewById(R.id.rgGender)
val Activity.cbOnline: CheckBox get() = findViewById(R.id.cbOnline)
/**
 * Typed as plain View, so any view class passes the cast and only View members are reachable.
 */
val Activity.colorView: View get() = findViewById(R.id.colorView)
val Activity.onlineIndicator: View get() = findViewById(R.id.onlineIndicator)
val Activity.tvSave: TextView get() = findViewById(R.id.tvSave)
val Activity.tvSave2: TextView get() = findViewById(R.id.tvSave2)
val Activity.tvInstallWhatsFun: TextView get() = findViewById(R.id.tvInstallWhatsFun)
val Activity.tvCreateUser: TextView get() = findViewById(R.id.tvCreateUser)
val Activity.rlImageContainer: RelativeLayout get() = findViewById(R.id.rlImageContainer)
/**
 * ImageView here but ImageButton in the edit-conversation2 package; each type must match what its
 * own layout declares for this id.
 */
val Activity.ibBack: ImageView get() = findViewById(R.id.ibBack)
/**
 * The cast needs the layout to use the project's CircleImageView for this id.
 */
val Activity.civProfilePic: CircleImageView get() = findViewById(R.id.civProfilePic)
