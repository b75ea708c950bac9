/*
 * Defines the Room database behind the app's test reports, as a SimetDatabase subclass.
 * createOpenHelper hands Room a RoomOpenHelper whose delegate creates or drops the testReport,
 * TestStepResult and GPSPoint tables, stores the identity hash, and on open publishes the
 * connection and starts the invalidation tracker. createInvalidationTracker watches the same three
 * tables, so queries on them can be told of changes. testReportDao lazily builds one
 * TestReportDao_Impl per database instance, shared by all threads.
 */
package br.ralvaro.simet.androidma;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import br.ralvaro.simet.androidma.dao.TestReportDao;
import br.ralvaro.simet.androidma.dao.TestReportDao_Impl;

import java.util.HashMap;
import java.util.Set;

/**
 * Room database over the testReport, TestStepResult and GPSPoint tables, with the columns that
 * TestReportDao_Impl reads and writes.
 */
public final class SimetDatabase_Impl extends SimetDatabase {
  /**
   * Passed to RoomOpenHelper as both the identity hash and the legacy hash, and written into
   * room_master_table on creation; Room refuses to open an existing file whose stored hash matches
   * neither, so changing this string without recreating the database breaks opening.
   */
  private static final String IDENTITY_HASH = "simet-mobile-db-9";

  /**
   * Volatile so that the double-checked locking in testReportDao publishes a fully built DAO to
   * other threads.
   */
  private volatile TestReportDao _testReportDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 9 is the schema version RoomOpenHelper compares with the file's version; an older file goes
    // through the migrations in configuration, or through dropAllTables then createAllTables where
    // destructive migration is allowed.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `testReport` (`reportId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sentToCollector` INTEGER NOT NULL, `isLocalConnectionUnstable` INTEGER NOT NULL, `localityName` TEXT, `startDate` INTEGER, `agentId` TEXT)");
        // The column named table is an SQL keyword, so the backticks are required; parentReportId
        // has no foreign key, so deleting a testReport row leaves its step rows in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TestStepResult` (`parameters` TEXT, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parentReportId` INTEGER NOT NULL, `eventTimestamp` INTEGER, `startTimestamp` INTEGER, `endTimestamp` INTEGER, `status` INTEGER NOT NULL, `task` TEXT, `table` TEXT, `tags` TEXT)");
        // latitude and longitude are NOT NULL because GPSPoint holds them as non-null Doubles,
        // while timestamp may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GPSPoint` (`pointId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one hash row, even when createAllTables
        // runs again after dropAllTables, which leaves room_master_table in place.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `testReport`");
        _db.execSQL("DROP TABLE IF EXISTS `TestStepResult`");
        _db.execSQL("DROP TABLE IF EXISTS `GPSPoint`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker is initialised, so the tracker already has the open
        // connection to work with.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // No column check is made here, so the CREATE statements above must be kept in step with
        // the entity classes by hand.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    return configuration.sqliteOpenHelperFactory.create(
        SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name).callback(_openCallback).build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The two empty maps mean there are no shadow tables and no views; only changes to these three
    // tables reach observers.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "testReport", "TestStepResult", "GPSPoint");
  }

  @Override
  public void clearAllTables() {
    // Each DELETE runs on its own, outside any transaction; because the keys are AUTOINCREMENT,
    // ids after clearing keep counting from the highest one ever used rather than restarting at 1.
    final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    _db.execSQL("DELETE FROM `TestStepResult`");
    _db.execSQL("DELETE FROM `testReport`");
    _db.execSQL("DELETE FROM `GPSPoint`");
  }

  @Override
  public TestReportDao testReportDao() {
    // Double-checked locking: the unlocked read skips the monitor once the DAO exists, and the
    // second check inside the lock stops two threads from both building one.
    if (_testReportDao == null) {
      synchronized (this) {
        if (_testReportDao == null) {
          _testReportDao = new TestReportDao_Impl(this);
        }
      }
    }
    return _testReportDao;
  }
}
