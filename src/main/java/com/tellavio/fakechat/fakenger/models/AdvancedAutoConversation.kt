package com.tellavio.fakechat.fakenger.models

import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationTriggerWordEntity

/**
 * Pairs an auto-conversation entity with its trigger words. Both stay null until they are
 * assigned.
 */
class AdvancedAutoConversation {
    var advancedConversation: AdvancedAutoConversationEntity? = null
    var triggerWords: List<AutoConversationTriggerWordEntity>? = null
}
