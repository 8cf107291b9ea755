/*
 * Room migrations that step the schema from version 1 to 2, 2 to 3 and 3 to 4. Each one runs raw
 * SQL that adds columns or creates tables and their indexes. The resulting tables and indexes have
 * to match what the entities declare at that version, because Room checks the schema after
 * migrating and fails to open the database on a mismatch.
 */
package com.tellavio.fakechat.fakenger.room.db;

import android.graphics.Color;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class AppDatabaseMigrations {

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Adding a NOT NULL column requires a default. Every existing contact gets the integer
            // that Color.parseColor returns for #0084ff.
            database.execSQL("ALTER TABLE contact ADD COLUMN `conversationUIColor` INTEGER NOT NULL DEFAULT " + Color.parseColor("#0084ff"));
            // Nullable with no default, so existing group members get NULL here.
            database.execSQL("ALTER TABLE group_member ADD COLUMN `memberFromContactId` INTEGER");
            // ON DELETE CASCADE removes a contact's rows here when that contact is deleted.
            database.execSQL("CREATE TABLE IF NOT EXISTS `advanced_auto_conversation` (`autoConversationId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `typingDuration` INTEGER NOT NULL, `messageDelay` INTEGER NOT NULL, `triggerWords` TEXT, `triggerDate` INTEGER NOT NULL, `triggerTime` INTEGER NOT NULL, `isCanNotify` INTEGER NOT NULL, `triggerType` INTEGER, `conversationId` INTEGER NOT NULL, `data` TEXT, `imageUrl` TEXT, `type` INTEGER, `messageDirection` INTEGER, `deliveryStatus` INTEGER, `time` INTEGER, `mediaLength` TEXT, `isExtended` INTEGER NOT NULL, `refContactId` INTEGER NOT NULL, `groupMemberId` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, `isStarred` INTEGER NOT NULL, `isRemoved` INTEGER NOT NULL, `youLiked` INTEGER NOT NULL, `friendLiked` INTEGER NOT NULL, `likedCount` INTEGER NOT NULL, FOREIGN KEY(`refContactId`) REFERENCES `contact`(`contactId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            database.execSQL("CREATE  INDEX `index_advanced_auto_conversation_autoConversationId` ON `advanced_auto_conversation` (`autoConversationId`)");
            database.execSQL("CREATE  INDEX `index_advanced_auto_conversation_refContactId` ON `advanced_auto_conversation` (`refContactId`)");
            // Deleting a row of advanced_auto_conversation cascades to the trigger words that
            // reference it.
            database.execSQL("CREATE TABLE IF NOT EXISTS `auto_trigger_words` (`triggerWordId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `refAutoConversationId` INTEGER NOT NULL, `word` TEXT, `wordType` INTEGER NOT NULL, FOREIGN KEY(`refAutoConversationId`) REFERENCES `advanced_auto_conversation`(`autoConversationId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            database.execSQL("CREATE  INDEX `index_auto_trigger_words_triggerWordId` ON `auto_trigger_words` (`triggerWordId`)");
            database.execSQL("CREATE  INDEX `index_auto_trigger_words_refAutoConversationId` ON `auto_trigger_words` (`refAutoConversationId`)");
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing contacts get -1 here. This is the only column in this step that is NOT NULL
            // and needs a default.
            database.execSQL("ALTER TABLE contact ADD COLUMN `videoCallVideoId` INTEGER NOT NULL DEFAULT -1");

            database.execSQL("ALTER TABLE conversation ADD COLUMN `videoUri` TEXT");
            database.execSQL("ALTER TABLE auto_conversation ADD COLUMN `videoUri` TEXT");
            database.execSQL("ALTER TABLE advanced_auto_conversation ADD COLUMN `videoUri` TEXT");

            // This table and its index must match VideoCallLibraryEntity and the column names the
            // DAO queries use.
            database.execSQL("CREATE TABLE IF NOT EXISTS `video_call_library` (`videoLibraryId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoUri` TEXT, `thumbUrl` TEXT, `videoName` TEXT)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_video_call_library_videoLibraryId` ON `video_call_library` (`videoLibraryId`)");

            // Call rows cascade away with their contact, like the other tables keyed by
            // refContactId.
            database.execSQL("CREATE TABLE IF NOT EXISTS `receive_call` (`receiveCallId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `callDate` INTEGER NOT NULL, `refContactId` INTEGER NOT NULL, `scheduleCode` INTEGER NOT NULL, `callType` INTEGER, FOREIGN KEY(`refContactId`) REFERENCES `contact`(`contactId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_receive_call_receiveCallId` ON `receive_call` (`receiveCallId`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_receive_call_refContactId` ON `receive_call` (`refContactId`)");
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Both columns are nullable, so existing contacts get NULL for each.
            database.execSQL("ALTER TABLE contact ADD COLUMN `groupMember1ProfilePic` TEXT");

            database.execSQL("ALTER TABLE contact ADD COLUMN `groupMember2ProfilePic` TEXT");
        }
    };
}
