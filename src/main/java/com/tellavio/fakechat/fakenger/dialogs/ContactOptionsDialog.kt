/*
 * Offers three contact actions as tappable rows and reports the tapped one to a Listener as an
 * Option value. newInstance stores the position and the listener, and makes the dialog cancelable.
 * Once the view exists, each row gets this class as its click handler. A tap reports the matching
 * option and then closes the dialog.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.tellavio.fakechat.fakenger.R

class ContactOptionsDialog : BaseDialogFragment(), View.OnClickListener {
    private fun setupClickListeners() {
        val view = requireView()
        view.findViewById<RelativeLayout>(R.id.rlGetContact).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.rlCreateContact).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.rlCreateGroup).setOnClickListener(this)
    }

    /**
     * The listener is always called before dismiss, so a listener that opens a new screen does so
     * while this dialog is still attached.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.rlGetContact -> {
                listener?.onOptionSelected(Option.OPTION_GET_CONTACT)
                dismiss()
            }
            R.id.rlCreateContact -> {
                listener?.onOptionSelected(Option.OPTION_CREATE_CONTACT)
                dismiss()
            }
            R.id.rlCreateGroup -> {
                listener?.onOptionSelected(Option.OPTION_CREATE_GROUP)
                dismiss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_contact_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * If this is null, tapping a row only closes the dialog.
     */
    private var listener: Listener? = null

    interface Listener {
        fun onOptionSelected(option: Option)
    }

    companion object {
        /**
         * Each constant matches exactly one row in onClick: get contact, create contact and create
         * group.
         */
        enum class Option {
            OPTION_GET_CONTACT,
            OPTION_CREATE_CONTACT,
            OPTION_CREATE_GROUP
        }

        fun newInstance(position: Int, listener: Listener?): ContactOptionsDialog {
            val dialog = ContactOptionsDialog()
            dialog.setArgs(position, listener)
            return dialog
        }
    }

    private fun setArgs(position: Int, listener: Listener?) {
        this.position = position
        this.listener = listener
        this.isFullScreen = false
        // The dialog is cancelable, so a back press can close it without any listener call.
        setCancelable(true)
    }
}
