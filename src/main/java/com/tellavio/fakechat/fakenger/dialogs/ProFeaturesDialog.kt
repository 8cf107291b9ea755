/*
 * Shows an informational dialog with a single positive button. A Listener receives the stored
 * position and the base class's positive result code. When the pro_features string resource is
 * empty, the labelled feature section is hidden. A tap on the button reports and then closes the
 * dialog.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tellavio.fakechat.fakenger.R

class ProFeaturesDialog : BaseDialogFragment(), View.OnClickListener {
    private fun setupViews() {
        requireView().findViewById<TextView>(R.id.tvPositive).setOnClickListener(this)
        // Reads the string resource each time the view is set up; an empty value hides both the
        // label and the text, not just one of them.
        if (TextUtils.isEmpty(getString(R.string.pro_features))) {
            requireView().findViewById<TextView>(R.id.tvProFeaturesLabel).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvProFeatures).visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tvPositive) {
            try {
                // The result code comes from BaseDialogFragment; an exception in the listener is
                // printed, and the dialog still closes.
                listener?.onConfirm(position, BaseDialogFragment.getPositiveResult())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fake_pro_feature, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * With a null listener, the button only closes the dialog.
     */
    private var listener: Listener? = null

    interface Listener {
        fun onConfirm(position: Int, result: Int)
    }

    companion object {
        fun newInstance(position: Int, listener: Listener?): ProFeaturesDialog {
            val dialog = ProFeaturesDialog()
            dialog.setArgs(position, listener)
            return dialog
        }
    }

    private fun setArgs(position: Int, listener: Listener?) {
        this.position = position
        this.listener = listener
        this.isFullScreen = false
    }
}
