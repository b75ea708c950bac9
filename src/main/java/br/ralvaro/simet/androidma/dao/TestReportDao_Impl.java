/*
 * Stores test reports and their step results in SQLite through Room, and reads them back as
 * reports paired with their lists of steps. Writes go through insertion and deletion adapters that
 * the constructor builds once, and each call runs in its own transaction; the sent flag is changed
 * by a shared, reusable UPDATE statement. Each read runs the report query and collects the
 * distinct report ids from the cursor. It then loads the step rows whose parentReportId is among
 * those ids, using IN queries batched by the bind-parameter limit, and rewinds the cursor to build
 * the results. One Converters instance is shared by all binders and readers to turn dates, tag
 * lists and JSON parameters into column values and back.
 */
package br.ralvaro.simet.androidma.dao;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import br.ralvaro.simet.androidma.model.lmapReport.TestReport;
import br.ralvaro.simet.androidma.model.lmapReport.TestReportWithStepResults;
import br.ralvaro.simet.androidma.model.lmapReport.TestStepResult;
import br.ralvaro.simet.androidma.utils.Converters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements TestReportDao on one RoomDatabase; every field is final and assigned in the
 * constructor, so the statements and adapters are prepared once per instance and reused on every
 * call.
 */
public final class TestReportDao_Impl implements TestReportDao {
  /**
   * The database that every method opens its transactions and queries on.
   */
  private final RoomDatabase __db;

  /**
   * Binds a TestReport into the INSERT below; the key placeholder is wrapped in nullif(?, 0), so a
   * report whose id is still 0 is sent as NULL and the key is left to the database.
   */
  private final EntityInsertionAdapter<TestReport> __insertionAdapterOfTestReport;

  private final EntityInsertionAdapter<TestStepResult> __insertionAdapterOfTestStepResult;

  private final EntityDeletionOrUpdateAdapter<TestReport> __deletionAdapterOfTestReport;

  private final EntityDeletionOrUpdateAdapter<TestStepResult> __deletionAdapterOfTestStepResult;

  private final SharedSQLiteStatement __preparedStmtOfSetReportSent;

  private final Converters __converters = new Converters();

