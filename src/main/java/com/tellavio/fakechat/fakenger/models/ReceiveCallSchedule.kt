/*
 * Immutable description of a scheduled incoming call that can be sent through a Parcel.
 * writeToParcel writes the fields in constructor order, and createFromParcel reads them back in
 * that same order because Kotlin evaluates arguments left to right. Any added field therefore has
 * to be written and read at the same position in both.
 */
package com.tellavio.fakechat.fakenger.models

import android.os.Parcel
import android.os.Parcelable
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity

class ReceiveCallSchedule(
    val contactName: String? = null,
    val scheduledTime: Long = 0,
    val profilePic: String? = null,
    val contactId: Long = 0,
    val receiveCallId: Long = 0,
    val scheduleCode: Int = 0,
    val callType: ReceiveCallEntity.CallType? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(contactName)
        parcel.writeLong(scheduledTime)
        parcel.writeString(profilePic)
        parcel.writeLong(contactId)
        parcel.writeLong(receiveCallId)
        parcel.writeInt(scheduleCode)
        // A 1/0 presence int comes before the name so that null survives the round trip. The call
        // type is stored by enum name, so valueOf fails on a name no CallType constant has.
        if (callType != null) {
            parcel.writeInt(1)
            parcel.writeString(callType.name)
        } else {
            parcel.writeInt(0)
        }
    }

    class ReceiveCallScheduleCreator : Parcelable.Creator<ReceiveCallSchedule> {

        override fun createFromParcel(parcel: Parcel): ReceiveCallSchedule {
            // The arguments are positional: the two readString calls fill contactName and
            // profilePic, and the three readLong calls fill scheduledTime, contactId and
            // receiveCallId, matching the write sequence.
            return ReceiveCallSchedule(
                parcel.readString(), parcel.readLong(), parcel.readString(), parcel.readLong(), parcel.readLong(),
                parcel.readInt(), if (parcel.readInt() != 0) ReceiveCallEntity.CallType.valueOf(parcel.readString()!!) else null
            )
        }

        override fun newArray(size: Int): Array<ReceiveCallSchedule?> {
            return Array<ReceiveCallSchedule?>(size) { null }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReceiveCallSchedule> = ReceiveCallScheduleCreator()
    }

}
