package com.example.videoplayer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.R;
import com.example.videoplayer.adapters.MediaFiles;
import com.example.videoplayer.adapters.PlaybackIconsAdapter;
import com.example.videoplayer.adapters.PlayerPlaylistAdapter;
import com.example.videoplayer.models.IconModal;
import com.example.videoplayer.smb.SmbServer;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.SmbFile;

/**
 * The player screen. Plays one video of its playlist at a time with ExoPlayer, resuming each at the
 * position Prefs saved for it. Local files and SAF URIs are read directly, WebDAV over HTTP with
 * basic auth, SMB files through a local SmbServer started for the file being played, FTP files
 * through the FtpServer that NetworkFilesFragment started.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    private static final float[] PLAYBACK_SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
    /**
     * Prefs.orientation: 0 landscape, 1 portrait, 2 follows the sensor (the default).
     */
    private static final int[] ORIENTATIONS = {ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR};
    /**
     * Prefs.subtitleFont: 0 the default font, 1 to 3 these fonts from assets/fonts, -1 the .ttf
     * file in Prefs.customSubtitleFont.
     */
    private static final String[] SUBTITLE_FONTS = {null, "consolas", "lato", "courier"};

    PlayerView playerView;
    ExoPlayer player;
    RecyclerView recyclerViewIcons;
    PlaybackIconsAdapter playbackIconsAdapter;
    ArrayList<IconModal> iconModalArrayList = new ArrayList<>();
    public AlertDialog playlistAlertDialog;
    Prefs mPrefs;
    ArrayList<MediaFiles> mVideoFiles = new ArrayList<>();
    /**
     * For SMB: the raw smb:// paths, in the same order as mVideoFiles.
     */
    ArrayList<MediaFiles> rawVideoFiles;
    /**
     * Index in mVideoFiles of the video the player holds.
     */
    int position;
    /**
     * True when the playlist is a folder's list, so the index is that folder's position too.
     */
    boolean isFolderPlaylist;
    String netProtocolType;
    String username;
    String password;
    SmbServer smbServer;
    /**
     * Counts switch requests, so that a server start which finishes after a newer switch is
     * dropped.
     */
    int switchRequest = 0;
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The window's brightness, 0 to 255.
     */
    float brightness;

    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (player == null || action == null) {
                return;
            }
            switch (action) {
                case "PREVIOUS":
                    stepPlaylist(-1);
                    break;
                case "PLAY":
                    if (player.getPlayWhenReady()) {
                        player.pause();
                    } else {
                        player.play();
                    }
                    break;
                case "NEXT":
                    stepPlaylist(1);
                    break;
                case "CLOSE":
                    savePlayer();
                    stopService(new Intent(VideoPlayerActivity.this, PlayerService.class));
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = new Prefs(this);
        mPrefs.setPlayerTheme(mPrefs.customColorSettings);
        setContentView(R.layout.activity_video_player);
        playerView = findViewById(R.id.exoplayer_view);
        recyclerViewIcons = findViewById(R.id.recyclerview_icon);
        setRequestedOrientation(ORIENTATIONS[orientationIndex(mPrefs.orientation)]);
        applySubtitleStyle();
        setIcons();
        setGestures();

        IntentFilter filter = new IntentFilter();
        filter.addAction("PREVIOUS");
        filter.addAction("PLAY");
        filter.addAction("NEXT");
        filter.addAction("CLOSE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, filter);
        }

        handleIntent(getIntent());
    }

    /**
     * The activity is singleTask: the notification only brings it back to the front, any other
     * intent replaces what is playing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("open_from_notification_panel".equals(intent.getAction()) && player != null) {
            return;
        }
        savePlayer();
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        ArrayList<MediaFiles> list;
        int startPosition = 0;
        rawVideoFiles = null;
        isFolderPlaylist = false;
        netProtocolType = null;
        username = null;
        password = null;
        if ("open_from_folder".equals(action)) {
            list = intent.getParcelableArrayListExtra("videoArrayList");
            startPosition = intent.getIntExtra("position", 0);
            isFolderPlaylist = list != null;
            if (list == null) {
                list = singleVideo(intent.getStringExtra("videoUri"));
            }
        } else if ("network.item.play".equals(action)) {
            netProtocolType = intent.getStringExtra("netProtocolType");
            username = intent.getStringExtra("network.item.username");
            password = intent.getStringExtra("network.item.password");
            list = intent.getParcelableArrayListExtra("networkVideoPlaylist");
            if ("SMB".equals(netProtocolType)) {
                rawVideoFiles = intent.getParcelableArrayListExtra("smbVideoFilesCopy");
            }
            // The data is the clicked file; the playlist holds it among the folder's files.
            startPosition = -1;
            for (int i = 0; list != null && i < list.size(); i++) {
                if (list.get(i).getPath().equals(intent.getDataString())) {
                    startPosition = i;
                    break;
                }
            }
            if (startPosition == -1) {
                list = singleVideo(intent.getDataString());
                rawVideoFiles = null;
                startPosition = 0;
            } else if ("FTP".equals(netProtocolType)) {
                // NetworkFilesFragment's FtpServer serves the clicked file only, whatever the URL
                // asks for: the playlist is that file.
                list = new ArrayList<>(list.subList(startPosition, startPosition + 1));
                startPosition = 0;
            }
        } else if ("open_from_notification_panel".equals(action)) {
            // Only reached by a new instance: the one that posted the notification is gone, so the
            // last video that Prefs saved is brought back.
            list = singleVideo(mPrefs.mediaUri == null ? null : mPrefs.mediaUri.toString());
        } else {
            // open_from_FAB_in_folder, open_from_FAB_in_file and Intent.ACTION_VIEW: the data.
            list = singleVideo(intent.getDataString());
        }
        if (list == null || list.isEmpty()) {
            finish();
            return;
        }
        mVideoFiles = list;
        if (startPosition < 0 || startPosition >= list.size()) {
            startPosition = 0;
        }
        position = startPosition;
        // A server of the previous intent's video is no longer needed.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                stopServers();
            }
        });
        initializePlayer();
        switchToNewVideo(startPosition);
    }

    /**
     * A one-entry playlist for a path or URI. Local files and content URIs are "videoTypeLocal",
     * anything else (a typed URL) "videoTypeNetwork".
     */
    private ArrayList<MediaFiles> singleVideo(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(path);
        String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : path;
        String size = "0";
        String dateAdded = "0";
        String duration = "0";
        String videoType = "videoTypeNetwork";
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        }
        if (path.startsWith("/")) {
            File file = new File(path);
            name = file.getName();
            size = String.valueOf(file.length());
            dateAdded = String.valueOf(file.lastModified() / 1000);
            duration = null;
            videoType = "videoTypeLocal";
        } else if ("content".equals(uri.getScheme())) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(this, uri);
            if (documentFile != null) {
                if (documentFile.getName() != null) {
                    name = documentFile.getName();
                }
                size = String.valueOf(documentFile.length());
                dateAdded = String.valueOf(documentFile.lastModified() / 1000);
            }
            duration = null;
            videoType = "videoTypeLocal";
        }
        ArrayList<MediaFiles> list = new ArrayList<>();
        list.add(new MediaFiles(name, size, duration, path, dateAdded, videoType));
        return list;
    }

    private void initializePlayer() {
        if (player != null) {
            player.release();
        }
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        if ("WebDAV".equals(netProtocolType) && username != null && !username.isEmpty()) {
            HashMap<String, String> headers = new HashMap<>();
            String credentials = username + ":" + (password == null ? "" : password);
            headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            httpDataSourceFactory.setDefaultRequestProperties(headers);
        }
        // decoderPriority holds the extension renderer mode: 0 off, 1 on, 2 prefer.
        int extensionRendererMode;
        if (mPrefs.decoderPriority == 0) {
            extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        } else if (mPrefs.decoderPriority == 1) {
            extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
        } else {
            extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
        }
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this,
                new DefaultRenderersFactory(this).setExtensionRendererMode(extensionRendererMode))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpDataSourceFactory)));
        if (mPrefs.doubleClickIncrement > 0) {
            builder.setSeekBackIncrementMs(mPrefs.doubleClickIncrement)
                    .setSeekForwardIncrementMs(mPrefs.doubleClickIncrement);
        }
        player = builder.build();
        player.setPlaybackSpeed(mPrefs.playBackSpeed);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                startPlayerService(playWhenReady);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Utils.showLongToast(VideoPlayerActivity.this, error.getMessage());
            }
        });
        // The controller's previous/next step through the playlist, as the notification's do.
        playerView.setPlayer(new ForwardingPlayer(player) {
            @Override
            public boolean isCommandAvailable(int command) {
                if (command == COMMAND_SEEK_TO_PREVIOUS) {
                    return position > 0;
                } else if (command == COMMAND_SEEK_TO_NEXT) {
                    return position < mVideoFiles.size() - 1;
                }
                return super.isCommandAvailable(command);
            }

            @Override
            public void seekToPrevious() {
                stepPlaylist(-1);
            }

            @Override
            public void seekToNext() {
                stepPlaylist(1);
            }
        });
    }

    /**
     * Saves the current video and plays the one step items away, when the playlist has it.
     */
    private void stepPlaylist(int step) {
        if (position + step >= 0 && position + step < mVideoFiles.size()) {
            savePlayer();
            switchToNewVideo(position + step);
        }
    }

    /**
     * Plays item newPosition of the playlist. An SMB file first gets its local server, started off
     * the main thread; its URL is then played on the main thread.
     */
    public void switchToNewVideo(int newPosition) {
        if (player == null || newPosition < 0 || newPosition >= mVideoFiles.size()) {
            return;
        }
        final int request = ++switchRequest;
        if (rawVideoFiles != null && newPosition < rawVideoFiles.size()) {
            final MediaFiles rawVideo = rawVideoFiles.get(newPosition);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String url = startSmbServer(rawVideo);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (request == switchRequest && player != null) {
                                playVideo(newPosition, url != null ? url : mVideoFiles.get(newPosition).getPath());
                            }
                        }
                    });
                }
            });
        } else {
            playVideo(newPosition, mVideoFiles.get(newPosition).getPath());
        }
    }

    private void playVideo(int newPosition, String playPath) {
        position = newPosition;
        long resumePosition = mPrefs.getPosition(Uri.parse(mVideoFiles.get(position).getPath()));
        player.setMediaItem(MediaItem.fromUri(playableUri(playPath)), resumePosition);
        player.prepare();
        boolean wasPlaying = player.getPlayWhenReady();
        player.play();
        // play() reports no change when it was already playing, so the new title is sent here.
        if (wasPlaying) {
            startPlayerService(true);
        }
    }

    /**
     * Bare paths become file URIs (so '#', '?' and '%' stay part of the name); the path of an HTTP
     * URL, which the listings give unencoded, is encoded.
     */
    private Uri playableUri(String path) {
        if (path.startsWith("/")) {
            return Uri.fromFile(new File(path));
        }
        Uri uri = Uri.parse(path);
        if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getPath() != null) {
            return uri.buildUpon().encodedPath(Uri.encode(uri.getPath(), "/:;@")).build();
        }
        return uri;
    }

    /**
     * Runs on the executor. Stops the server of the previous file, starts one for this file (its
     * raw smb:// path) and returns its URL, or null when it could not be started.
     */
    private String startSmbServer(MediaFiles rawVideo) {
        stopServers();
        try {
            SmbServer.SMB_FILE_NAME = rawVideo.getDisplayName();
            smbServer = new SmbServer(new SmbFile(rawVideo.getPath()));
            smbServer.start();
            // run() sets SMB_PORT while it looks for a free port from 8888.
            Thread.sleep(300);
            return "http://" + SmbServer.SMB_IP + ":" + SmbServer.SMB_PORT + "/smb/" + rawVideo.getPath();
        } catch (Exception e) {
            Utils.exceptionLogStackTrace(e);
            return null;
        }
    }

    /**
     * Runs on the executor.
     */
    private void stopServers() {
        if (smbServer != null) {
            smbServer.stopSmbServer();
            smbServer = null;
        }
    }

    /**
     * Saves the current video and its position, and for a local video the last video of its
     * folder (and its index, when the playlist is the folder's list) and the last video overall.
     */
    public void savePlayer() {
        // Nothing is saved before the player holds a video (a server still starting), so that
        // the resume position of the video to come is not overwritten with 0.
        if (player == null || player.getCurrentMediaItem() == null || mVideoFiles.isEmpty()) {
            return;
        }
        MediaFiles video = mVideoFiles.get(position);
        String path = video.getPath();
        mPrefs.updateMedia(this, Uri.parse(path));
        mPrefs.updatePosition(player.getCurrentPosition());
        if ("videoTypeLocal".equals(video.getVideoType())) {
            // The folder is derived the same way as in VideoFilesAdapter and PlayerPlaylistAdapter.
            String folderPath;
            if (path.contains(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                folderPath = path.substring(0, path.lastIndexOf("%2F"));
            } else {
                folderPath = path.substring(0, path.lastIndexOf('/'));
            }
            mPrefs.saveLastVideoUriInFolder(folderPath, path);
            if (isFolderPlaylist) {
                mPrefs.saveLastVideoPositionInFolder(folderPath, position);
            }
            mPrefs.updateLastVideoURIGlobal(path);
        }
    }

    private void startPlayerService(boolean isPlaying) {
        if (mVideoFiles.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("file_path", mVideoFiles.get(position).getPath());
        intent.putExtra("video_title", mVideoFiles.get(position).getDisplayName());
        intent.putExtra("is_playing", isPlaying);
        try {
            startService(intent);
        } catch (Exception e) {
            Utils.exceptionLogStackTrace(e);
        }
    }

    private void applySubtitleStyle() {
        SubtitleView subtitleView = playerView.getSubtitleView();
        if (subtitleView == null) {
            return;
        }
        Typeface typeface = null;
        try {
            if (mPrefs.subtitleFont == -1 && !mPrefs.customSubtitleFont.isEmpty()) {
                typeface = Typeface.createFromFile(mPrefs.customSubtitleFont);
            } else if (mPrefs.subtitleFont > 0 && mPrefs.subtitleFont < SUBTITLE_FONTS.length) {
                typeface = Typeface.createFromAsset(getAssets(), "fonts/" + SUBTITLE_FONTS[mPrefs.subtitleFont] + ".ttf");
            }
        } catch (Exception e) {
            Utils.exceptionLogStackTrace(e);
        }
        if (typeface != null) {
            subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, typeface));
        }
        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, mPrefs.subtitleSize);
        // subtitlePosition scales the default distance from the bottom (1 keeps it).
        subtitleView.setBottomPaddingFraction(SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION * mPrefs.subtitlePosition);
    }

    /**
     * The icon row: playlist, playback speed and orientation.
     */
    private void setIcons() {
        iconModalArrayList.add(new IconModal(R.drawable.ic_player_playlist, getString(R.string.player_playlist), true));
        iconModalArrayList.add(new IconModal(R.drawable.ic_player_speed, getString(R.string.player_speed, String.valueOf(mPrefs.playBackSpeed)), true));
        iconModalArrayList.add(new IconModal(R.drawable.ic_player_orientation, orientationTitle(orientationIndex(mPrefs.orientation)), true));
        playbackIconsAdapter = new PlaybackIconsAdapter(iconModalArrayList, this);
        recyclerViewIcons.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Set before setAdapter: view holders keep the listener they were created with.
        playbackIconsAdapter.setOnItemClickListener(new PlaybackIconsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int iconPosition) {
                if (iconPosition == 0) {
                    showPlaylist();
                } else if (iconPosition == 1) {
                    changePlaybackSpeed();
                } else if (iconPosition == 2) {
                    changeOrientation();
                }
            }
        });
        recyclerViewIcons.setAdapter(playbackIconsAdapter);
    }

    private void showPlaylist() {
        // The adapter highlights the folder's last saved video: the one playing.
        savePlayer();
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlayerPlaylistAdapter(mVideoFiles, this, this));
        recyclerView.scrollToPosition(position);
        playlistAlertDialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.player_playlist)
                .setView(recyclerView)
                .create();
        playlistAlertDialog.show();
    }

    /**
     * Steps to the next speed of PLAYBACK_SPEEDS, after the fastest back to the slowest.
     */
    private void changePlaybackSpeed() {
        float speed = PLAYBACK_SPEEDS[0];
        for (float s : PLAYBACK_SPEEDS) {
            if (s > mPrefs.playBackSpeed) {
                speed = s;
                break;
            }
        }
        mPrefs.playBackSpeed = speed;
        mPrefs.updatePlayBackSpeed(speed);
        if (player != null) {
            player.setPlaybackSpeed(speed);
        }
        iconModalArrayList.get(1).setIconTitle(getString(R.string.player_speed, String.valueOf(speed)));
        playbackIconsAdapter.notifyItemChanged(1);
    }

    /**
     * Steps landscape, portrait, sensor, landscape...
     */
    private void changeOrientation() {
        int orientation = (orientationIndex(mPrefs.orientation) + 1) % ORIENTATIONS.length;
        mPrefs.orientation = orientation;
        mPrefs.updateOrientation(orientation);
        setRequestedOrientation(ORIENTATIONS[orientation]);
        iconModalArrayList.get(2).setIconTitle(orientationTitle(orientation));
        playbackIconsAdapter.notifyItemChanged(2);
    }

    /**
     * Holding the video down plays it at longPressSpeed until it is released; a vertical drag on
     * the left half changes the brightness, which is kept when rememberBrightness is on.
     */
    private void setGestures() {
        brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
        if (mPrefs.rememberBrightness) {
            setBrightness(mPrefs.savedBrightness);
        }
        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (player != null) {
                    player.setPlaybackSpeed(mPrefs.longPressSpeed / 10f);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (e1 != null && e1.getX() < playerView.getWidth() / 2f && Math.abs(distanceY) > Math.abs(distanceX)) {
                    // Up brightens; the view's height spans the whole range.
                    setBrightness(brightness + distanceY * 255 / playerView.getHeight());
                    if (mPrefs.rememberBrightness) {
                        mPrefs.updateBrightness(Math.round(brightness));
                    }
                }
                return false;
            }
        });
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                int action = event.getActionMasked();
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && player != null) {
                    player.setPlaybackSpeed(mPrefs.playBackSpeed);
                }
                return false;
            }
        });
    }

    private void setBrightness(float value) {
        brightness = Math.max(0, Math.min(255, value));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightness / 255f;
        getWindow().setAttributes(params);
    }

    /**
     * With volumeButtonForIncreAndDre on, the volume keys seek by doubleClickIncrement.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mPrefs.volumeButtonForIncreAndDre && player != null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                player.seekForward();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                player.seekBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private int orientationIndex(int orientation) {
        return orientation >= 0 && orientation < ORIENTATIONS.length ? orientation : 2;
    }

    private String orientationTitle(int orientation) {
        if (orientation == 0) {
            return getString(R.string.player_orientation_landscape);
        } else if (orientation == 1) {
            return getString(R.string.player_orientation_portrait);
        }
        return getString(R.string.player_orientation_auto);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!mPrefs.allowBackgroundPlay && player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        savePlayer();
        unregisterReceiver(notificationReceiver);
        stopService(new Intent(this, PlayerService.class));
        if (player != null) {
            player.release();
            player = null;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                stopServers();
            }
        });
        executor.shutdown();
        super.onDestroy();
    }
}
