/*
 * Declares the Room database with its four DAO accessors and keeps one process-wide instance of
 * it. getDatabase builds that instance on the first call and returns the same object on every
 * later call, and the two Migration constants are registered with the builder there.
 */
package com.example.videoplayer.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import dao.LocalFolderDao;
import dao.LocalVideoDao;
import dao.NetworkFavouritePathDao;
import dao.VideoSavedPositionDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract NetworkFavouritePathDao getNetworkFavouritePathDao();
    public abstract LocalFolderDao getLocalFolderDao();
    public abstract LocalVideoDao getLocalVideoDao();
    public abstract VideoSavedPositionDao getVideoSavedPositionDao();

    /**
     * Volatile so that a thread seeing a non-null value in the unlocked check also sees the fully
     * built instance.
     */
    private static volatile AppDatabase INSTANCE=null;


    // Lazily creates the single database instance (double-checked locking).
    public static AppDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // Uses the application context, allows queries on the main thread, and
                    // upgrades through the two registered steps; an upgrade with no registered
                    // path drops and recreates the tables.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "MYPlayer_database")
                            .allowMainThreadQueries()
                            .addMigrations(MIGRATION_11_12)
                            .addMigrations(MIGRATION_12_13)
                            .fallbackToDestructiveMigration()
                            .build();
                }


            }
        }

        return INSTANCE;
    }
    public static final Migration MIGRATION_11_12 = new Migration(11, 12) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // No statements to run for this version step.
        }
    };

    public static final Migration MIGRATION_12_13 = new Migration(12, 13) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // No statements to run for this version step.
        }
    };


}
