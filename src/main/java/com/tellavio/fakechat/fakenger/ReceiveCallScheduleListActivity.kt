/*
 * Lists scheduled incoming calls and lets the user cancel one with a long press. onCreate sets up
 * the RecyclerView first, then attaches an adapter over an empty list and observes the schedule
 * query. Each emission of that query replaces the adapter's data and toggles the empty-state text.
 * Cancelling from the popup menu removes the pending alarm and then deletes the stored schedule.
 */
package com.tellavio.fakechat.fakenger

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.adapters.ReceiveCallAdapter
import com.tellavio.fakechat.fakenger.models.ReceiveCallSchedule
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager

class ReceiveCallScheduleListActivity : AdsActivity(), View.OnClickListener, View.OnLongClickListener {

    private var adapter: ReceiveCallAdapter? = null
    /**
     * Starts empty when the adapter is created; the observer supplies data through
     * replaceSchedules.
     */
    private var schedules: ArrayList<ReceiveCallSchedule>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_call_schedule_list)
        setupList()
        observeSchedules()
    }

    private fun setupList() {
        // Runs before observeSchedules so the list has its layout manager before the adapter is
        // attached.
        findViewById<RecyclerView>(R.id.rvCallSchedule).layoutManager = WrapContentLinearLayoutManager(applicationContext)
        findViewById<View>(R.id.ibBack).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.ibBack) {
            finish()
        }
    }

    override fun onLongClick(view: View): Boolean {
        // Only views whose tag holds a ReceiveCallSchedule open the menu, and that schedule is
        // captured for the cancel action.
        if (view.tag is ReceiveCallSchedule) {
            val receiveCallSchedule = view.tag as ReceiveCallSchedule
            val popupMenu = PopupMenu(this, view)
            popupMenu.inflate(R.menu.menu_schedule)
            popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                    if (menuItem.itemId == R.id.cancel) {
                        // The alarm is cancelled before the record is deleted; both use the
                        // captured schedule.
                        cancelAlarm(receiveCallSchedule)
                        AppDatabase2.CallScheduler.cancelSchedule(applicationContext, receiveCallSchedule.receiveCallId)
                    }
                    return false
                }
            })
            popupMenu.show()
        }
        // Returning false reports the long click as not consumed.
        return false
    }

    private fun cancelAlarm(receiveCallSchedule: ReceiveCallSchedule) {
        val alarm = getSystemService(ALARM_SERVICE) as AlarmManager
        if (alarm != null) {
            val intent = Intent(this, CallActivity::class.java)
            val extras = Bundle()
            extras.putLong("CONTACT_ID", receiveCallSchedule.contactId)
            extras.putInt("SCHEDULE_CODE", receiveCallSchedule.scheduleCode)
            intent.putExtras(extras)
            // Extras are ignored when PendingIntents are matched. The cancel therefore hits the
            // alarm whose intent targets CallActivity with request code scheduleCode, and does
            // nothing if no such alarm exists.
            alarm.cancel(PendingIntent.getActivity(applicationContext, receiveCallSchedule.scheduleCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
    }

    private fun observeSchedules() {
        schedules = ArrayList<ReceiveCallSchedule>()
        adapter = ReceiveCallAdapter(schedules, this, this)
        findViewById<RecyclerView>(R.id.rvCallSchedule).adapter = adapter
        // Observed with this activity as the lifecycle owner, so updates arrive only while it is
        // at least started.
        AppDatabase2.CallScheduler.getSchedules(applicationContext).observe(this, Observer<List<ReceiveCallSchedule>> { list ->
            if (list != null && adapter != null) {
                adapter?.replaceSchedules(list)
                refreshList()
            }
            // A null or empty result shows the empty-state text; otherwise the text is hidden.
            if (list == null || list.isEmpty()) {
                findViewById<TextView>(R.id.tvCallScheduled).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.tvCallScheduled).visibility = View.GONE
            }
        })
    }

    private fun refreshList() {
        if (adapter != null) {
            // The notify is posted to the RecyclerView, so it runs later on the main thread rather
            // than inside the observer call; any exception is only logged.
            findViewById<RecyclerView>(R.id.rvCallSchedule).post { 
                try {
                    adapter?.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
