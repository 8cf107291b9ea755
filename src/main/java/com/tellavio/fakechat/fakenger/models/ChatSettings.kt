/*
 * Mutable per-chat settings that keep the delivery status as a private int and convert it to and
 * from ConversationEntity.DeliveryStatus in getStatus and setStatus. createDefault in the
 * companion builds an instance whose values differ from the field initialisers in some fields.
 */
package com.tellavio.fakechat.fakenger.models

import android.graphics.Color
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity

class ChatSettings {

    var notifications: Boolean = true
    // No-op: the preview option is not stored.
    fun setPreview(preview: Boolean) {
    }

    // No-op: the badge option is not stored.
    fun setBadge(badge: Boolean) {
    }
    var readReceipts: Boolean = true
    /**
     * Stored codes come from the companion constants: 3 for SEEN, 2 for DELIVERED and 1 for SENT.
     */
    private var status: Int =
        STATUS_SEEN
    var typingIndicator: Boolean = false
    var muted: Boolean = false
    var vibrate: Boolean = false
    var sound: Boolean = false
    var color = Color.BLUE

    /**
     * Any code other than the three known ones falls back to SEEN.
     */
    fun getStatus(): ConversationEntity.DeliveryStatus {
        when {
            status == STATUS_SEEN -> return ConversationEntity.DeliveryStatus.SEEN
            status == STATUS_DELIVERED -> return ConversationEntity.DeliveryStatus.DELIVERED
            status == STATUS_SENT -> return ConversationEntity.DeliveryStatus.SENT
        }
        return ConversationEntity.DeliveryStatus.SEEN
    }
    /**
     * A value outside these three leaves the stored code unchanged.
     */
    fun setStatus(s: ConversationEntity.DeliveryStatus) {
        when {
            s == ConversationEntity.DeliveryStatus.SEEN -> this.status = STATUS_SEEN
            s == ConversationEntity.DeliveryStatus.DELIVERED -> this.status = STATUS_DELIVERED
            s == ConversationEntity.DeliveryStatus.SENT -> this.status = STATUS_SENT
        }
    }

    companion object ChatSettingsFactory {
        private var STATUS_SEEN: Int = 3
        private var STATUS_DELIVERED: Int = 2
        private var STATUS_SENT: Int = 1

        /**
         * Starts from the field defaults, then sets muted and vibrate to true and color to the
         * parsed hex value, while notifications keeps its default of true.
         */
        fun createDefault(): ChatSettings {
            return ChatSettings().apply {
                setBadge(false)
                readReceipts = true
                setPreview(true)
                typingIndicator = false
                muted = true
                vibrate = true
                color = Color.parseColor("#0084ff")
                sound = false
            }
        }
    }
}
