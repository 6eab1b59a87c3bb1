/*
 * Keeps a media-style notification for the current video in the foreground. Each start command
 * reads the path, title and playing flag from the intent and loads the video's thumbnail on a
 * single worker thread. It then posts back to the main thread to build the notification, with a
 * pause icon while playing and a play icon otherwise. startForeground is called with a fixed id,
 * so each command replaces the same notification. The previous, play/pause, next and close buttons
 * send broadcasts with the actions PREVIOUS, PLAY, NEXT and CLOSE; tapping the body opens
 * VideoPlayerActivity. START_STICKY asks the system to restart the service if it is killed.
 */
package com.example.videoplayer.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.example.videoplayer.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerService extends Service {

    MediaSessionCompat mediaSession;
    String filePath;
    String videoTitle;
    Boolean is_playing;
    private NotificationChannel channel;
    Prefs mPref;
    /**
     * One worker thread, so thumbnail loads from successive start commands run in order.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler; showNotification and so startForeground run through it.
     */
    Handler handler = new Handler(Looper.getMainLooper());


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mPref = new Prefs(this);

        // A failure while reading the extras falls back to an empty path and title and the play
        // icon. One such failure is a null intent when the system restarts a sticky service.
        try{
            filePath = intent.getStringExtra("file_path");
            videoTitle = intent.getStringExtra("video_title");
            // A missing is_playing extra counts as playing.
            is_playing = intent.getBooleanExtra("is_playing",true);
        }
        catch (Exception e){
            filePath = "";
            videoTitle = "";
            is_playing = false;
        }

        // Loading the thumbnail can be slow, so it runs on the worker and only the notification
        // building happens on the main thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap thumbnail = Utils.getVideoThumbnail(PlayerService.this, Uri.parse(filePath));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(is_playing){
                            showNotification(R.drawable.exo_notification_pause,thumbnail);
                        }
                        else{
                            showNotification(R.drawable.exo_notification_play,thumbnail);
                        }
                    }
                });
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After shutdown a queued thumbnail load still finishes, but no new task is accepted.
        executor.shutdown();
    }

    // Method to show the notification
    public void showNotification(int play_pause, Bitmap thumbnail) {
        // Create the notification channel for Android Oreo and above
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O onward. A channel's sound, lights and importance are fixed
        // once it first exists; later calls with the same id only update its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the one passed to the notification builder below, or the
            // notification targets a channel that does not exist.
            channel = new NotificationChannel("1234",
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH );
            // No sound, lights or vibration, so rebuilding the notification on every start command
            // stays quiet. Bubbles are turned off on Android Q and later.
            channel.setSound(null,null);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channel.setAllowBubbles(false);
            }
            notificationManager.createNotificationChannel(channel);
        }
        // Set even below Android O, where no channel is made.
        mPref.setPrefIsNotificationChannelCreated(true);
        // Create an intent that opens the activity when the notification is tapped
        Intent intent1 = new Intent(this, VideoPlayerActivity.class).setAction("open_from_notification_panel");

        // FLAG_IMMUTABLE stops whoever fires this PendingIntent from filling in or changing its
        // intent.
        PendingIntent openActivityIntent = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_IMMUTABLE);

        // These broadcasts carry an action and the app's package, so only the app receives them, and
        // no component. They all use request code 0, but their distinct actions keep the
        // PendingIntents distinct.
        Intent previousVideoIntent = new Intent().setAction("PREVIOUS").setPackage(getPackageName());
        PendingIntent previousVideoPendingIntent;
        // From Android S this branch passes FLAG_IMMUTABLE alone. Below S, FLAG_UPDATE_CURRENT is
        // added so an existing PendingIntent for the same action has its extras replaced. The
        // play, next and close intents follow the same pattern.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            previousVideoPendingIntent = PendingIntent.getBroadcast(this, 0, previousVideoIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            previousVideoPendingIntent =  PendingIntent.getBroadcast(this, 0, previousVideoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Intent playVideoIntent = new Intent().setAction("PLAY").setPackage(getPackageName());
        PendingIntent playVideoPendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            playVideoPendingIntent = PendingIntent.getBroadcast(this, 0, playVideoIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            playVideoPendingIntent =  PendingIntent.getBroadcast(this, 0, playVideoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }


        Intent nextVideoIntent = new Intent().setAction("NEXT").setPackage(getPackageName());
        PendingIntent nextVideoPendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            nextVideoPendingIntent = PendingIntent.getBroadcast(this, 0, nextVideoIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            nextVideoPendingIntent =  PendingIntent.getBroadcast(this, 0, nextVideoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Close is the fourth action, at index 3. The compact view lists only indices 0 to 2, so
        // collapsed it shows previous, play/pause and next.
        Intent closeVideoIntent = new Intent().setAction("CLOSE").setPackage(getPackageName());
        PendingIntent closeVideoPendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            closeVideoPendingIntent = PendingIntent.getBroadcast(this, 0, closeVideoIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            closeVideoPendingIntent =  PendingIntent.getBroadcast(this, 0, closeVideoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }


        // Create the notification
        Notification notification = new NotificationCompat.Builder(this, "1234")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(thumbnail)
                .setSmallIcon(R.mipmap.noti_icon)
                .setContentTitle(videoTitle)
                .addAction(R.drawable.ic_previous, "Previous", previousVideoPendingIntent)
                .addAction(play_pause, "Play/Pause", playVideoPendingIntent)
                .addAction(R.drawable.ic_next, "Next", nextVideoPendingIntent)
                .addAction(R.drawable.exo_notification_stop, "Close", closeVideoPendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(openActivityIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .setSilent(true)
                .build();



        // Display the notification
        startForeground(123, notification);
    }
}
