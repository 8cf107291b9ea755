/*
 * Stores a simple auto message in automessage_table; it inherits every conversation field from
 * ConversationEntity and adds only its own generated id. The secondary constructor copies a
 * conversation into a new row, and equality and hashing depend on the id alone.
 */
package com.tellavio.fakechat.fakenger.room.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "automessage_table")
class AutoConversationEntity(
        @PrimaryKey(autoGenerate = true)
        var id: Long = 0
) : ConversationEntity() {

    // Copies the conversation fields of the given entity.
    constructor(ce: ConversationEntity): this() {
        // Reuses the source's conversationId as this row's key, so a non-zero id is kept on
        // insert.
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

    override fun equals(other: Any?): Boolean = (other is AutoConversationEntity) && id == other.id

    override fun hashCode(): Int = id.toString().hashCode()

}
