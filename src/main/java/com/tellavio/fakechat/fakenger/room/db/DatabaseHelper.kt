package com.tellavio.fakechat.fakenger.room.db

/**
 * Another name under which screens reach AppDatabase2's DAO-like helpers.
 */
object DatabaseHelper {
    val AutoConversationDao = AppDatabase2.AutoConversationDao
    val GroupMemberDao = AppDatabase2.GroupMemberDao
}
