/*
 * Shows a non-full-screen dialog with a title, a message and up to three buttons, and reports
 * which button was pressed along with the position given at creation. create sets the title,
 * message and listener. The button texts come from the setters, which must be called before the
 * view is created because bindViews reads them once in onViewCreated. Each button reports its
 * choice constant to the listener and then dismisses the dialog.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tellavio.fakechat.fakenger.R

class MessageDialog : BaseDialogFragment(), View.OnClickListener {
    interface ButtonListener {
        fun onConfirm(position: Int, choice: Int)
    }
    
    private var title: String? = null
    private var message: String? = null
    private var listener: ButtonListener? = null
    /**
     * If a button's text is null or empty, this code neither makes that button visible nor gives
     * it a click listener.
     */
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var neutralText: String? = null

    companion object {
        fun create(position: Int, title: String, text: String, listener: ButtonListener?): MessageDialog {
            val dialog = MessageDialog()
            dialog.setup(position, title, text, listener)
            return dialog
        }
    }

    private fun setup(position: Int, title: String?, message: String?, listener: ButtonListener?) {
        setPosition(position)
        this.title = title
        this.message = message
        this.listener = listener
        setFullScreen(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
    }

    private fun bindViews() {
        (requireView().findViewById<View>(R.id.tvTitle) as TextView).text = title
        (requireView().findViewById<View>(R.id.tvMessage) as TextView).text = message
        
        // TextUtils.isEmpty treats null and an empty string alike, so a button is set up only for
        // non-empty text. For example, setPositiveText("OK") shows tvPositive labelled OK, while
        // an unset negative text leaves tvNegative untouched.
        if (!TextUtils.isEmpty(positiveText)) {
            requireView().findViewById<TextView>(R.id.tvPositive).visibility = View.VISIBLE
            (requireView().findViewById<View>(R.id.tvPositive) as TextView).setOnClickListener(this)
            (requireView().findViewById<View>(R.id.tvPositive) as TextView).text = positiveText
        }
        
        if (!TextUtils.isEmpty(negativeText)) {
            requireView().findViewById<TextView>(R.id.tvNegative).visibility = View.VISIBLE
            (requireView().findViewById<View>(R.id.tvNegative) as TextView).setOnClickListener(this)
            (requireView().findViewById<View>(R.id.tvNegative) as TextView).text = negativeText
        }
        
        if (!TextUtils.isEmpty(neutralText)) {
            requireView().findViewById<TextView>(R.id.tvNeutral).visibility = View.VISIBLE
            (requireView().findViewById<View>(R.id.tvNeutral) as TextView).setOnClickListener(this)
            (requireView().findViewById<View>(R.id.tvNeutral) as TextView).text = neutralText
        }
    }

    /**
     * Takes effect only if called before onViewCreated; a later call does not change the screen.
     */
    fun setNegativeText(negativeText: String?) {
        this.negativeText = negativeText
    }

    fun setNeutralText(neutralText: String?) {
        this.neutralText = neutralText
    }

    fun setPositiveText(positiveText: String?) {
        this.positiveText = positiveText
    }

    /**
     * Each branch catches and prints any exception from the listener, so dismiss still runs if the
     * callback throws. With no listener, the button just closes the dialog.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvPositive -> {
                try {
                    listener?.onConfirm(position, BUTTON_POSITIVE)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                dismiss()
            }
            R.id.tvNegative -> {
                try {
                    listener?.onConfirm(position, BUTTON_NEGATIVE)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                dismiss()
            }
            R.id.tvNeutral -> {
                try {
                    listener?.onConfirm(position, BUTTON_NEUTRAL)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                dismiss()
            }
        }
    }
}
