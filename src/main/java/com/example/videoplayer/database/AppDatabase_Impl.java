/*
 * Implements the abstract AppDatabase for Room by handing out one cached instance per DAO and
 * building the open helper whose delegate creates, drops, checks and opens the four tables at
 * schema version 13. RoomDatabase calls createOpenHelper and createInvalidationTracker during
 * setup. The helper then runs createAllTables on a new file, or onPreMigrate, the migrations and
 * onValidateSchema on an upgrade, and onOpen when the file is opened. The tracker's table names,
 * the CREATE statements, the column maps in onValidateSchema and the identity hashes all describe
 * one schema and have to change together.
 */
package com.example.videoplayer.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.LocalFolderDao;
import dao.LocalFolderDao_Impl;
import dao.LocalVideoDao;
import dao.LocalVideoDao_Impl;
import dao.NetworkFavouritePathDao;
import dao.NetworkFavouritePathDao_Impl;
import dao.VideoSavedPositionDao;
import dao.VideoSavedPositionDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is filled once by its getter; volatile lets the unlocked null
   * check see an object that another thread finished building under the lock.
   */
  private volatile NetworkFavouritePathDao networkFavouritePathDao;

  private volatile VideoSavedPositionDao videoSavedPositionDao;

  private volatile LocalFolderDao localFolderDao;

  private volatile LocalVideoDao localVideoDao;

  /**
   * Double-checked lazy creation: the fast path returns the cached DAO without locking, and
   * otherwise the check repeats inside synchronized(this), so two threads racing here build only
   * one LocalFolderDao_Impl.
   */
  @Override
  public LocalFolderDao getLocalFolderDao() {
    if (localFolderDao != null) {
      return localFolderDao;
    } else {
      synchronized(this) {
        if(localFolderDao == null) {
          localFolderDao = new LocalFolderDao_Impl(this);
        }
        return localFolderDao;
      }
    }
  }

  /**
   * Same pattern as getLocalFolderDao, caching one LocalVideoDao_Impl that is bound to this
   * database.
   */
  @Override
  public LocalVideoDao getLocalVideoDao() {
    if (localVideoDao != null) {
      return localVideoDao;
    } else {
      synchronized(this) {
        if(localVideoDao == null) {
          localVideoDao = new LocalVideoDao_Impl(this);
        }
        return localVideoDao;
      }
    }
  }

  /**
   * Same pattern, caching one NetworkFavouritePathDao_Impl.
   */
  @Override
  public NetworkFavouritePathDao getNetworkFavouritePathDao() {
    if (networkFavouritePathDao != null) {
      return networkFavouritePathDao;
    } else {
      synchronized(this) {
        if(networkFavouritePathDao == null) {
          networkFavouritePathDao = new NetworkFavouritePathDao_Impl(this);
        }
        return networkFavouritePathDao;
      }
    }
  }

  /**
   * Same pattern, caching one VideoSavedPositionDao_Impl.
   */
  @Override
  public VideoSavedPositionDao getVideoSavedPositionDao() {
    if (videoSavedPositionDao != null) {
      return videoSavedPositionDao;
    } else {
      synchronized(this) {
        if(videoSavedPositionDao == null) {
          videoSavedPositionDao = new VideoSavedPositionDao_Impl(this);
        }
        return videoSavedPositionDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views. The four names below must be exactly the tables
    // created in createAllTables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker watches only the tables named here, so observers can be registered for these
    // four names only.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "network_favourite_paths","video_saved_positions","local_folder_table","local_video_table");
  }

  @Override
  public void clearAllTables() {
    // RoomDatabase requires this; it empties the four tables in one transaction.
    super.assertNotMainThread();
    // Asking for the writable database opens the file first if it is not open yet, which runs
    // create or migrate before the transaction starts.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four DELETEs share one transaction, so either every table is emptied or, if one
      // throws, none is, because endTransaction without setTransactionSuccessful rolls the
      // transaction back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `network_favourite_paths`");
      _db.execSQL("DELETE FROM `video_saved_positions`");
      _db.execSQL("DELETE FROM `local_folder_table`");
      _db.execSQL("DELETE FROM `local_video_table`");
      super.setTransactionSuccessful();
    } finally {
      // In finally so the transaction is always closed even when a DELETE throws; the checkpoint
      // and VACUUM below then run in both cases.
      super.endTransaction();
      // A full WAL checkpoint copies the deletions from the write-ahead log into the main file
      // before VACUUM; the cursor is closed at once because its result is not needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while the connection is still in
      // one, for example when clearAllTables was called from inside an outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The first hash string after this callback must equal the value createAllTables writes into
    // room_master_table. Any table change has to update the CREATE statements, the column maps in
    // onValidateSchema and these values together.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(13) {
      // Runs for a new database file: it creates each table and its unique index, then stores the
      // identity hash in room_master_table so that later opens can compare it.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Among the non-key columns only addedTime is NOT NULL; this matches the notNull flags in
        // onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `network_favourite_paths` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `displayName` TEXT, `type` TEXT, `path` TEXT, `password` TEXT, `username` TEXT, `addedTime` INTEGER NOT NULL)");
        // The unique index allows one row per path, so a second insert with the same path
        // conflicts; what happens then depends on the DAO's insert strategy.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_network_favourite_paths_path` ON `network_favourite_paths` (`path`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `video_saved_positions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoUri` TEXT, `addedTime` INTEGER NOT NULL, `position` INTEGER NOT NULL)");
        // One saved position per videoUri; a duplicate videoUri conflicts on this index.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_video_saved_positions_videoUri` ON `video_saved_positions` (`videoUri`)");
        // videoCount is the only NOT NULL column besides id; size and date are stored as TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_folder_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `folderPath` TEXT, `folderPathToShow` TEXT, `displayName` TEXT, `size` TEXT, `date` TEXT, `videoCount` INTEGER NOT NULL, `lastPlayedUri` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_folder_table_folderPath` ON `local_folder_table` (`folderPath`)");
        // duration and playedDuration are NOT NULL integers, and folderPath is a plain TEXT column
        // with no foreign key to local_folder_table, so deleting a folder row leaves its video
        // rows in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_video_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoPath` TEXT, `displayName` TEXT, `duration` INTEGER NOT NULL, `size` TEXT, `date` TEXT, `playedDuration` INTEGER NOT NULL, `folderPath` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_video_table_videoPath` ON `local_video_table` (`videoPath`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under a fixed id, overwriting any earlier hash
        // instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9aae05ac03e7899a75d450328fd47b87')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the tables from createAllTables, then calls onDestructiveMigration on mCallbacks.
        _db.execSQL("DROP TABLE IF EXISTS `network_favourite_paths`");
        _db.execSQL("DROP TABLE IF EXISTS `video_saved_positions`");
        _db.execSQL("DROP TABLE IF EXISTS `local_folder_table`");
        _db.execSQL("DROP TABLE IF EXISTS `local_video_table`");
        // mCallbacks is null-checked before each loop, so a missing callback list is skipped.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          // _size is read once, so the loop assumes mCallbacks does not change while it runs.
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      // Runs on a new file after createAllTables, forwarding onCreate to each registered callback
      // in list order.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before internalInitInvalidationTracker and the callbacks run, so both
        // can already reach the database through that field.
        AppDatabase_Impl.this.mDatabase = _db;
        // Starts invalidation tracking on this connection before any callback can run queries
        // against it.
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      // Nothing has to run after migrations here.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrations change tables; this schema's
        // CREATE statements define no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares each expected table with what the file holds, one table at a time, and returns a
      // failure for the first mismatch with both descriptions in its message; only when all four
      // match does it return success.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsNetworkFavouritePaths = new HashMap<String, TableInfo.Column>(7);
        // Column arguments start with name, affinity, notNull and primary-key position (1 for id,
        // 0 for every other column), followed by a null default; notNull must match the NOT NULL
        // in the CREATE statement.
        _columnsNetworkFavouritePaths.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsNetworkFavouritePaths.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
        _columnsNetworkFavouritePaths.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsNetworkFavouritePaths.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, 1));
        _columnsNetworkFavouritePaths.put("password", new TableInfo.Column("password", "TEXT", false, 0, null, 1));
        _columnsNetworkFavouritePaths.put("username", new TableInfo.Column("username", "TEXT", false, 0, null, 1));
        _columnsNetworkFavouritePaths.put("addedTime", new TableInfo.Column("addedTime", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNetworkFavouritePaths = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNetworkFavouritePaths = new HashSet<TableInfo.Index>(1);
        // The index name, the unique flag and the column must match the CREATE UNIQUE INDEX
        // statement in createAllTables.
        _indicesNetworkFavouritePaths.add(new TableInfo.Index("index_network_favourite_paths_path", true, Arrays.asList("path"), Arrays.asList("ASC")));
        final TableInfo _infoNetworkFavouritePaths = new TableInfo("network_favourite_paths", _columnsNetworkFavouritePaths, _foreignKeysNetworkFavouritePaths, _indicesNetworkFavouritePaths);
        // TableInfo.read describes the table as it exists in the file, so a missing column, a
        // changed type or nullability, or a missing index makes equals fail.
        final TableInfo _existingNetworkFavouritePaths = TableInfo.read(_db, "network_favourite_paths");
        if (! _infoNetworkFavouritePaths.equals(_existingNetworkFavouritePaths)) {
          // When validation fails, opening the database fails with an IllegalStateException
          // carrying this text, which names the entity class and prints the expected and the found
          // schema.
          return new RoomOpenHelper.ValidationResult(false, "network_favourite_paths(com.example.videoplayer.database.bean.NetworkFavouritePath).\n"
                  + " Expected:\n" + _infoNetworkFavouritePaths + "\n"
                  + " Found:\n" + _existingNetworkFavouritePaths);
        }
        // Expected shape of video_saved_positions: id key, nullable videoUri, NOT NULL addedTime
        // and position, plus the unique videoUri index.
        final HashMap<String, TableInfo.Column> _columnsVideoSavedPositions = new HashMap<String, TableInfo.Column>(4);
        _columnsVideoSavedPositions.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsVideoSavedPositions.put("videoUri", new TableInfo.Column("videoUri", "TEXT", false, 0, null, 1));
        _columnsVideoSavedPositions.put("addedTime", new TableInfo.Column("addedTime", "INTEGER", true, 0, null, 1));
        _columnsVideoSavedPositions.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoSavedPositions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoSavedPositions = new HashSet<TableInfo.Index>(1);
        _indicesVideoSavedPositions.add(new TableInfo.Index("index_video_saved_positions_videoUri", true, Arrays.asList("videoUri"), Arrays.asList("ASC")));
        final TableInfo _infoVideoSavedPositions = new TableInfo("video_saved_positions", _columnsVideoSavedPositions, _foreignKeysVideoSavedPositions, _indicesVideoSavedPositions);
        final TableInfo _existingVideoSavedPositions = TableInfo.read(_db, "video_saved_positions");
        if (! _infoVideoSavedPositions.equals(_existingVideoSavedPositions)) {
          return new RoomOpenHelper.ValidationResult(false, "video_saved_positions(com.example.videoplayer.database.bean.VideoSavedPosition).\n"
                  + " Expected:\n" + _infoVideoSavedPositions + "\n"
                  + " Found:\n" + _existingVideoSavedPositions);
        }
        // Expected shape of local_folder_table: eight columns, with only id and videoCount NOT
        // NULL, plus the unique folderPath index.
        final HashMap<String, TableInfo.Column> _columnsLocalFolderTable = new HashMap<String, TableInfo.Column>(8);
        _columnsLocalFolderTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsLocalFolderTable.put("folderPath", new TableInfo.Column("folderPath", "TEXT", false, 0, null, 1));
        _columnsLocalFolderTable.put("folderPathToShow", new TableInfo.Column("folderPathToShow", "TEXT", false, 0, null, 1));
        _columnsLocalFolderTable.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
        _columnsLocalFolderTable.put("size", new TableInfo.Column("size", "TEXT", false, 0, null, 1));
        _columnsLocalFolderTable.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, 1));
        _columnsLocalFolderTable.put("videoCount", new TableInfo.Column("videoCount", "INTEGER", true, 0, null, 1));
        _columnsLocalFolderTable.put("lastPlayedUri", new TableInfo.Column("lastPlayedUri", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalFolderTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalFolderTable = new HashSet<TableInfo.Index>(1);
        _indicesLocalFolderTable.add(new TableInfo.Index("index_local_folder_table_folderPath", true, Arrays.asList("folderPath"), Arrays.asList("ASC")));
        final TableInfo _infoLocalFolderTable = new TableInfo("local_folder_table", _columnsLocalFolderTable, _foreignKeysLocalFolderTable, _indicesLocalFolderTable);
        final TableInfo _existingLocalFolderTable = TableInfo.read(_db, "local_folder_table");
        if (! _infoLocalFolderTable.equals(_existingLocalFolderTable)) {
          return new RoomOpenHelper.ValidationResult(false, "local_folder_table(com.example.videoplayer.database.bean.LocalFolder).\n"
                  + " Expected:\n" + _infoLocalFolderTable + "\n"
                  + " Found:\n" + _existingLocalFolderTable);
        }
        // Expected shape of local_video_table: eight columns, with id, duration and playedDuration
        // NOT NULL, plus the unique videoPath index.
        final HashMap<String, TableInfo.Column> _columnsLocalVideoTable = new HashMap<String, TableInfo.Column>(8);
        _columnsLocalVideoTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsLocalVideoTable.put("videoPath", new TableInfo.Column("videoPath", "TEXT", false, 0, null, 1));
        _columnsLocalVideoTable.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
        _columnsLocalVideoTable.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsLocalVideoTable.put("size", new TableInfo.Column("size", "TEXT", false, 0, null, 1));
        _columnsLocalVideoTable.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, 1));
        _columnsLocalVideoTable.put("playedDuration", new TableInfo.Column("playedDuration", "INTEGER", true, 0, null, 1));
        _columnsLocalVideoTable.put("folderPath", new TableInfo.Column("folderPath", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalVideoTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalVideoTable = new HashSet<TableInfo.Index>(1);
        _indicesLocalVideoTable.add(new TableInfo.Index("index_local_video_table_videoPath", true, Arrays.asList("videoPath"), Arrays.asList("ASC")));
        final TableInfo _infoLocalVideoTable = new TableInfo("local_video_table", _columnsLocalVideoTable, _foreignKeysLocalVideoTable, _indicesLocalVideoTable);
        final TableInfo _existingLocalVideoTable = TableInfo.read(_db, "local_video_table");
        if (! _infoLocalVideoTable.equals(_existingLocalVideoTable)) {
          return new RoomOpenHelper.ValidationResult(false, "local_video_table(com.example.videoplayer.database.bean.LocalVideo).\n"
                  + " Expected:\n" + _infoLocalVideoTable + "\n"
                  + " Found:\n" + _existingLocalVideoTable);
        }
        // Reached only when all four tables equal their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9aae05ac03e7899a75d450328fd47b87", "1e67fa8ccbd4bae9ed994941bd9bdc9f");
    // Takes the file name from the DatabaseConfiguration and wires in the delegate above, so the
    // resulting helper calls it on create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder's configuration, so a custom SupportSQLiteOpenHelper
    // factory set there is used in place of the default one.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations exist, so upgrades rely on the migrations added in
    // AppDatabase.getDatabase or on the destructive fallback.
    return new ArrayList<Migration>();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because no auto-migration needs a spec class.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports, so Room can
    // check that every required type converter was supplied to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NetworkFavouritePathDao.class, NetworkFavouritePathDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VideoSavedPositionDao.class, VideoSavedPositionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocalFolderDao.class, LocalFolderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocalVideoDao.class, LocalVideoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
