package com.tellavio.fakechat.fakenger.room.db

/**
 * Another name under which screens reach DatabaseRepository's background tasks (see
 * AppDatabase.loadContacts).
 */
object DatabaseTasks {
    object ContactLoadTask {
        interface OnContactsLoadedListener : DatabaseRepository.ContactLoadTask.OnContactsLoadedListener
    }
}
