/*
 * Room data access for the video_call_library table, wiring one SQL statement to each write
 * operation and returning LiveData for reads. The constructor builds the insert, delete and update
 * adapters on the shared database, so they exist before any DAO call. Each write runs its adapter
 * inside its own transaction and commits only if the adapter returns normally. Each read binds a
 * pooled query once and hands it to the invalidation tracker, which re-runs it whenever
 * video_call_library changes while the LiveData is observed.
 */
package com.tellavio.fakechat.fakenger.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class VideoCallLibraryDaoImpl implements VideoCallLibraryDao{

    /**
     * Shared by every adapter and query here; transactions, the invalidation tracker and cursor
     * queries all go through it.
     */
    private final RoomDatabase database;

    /**
     * Builds its INSERT once from createQuery and binds each entity's fields into it.
     */
    private final EntityInsertionAdapter<VideoCallLibraryEntity> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<VideoCallLibraryEntity> deletionAdapter;

    private final EntityDeletionOrUpdateAdapter<VideoCallLibraryEntity> updateAdapter;


    public VideoCallLibraryDaoImpl(RoomDatabase videoCallLibraryDb) {
        this.database = videoCallLibraryDb;
        this.insertionAdapter = new EntityInsertionAdapter<VideoCallLibraryEntity>(videoCallLibraryDb) {
            @Override
            public String createQuery() {
                // INSERT OR IGNORE skips a row whose key already exists instead of failing. nullif
                // turns an id of 0 into NULL, so SQLite generates the key: a new entity with id 0
                // gets the next rowid, while an entity with id 7 is stored as 7.
                return "INSERT OR IGNORE INTO `video_call_library` (`videoLibraryId`,`videoUri`,`thumbUrl`,`videoName`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, VideoCallLibraryEntity videoCallLibraryEntity) {
                // Positions follow the column list in the SQL. Null strings go through bindNull
                // because SQLite string binding does not accept null.
                supportSQLiteStatement.bindLong(1, videoCallLibraryEntity.getVideoLibraryId());
                if (videoCallLibraryEntity.getVideoUri() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, videoCallLibraryEntity.getVideoUri());
                }
                if (videoCallLibraryEntity.getThumbUrl() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, videoCallLibraryEntity.getThumbUrl());
                }
                if (videoCallLibraryEntity.getVideoName() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, videoCallLibraryEntity.getVideoName());
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<VideoCallLibraryEntity>(videoCallLibraryDb) {
            @Override
            public String createQuery() {
                // Matches on the primary key only, so the other fields of the entity passed in do
                // not affect which row is removed.
                return "DELETE FROM `video_call_library` WHERE `videoLibraryId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, VideoCallLibraryEntity videoCallLibraryEntity) {
                supportSQLiteStatement.bindLong(1, videoCallLibraryEntity.getVideoLibraryId());
            }
        };
        // The shared statements below are created but never kept.
        this.updateAdapter = new  EntityDeletionOrUpdateAdapter<VideoCallLibraryEntity>(videoCallLibraryDb) {
            @Override
            public String createQuery() {
                // Rewrites all four columns of the row whose id equals the entity's id. Because
                // the same id is written back, the key never changes. If no row has that id,
                // nothing is updated. OR ABORT fails the statement on a constraint error.
                return "UPDATE OR ABORT `video_call_library` SET `videoLibraryId` = ?,`videoUri` = ?,`thumbUrl` = ?,`videoName` = ? WHERE `videoLibraryId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, VideoCallLibraryEntity videoCallLibraryEntity) {
                supportSQLiteStatement.bindLong(1, videoCallLibraryEntity.getVideoLibraryId());
                if (videoCallLibraryEntity.getVideoUri() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, videoCallLibraryEntity.getVideoUri());
                }
                if (videoCallLibraryEntity.getThumbUrl() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, videoCallLibraryEntity.getThumbUrl());
                }
                if (videoCallLibraryEntity.getVideoName() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, videoCallLibraryEntity.getVideoName());
                }
                // The id is bound a second time, at position 5, for the WHERE clause; position 1
                // only feeds the SET.
                supportSQLiteStatement.bindLong(5, videoCallLibraryEntity.getVideoLibraryId());
            }
        };
        new  SharedSQLiteStatement(videoCallLibraryDb) {
            @Override
            public String createQuery() {
                return "DELETE FROM video_call_library";
            }
        };
        new  SharedSQLiteStatement(videoCallLibraryDb) {
            @Override
            public String createQuery() {
                return "DELETE FROM video_call_library WHERE videoLibraryId = ?";
            }
        };
    }

    @Override
    public long insert(VideoCallLibraryEntity videoCallLibraryEntity) {
        // Room's guard against starting this blocking transaction while a suspending transaction
        // is active.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // With INSERT OR IGNORE, a skipped row changes nothing, and Android then reports -1
            // rather than a rowid.
            long rowId = this.insertionAdapter.insertAndReturnId(videoCallLibraryEntity);
            // Marked only after the insert returns. If the insert throws, endTransaction rolls
            // back instead of committing.
            this.database.setTransactionSuccessful();
            return rowId;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void delete(VideoCallLibraryEntity videoCallLibraryEntity) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The count of deleted rows is discarded, so deleting an entity that has no stored row
            // completes silently.
            this.deletionAdapter.handle(videoCallLibraryEntity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(VideoCallLibraryEntity videoCallLibraryEntity) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Committed only if handle returns; a constraint failure under OR ABORT throws before
            // this point, and the change rolls back.
            this.updateAdapter.handle(videoCallLibraryEntity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public LiveData<List<VideoCallLibraryEntity>> getAllVideoCalls() {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM video_call_library ORDER BY videoLibraryId DESC", 0);
        // false means the query runs outside a transaction. The callable is re-run whenever
        // video_call_library is invalidated while the LiveData has observers.
        return  database.getInvalidationTracker().createLiveData(new String[]{"video_call_library"}, false, new Callable<List<VideoCallLibraryEntity>>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public List<VideoCallLibraryEntity> call() throws Exception {
                Cursor query = DBUtil.query(database, statement, false, null);
                try {
                    // Column positions are resolved by name on each run, and a missing column
                    // throws before any row is read.
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "videoLibraryId");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "videoUri");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "thumbUrl");
                    int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "videoName");
                    // Presized to the row count; an empty table yields an empty list, not null.
                    List<VideoCallLibraryEntity> arrayList = new ArrayList<>(query.getCount());
                    while (query.moveToNext()) {
                        VideoCallLibraryEntity videoCallLibraryEntity = new VideoCallLibraryEntity();
                        videoCallLibraryEntity.setVideoLibraryId(query.getLong(columnIndexOrThrow));
                        videoCallLibraryEntity.setVideoUri(query.getString(columnIndexOrThrow2));
                        videoCallLibraryEntity.setThumbUrl(query.getString(columnIndexOrThrow3));
                        videoCallLibraryEntity.setVideoName(query.getString(columnIndexOrThrow4));
                        arrayList.add(videoCallLibraryEntity);
                    }
                    return arrayList;
                } finally {
                    query.close();
                }
            }
        });
    }

    @Override
    public LiveData<VideoCallLibraryEntity> getVideoCallById(long videoLibraryId) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM video_call_library WHERE videoLibraryId = ?", 1);
        // Bound once, so every re-run of this LiveData looks up the same id.
        statement.bindLong(1, videoLibraryId);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"video_call_library"}, false, new Callable<VideoCallLibraryEntity>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public VideoCallLibraryEntity call() throws Exception {
                VideoCallLibraryEntity videoCallLibraryEntity = null;
                Cursor query = DBUtil.query(database, statement, false, null);
                try {
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "videoLibraryId");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "videoUri");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "thumbUrl");
                    int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "videoName");
                    // Only the first row is read, since the id is the primary key. With no
                    // matching row the LiveData emits null.
                    if (query.moveToFirst()) {
                        videoCallLibraryEntity = new VideoCallLibraryEntity();
                        videoCallLibraryEntity.setVideoLibraryId(query.getLong(columnIndexOrThrow));
                        videoCallLibraryEntity.setVideoUri(query.getString(columnIndexOrThrow2));
                        videoCallLibraryEntity.setThumbUrl(query.getString(columnIndexOrThrow3));
                        videoCallLibraryEntity.setVideoName(query.getString(columnIndexOrThrow4));
                    }
                    return videoCallLibraryEntity;
                } finally {
                    query.close();
                }
            }
        });
    }
}
