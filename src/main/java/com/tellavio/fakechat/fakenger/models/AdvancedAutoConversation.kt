/*
 * Room result holder that pairs one AdvancedAutoConversationEntity with its trigger words, which
 * Room loads as the rows whose autoConversationId equals the entity's id.
 */
package com.tellavio.fakechat.fakenger.models

import androidx.room.Embedded
import androidx.room.Relation
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationTriggerWordEntity

class AdvancedAutoConversation {
    @Embedded
    var advancedConversation: AdvancedAutoConversationEntity? = null
    @Relation(parentColumn = "id", entityColumn = "autoConversationId")
    var triggerWords: List<AutoConversationTriggerWordEntity>? = null
}
