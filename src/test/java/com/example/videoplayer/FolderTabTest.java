/*
 * Drives MainActivity's folder tab under Robolectric against real video files made with ffmpeg and
 * copied into folders under the emulated external storage. Each test builds folders with folder(),
 * starts the activity, registers the storage root through the custom-folder dialog with
 * addByManualPath(), and rescans with the pull-down gesture before reading row texts back from the
 * RecyclerView. Background work is awaited by polling with waitFor(), which idles the main looper
 * so posted results reach the views. The two videos are generated once by small() and large() and
 * shared by all tests. Preferences written in a test stay in place for every later activity start
 * in that test.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.videoplayer.activities.MainActivity;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.Utils;
import com.example.videoplayer.fragments.FolderFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * The folder tab (issue 3, jobs 1-4) from the app's start, on real videos made by Debian's ffmpeg in
 * folders under the external storage, found through a folder added in the app's own custom-folder
 * setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp") // tall enough that every row of the lists here is laid out
public class FolderTabTest {
    /**
     * Lazily generated by small() and large() and shared across tests; read them only through
     * those methods, since they stay null until first use.
     */
    private static File small, large;
    /**
     * Application context, used for resource strings, preferences and system services.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Every folder() path is resolved against this root, and registering it as the include folder
     * makes each scan cover all of them.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Runs before each test because Robolectric resets its shadow state between tests.
     */
    @Before
    public void storageVolume() {
        // Robolectric lists no external volume, and Environment.isExternalStorageManager() (the
        // refresh's access check) reads the first one.
        ShadowEnvironment.addExternalDir("emulated-0");
    }

    /** 1. Scan: rows with count, size and date; filters; pull to refresh rescans; cache on next start. */
    @Test
    public void scanListsVideoFoldersAppliesFiltersRefreshesAndCaches() throws Exception {
        // Movies gets a fixed modification time whose year is checked below; folders given 0 keep
        // the time they were created.
        File movies = folder("Movies", 2, small(), 1614859200000L); // 2021-03-04
        // Blocked and its child are dropped by the exclude entry added below, which shows that an
        // excluded folder also hides its subfolders.
        File blocked = folder("Blocked", 1, small(), 0);
        folder("Blocked/Inner", 1, small(), 0);
        // Hidden is hidden by its own .nomedia file, while Hidden/Inner has none of its own and is
        // listed from the start.
        File hidden = folder("Hidden", 1, small(), 0);
        new File(hidden, ".nomedia").createNewFile();
        File hiddenInner = folder("Hidden/Inner", 1, small(), 0);
        // Android/media/app stays out until the showAndroidFolder preference is turned on.
        File androidMedia = folder("Android/media/app", 1, small(), 0);
        MainActivity a = start();
        addByManualPath(a, false, root.getPath());
        addByManualPath(a, true, blocked.getPath());
        pullToRefresh(a);
        RecyclerView rv = list(a);
        // Two rows only, sorted by name: Blocked and Blocked/Inner are excluded, Hidden has
        // .nomedia and the Android folder is filtered, so Hidden/Inner and Movies remain.
        assertEquals(Arrays.asList("Inner", "Movies"), names(rv));
        assertEquals(hiddenInner.getPath(), text(row(rv, "Inner"), R.id.folderPath));
        View m = row(rv, "Movies");
        // The count, size and date cells may be filled after the row is bound, so poll until the
        // count text is set before reading them.
        waitFor(() -> !text(m, R.id.noOfFiles).isEmpty());
        assertEquals(movies.getPath(), text(m, R.id.folderPath));
        assertEquals("2 " + ctx.getString(R.string.number_of_videos_in_folders), text(m, R.id.noOfFiles));
        // Movies holds two copies of the small video, so its size cell is the formatted sum of
        // both lengths.
        assertEquals(Formatter.formatFileSize(ctx, 2 * small().length()), text(m, R.id.all_files_size_textview));
        assertTrue(text(m, R.id.folder_date_textview), text(m, R.id.folder_date_textview).contains("2021"));

        // Fresh is created after the first scan, so only the rescan below can list it.
        folder("Fresh", 1, small(), 0);
        // commit() writes synchronously, so both filters are in place before the rescan reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("showNomediaFiles", true).putBoolean("showAndroidFolder", true).commit();
        pullToRefresh(a);
        // With both filters on, Hidden and app join the list next to the new Fresh folder.
        assertEquals(Arrays.asList("app", "Fresh", "Hidden", "Inner", "Movies"), names(rv));
        assertEquals(androidMedia.getPath(), text(row(rv, "app"), R.id.folderPath));

        folder("Late", 1, small(), 0); // not scanned: the next start shows the cached list
        RecyclerView rv2 = list(start());
        assertEquals(Arrays.asList("app", "Fresh", "Hidden", "Inner", "Movies"), names(rv2));
    }

    /** 1. A rescan and a return to the app change the shown list only when the main thread takes their result. */
    @Test
    public void rescanAndResumeChangeTheShownListOnTheMainThread() throws Exception {
        // Gone has exactly one video, which is deleted later so the folder no longer qualifies.
        folder("Keep", 1, small(), 0);
        File gone = folder("Gone", 1, small(), 0);
        // Built through the controller, not start(), because the test needs the controller to
        // pause and resume the activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !swipe(c.get()).isRefreshing());
        addByManualPath(c.get(), false, root.getPath());
        pullToRefresh(c.get());
        RecyclerView rv = list(c.get());
        // The fragment field is read from the activity so its refresh and its executor can be
        // driven directly.
        FolderFragment f = ReflectionHelpers.getField(c.get(), "folderFragment");
        folder("Fresh", 1, small(), 0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the scan runs at once, its result waits for the main looper
        // The scan finishes inside this call under the overridden executor, but the adapter is
        // only updated once its result is delivered on the main looper, which has not been idled
        // yet.
        f.refreshFolder();
        // Still the two rows from before the rescan; names() below idles the looper, which
        // delivers the result and brings Fresh in.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Fresh", "Gone", "Keep"), names(rv));

        // Gone is now left without any video file.
        assertTrue(new File(gone, "v0.mp4").delete());
        ExecutorService e = ReflectionHelpers.getField(f, "executor1");
        CountDownLatch resumed = new CountDownLatch(1);
        // The latch holds the executor busy, so whatever the resume queues there can only run
        // after pause and resume have both returned.
        e.execute(() -> {
            try {
                resumed.await();
            } catch (InterruptedException x) {
                throw new AssertionError(x);
            }
        });
        c.pause().resume();
        resumed.countDown();
        e.submit(() -> { }).get(); // the resume's check of the folders has ended
        // Three rows are still shown although the check has ended, since its result has not yet
        // been taken on the main thread; names() then idles the looper and Gone disappears.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Fresh", "Keep"), names(rv));
    }

    /** 1. After a rotation, the Android/data folder picker's answer rescans the folder tab that is shown. */
    @Test
    public void pickerAnswerAfterRecreationRescansTheShownFolderTab() throws Exception {
        folder("Movies", 1, small(), 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !swipe(c.get()).isRefreshing());
        addByManualPath(c.get(), false, root.getPath());
        pullToRefresh(c.get());
        // recreate() destroys the activity and builds a new instance, as a rotation does; the list
        // must come back without a new pull.
        MainActivity a = c.recreate().get();
        assertEquals(Collections.singletonList("Movies"), names(list(a)));
        // Fresh exists only on disk, so it can appear only through a rescan started by the
        // picker's answer.
        folder("Fresh", 1, small(), 0);
        // Hands the new activity the result of the Android/data tree picker, with a tree URI built
        // from a package folder path by the app's own helper.
        shadowOf(a).callOnActivityResult(Utils.REQUEST_CODE_SAF_ANDROID_DATA_PERMISSION, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(Utils.pathChangeToUri(root.getPath() + "/Android/data/com.example.one"))));
        waitFor(() -> !swipe(a).isRefreshing());
        assertEquals(Arrays.asList("Fresh", "Movies"), names(list(a)));
    }

    /** 2. Folder tab menu: the 8 sort orders, search, list/grid switch. */
    @Test
    public void menuSortsEightOrdersSearchesAndSwitchesViewType() throws Exception {
        // One day apart per folder: Beta is oldest yet holds the large video, and Gamma has the
        // most files, so each sort key gives a different order.
        long day = 86_400_000L, t = 1_600_000_000_000L;
        folder("Alpha", 2, small(), t + 2 * day);
        folder("Beta", 1, large(), t);
        folder("Gamma", 4, small(), t + 3 * day);
        folder("Delta", 3, small(), t + day);
        MainActivity a = start();
        addByManualPath(a, false, root.getPath());
        pullToRefresh(a);
        RecyclerView rv = list(a);
        // Each pair holds both directions of one key, in dialog positions 0 to 7; the first of a
        // pair is not always ascending, e.g. position 2 lists the newest first (Gamma, Alpha,
        // Delta, Beta). For size, one large video outweighs four small ones, so Beta is last in
        // position 4.
        String[][] expected = {
                {"Alpha", "Beta", "Delta", "Gamma"}, {"Gamma", "Delta", "Beta", "Alpha"},   // name
                {"Gamma", "Alpha", "Delta", "Beta"}, {"Beta", "Delta", "Alpha", "Gamma"},   // date
                {"Alpha", "Delta", "Gamma", "Beta"}, {"Beta", "Gamma", "Delta", "Alpha"},   // size
                {"Beta", "Alpha", "Delta", "Gamma"}, {"Gamma", "Delta", "Alpha", "Beta"}};  // count
        for (int which = 0; which < 8; which++) {
            menu(a, R.id.sort_by);
            AlertDialog d = latestDialog();
            // The view argument may be null; the dialog's click listener picks the order from the
            // position alone.
            d.getListView().performItemClick(null, which, which);
            idle();
            assertEquals("order " + which, Arrays.asList(expected[which]), names(rv));
        }

        // The search widget is the toolbar item's action view, so typing goes through the same
        // listener a user's would.
        SearchView search = (SearchView) toolbar(a).getMenu().findItem(R.id.search_folder).getActionView();
        search.setIconified(false);
        // A submitted query that matches nothing leaves the adapter empty.
        search.setQuery("no-such-folder", true);
        idle();
        assertEquals(0, rv.getAdapter().getItemCount());
        // Lowercase gam finds Gamma, so matching ignores case.
        search.setQuery("gam", true);
        idle();
        assertEquals(Collections.singletonList("Gamma"), names(rv));
        // The query is cleared without submitting, and the close button then restores all four
        // rows.
        search.setQuery("", false);
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        idle();
        assertEquals(4, rv.getAdapter().getItemCount());

        // The first toggle switches to a grid and stores view type 1; the second returns to the
        // list.
        menu(a, R.id.folder_viewtype);
        idle();
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);
        // Grid cells have no path view, which tells them apart from list rows.
        assertNull(row(rv, "Beta").findViewById(R.id.folderPath));
        assertEquals(1, new Prefs(ctx).folderListViewType);
        menu(a, R.id.folder_viewtype);
        idle();
        assertFalse(rv.getLayoutManager() instanceof GridLayoutManager);
        assertNotNull(row(rv, "Beta").findViewById(R.id.folderPath));
    }

    /** 3. Long-press sheet: copy path, properties, block, delete. */
    @Test
    public void longPressSheetCopiesShowsPropertiesBlocksAndDeletes() throws Exception {
        File keep = folder("Keep", 1, small(), 0);
        File blockMe = folder("BlockMe", 1, small(), 0);
        // Gone holds two videos and a non-video file, so the delete below must remove only the
        // videos and leave the folder with notes.txt.
        File gone = folder("Gone", 2, small(), 0);
        new File(gone, "notes.txt").createNewFile();
        MainActivity a = start();
        addByManualPath(a, false, root.getPath());
        pullToRefresh(a);
        RecyclerView rv = list(a);
        assertEquals(Arrays.asList("BlockMe", "Gone", "Keep"), names(rv));

        // Copy puts the folder path on the clipboard and shows it at the start of a toast.
        sheetAction(rv, "Keep", R.id.folders_bs_copy);
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(keep.getPath(), cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(keep.getPath()));

        // The properties dialog shows the path after its label and the formatted size of the
        // single small video.
        sheetAction(rv, "Keep", R.id.folders_bs_properties);
        String message = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(ctx.getString(R.string.properties_Path) + keep.getPath()));
        assertTrue(message, message.contains(Formatter.formatFileSize(ctx, small().length())));

        // Blocking drops the row at once, adds the path to the blocked list and removes it from
        // the cached folder list.
        sheetAction(rv, "BlockMe", R.id.folders_bs_addtoblocked);
        assertEquals(Arrays.asList("Gone", "Keep"), names(rv));
        assertTrue(new Prefs(ctx).blockedFolder.contains(blockMe.getPath()));
        assertFalse(new Prefs(ctx).folderListCache.contains(blockMe.getPath()));

        sheetAction(rv, "Gone", R.id.folders_bs_delete);
        // Nothing is deleted until the confirmation dialog's positive button is pressed.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("Keep"), names(rv));
        assertEquals(Collections.singletonList("notes.txt"), Arrays.asList(gone.list()));
        // The other two folders and their videos are untouched by the block and the delete.
        assertTrue(blockMe.isDirectory() && new File(keep, "v0.mp4").isFile());
    }

    /** 4. Include/exclude lists (manual path, copy, delete) and the Android/data package list. */
    @Test
    public void customFolderListsAddCopyDeleteAndAndroidDataPackages() throws Exception {
        File dir = folder("Shows", 1, small(), 0);
        MainActivity a = start();

        menu(a, R.id.folders_custom_folder_id);
        AlertDialog folders = latestDialog();
        // Before anything is added, the include list holds only the external storage path.
        assertEquals(Collections.singletonList("/storage/emulated/0"), entries(folders));
        // The negative button opens the manual path input rather than closing the dialog.
        folders.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog input = latestDialog();
        ((TextView) input.findViewById(R.id.edit_manually_input)).setText(new File(dir, "v0.mp4").getPath());
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ctx.getString(R.string.input_path_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        assertEquals(Collections.singletonList("/storage/emulated/0"), new Prefs(ctx).customFolder);
        ((TextView) input.findViewById(R.id.edit_manually_input)).setText(dir.getPath());
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ctx.getString(R.string.globle_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("/storage/emulated/0", dir.getPath()), new Prefs(ctx).customFolder);

        menu(a, R.id.folders_custom_folder_id);
        folders = latestDialog();
        RecyclerView entries = folders.findViewById(R.id.custom_folder_recyclerview);
        assertEquals(Arrays.asList("/storage/emulated/0", dir.getPath()), entries(folders));
        // Entry 1 is the new folder; its copy button puts that path on the clipboard.
        item(entries, 1).findViewById(R.id.custom_folder_copy).performClick();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(dir.getPath(), cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Deleting entry 0 takes effect only after confirmation, and both the dialog list and the
        // preference lose it.
        item(entries, 0).findViewById(R.id.custom_folder_delete).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList(dir.getPath()), entries(folders));
        assertEquals(Collections.singletonList(dir.getPath()), new Prefs(ctx).customFolder);
        // Dismissed so that the next helper's dialog is the latest one.
        folders.dismiss();
        // The exclude list is separate from the include list: it ends up holding only this folder.
        addByManualPath(a, true, dir.getPath());
        assertEquals(Collections.singletonList(dir.getPath()), new Prefs(ctx).blockedFolder);

        // Without the package query permission the menu item only shows a toast asking for it.
        menu(a, R.id.folders_custom_android13_data_id);
        assertEquals(ctx.getString(R.string.please_grant_query_package_name), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.QUERY_ALL_PACKAGES");
        // Installs three packages so a typed name can be checked against what is installed.
        for (String name : new String[]{"com.example.one", "com.example.two", "com.example.three"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(ctx.getPackageManager()).installPackage(info);
        }
        // A name that no installed package has is refused and nothing is saved.
        addAndroidDataPackage(a, "com.example.unknown");
        assertEquals(ctx.getString(R.string.input_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(new Prefs(ctx).android13Data.isEmpty());
        addAndroidDataPackage(a, "com.example.two");
        // showedToast searches every toast since the reset inside addAndroidDataPackage, not only
        // the latest one.
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.globle_add_success)));
        assertEquals(Collections.singletonList("com.example.two"), new Prefs(ctx).android13Data);
        Intent grant = shadowOf(a).getNextStartedActivity();  // the rescan asks for the package's tree
        // The tree request is started by the rescan that follows the add, so idle up to 200 times
        // until it appears.
        for (int i = 0; i < 200 && grant == null; i++) {
            idle();
            grant = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, grant.getAction());
        // Reopening the dialog lists the saved package.
        menu(a, R.id.folders_custom_android13_data_id);
        assertEquals(Collections.singletonList("com.example.two"), entries(latestDialog()));
    }

    /** Rules the jobs rest on: SAF path/URI helpers, video test, folder counts and sizes, time format. */
    @Test
    public void utilsPathUriVideoCountAndTimeRules() throws Exception {
        String pkgPath = root.getPath() + "/Android/data/com.example.one";
        // The tree URI of an Android/data package folder starts with the app's Android/data root
        // URI.
        String tree = Utils.pathChangeToUri(pkgPath);
        assertTrue(tree, tree.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI));
        // A trailing slash on the path gives the same URI.
        assertEquals(tree, Utils.pathChangeToUri("/storage/emulated/0/Android/data/com.example.one/"));
        // Converting the tree URI back yields the original path.
        assertEquals(pkgPath, Utils.getRealPathFromURI(ctx, Uri.parse(tree)));
        // A document inside the tree is displayed as the package path plus its relative part.
        Uri doc = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree), "primary:Android/data/com.example.one/movies");
        assertEquals(pkgPath + "/movies", Utils.pathForDisplay(doc.toString()));
        assertEquals(pkgPath, Utils.pathForDisplay(pkgPath));
        // A media store URI is not a tree URI and maps to null.
        assertNull(Utils.getRealPathFromURI(ctx, Uri.parse("content://media/external/video/media/7")));

        // Detection goes by extension, ignoring case, and also works on a document id with a
        // volume prefix.
        assertTrue(Utils.isVideo("a.mp4") && Utils.isVideo("B.MKV") && Utils.isVideo("primary:x/c.webm"));
        // No extension, an extension on a folder segment, or a dot file is not a video.
        assertFalse(Utils.isVideo("a.txt") || Utils.isVideo("noext") || Utils.isVideo("x.mp4/inner") || Utils.isVideo(".nomedia"));

        File dir = folder("Count", 1, small(), 0);
        Files.copy(large().toPath(), new File(dir, "big.MP4").toPath());
        new File(dir, "readme.txt").createNewFile();
        // A folder named like a video, holding a video of its own, sits inside Count.
        folder("Count/sub.mp4", 1, small(), 0);
        // Two: v0.mp4 and big.MP4; the text file, the sub.mp4 folder and its contents are not
        // counted.
        assertEquals(2, Utils.noOfFiles(dir.getPath()));
        // The size is small plus large, so the nested folder's video is not added.
        assertEquals(String.valueOf(small().length() + large().length()), Utils.allFilesSizeInFolder(dir.getPath()));
        // A missing folder gives zero and the string 0 instead of failing.
        assertEquals(0, Utils.noOfFiles(root.getPath() + "/missing"));
        assertEquals("0", Utils.allFilesSizeInFolder(root.getPath() + "/missing"));

        // 3,723,000 ms is 1 h 2 min 3 s, shown with an hour part.
        assertEquals("1:02:03", Utils.timeConversion(3_723_000));
        // 123,999 ms drops the partial second to 123 s, i.e. 2 min 3 s, shown without an hour
        // part.
        assertEquals("02:03", Utils.timeConversion(123_999));
        assertEquals("00:00", Utils.timeConversion(0));
    }

    // ------------------------------------------------------------------ helpers

    private static synchronized File small() throws Exception {
        // Synchronized so that only one thread creates the shared file.
        if (small == null) small = ffmpeg("small.mp4", "duration=1:size=64x48:rate=5", 1);
        return small;
    }

    private static synchronized File large() throws Exception {
        if (large == null) large = ffmpeg("large.mp4", "duration=6:size=320x240:rate=10", 6);
        return large;
    }

    /**
     * Encodes a lavfi test pattern with a sine tone into an mp4 in a new temp folder; -shortest
     * ends at the shorter input, and a non-zero exit fails the test.
     */
    private static File ffmpeg(String name, String testsrc, int seconds) throws Exception {
        File out = new File(Files.createTempDirectory("foldertab").toFile(), name);
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=" + testsrc,
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest", out.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
        out.deleteOnExit();
        out.getParentFile().deleteOnExit();
        return out;
    }

    /** A folder under the external storage holding n copies of the video; modified at mtime when > 0. */
    private File folder(String relative, int n, File video, long mtime) throws Exception {
        File dir = new File(root, relative);
        // An existing folder is reused, so a call can add videos to a folder made by an earlier
        // call.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        for (int i = 0; i < n; i++) {
            // Copies are named v0.mp4, v1.mp4 and so on, replacing any earlier copy of the same
            // name.
            Files.copy(video.toPath(), new File(dir, "v" + i + ".mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Set after the copies, since adding files updates the folder's modification time.
        if (mtime > 0) assertTrue(dir.setLastModified(mtime));
        return dir;
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !swipe(a).isRefreshing()); // the start's own scan ends
        return a;
    }

    private static void idle() {
        // Advances the paused main looper's clock by 50 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Alternates looper idling with 20 ms real sleeps so worker threads can progress, failing once
     * 20 s of wall time have passed.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static SwipeRefreshLayout swipe(MainActivity a) {
        return a.findViewById(R.id.swipe_refresh_folders);
    }

    private static RecyclerView list(MainActivity a) {
        return a.findViewById(R.id.folfers_rv);
    }

    private static Toolbar toolbar(MainActivity a) {
        return a.findViewById(R.id.toolbar);
    }

    private static void menu(MainActivity a, int id) {
        idle();
        // A missing item fails here instead of silently doing nothing.
        assertNotNull(toolbar(a).getMenu().findItem(id));
        toolbar(a).getMenu().performIdentifierAction(id, 0); // false where the fragment's case breaks
        idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The user's pull-down gesture on the folder list. */
    private static void pullToRefresh(MainActivity a) {
        SwipeRefreshLayout s = swipe(a);
        long t = SystemClock.uptimeMillis();
        float x = s.getWidth() / 2f;
        // Down near the top, moves in 40 px steps to 1000, then up; the tall screen set on the
        // class leaves room for the full drag.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1000; y += 40) {
            s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1000, 0));
        // The spinner only turns on if the gesture was taken as a pull.
        waitFor(s::isRefreshing);
        // The spinner's settle animation ends in View.onAnimationEnd, which Robolectric never calls
        // (views are not drawn): end it through the layout's own end-of-animation listener.
        ((Animation.AnimationListener) ReflectionHelpers.getField(s, "mRefreshListener")).onAnimationEnd(null);
        waitFor(() -> !s.isRefreshing()); // the rescan has ended
    }

    /** Through the folder dialog's manual path input, on its include (or exclude) tab. */
    private static void addByManualPath(MainActivity a, boolean exclude, String path) {
        menu(a, R.id.folders_custom_folder_id);
        AlertDialog folders = latestDialog();
        // Switches the dialog to its exclude tab before adding.
        if (exclude) folders.findViewById(R.id.exclude_button).performClick();
        folders.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog input = latestDialog();
        ((TextView) input.findViewById(R.id.edit_manually_input)).setText(path);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The input closes only on an accepted path, so a refused one fails here.
        assertFalse(input.isShowing());
    }

    private static void addAndroidDataPackage(MainActivity a, String name) {
        menu(a, R.id.folders_custom_android13_data_id);
        latestDialog().findViewById(R.id.android_data_folder_add).performClick();
        idle();
        // Cleared after the add button, so only toasts from the entered name remain.
        ShadowToast.reset();
        AlertDialog input = latestDialog();
        ((TextView) input.findViewById(R.id.edit_manually_input)).setText(name);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> entries(AlertDialog dialog) {
        return texts(dialog.findViewById(R.id.custom_folder_recyclerview), R.id.custom_folder_item_id);
    }

    private static List<String> names(RecyclerView rv) {
        return texts(rv, R.id.folderName);
    }

    /** The text view's text in each row, once every row is laid out. */
    private static List<String> texts(RecyclerView rv, int id) {
        // Waits until every adapter position has a view holder and no layout is pending, so the
        // texts match the adapter's current data.
        waitFor(() -> {
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                if (rv.findViewHolderForAdapterPosition(i) == null) return false;
            }
            return !rv.isLayoutRequested();
        });
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(text(item(rv, i), id));
        }
        return out;
    }

    private static View item(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View row(RecyclerView rv, String name) {
        List<String> names = names(rv);
        // Fails with the current names listed when the folder is not shown.
        assertTrue(name + " in " + names, names.contains(name));
        return item(rv, names.indexOf(name));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the folder's row and taps an action of its bottom sheet. */
    private static void sheetAction(RecyclerView rv, String name, int action) {
        // A long press on a row opens the folder's bottom sheet, which becomes the latest dialog.
        assertTrue(row(rv, name).performLongClick());
        idle();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        idle();
    }
}
