package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.database.Cursor;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.activities.MainActivity;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.PrivacyPolicyActivity;
import com.example.videoplayer.activities.SettingsActivity;
import com.example.videoplayer.activities.Utils;
import com.example.videoplayer.fragments.FolderFragment;
import com.example.videoplayer.fragments.MeFragment;
import com.example.videoplayer.fragments.NetworkFragment;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Issue 4: the app's start, its settings, the Me tab, the privacy policy, the update check and the donate dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {
    /** A version page as the update host serves it: version, message lines, download link. */
    private static final String LINK = "http://myplayer.example/download";
    /**
     * The paragraphs hold the version, the message lines, then the link; the callers take the last
     * token as the link.
     */
    private static final String NEWER = "<html><head><title>MYPlayer</title></head><body><p>2.0</p><p>fix-a</p><p>fix-b</p><p>" + LINK + "</p></body></html>";
    /**
     * The same page with another version, which the tests expect the app not to count as newer
     * than its own.
     */
    private static final String SAME = NEWER.replace("2.0", "1.0");

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its roots in a static map: those of an earlier test's data directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void lightMode() {
        // The default night mode is a static of AppCompat that outlives the test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    // ------------------------------------------------------------------ 1. start

    @Test
    public void start_showsFolderTabFirst_tabsSwitch_tappingShownTabScrollsToTop() throws Exception {
        // Twenty folders, each holding one real clip, give a list tall enough to scroll.
        File video = makeVideo();
        Set<String> folders = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            File dir = new File(app.getFilesDir(), "Movies" + i);
            assertTrue(dir.mkdirs());
            Files.copy(video.toPath(), new File(dir, "clip.mp4").toPath());
            folders.add(dir.getPath());
        }
        // The folder tab is expected to show these 20 folders from the cache.
        new Prefs(app).updateFolderListCache(folders);

        MainActivity main = start();
        FolderFragment folderTab = (FolderFragment) shownTab(main);
        tapTab(main, R.id.network_fragment);
        assertTrue(shownTab(main) instanceof NetworkFragment);
        tapTab(main, R.id.me_fragment);
        assertTrue(shownTab(main) instanceof MeFragment);
        tapTab(main, R.id.folder_fragment);
        // Same instance: switching tabs keeps the folder fragment instead of building a new one.
        assertSame(folderTab, shownTab(main));

        RecyclerView list = folderTab.recyclerView;
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolls 600 px down so a return to the top can be seen.
        list.scrollBy(0, 600);
        assertTrue(list.computeVerticalScrollOffset() > 0);
        tapTab(main, R.id.folder_fragment);
        // Three emulated seconds leave time for a smooth scroll back to offset 0.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, list.computeVerticalScrollOffset());
    }

    @Test
    public void setAppTheme_givesEachSavedColourItsTheme() {
        // Each pair is a swatch colour and the theme that colour must select.
        int[][] colourTheme = {
                {R.color.colorPrimary, R.style.Theme_Default}, {R.color.color_custom_Blue, R.style.Theme_Blue},
                {R.color.color_custom_Teal, R.style.Theme_Teal}, {R.color.color_custom_Green, R.style.Theme_Green},
                {R.color.color_custom_purple, R.style.Theme_Purple}, {R.color.color_custom_Yellow, R.style.Theme_Yellow},
                {R.color.color_custom_Red, R.style.Theme_Red}, {R.color.color_custom_Pink, R.style.Theme_Pink},
                {R.color.color_custom_deep_orange, R.style.Theme_DeepOrange}, {R.color.color_custom_indigo, R.style.Theme_Indigo},
                {R.color.color_custom_Lime, R.style.Theme_Lime}, {R.color.color_custom_Brown, R.style.Theme_Brown},
                {R.color.color_custom_Grey, R.style.Theme_Grey}};
        for (int[] pair : colourTheme) {
            int colour = app.getColor(pair[0]);
            // Theme resource 0 gives a wrapper with no theme set, so `setAppTheme` must apply one.
            ContextThemeWrapper context = new ContextThemeWrapper(app, 0);
            new Prefs(context).setAppTheme(colour);
            String name = app.getResources().getResourceEntryName(pair[1]);
            // The entry name labels a failing pair, for example Theme_Teal.
            assertEquals(name, pair[1], context.getThemeResId());
            TypedValue primary = new TypedValue();
            assertTrue(context.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true));
            // The applied theme's colorPrimary must resolve to the very colour that chose it.
            assertEquals(name, colour, primary.data);
        }
        // A colour of no swatch leaves the theme as it is.
        ContextThemeWrapper blue = new ContextThemeWrapper(app, R.style.Theme_Blue);
        // No swatch has this colour, so the wrapper keeps Theme_Blue.
        new Prefs(blue).setAppTheme(0xFF010203);
        assertEquals(R.style.Theme_Blue, blue.getThemeResId());
    }

    // ------------------------------------------------------------------ 2. settings

    @Test
    public void settings_darkModeTogglesNightMode() {
        SettingsActivity.SettingsFragment settings = openSettings(start());
        // Night mode is off before the tap, so any change comes from the preference.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        clickPreference(settings, "darkmodeSettings");
        // Not idled: Robolectric's recreation of the two open activities in night mode nests and fails.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void settings_subtitleFontDialogStoresTheChoice() {
        SettingsActivity.SettingsFragment settings = openSettings(start());
        clickPreference(settings, "subtitleButton");
        // The subtitle font dialog's list, whose item 2 must be "lato".
        ListView fonts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("lato", fonts.getAdapter().getItem(2));
        // Position and id are both 2; the choice is stored as index 2 and shown as the
        // preference's summary.
        fonts.performItemClick(fonts.getChildAt(2), 2, 2);
        assertEquals(2, new Prefs(app).subtitleFont);
        assertEquals("lato", settings.findPreference("subtitleButton").getSummary());
    }

    @Test
    public void prefsReload_keepsTheSeekIncrement() throws Exception {
        // The subtitle font entry reloads the settings' Prefs; nothing stored means the 10 s default.
        Prefs prefs = new Prefs(app);
        // Reloading with nothing stored must keep the default.
        prefs.loadUserPreferences();
        Field increment = Prefs.class.getDeclaredField("doubleClickIncrement");
        increment.setAccessible(true);
        // The increment is held in milliseconds: 10 s is 10 000.
        assertEquals(10_000, increment.getInt(prefs));
    }

    @Test
    public void settings_customColourIsPickedStoredAndRelaunchOffered() {
        SettingsActivity.SettingsFragment settings = openSettings(start());
        clickPreference(settings, "customColorSettings");
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        int teal = app.getColor(R.color.color_custom_Teal);
        ArrayList<View> swatches = new ArrayList<>();
        // Swatches are found by content description, the colour as 8 uppercase hex digits of ARGB;
        // for example 0xFF010203 gives "#FF010203".
        picker.getWindow().getDecorView().findViewsWithText(swatches, String.format("#%08X", teal), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(0).performClick();
        idle();
        // The picked colour is stored at once, and a snackbar offers a relaunch to apply it.
        assertEquals(teal, new Prefs(app).customColorSettings);
        TextView snackbar = settings.requireActivity().findViewById(R.id.snackbar_text);
        assertEquals(app.getString(R.string.settings_relaunch_to_take_effect), snackbar.getText().toString());
        // Its action is Relaunch, which ends the process: not tapped here.
        assertEquals(app.getString(R.string.globle_relaunch), ((TextView) settings.requireActivity().findViewById(R.id.snackbar_action)).getText().toString());
    }

    @Test
    public void settings_externalSdCardDialogListsTheVolumes() {
        // A directory under the cache stands in as the removable volume's path.
        File card = new File(app.getCacheDir(), "1A2B-3C4D");
        assertTrue(card.mkdirs());
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "sd", card, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());
        SettingsActivity.SettingsFragment settings = openSettings(start());
        clickPreference(settings, "externalSDcard");
        TextView devices = ShadowDialog.getLatestDialog().findViewById(R.id.external_devices_textview);
        // The dialog lists each volume's path on a line of its own, so the path is followed by a
        // newline.
        assertTrue(devices.getText().toString(), devices.getText().toString().contains(card.getAbsolutePath() + "\n"));
    }

    @Test
    public void settings_bluetoothKeyboardDialogShows() {
        SettingsActivity.SettingsFragment settings = openSettings(start());
        clickPreference(settings, "blueToothKeyboard");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's message is compared with the string resource it shows.
        assertEquals(app.getString(R.string.outputBlueteethKeyboardMessage), message(dialog));
    }

    // ------------------------------------------------------------------ 3. bug report

    @Test
    public void meTabBugReportCard_sendsEmailWithTheLogThroughTheFileProvider() throws Exception {
        MainActivity main = start();
        tapTab(main, R.id.me_fragment);
        // The log file does not exist until the bug report is requested.
        assertFalse(new File(app.getFilesDir(), "MYPlayer_log.txt").exists());
        shownTab(main).requireView().findViewById(R.id.bug_report).performClick();
        Intent send = chosenEmail(main);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI from the file provider for the log in the files
        // directory, not a file path.
        assertEquals(Uri.parse("content://com.myplayer.fileprovider/files/MYPlayer_log.txt"), log);
        // A toast asks the user to pick an e-mail client.
        assertEquals(app.getString(R.string.please_select_email_client), ShadowToast.getTextOfLatestToast());
        String text = read(app.getContentResolver().openInputStream(log));
        // Read back through the content resolver, the log must contain a device info section with
        // the model.
        assertTrue(text, text.contains("Device info") && text.contains(Build.MODEL));
    }

    @Test
    public void folderTabBugReport_attachesTheLogWithDeviceInfo() throws Exception {
        MainActivity main = start();
        // The same report, reached from the main screen's options menu, must also include the API
        // level.
        shadowOf(main).clickMenuItem(R.id.bug_report);
        Uri log = chosenEmail(main).getParcelableExtra(Intent.EXTRA_STREAM);
        String text = read(app.getContentResolver().openInputStream(log));
        assertTrue(text, text.contains("Device info") && text.contains(Build.MODEL) && text.contains("API " + Build.VERSION.SDK_INT));
    }

    // ------------------------------------------------------------------ 4. privacy policy

    @Test
    public void settingsPrivacyEntry_showsThePrivacyPolicyAsset() throws Exception {
        SettingsActivity.SettingsFragment settings = openSettings(start());
        clickPreference(settings, "PrivacyPolicyInSettings");
        Intent next = shadowOf(settings.requireActivity()).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
        // The asset is read directly so the screen's text can be compared with it.
        String asset = read(app.getAssets().open("privacy_policy.html"));
        assertTrue(asset.contains("<h2>Privacy policy</h2>"));
        // Line breaks are dropped before parsing, as legacy mode HTML would show them, so the two
        // texts must match exactly.
        assertEquals(Html.fromHtml(asset.replace("\n", ""), Html.FROM_HTML_MODE_LEGACY).toString(),
                ((TextView) policy.findViewById(R.id.privacy)).getText().toString());
    }

    // ------------------------------------------------------------------ 5. update check

    @Test
    public void settingsCheckUpdate_newerShowsUpdateDialog_notNewerShowsNoNewVersion() throws Exception {
        AtomicReference<String> page = new AtomicReference<>(SAME);
        AtomicInteger hits = new AtomicInteger();
        // `serveHttps` replaces the JVM-wide default socket factory, so the old one is kept here
        // and restored in `finally`.
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsServer server = serveHttps(page, hits);
        try {
            MainActivity main = start();
            // Starting the main screen makes its own check; the test waits for that answer, which
            // is not newer, before using the server again.
            awaitHits(hits, 1); // the folder tab's own check, with nothing newer
            SettingsActivity.SettingsFragment settings = openSettings(main);
            page.set(NEWER);
            clickPreference(settings, "checkUpdateInSettings");
            // The newer page gives a dialog titled with its version, showing one message line per
            // line break.
            AlertDialog update = awaitDialog(null);
            assertEquals("2.0", title(update));
            assertEquals("fix-a\nfix-b\n", message(update));
            // The negative button opens the download link.
            update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(Uri.parse(LINK), shadowOf(settings.requireActivity()).getNextStartedActivity().getData());

            page.set(SAME);
            clickPreference(settings, "checkUpdateInSettings");
            // A different dialog must appear; passing the previous one keeps the test from taking
            // it for the new answer.
            AlertDialog none = awaitDialog(update);
            assertEquals("1.0", title(none));
            assertEquals(app.getString(R.string.globle_no_new_version), message(none));

            // Parts compare as numbers: 1.10 is newer than 1.9.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
            page.set(NEWER.replace("2.0", "1.10"));
            clickPreference(settings, "checkUpdateInSettings");
            AlertDialog newer = awaitDialog(none);
            assertEquals("1.10", title(newer));

            // A check that reads nothing says it failed, not that there is no new version.
            page.set("");
            clickPreference(settings, "checkUpdateInSettings");
            assertEquals(app.getString(R.string.globle_failed), message(awaitDialog(newer)));
        } finally {
            // The server is stopped and the factory restored even when an assertion fails, so
            // later tests bind the port and connect with the platform factory.
            server.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
        }
    }

    @Test
    public void folderTabCheckAtStart_onlyNewerShowsUpdateDialog_notWithin12HoursOfCancel() throws Exception {
        AtomicReference<String> page = new AtomicReference<>(SAME);
        AtomicInteger hits = new AtomicInteger();
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsServer server = serveHttps(page, hits);
        try {
            // With SAME served, the first start answers with no dialog.
            start();
            awaitHits(hits, 1);
            assertNull(ShadowDialog.getLatestDialog());

            page.set(NEWER);
            // A second main screen, now served NEWER, shows the update dialog.
            start();
            AlertDialog update = awaitDialog(null);
            assertEquals("2.0", title(update));
            assertEquals("fix-a\nfix-b\n", message(update));
            // The neutral button dismisses the dialog, and the test expects no dialog at the next
            // start.
            update.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            start();
            // The third start still fetches the page, which makes the third hit, but the latest
            // dialog must stay the earlier one.
            awaitHits(hits, 3);
            assertSame(update, ShadowDialog.getLatestDialog());
        } finally {
            server.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
        }
    }

    @Test
    public void folderTabCheckAtStart_screenLeftBeforeTheAnswer_showsNothing() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsServer server = serveHttps(new AtomicReference<>(NEWER), hits);
        try {
            // The screen is destroyed before the answer comes, so even a newer version must show
            // no dialog.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            awaitHits(hits, 1);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            server.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
        }
    }

    @Test
    public void versionParser_oddInput() {
        // Null, empty and a page with an empty body all give the empty string.
        assertEquals("", Utils.versionParser(null));
        assertEquals("", Utils.versionParser(""));
        assertEquals("", Utils.versionParser(" \n<html><body></body></html>\n"));
        // An HTML page: head, script, style and comments go, tags and line breaks become single spaces.
        assertEquals("2.1 fix-a fix-b & more http://x.example/d",
                Utils.versionParser("<html><head><title>v</title><style>p{}</style></head><body><!-- c --><script>x()</script>\n"
                        + "<p>2.1</p>\n<p>fix-a<br>fix-b&nbsp;&amp;&nbsp;more</p><a href=\"y\">http://x.example/d</a></body></html>"));
        // No link: the tokens are kept as they are (the callers then take the last one as the link).
        assertEquals("2.1 fix-a", Utils.versionParser("2.1\r\n\tfix-a\n"));
        // A host that does not answer gives an empty body.
        assertEquals("", Utils.doGetVersion("http://127.0.0.1:1/version.html"));
    }

    // ------------------------------------------------------------------ 6. donate

    @Test
    public void donate_entriesSaveTheirImageToTheGalleryAndOpenTheirApp() throws Exception {
        MainActivity main = start();
        donate(main, DialogInterface.BUTTON_NEUTRAL);
        // The neutral entry starts the named launcher activity of another app and saves its image,
        // confirmed by a toast.
        assertEquals("com.tencent.mm/com.tencent.mm.ui.LauncherUI", shadowOf(main).getNextStartedActivity().getComponent().flattenToString());
        assertEquals(app.getString(R.string.main_donate_wechat_photo_saved), ShadowToast.getTextOfLatestToast());
        donate(main, DialogInterface.BUTTON_NEGATIVE);
        // The negative entry opens a custom-scheme URI and saves the other image.
        assertEquals(Uri.parse("alipayqr://platformapi/startapp?saId=10000007"), shadowOf(main).getNextStartedActivity().getData());
        assertEquals(app.getString(R.string.main_donate_ali_photo_saved), ShadowToast.getTextOfLatestToast());

        List<String> gallery = new ArrayList<>();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor rows = app.getContentResolver().query(images, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE}, null, null, MediaStore.MediaColumns._ID)) {
            while (rows.moveToNext()) {
                byte[] image = app.getContentResolver().openInputStream(ContentUris.withAppendedId(images, rows.getLong(0))).readAllBytes();
                // Bytes 1 to 3 of a PNG file's signature read "PNG", which shows the saved data is
                // a PNG image.
                gallery.add(rows.getString(1) + " " + rows.getString(2) + " " + new String(image, 1, 3, StandardCharsets.US_ASCII));
            }
        }
        assertEquals(Arrays.asList("wechat.png image/png PNG", "ali_red_packet.png image/png PNG"), gallery);
    }

    @Test
    public void donate_missingAppGivesItsToast() {
        MainActivity main = start();
        // With activity checks on, intents that resolve to nothing throw instead of being
        // recorded, so the app's not-installed branch runs.
        shadowOf(app).checkActivities(true);
        donate(main, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.main_donate_Wechat_not_installed), ShadowToast.getTextOfLatestToast());
        donate(main, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.main_donate_Alipay_not_installed), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity start() {
        // Idling after setup lets posted work, such as the start-up check, run before the test
        // acts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        // Runs all main-looper work that is due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one visible fragment of the tab container. */
    private static Fragment shownTab(MainActivity main) {
        // Exactly one fragment must be visible; a second one fails the test at once.
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertNull("two tabs shown", shown);
                shown = f;
            }
        }
        assertNotNull(shown);
        return shown;
    }

    private static void tapTab(MainActivity main, int itemId) {
        // Taps the bottom navigation item as a user would, then idles so the fragment transaction
        // commits.
        main.findViewById(R.id.bottom_navigation).findViewById(itemId).performClick();
        idle();
    }

    /** Me tab, its settings card, then the activity that the card starts. */
    private static SettingsActivity.SettingsFragment openSettings(MainActivity main) {
        // Opens settings the way a user does, from the Me tab's card, and checks the intent before
        // building the activity.
        tapTab(main, R.id.me_fragment);
        shownTab(main).requireView().findViewById(R.id.settings).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        idle();
        // The fragment is found in the container the settings activity fills.
        return (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_frameLayout);
    }

    /** Taps the preference's row in the settings list. */
    private static void clickPreference(SettingsActivity.SettingsFragment settings, String key) {
        RecyclerView list = settings.getListView();
        // The preference adapter maps a key to its row, so rows are found by key and not by
        // position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // Scrolling first makes sure the row has a view holder; one off screen would be null.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static Intent chosenEmail(MainActivity main) {
        // The app wraps its SEND intent in a chooser, so the inner intent is taken from
        // `EXTRA_INTENT`.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The type `message/rfc822` is the one that matches e-mail clients.
        assertEquals("message/rfc822", send.getType());
        return send;
    }

    private void donate(MainActivity main, int button) {
        // The dialog is opened from the options menu and checked by its title before a button is
        // tapped.
        shadowOf(main).clickMenuItem(R.id.donate);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.main_donate), title(dialog));
        dialog.getButton(button).performClick();
        idle();
    }

    private static String title(Dialog dialog) {
        // `alertTitle` is AppCompat's id for an alert dialog's title.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits (main looper turning) for a shown dialog other than the given one. */
    private static AlertDialog awaitDialog(Dialog previous) throws InterruptedException {
        // Polls until the latest dialog is a different one and is showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits until the server has answered n requests and the app has had time to act on the answer. */
    private static void awaitHits(AtomicInteger hits, int n) throws InterruptedException {
        // The server counts a hit only after its response is closed, so the app may still be
        // handling the answer; half a second of real time and one emulated second let it act.
        await(() -> hits.get() >= n);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Counted, not timed: the emulated clock may stand in for System's in this sandbox.
        for (int wait = 0; !done.getAsBoolean(); wait++) {
            assertTrue("timed out", wait < 400);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Serves the page as /version.html on 127.0.0.1:port (the hosts file maps the update hosts there). */
    private static <S extends HttpServer> S serve(S server, int port, AtomicReference<String> page, AtomicInteger hits) throws Exception {
        // The handler reads the page on each request, so a test can swap it between checks; the
        // exact body length goes into the response headers.
        server.createContext("/version.html", exchange -> {
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted after the response is closed, so a hit means the client has its answer.
            hits.incrementAndGet();
        });
        // Retries up to 150 times, 200 ms apart, about 30 s, then rethrows the bind error.
        for (int wait = 0; ; wait++) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", port), 0);
                break;
            } catch (BindException busy) {
                // Another test run on this machine holds the port for a moment.
                if (wait == 150) throw busy;
                Thread.sleep(200);
            }
        }
        // The server starts only after a successful bind.
        server.start();
        return server;
    }

    /** The update hosts over https on 443, with a certificate made now, which this JVM's HTTPS clients trust. */
    private static HttpsServer serveHttps(AtomicReference<String> page, AtomicInteger hits) throws Exception {
        // Makes a unique name, then deletes the file so that keytool creates a new keystore at
        // that path.
        File store = File.createTempFile("updates", ".p12");
        assertTrue(store.delete());
        // An RSA 2048 key pair valid for 2 days, whose certificate lists the three update host
        // names as subject alternative names, so host checks pass for each.
        java.lang.Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "updates", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=updates.example",
                "-ext", "SAN=dns:updates.example,dns:myplayer.example,dns:update-host.example", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // Merged output is read before waiting, so a full pipe cannot block keytool, and it
        // becomes the failure message.
        String out = read(keytool.getInputStream());
        assertEquals(out, 0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        // A trust store that holds only the new certificate, so clients trust this server and no
        // other.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("updates", keys.getCertificate("updates"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // One TLS context serves both sides: the server presents the key, and HTTPS clients that
        // use the default factory trust it.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Port 443 is the https default, so update URLs without a port reach this server.
        return serve(server, 443, page, hits);
    }

    /** A real 3 s video made by ffmpeg. */
    private File makeVideo() throws Exception {
        File video = new File(app.getCacheDir(), "clip.mp4");
        // The same 3 s 320x240 test pattern with a sine tone, written to the cache directory.
        java.lang.Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=3:size=320x240:rate=10", "-f", "lavfi", "-i", "sine=duration=3", "-shortest",
                video.getPath()).redirectErrorStream(true).start();
        // Output is read before waiting so ffmpeg cannot block on a full pipe; it becomes the
        // failure message.
        String out = read(ffmpeg.getInputStream());
        assertEquals(out, 0, ffmpeg.waitFor());
        return video;
    }

    private static String read(InputStream in) throws Exception {
        // The stream is always closed, including streams the caller opened, after everything is
        // read as UTF-8.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
