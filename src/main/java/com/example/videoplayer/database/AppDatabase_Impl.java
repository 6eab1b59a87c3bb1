package com.example.videoplayer.database;

import d3.i_2;
import d3.j_2;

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

import z2.g0_2;
import z2.i0_2;

/**
 * Concrete database for the four tables; each DAO getter builds at most one DAO instance per
 * database.
 */
public final class AppDatabase_Impl extends AppDatabase {
  private volatile NetworkFavouritePathDao networkFavouritePathDao;

  private volatile VideoSavedPositionDao videoSavedPositionDao;

  private volatile LocalFolderDao localFolderDao;

  private volatile LocalVideoDao localVideoDao;

  @Override
  public LocalFolderDao getLocalFolderDao() {
    // Double-checked creation: once set, the volatile field is returned without locking. The
    // second check under the lock stops two threads from each building a DAO.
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

  @Override
  public LocalVideoDao getLocalVideoDao() {
    // Same double-checked creation as getLocalFolderDao.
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

  @Override
  public NetworkFavouritePathDao getNetworkFavouritePathDao() {
    // Same double-checked creation as getLocalFolderDao.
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

  @Override
  public VideoSavedPositionDao getVideoSavedPositionDao() {
    // Same double-checked creation as getLocalFolderDao.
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
  protected androidx.room.c_2 g() {
    // There are no shadow tables and no views. The four names below must be exactly the tables
    // created in a.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new androidx.room.c_2(this, _shadowTablesMap, _viewTables, "network_favourite_paths","video_saved_positions","local_folder_table","local_video_table");
  }

  @Override
  protected j_2 h(z2.f_2 configuration) {
    // The first hash string after this callback must equal the value a writes into
    // room_master_table. Any table change has to update the CREATE statements, the column maps in
    // g and these values together.
    final i0_2 _openCallback = new i0_2(configuration, new i0_2.b_2(13) {
      @Override
      public void a(i_2 _db) {
        // Every table gets a unique index on its path or URI column, so inserting a duplicate
        // non-null value fails. SQLite does not count NULLs as duplicates, so several rows with a
        // null path are allowed.
        _db.s("CREATE TABLE IF NOT EXISTS `network_favourite_paths` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `displayName` TEXT, `type` TEXT, `path` TEXT, `password` TEXT, `username` TEXT, `addedTime` INTEGER NOT NULL)");
        _db.s("CREATE UNIQUE INDEX IF NOT EXISTS `index_network_favourite_paths_path` ON `network_favourite_paths` (`path`)");
        _db.s("CREATE TABLE IF NOT EXISTS `video_saved_positions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoUri` TEXT, `addedTime` INTEGER NOT NULL, `position` INTEGER NOT NULL)");
        _db.s("CREATE UNIQUE INDEX IF NOT EXISTS `index_video_saved_positions_videoUri` ON `video_saved_positions` (`videoUri`)");
        _db.s("CREATE TABLE IF NOT EXISTS `local_folder_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `folderPath` TEXT, `folderPathToShow` TEXT, `displayName` TEXT, `size` TEXT, `date` TEXT, `videoCount` INTEGER NOT NULL, `lastPlayedUri` TEXT)");
        _db.s("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_folder_table_folderPath` ON `local_folder_table` (`folderPath`)");
        _db.s("CREATE TABLE IF NOT EXISTS `local_video_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoPath` TEXT, `displayName` TEXT, `duration` INTEGER NOT NULL, `size` TEXT, `date` TEXT, `playedDuration` INTEGER NOT NULL, `folderPath` TEXT)");
        _db.s("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_video_table_videoPath` ON `local_video_table` (`videoPath`)");
        _db.s("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps this table at one row no matter how often it runs.
        _db.s("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9aae05ac03e7899a75d450328fd47b87')");
      }

      @Override
      public void b(i_2 _db) {
        // Drops every table a creates, then calls b on each callback in h.
        _db.s("DROP TABLE IF EXISTS `network_favourite_paths`");
        _db.s("DROP TABLE IF EXISTS `video_saved_positions`");
        _db.s("DROP TABLE IF EXISTS `local_folder_table`");
        _db.s("DROP TABLE IF EXISTS `local_video_table`");
        // h is null-checked before each loop, so a missing callback list is skipped.
        if (AppDatabase_Impl.this.h != null) {
          // _size is read once, so the loop assumes h does not change while it runs.
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((g0_2.b_2) AppDatabase_Impl.this.h.get(_i)).b(_db);
          }
        }
      }

      @Override
      public void c(i_2 _db) {
        if (AppDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((g0_2.b_2) AppDatabase_Impl.this.h.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(i_2 _db) {
        // a is assigned before u and the callbacks run, so both can already reach the database
        // through that field.
        AppDatabase_Impl.this.a = _db;
        AppDatabase_Impl.this.u(_db);
        if (AppDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((g0_2.b_2) AppDatabase_Impl.this.h.get(_i)).c(_db);
          }
        }
      }

      @Override
      public void e(i_2 _db) {
      }

      @Override
      public void f(i_2 _db) {
        b3.b_2.a(_db);
      }

      @Override
      public i0_2.c_2 g(i_2 _db) {
        // Builds the expected shape of each table and compares it with what is on disk. The first
        // mismatch returns false with both descriptions, and later tables are not checked. Each
        // initial capacity equals that table's column count, here 7.
        final HashMap<String, b3.e_2.a_2> _columnsNetworkFavouritePaths = new HashMap<String, b3.e_2.a_2>(7);
        // The third argument is true exactly where the CREATE statement says NOT NULL. The fourth
        // is 1 only for the primary key id. For example, addedTime gives true, 0 and displayName
        // gives false, 0.
        _columnsNetworkFavouritePaths.put("id", new b3.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsNetworkFavouritePaths.put("displayName", new b3.e_2.a_2("displayName", "TEXT", false, 0, null, 1));
        _columnsNetworkFavouritePaths.put("type", new b3.e_2.a_2("type", "TEXT", false, 0, null, 1));
        _columnsNetworkFavouritePaths.put("path", new b3.e_2.a_2("path", "TEXT", false, 0, null, 1));
        _columnsNetworkFavouritePaths.put("password", new b3.e_2.a_2("password", "TEXT", false, 0, null, 1));
        _columnsNetworkFavouritePaths.put("username", new b3.e_2.a_2("username", "TEXT", false, 0, null, 1));
        _columnsNetworkFavouritePaths.put("addedTime", new b3.e_2.a_2("addedTime", "INTEGER", true, 0, null, 1));
        final HashSet<b3.e_2.c_2> _foreignKeysNetworkFavouritePaths = new HashSet<b3.e_2.c_2>(0);
        final HashSet<b3.e_2.e_3> _indicesNetworkFavouritePaths = new HashSet<b3.e_2.e_3>(1);
        // The index name, the unique flag and the column must match the CREATE UNIQUE INDEX
        // statement in a.
        _indicesNetworkFavouritePaths.add(new b3.e_2.e_3("index_network_favourite_paths_path", true, Arrays.asList("path"), Arrays.asList("ASC")));
        final b3.e_2 _infoNetworkFavouritePaths = new b3.e_2("network_favourite_paths", _columnsNetworkFavouritePaths, _foreignKeysNetworkFavouritePaths, _indicesNetworkFavouritePaths);
        final b3.e_2 _existingNetworkFavouritePaths = b3.e_2.a(_db, "network_favourite_paths");
        // equals compares the whole description, so one changed column type, nullability or index
        // makes this fail.
        if (! _infoNetworkFavouritePaths.equals(_existingNetworkFavouritePaths)) {
          return new i0_2.c_2(false, "network_favourite_paths(com.example.videoplayer.database.bean.NetworkFavouritePath).\n"
                  + " Expected:\n" + _infoNetworkFavouritePaths + "\n"
                  + " Found:\n" + _existingNetworkFavouritePaths);
        }
        final HashMap<String, b3.e_2.a_2> _columnsVideoSavedPositions = new HashMap<String, b3.e_2.a_2>(4);
        _columnsVideoSavedPositions.put("id", new b3.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsVideoSavedPositions.put("videoUri", new b3.e_2.a_2("videoUri", "TEXT", false, 0, null, 1));
        _columnsVideoSavedPositions.put("addedTime", new b3.e_2.a_2("addedTime", "INTEGER", true, 0, null, 1));
        _columnsVideoSavedPositions.put("position", new b3.e_2.a_2("position", "INTEGER", true, 0, null, 1));
        final HashSet<b3.e_2.c_2> _foreignKeysVideoSavedPositions = new HashSet<b3.e_2.c_2>(0);
        final HashSet<b3.e_2.e_3> _indicesVideoSavedPositions = new HashSet<b3.e_2.e_3>(1);
        _indicesVideoSavedPositions.add(new b3.e_2.e_3("index_video_saved_positions_videoUri", true, Arrays.asList("videoUri"), Arrays.asList("ASC")));
        final b3.e_2 _infoVideoSavedPositions = new b3.e_2("video_saved_positions", _columnsVideoSavedPositions, _foreignKeysVideoSavedPositions, _indicesVideoSavedPositions);
        final b3.e_2 _existingVideoSavedPositions = b3.e_2.a(_db, "video_saved_positions");
        if (! _infoVideoSavedPositions.equals(_existingVideoSavedPositions)) {
          return new i0_2.c_2(false, "video_saved_positions(com.example.videoplayer.database.bean.VideoSavedPosition).\n"
                  + " Expected:\n" + _infoVideoSavedPositions + "\n"
                  + " Found:\n" + _existingVideoSavedPositions);
        }
        final HashMap<String, b3.e_2.a_2> _columnsLocalFolderTable = new HashMap<String, b3.e_2.a_2>(8);
        _columnsLocalFolderTable.put("id", new b3.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsLocalFolderTable.put("folderPath", new b3.e_2.a_2("folderPath", "TEXT", false, 0, null, 1));
        _columnsLocalFolderTable.put("folderPathToShow", new b3.e_2.a_2("folderPathToShow", "TEXT", false, 0, null, 1));
        _columnsLocalFolderTable.put("displayName", new b3.e_2.a_2("displayName", "TEXT", false, 0, null, 1));
        _columnsLocalFolderTable.put("size", new b3.e_2.a_2("size", "TEXT", false, 0, null, 1));
        _columnsLocalFolderTable.put("date", new b3.e_2.a_2("date", "TEXT", false, 0, null, 1));
        _columnsLocalFolderTable.put("videoCount", new b3.e_2.a_2("videoCount", "INTEGER", true, 0, null, 1));
        _columnsLocalFolderTable.put("lastPlayedUri", new b3.e_2.a_2("lastPlayedUri", "TEXT", false, 0, null, 1));
        final HashSet<b3.e_2.c_2> _foreignKeysLocalFolderTable = new HashSet<b3.e_2.c_2>(0);
        final HashSet<b3.e_2.e_3> _indicesLocalFolderTable = new HashSet<b3.e_2.e_3>(1);
        _indicesLocalFolderTable.add(new b3.e_2.e_3("index_local_folder_table_folderPath", true, Arrays.asList("folderPath"), Arrays.asList("ASC")));
        final b3.e_2 _infoLocalFolderTable = new b3.e_2("local_folder_table", _columnsLocalFolderTable, _foreignKeysLocalFolderTable, _indicesLocalFolderTable);
        final b3.e_2 _existingLocalFolderTable = b3.e_2.a(_db, "local_folder_table");
        if (! _infoLocalFolderTable.equals(_existingLocalFolderTable)) {
          return new i0_2.c_2(false, "local_folder_table(com.example.videoplayer.database.bean.LocalFolder).\n"
                  + " Expected:\n" + _infoLocalFolderTable + "\n"
                  + " Found:\n" + _existingLocalFolderTable);
        }
        final HashMap<String, b3.e_2.a_2> _columnsLocalVideoTable = new HashMap<String, b3.e_2.a_2>(8);
        _columnsLocalVideoTable.put("id", new b3.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsLocalVideoTable.put("videoPath", new b3.e_2.a_2("videoPath", "TEXT", false, 0, null, 1));
        _columnsLocalVideoTable.put("displayName", new b3.e_2.a_2("displayName", "TEXT", false, 0, null, 1));
        _columnsLocalVideoTable.put("duration", new b3.e_2.a_2("duration", "INTEGER", true, 0, null, 1));
        _columnsLocalVideoTable.put("size", new b3.e_2.a_2("size", "TEXT", false, 0, null, 1));
        _columnsLocalVideoTable.put("date", new b3.e_2.a_2("date", "TEXT", false, 0, null, 1));
        _columnsLocalVideoTable.put("playedDuration", new b3.e_2.a_2("playedDuration", "INTEGER", true, 0, null, 1));
        _columnsLocalVideoTable.put("folderPath", new b3.e_2.a_2("folderPath", "TEXT", false, 0, null, 1));
        final HashSet<b3.e_2.c_2> _foreignKeysLocalVideoTable = new HashSet<b3.e_2.c_2>(0);
        final HashSet<b3.e_2.e_3> _indicesLocalVideoTable = new HashSet<b3.e_2.e_3>(1);
        _indicesLocalVideoTable.add(new b3.e_2.e_3("index_local_video_table_videoPath", true, Arrays.asList("videoPath"), Arrays.asList("ASC")));
        final b3.e_2 _infoLocalVideoTable = new b3.e_2("local_video_table", _columnsLocalVideoTable, _foreignKeysLocalVideoTable, _indicesLocalVideoTable);
        final b3.e_2 _existingLocalVideoTable = b3.e_2.a(_db, "local_video_table");
        if (! _infoLocalVideoTable.equals(_existingLocalVideoTable)) {
          return new i0_2.c_2(false, "local_video_table(com.example.videoplayer.database.bean.LocalVideo).\n"
                  + " Expected:\n" + _infoLocalVideoTable + "\n"
                  + " Found:\n" + _existingLocalVideoTable);
        }
        // Reached only when all four tables match.
        return new i0_2.c_2(true, null);
      }
    }, "9aae05ac03e7899a75d450328fd47b87", "1e67fa8ccbd4bae9ed994941bd9bdc9f");
    final j_2.b_2 _sqliteConfig = j_2.b_2.a(configuration.a)
        .c(configuration.b)
        .b(_openCallback)
        .a();
    final j_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<a3.a_2> j(
      Map<Class<Object>, Object> autoMigrationSpecsMap) {
    // Always returns a new empty list and ignores the map.
    return new ArrayList<a3.a_2>();
  }

  @Override
  public Set<Class<Object>> o() {
    // Always returns a new empty set.
    return new HashSet<Class<Object>>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    // Each DAO interface maps to the converter list its implementation reports, so a new DAO needs
    // an entry here.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NetworkFavouritePathDao.class, NetworkFavouritePathDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VideoSavedPositionDao.class, VideoSavedPositionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocalFolderDao.class, LocalFolderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocalVideoDao.class, LocalVideoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
