package com.tellavio.fakechat.fakenger.room.db

import androidx.room.RoomDatabase
import com.tellavio.fakechat.fakenger.data.dao.ActivityNavigator
import com.tellavio.fakechat.fakenger.dao.AutoConversationDao
import com.tellavio.fakechat.fakenger.dao.ContactDao
import com.tellavio.fakechat.fakenger.dao.ConversationDao
import com.tellavio.fakechat.fakenger.dao.GroupMemberDao
import com.tellavio.fakechat.fakenger.data.dao.MessageDao
import com.tellavio.fakechat.fakenger.dao.ReceiveCallScheduleDao
import com.tellavio.fakechat.fakenger.dao.StatusDao
import com.tellavio.fakechat.fakenger.dao.VideoCallLibraryDao

/**
 * This operates as our in-app database.
 */
abstract class AppDatabase: RoomDatabase() {
    /**
     * Each accessor returns the DAO for one table group; the concrete subclass supplies the
     * instances, so callers reach every DAO through this one database object.
     */
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
    abstract fun conversationDao(): ConversationDao
    abstract fun activityNavigator(): ActivityNavigator
    abstract fun autoConversationDao(): AutoConversationDao
    abstract fun groupMemberDao(): GroupMemberDao
    abstract fun videoCallLibraryDao(): VideoCallLibraryDao
    abstract fun receiveCallScheduleDao(): ReceiveCallScheduleDao
    abstract fun statusDao(): StatusDao
}