  public TestReportDao_Impl(RoomDatabase database) {
    this.__db = database;
    this.__insertionAdapterOfTestReport = new EntityInsertionAdapter<TestReport>(database) {
      @Override
      public String createQuery() {
        // Column order here must match bind indexes 1 to 6 in bind(); INSERT OR ABORT makes a
        // conflicting row fail with an exception instead of replacing the stored one.
        return "INSERT OR ABORT INTO `testReport` (`reportId`,`sentToCollector`,`isLocalConnectionUnstable`,`localityName`,`startDate`,`agentId`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TestReport value) {
        // Example: a new report with id 0 binds 0 here, nullif turns it into NULL, and
        // insertAndReturnId later hands back the id actually stored.
        statement.bindLong(1, value.getReportId());
        final int _tmp;
        // Booleans are stored as 1 or 0; the read methods turn any nonzero value back into true.
        _tmp = value.getSentToCollector() ? 1 : 0;
        statement.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isLocalConnectionUnstable() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        // A null locality name is bound as SQL NULL, because bindString does not take null.
        if (value.getLocalityName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getLocalityName());
        }
        // The start date is stored as whatever Long the converter returns; a null result becomes
        // SQL NULL rather than 0.
        final Long _tmp_2 = __converters.dateToTimestamp(value.getStartDate());
        if (_tmp_2 == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp_2);
        }
        // A null agent id is likewise stored as SQL NULL.
        if (value.getAgentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getAgentId());
        }
      }
    };
    // Binds a TestStepResult into the step table; its parentReportId is the link the read methods
    // use to attach steps to reports.
    this.__insertionAdapterOfTestStepResult = new EntityInsertionAdapter<TestStepResult>(database) {
      @Override
      public String createQuery() {
        // rowId is the second column here, so the nullif wrapper sits on placeholder 2, and an
        // unset rowId of 0 is sent as NULL.
        return "INSERT OR ABORT INTO `TestStepResult` (`parameters`,`rowId`,`parentReportId`,`eventTimestamp`,`startTimestamp`,`endTimestamp`,`status`,`task`,`table`,`tags`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TestStepResult value) {
        final String _tmp;
        // The JSON parameters are serialized to text; a null from the converter is stored as SQL
        // NULL.
        _tmp = __converters.JsonObjectToString(value.getParameters());
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, _tmp);
        }
        statement.bindLong(2, value.getRowId());
        // parentReportId is bound as given; a step whose parent id matches no report is never
        // returned by the read methods in this class.
        statement.bindLong(3, value.getParentReportId());
        // The event, start and end dates each go through the same converter, and each null result
        // becomes SQL NULL in its own column.
        final Long _tmp_1 = __converters.dateToTimestamp(value.getEventTimestamp());
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        final Long _tmp_2 = __converters.dateToTimestamp(value.getStartTimestamp());
        if (_tmp_2 == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp_2);
        }
        final Long _tmp_3 = __converters.dateToTimestamp(value.getEndTimestamp());
        if (_tmp_3 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_3);
        }
        // status is a primitive and is always bound, so it is never NULL in rows inserted here.
        statement.bindLong(7, value.getStatus());
        if (value.getTask() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getTask());
        }
        if (value.getTable() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getTable());
        }
        final String _tmp_4;
        // The tag list is flattened into one string; restoreStringList turns it back into a list
        // on read.
        _tmp_4 = __converters.stringListToString(value.getTags());
        if (_tmp_4 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_4);
        }
      }
    };
    // Deletes a report by primary key; only reportId is bound, so the other fields of the passed
    // object do not affect which row is removed.
    this.__deletionAdapterOfTestReport = new EntityDeletionOrUpdateAdapter<TestReport>(database) {
      @Override
      public String createQuery() {
        // This statement touches only the report table; step rows are not removed by it.
        return "DELETE FROM `testReport` WHERE `reportId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TestReport value) {
        statement.bindLong(1, value.getReportId());
      }
    };
    // Deletes a step by its rowId; a rowId that matches no row deletes nothing and raises no
    // error.
    this.__deletionAdapterOfTestStepResult = new EntityDeletionOrUpdateAdapter<TestStepResult>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `TestStepResult` WHERE `rowId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TestStepResult value) {
        statement.bindLong(1, value.getRowId());
      }
    };
    // Shared statement for the sent-flag update: acquire hands out the compiled statement and
    // release must return it, so that later calls can reuse it.
    this.__preparedStmtOfSetReportSent = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE testReport SET sentToCollector = ? WHERE reportId = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertNewReport(final TestReport report) {
    // Room check that this blocking call is not being made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned id is the value step rows need in parentReportId for getReportById and the
      // list reads to attach them to this report.
      final long _result = __insertionAdapterOfTestReport.insertAndReturnId(report);
      // Marking success before endTransaction commits; if the insert throws, this line is skipped
      // and endTransaction rolls the transaction back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertReportRows(final List<TestStepResult> results) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in under one transaction, so if one row aborts none of the list is kept; an
      // empty list inserts nothing and commits an empty transaction.
      __insertionAdapterOfTestStepResult.insert(results);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeReport(final TestReport report) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of deleted rows that handle returns is discarded, so a missing report goes
      // unnoticed by the caller.
      __deletionAdapterOfTestReport.handle(report);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeReportRows(final List<TestStepResult> rows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each row is deleted by its rowId inside the same transaction, so a failure part way
      // through rolls back the deletes made so far.
      __deletionAdapterOfTestStepResult.handleMultiple(rows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setReportSent(final long reportId, final boolean sent) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction opens; the finally block releases it even when
    // the update throws, so the shared statement is not left checked out.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetReportSent.acquire();
    int _argIndex = 1;
    final int _tmp = sent ? 1 : 0;
    // sent is bound first and reportId second, matching the order of the placeholders in the SET
    // and WHERE clauses.
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    // An id that matches no report updates zero rows and does not raise an error.
    _stmt.bindLong(_argIndex, reportId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetReportSent.release(_stmt);
    }
  }

  @Override
  public List<TestReportWithStepResults> getAllReports() {
    // Newest reports come first, because the result is sorted on reportId in descending order.
    final String _sql = "SELECT * FROM testReport ORDER BY reportId DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The report query and the step queries run in one transaction, so both read the same state of
    // the tables.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // A missing report column throws here, before any rows are read.
        final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
        final int _cursorIndexOfSentToCollector = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToCollector");
        final int _cursorIndexOfIsLocalConnectionUnstable = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocalConnectionUnstable");
        final int _cursorIndexOfLocalityName = CursorUtil.getColumnIndexOrThrow(_cursor, "localityName");
        final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
        final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
        // Maps each report id to its step list; the helper fills the lists in place, and the
        // second pass reads them back.
        final LongSparseArray<ArrayList<TestStepResult>> _collectionNestedSteps = new LongSparseArray<ArrayList<TestStepResult>>();
        // First pass: collects each distinct report id once, and the null check skips ids already
        // present.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfReportId);
          if (_collectionNestedSteps.get(_tmpKey) == null) {
            _collectionNestedSteps.put(_tmpKey, new ArrayList<TestStepResult>());
          }
        }
        // Rewinds the cursor to before the first row, so the second pass starts again at row 0.
        _cursor.moveToPosition(-1);
        // Loads the steps for every collected id into the lists already held in the map.
        __fetchRelationshipTestStepResultAsbrRalvaroSimetAndroidmaModelLmapReportTestStepResult(_collectionNestedSteps);
        // Sized from the row count, since exactly one wrapper is added per report row.
        final List<TestReportWithStepResults> _result = new ArrayList<TestReportWithStepResults>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final TestReport _item;
          // A report object is built unless every column of the row is NULL; in that case the
          // wrapper still gets added, with a null report.
          if (!(_cursor.isNull(_cursorIndexOfReportId) && _cursor.isNull(_cursorIndexOfSentToCollector) && _cursor.isNull(_cursorIndexOfIsLocalConnectionUnstable) && _cursor.isNull(_cursorIndexOfLocalityName) && _cursor.isNull(_cursorIndexOfStartDate) && _cursor.isNull(_cursorIndexOfAgentId))) {
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            final Date _tmpStartDate;
            _tmpStartDate = __converters.fromTimestamp(_tmp);
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            // Only startDate and agentId go through the constructor; id, flags and locality are
            // applied afterwards with setters.
            _item = new TestReport(_tmpStartDate,_tmpAgentId);
            _item.setReportId(_cursor.getLong(_cursorIndexOfReportId));
            final boolean _tmpSentToCollector;
            // Any nonzero stored value reads as true, so 1 and 2 both mean sent.
            _tmpSentToCollector = _cursor.getInt(_cursorIndexOfSentToCollector) != 0;
            _item.setSentToCollector(_tmpSentToCollector);
            final boolean _tmpIsLocalConnectionUnstable;
            _tmpIsLocalConnectionUnstable = _cursor.getInt(_cursorIndexOfIsLocalConnectionUnstable) != 0;
            _item.setLocalConnectionUnstable(_tmpIsLocalConnectionUnstable);
            _item.setLocalityName(_cursor.getString(_cursorIndexOfLocalityName));
          } else {
            _item = null;
          }
          // Steps are looked up by report id; the fallback gives a report without a map entry an
          // empty list rather than null.
          ArrayList<TestStepResult> _tmpResultsCollection = _collectionNestedSteps.get(_cursor.getLong(_cursorIndexOfReportId));
          if (_tmpResultsCollection == null) {
            _tmpResultsCollection = new ArrayList<TestStepResult>();
          }
          final TestReportWithStepResults _item_1 = new TestReportWithStepResults(_item,_tmpResultsCollection);
          _result.add(_item_1);
        }
        // The read changes nothing, so marking it successful only lets endTransaction commit
        // instead of rolling back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The inner finally closes the cursor and releases the query before the outer finally ends
        // the transaction.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TestReportWithStepResults> getLastReports(final int limit) {
    // Example: with ids 1 to 8 and a limit of 5, the rows come back as 8, 7, 6, 5, 4; in SQLite a
    // negative limit means no limit.
    final String _sql = "SELECT * FROM testReport ORDER BY reportId DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The limit is bound as a long into the single placeholder.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
        final int _cursorIndexOfSentToCollector = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToCollector");
        final int _cursorIndexOfIsLocalConnectionUnstable = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocalConnectionUnstable");
        final int _cursorIndexOfLocalityName = CursorUtil.getColumnIndexOrThrow(_cursor, "localityName");
        final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
        final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
        final LongSparseArray<ArrayList<TestStepResult>> _collectionNestedSteps = new LongSparseArray<ArrayList<TestStepResult>>();
        // First pass over the limited rows, collecting only the ids of the reports that will be
        // returned.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfReportId);
          if (_collectionNestedSteps.get(_tmpKey) == null) {
            _collectionNestedSteps.put(_tmpKey, new ArrayList<TestStepResult>());
          }
        }
        // The cursor must be rewound here, or the second loop would find no rows left.
        _cursor.moveToPosition(-1);
        __fetchRelationshipTestStepResultAsbrRalvaroSimetAndroidmaModelLmapReportTestStepResult(_collectionNestedSteps);
        final List<TestReportWithStepResults> _result = new ArrayList<TestReportWithStepResults>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final TestReport _item;
          if (!(_cursor.isNull(_cursorIndexOfReportId) && _cursor.isNull(_cursorIndexOfSentToCollector) && _cursor.isNull(_cursorIndexOfIsLocalConnectionUnstable) && _cursor.isNull(_cursorIndexOfLocalityName) && _cursor.isNull(_cursorIndexOfStartDate) && _cursor.isNull(_cursorIndexOfAgentId))) {
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            final Date _tmpStartDate;
            _tmpStartDate = __converters.fromTimestamp(_tmp);
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            _item = new TestReport(_tmpStartDate,_tmpAgentId);
            _item.setReportId(_cursor.getLong(_cursorIndexOfReportId));
            final boolean _tmpSentToCollector;
            _tmpSentToCollector = _cursor.getInt(_cursorIndexOfSentToCollector) != 0;
            _item.setSentToCollector(_tmpSentToCollector);
            final boolean _tmpIsLocalConnectionUnstable;
            _tmpIsLocalConnectionUnstable = _cursor.getInt(_cursorIndexOfIsLocalConnectionUnstable) != 0;
            _item.setLocalConnectionUnstable(_tmpIsLocalConnectionUnstable);
            _item.setLocalityName(_cursor.getString(_cursorIndexOfLocalityName));
          } else {
            _item = null;
          }
          // Fallback to an empty list mirrors getAllReports, so a report never carries a null step
          // list.
          ArrayList<TestStepResult> _tmpResultsCollection = _collectionNestedSteps.get(_cursor.getLong(_cursorIndexOfReportId));
          if (_tmpResultsCollection == null) {
            _tmpResultsCollection = new ArrayList<TestStepResult>();
          }
          final TestReportWithStepResults _item_1 = new TestReportWithStepResults(_item,_tmpResultsCollection);
          _result.add(_item_1);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TestReportWithStepResults> getUnsentReports() {
    // Selects every report whose flag is stored as 0; with no ORDER BY, the order of the results
    // is whatever SQLite returns.
    final String _sql = "SELECT * FROM testReport WHERE sentToCollector = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
        final int _cursorIndexOfSentToCollector = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToCollector");
        final int _cursorIndexOfIsLocalConnectionUnstable = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocalConnectionUnstable");
        final int _cursorIndexOfLocalityName = CursorUtil.getColumnIndexOrThrow(_cursor, "localityName");
        final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
        final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
        final LongSparseArray<ArrayList<TestStepResult>> _collectionNestedSteps = new LongSparseArray<ArrayList<TestStepResult>>();
        // Only unsent report ids are collected, so steps of sent reports are never loaded here.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfReportId);
          if (_collectionNestedSteps.get(_tmpKey) == null) {
            _collectionNestedSteps.put(_tmpKey, new ArrayList<TestStepResult>());
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipTestStepResultAsbrRalvaroSimetAndroidmaModelLmapReportTestStepResult(_collectionNestedSteps);
        final List<TestReportWithStepResults> _result = new ArrayList<TestReportWithStepResults>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final TestReport _item;
          if (!(_cursor.isNull(_cursorIndexOfReportId) && _cursor.isNull(_cursorIndexOfSentToCollector) && _cursor.isNull(_cursorIndexOfIsLocalConnectionUnstable) && _cursor.isNull(_cursorIndexOfLocalityName) && _cursor.isNull(_cursorIndexOfStartDate) && _cursor.isNull(_cursorIndexOfAgentId))) {
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            final Date _tmpStartDate;
            _tmpStartDate = __converters.fromTimestamp(_tmp);
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            _item = new TestReport(_tmpStartDate,_tmpAgentId);
            _item.setReportId(_cursor.getLong(_cursorIndexOfReportId));
            final boolean _tmpSentToCollector;
            _tmpSentToCollector = _cursor.getInt(_cursorIndexOfSentToCollector) != 0;
            _item.setSentToCollector(_tmpSentToCollector);
            final boolean _tmpIsLocalConnectionUnstable;
            _tmpIsLocalConnectionUnstable = _cursor.getInt(_cursorIndexOfIsLocalConnectionUnstable) != 0;
            _item.setLocalConnectionUnstable(_tmpIsLocalConnectionUnstable);
            _item.setLocalityName(_cursor.getString(_cursorIndexOfLocalityName));
          } else {
            _item = null;
          }
          // A report with no step rows keeps the empty list placed in the map during the first
          // pass.
          ArrayList<TestStepResult> _tmpResultsCollection = _collectionNestedSteps.get(_cursor.getLong(_cursorIndexOfReportId));
          if (_tmpResultsCollection == null) {
            _tmpResultsCollection = new ArrayList<TestStepResult>();
          }
          final TestReportWithStepResults _item_1 = new TestReportWithStepResults(_item,_tmpResultsCollection);
          _result.add(_item_1);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public TestReportWithStepResults getReportById(final long reportId) {
    // Looks up one report by id; when no row matches, the method returns null rather than
    // throwing.
    final String _sql = "SELECT * FROM testReport WHERE reportId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, reportId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
        final int _cursorIndexOfSentToCollector = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToCollector");
        final int _cursorIndexOfIsLocalConnectionUnstable = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocalConnectionUnstable");
        final int _cursorIndexOfLocalityName = CursorUtil.getColumnIndexOrThrow(_cursor, "localityName");
        final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
        final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
        // This map holds at most the ids of the matched rows, so the step query binds only those.
        final LongSparseArray<ArrayList<TestStepResult>> _collectionNestedSteps = new LongSparseArray<ArrayList<TestStepResult>>();
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfReportId);
          if (_collectionNestedSteps.get(_tmpKey) == null) {
            _collectionNestedSteps.put(_tmpKey, new ArrayList<TestStepResult>());
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipTestStepResultAsbrRalvaroSimetAndroidmaModelLmapReportTestStepResult(_collectionNestedSteps);
        final TestReportWithStepResults _result;
        // Only the first row is turned into a result, and any further rows are ignored.
        if(_cursor.moveToFirst()) {
          final TestReport _item;
          if (!(_cursor.isNull(_cursorIndexOfReportId) && _cursor.isNull(_cursorIndexOfSentToCollector) && _cursor.isNull(_cursorIndexOfIsLocalConnectionUnstable) && _cursor.isNull(_cursorIndexOfLocalityName) && _cursor.isNull(_cursorIndexOfStartDate) && _cursor.isNull(_cursorIndexOfAgentId))) {
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            final Date _tmpStartDate;
            _tmpStartDate = __converters.fromTimestamp(_tmp);
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            _item = new TestReport(_tmpStartDate,_tmpAgentId);
            _item.setReportId(_cursor.getLong(_cursorIndexOfReportId));
            final boolean _tmpSentToCollector;
            _tmpSentToCollector = _cursor.getInt(_cursorIndexOfSentToCollector) != 0;
            _item.setSentToCollector(_tmpSentToCollector);
            final boolean _tmpIsLocalConnectionUnstable;
            _tmpIsLocalConnectionUnstable = _cursor.getInt(_cursorIndexOfIsLocalConnectionUnstable) != 0;
            _item.setLocalConnectionUnstable(_tmpIsLocalConnectionUnstable);
            _item.setLocalityName(_cursor.getString(_cursorIndexOfLocalityName));
          } else {
            _item = null;
          }
          // The step list comes from the same map, so every step with this parent id is attached.
          ArrayList<TestStepResult> _tmpResultsCollection = _collectionNestedSteps.get(_cursor.getLong(_cursorIndexOfReportId));
          if (_tmpResultsCollection == null) {
            _tmpResultsCollection = new ArrayList<TestStepResult>();
          }
          _result = new TestReportWithStepResults(_item,_tmpResultsCollection);
        } else {
          // No matching row yields null, and the transaction still commits.
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Fills each list in _map with the step rows whose parentReportId equals its key; keys with no
   * matching steps keep their empty lists.
   */
  private void __fetchRelationshipTestStepResultAsbrRalvaroSimetAndroidmaModelLmapReportTestStepResult(
      final LongSparseArray<ArrayList<TestStepResult>> _map) {
    // With no ids, no step query is run and every list stays as it is.
    if (_map.isEmpty()) {
      return;
    }
    // too many keys for one query: fetch them in batches of MAX_BIND_PARAMETER_CNT
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Splits the keys into batches of at most MAX_BIND_PARAMETER_CNT; for example, with that
      // limit N and 2N+5 keys, it makes recursive calls of N, N and 5 keys.
      LongSparseArray<ArrayList<TestStepResult>> _tmpInnerMap = new LongSparseArray<ArrayList<TestStepResult>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The inner map holds the same list objects as _map, so steps added during a batch land in
        // the caller's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipTestStepResultAsbrRalvaroSimetAndroidmaModelLmapReportTestStepResult(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<TestStepResult>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Flushes the last partial batch; when the key count is an exact multiple of the limit, this
      // is skipped because _tmpIndex is 0.
      if (_tmpIndex > 0) {
        __fetchRelationshipTestStepResultAsbrRalvaroSimetAndroidmaModelLmapReportTestStepResult(_tmpInnerMap);
      }
      // Returns after batching so the single-query code below never sees more keys than the limit.
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `parameters`,`rowId`,`parentReportId`,`eventTimestamp`,`startTimestamp`,`endTimestamp`,`status`,`task`,`table`,`tags` FROM `TestStepResult` WHERE `parentReportId` IN (");
    final int _inputSize = _map.size();
    // Appends one placeholder per key, so the IN list and the bound arguments line up.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in map order, starting at index 1.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 for a missing column; without the key column no row can be
      // matched, so the method returns, and the finally block still closes the cursor.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "parentReportId");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfParameters = CursorUtil.getColumnIndex(_cursor, "parameters");
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndex(_cursor, "rowId");
      final int _cursorIndexOfParentReportId = CursorUtil.getColumnIndex(_cursor, "parentReportId");
      final int _cursorIndexOfEventTimestamp = CursorUtil.getColumnIndex(_cursor, "eventTimestamp");
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndex(_cursor, "startTimestamp");
      final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndex(_cursor, "endTimestamp");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndex(_cursor, "status");
      final int _cursorIndexOfTask = CursorUtil.getColumnIndex(_cursor, "task");
      final int _cursorIndexOfTable = CursorUtil.getColumnIndex(_cursor, "table");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndex(_cursor, "tags");
      while (_cursor.moveToNext()) {
        // Rows whose parent id is not in this map are skipped, which keeps each batch from
        // touching lists outside its keys.
        final ArrayList<TestStepResult> _tmpRelation = _map.get(_cursor.getLong(_itemKeyIndex));
        if (_tmpRelation != null) {
          final Date _tmpEventTimestamp;
          // A missing column yields null, and so does a stored NULL, because the converter
          // receives a null Long.
          if (_cursorIndexOfEventTimestamp == -1) {
            _tmpEventTimestamp = null;
          } else {
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfEventTimestamp)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfEventTimestamp);
            }
            _tmpEventTimestamp = __converters.fromTimestamp(_tmp);
          }
          final Date _tmpStartTimestamp;
          if (_cursorIndexOfStartTimestamp == -1) {
            _tmpStartTimestamp = null;
          } else {
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfStartTimestamp)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfStartTimestamp);
            }
            _tmpStartTimestamp = __converters.fromTimestamp(_tmp_1);
          }
          final Date _tmpEndTimestamp;
          if (_cursorIndexOfEndTimestamp == -1) {
            _tmpEndTimestamp = null;
          } else {
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfEndTimestamp)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfEndTimestamp);
            }
            _tmpEndTimestamp = __converters.fromTimestamp(_tmp_2);
          }
          final int _tmpStatus;
          if (_cursorIndexOfStatus == -1) {
            // A missing status column defaults to 0, since the field is a primitive int.
            _tmpStatus = 0;
          } else {
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
          }
          final String _tmpTask;
          if (_cursorIndexOfTask == -1) {
            _tmpTask = null;
          } else {
            _tmpTask = _cursor.getString(_cursorIndexOfTask);
          }
          final String _tmpTable;
          if (_cursorIndexOfTable == -1) {
            _tmpTable = null;
          } else {
            _tmpTable = _cursor.getString(_cursorIndexOfTable);
          }
          final List<String> _tmpTags;
          if (_cursorIndexOfTags == -1) {
            _tmpTags = null;
          } else {
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfTags);
            // The stored tag text is turned back into a list by the converter, which reverses
            // stringListToString.
            _tmpTags = __converters.restoreStringList(_tmp_3);
          }
          // Parameters, rowId and parentReportId are not constructor arguments, so each is set
          // below only when its column is present.
          final TestStepResult _item_1 = new TestStepResult(_tmpEventTimestamp,_tmpStartTimestamp,_tmpEndTimestamp,_tmpStatus,_tmpTask,_tmpTable,_tmpTags);
          if (_cursorIndexOfParameters != -1) {
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfParameters);
            _item_1.setParameters(__converters.restoreJsonObject(_tmp_4));
          }
          if (_cursorIndexOfRowId != -1) {
            final long _tmpRowId;
            _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
            _item_1.setRowId(_tmpRowId);
          }
          if (_cursorIndexOfParentReportId != -1) {
            final long _tmpParentReportId;
            _tmpParentReportId = _cursor.getLong(_cursorIndexOfParentReportId);
            _item_1.setParentReportId(_tmpParentReportId);
          }
          // Steps are appended in cursor order; the query has no ORDER BY, so the order within
          // each list is not fixed.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // The cursor is closed on every path, including the early return when the key column is
      // missing.
      _cursor.close();
    }
  }
}
