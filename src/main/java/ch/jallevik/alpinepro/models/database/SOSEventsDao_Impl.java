/*
 * Implements the SOSEventsDao interface over the Room table sos_events. Rows travel as SOSDBEvent
 * objects, and their SOSEvent payload is stored as a string through SOSDBConverters. The
 * constructor prepares one insertion adapter and four shared update and delete statements, all
 * tied to the given database. Each update and delete method acquires its statement, binds
 * arguments in placeholder order, runs it in a transaction and releases it in finally. The four
 * read methods run a SELECT * query and map each cursor row to a new SOSDBEvent with the same
 * steps, then close the cursor and release the query.
 */
package ch.jallevik.alpinepro.models.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import ch.jallevik.alpinepro.models.SOSEvent;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class SOSEventsDao_Impl implements SOSEventsDao {
    /**
     * Database that owns the transactions, the pooled queries and the shared statements below;
     * every method runs its SQL through it.
     */
    private final RoomDatabase db;

    /**
     * Binds an SOSDBEvent's fields to the five placeholders of its INSERT OR REPLACE query; only
     * insert uses it.
     */
    private final EntityInsertionAdapter<SOSDBEvent> insertionAdapter;

    /**
     * Moves sync_state from one value to another on every matching row; placeholder 1 is the new
     * value, placeholder 2 the value to match.
     */
    private final SharedSQLiteStatement updateAllSyncStateStatement;

    /**
     * Same as the statement above, except that the SQL skips rows of type 7.
     */
    private final SharedSQLiteStatement updatePatrolAndEmergencySyncStateStatement;

    /**
     * Deletes a single id; it has one placeholder.
     */
    private final SharedSQLiteStatement deleteStatement;

    /**
     * Adds an inclusive upper bound on id as a third placeholder.
     */
    private final SharedSQLiteStatement updateSyncStateUpToStatement;

    /**
     * Converts the payload to and from the string kept in event_data; the insert binding and every
     * read share this one instance.
     */
    private final SOSDBConverters sosDBConverters = new SOSDBConverters();

    /**
     * Nothing is compiled here; each SharedSQLiteStatement builds its statement from createQuery
     * when first acquired and reuses it while no other call holds it.
     */
    public SOSEventsDao_Impl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapter = new EntityInsertionAdapter<SOSDBEvent>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that collides with an existing one on a unique or primary
                // key constraint take its place instead of failing the insert.
                return "INSERT OR REPLACE INTO `sos_events` (`id`,`guid`,`type`,`sync_state`,`event_data`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SOSDBEvent value) {
                // A null id is bound as SQL NULL, because passing it to bindLong would unbox it
                // and throw a NullPointerException.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getGuid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getGuid());
                }
                // type and sync_state are primitive ints, so they are bound without a null check.
                stmt.bindLong(3, value.getType());
                stmt.bindLong(4, value.getSyncState());
                final String _tmp;
                // The payload is stored in the converter's string form, and a null result is bound
                // as NULL.
                _tmp = sosDBConverters.fromSOSEvent(value.getEventData());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp);
                }
            }
        };
        this.updateAllSyncStateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The SET placeholder comes first, so callers' (from, to) arguments are bound in
                // reverse order.
                final String _query = "UPDATE sos_events SET sync_state = ? WHERE sync_state = ?";
                return _query;
            }
        };
        this.updatePatrolAndEmergencySyncStateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Matches like the statement above but leaves any row whose type is 7 unchanged,
                // whatever its state.
                final String _query = "UPDATE sos_events SET sync_state = ? WHERE sync_state = ? AND type != 7";
                return _query;
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM sos_events WHERE id = ?";
                return _query;
            }
        };
        this.updateSyncStateUpToStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE sos_events SET sync_state = ? WHERE sync_state = ? AND id <= ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(SOSDBEvent event) {
        // Room's check that this blocking call is not made inside a suspending transaction.
        db.assertNotSuspendingTransaction();
        // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back.
        db.beginTransaction();
        try {
            insertionAdapter.insert(event);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void updateAllSyncState(int from, int to) {
        db.assertNotSuspendingTransaction();
        // acquire borrows the shared compiled statement; it must be released in finally so that
        // later calls can reuse it.
        final SupportSQLiteStatement _stmt = updateAllSyncStateStatement.acquire();
        int _argIndex = 1;
        // to fills the SET placeholder and from fills the WHERE placeholder. For example,
        // updateAllSyncState(0, 1) binds 1 and then 0, so every row in state 0 moves to state 1.
        _stmt.bindLong(_argIndex, to);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, from);
        db.beginTransaction();
        try {
            // The number of changed rows is not returned, and matching no rows is not an error.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; release follows
            // it, so the statement goes back even after a failure.
            db.endTransaction();
            updateAllSyncStateStatement.release(_stmt);
        }
    }

    @Override
    public void updatePatrolAndEmergencySyncState(int from, int to) {
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = updatePatrolAndEmergencySyncStateStatement.acquire();
        int _argIndex = 1;
        // Binding order is the same as in updateAllSyncState; the type filter is fixed in the SQL,
        // so no extra argument is bound.
        _stmt.bindLong(_argIndex, to);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, from);
        db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updatePatrolAndEmergencySyncStateStatement.release(_stmt);
        }
    }

    /**
     * Works like updateAllSyncState, but rows whose id is above lastId are left unchanged.
     */
    @Override
    public void updateSyncStateUpTo(int from, int to, long lastId) {
        // Follows the same steps as the other update methods, with lastId bound third.
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = updateSyncStateUpToStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, to);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, from);
        _argIndex = 3;
        // For example, from=0, to=1 and lastId=5 move rows 3 and 5 from state 0 to state 1 but
        // leave row 8 in state 0, since the bound is inclusive.
        _stmt.bindLong(_argIndex, lastId);
        db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updateSyncStateUpToStatement.release(_stmt);
        }
    }

    @Override
    public void delete(long id) {
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteStatement.acquire();
        int _argIndex = 1;
        // Deleting an id that has no row changes nothing and raises no error.
        _stmt.bindLong(_argIndex, id);
        db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteStatement.release(_stmt);
        }
    }

    @Override
    public List<SOSDBEvent> getAll() {
        final String _sql = "SELECT * from sos_events";
        // Takes a pooled query object sized for zero arguments; finally releases it once the
        // cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        db.assertNotSuspendingTransaction();
        // The cursor is read directly and not copied, so it must be closed before returning, which
        // finally does.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop; a missing column
            // throws IllegalArgumentException.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
            final int _cursorIndexOfEventData = CursorUtil.getColumnIndexOrThrow(_cursor, "event_data");
            // getCount presizes the list; an empty table gives an empty list, never null.
            final List<SOSDBEvent> _result = new ArrayList<SOSDBEvent>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final SOSDBEvent _item;
                final Long _tmpId;
                // id is a nullable Long, so a NULL column becomes null instead of whatever getLong
                // would return for it.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final String _tmpGuid;
                // A NULL guid is read as null and passed on unchanged.
                _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpSyncState;
                _tmpSyncState = _cursor.getInt(_cursorIndexOfSyncState);
                final SOSEvent _tmpEventData;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfEventData);
                // Each row's stored string goes back through the same converter that insert used
                // to produce it.
                _tmpEventData = sosDBConverters.toSOSEvent(_tmp);
                // Arguments follow the constructor's order: id, guid, type, sync state and
                // payload.
                _item = new SOSDBEvent(_tmpId,_tmpGuid,_tmpType,_tmpSyncState,_tmpEventData);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<SOSDBEvent> getNotSyncedEvents() {
        // A row is returned if its sync state is 0, or if its type is 1, 3, 4 or 6 in any state.
        // For example, a type 3 row in state 1 is included, but a type 2 row in state 1 is not.
        final String _sql = "SELECT * from sos_events WHERE sync_state=0 OR type=1 OR type=3 OR type=4 OR type=6";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
            final int _cursorIndexOfEventData = CursorUtil.getColumnIndexOrThrow(_cursor, "event_data");
            final List<SOSDBEvent> _result = new ArrayList<SOSDBEvent>(_cursor.getCount());
            // The row mapping is the same as in getAll.
            while (_cursor.moveToNext()) {
                final SOSDBEvent _item;
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final String _tmpGuid;
                _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpSyncState;
                _tmpSyncState = _cursor.getInt(_cursorIndexOfSyncState);
                final SOSEvent _tmpEventData;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfEventData);
                _tmpEventData = sosDBConverters.toSOSEvent(_tmp);
                _item = new SOSDBEvent(_tmpId,_tmpGuid,_tmpType,_tmpSyncState,_tmpEventData);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<SOSDBEvent> getNotSynced() {
        // Only state 0 counts here, with no type exceptions, so its rows are always a subset of
        // those from getNotSyncedEvents.
        final String _sql = "SELECT * from sos_events WHERE sync_state=0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
            final int _cursorIndexOfEventData = CursorUtil.getColumnIndexOrThrow(_cursor, "event_data");
            final List<SOSDBEvent> _result = new ArrayList<SOSDBEvent>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final SOSDBEvent _item;
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final String _tmpGuid;
                _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpSyncState;
                _tmpSyncState = _cursor.getInt(_cursorIndexOfSyncState);
                final SOSEvent _tmpEventData;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfEventData);
                _tmpEventData = sosDBConverters.toSOSEvent(_tmp);
                _item = new SOSDBEvent(_tmpId,_tmpGuid,_tmpType,_tmpSyncState,_tmpEventData);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<SOSDBEvent> getMessage(String guid) {
        final String _sql = "SELECT * from sos_events WHERE guid = ?";
        // One argument slot, for the guid placeholder.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null guid is bound as NULL; in SQL, guid = NULL matches no row, so the result is then
        // an empty list.
        if (guid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, guid);
        }
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
            final int _cursorIndexOfEventData = CursorUtil.getColumnIndexOrThrow(_cursor, "event_data");
            // Every row carrying the guid is returned, so the list may hold zero, one or several
            // events.
            final List<SOSDBEvent> _result = new ArrayList<SOSDBEvent>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final SOSDBEvent _item;
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final String _tmpGuid;
                _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpSyncState;
                _tmpSyncState = _cursor.getInt(_cursorIndexOfSyncState);
                final SOSEvent _tmpEventData;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfEventData);
                _tmpEventData = sosDBConverters.toSOSEvent(_tmp);
                _item = new SOSDBEvent(_tmpId,_tmpGuid,_tmpType,_tmpSyncState,_tmpEventData);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
