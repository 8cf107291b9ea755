package com.tellavio.fakechat.fakenger.room.entities

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.io.Serializable
import java.util.Date

/**
 * One chat message (or the HEADER row every new contact gets). The snake_case column names are
 * the ones the DAO queries on conversation_table use. Subclasses keep all of these fields in
 * their own tables.
 */
@Entity(tableName = "conversation_table")
open class ConversationEntity : Parcelable, Serializable {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "conversation_id")
    var conversationId: Long = 0
    @ColumnInfo(name = "contact_id")
    var contactId: Long = 0
    open var text: String? = null
    var date: Date? = null
    var kind: ConversationKind? = null
    @ColumnInfo(name = "type")
    var messageType: MessageType? = MessageType.TEXT
    @ColumnInfo(name = "network_status")
    var deliveryStatus: DeliveryStatus? = null
    // The scheduled / shown time of the message.
    @ColumnInfo(name = "timestamp")
    var time: Date? = null
    @ColumnInfo(name = "media_file")
    var mediaPath: String? = null
    @ColumnInfo(name = "media_text")
    var caption: String? = null
    var videoUri: String? = null
    var duration: String? = null
    // The group member who sent it; -1 for none.
    @ColumnInfo(name = "group_id")
    var senderId: Long = -1
    @ColumnInfo(name = "forward")
    var isForwarded: Boolean = false
    @ColumnInfo(name = "starred")
    var isStarred: Boolean = false
    var isDeleted: Boolean = false
    var isEdited: Boolean = false
    // Named apart from the contact's isPinned, as both are read together into ContactConversation.
    @ColumnInfo(name = "pinned")
    var isPinned: Boolean = false
    var replyToText: String? = null
    var likeCount: Int = 0
    var likedByFriend: Boolean = false
    var likedByMe: Boolean = false
    var archived: Boolean = false
    // Whether it continues the previous message's sender run (same direction, and in a group the
    // same member), so the chat shows the two as one group. Worked out where a list is put
    // together; not stored.
    @Ignore
    var isGroupedWithPrevious: Boolean = false
    var grouped: Boolean
        get() = isGroupedWithPrevious
        set(value) { isGroupedWithPrevious = value }
    var sameSenderAsPrevious: Boolean
        get() = isGroupedWithPrevious
        set(value) { isGroupedWithPrevious = value }
    var sameSender: Boolean
        get() = isGroupedWithPrevious
        set(value) { isGroupedWithPrevious = value }
    val isOutgoing: Boolean
        get() = kind == ConversationKind.OUTGOING
    // Further columns that the conversation queries select.
    @ColumnInfo(name = "total_size")
    var totalSize: Long = 0
    @ColumnInfo(name = "downloaded_size")
    var downloadedSize: Long = 0
    @ColumnInfo(name = "file_type")
    var fileType: String? = null
    @ColumnInfo(name = "file_state")
    var fileState: Int = 0
    @ColumnInfo(name = "file_extension")
    var fileExtension: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    @ColumnInfo(name = "message_id")
    var messageId: String? = null
    @ColumnInfo(name = "key_id")
    var keyId: String? = null
    @ColumnInfo(name = "signal_report")
    var signalReport: Int = 0

    enum class ConversationKind {
        INCOMING, OUTGOING, HEADER, DATE;

        companion object {
            fun fromInt(value: Int): ConversationKind = values().getOrElse(value) { INCOMING }
        }
    }

    enum class DeliveryStatus {
        SEEN, DELIVERED, SENT;

        companion object {
            fun fromInt(value: Int): DeliveryStatus = values().getOrElse(value) { SEEN }
        }
    }

    enum class MessageType {
        TEXT, IMAGE, VIDEO, AUDIO, MUSIC, FAVOURITE, TYPING;

        companion object {
            fun fromInt(value: Int): MessageType = values().getOrElse(value) { TEXT }

            // A picked media kind (IMAGE, VIDEO, AUDIO) maps to the type of the same name.
            fun fromMediaType(mediaType: Enum<*>?): MessageType =
                values().firstOrNull { it.name == mediaType?.name } ?: TEXT
        }
    }

    override fun describeContents(): Int = 0

    // The whole object (of whichever subclass) travels as one serialized value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(this)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConversationEntity> {
            override fun createFromParcel(parcel: Parcel) = parcel.readSerializable() as ConversationEntity
            override fun newArray(size: Int): Array<ConversationEntity?> = arrayOfNulls(size)
        }
    }
}
