/*
 * Declares the Room database behind the app: ten entity classes form its schema at version 4, and
 * the converters in DateConverter and EnumConverters apply to their fields. Callers get DAOs from
 * this one database object. Room generates the abstract accessors, while two DAOs are built by
 * hand over this instance. The companion gives a static entry point that starts a
 * DatabaseRepository.ContactLoadTask. Room checks the entity schema against the stored version, so
 * changing any listed entity's columns needs the version raised along with a migration.
 */
package com.tellavio.fakechat.fakenger.room.db

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.tellavio.fakechat.fakenger.converters.DateConverter
import com.tellavio.fakechat.fakenger.converters.EnumConverters
import com.tellavio.fakechat.fakenger.data.dao.TriggerWordDao
import com.tellavio.fakechat.fakenger.dao.AutoConversationDao
import com.tellavio.fakechat.fakenger.dao.ContactDao
import com.tellavio.fakechat.fakenger.dao.ConversationDao
import com.tellavio.fakechat.fakenger.dao.GroupMemberDao
import com.tellavio.fakechat.fakenger.data.dao.AdvancedAutoConversationDao
import com.tellavio.fakechat.fakenger.dao.ReceiveCallScheduleDao
import com.tellavio.fakechat.fakenger.dao.StatusDao
import com.tellavio.fakechat.fakenger.dao.ReceiveCallDaoImpl
import com.tellavio.fakechat.fakenger.dao.VideoCallLibraryDao
import com.tellavio.fakechat.fakenger.dao.VideoCallLibraryDaoImpl
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationTriggerWordEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntity
import com.tellavio.fakechat.fakenger.room.entities.StatusEntryEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity

/**
 * This operates as our in-app database.
 */
@Database(
    entities = [ContactEntity::class, ConversationEntity::class, AutoConversationEntity::class,
        AdvancedAutoConversationEntity::class, AutoConversationTriggerWordEntity::class, GroupMemberEntity::class,
        StatusEntity::class, StatusEntryEntity::class, ReceiveCallEntity::class, VideoCallLibraryEntity::class],
    version = 4
)
/**
 * Declared on the database, so Room uses these converters for every entity and DAO listed here.
 */
@TypeConverters(DateConverter::class, EnumConverters::class)
abstract class AppDatabase: RoomDatabase() {
    /**
     * Each accessor returns the DAO for one table group: Room's generated subclass supplies the
     * abstract ones, and the two hand-written DAOs are made here over this database, so callers
     * reach every DAO through this one database object.
     */
    abstract fun contactDao(): ContactDao
    abstract fun advancedAutoConversationDao(): AdvancedAutoConversationDao
    abstract fun conversationDao(): ConversationDao
    abstract fun triggerWordDao(): TriggerWordDao
    abstract fun autoConversationDao(): AutoConversationDao
    abstract fun groupMemberDao(): GroupMemberDao
    /**
     * Room does not generate this one, and every call builds a new VideoCallLibraryDaoImpl, so
     * callers get a fresh object each time rather than a shared one.
     */
    fun videoCallLibraryDao(): VideoCallLibraryDao = VideoCallLibraryDaoImpl(this)
    /**
     * As above, a new ReceiveCallDaoImpl is built on each call and returned as a
     * ReceiveCallScheduleDao.
     */
    fun receiveCallScheduleDao(): ReceiveCallScheduleDao = ReceiveCallDaoImpl(this)
    abstract fun statusDao(): StatusDao

    companion object {
        /**
         * Loads the contacts off the main thread and hands them to the listener (see
         * DatabaseRepository.ContactLoadTask).
         */
        fun loadContacts(
            context: Context, favoritesOnly: Boolean,
            listener: DatabaseRepository.ContactLoadTask.OnContactsLoadedListener
        ) {
            // A new task is created and started on each call, so two calls run two separate loads.
            DatabaseRepository.ContactLoadTask(context, favoritesOnly, listener).execute()
        }
    }
}
