package com.example.videoplayer.database;

import android.content.Context;

import d3.i_2;

import dao.LocalFolderDao;
import dao.LocalVideoDao;
import dao.NetworkFavouritePathDao;
import dao.VideoSavedPositionDao;

import z2.f0_2;
import z2.g0_2;

public abstract class AppDatabase extends g0_2 {
    public abstract NetworkFavouritePathDao getNetworkFavouritePathDao();
    public abstract LocalFolderDao getLocalFolderDao();
    public abstract LocalVideoDao getLocalVideoDao();
    public abstract VideoSavedPositionDao getVideoSavedPositionDao();

    /**
     * volatile, so a thread that reads a non-null INSTANCE without taking the lock also sees the
     * finished object.
     */
    private static volatile AppDatabase INSTANCE=null;


    // Lazily creates the single database instance (double-checked locking).
    public static AppDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // The application context is passed in, so the shared instance keeps no
                    // reference to the caller's context.
                    INSTANCE = (AppDatabase) f0_2.a(context.getApplicationContext(),
                            AppDatabase.class, "MYPlayer_database")
                            .c()
                            .b(MIGRATION_11_12)
                            .b(MIGRATION_12_13)
                            .e()
                            .d();
                }


            }
        }

        return INSTANCE;
    }
    /**
     * These versions chain 11 to 12 to 13, and 13 is the number passed to the open callback in
     * AppDatabase_Impl.
     */
    public static final a3.a_2 MIGRATION_11_12 = new a3.a_2(11, 12) {
        @Override
        public void a(i_2 database) {
            // No statements to run for this version step.
        }
    };

    public static final a3.a_2 MIGRATION_12_13 = new a3.a_2(12, 13) {
        @Override
        public void a(i_2 database) {
            // No statements to run for this version step.
        }
    };


}
