/*
 * Stores a scheduled or triggered message in the advanced_auto_conversation table. It adds delays,
 * a repeat interval, an active flag, a trigger type and timing fields to the inherited
 * ConversationEntity. The secondary constructor turns a plain conversation into one of these rows.
 * Parceling is hand-written, so writeToParcel and Creator.createFromParcel must handle the same
 * fields in the same order. The companion keeps the default delays, the CREATOR and a helper that
 * joins trigger words into one string.
 */
package com.tellavio.fakechat.fakenger.room.entities

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "advanced_auto_conversation")
class AdvancedAutoConversationEntity(
        @PrimaryKey(autoGenerate = true)
        var id: Long = 0,
        var startDelay: Long = defaultStartDelay,
        var endDelay: Long = defaultEndDelay,
        override var text: String? = null,
        var fromId: Long = 0,
        var repeatInterval: Long = 0,
        var active: Boolean = false,
        // The trigger time of a TIME-triggered message, and the play time of a video message.
        var scheduledTime: Long? = null,
        var playTime: String? = null,
        var triggerType: TriggerType? = TriggerType.UNDEFINED
) : ConversationEntity(), Parcelable {

    /**
     * Constants are matched by position in fromOrdinal, so reordering them changes which type a
     * stored ordinal maps to; fromOrdinal(1) gives WORD, while null or 9 falls back to TIME.
     */
    enum class TriggerType {
        TIME, WORD, IMAGE, VIDEO, AUDIO, MUSIC, UNDEFINED;

        companion object Finder{

            fun fromOrdinal(ordinal: Int?): TriggerType {
                return values().firstOrNull { it.ordinal == ordinal } ?: TIME
            }

        }
    }

    // Copies the conversation fields of the given entity.
    constructor(ce: ConversationEntity): this() {
        // The source's conversationId becomes the primary key; Room generates a new key on insert
        // only when it is 0.
        this.id = ce.conversationId
        this.contactId = ce.contactId
        this.messageType = ce.messageType
        this.text = ce.text
        this.mediaPath = ce.mediaPath
        this.time = ce.time
        this.deliveryStatus = ce.deliveryStatus
        this.kind = ce.kind
        this.isDeleted = ce.isDeleted
        this.caption = ce.caption
        this.replyToText = ce.replyToText
        this.isStarred = ce.isStarred
        this.isForwarded = ce.isForwarded
        this.isEdited = ce.isEdited
        this.isPinned = ce.isPinned
        this.duration = ce.duration
    }

    /**
     * Equality and hash use the id alone, so two unsaved rows with id 0 compare equal.
     */
    override fun equals(other: Any?): Boolean = (other is AdvancedAutoConversationEntity) && id == other.id

    override fun hashCode(): Int = id.toString().hashCode()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(startDelay)
        parcel.writeLong(endDelay)
        parcel.writeString(text)
        parcel.writeLong(fromId)
        parcel.writeLong(repeatInterval)
        parcel.writeInt(if (active) 1 else 0)
        // writeValue records a type tag, which lets a null scheduledTime come back as null from
        // readValue.
        parcel.writeValue(scheduledTime)
        parcel.writeString(playTime)
        // Writes a 1 followed by the name, or a lone 0 for null; the reader checks this flag
        // before reading a name.
        triggerType?.let {
            parcel.writeInt(1)
            parcel.writeString(it.name)
        } ?: run {
            parcel.writeInt(0)
        }
    }

    class Creator: Parcelable.Creator<AdvancedAutoConversationEntity> {
        override fun createFromParcel(input: Parcel): AdvancedAutoConversationEntity {
            // Reads fields in the write order; a flag of 0 gives null, not UNDEFINED, since the
            // default only applies when the argument is left out.
            return AdvancedAutoConversationEntity(
                    id = input.readLong(),
                    startDelay = input.readLong(),
                    endDelay = input.readLong(),
                    text = input.readString(),
                    fromId = input.readLong(),
                    repeatInterval = input.readLong(),
                    active = input.readInt() != 0,
                    scheduledTime = input.readValue(null) as Long?,
                    playTime = input.readString(),
                    triggerType = if(input.readInt() != 0) TriggerType.valueOf(input.readString()) else null
            )
        }

        override fun newArray(size: Int): Array<AdvancedAutoConversationEntity?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        private var defaultStartDelay = 3L
        private var defaultEndDelay = 3L
        @JvmField val CREATOR = Creator()

        // Each word is followed by ", "; null for a null or empty list.
        fun joinTriggerWords(list: List<AutoConversationTriggerWordEntity>?): String? {
            if (list == null || list.isEmpty())
                return null
            val strBuilder = StringBuilder()
            // Each word prints as its text, so the words hi and bye give "hi, bye, " with the
            // trailing separator kept.
            list.forEach { strBuilder.append(it).append(", ") }
            return strBuilder.toString()
        }

        private var wordLimit = 5

        fun maxWords() = wordLimit
    }

}
