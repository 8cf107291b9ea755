/*
 * Lets the user pick several contacts from a database-backed list and return them to the caller.
 * onCreate wires the click handlers and calls loadContacts, which installs an empty adapter and
 * starts an async load. onContactsLoaded then fills the shared contacts list and hands it to the
 * adapter. Row taps go to toggleContact, which keeps each entity's isSelected flag,
 * selectedContacts, the names label and the send button in step. Send stores the picks under
 * "CONTACTS" and finishes; a contact added in AddContactActivity (request 6005) triggers a reload.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tellavio.fakechat.fakenger.adapters.ContactAdapter
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.db.DatabaseRepository
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager

class ContactsChooserActivity : AdsActivity(), DatabaseRepository.ContactLoadTask.OnContactsLoadedListener, View.OnClickListener {
    /**
     * Backing list handed to the adapter by replaceContacts; null until the first load completes,
     * then cleared and refilled on each load.
     */
    private var contacts: MutableList<ContactEntity>? = null
    private var adapter: ContactAdapter? = null
    /**
     * Created on the first toggle; entries keep tap order, which is the order shown in the label
     * and returned to the caller.
     */
    private var selectedContacts: ArrayList<ContactEntity>? = null

    /**
     * Installs a fresh empty adapter and starts an async load. onContactsLoaded
     * later fills it. It runs on create and again after a contact is added.
     */
    private fun loadContacts() {
        adapter = ContactAdapter(this, ArrayList(), this, null)
        val rvContacts = findViewById<RecyclerView>(R.id.rvContact)
        rvContacts.setAdapter(adapter)
        AppDatabase.loadContacts(applicationContext, false, this)
    }

    private fun refreshList() {
        if (adapter != null) {
            // Posts the refresh to the UI thread, so it works whichever thread delivers the load
            // callback.
            runOnUiThread(object : Runnable {
                override fun run() {
                    adapter?.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * With no selection no result is set, so the caller gets the default RESULT_CANCELED and no
     * data.
     */
    private fun setSelectionResult() {
        val selectedContacts = selectedContacts
        if (selectedContacts != null && selectedContacts.size > 0) {
            val returnIntent = Intent()
            returnIntent.putParcelableArrayListExtra("CONTACTS", selectedContacts)
            setResult(Activity.RESULT_OK, returnIntent)
        }
    }

    private fun showSelectedNames() {
        val selectedContacts = selectedContacts
        if (selectedContacts != null && selectedContacts.size > 0) {
            val nameBuilder = StringBuilder()
            for (i in 0 until selectedContacts.size - 1) {
                nameBuilder.append(selectedContacts[i].name).append(", ")
            }
            nameBuilder.append(selectedContacts[selectedContacts.size - 1].name)
            (findViewById<TextView>(R.id.tvSelectedContacts)).setText(nameBuilder)
        } else {
            (findViewById<TextView>(R.id.tvSelectedContacts)).setText("")
        }
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 6005 matches the request code used when AddContactActivity is launched in onClick.
        if (requestCode == 6005 && resultCode == Activity.RESULT_OK) {
            loadContacts()
        }
    }

    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.ibBack -> finish()
            R.id.fabSend -> {
                setSelectionResult()
                finish()
            }
            R.id.ibAdd -> {
                val intent = Intent(this, AddContactActivity::class.java)
                startActivityForResult(intent, 6005)
            }
            R.id.rlContactRoot -> {
                // Relies on the adapter tagging each row with its entity and, under R.id.position,
                // its index.
                val contactEntity = view.getTag() as ContactEntity
                val index = view.getTag(R.id.position) as Int
                toggleContact(contactEntity, index)
            }
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contact_chooser)
        val rvContacts = findViewById<RecyclerView>(R.id.rvContact)
        rvContacts.setLayoutManager(WrapContentLinearLayoutManager(this))
        findViewById<ImageView>(R.id.ibBack).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.fabSend).setOnClickListener(this)
        findViewById<ImageView>(R.id.ibAdd).setOnClickListener(this)
        loadContacts()
    }

    /**
     * An empty result only shows the rlNoContacts placeholder; the adapter keeps the list it
     * already holds.
     */
    override fun onContactsLoaded(contactEntities: List<ContactEntity>) {
        if (this.contacts == null) {
            this.contacts = ArrayList<ContactEntity>()
        }
        this.contacts?.clear()
        if (contactEntities.isEmpty()) {
            findViewById<RelativeLayout>(R.id.rlNoContacts).setVisibility(View.VISIBLE)
        } else {
            this.contacts?.addAll(contactEntities)
            findViewById<RelativeLayout>(R.id.rlNoContacts).setVisibility(View.GONE)
            if (adapter != null) {
                adapter?.replaceContacts(this.contacts)
                refreshList()
            }
        }
    }

    /**
     * Flips the entity's own flag, then adds it to or removes it from selectedContacts, which
     * matches by ContactEntity equality. Exceptions are printed and swallowed, so a failed toggle
     * leaves the screen as it was.
     */
    private fun toggleContact(contact: ContactEntity?, position: Int) {
        if (contact != null) {
            try {
                contact.isSelected = !contact.isSelected
                if (selectedContacts == null) {
                    selectedContacts = ArrayList()
                }
                if (contact.isSelected) {
                    selectedContacts?.add(contact)
                } else {
                    selectedContacts?.remove(contact)
                }
                // Skips the row refresh when the tagged index is past the end of the loaded list.
                if (position < (contacts?.size ?: 0)) {
                    adapter?.notifyItemChanged(position)
                }
                showSelectedNames()
                val fabSend = findViewById<FloatingActionButton>(R.id.fabSend)
                // The send button hides once the last selection is removed.
                fabSend.setVisibility(if (selectedContacts?.size == 0) View.GONE else View.VISIBLE)
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        }
    }
}
