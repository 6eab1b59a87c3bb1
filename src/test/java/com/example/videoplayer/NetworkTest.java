/*
 * Runs MainActivity's network tab and NetworkFilesActivity under Robolectric against three real
 * servers on the loopback address: rclone serving WebDAV, smbd serving SMB, and an in-process
 * Apache FtpServer. startServers() builds one file tree per protocol, starts the servers on free
 * ports and waits for the two external ones to accept connections; stopServers() ends them and
 * deletes the work folder. Each test saves server entries through Prefs, opens screens with
 * networkTab() and open(), and records every activity controller in started so closeActivities()
 * tears them down after the test. Background listings and playback are awaited with waitFor(),
 * which idles the main looper between real sleeps.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.videoplayer.activities.MainActivity;
import com.example.videoplayer.activities.NetworkFilesActivity;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.VideoPlayerActivity;
import com.example.videoplayer.adapters.FTPFilesAdapter;
import com.example.videoplayer.adapters.MediaFiles;
import com.example.videoplayer.fragments.NetworkFragment;
import com.example.videoplayer.models.NetworkItems;
import com.example.videoplayer.smb.SmbServer;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import jcifs.smb.SmbFile;

/**
 * Issue 5 (network tab) and issue 6 job 4 (network playback), from the app's start against real
 * servers on 127.0.0.1 that this class starts and stops: rclone's WebDAV and Samba's smbd (Debian
 * processes) and Apache FtpServer in-process. Each serves its own folder of ffmpeg-made videos:
 * Trips/d.mp4, a.mp4, b.mp4, c.mp4 (names and dates sort differently) and notes.txt (not a video).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Index i is the saved entry's row; networkTab(true) adds a wrong-password copy of each type
     * at i + 3.
     */
    private static final String[] TYPES = {"WebDAV", "SMB", "FTP"};
    /**
     * PASS is used by the WebDAV and FTP accounts.
     */
    private static final String PASS = "secret", SMB_PASS = "se@c#r/t"; // Samba's ends and splits a URL's user info
    /**
     * Base modification time; the files are offset by whole days so that date order differs from
     * name order.
     */
    private static final long DAY = 86_400_000L, DAY0 = 1_578_225_600_000L; // 2020-01-05 12:00 UTC
    /**
     * Root listing in name order with the folder first; notes.txt is absent because it is not a
     * video.
     */
    private static final List<String> ROOT = Arrays.asList("Trips", "a.mp4", "b.mp4", "c.mp4");
    /**
     * Set once by startServers() and shared by all tests.
     */
    private static File work, video3s, video2s;
    private static Process rclone, smbd;
    private static org.apache.ftpserver.FtpServer ftpPeer;
    private static int davPort, smbPort, ftpPort;
    private static String smbUser;
    /**
     * Controllers of activities opened during one test, torn down by closeActivities().
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        work = Files.createTempDirectory("nettest").toFile();
        video3s = ffmpeg(3);
        video2s = ffmpeg(2);
        for (String type : TYPES) {
            // Each protocol gets its own copy of the tree, so a file added to one server is not
            // seen by the others.
            File t = tree(type);
            t.mkdirs();
            // a.mp4 is one day newer than b.mp4 and c.mp4 is two, so newest first gives c, a, b.
            copy(video3s, new File(t, "a.mp4"), DAY0 + DAY);
            copy(video2s, new File(t, "b.mp4"), DAY0);
            copy(video3s, new File(t, "c.mp4"), DAY0 + 2 * DAY);
            Files.write(new File(t, "notes.txt").toPath(), "not a video".getBytes(StandardCharsets.UTF_8));
            copy(video2s, new File(t, "Trips/d.mp4"), DAY0);
            // Set after d.mp4 is copied in, because adding that file changes the folder's time.
            new File(t, "Trips").setLastModified(DAY0 + 3 * DAY);
        }
        davPort = freePort();
        // --dir-cache-time 0s makes a file added on disk show in the next listing, and --config
        // points rclone at a file in the temp folder.
        rclone = new ProcessBuilder("rclone", "serve", "webdav", tree("WebDAV").getPath(), "--addr", "127.0.0.1:" + davPort,
                "--user", "u", "--pass", PASS, "--dir-cache-time", "0s", "--config", new File(work, "rclone.conf").getPath())
                .redirectErrorStream(true).redirectOutput(new File(work, "rclone.log")).start();
        // smbd with a private passdb in the temp folder: the account is the user running the tests
        // (it exists on every machine), so nothing outside the temp folder changes.
        smbPort = freePort();
        smbUser = System.getProperty("user.name");
        File state = new File(work, "smbstate"), conf = new File(work, "smb.conf");
        state.mkdirs();
        String dirs = "";
        // Points each smbd state directory at the temp folder.
        for (String d : new String[]{"lock", "state", "cache", "pid", "ncalrpc"}) dirs += "  " + d + " directory = " + state + "\n";
        // Listens only on the loopback interface at smbPort with netbios and printing off, and
        // exposes one read-only share over the SMB tree for smbUser alone.
        Files.write(conf.toPath(), ("[global]\n  smb ports = " + smbPort + "\n  bind interfaces only = yes\n  interfaces = lo\n" + dirs
                + "  private dir = " + state + "\n  passdb backend = tdbsam:" + state + "/passdb.tdb\n  log file = " + state + "/log.%m\n"
                + "  server role = standalone server\n  disable netbios = yes\n  load printers = no\n  disable spoolss = yes\n"
                + "[share]\n  path = " + tree("SMB") + "\n  read only = yes\n  valid users = " + smbUser + "\n").getBytes(StandardCharsets.UTF_8));
        // With -s, smbpasswd reads the new password twice from standard input and adds the user to
        // the private passdb.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", smbUser).redirectErrorStream(true).start();
        passwd.getOutputStream().write((SMB_PASS + "\n" + SMB_PASS + "\n").getBytes(StandardCharsets.UTF_8));
        passwd.getOutputStream().close();
        assertTrue(passwd.waitFor(20, TimeUnit.SECONDS));
        // The tool's output becomes the failure message if it exits non-zero.
        assertEquals(new String(passwd.getInputStream().readAllBytes()), 0, passwd.exitValue());
        // Without --no-process-group: smbd then has its own process group, which it signals when
        // stopped (with that flag it would stop the whole test run's group).
        smbd = new ProcessBuilder("smbd", "-F", "--configfile=" + conf, "--debug-stdout")
                .redirectErrorStream(true).redirectOutput(new File(work, "smbd.log")).start();
        // The FTP server runs in this JVM with one user u whose home is the FTP tree.
        ftpPort = freePort();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("u");
        user.setPassword(PASS);
        user.setHomeDirectory(tree("FTP").getPath());
        factory.getUserManager().save(user);
        ftpPeer = factory.createServer();
        ftpPeer.start();
        // Polls the two external servers for up to 20 s each until they accept a connection.
        for (int port : new int[]{davPort, smbPort}) {
            long end = System.currentTimeMillis() + 20_000;
            while (!accepts(port)) {
                assertTrue("no server on port " + port, System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServers() throws Exception {
        if (ftpPeer != null) ftpPeer.stop();
        for (Process p : new Process[]{rclone, smbd}) {
            if (p == null) continue;
            // Child processes are ended first, then the process itself, forcibly after 10 s.
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
            if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly();
        }
        // Walking in reverse order deletes files before the folders that hold them.
        if (work != null) Files.walk(work.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        // Runs what the teardown posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Job 1: add a server of each type, edit one (saved only when changed), delete one, refuse an invalid WebDAV URL. */
    @Test
    public void addEditDeleteServers() {
        MainActivity main = networkTab();
        NetworkFragment tab = networkFragment(main);
        int[] buttons = {R.id.webdav_button, R.id.smb_button, R.id.ftp_button};
        // WebDAV takes a full URL with scheme and port; SMB and FTP take a bare host.
        String[] urls = {"http://127.0.0.1:" + davPort + "/", "127.0.0.1", "127.0.0.1"};
        for (int i = 0; i < 3; i++) {
            menu(tab, R.id.network_add);
            ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(TYPES[i], ((TextView) form.findViewById(R.id.alertTitle)).getText().toString());
            // The port field shows for SMB and FTP only, while share and domain show for SMB only.
            assertEquals(TYPES[i] + " port", i > 0, form.findViewById(R.id.input_port_container).getVisibility() == View.VISIBLE);
            assertEquals(TYPES[i] + " share", i == 1, form.findViewById(R.id.input_share_container).getVisibility() == View.VISIBLE);
            assertEquals(TYPES[i] + " domain", i == 1, form.findViewById(R.id.input_domain_container).getVisibility() == View.VISIBLE);
            type(form, R.id.input_alias, "srv" + i);
            type(form, R.id.input_url, urls[i]);
            type(form, R.id.input_username, "u");
            // No port is typed, so the saved 445 and 21 below are defaults filled by the form.
            if (i == 1) type(form, R.id.input_share, "share");
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        List<NetworkItems> saved = new Prefs(main).getNetworkItem();
        assertEquals(3, saved.size());
        assertEquals(Arrays.asList("WebDAV", "SMB", "FTP", "445", "share", "21"), Arrays.asList(saved.get(0).getType(),
                saved.get(1).getType(), saved.get(2).getType(), saved.get(1).getPort(), saved.get(1).getShare(), saved.get(2).getPort()));
        RecyclerView list = tab.recyclerView;
        assertEquals(Arrays.asList("srv0", "srv1", "srv2"), texts(list, R.id.item_alias));
        assertEquals(Arrays.asList("WebDAV", "SMB", "FTP"), texts(list, R.id.server_name));

        // Edit the SMB entry: OK without a change saves nothing; a changed share is saved.
        AlertDialog edit = sheetAction(list, 1, R.id.folders_bs_edit);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.input_share_container).getVisibility());
        assertEquals("share", ((TextView) edit.findViewById(R.id.input_share)).getText().toString());
        // Cleared so that a toast from this OK would be seen; none means nothing was saved.
        ShadowToast.reset();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
        edit = sheetAction(list, 1, R.id.folders_bs_edit);
        type(edit, R.id.input_share, "videos");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.globle_edit_success), ShadowToast.getTextOfLatestToast());
        assertEquals("videos", new Prefs(main).getNetworkItem().get(1).getShare());

        // Delete the FTP entry: only once confirmed.
        AlertDialog confirm = sheetAction(list, 2, R.id.folders_bs_delete);
        // The sheet's delete only opens a confirmation, so the entry is still saved.
        assertEquals(3, new Prefs(main).getNetworkItem().size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.globle_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("srv0", "srv1"), texts(list, R.id.item_alias));
        assertEquals(2, new Prefs(main).getNetworkItem().size());

        // A WebDAV URL that is not http(s) opens nothing and says so.
        AlertDialog urlEdit = sheetAction(list, 0, R.id.folders_bs_edit);
        // A URL without http or https is still saved, but tapping the entry is refused.
        type(urlEdit, R.id.input_url, "127.0.0.1:" + davPort);
        urlEdit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // layout() forces a layout pass so getChildAt returns the rows.
        layout(list).getChildAt(0).performClick();
        assertEquals(main.getString(R.string.globle_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        layout(list).getChildAt(1).performClick();
        // Row 1, the SMB entry, still opens the file screen.
        assertEquals(NetworkFilesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 2: browse each server: listing, search, 4 sort orders, grid, pull to refresh, sub-folder, wrong credentials. */
    @Test
    public void browsesEachServer() throws Exception {
        MainActivity main = networkTab(true);
        for (int row = 0; row < 3; row++) {
            String type = TYPES[row];
            NetworkFilesActivity files = open(main, row);
            // Waits for the first listing; the toolbar title is then the entry's alias.
            waitFor(() -> names(files).equals(root(type)));
            assertEquals(new String[]{"dav", "smb", "ftp"}[row], ((Toolbar) files.findViewById(R.id.toolbar)).getTitle().toString());
            List<String> expected = new ArrayList<>();
            // Expected rows are rebuilt from the files on disk with row().
            for (String name : ROOT) expected.add(row(type, new File(tree(type), name)));
            assertEquals(type, expected, rows(files));

            // The search sits on the toolbar; its close button clears the query, then closes it.
            SearchView search = (SearchView) ((Toolbar) files.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
            assertTrue(type, search.isShown());
            search.setIconified(false);
            // Uppercase B still matches b.mp4, so the search ignores case.
            search.setQuery("B", false);
            waitFor(() -> names(files).equals(Arrays.asList("b.mp4")));
            View close = search.findViewById(androidx.appcompat.R.id.search_close_btn);
            close.performClick();
            close.performClick();
            waitFor(() -> names(files).equals(root(type)));

            // Indexed by dialog position: name ascending, name descending, date newest first, date
            // oldest first; the folder stays first in each. The loop ends on 0 so later steps see
            // name order again, and starting elsewhere proves the list moved.
            String[][] orders = {{"a", "b", "c"}, {"c", "b", "a"}, {"c", "a", "b"}, {"b", "a", "c"}};
            for (int which : new int[]{1, 2, 3, 0}) {
                menu(files, R.id.sort_by);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
                List<String> order = new ArrayList<>(root(type).subList(0, 1));
                for (String v : orders[which]) order.add(v + ".mp4");
                waitFor(() -> names(files).equals(order));
            }

            menu(files, R.id.video_viewtype);
            waitFor(() -> rv(files).getLayoutManager() instanceof GridLayoutManager && names(files).equals(root(type)));
            // Grid cells have no path view, unlike list rows.
            assertNull(type, rv(files).getChildAt(0).findViewById(R.id.fileAndDirPath)); // a grid cell
            menu(files, R.id.video_viewtype);
            waitFor(() -> !(rv(files).getLayoutManager() instanceof GridLayoutManager) && names(files).equals(root(type)));

            // Pull to refresh: the listener the swipe gesture calls lists the folder again.
            File added = new File(tree(type), "e.mp4");
            // Added on the server's tree only, so it can reach the screen only through the
            // refresh.
            copy(video2s, added, DAY0);
            SwipeRefreshLayout swipe = files.findViewById(R.id.swipe_refresh_videos);
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            waitFor(() -> names(files).contains("e.mp4") && !swipe.isRefreshing() && !loading(files));
            // Removed from disk so later steps and tests see the four original rows.
            added.delete();

            // Row 0 is the folder; opening it lists d.mp4 and sets the title to the folder's
            // listed name.
            layout(rv(files)).getChildAt(0).performClick();
            waitFor(() -> names(files).equals(Arrays.asList("d.mp4")));
            assertEquals(root(type).get(0), ((Toolbar) files.findViewById(R.id.toolbar)).getTitle().toString());
            // Back leaves the folder and shows the root again with the folder first; the check
            // reads the row count and the first name.
            files.onBackPressed();
            waitFor(() -> names(files).size() == 5 && names(files).get(0).equals(root(type).get(0)));

            ShadowToast.reset();
            // Same server with a wrong password: a toast and an empty or absent adapter.
            NetworkFilesActivity denied = open(main, row + 3);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !loading(denied));
            assertTrue(type, rv(denied).getAdapter() == null || rv(denied).getAdapter().getItemCount() == 0);
        }
    }

    /**
     * Job 3 and issue 6 job 4: a tapped file starts the player with the listing's playlist and the
     * file; ExoPlayer reads the real bytes over HTTP from 127.0.0.1 (WebDAV with basic auth, SMB
     * and FTP through the app's local server, which also answers a Range request).
     */
    @Test
    public void playsFileFromEachServer() throws Exception {
        MainActivity main = networkTab(false);
        for (int row = 0; row < 3; row++) {
            String type = TYPES[row];
            NetworkFilesActivity files = open(main, row);
            waitFor(() -> names(files).equals(root(type)));
            // The app's local server's first port is taken: it must serve on the next one.
            try (ServerSocket taken = takeAppPort()) {
                // Row 2 is b.mp4 (folder, a, b), which is index 1 of the playlist since the
                // playlist holds files only.
                layout(rv(files)).getChildAt(2).performClick();
                Intent[] play = new Intent[1];
                waitFor(() -> (play[0] = shadowOf(files).getNextStartedActivity()) != null);
                Intent intent = play[0];
                assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals("network.item.play", intent.getAction());
                assertEquals(type, intent.getStringExtra("netProtocolType"));
                ArrayList<MediaFiles> playlist = intent.getParcelableArrayListExtra("networkVideoPlaylist");
                List<String> names = new ArrayList<>();
                for (MediaFiles m : playlist) names.add(m.getDisplayName());
                assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"), names);
                assertEquals(intent.getDataString(), playlist.get(1).getPath());
                // The playlist size string equals b.mp4's byte length.
                assertEquals(String.valueOf(video2s.length()), playlist.get(1).getSize());
                if (type.equals("SMB")) {
                    assertTrue(((MediaFiles) intent.getParcelableArrayListExtra("smbVideoFilesCopy").get(1)).getPath().endsWith("/share/b.mp4"));
                }

                // The started intent is recorded by Robolectric rather than run, so the player is
                // built from it here.
                ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
                started.add(player);
                Player exo = ((PlayerView) player.get().findViewById(R.id.exoplayer_view)).getPlayer();
                waitFor(() -> exo.getPlaybackState() == Player.STATE_READY);
                Format video = null;
                // Finds the video track's format; the videos are encoded at 320x240.
                for (Tracks.Group g : exo.getCurrentTracks().getGroups()) if (g.getType() == C.TRACK_TYPE_VIDEO) video = g.getTrackFormat(0);
                assertEquals(type, "320x240", video.width + "x" + video.height);
                String url = exo.getCurrentMediaItem().localConfiguration.uri.toString();
                byte[] bytes = Files.readAllBytes(video2s.toPath());
                if (type.equals("WebDAV")) {
                    assertEquals("http://127.0.0.1:" + davPort + "/b.mp4", url);
                    get(url, null, 401); // so the player sent the credentials
                } else {
                    // SMB and FTP are served through the app's local server on the loopback
                    // address, which serves the full file and a byte range.
                    assertTrue(url, url.startsWith("http://127.0.0.1:"));
                    assertArrayEquals(bytes, get(url, null, 200));
                    assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), get(url, "bytes=100-199", 206));
                }
                if (type.equals("FTP")) {
                    // Leaving the FTP screen stops the server that it started for the file.
                    closeActivities();
                    started.clear();
                    assertFalse(accepts(Uri.parse(url).getPort()));
                }
            }
        }
    }

    /** An FTP entry whose date the listing's parser could not read: shown without a date, sorted as oldest, played. */
    @Test
    public void ftpEntryWithoutDate() throws Exception {
        NetworkFilesActivity files = open(networkTab(false), 2);
        waitFor(() -> names(files).equals(root("FTP")));
        // Reads the adapter's own list of parsed entries so one timestamp can be removed in place.
        Field entries = FTPFilesAdapter.class.getDeclaredField("networkFiles");
        entries.setAccessible(true);
        ((List<FTPFile>) entries.get(rv(files).getAdapter())).get(1).setTimestamp(null); // a.mp4
        menu(files, R.id.sort_by);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Newest first would be c, a, b; with no date a sorts as oldest and moves last.
        waitFor(() -> names(files).equals(Arrays.asList("Trips", "c.mp4", "b.mp4", "a.mp4")));
        assertEquals("", texts(rv(files), R.id.fileAndDirDate).get(3));
        assertTrue(playUrl(files, 3).endsWith("/a.mp4"));
    }

    /**
     * The FTP screen has one FTP connection: while a file's transfer is open, the local server
     * started for the next file and a folder's listing wait for it to end.
     */
    @Test
    public void ftpTransfersTakeTurns() throws Exception {
        File big = new File(tree("FTP"), "z.mp4"); // larger than the socket buffers, so its transfer stays open
        // 24 << 20 is 25,165,824 bytes of zeros.
        Files.write(big.toPath(), new byte[24 << 20]);
        try {
            NetworkFilesActivity files = open(networkTab(false), 2);
            // Five rows: the folder, a, b, c and z.
            waitFor(() -> names(files).size() == 5);
            // Reads only the status, leaving the body unread so the transfer of z.mp4 stays open.
            HttpURLConnection held = (HttpURLConnection) new URL(playUrl(files, 4)).openConnection();
            assertEquals(200, held.getResponseCode());
            // Row 3 is c.mp4, a copy of the 3 s video.
            String next = playUrl(files, 3);
            // Requested on another thread because it should block until the held transfer ends.
            FutureTask<byte[]> range = new FutureTask<>(() -> get(next, "bytes=100-199", 206));
            new Thread(range).start();
            layout(rv(files)).getChildAt(0).performClick();
            // The title changes at once, while the folder's listing has to wait for the
            // connection.
            waitFor(() -> "Trips".equals(((Toolbar) files.findViewById(R.id.toolbar)).getTitle().toString()));
            try {
                range.get(2, TimeUnit.SECONDS);
                fail("served while another transfer was open");
            } catch (TimeoutException expected) {
            }
            held.disconnect();
            // Once the held transfer is closed, the range request completes with bytes 100 to 199
            // of c.mp4.
            assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(video3s.toPath()), 100, 200), range.get(20, TimeUnit.SECONDS));
            waitFor(() -> names(files).equals(Arrays.asList("d.mp4")));
        } finally {
            big.delete();
        }
    }

    /** Job 4: a URL typed in the network tab's menu is played by the player (ACTION_VIEW). */
    @Test
    public void playsTypedUrl() throws Exception {
        byte[] bytes = Files.readAllBytes(video3s.toPath());
        // A plain HTTP server on an ephemeral port that returns the 3 s video for any path.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/clip.mp4";
            MainActivity main = networkTab();
            menu(networkFragment(main), R.id.network_play);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            type(dialog, R.id.edit_manually_input, url);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
            ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
            started.add(player);
            Player exo = ((PlayerView) player.get().findViewById(R.id.exoplayer_view)).getPlayer();
            waitFor(() -> exo.getPlaybackState() == Player.STATE_READY);
            assertEquals(url, exo.getCurrentMediaItem().localConfiguration.uri.toString());
        } finally {
            http.stop(0);
        }
    }

    /** The local server's rules: byte ranges, a missing file, a port already taken. */
    @Test
    public void localServerRules() throws Exception {
        // The password is encoded so its characters do not break the URL's user info.
        String share = "smb://" + smbUser + ":" + Uri.encode(SMB_PASS) + "@127.0.0.1:" + smbPort + "/share/";
        byte[] a = Files.readAllBytes(video3s.toPath()), b = Files.readAllBytes(video2s.toPath());
        // n is the file length, used to build ranges at and past the end.
        int n = a.length;
        // Set before the server starts, as the served path is built from it.
        SmbServer.SMB_FILE_NAME = "a.mp4";
        SmbServer first = serve(new SmbServer(new SmbFile(share + "a.mp4")));
        String url = "http://127.0.0.1:" + SmbServer.SMB_PORT + "/smb/a.mp4";
        SmbServer second = null, missing = null;
        try {
            assertArrayEquals(a, get(url, null, 200));
            assertArrayEquals(Arrays.copyOfRange(a, 100, 200), get(url, "bytes=100-199", 206));
            // An open-ended range returns from its start to the end: the last 50 bytes.
            assertArrayEquals(Arrays.copyOfRange(a, n - 50, n), get(url, "bytes=" + (n - 50) + "-", 206));
            // A suffix range returns the last 10 bytes.
            assertArrayEquals(Arrays.copyOfRange(a, n - 10, n), get(url, "bytes=-10", 206));
            // An end past the file is cut to the last byte, giving one byte.
            assertArrayEquals(Arrays.copyOfRange(a, n - 1, n), get(url, "bytes=" + (n - 1) + "-" + (n + 1000), 206));
            // A malformed range or another unit is ignored and the whole file is sent with 200.
            assertArrayEquals(a, get(url, "bytes=x-1", 200));
            assertArrayEquals(a, get(url, "items=0-9", 200));
            get(url, "bytes=" + n + "-", 416);
            get(url, "bytes=-0", 416);

            int port = SmbServer.SMB_PORT;
            second = serve(new SmbServer(new SmbFile(share + "b.mp4")));
            // The second server finds the first one's port taken and moves to a higher one, while
            // the first keeps serving a.mp4.
            assertTrue(SmbServer.SMB_PORT > port);
            assertArrayEquals(b, get("http://127.0.0.1:" + SmbServer.SMB_PORT + "/smb/b.mp4", null, 200));
            assertArrayEquals(a, get(url, null, 200));

            // A server for a file that does not exist answers 404.
            missing = serve(new SmbServer(new SmbFile(share + "nope.mp4")));
            get("http://127.0.0.1:" + SmbServer.SMB_PORT + "/smb/nope.mp4", null, 404);
        } finally {
            // Stopped in reverse order of start, skipping any that never started.
            for (SmbServer s : new SmbServer[]{missing, second, first}) if (s != null) s.stopSmbServer();
        }
    }

    // ---- the app's screens

    private MainActivity networkTab(boolean withDenied) {
        ArrayList<NetworkItems> items = new ArrayList<>();
        for (int i = 0; i < (withDenied ? 6 : 3); i++) {
            // Rows 0 to 2 use the right passwords and rows 3 to 5 use wrong.
            String pass = i < 3 ? PASS : "wrong";
            String type = TYPES[i % 3];
            // WebDAV carries its port in the URL; SMB and FTP store host and port separately, and
            // SMB also the share.
            items.add(type.equals("WebDAV") ? new NetworkItems("dav", "http://127.0.0.1:" + davPort + "/", "u", pass, type, "", "", "")
                    : type.equals("SMB") ? new NetworkItems("smb", "127.0.0.1", smbUser, i < 3 ? SMB_PASS : pass, type, "" + smbPort, "share", "")
                    : new NetworkItems("ftp", "127.0.0.1", "u", pass, type, "" + ftpPort, "", ""));
        }
        // Saved before the activity starts so the tab loads these entries.
        new Prefs(RuntimeEnvironment.getApplication()).updateNetworkItem(items);
        return networkTab();
    }

    private MainActivity networkTab() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        // Taps the bottom navigation item that shows the network tab.
        c.get().findViewById(R.id.network_fragment).performClick();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private static NetworkFragment networkFragment(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof NetworkFragment) return (NetworkFragment) f;
        throw new AssertionError("no network tab");
    }

    /** Taps the saved server in the given row of the network tab and starts the activity it asks for. */
    private NetworkFilesActivity open(MainActivity main, int row) {
        layout(networkFragment(main).recyclerView).getChildAt(row).performClick();
        // Robolectric records the started intent instead of running it, so the activity is built
        // from it below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NetworkFilesActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NetworkFilesActivity> c = Robolectric.buildActivity(NetworkFilesActivity.class, intent).setup();
        started.add(c);
        return c.get();
    }

    /** Taps the file in the given row of a listing and returns the URL of the player it starts. */
    private static String playUrl(NetworkFilesActivity files, int row) throws InterruptedException {
        layout(rv(files)).getChildAt(row).performClick();
        Intent[] play = new Intent[1];
        waitFor(() -> (play[0] = shadowOf(files).getNextStartedActivity()) != null);
        // The data string is the URL the player is asked to play.
        return play[0].getDataString();
    }

    private static AlertDialog sheetAction(RecyclerView list, int row, int action) {
        // The more button opens the entry's bottom sheet; the returned dialog is whatever the
        // action opened, such as the edit form or a confirmation.
        layout(list).getChildAt(row).findViewById(R.id.more_container).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void menu(Object screen, int item) {
        Toolbar bar = screen instanceof Fragment ? ((Fragment) screen).getView().findViewById(R.id.toolbar) : ((Activity) screen).findViewById(R.id.toolbar);
        ShadowLooper.idleMainLooper();
        // The app's handlers return the superclass's false even when they act.
        assertNotNull(bar.getMenu().findItem(item));
        bar.getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void type(android.app.Dialog dialog, int field, String text) {
        ((TextView) dialog.findViewById(field)).setText(text);
    }

    private static RecyclerView rv(Activity files) {
        return files.findViewById(R.id.network_files_rv);
    }

    private static boolean loading(Activity files) {
        return files.findViewById(R.id.loading_indicator).getVisibility() == View.VISIBLE;
    }

    private static RecyclerView layout(RecyclerView rv) {
        // Measures and lays out the list at a fixed 1080 by 4000 px so a child exists for every
        // row before getChildAt is read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    private static List<String> texts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        layout(rv);
        // Child order is the shown order, so the list reflects the current sort.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    private static List<String> names(Activity files) {
        // Empty until the screen has set an adapter.
        return rv(files).getAdapter() == null ? new ArrayList<>() : texts(rv(files), R.id.fileAndDirName);
    }

    /** Each row as "name size date" (size only where it is shown). */
    private static List<String> rows(Activity files) {
        RecyclerView rv = layout(rv(files));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView size = row.findViewById(R.id.sizeOrCount);
            out.add(((TextView) row.findViewById(R.id.fileAndDirName)).getText() + (size.getVisibility() == View.VISIBLE ? " " + size.getText() : "")
                    + " " + ((TextView) row.findViewById(R.id.fileAndDirDate)).getText());
        }
        return out;
    }

    /** The root listing's names: jcifs names a folder with its trailing slash. */
    private static List<String> root(String type) {
        List<String> names = new ArrayList<>(ROOT);
        if (type.equals("SMB")) names.set(0, "Trips/");
        return names;
    }

    private static String row(String type, File f) {
        // Files get "name size date", e.g. "b.mp4", its formatted size, then its day in
        // yyyy-MM-dd; folders have no size.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(f.lastModified()));
        if (f.isDirectory()) return f.getName() + (type.equals("SMB") ? "/ " : " ") + date;
        return f.getName() + " " + Formatter.formatFileSize(RuntimeEnvironment.getApplication(), f.length()) + " " + date;
    }

    /** Runs the main looper (advancing the clock) while worker threads work, until the condition holds; at most 20 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        // The condition is checked before each pass, and each pass advances the looper clock by 10
        // ms.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    // ---- peers and HTTP

    private static File tree(String type) {
        return new File(work, type);
    }

    private static File ffmpeg(int seconds) throws Exception {
        File f = new File(work, seconds + "s.mp4");
        // 320x240 at 10 fps with a sine track; -nostdin keeps ffmpeg from reading the test's
        // standard input.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=10",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest", f.getPath()).redirectErrorStream(true).redirectOutput(new File(work, "ffmpeg.log")).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        return f;
    }

    private static void copy(File from, File to, long modified) throws IOException {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Set after the copy, which stamps the new file with the current time.
        to.setLastModified(modified);
    }

    private static int freePort() throws IOException {
        // Binds an ephemeral port and releases it for a server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static boolean accepts(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Binds the first free port of the app's local servers (8888 up), so that they must move on. */
    private static ServerSocket takeAppPort() throws IOException {
        for (int port = 8888; ; port++) {
            try {
                return new ServerSocket(port, 0, java.net.InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                // Gives up once the scan passes port 8980.
                assertTrue(port < 8980);
            }
        }
    }

    /** Starts an app server; its run() sets SMB_PORT while it looks for a free port (the player waits 300 ms too). */
    private static SmbServer serve(SmbServer server) throws InterruptedException {
        server.start();
        // Gives run() time to bind a port and publish SMB_PORT before callers read it.
        Thread.sleep(500);
        return server;
    }

    private static byte[] get(String url, String range, int status) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        if (range != null) c.setRequestProperty("Range", range);
        assertEquals(url + " " + range, status, c.getResponseCode());
        // Only a.mp4, the 3 s video, is asked for past its end, so its length is the expected
        // total.
        if (status == 416) assertEquals("bytes */" + video3s.length(), c.getHeaderField("Content-Range"));
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            // A response without a body stream gives an empty array.
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }
}
