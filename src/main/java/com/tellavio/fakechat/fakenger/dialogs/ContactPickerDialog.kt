/*
 * Shows a non-full-screen dialog that lists stored contacts as avatars and returns the tapped
 * contact to the caller. onViewCreated first sets the list's layout manager. loadContacts then
 * attaches an empty adapter and observes the database query. Each result goes through updateList
 * into the adapter, and row taps come back to onClick through the adapter.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.adapters.ContactAvatarAdapter
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager

class ContactPickerDialog : BaseDialogFragment(), View.OnClickListener {
    interface ContactSelectionListener {
        fun onContactSelected(contact: ContactEntity)
    }
    
    private var listener: ContactSelectionListener? = null
    /**
     * Latest list from the database observer, or null before the first result. updateList treats
     * null the same as an empty list.
     */
    private var contacts: List<ContactEntity>? = null
    private var adapter: ContactAvatarAdapter? = null

    companion object {
        /**
         * Factory used instead of a constructor, so the position and listener are set on the
         * instance before the caller shows it.
         */
        fun create(position: Int, contactSelectionListener: ContactSelectionListener): ContactPickerDialog {
            val dialog = ContactPickerDialog()
            dialog.setup(position, contactSelectionListener)
            return dialog
        }
    }

    private fun setup(position: Int, listener: ContactSelectionListener) {
        setPosition(position)
        this.listener = listener
        setFullScreen(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_contact_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupLayoutManager(view)
        loadContacts()
    }

    private fun setupLayoutManager(view: View) {
        activity?.let {
            val activity = it
            requireView().findViewById<RecyclerView>(R.id.rvContact).layoutManager = WrapContentLinearLayoutManager(activity)
        }
    }

    private fun loadContacts() {
        try {
            // The adapter starts with an empty list and this dialog as its click listener, which
            // is how row taps reach onClick. It must exist before updateList runs, because
            // updateList returns early while it is null.
            adapter = ContactAvatarAdapter(ArrayList(), this)
            requireView().findViewById<RecyclerView>(R.id.rvContact).adapter = adapter
            
            activity?.let {
                val db = AppDatabase2.getAllContacts(it)
                // The fragment is the lifecycle owner for this observer. Each result replaces the
                // whole contacts list rather than merging into it.
                db.observe(this, Observer<List<ContactEntity>> { contacts ->
                    this.contacts = contacts
                    updateList()
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateList() {
        val activity = activity
        // Nothing to update until loadContacts has created the adapter, or once the fragment has
        // no activity.
        if (adapter == null || activity == null) return
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                contacts?.let {
                    adapter?.setContacts(it)
                    adapter?.notifyDataSetChanged()
                    // Both an empty list and a null list make the no-contacts label visible.
                    if (it.isEmpty()) {
                        (requireView().findViewById<View>(R.id.tvNoContacts) as TextView).visibility = View.VISIBLE
                    }
                } ?: run {
                    (requireView().findViewById<View>(R.id.tvNoContacts) as TextView).visibility = View.VISIBLE
                }
            }
        })
    }

    override fun onClick(view: View) {
        // A click counts as a selection only on a row root whose tag is a ContactEntity; all other
        // clicks are ignored.
        if (view.id == R.id.rlContactRoot && view.tag is ContactEntity) {
            val contact = view.tag as ContactEntity
            // With no listener set, the tap is ignored and the dialog stays open.
            if (listener != null) {
                listener?.onContactSelected(contact)
                dismiss()
            }
        }
    }
}
