/*
 * Drives the player screen through the app's own screens, from the folder tab to a folder to a
 * video, on three copies of one generated MP4. It then checks the playing item, the tracks and
 * duration ExoPlayer reads, the saved resume points, the playlist dialog, the controller,
 * notification actions, gestures and saved settings. The setup makes the sample once and writes a
 * fresh Movies folder for each test. `openFromFolder` records the file list screen and the player
 * intent in fields, which later steps reuse to return a result or to open a second player screen.
 * `waitFor` turns the main looper while background threads load files.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.activities.MainActivity;
import com.example.videoplayer.activities.PlayerService;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.VideoFilesActivity;
import com.example.videoplayer.activities.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The player screen (issue 6), reached through the app's own screens, on real MP4 files made with
 * Debian's ffmpeg (320x240 H.264 + AAC, 3 s). Nothing decodes under Robolectric, so ExoPlayer is
 * judged by what it reads from the files (tracks, duration, ready state) and by what the screen
 * saves.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Generated once and then reused by every later test while this static lives, so ffmpeg runs
     * only on the first setup.
     */
    private static File sample;
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;
    /**
     * Set by `openFromFolder`; tests use it to hand the player's result back to the list and to
     * click its resume FAB.
     */
    private VideoFilesActivity files;
    /**
     * The intent the file list started, kept so a test can open a second player screen on the same
     * video.
     */
    private Intent playIntent;

    @Before
    public void videoFolder() throws Exception {
        // A null sample means no test has run yet in this class, so the file must be made now.
        if (sample == null) {
            File f = File.createTempFile("sample", ".mp4");
            f.deleteOnExit();
            // A 320x240, 10 fps test pattern plus a sine tone, both 3 s long, muxed by ffmpeg into
            // the temporary file; `-shortest` ends the output with the shorter input.
            Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                    "testsrc=duration=3:size=320x240:rate=10", "-f", "lavfi", "-i", "sine=duration=3", "-shortest",
                    f.getAbsolutePath()).inheritIO().start();
            // A nonzero exit code fails the setup, so ffmpeg must be installed and on the path.
            assertEquals(0, p.waitFor());
            sample = f;
        }
        dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        // `mkdirs` returns false if the folder already exists, so each test must start on fresh
        // emulated storage.
        assertTrue(dir.mkdirs());
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            // Three identical copies; their names give the folder's playlist order a.mp4, b.mp4,
            // c.mp4 (indexes 0, 1, 2).
            Files.copy(sample.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The folder list scans the custom folders, by default /storage/emulated/0: here the
        // emulated storage is Robolectric's.
        new Prefs(app).updateCustomFolder(new ArrayList<>(Arrays.asList(Environment.getExternalStorageDirectory().getAbsolutePath())));
    }

    /** Job 1: folder tab, folder, video: the folder is the playlist; leaving saves where to resume. */
    @Test
    public void tapVideoInFolderPlaysItAndLeavingSavesTheResumePoint() throws Exception {
        // Index 1 opens b.mp4, the middle item, so the playlist has one item on each side.
        ActivityController<VideoPlayerActivity> pc = openFromFolder(1);
        assertEquals("open_from_folder", playIntent.getAction());
        Player player = player(pc);
        assertEquals(Uri.fromFile(new File(dir, "b.mp4")), player.getCurrentMediaItem().localConfiguration.uri);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        Format video = videoFormat(player);
        assertEquals(320, video.width);
        assertEquals(240, video.height);
        // The generated clip lasts 3 s; a tolerance of 100 ms allows for how the container rounds
        // the duration.
        assertEquals(3000, player.getDuration(), 100);
        RecyclerView playlist = openPlaylist(pc.get());
        assertEquals(3, playlist.getAdapter().getItemCount());
        assertEquals("a.mp4", rowText(playlist, 0, R.id.player_playlist_video_name));
        assertEquals("c.mp4", rowText(playlist, 2, R.id.player_playlist_video_name));
        // The dialog is closed before playback runs on, so the later pause acts on the plain
        // player screen.
        pc.get().playlistAlertDialog.dismiss();

        // One emulated second of main-looper time lets playback advance, so the check below
        // expects more than 500 ms.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long position = player.getCurrentPosition();
        assertTrue(position > 500);
        // Pausing the screen is what stores the position and folder data checked below.
        pc.pause();
        String b = new File(dir, "b.mp4").getAbsolutePath();
        Prefs prefs = new Prefs(app);
        // Pausing lets the playback thread report its own, slightly later position.
        assertEquals(position, prefs.getPosition(Uri.parse(b)), 300);
        assertEquals(b, prefs.getLastVideoUriInFolder(dir.getAbsolutePath()));
        // The folder's stored list index is 1, the position b was opened from.
        assertEquals(1, prefs.getLastVideoPositionInFolder(dir.getAbsolutePath()));
        assertEquals(b, prefs.lastVideoURIGlobal);
        // `saved` is read after destroy, so it holds whatever the last save wrote while the screen
        // was torn down.
        pc.stop().destroy();
        long saved = new Prefs(app).getPosition(Uri.parse(b));

        // Back in the list, b's progress bar shows the saved position.
        shadowOf(files).receiveResult(playIntent, Activity.RESULT_CANCELED, null);
        RecyclerView videos = files.findViewById(R.id.videos_rv);
        // Row 1 is b.mp4; the check holds only once its progress bar equals the stored position
        // exactly.
        waitFor(() -> ((ProgressBar) videos.getChildAt(1).findViewById(R.id.files_progressBar)).getProgress() == saved);

        // The resume FAB opens b again, at the saved position.
        files.findViewById(R.id.fab_in_file).performClick();
        Intent again = shadowOf(files).getNextStartedActivity();
        assertEquals(Uri.parse(b), again.getData());
        // A new player screen is built from the intent the FAB started, in the same way the first
        // one was.
        Player player2 = player(Robolectric.buildActivity(VideoPlayerActivity.class, again).setup());
        assertResumedAt(saved, player2);
        waitFor(() -> player2.getPlaybackState() == Player.STATE_READY);
    }

    /** Job 2: a tap in the playlist dialog saves the current video and plays the tapped one. */
    @Test
    public void playlistDialogTapSavesCurrentAndSwitches() throws Exception {
        ActivityController<VideoPlayerActivity> pc = openFromFolder(1);
        Player player = player(pc);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // One emulated second of playback, so the position saved below is not zero.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Paused, the position stands still while the tap runs (ExoPlayer's playback thread moves
        // the clock on).
        player.pause();
        RecyclerView playlist = openPlaylist(pc.get());
        long position = player.getCurrentPosition();
        // Row 2 is c.mp4; the tap must close the dialog, save b's position and switch the player
        // to c.
        playlist.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(pc.get().playlistAlertDialog.isShowing());
        // Exact equality holds only because the player is paused, so b's position cannot move
        // between the read and the tap.
        assertEquals(position, new Prefs(app).getPosition(Uri.parse(new File(dir, "b.mp4").getAbsolutePath())));
        assertEquals(Uri.fromFile(new File(dir, "c.mp4")), player.getCurrentMediaItem().localConfiguration.uri);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(320, videoFormat(player).width);
        // The next opening highlights the video that plays now.
        playlist = openPlaylist(pc.get());
        // `customColorSettings` is the colour the row of the playing video must use; other rows
        // must differ from it.
        int highlight = new Prefs(app).customColorSettings;
        assertEquals(highlight, ((TextView) playlist.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.player_playlist_video_name)).getCurrentTextColor());
        assertTrue(highlight != ((TextView) playlist.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.player_playlist_video_name)).getCurrentTextColor());
    }

    /** The controller's previous/next step through the playlist and are unavailable at its ends. */
    @Test
    public void controllerPreviousNextStepThroughThePlaylist() throws Exception {
        // Starting at b leaves one step to each end of the three-item playlist.
        ActivityController<VideoPlayerActivity> pc = openFromFolder(1);
        Player player = player(pc);
        PlayerView view = pc.get().findViewById(R.id.exoplayer_view);
        // The controller must be shown before its previous and next buttons can be found and
        // clicked.
        view.showController();
        View previous = view.findViewById(androidx.media3.ui.R.id.exo_prev);
        View next = view.findViewById(androidx.media3.ui.R.id.exo_next);
        // b to c: c is the last item, so next becomes disabled and previous stays enabled.
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertPlaying(player, "c.mp4");
        assertFalse(next.isEnabled());
        assertTrue(previous.isEnabled());
        // Two steps back go from c through b to a, the first item, which disables previous.
        previous.performClick();
        ShadowLooper.idleMainLooper();
        previous.performClick();
        ShadowLooper.idleMainLooper();
        assertPlaying(player, "a.mp4");
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());
    }

    /** Another app's implicit VIEW of a video file resolves to the player, which plays it. */
    @Test
    public void implicitViewOfAVideoOpensThePlayer() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "c.mp4")), "video/mp4");
        // Resolves as the system would for another app, with no flags, so the manifest's intent
        // filter must match a file URI with type video/mp4.
        ActivityInfo info = app.getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(VideoPlayerActivity.class.getName(), info.name);
        // The resolved component is written onto the intent, which makes it explicit before the
        // screen is built from it.
        Player player = player(Robolectric.buildActivity(VideoPlayerActivity.class, view.setClassName(info.packageName, info.name)).setup());
        assertPlaying(player, "c.mp4");
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
    }

    /**
     * Player settings: a long press plays at longPressSpeed until released, the volume keys seek,
     * and a drag on the left half sets the brightness, which the next player screen opens at.
     */
    @Test
    public void longPressSpeedVolumeKeySeekAndRememberedBrightness() throws Exception {
        // Stored values and the results the test expects: longPressSpeed 30 gives speed 3.0, an
        // increment of 1 gives 1000 ms per volume key, and saved_brightness 51 on a 0–255 scale
        // opens at 51/255 = 0.2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("longPressSpeed", 30)
                .putBoolean("volumeButtonForIncreAndDre", true).putInt("doubleClickIncrement", 1)
                .putBoolean("rememberBrightness", true).putInt("saved_brightness", 51).commit();
        ActivityController<VideoPlayerActivity> pc = openFromFolder(0);
        VideoPlayerActivity activity = pc.get();
        Player player = player(pc);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // 51 / 255 = 0.2, the remembered brightness applied to the window when it opens.
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        PlayerView view = activity.findViewById(R.id.exoplayer_view);

        // Paused, the position changes only through the seeks below, so exact equality can be
        // asserted.
        player.pause();
        long position = player.getCurrentPosition();
        // With volumeButtonForIncreAndDre on, volume up seeks forward by the increment, here 1 s,
        // and volume down seeks back by the same amount.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(position + 1000, player.getCurrentPosition());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(position, player.getCurrentPosition());

        // x = 10 lies in the left half; holding the press for one emulated second counts as a long
        // press, which sets speed 3.0 until the finger lifts.
        touch(view, MotionEvent.ACTION_DOWN, 10, 300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3f, player.getPlaybackParameters().speed, 0);
        touch(view, MotionEvent.ACTION_UP, 10, 300);
        assertEquals(1f, player.getPlaybackParameters().speed, 0);

        // Dragging up from y 300 to 200 on the left half is expected to raise the brightness above
        // its starting 0.2.
        touch(view, MotionEvent.ACTION_DOWN, 10, 300);
        touch(view, MotionEvent.ACTION_MOVE, 10, 250);
        touch(view, MotionEvent.ACTION_MOVE, 10, 200);
        touch(view, MotionEvent.ACTION_UP, 10, 200);
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        assertTrue("brightness " + brightness, brightness > 0.2f);
        pc.pause().stop().destroy();
        VideoPlayerActivity again = Robolectric.buildActivity(VideoPlayerActivity.class, playIntent).setup().get();
        // The tolerance is half a step on a 0–255 scale, so the reopened screen may round the
        // stored brightness to whole steps.
        assertEquals(brightness, again.getWindow().getAttributes().screenBrightness, 0.5f / 255);
    }

    /**
     * Job 3 (and the playlist bounds): the player starts PlayerService, whose notification's
     * previous/play/next/close actions act on the player.
     */
    @Test
    public void notificationActionsDriveThePlayer() throws Exception {
        ActivityController<VideoPlayerActivity> pc = openFromFolder(1);
        Player player = player(pc);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // The last start request the player sent to PlayerService carries the path, title and
        // playing state used below.
        Intent serviceIntent = lastStartedService();
        assertEquals(new File(dir, "b.mp4").getAbsolutePath(), serviceIntent.getStringExtra("file_path"));
        assertEquals("b.mp4", serviceIntent.getStringExtra("video_title"));
        assertTrue(serviceIntent.getBooleanExtra("is_playing", false));
        // Start flags 0 and start id 1, as for a first start request.
        ServiceController<PlayerService> sc = Robolectric.buildService(PlayerService.class, serviceIntent).create().startCommand(0, 1);
        // The foreground notification may appear only after the looper turns, so the test polls
        // for it.
        waitFor(() -> shadowOf(sc.get()).getLastForegroundNotification() != null);
        Notification notification = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("b.mp4", notification.extras.getString(Notification.EXTRA_TITLE));
        Notification.Action[] actions = notification.actions;
        // Four actions in order: previous, play/pause, next, close; the second shows the pause
        // icon because playback is running.
        assertEquals(4, actions.length);
        assertEquals(R.drawable.ic_previous, actions[0].getIcon().getResId());
        assertEquals(R.drawable.exo_notification_pause, actions[1].getIcon().getResId());
        assertEquals(R.drawable.ic_next, actions[2].getIcon().getResId());
        assertEquals(R.drawable.exo_notification_stop, actions[3].getIcon().getResId());
        // Only this app receives the actions, and nothing can fill in what they send.
        for (Notification.Action action : actions) {
            assertEquals(app.getPackageName(), shadowOf(action.actionIntent).getSavedIntent().getPackage());
            assertTrue(shadowOf(action.actionIntent).isImmutable());
        }
        assertTrue(shadowOf(notification.contentIntent).isImmutable());

        // Previous from b reaches a, the first item; a second press leaves the player on a.
        tap(actions[0]);
        assertPlaying(player, "a.mp4");
        tap(actions[0]); // at the first item: stays
        assertPlaying(player, "a.mp4");
        // Two nexts from a reach c, the last item, where a third press changes nothing.
        tap(actions[2]);
        tap(actions[2]);
        assertPlaying(player, "c.mp4");
        tap(actions[2]); // at the last item: stays
        assertPlaying(player, "c.mp4");
        // Play/pause pauses the player and restarts the service with `is_playing` false, so its
        // notification can update.
        tap(actions[1]);
        assertFalse(player.getPlayWhenReady());
        assertFalse(lastStartedService().getBooleanExtra("is_playing", true));
        tap(actions[1]);
        assertTrue(player.getPlayWhenReady());

        // Close stops PlayerService and finishes the player screen.
        tap(actions[3]);
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(pc.get().isFinishing());
    }

    /** Job 5: the speed and orientation icons step their setting and keep it; subtitle settings apply. */
    @Test
    public void speedAndOrientationIconsPersistAndSubtitleStyleApplies() throws Exception {
        // subtitleFont 1 is expected to load a typeface whose family name contains "consolas", and
        // subtitleSize 30 a default text size of 30.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("subtitleFont", 1).putInt("subtitleSize", 30).commit();
        ActivityController<VideoPlayerActivity> pc = openFromFolder(0);
        VideoPlayerActivity activity = pc.get();
        RecyclerView icons = activity.findViewById(R.id.recyclerview_icon);
        // Before any tap, the orientation icon's setting requests the sensor orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // Icons 1 and 2 are speed and orientation; one tap each moves speed from 1.0 to 1.25 and
        // orientation from sensor to sensor landscape.
        icons.getChildAt(1).performClick();
        icons.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1.25f, player(pc).getPlaybackParameters().speed, 0);
        assertEquals("1.25x", rowText(icons, 1, R.id.icon_title));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("Landscape", rowText(icons, 2, R.id.icon_title));
        pc.pause().stop().destroy();

        // A new player screen starts with what was chosen.
        ActivityController<VideoPlayerActivity> pc2 = Robolectric.buildActivity(VideoPlayerActivity.class, playIntent).setup();
        assertEquals(1.25f, player(pc2).getPlaybackParameters().speed, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, pc2.get().getRequestedOrientation());
        // The Prefs field `orientation` is expected to read 0 while the screen requests sensor
        // landscape.
        assertEquals(0, new Prefs(app).orientation);

        // SubtitleView has no getters: its applied style and size are read from its fields.
        SubtitleView subtitles = ((PlayerView) pc2.get().findViewById(R.id.exoplayer_view)).getSubtitleView();
        // `style` and `defaultTextSize` are private fields of SubtitleView, read by name through
        // reflection.
        CaptionStyleCompat style = (CaptionStyleCompat) field(subtitles, "style");
        assertNotNull(style.typeface);
        assertTrue(shadowOf(style.typeface).getFontDescription().getFamilyName().contains("consolas"));
        assertEquals(30f, (float) field(subtitles, "defaultTextSize"), 0);
    }

    /**
     * Save and resume keys: a video opened from the folder screen's resume FAB (a bare path,
     * not the folder's list) resumes at the position saved under that path, saves back under the
     * same key (the one the lists read), and leaves the folder's list index alone.
     */
    @Test
    public void resumeFromFolderFabUsesThePathKeys() throws Exception {
        String b = new File(dir, "b.mp4").getAbsolutePath();
        Prefs prefs = new Prefs(app);
        // `updatePosition` takes no key, so the 1200 ms is expected to be stored under b, the
        // media set on the line above.
        prefs.updateMedia(app, Uri.parse(b));
        prefs.updatePosition(1200);
        // Index 2 stands for a different list position from the one b would have, so any overwrite
        // of it would show.
        prefs.saveLastVideoPositionInFolder(dir.getAbsolutePath(), 2);
        prefs.updateLastVideoURIGlobal(b);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The folder screen's FAB opens the global last video, which is b here.
        main.findViewById(R.id.fab_in_folder).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("open_from_FAB_in_folder", intent.getAction());
        ActivityController<VideoPlayerActivity> pc = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        Player player = player(pc);
        assertResumedAt(1200, player);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long position = player.getCurrentPosition();
        pc.pause().stop().destroy();

        prefs = new Prefs(app);
        assertEquals(position, prefs.getPosition(Uri.parse(b)), 300);
        assertEquals(0, prefs.getPosition(Uri.fromFile(new File(b))));
        assertEquals(b, prefs.getLastVideoUriInFolder(dir.getAbsolutePath()));
        assertEquals(2, prefs.getLastVideoPositionInFolder(dir.getAbsolutePath()));
        // a.mp4 was never played, so nothing is stored for it.
        assertEquals(0, prefs.getPosition(Uri.parse(new File(dir, "a.mp4").getAbsolutePath())));
    }

    /** From the app's start: folder tab, the folder, the video at index; the player screen it starts. */
    private ActivityController<VideoPlayerActivity> openFromFolder(int index) throws Exception {
        // Starting from the main screen covers the folder scan and the intents each screen passes
        // to the next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.folder_fragment).performClick();
        // Only one folder, Movies, holds videos, so one row is expected.
        RecyclerView folders = main.findViewById(R.id.folfers_rv);
        waitFor(() -> folders.getChildCount() == 1);
        folders.getChildAt(0).performClick();
        Intent filesIntent = shadowOf(main).getNextStartedActivity();
        // The file list is told which folder to show through the `folderPath` extra.
        assertEquals(dir.getAbsolutePath(), filesIntent.getStringExtra("folderPath"));
        files = Robolectric.buildActivity(VideoFilesActivity.class, filesIntent).setup().get();
        RecyclerView videos = files.findViewById(R.id.videos_rv);
        // The rows' thumbnails (ffmpeg) are done before the player starts, and cached for its playlist.
        waitFor(() -> videos.getChildCount() == 3 && ((ImageView) videos.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() != null
                && ((ImageView) videos.getChildAt(2).findViewById(R.id.thumbnail)).getDrawable() != null);
        // The tapped row's index becomes the video's place in the playlist.
        videos.getChildAt(index).performClick();
        // Kept in the field so a test can rebuild the player screen or send it a result later.
        playIntent = shadowOf(files).getNextStartedActivity();
        return Robolectric.buildActivity(VideoPlayerActivity.class, playIntent).setup();
    }

    private static Player player(ActivityController<VideoPlayerActivity> pc) {
        // The player is read from the view it is attached to, not from the activity.
        return ((PlayerView) pc.get().findViewById(R.id.exoplayer_view)).getPlayer();
    }

    private static Format videoFormat(Player player) {
        // Returns the first format of the first video track group; tracks exist only once the
        // player has read the file, so callers wait for the ready state first.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO) {
                return group.getTrackFormat(0);
            }
        }
        // Reached only when no group has the video type.
        throw new AssertionError("no video track");
    }

    /** The playlist icon's dialog, laid out. */
    private static RecyclerView openPlaylist(VideoPlayerActivity activity) {
        // Icon 0 of the icon row opens the playlist dialog.
        RecyclerView icons = activity.findViewById(R.id.recyclerview_icon);
        icons.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.playlistAlertDialog.isShowing());
        // The dialog's list is found by searching its view tree for the first RecyclerView.
        return find(activity.playlistAlertDialog.getWindow().getDecorView(), RecyclerView.class);
    }

    /**
     * Depth-first, in child order: the view itself is checked first, then each child's subtree,
     * and the first match is returned.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when neither the view nor any child matches.
        return null;
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // The row must be laid out; `findViewHolderForAdapterPosition` returns null for a row that
        // is off screen.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    private Intent lastStartedService() {
        Intent last = null;
        // Drains the shadow's queue of started services and keeps the last; later calls therefore
        // see only requests made after this one.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            last = i;
        }
        // Fails when the app has started no service since the previous drain.
        assertNotNull(last);
        return last;
    }

    private static void tap(Notification.Action action) throws Exception {
        // Sends the action's PendingIntent as a tap would, then idles so the receiving side can
        // act on the player.
        action.actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    private void assertPlaying(Player player, String name) {
        assertEquals(Uri.fromFile(new File(dir, name)), player.getCurrentMediaItem().localConfiguration.uri);
    }

    /** Setting the screen up lets the clock run a little: playback goes on from the resume point. */
    private static void assertResumedAt(long expected, Player player) {
        // Example: expected 1200 and a current position of 1350 give 150, within [0, 500); a
        // position before 1200 or past 1700 fails.
        long played = player.getCurrentPosition() - expected;
        assertTrue("at " + player.getCurrentPosition() + ", not " + expected, played >= 0 && played < 500);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and meta state is 0; each event is followed by
        // idling so any delayed handling runs.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static Object field(Object object, String name) throws Exception {
        // `getDeclaredField` searches only the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Runs the main looper, moving the clock on a little, while worker threads and ExoPlayer's
     * loader threads work, until the condition holds (at most about 20 s).
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the emulated clock 10 ms and sleeps 50 ms of real time; 400 rounds cap
        // the real wait at 20 s and the emulated time at 4 s.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a last-round success still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
