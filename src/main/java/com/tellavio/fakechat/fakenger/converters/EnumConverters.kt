/*
 * Lets Room store enum fields as integer columns. Every enum type here has a pair of converters.
 * Writing stores the constant's ordinal, so the third constant is written as 2. Reading hands the
 * stored integer to that enum's own fromInt or fromOrdinal lookup. A null value stays null in both
 * directions. Because ordinals are stored, reordering or inserting constants in any of these enums
 * changes what existing rows read back as.
 */
package com.tellavio.fakechat.fakenger.converters

import androidx.room.TypeConverter
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.MatchType
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity

class EnumConverters {

    /**
     * Room matches converters by parameter and return types, not by function name.
     */
    @TypeConverter
    fun contactKindToInt(value: ContactEntity.ActiveStatus?): Int? = value?.ordinal
    /**
     * Reading goes through each enum's lookup rather than indexing values(), so that lookup
     * decides what an unknown integer becomes.
     */
    @TypeConverter
    fun intToConversationType(integer: Int?): ConversationEntity.DeliveryStatus? = integer?.let { ConversationEntity.DeliveryStatus.fromInt(it) }
    @TypeConverter
    fun intToConversationStatus(integer: Int?): ConversationEntity.ConversationKind? = integer?.let { ConversationEntity.ConversationKind.fromInt(it) }
    @TypeConverter
    fun intToContactSource(integer: Int?): ContactEntity.ContactSource? = integer?.let { ContactEntity.ContactSource.fromOrdinal(it) }
    @TypeConverter
    fun intToContactKind(integer: Int?): ContactEntity.ActiveStatus? = integer?.let { ContactEntity.ActiveStatus.fromOrdinal(it) }
    @TypeConverter
    fun intToCallStatus(integer: Int?): ReceiveCallEntity.CallType? = integer?.let { ReceiveCallEntity.CallType.fromInt(it) }
    @TypeConverter
    fun intToStatusType(integer: Int?): StatusEntryEntity.MessageType? = integer?.let { StatusEntryEntity.MessageType.fromOrdinal(it) }
    @TypeConverter
    fun intToAutoConversationType(integer: Int?): AdvancedAutoConversationEntity.TriggerType? = integer?.let { AdvancedAutoConversationEntity.TriggerType.fromOrdinal(it) }
    @TypeConverter
    fun intToMediaKind(integer: Int?): MatchType? = integer?.let { MatchType.fromOrdinal(it) }

    /**
     * The writers below mirror the readers above; a new enum needs both, or Room cannot map its
     * column in one of the two directions.
     */
    @TypeConverter
    fun conversationStatusToInt(value: ConversationEntity.ConversationKind?): Int? = value?.ordinal
    @TypeConverter
    fun conversationSenderToInt(value: ConversationEntity.MessageType?): Int? = value?.ordinal
    @TypeConverter
    fun intToConversationSender(integer: Int?): ConversationEntity.MessageType? = integer?.let { ConversationEntity.MessageType.fromInt(it) }
    @TypeConverter
    fun conversationTypeToInt(value: ConversationEntity.DeliveryStatus?): Int? = value?.ordinal
    @TypeConverter
    fun statusTypeToInt(value: StatusEntryEntity.MessageType?): Int? = value?.ordinal
    @TypeConverter
    fun autoConversationTypeToInt(value: AdvancedAutoConversationEntity.TriggerType?): Int? = value?.ordinal
    @TypeConverter
    fun mediaKindToInt(value: MatchType?): Int? = value?.ordinal
    @TypeConverter
    fun callStatusToInt(value: ReceiveCallEntity.CallType?): Int? = value?.ordinal
    @TypeConverter
    fun contactSourceToInt(value: ContactEntity.ContactSource?): Int? = value?.ordinal
}
