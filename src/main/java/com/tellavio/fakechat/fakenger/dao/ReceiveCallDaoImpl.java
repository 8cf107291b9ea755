/*
 * Room data-access code for the receive_call table: two deletes run as reusable prepared
 * statements inside a transaction, and two reads are exposed as LiveData that re-queries whenever
 * Room's invalidation tracker reports a change to the observed tables. The database handle and the
 * two shared delete statements are set once in the constructor and reused by every call. The call
 * type is stored as an integer column and mapped to and from the enum through one converter
 * instance. Deletes must run off the main thread, while the LiveData queries run on Room's own
 * executor once observed.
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

import com.tellavio.fakechat.fakenger.converters.EnumConverters;
import com.tellavio.fakechat.fakenger.models.ReceiveCallSchedule;
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ReceiveCallDaoImpl implements ReceiveCallScheduleDao {
    private final RoomDatabase database;

    /**
     * Compiled once and handed out by acquire; each caller must release it after use so later
     * calls can reuse the same statement.
     */
    private final SharedSQLiteStatement deleteByIdQuery;

    private final SharedSQLiteStatement deleteByScheduleQuery;

    /**
     * Maps the call-type enum to a nullable Integer for writing and back when reading; a null
     * result is stored as SQL NULL.
     */
    private final EnumConverters callTypeConverter = new EnumConverters();

    public ReceiveCallDaoImpl(RoomDatabase database) {
        this.database = database;
        // The entity adapters are built but not kept; no method of this DAO uses them.
        new EntityInsertionAdapter<ReceiveCallEntity>(database) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so SQLite assigns a fresh rowid; OR IGNORE
                // skips a row that hits a constraint conflict instead of failing.
                return "INSERT OR IGNORE INTO `receive_call` (`receiveCallId`,`callDate`,`refContactId`,`scheduleCode`,`callType`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReceiveCallEntity entity) {
                stmt.bindLong(1, entity.getReceiveCallId());
                stmt.bindLong(2, entity.getCallDate());
                stmt.bindLong(3, entity.getRefContactId());
                stmt.bindLong(4, entity.getScheduleCode());
                final Integer _tmp = callTypeConverter.callStatusToInt(entity.getCallType());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp);
                }
            }
        };
        new EntityDeletionOrUpdateAdapter<ReceiveCallEntity>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `receive_call` WHERE `receiveCallId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReceiveCallEntity entity) {
                stmt.bindLong(1, entity.getReceiveCallId());
            }
        };
        new EntityDeletionOrUpdateAdapter<ReceiveCallEntity>(database) {
            @Override
            public String createQuery() {
                // The id is bound twice: position 1 rewrites the key with the same value and
                // position 6 selects the row, so the primary key never changes here; OR ABORT
                // throws and rolls back this statement on a constraint conflict.
                return "UPDATE OR ABORT `receive_call` SET `receiveCallId` = ?,`callDate` = ?,`refContactId` = ?,`scheduleCode` = ?,`callType` = ? WHERE `receiveCallId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReceiveCallEntity entity) {
                stmt.bindLong(1, entity.getReceiveCallId());
                stmt.bindLong(2, entity.getCallDate());
                stmt.bindLong(3, entity.getRefContactId());
                stmt.bindLong(4, entity.getScheduleCode());
                final Integer _tmp = callTypeConverter.callStatusToInt(entity.getCallType());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp);
                }
                stmt.bindLong(6, entity.getReceiveCallId());
            }
        };
        this.deleteByIdQuery = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM receive_call WHERE receiveCallId = ?";
                return _query;
            }
        };
        this.deleteByScheduleQuery = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes every row sharing the given schedule code, not just one call.
                final String _query = "DELETE FROM receive_call WHERE scheduleCode=?";
                return _query;
            }
        };
    }

    @Override
    public void deleteByState(final int scheduleCode) {
        // Room throws here if called on the main thread, unless the database was built to allow
        // main-thread queries.
        database.assertNotMainThread();
        final SupportSQLiteStatement _stmt = deleteByScheduleQuery.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, scheduleCode);
        // Running inside a transaction lets the invalidation tracker notify the LiveData observers
        // once the change commits. If executeUpdateDelete throws, endTransaction rolls back
        // because setTransactionSuccessful was never reached.
        database.beginTransaction();
        try {
            // The affected-row count is discarded, so a code or id that matches nothing is
            // silently a no-op.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Released only after the transaction ends so the statement is not reused while still
            // in use.
            deleteByScheduleQuery.release(_stmt);
        }
    }

    @Override
    public void deleteById(final long receiveCallId) {
        database.assertNotMainThread();
        final SupportSQLiteStatement _stmt = deleteByIdQuery.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, receiveCallId);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteByIdQuery.release(_stmt);
        }
    }

    // Emits the number of scheduled calls, 0 while the table is empty.
    @Override
    public LiveData<Integer> observeCount() {
        final String _sql = "SELECT COUNT(*) FROM receive_call";
        // The query takes no bind arguments, so zero is passed as the argument count.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The callable re-runs on Room's query executor each time receive_call changes while the
        // LiveData has active observers.
        return database.getInvalidationTracker().createLiveData(new String[] {"receive_call"}, false, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final Integer _result;
                    // COUNT always yields one row. The else branch is a guard that yields null.
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled query is reused for every re-run and returned to the pool only when
                // this callable is garbage-collected.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<ReceiveCallSchedule>> observeAll() {
        // Inner join on contact_table.d_id, so a call whose contact row is missing is left out of
        // the result. Ordering by callDate puts the earliest call first: dates 200 and 100 come
        // back as 100, 200. The aliases must match the column names looked up below.
        final String _sql = "SELECT receive_call.receiveCallId AS receiveCallId, name AS userName, callType, profilePic, callDate, refContactId, scheduleCode from contact_table,receive_call WHERE  contact_table.d_id = receive_call.refContactId ORDER BY receive_call.callDate ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // contact_table is observed too because name and profilePic come from it, so editing a
        // contact re-emits the list.
        return database.getInvalidationTracker().createLiveData(new String[] {"contact_table", "receive_call"}, false, new Callable<List<ReceiveCallSchedule>>() {
            @Override
            public List<ReceiveCallSchedule> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Each lookup throws if the SQL stops producing that column name, so renaming
                    // an alias in the query breaks the read here rather than silently.
                    final int _cursorIndexOfReceiveCallId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveCallId");
                    final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
                    final int _cursorIndexOfCallType = CursorUtil.getColumnIndexOrThrow(_cursor, "callType");
                    final int _cursorIndexOfProfilePic = CursorUtil.getColumnIndexOrThrow(_cursor, "profilePic");
                    final int _cursorIndexOfCallDate = CursorUtil.getColumnIndexOrThrow(_cursor, "callDate");
                    final int _cursorIndexOfRefContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "refContactId");
                    final int _cursorIndexOfScheduleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleCode");
                    // Presized to the row count so the list does not grow while filling.
                    final List<ReceiveCallSchedule> _result = new ArrayList<ReceiveCallSchedule>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final ReceiveCallSchedule _item;
                        final long _tmpReceiveCallId;
                        _tmpReceiveCallId = _cursor.getLong(_cursorIndexOfReceiveCallId);
                        final String _tmpUserName;
                        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
                        final Integer _tmpCallType;
                        // A NULL callType column is passed to the converter as null rather than
                        // read as 0.
                        if (_cursor.isNull(_cursorIndexOfCallType)) {
                            _tmpCallType = null;
                        } else {
                            _tmpCallType = _cursor.getInt(_cursorIndexOfCallType);
                        }
                        final ReceiveCallEntity.CallType _tmpCallType1;
                        _tmpCallType1 = callTypeConverter.intToCallStatus(_tmpCallType);
                        final String _tmpProfilePic;
                        _tmpProfilePic = _cursor.getString(_cursorIndexOfProfilePic);
                        final long _tmpCallDate;
                        _tmpCallDate = _cursor.getLong(_cursorIndexOfCallDate);
                        final long _tmpRefContactId;
                        _tmpRefContactId = _cursor.getLong(_cursorIndexOfRefContactId);
                        final int _tmpScheduleCode;
                        _tmpScheduleCode = _cursor.getInt(_cursorIndexOfScheduleCode);
                        // Constructor order differs from the SELECT order: name, date, picture,
                        // contact id, call id, schedule code, then type.
                        _item = new ReceiveCallSchedule(_tmpUserName,_tmpCallDate,_tmpProfilePic,_tmpRefContactId,_tmpReceiveCallId,_tmpScheduleCode,_tmpCallType1);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Same release rule as the count query: the pooled statement goes back when the
                // callable is collected.
                _statement.release();
            }
        });
    }
}
