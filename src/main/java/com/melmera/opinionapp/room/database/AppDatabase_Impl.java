/*
 * Concrete Room database for two billing tables, each keyed by a text column and holding a JSON
 * string. createOpenHelper builds a RoomOpenHelper delegate at schema version 1 that creates or
 * drops the tables and records the identity hash, then asks the configuration's factory for the
 * SQLite helper. createInvalidationTracker registers both table names so Room can notify observers
 * of changes. clearAllTables empties both tables in one transaction, then checkpoints the
 * write-ahead log and vacuums.
 */
package com.melmera.opinionapp.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is the schema version, and the same hash string is passed as both the current and
    // the legacy identity hash that room_master_table is checked against when an existing file
    // opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `billing_sku_details` (`sku` TEXT NOT NULL, `originalJson` TEXT, PRIMARY KEY(`sku`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `billing_purchase_details` (`purchaseToken` TEXT NOT NULL, `originalJson` TEXT, PRIMARY KEY(`purchaseToken`))");
        // room_master_table holds a single row keyed by id 42; INSERT OR REPLACE rewrites that row
        // instead of adding a second one when the tables are recreated.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3f1c2b0e9d8a7c6b5a4f3e2d1c0b9a88')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two billing tables are dropped; room_master_table stays for createAllTables to
        // overwrite.
        _db.execSQL("DROP TABLE IF EXISTS `billing_sku_details`");
        _db.execSQL("DROP TABLE IF EXISTS `billing_purchase_details`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open handle in RoomDatabase before invalidation tracking starts and
        // registered callbacks run, so both see the live database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Performs no schema check after a migration.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
      }
    }, "3f1c2b0e9d8a7c6b5a4f3e2d1c0b9a88", "3f1c2b0e9d8a7c6b5a4f3e2d1c0b9a88");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configuration's factory picks the SQLite implementation, while the callback above drives
    // create and open.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: no FTS shadow tables and no views depend on the tracked tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "billing_sku_details","billing_purchase_details");
  }

  @Override
  public void clearAllTables() {
    // Must run off the main thread; assertNotMainThread throws otherwise.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `billing_sku_details`");
      _db.execSQL("DELETE FROM `billing_purchase_details`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs whether or not the deletes committed: a full WAL checkpoint flushes the log, and
      // VACUUM runs only when no outer transaction is open, since SQLite rejects VACUUM inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
