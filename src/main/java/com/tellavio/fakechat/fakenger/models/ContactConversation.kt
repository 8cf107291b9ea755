/*
 * Flat join result of ContactDao.observeConversations that Room splits into a contact and its
 * latest conversation row. The getters read the message part and return null when no conversation
 * is set.
 */
package com.tellavio.fakechat.fakenger.models

import androidx.room.Embedded
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import java.util.Date

class ContactConversation {
    @Embedded
    var contact: ContactEntity? = null
    @Embedded
    var conversation: ConversationEntity? = null

    fun getConversationText() = conversation?.text
    fun getConversationKind() = conversation?.kind
    fun getConversationDate(): Date? = conversation?.date
    fun getConversationState() = conversation?.messageType
}
