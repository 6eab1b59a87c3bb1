/*
 * Opens the app's Room database through Application.getDatabase() under Robolectric and checks its
 * file, its schema version 13 and its unique indexes. It also checks that a row survives closing
 * and reopening, and that a hand-built version 11 file is upgraded in place. forgetOpenDatabase
 * runs around every test and between the two opens, so each getDatabase() call builds a fresh
 * instance against the current file instead of reusing the static one.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.example.videoplayer.database.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 7: the app's Room database, opened as Application.getDatabase() opens it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The identity hash expected in room_master_table once Room has opened and upgraded the
     * version 11 file.
     */
    private static final String HASH = "9aae05ac03e7899a75d450328fd47b87";
    /** Each table with its unique index, as AppDatabase_Impl creates them. */
    private static final List<String> TABLES_AND_INDEXES = Arrays.asList(
            "local_folder_table index_local_folder_table_folderPath",
            "local_video_table index_local_video_table_videoPath",
            "network_favourite_paths index_network_favourite_paths_path",
            "video_saved_positions index_video_saved_positions_videoUri");

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /**
     * Annotated for both before and after, so no instance opened by one test leaks into the next.
     */
    @Before
    @After
    public void forgetOpenDatabase() throws Exception {
        // AppDatabase keeps its instance in a static field, which outlives a test's data directory.
        Field instance = AppDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        AppDatabase open = (AppDatabase) instance.get(null);
        if (open != null) {
            // Closed before the field is cleared, so the dropped instance does not keep the file
            // open.
            open.close();
        }
        // The field is static, so the receiver is null; the next getDatabase() call must then
        // build a new instance.
        instance.set(null, null);
    }

    @Test
    public void getDatabase_opensMyPlayerDatabaseWithFourTablesAndUniqueIndexes_reopenValidates() throws Exception {
        AppDatabase database = Application.getDatabase();
        // Room opens the file lazily; asking for the writable database is what creates it here.
        SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
        assertEquals(app.getDatabasePath("MYPlayer_database").getPath(), db.getPath());
        assertEquals(13, db.getVersion());
        // Compared as lists: uniqueIndexes returns table names in alphabetical order, which
        // matches the constant, and any extra unique index would fail the assertion.
        assertEquals(TABLES_AND_INDEXES, uniqueIndexes(db));
        // A row to look for after reopening: position 5000 for /v/a.mp4.
        db.execSQL("INSERT INTO video_saved_positions (videoUri, addedTime, position) VALUES (?, ?, ?)", new Object[]{"/v/a.mp4", 1L, 5000L});

        // Closes and drops the first instance, so the reopen goes through Room's open path again.
        forgetOpenDatabase();
        AppDatabase reopened = Application.getDatabase();
        assertNotSame(database, reopened);
        SupportSQLiteDatabase again = reopened.getOpenHelper().getWritableDatabase();
        assertEquals(5000L, longOf(again, "SELECT position FROM video_saved_positions WHERE videoUri = ?", "/v/a.mp4"));
    }

    @Test
    public void versionElevenFile_opensThroughTheTwoMigrations() throws Exception {
        // The migrations 11->12->13 change no table, so a version 11 file has the tables of 13, and Room's
        // identity row of its own version.
        File file = app.getDatabasePath("MYPlayer_database");
        // The databases directory may not exist before anything has been opened.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `network_favourite_paths` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `displayName` TEXT, `type` TEXT, `path` TEXT, `password` TEXT, `username` TEXT, `addedTime` INTEGER NOT NULL)");
        old.execSQL("CREATE UNIQUE INDEX `index_network_favourite_paths_path` ON `network_favourite_paths` (`path`)");
        old.execSQL("CREATE TABLE `video_saved_positions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoUri` TEXT, `addedTime` INTEGER NOT NULL, `position` INTEGER NOT NULL)");
        old.execSQL("CREATE UNIQUE INDEX `index_video_saved_positions_videoUri` ON `video_saved_positions` (`videoUri`)");
        old.execSQL("CREATE TABLE `local_folder_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `folderPath` TEXT, `folderPathToShow` TEXT, `displayName` TEXT, `size` TEXT, `date` TEXT, `videoCount` INTEGER NOT NULL, `lastPlayedUri` TEXT)");
        old.execSQL("CREATE UNIQUE INDEX `index_local_folder_table_folderPath` ON `local_folder_table` (`folderPath`)");
        old.execSQL("CREATE TABLE `local_video_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoPath` TEXT, `displayName` TEXT, `duration` INTEGER NOT NULL, `size` TEXT, `date` TEXT, `playedDuration` INTEGER NOT NULL, `folderPath` TEXT)");
        old.execSQL("CREATE UNIQUE INDEX `index_local_video_table_videoPath` ON `local_video_table` (`videoPath`)");
        // Room keeps its identity hash under row id 42; this row holds a value different from
        // HASH, so the last assertion shows that Room rewrote it.
        old.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        old.execSQL("INSERT INTO room_master_table (id, identity_hash) VALUES (?, ?)", new Object[]{42, "hash-of-version-11"});
        // videoCount 3 is the marker checked after the upgrade.
        old.execSQL("INSERT INTO local_folder_table (folderPath, videoCount) VALUES (?, ?)", new Object[]{"/storage/emulated/0/Movies", 3});
        // Version 11 makes Room run the 11 to 12 and 12 to 13 migrations on open.
        old.setVersion(11);
        old.close();

        SupportSQLiteDatabase db = Application.getDatabase().getOpenHelper().getWritableDatabase();
        assertEquals(13, db.getVersion());
        // Migrated, not rebuilt: the fallback to destructive migration would have dropped the row.
        assertEquals(3L, longOf(db, "SELECT videoCount FROM local_folder_table WHERE folderPath = ?", "/storage/emulated/0/Movies"));
        try (Cursor hash = db.query("SELECT identity_hash FROM room_master_table WHERE id = ?", new Object[]{42})) {
            hash.moveToFirst();
            assertEquals(HASH, hash.getString(0));
        }
    }

    /** "table index" for every index of the tables that is a UNIQUE one, by table. */
    private static List<String> uniqueIndexes(SupportSQLiteDatabase db) {
        List<String> found = new ArrayList<>();
        // Indexes that SQLite creates on its own for UNIQUE constraints have no sql text, so only
        // explicit CREATE UNIQUE INDEX statements match; ordering by tbl_name alone leaves two
        // indexes of one table in no fixed order.
        try (Cursor rows = db.query("SELECT tbl_name, name FROM sqlite_master WHERE type = ? AND sql LIKE ? ORDER BY tbl_name",
                new Object[]{"index", "CREATE UNIQUE INDEX%"})) {
            while (rows.moveToNext()) {
                found.add(rows.getString(0) + " " + rows.getString(1));
            }
        }
        return found;
    }

    private static long longOf(SupportSQLiteDatabase db, String sql, String arg) {
        // Reads column 0 of the first row, so the query must return at least one row.
        try (Cursor row = db.query(sql, new Object[]{arg})) {
            row.moveToFirst();
            return row.getLong(0);
        }
    }
}
