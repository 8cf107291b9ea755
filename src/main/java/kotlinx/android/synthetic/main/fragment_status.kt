/*
 * Looks up the status fragment's views through requireView(). A read while the fragment has no
 * view, before onCreateView or after onDestroyView, throws IllegalStateException.
 */
package kotlinx.android.synthetic.main.fragment_status

import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.views.CircleImageView
import com.tellavio.fakechat.fakenger.views.SplitBorderLayout

val Fragment.rvStatusEntry: RecyclerView get() = requireView().findViewById(R.id.rvStatusEntry)
val Fragment.ivAddButton: ImageView get() = requireView().findViewById(R.id.ivAddButton)
val Fragment.tvLastMessage: TextView get() = requireView().findViewById(R.id.tvLastMessage)
val Fragment.tvName: TextView get() = requireView().findViewById(R.id.tvName)
/**
 * Typed as SplitBorderLayout here, unlike the RelativeLayout of the same name in the activity
 * packages.
 */
val Fragment.rlProfilePicContainer: SplitBorderLayout get() = requireView().findViewById(R.id.rlProfilePicContainer)
val Fragment.civProfilePic: CircleImageView get() = requireView().findViewById(R.id.civProfilePic)
