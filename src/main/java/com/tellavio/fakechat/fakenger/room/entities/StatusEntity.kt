package com.tellavio.fakechat.fakenger.room.entities

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A contact's status (story). Its entries point at it through their remoteId. remoteId is the
 * contact's id, null for the user's own status.
 */
@Entity(tableName = "status_table")
class StatusEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "d_id")
    var localId: Long = 0,
    var remoteId: Long? = null,
    @ColumnInfo(name = "date")
    var createdAt: Date? = null
) : Parcelable {

    /** The contact whose status this is: the same id as remoteId (EditStatusActivity sets it). */
    var contactId: Long
        get() = remoteId ?: 0
        set(value) { remoteId = value }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(localId)
        parcel.writeValue(remoteId)
        parcel.writeSerializable(createdAt)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StatusEntity> {
            override fun createFromParcel(parcel: Parcel) = StatusEntity(
                parcel.readLong(), parcel.readValue(null) as Long?, parcel.readSerializable() as Date?
            )

            override fun newArray(size: Int): Array<StatusEntity?> = arrayOfNulls(size)
        }
    }
}
