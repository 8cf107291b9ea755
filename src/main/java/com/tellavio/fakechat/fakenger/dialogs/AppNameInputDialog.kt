/*
 * Shows a one-field text input dialog and reports either the typed text or a cancel to an
 * InputListener. newInstance stores the title, starting text, hint, read-only flag, listener and
 * position in fields. The view callbacks then read those fields to fill the layout and wire the OK
 * and Cancel buttons. OK submits the text, the position and the value from setExtra, and closes
 * only after validation passes. Cancel reports the position alone and always closes.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.utils.CommonUtils
import com.tellavio.fakechat.fakenger.utils.Logger

class AppNameInputDialog : BaseDialogFragment(), View.OnClickListener {
    private var title: String? = null
    private var initialText: String? = null
    private var hint: String? = null
    private var readOnly = false
    /**
     * Handed back untouched as the third argument of onSubmitted; only setExtra assigns it, so it
     * stays null unless that is called before OK.
     */
    private var extra: Any? = null

    private fun setupViews() {
        // A null or empty title keeps whatever title text the layout already has.
        if (!TextUtils.isEmpty(title)) {
            requireView().findViewById<TextView>(R.id.tvTitle).text = title
        }
        requireView().findViewById<TextView>(R.id.tvOk).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
        // A null or empty starting text leaves the field as inflated.
        initialText?.takeIf { it.isNotEmpty() }?.let {
            requireView().findViewById<EditText>(R.id.etAppName).append(it)
        }
    }

    private fun validateInput(): Boolean {
        val view = requireView()
        // readOnly only turns off the empty check: with readOnly true a blank field is submitted
        // as an empty string, and with it false a blank field shows a toast and keeps the dialog
        // open.
        if (!readOnly && TextUtils.isEmpty(view.findViewById<EditText>(R.id.etAppName).text)) {
            Logger.showToast(activity, "Field cannot be empty")
            return false
        }
        // Submitting happens inside validation, so onClick hides the keyboard and dismisses only
        // after the listener has already received the text.
        listener?.onSubmitted(position, view.findViewById<EditText>(R.id.etAppName).text.toString(), extra)
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvCancel -> {
                // An exception from hiding the keyboard or from onSelected is printed, and dismiss
                // below still runs because it sits outside the try.
                try {
                    CommonUtils.hideKeyboard(activity, requireView().findViewById(R.id.etAppName))
                    listener?.onSelected(position)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                dismiss()
            }
            R.id.tvOk -> {
                try {
                    // If validation or the listener throws, the exception is printed and dismiss
                    // is skipped, so the dialog stays open.
                    if (validateInput()) {
                        CommonUtils.hideKeyboard(activity, requireView().findViewById(R.id.etAppName))
                        dismiss()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_app_name_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        try {
            // Runs after setupViews; a null hint clears any hint defined in the layout.
            requireView().findViewById<EditText>(R.id.etAppName).hint = hint
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setExtra(extra: Any?) {
        this.extra = extra
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * With a null listener, both buttons still validate and close but nothing is reported.
     */
    private var listener: InputListener? = null

    interface InputListener {
        fun onSelected(position: Int)
        fun onSubmitted(position: Int, input: String, extra: Any?)
    }

    companion object {
        fun newInstance(position: Int, title: String?, initialText: String?, hint: String?, readOnly: Boolean, listener: InputListener?): AppNameInputDialog {
            val dialog = AppNameInputDialog()
            dialog.setArgs(position, title, initialText, hint, readOnly, listener)
            return dialog
        }
    }

    /**
     * Every field is written here before the fragment is shown, and the view callbacks read them
     * later; position is echoed back in both listener callbacks.
     */
    private fun setArgs(position: Int, title: String?, initialText: String?, hint: String?, readOnly: Boolean, listener: InputListener?) {
        this.position = position
        this.title = title
        this.initialText = initialText
        this.hint = hint
        this.readOnly = readOnly
        this.listener = listener
        this.isFullScreen = false
    }
}
