/*
 * Lists the saved statuses in a RecyclerView fed by a database LiveData that is observed for the
 * life of the fragment's view, and turns the tooltip overlay on or off from the list size. Clicks
 * reach onClick, which tells them apart by view id and takes the Status from the view's tag.
 * Deleting goes through a confirmation dialog, then removes the entity and tells the host. Opens
 * and deletes reach the host only if the attached context implements StatusActionListener;
 * otherwise they are dropped.
 */
package com.tellavio.fakechat.fakenger.fragments

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.ads.ToolTipManager
import com.tellavio.fakechat.fakenger.adapters.StatusAdapter
import com.tellavio.fakechat.fakenger.dialogs.ThemedDialogBuilder
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2.StatusDatabase
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager

class StatusListFragment : BaseFragment(), View.OnClickListener, View.OnLongClickListener {

    /**
     * Held only between onAttach and onDetach; stays null when the host does not implement the
     * interface, and every use goes through ?.
     */
    private var listener: StatusActionListener? = null
    private var adapter: StatusAdapter? = null
    /**
     * Latest list from the database; null until the first emission.
     */
    private var statuses: List<Status>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is StatusActionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_list, null)
    }

    /**
     * Both steps find rvStatus through requireView, which throws before a view exists, so they run
     * here rather than in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupLayoutManager(view)
        setupAdapter()
    }

    private fun setupLayoutManager(view: View) {
        val context = context
        // Without a context the RecyclerView is left without a layout manager.
        if (context != null) {
            requireView().findViewById<RecyclerView>(R.id.rvStatus).apply {
                layoutManager = WrapContentLinearLayoutManager(context)
            }
        }
    }

    /**
     * The adapter starts empty so the list can render before the first emission. Observing with
     * viewLifecycleOwner stops updates when the view is destroyed, and a new observer is added
     * each time the view is recreated.
     */
    private fun setupAdapter() {
        adapter = StatusAdapter(ArrayList(), this, this)
        requireView().findViewById<RecyclerView>(R.id.rvStatus).adapter = adapter
        val context: Context? = activity
        if (context != null) {
            StatusDatabase.getAllStatuses(context).observe(viewLifecycleOwner, { list ->
                statuses = list
                notifyDataChanged()

                // The tooltip overlay is shown when there is no list yet or exactly one status.
                ToolTipManager.getInstance()
                    .setOverlayEnabled(statuses == null || statuses!!.size == 1)
            })
        }
    }

    /**
     * Does nothing without an adapter or an attached activity. runOnUiThread runs the block at
     * once when already on the main thread and posts it otherwise; the whole data set is replaced
     * and redrawn on each change.
     */
    private fun notifyDataChanged() {
        if (adapter != null) {
            val activity = activity
            activity?.runOnUiThread {
                adapter?.replaceStatuses(statuses)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Does nothing when the fragment has no context; the dialog can be cancelled, and only the
     * positive button deletes.
     */
    private fun confirmDelete(status: Status) {
        context?.run {
            ThemedDialogBuilder(this).apply {
                setCancelable(true)
                setTitle(R.string.title_delete)
                setMessage(R.string.msg_delete)
                setPositiveButton(
                    R.string.delete,
                    DialogInterface.OnClickListener { _, _ -> deleteStatus(status) })
                setNegativeButton(R.string.cancel, NoOpClickListener)
            }.also {
                it.show()
            }
        }
    }

    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }

    /**
     * The activity and entity are checked again because the dialog can be confirmed later; a
     * status without an entity is neither deleted nor reported. The list on screen changes only
     * through the database observer.
     */
    private fun deleteStatus(status: Status) {
        val context: Context? = activity
        if (context == null) {
            return
        }
        val statusEntity = status.entity
        if (statusEntity != null) {
            StatusDatabase.deleteEntity(context, statusEntity)
            listener?.onStatusDeleted(status)
        }
    }

    /**
     * A delete click on a status without an entity is ignored, as is any tag that is not a Status.
     */
    override fun onClick(view: View) {
        val id = view.id
        val tag = view.tag
        when (id) {
            R.id.ibDelete -> if (tag is Status && tag.entity != null) {
                confirmDelete(tag)
            }
            R.id.rlStatusRow -> if (tag is Status) {
                listener?.onStatusOpened(tag)
            }
        }
    }

    /**
     * Returns false so long clicks are not consumed here.
     */
    override fun onLongClick(view: View): Boolean {
        return false
    }

    interface StatusActionListener {
        fun onStatusOpened(status: Status)
        fun onStatusDeleted(status: Status)
    }

    companion object {
        /**
         * The title goes into the fragment's arguments under BaseFragment.titleKey, so it is kept
         * when the fragment is recreated.
         */
        fun newInstance(title: String): Fragment {
            val fragment: Fragment = StatusListFragment()
            val args = Bundle()
            args.putString(BaseFragment.titleKey, title)
            fragment.arguments = args
            return fragment
        }
    }
}
