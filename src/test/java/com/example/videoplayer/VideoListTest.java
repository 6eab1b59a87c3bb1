/*
 * Drives the app under Robolectric from its folder tab into one folder's video list and checks
 * listing, sorting, search, grid and list views, the resume button, the per-video sheet's rename,
 * share, properties and delete, and multi-select delete. The videos are four short clips that
 * ffmpeg renders once per class into a temporary directory. Before each test they are copied into
 * a Movies folder of the emulated external storage with distinct modification days, and the
 * storage root is saved as the custom folder that the folder tab scans. Most tests reach the list
 * through openFolder, which waits for the scan and for the durations that ffmpeg reads. Rows are
 * then acted on through row, names and sheetAction, each of which forces a layout pass first.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelableException;
import android.provider.DocumentsContract;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.activities.MainActivity;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.Utils;
import com.example.videoplayer.activities.VideoFilesActivity;
import com.example.videoplayer.activities.VideoPlayerActivity;
import com.example.videoplayer.adapters.MediaFiles;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Issue 3, jobs 5-7: a folder's video list (VideoFilesActivity, VideoFilesAdapter), reached from the
 * app's start by tapping the folder in the folder tab, on real videos made with Debian's ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // the four videos' rows fit on the screen
public class VideoListTest {
    /** name, seconds, size, with audio; names, sizes, lengths and dates (DAY_OF) each sort differently. */
    private static final Object[][] VIDEOS = {
            {"Alpha.mp4", 3, "320x240", true},
            {"beta.mp4", 5, "160x120", false},
            {"Delta.mp4", 2, "320x240", true},
            {"gamma.mp4", 4, "320x240", true}};
    /**
     * Each name's index is its file's age in days after DAY0. So gamma is the oldest and Delta the
     * newest, an order unlike the name, size and length orders.
     */
    private static final List<String> DAY_OF = Arrays.asList("gamma.mp4", "Alpha.mp4", "beta.mp4", "Delta.mp4");
    /**
     * Base modification time in epoch milliseconds. putVideosInAFolder adds the DAY_OF index times
     * 86_400_000, so Delta at index 3 gets DAY0 + 259_200_000.
     */
    private static final long DAY0 = 1_600_000_000_000L;
    /**
     * Temporary directory holding the rendered videos. It is static because makeVideos fills it
     * once for the whole class, and every test copies from it.
     */
    private static File made;
    /**
     * The Movies folder under the emulated external storage, prepared again before each test.
     */
    private File folder;
    /**
     * Application context used for Prefs, for the intents that open the list and for the Utils
     * probes.
     */
    private Context app;

    @BeforeClass
    public static void makeVideos() throws Exception {
        made = Files.createTempDirectory("videolist").toFile();
        for (Object[] v : VIDEOS) {
            // Each video comes from ffmpeg's lavfi testsrc at the listed length and frame size, at
            // 10 frames a second; Alpha, for example, is testsrc=duration=3:size=320x240:rate=10.
            // The -y flag overwrites an existing output and -nostdin keeps ffmpeg from reading
            // input.
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-nostdin", "-y",
                    "-f", "lavfi", "-i", "testsrc=duration=" + v[1] + ":size=" + v[2] + ":rate=10"));
            if ((Boolean) v[3]) {
                // Videos marked with audio get a sine tone of the same length as a second input,
                // and -shortest ends the output at the shorter stream. beta gets no audio stream
                // at all.
                cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=" + v[1], "-shortest"));
            }
            cmd.add(new File(made, (String) v[0]).getPath());
            // inheritIO puts ffmpeg's error output in the test log. A nonzero exit fails the class
            // setup with the file's name in the message.
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            assertEquals("ffmpeg " + v[0], 0, p.waitFor());
        }
    }

    @AfterClass
    public static void dropVideos() {
        // Removes the rendered files before the directory, because File.delete does not remove a
        // directory that still has entries.
        for (File f : made.listFiles()) {
            f.delete();
        }
        made.delete();
    }

    @Before
    public void putVideosInAFolder() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's emulated external storage root; the videos' folder is Movies directly
        // under it.
        File root = Environment.getExternalStorageDirectory();
        folder = new File(root, "Movies");
        // mkdirs returns false when the folder already exists, so either outcome is accepted.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        for (Object[] v : VIDEOS) {
            File f = new File(folder, (String) v[0]);
            // REPLACE_EXISTING lets the copy succeed even when a file of that name is already in
            // the folder.
            Files.copy(new File(made, (String) v[0]).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // A false result from setLastModified fails the test, because the date order and the
            // date column depend on these times.
            assertTrue(f.setLastModified(DAY0 + DAY_OF.indexOf(v[0]) * 86_400_000L));
        }
        // the folder tab scans the custom folders; the root of this storage stands for /storage/emulated/0
        new Prefs(app).updateCustomFolder(new ArrayList<>(Collections.singletonList(root.getAbsolutePath())));
    }

    // ---------------------------------------------------------------- job 5

    @Test
    public void folderOpensToItsVideosWithNameSizeDateDurationAndThumbnail() {
        VideoFilesActivity a = openFolder();
        assertEquals("Movies", a.toolbar.getTitle().toString());
        // The list opens sorted by name ignoring case, which is also VIDEOS' order.
        assertEquals(Arrays.asList("Alpha.mp4", "beta.mp4", "Delta.mp4", "gamma.mp4"), names(a));
        View alpha = row(a, 0);
        File alphaFile = new File(folder, "Alpha.mp4");
        // Size and date are formatted here the same way a row should format them, so these checks
        // hold in any locale. Durations read as minutes and seconds, so Alpha's 3 s shows as
        // 00:03.
        assertEquals(Formatter.formatFileSize(a, alphaFile.length()), text(alpha, R.id.video_size));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(alphaFile.lastModified()), text(alpha, R.id.video_date));
        assertEquals("00:03", text(alpha, R.id.video_duration));
        assertEquals("00:05", text(row(a, 1), R.id.video_duration));
        // the platform thumbnailer has nothing here, so Utils reads each row's frame with ffmpeg
        // (rows are in VIDEOS' order; a bitmap that does not decode would be Robolectric's 100x100)
        await("thumbnails", () -> {
            // Each row's bitmap must match its video's frame size; row 1 (beta), for example, must
            // be 160x120. A missing or wrong-sized bitmap keeps the wait polling.
            for (int i = 0; i < VIDEOS.length; i++) {
                Bitmap b = thumbnail(row(a, i));
                if (b == null || !VIDEOS[i][2].equals(b.getWidth() + "x" + b.getHeight())) {
                    return false;
                }
            }
            return true;
        });
        // a tap plays the video with the folder's list
        row(a, 1).performClick();
        // The tap must start the player with position 1, the folder path, beta's path and the
        // folder's whole list of four.
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("open_from_folder", play.getAction());
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("position", -1));
        assertEquals(folder.getAbsolutePath(), play.getStringExtra("folderPath"));
        assertEquals(new File(folder, "beta.mp4").getAbsolutePath(), play.getStringExtra("videoUri"));
        assertEquals(4, play.getParcelableArrayListExtra("videoArrayList", MediaFiles.class).size());
    }

    @Test
    public void sortMenuGivesEachOfTheEightOrders() {
        VideoFilesActivity a = openFolder();
        // Row i of this table is the expected result of dialog item i. Dates follow from DAY_OF
        // and lengths from VIDEOS' seconds (beta 5, gamma 4, Alpha 3, Delta 2), while sizes follow
        // from the rendered files.
        String[][] expected = {
                {"Alpha", "beta", "Delta", "gamma"}, {"gamma", "Delta", "beta", "Alpha"}, // name
                {"beta", "Delta", "Alpha", "gamma"}, {"gamma", "Alpha", "Delta", "beta"}, // size
                {"Delta", "beta", "Alpha", "gamma"}, {"gamma", "Alpha", "beta", "Delta"}, // date, newest first
                {"beta", "gamma", "Alpha", "Delta"}, {"Delta", "Alpha", "gamma", "beta"}}; // length, longest first
        for (int order = 0; order < 8; order++) {
            menu(a, R.id.sort_by);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Clicking the list item whose position equals the order index picks that order. The
            // dialog must close after each choice, and menu reopens it on the next pass.
            dialog.getListView().performItemClick(null, order, order);
            List<String> want = new ArrayList<>();
            for (String n : expected[order]) {
                want.add(n + ".mp4");
            }
            assertEquals("order " + order, want, names(a));
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void refreshKeepsTheShownListUntilTheMainThreadTakesTheScan() throws Exception {
        VideoFilesActivity a = openFolder();
        RecyclerView rv = a.findViewById(R.id.videos_rv);
        // epsilon.mp4 exists only on disk until the new scan's result is delivered to the adapter.
        Files.copy(new File(made, "beta.mp4").toPath(), new File(folder, "epsilon.mp4").toPath());
        // the scan runs at once here; its result waits for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        a.showVideoFiles();
        // This is checked before any looper idle, so the adapter must still report the four rows
        // it had.
        assertEquals(4, rv.getAdapter().getItemCount());
        // names idles the main looper first, which delivers the scan; epsilon then sorts by name
        // between Delta and gamma.
        assertEquals(Arrays.asList("Alpha.mp4", "beta.mp4", "Delta.mp4", "epsilon.mp4", "gamma.mp4"), names(a));
    }

    @Test
    public void searchViewTypeAndLocateLastVideo() throws Exception {
        // Five copies named clip0 to clip4 bring the folder to nine videos, more than fit on
        // screen in the list layout.
        for (int i = 0; i < 5; i++) {
            Files.copy(new File(made, "Alpha.mp4").toPath(), new File(folder, "clip" + i + ".mp4").toPath());
        }
        VideoFilesActivity a = openFolder();
        RecyclerView rv = a.findViewById(R.id.videos_rv);
        SearchView search = (SearchView) toolbarMenu(a).findItem(R.id.search_video).getActionView();
        // Matching ignores case, so ALP finds Alpha, and none of the clip names contain it.
        search.setQuery("ALP", false);
        assertEquals(Collections.singletonList("Alpha.mp4"), names(a));
        search.setQuery("nothing", false);
        assertEquals(Collections.emptyList(), names(a));
        // Clearing the query brings back all nine rows.
        search.setQuery("", false);
        assertEquals(9, names(a).size());
        // list -> grid (no date in a cell) -> list
        menu(a, R.id.video_viewtype);
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount()); // 360dp / 120dp cells
        assertNull(row(a, 0).findViewById(R.id.video_date));
        assertEquals(9, names(a).size());
        menu(a, R.id.video_viewtype);
        assertFalse(rv.getLayoutManager() instanceof GridLayoutManager);
        assertNotNull(row(a, 0).findViewById(R.id.video_date));
        // locate: the player saved the last video's index in this folder
        new Prefs(a).saveLastVideoPositionInFolder(folder.getAbsolutePath(), 8);
        layout(a);
        // Before locating, the list sits at the top, and index 8, the last of nine, is below the
        // visible rows.
        assertEquals(0, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition() < 8);
        menu(a, R.id.files_locate_last_video);
        layout(a);
        // Locating scrolls only as far as needed for index 8 to become the last visible row.
        assertEquals(8, ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void resumeButtonOpensTheFoldersLastVideoOrSaysThereIsNone() throws Exception {
        VideoFilesActivity a = openFolder();
        View fab = a.findViewById(R.id.fab_in_file);
        // With nothing saved for this folder, the button only shows a toast and starts no
        // activity.
        fab.performClick();
        assertEquals(a.getString(R.string.fab_in_file_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // what the player stores when it plays a video of this folder
        String gamma = new File(folder, "gamma.mp4").getAbsolutePath();
        new Prefs(a).saveLastVideoUriInFolder(folder.getAbsolutePath(), gamma);
        fab.performClick();
        Intent resume = shadowOf(a).getNextStartedActivity();
        assertEquals("open_from_FAB_in_file", resume.getAction());
        // The saved path reaches the player as the intent's data Uri.
        assertEquals(Uri.parse(gamma), resume.getData());
        assertEquals(VideoPlayerActivity.class.getName(), resume.getComponent().getClassName());
        // a last video that is gone again gives the toast
        ShadowToast.reset();
        assertTrue(new File(gamma).delete());
        fab.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.fab_in_file_toast), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- job 6

    @Test
    public void videoSheetRenameRefusesAnEmptyNameAndRenamesTheFile() {
        VideoFilesActivity a = openFolder();
        // The rename field starts with the file name without its extension.
        AlertDialog rename = sheetAction(a, 0, R.id.bs_rename);
        android.widget.EditText name = findEditText(rename);
        assertEquals("Alpha", name.getText().toString());
        name.setText("");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling delivers the toast that the button's handler posted.
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.files_cannot_rename_empty_file), ShadowToast.getTextOfLatestToast());
        // An empty name leaves the file where it was.
        assertTrue(new File(folder, "Alpha.mp4").exists());

        rename = sheetAction(a, 0, R.id.bs_rename);
        findEditText(rename).setText("Omega");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.files_Renamed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder, "Alpha.mp4").exists());
        assertTrue(new File(folder, "Omega.mp4").isFile());
        layout(a);
        // The renamed video keeps row 0, even though Omega would sort last by name, and keeps its
        // .mp4 extension.
        assertEquals("Omega.mp4", text(row(a, 0), R.id.video_name));
    }

    @Test
    public void renamingADocumentWhoseFileIsGoneSaysTheRenameFailed() throws Exception {
        // A folder under Android/data, opened by its document Uri, so that listing and renaming go
        // through DataDocuments.
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data/org.example");
        assertTrue(data.mkdirs());
        Files.copy(new File(made, "Alpha.mp4").toPath(), new File(data, "Alpha.mp4").toPath());
        // Registers DataDocuments under the external storage documents authority, so the content
        // calls for this folder's Uri reach it.
        Robolectric.setupContentProvider(DataDocuments.class, "com.android.externalstorage.documents");
        VideoFilesActivity a = Robolectric.buildActivity(VideoFilesActivity.class, new Intent(app, VideoFilesActivity.class)
                .putExtra("folderPath", Utils.pathChangeToUri(data.getAbsolutePath()))).setup().get();
        RecyclerView rv = a.findViewById(R.id.videos_rv);
        // The listing comes from DataDocuments' children query, which gives one row for Alpha.mp4.
        await("document list", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        AlertDialog rename = sheetAction(a, 0, R.id.bs_rename);
        assertEquals("Alpha", findEditText(rename).getText().toString());
        findEditText(rename).setText("Omega");
        // the file goes (another app deletes it) while the dialog is open
        assertTrue(new File(data, "Alpha.mp4").delete());
        // DataDocuments answers the rename with FileNotFoundException. That must become the
        // failure toast, with the row's name unchanged.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.files_rename_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Alpha.mp4", text(row(a, 0), R.id.video_name));
    }

    @Test
    public void videoSheetSharesAndShowsStreamProperties() {
        VideoFilesActivity a = openFolder();
        String alpha = new File(folder, "Alpha.mp4").getAbsolutePath();
        // Share opens no dialog; it starts a chooser around an ACTION_SEND whose stream is the
        // file's path parsed as a Uri.
        sheetAction(a, 0, R.id.bs_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse(alpha), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        AlertDialog props = sheetAction(a, 0, R.id.bs_properties);
        assertEquals(alpha, ((TextView) props.findViewById(R.id.video_path)).getText().toString());
        String video = ((TextView) props.findViewById(R.id.video_info)).getText().toString();
        String audio = ((TextView) props.findViewById(R.id.audio_info)).getText().toString();
        // The 10 fps matches rate=10 from makeVideos and 320x240 is Alpha's frame size. The codec
        // names and the sample rate come from the files that ffmpeg produced.
        assertTrue(video, video.startsWith("h264") && video.contains("320x240") && video.contains("10 fps"));
        assertTrue(audio, audio.startsWith("aac") && audio.contains("44100 Hz"));
    }

    @Test
    public void videoSheetDeletesTheFileAfterConfirming() {
        VideoFilesActivity a = openFolder();
        // Row 1 is beta.mp4, and the file must stay until the confirm button is pressed.
        AlertDialog confirm = sheetAction(a, 1, R.id.bs_delete);
        assertTrue(new File(folder, "beta.mp4").exists());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(folder, "beta.mp4").exists());
        assertEquals(a.getString(R.string.files_Video_Deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha.mp4", "Delta.mp4", "gamma.mp4"), names(a));
        // the rows below the deleted one act on their own video
        sheetAction(a, 1, R.id.bs_delete).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After beta's removal, Delta moved up to row 1, so that row must now delete Delta.
        assertFalse(new File(folder, "Delta.mp4").exists());
        assertEquals(Arrays.asList("Alpha.mp4", "gamma.mp4"), names(a));
    }

    @Test
    public void aLateDurationStaysOffTheRowThatNowShowsAnotherVideo() throws Exception {
        // ffmpeg reads no duration here ("0"), so each bind of bad.mp4's row reads it again
        Files.write(new File(folder, "bad.mp4").toPath(), new byte[1]);
        // bad.mp4 sorts between Alpha and beta, so the rows are Alpha, bad, beta, Delta and gamma.
        VideoFilesActivity a = openFolder();
        RecyclerView rv = a.findViewById(R.id.videos_rv);
        // The adapter's duration executor is read by reflection so that a blocking task can be
        // queued on it.
        Field field = rv.getAdapter().getClass().getDeclaredField("executor2");
        field.setAccessible(true);
        ExecutorService durations = (ExecutorService) field.get(rv.getAdapter());
        // a slow read holds the duration thread while bad.mp4's row is bound again, then deleted
        CountDownLatch slow = new CountDownLatch(1);
        // Until the latch opens, every duration read queued after this task waits, including the
        // reads that the rebind below queues.
        durations.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Rebinding all rows queues fresh duration reads, bad.mp4's among them, behind the blocked
        // task.
        rv.getAdapter().notifyDataSetChanged();
        layout(a);
        // Deleting row 1 removes bad.mp4 and shifts beta up to row 1 while bad.mp4's read is still
        // pending.
        sheetAction(a, 1, R.id.bs_delete).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        layout(a);
        slow.countDown();
        // Waiting on an empty task queued behind the released reads lets them run first. row then
        // idles the main looper, which delivers anything they posted.
        durations.submit(() -> { }).get();
        for (int i = 0; i < VIDEOS.length; i++) {
            // Each row must show its own video's length, so row 1 must show beta's 00:05. All
            // lengths are single-digit seconds, so 00:0 plus the seconds spells each one.
            assertEquals("00:0" + VIDEOS[i][1], text(row(a, i), R.id.video_duration));
        }
    }

    // ---------------------------------------------------------------- job 7

    @Test
    public void longPressSelectsAllAndDeletesThem() {
        VideoFilesActivity a = openFolder();
        // A long press starts selection mode, whose action bar holds the select-all and delete
        // items.
        assertTrue(row(a, 2).performLongClick());
        ShadowLooper.idleMainLooper();
        // The layout pass makes the action mode's items into views, which clickActionItem can then
        // find.
        layout(a);
        clickActionItem(a, R.id.files_all_select);
        clickActionItem(a, R.id.files_multi_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (Object[] v : VIDEOS) {
            assertFalse((String) v[0], new File(folder, (String) v[0]).exists());
        }
        assertEquals(Collections.emptyList(), names(a));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void probingRealFilesAndMissingOnes() throws Exception {
        String beta = new File(folder, "beta.mp4").getAbsolutePath();
        // beta is rendered at 5 s, so its duration in milliseconds must lie within 100 of 5000.
        assertEquals(5000, Long.parseLong(Utils.getVideoDuration(app, Uri.parse(beta))), 100);
        Map<String, String> info = Utils.getVideoInfoUsingFfmpeg(app, beta);
        assertTrue(info.get("video"), info.get("video").contains("160x120"));
        // beta was rendered without a sine input, so its audio description is empty.
        assertEquals("", info.get("audio"));
        String missing = new File(folder, "missing.mp4").getAbsolutePath();
        // A missing file gives a duration of 0 and an empty video description rather than an
        // exception.
        assertEquals("0", Utils.getVideoDuration(app, Uri.parse(missing)));
        assertEquals("", Utils.getVideoInfoUsingFfmpeg(app, missing).get("video"));
        // Times are cut to whole seconds, so 999 ms reads 00:00. Under an hour they read mm:ss;
        // from an hour up they read h:mm:ss, so 3_723_000 ms, which is 1 h 2 min 3 s, gives
        // 1:02:03.
        assertEquals("00:00", Utils.timeConversion(999));
        assertEquals("59:59", Utils.timeConversion(3_599_000));
        assertEquals("1:02:03", Utils.timeConversion(3_723_000));
    }

    @Test
    public void sortComparisonsEdgeCases() {
        // Built straight from an intent carrying the folder path rather than through openFolder,
        // because these checks only call sortFilesList on lists made here.
        VideoFilesActivity a = Robolectric.buildActivity(VideoFilesActivity.class,
                new Intent(app, VideoFilesActivity.class).putExtra("folderPath", folder.getAbsolutePath())).setup().get();
        // all-digit names compare as numbers, other names (or none with a dot) by collator
        assertEquals(Arrays.asList("2.mp4", "10.mp4", "a", "B.mkv"), displayNames(a.sortFilesList(files("10.mp4", "B.mkv", "2.mp4", "a"), 0)));
        // Order 1 gives exactly the reverse of order 0 on the same four names.
        assertEquals(Arrays.asList("B.mkv", "a", "10.mp4", "2.mp4"), displayNames(a.sortFilesList(files("2.mp4", "a", "10.mp4", "B.mkv"), 1)));
        // unknown (null) durations count as the longest
        ArrayList<MediaFiles> d = new ArrayList<>(Arrays.asList(
                file("x.mp4", "1", "2000"), file("y.mp4", "1", null), file("z.mp4", "1", "9000")));
        // Order 6, longest first, puts y, whose duration is null, ahead of 9000 and 2000; order 7
        // reverses that.
        assertEquals(Arrays.asList("y.mp4", "z.mp4", "x.mp4"), displayNames(a.sortFilesList(d, 6)));
        assertEquals(Arrays.asList("x.mp4", "z.mp4", "y.mp4"), displayNames(a.sortFilesList(d, 7)));
        // sizes compare as numbers, not text
        assertEquals(Arrays.asList("s9", "s10"), displayNames(a.sortFilesList(new ArrayList<>(Arrays.asList(
                file("s10", "10", null), file("s9", "9", null))), 2)));
        // an index outside the 8 orders leaves the list as it is
        assertEquals(Arrays.asList("b", "a"), displayNames(a.sortFilesList(files("b", "a"), 8)));
    }

    @Test
    public void sizeOrdersSortManyEqualSizes() {
        VideoFilesActivity a = Robolectric.buildActivity(VideoFilesActivity.class,
                new Intent(app, VideoFilesActivity.class).putExtra("folderPath", folder.getAbsolutePath())).setup().get();
        // 32 files of three sizes: enough for the sort to check its comparator's contract
        ArrayList<MediaFiles> list = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            // Sizes cycle 0, 1, 2 with i, which gives 11 zeros (i = 0..30), 11 ones (i = 1..31)
            // and 10 twos (i = 2..29).
            list.add(file("f" + i, String.valueOf(i % 3), null));
        }
        String ascending = "0".repeat(11) + "1".repeat(11) + "2".repeat(10);
        for (int order = 2; order <= 3; order++) {
            StringBuilder sizes = new StringBuilder();
            // Each order sorts a fresh copy and the sizes are joined in sorted order: eleven 0s,
            // eleven 1s and ten 2s for order 2, and the same string reversed for order 3.
            for (MediaFiles f : a.sortFilesList(new ArrayList<>(list), order)) {
                sizes.append(f.getSize());
            }
            assertEquals(order == 2 ? ascending : new StringBuilder(ascending).reverse().toString(), sizes.toString());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the app, taps the folder in the folder tab and opens the video list it starts. */
    private VideoFilesActivity openFolder() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView folders = main.findViewById(R.id.folfers_rv);
        // The folder tab must show exactly one folder, Movies. Layout runs on each poll so that
        // the scanned rows attach.
        await("folder scan", () -> {
            layout(main);
            return folders.getChildCount() == 1;
        });
        folders.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The tap's intent must carry the Movies folder's path, and the video list is then built
        // from that same intent.
        assertEquals(folder.getAbsolutePath(), open.getStringExtra("folderPath"));
        VideoFilesActivity a = Robolectric.buildActivity(VideoFilesActivity.class, open).setup().get();
        RecyclerView rv = a.findViewById(R.id.videos_rv);
        // wait for the scan and for every visible row's duration (ffmpeg)
        await("video list", () -> {
            layout(a);
            // A null adapter, no items, or no attached rows all mean the scan has not yet reached
            // the list.
            if (rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0 || rv.getChildCount() == 0) {
                return false;
            }
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (text(rv.getChildAt(i), R.id.video_duration).isEmpty()) {
                    return false;
                }
            }
            return true;
        });
        return a;
    }

    private static void await(String what, BooleanSupplier done) {
        // Polls every 20 ms for up to 60 s, idling the main looper between checks so that work
        // posted by background threads reaches the views.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static void layout(Activity a) {
        // Idles first so posted updates land, then measures and lays out the window at its current
        // size. This makes the RecyclerView attach rows for the latest data.
        ShadowLooper.idleMainLooper();
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    private static View row(VideoFilesActivity a, int position) {
        layout(a);
        RecyclerView rv = a.findViewById(R.id.videos_rv);
        // Returns null for a position that is not laid out, such as one scrolled off screen.
        return rv.getLayoutManager().findViewByPosition(position);
    }

    private static List<String> names(VideoFilesActivity a) {
        layout(a);
        RecyclerView rv = a.findViewById(R.id.videos_rv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.getLayoutManager().findViewByPosition(i);
            if (row == null) {
                // A row off screen is scrolled into view and laid out before its name is read. The
                // final scroll back to the top takes effect at the next layout.
                rv.scrollToPosition(i);
                layout(a);
                row = rv.getLayoutManager().findViewByPosition(i);
            }
            names.add(text(row, R.id.video_name));
        }
        rv.scrollToPosition(0);
        return names;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Bitmap thumbnail(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable();
        // Anything other than a BitmapDrawable, including no drawable, counts as no thumbnail.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static android.view.Menu toolbarMenu(VideoFilesActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static void menu(VideoFilesActivity a, int id) {
        assertNotNull(toolbarMenu(a).findItem(id));
        // onOptionsItemSelected hands these items on to super, which answers false
        toolbarMenu(a).performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row's more button, then the sheet's action; returns the dialog that it shows, if any. */
    private static AlertDialog sheetAction(VideoFilesActivity a, int position, int action) {
        // The more button opens the bottom sheet, and the chosen action must close it before
        // whatever dialog it opened is returned.
        row(a, position).findViewById(R.id.video_menu_more_container).performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(action).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sheet.isShowing());
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown instanceof AlertDialog ? (AlertDialog) shown : null;
    }

    private static android.widget.EditText findEditText(AlertDialog dialog) {
        List<View> found = new ArrayList<>();
        // Searches the dialog's whole view tree in collect's order and returns the first EditText
        // found.
        collect(dialog.getWindow().getDecorView(), found);
        for (View v : found) {
            if (v instanceof android.widget.EditText) {
                return (android.widget.EditText) v;
            }
        }
        throw new AssertionError("no EditText");
    }

    private static void clickActionItem(Activity a, int id) {
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), found);
        for (View v : found) {
            // Action items appear as ActionMenuItemView in the window. The one whose menu item id
            // matches is clicked and must report the click as handled.
            if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id) {
                assertTrue(v.performClick());
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no action item " + id);
    }

    private static void collect(View v, List<View> out) {
        // Pre-order walk: each view is added before its children, depth first, so the order
        // follows the layout tree.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Android/data as the external storage provider serves it, on the files of the emulated storage.
     * Its rename answers only as that provider does for a file that is gone: FileNotFoundException,
     * sent back as DocumentsProvider sends it.
     */
    public static class DataDocuments extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the caller's projection, and MatrixCursor ignores values for
            // columns not in it.
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            // A Uri ending in /children yields one row per entry of the document's directory, each
            // with the id parent id plus slash plus name. Any other Uri yields a single row for
            // the document itself.
            for (String child : uri.getPath().endsWith("/children") ? document(id).list() : new String[]{null}) {
                File file = child == null ? document(id) : new File(document(id), child);
                cursor.newRow().add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, child == null ? id : id + "/" + child)
                        .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(DocumentsContract.Document.COLUMN_MIME_TYPE, "video/mp4")
                        .add(DocumentsContract.Document.COLUMN_SIZE, file.length())
                        .add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified());
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Reads the target document from the extras and throws without touching the file,
            // whatever method was asked for.
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
            throw new ParcelableException(new FileNotFoundException(document(DocumentsContract.getDocumentId(uri)).getPath()));
        }

        private static File document(String documentId) {
            // Drops the 8-character primary: prefix and resolves the rest under the emulated
            // storage, so primary:Android/data/org.example becomes that folder.
            return new File(Environment.getExternalStorageDirectory(), documentId.substring("primary:".length()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static MediaFiles file(String name, String size, String duration) {
        // Only name, size and duration vary; the path is /x/ plus the name and the remaining
        // fields are fixed, so these lists sort without touching the disk.
        return new MediaFiles(name, size, duration, "/x/" + name, "1600000000", "videoTypeLocal");
    }

    private static ArrayList<MediaFiles> files(String... names) {
        ArrayList<MediaFiles> list = new ArrayList<>();
        for (String n : names) {
            // Size and duration are both 1, so only the names can decide an order.
            list.add(file(n, "1", "1"));
        }
        return list;
    }

    private static List<String> displayNames(List<MediaFiles> list) {
        List<String> names = new ArrayList<>();
        for (MediaFiles f : list) {
            names.add(f.getDisplayName());
        }
        return names;
    }
}
