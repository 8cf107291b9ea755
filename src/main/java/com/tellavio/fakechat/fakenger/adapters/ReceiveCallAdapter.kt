/*
 * Lists scheduled incoming calls, where each row shows the contact name, the scheduled time of day
 * and an audio or video label with a matching icon. Rows share the given click and long-click
 * listeners and carry their schedule in the view tag so the listeners can identify it. The list is
 * held by reference and refilled in place by replaceSchedules, following the same pattern as the
 * contact list adapter.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.R
import com.tellavio.fakechat.fakenger.models.ReceiveCallSchedule
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReceiveCallAdapter(private val schedules: MutableList<ReceiveCallSchedule>?, private val clickListener: View.OnClickListener, private val longClickListener: View.OnLongClickListener) : RecyclerView.Adapter<ReceiveCallAdapter.ReceiveCallViewHolder>() {

    inner class ReceiveCallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameText: TextView = itemView.findViewById(R.id.tvName)
        val timeText: TextView = itemView.findViewById(R.id.tvTime)
        val callText: TextView = itemView.findViewById(R.id.tvCall)
        val callTypeIcon: ImageView = itemView.findViewById(R.id.ivCallType)
    }

    /**
     * Built once with the device locale and reused for every row. In an English locale, 14:05:09
     * formats as "02:05:09 PM", and the date part is never shown.
     */
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("hh:mm:ss a", Locale.getDefault())

    override fun onBindViewHolder(holder: ReceiveCallViewHolder, position: Int) {
        try {
            // An out-of-range position throws inside get, and the catch below only logs it.
            val schedule = schedules?.get(position)
            if (schedule != null) {

                holder.nameText.text = schedule.contactName
                // scheduledTime is taken as milliseconds since the epoch, which is how Date(Long)
                // reads it.
                holder.timeText.text = timeFormat.format(Date(schedule.scheduledTime))

                // Every call type other than AUDIO is shown as an incoming video call.
                if (schedule.callType == ReceiveCallEntity.CallType.AUDIO) {
                    holder.callText.setText(R.string.incoming_audio_call)
                    holder.callTypeIcon.setImageResource(R.drawable.ic_call_received_audio_green_24dp)
                } else {
                    holder.callText.setText(R.string.incoming_video_call)
                    holder.callTypeIcon.setImageResource(R.drawable.ic_call_received_video_green_24dp)
                }
                // Only the schedule is tagged, and no position tag is stored for these rows.
                holder.itemView.tag = schedule
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiveCallViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_receive_call, null)
        itemView.setOnClickListener(clickListener)
        itemView.setOnLongClickListener(longClickListener)
        return ReceiveCallViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return schedules?.size ?: 0
    }

    /**
     * A null argument leaves the list as it is. No change notification is sent here.
     */
    fun replaceSchedules(schedules: List<ReceiveCallSchedule>?) {
        if (schedules != null) {
            this.schedules?.clear()
            this.schedules?.addAll(schedules)
        }
    }
}
