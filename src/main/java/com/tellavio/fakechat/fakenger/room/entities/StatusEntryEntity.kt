/*
 * Stores a status entry as a Room row in status_entries_table and lets it travel between Android
 * components as a Parcelable. writeToParcel and StatusEntryCreator.createFromParcel must handle
 * the fields in the same order. Each nullable id and the type are preceded by an int flag, 1 when
 * present and 0 when null, and the boolean travels as an int. MessageType.fromOrdinal maps an int
 * back to a constant and defaults to TEXT.
 */
package com.tellavio.fakechat.fakenger.room.entities

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "status_entries_table")
class StatusEntryEntity (@PrimaryKey(autoGenerate = true) @ColumnInfo(name = "d_id") var localId: Long? = null,
                     @ColumnInfo(name = "status_id")
                     var remoteId: Long? = null,
                     var body: String? = null,
                     var title: String? = null,
                     var mediaUrl: String? = null,
                     var type: MessageType? = null,
                     var viewCount: Int = 0,
                     var expiresInSeconds: Int = 0,
                     @ColumnInfo(name = "viewed")
                     var seen: Boolean = false,
                     @ColumnInfo(name = "created")
                     var createdAt: Date? = null): Parcelable{
    @Suppress("unused")
    enum class MessageType {
        TEXT, IMAGE;

        companion object MessageTypeLookup {
            /**
             * Scans the constants for one whose ordinal equals value. A null or out-of-range value
             * falls back to TEXT, so fromOrdinal(1) gives IMAGE and fromOrdinal(7) gives TEXT.
             */
            fun fromOrdinal(value: Int?): MessageType {
                var type: MessageType = TEXT
                for (messageType in values()) {
                    if (value != null && messageType.ordinal == value) {
                        type = messageType
                        break
                    }
                }
                return type
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the format that createFromParcel reads back, so any field added or
     * moved must change in both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            // A nullable Long is written as a flag followed by the value only when present. For
            // example, a localId of 42 writes 1 then 42, while null writes just 0.
            localId.apply {
               if (this != null) {
                   writeInt(1)
                   writeLong(this)
               } else {
                   writeInt(0)
               }
            }

            remoteId.apply {
                if (this != null) {
                    writeInt(1)
                    writeLong(this)
                } else {
                    writeInt(0)
                }
            }
            writeString(body)
            writeString(title)
            writeString(mediaUrl)
            // The type is sent by its name, so reading it back with valueOf depends on the
            // constant names staying the same.
            type?.apply {
                writeInt(1)
                writeString(this.name)
            } ?: writeInt(0)

            writeInt(viewCount)
            writeInt(expiresInSeconds)
            writeInt(if (seen) 1 else 0)
            writeSerializable(createdAt)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StatusEntryEntity> = StatusEntryCreator()
    }

    class StatusEntryCreator: Parcelable.Creator<StatusEntryEntity> {
        override fun createFromParcel(parcel: Parcel): StatusEntryEntity {
            val entryEntity = StatusEntryEntity()
            parcel.run {
                // Reads the flag first and calls readLong only when the flag is nonzero, mirroring
                // the writer.
                entryEntity.localId = if (readInt() != 0 ) readLong() else null
                entryEntity.remoteId = if (readInt() != 0) readLong() else null
                entryEntity.body = readString()
                entryEntity.title = readString()
                entryEntity.mediaUrl = readString()
                entryEntity.type = if (readInt() != 0) MessageType.valueOf(readString()) else null
                entryEntity.viewCount = readInt()
                entryEntity.expiresInSeconds = readInt()
                entryEntity.seen = readInt() != 0
                entryEntity.createdAt = readSerializable() as Date?
            }
            return entryEntity
        }

        override fun newArray(size: Int): Array<StatusEntryEntity?> {
            return arrayOfNulls(size)
        }
    }
}
