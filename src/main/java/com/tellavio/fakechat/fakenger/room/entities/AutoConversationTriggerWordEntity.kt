/*
 * Stores one trigger word for an auto conversation in auto_trigger_words, linked through
 * autoConversationId and matched by its MatchType. It is parceled as id, autoConversationId, text
 * and the MatchType name, in that order on both sides.
 */
package com.tellavio.fakechat.fakenger.room.entities

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "auto_trigger_words")
class AutoConversationTriggerWordEntity(
        @PrimaryKey(autoGenerate = true)
        var id: Long = 0,
        var autoConversationId: Long = 0,
        var text: String? = null,
        var wordType: MatchType = MatchType.PHRASE_EXACT_MATCH
) : Parcelable {

    class Creator : Parcelable.Creator<AutoConversationTriggerWordEntity> {
        override fun createFromParcel(input: Parcel): AutoConversationTriggerWordEntity {
            // The MatchType comes back through valueOf on the written name, which throws for a
            // name no constant has.
            return AutoConversationTriggerWordEntity(
                id = input.readLong(),
                autoConversationId = input.readLong(),
                text = input.readString(),
                wordType = MatchType.valueOf(input.readString())
            )

        }

        override fun newArray(size: Int): Array<AutoConversationTriggerWordEntity?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * joinTriggerWords relies on this, so a null text becomes an empty entry.
     */
    override fun toString(): String = text ?: ""

    companion object {
        @JvmField val CREATOR = Creator()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(autoConversationId)
        parcel.writeString(text)
        parcel.writeString(wordType.name)
    }
}
