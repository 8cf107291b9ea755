/*
 * Stores a contact or a group chat in contact_table, with profile, presence, last-message and
 * display fields, and carries it between screens as a Parcelable. Three properties use other
 * column names, so queries must use d_id, phone and status. writeToParcel and
 * Creator.createFromParcel handle the stored fields in one fixed order. The nested enums turn
 * stored ordinals back into constants and fall back to a default when none matches.
 */
package com.tellavio.fakechat.fakenger.room.entities

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "contact_table")
class ContactEntity(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "d_id")
        var id: Long = 0,
        var name: String? = null,
        @ColumnInfo(name = "phone")
        var username: String? = null,
        var profilePic: String? = null,
        @ColumnInfo(name = "status")
        var statusText: String? = null,
        var lastSeen: Long = 0,
        var activeStatus: ActiveStatus? = ActiveStatus.ACTIVE_NOW,
        var lastMessage: String? = null,
        var photo: String? = null,
        var thumbnail: String? = null,
        var bio: String? = null,
        var nickname: String? = null,
        var messageUnread: ContactSource = ContactSource.READ,
        var isBlocked: Boolean = false,
        var isVisible: Boolean = true,
        var color: Int = Color.parseColor("#0084ff"),
        var isPinned: Boolean = false,
        var isGroup: Boolean = false,
        var isMale: Boolean = false,
        // The library video that this contact's video calls play; -1 for none.
        var videoCallLibraryId: Long = -1,
        // Pictures of the group's first two members that have one.
        var memberOne: String? = null,
        var memberTwo: String? = null,
        var lastMessageId: Long = -1,
        // The chat header's subtitle and footer; null shows the default texts.
        var friendsInfo: String? = null,
        var livesIn: String? = null
) : Parcelable {

    // Only a screen's selection state; not stored.
    @Ignore
    var isSelected: Boolean = false

    // Names that CommonUtils.saveGroupMembers gives a group from its first members, and the row of
    // a contact copied into a member; not stored.
    @Ignore
    var firstName: String? = null
    @Ignore
    var lastName: String? = null
    /**
     * rowId, the names and isSelected are left out of the parcel, so a parceled copy has rowId 0,
     * null names and isSelected false.
     */
    @Ignore
    var rowId: Long = 0

    override fun describeContents(): Int = 0

    /**
     * The order here must match createFromParcel field by field. Adding a property means writing
     * and reading it at the same position, or every later field is read wrongly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(username)
        parcel.writeString(profilePic)
        parcel.writeString(statusText)
        parcel.writeLong(lastSeen)
        // Nullable, so a 1 and the name are written, or only a 0 for null.
        activeStatus?.let {
            parcel.writeInt(1)
            parcel.writeString(it.name)
        } ?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(lastMessage)
        parcel.writeString(photo)
        parcel.writeString(thumbnail)
        parcel.writeString(bio)
        parcel.writeString(nickname)
        // Never null, so it is written as a bare name with no flag and read back with valueOf.
        parcel.writeString(messageUnread.name)
        parcel.writeInt(if (isBlocked) 1 else 0)
        parcel.writeInt(if (isVisible) 1 else 0)
        parcel.writeInt(color)
        parcel.writeInt(if (isPinned) 1 else 0)
        parcel.writeInt(if (isGroup) 1 else 0)
        parcel.writeInt(if (isMale) 1 else 0)
        parcel.writeLong(videoCallLibraryId)
        parcel.writeString(memberOne)
        parcel.writeString(memberTwo)
        parcel.writeLong(lastMessageId)
        parcel.writeString(friendsInfo)
        parcel.writeString(livesIn)
    }

    class Creator: Parcelable.Creator<ContactEntity> {
        override fun createFromParcel(input: Parcel): ContactEntity {
            // A 0 flag for activeStatus gives null rather than ACTIVE_NOW, because the default
            // applies only to an omitted argument.
            return ContactEntity(
                    id = input.readLong(),
                    name = input.readString(),
                    username = input.readString(),
                    profilePic = input.readString(),
                    statusText = input.readString(),
                    lastSeen = input.readLong(),
                    activeStatus = if (input.readInt() != 0) ActiveStatus.valueOf(input.readString()) else null,
                    lastMessage = input.readString(),
                    photo = input.readString(),
                    thumbnail = input.readString(),
                    bio = input.readString(),
                    nickname = input.readString(),
                    messageUnread = ContactSource.valueOf(input.readString()),
                    isBlocked = input.readInt() != 0,
                    isVisible = input.readInt() != 0,
                    color = input.readInt(),
                    isPinned = input.readInt() != 0,
                    isGroup = input.readInt() != 0,
                    isMale = input.readInt() != 0,
                    videoCallLibraryId = input.readLong(),
                    memberOne = input.readString(),
                    memberTwo = input.readString(),
                    lastMessageId = input.readLong(),
                    friendsInfo = input.readString(),
                    livesIn = input.readString()
            )
        }

        override fun newArray(size: Int): Array<ContactEntity?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * Type of messageUnread; matching is by position, so reordering constants remaps stored
     * ordinals.
     */
    enum class ContactSource {
        READ, SEEN, RECEIVED, NOT_RECEIVED, NOT_SENT;

        companion object Finder {
            /**
             * Returns the constant at that position or READ: 3 gives NOT_RECEIVED, and 7 gives
             * READ.
             */
            fun fromOrdinal(ordinal: Int): ContactEntity.ContactSource {
                values().forEach { if (it.ordinal == ordinal) return it }
                return READ
            }
        }
    }

    enum class ActiveStatus(label: String) {
        ACTIVE_NOW("Active now"),
        ACTIVE_AGO("Active 2 hours ago"),
        TYPING("typing..."),
        LAST_SEEN("last seen today at $1"),
        CUSTOM(""),
        NONE("");

        companion object Finder {
            /**
             * Returns the constant at that position or ACTIVE_NOW: 4 gives CUSTOM, and -1 gives
             * ACTIVE_NOW.
             */
            fun fromOrdinal(ordinal: Int): ContactEntity.ActiveStatus {
                values().forEach { if (it.ordinal == ordinal) return it }
                return ACTIVE_NOW
            }
        }
    }

    companion object {
        @JvmField val CREATOR = Creator()
    }

}
