/*
 * Holds process-wide statics: onCreate stores the application context and builds the AppManager
 * from it, and getDatabase passes that stored context to AppDatabase.getDatabase, so getDatabase
 * must not run before onCreate has set context.
 */
package com.example.videoplayer;

import android.annotation.SuppressLint;
import android.content.Context;

import com.example.videoplayer.activities.AppManager;
import com.example.videoplayer.database.AppDatabase;

public class Application extends android.app.Application {

    public static AppManager appManager;
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    public static AppDatabase database;


    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        appManager = AppManager.getInstance(context);
    }

    public static AppDatabase getDatabase() {

        database = AppDatabase.getDatabase(context);

        return database;
    }
}
