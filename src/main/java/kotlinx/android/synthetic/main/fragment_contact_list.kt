/*
 * Looks up the contact-list fragment's views through view!!, so a read before onCreateView has
 * returned a view, or after onDestroyView, throws NullPointerException.
 */
package kotlinx.android.synthetic.main.fragment_contact_list

import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R

val Fragment.rvContact: RecyclerView get() = view!!.findViewById(R.id.rvContact)
val Fragment.tvNoContacts: TextView get() = view!!.findViewById(R.id.tvNoContacts)
val Fragment.rlWatchAllContainer: RelativeLayout get() = view!!.findViewById(R.id.rlWatchAllContainer)
