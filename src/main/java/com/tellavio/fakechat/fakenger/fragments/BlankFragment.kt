/*
 * Shows a fixed blank layout and nothing else. The title given to newInstance is stored under
 * titleKey, and BaseFragment.onCreate hands it to setTitle, which does nothing. The click setup
 * step runs after the view is created but attaches no listeners.
 */
package com.tellavio.fakechat.fakenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tellavio.fakechat.fakenger.R

/**
 * A simple [Fragment] subclass.
 * Use the [BlankFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class BlankFragment : BaseFragment() {

    companion object {
        fun newInstance(title: String) = BlankFragment().apply {
            arguments = Bundle().apply {
                putString(titleKey, title)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_blank, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super must stay, since BaseFragment reads the title argument there.
        super.onCreate(savedInstanceState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
    }

    private fun setupClickListeners() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
