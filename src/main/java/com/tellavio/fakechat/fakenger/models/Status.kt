/*
 * Room result for one status with its entries and with display fields filled from query aliases,
 * which can also be written to and read from a Parcel as a whole. The parcel format puts a 1/0
 * presence int before each nullable field. Entity and entries go through their own classes'
 * writeToParcel and CREATOR, so the reader has to consume exactly what those write, in the same
 * order.
 */
package com.tellavio.fakechat.fakenger.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Embedded
import androidx.room.Relation
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity

class Status(
    @Embedded
    val entity: StatusEntity? = null,
    @Relation(parentColumn = "d_id", entityColumn = "status_id")
    val entries: List<StatusEntryEntity>? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val visible: Boolean? = true,
    val privacy: ContactEntity.ActiveStatus? = ContactEntity.ActiveStatus.NONE
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (entity != null) {
            parcel.writeInt(1)
            entity.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (entries != null) {
            parcel.writeInt(1)
            // The count goes before the items so the reader knows how many to read, and an empty
            // list writes 1 then 0, which keeps it distinct from null.
            parcel.writeInt(entries.size)
            entries.forEach {
                it.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(title)
        parcel.writeString(subtitle)
        // visible takes two ints: true is written as 1,1, false as 1,0 and null as a single 0.
        if (visible != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (visible) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        // Reading this back calls valueOf on the name, which throws for a name that matches no
        // ActiveStatus constant.
        if (privacy != null) {
            parcel.writeInt(1)
            parcel.writeString(privacy.name)
        } else {
            parcel.writeInt(0)
        }
    }

    class StatusCreator : Parcelable.Creator<Status> {
        override fun createFromParcel(parcel: Parcel): Status = Status(
            entity = if (parcel.readInt() != 0) StatusEntity.CREATOR.createFromParcel(parcel) else null,
            entries = if (parcel.readInt() != 0) {
                // The readInt in the loop range runs once, before any entry is read, so the count
                // is consumed right after the presence int.
                ArrayList<StatusEntryEntity>().also { list ->
                    for (i in 0 until parcel.readInt()) {
                        list.add(StatusEntryEntity.CREATOR.createFromParcel(parcel))
                    }
                }
            } else { null },
            title = parcel.readString(),
            subtitle = parcel.readString(),
            visible = if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
            privacy = if (parcel.readInt() != 0) ContactEntity.ActiveStatus.valueOf(parcel.readString()!!) else null
        )

        override fun newArray(size: Int): Array<Status?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Status> = StatusCreator()
    }
}
