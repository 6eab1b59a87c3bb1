/*
 * Lists the videos of one folder in a RecyclerView, as a list or a grid, with search, sorting,
 * swipe-to-refresh and a button that reopens the last video played there. onCreate reads the
 * folder from the intent and shows the list cached in Prefs if it has entries; otherwise, or on
 * swipe, MyAsyncTask scans the folder. onPostExecute puts the scan into videoFiles, rebuilds the
 * adapter through setLayout and saves the list back to Prefs under the folder path. Sorting,
 * view-type switching and search all start from videoFiles; search shows a filtered copy and
 * leaves videoFiles whole.
 */
package com.example.videoplayer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.media3.common.util.Util;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.videoplayer.R;
import com.example.videoplayer.adapters.MediaFiles;
import com.example.videoplayer.adapters.VideoFilesAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;

public class VideoFilesActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Set once from the "folderPath" intent extra. It is either a filesystem path or a string
     * beginning with Utils.ANDROID_DATA_ROOT_PATH_URI, which the scan parses as a Uri instead of
     * listing it as a directory.
     */
    String folderPath;
    RecyclerView recyclerView;
    private ArrayList<MediaFiles> videoFilesArrayList = new ArrayList<>();
    /**
     * Folder-path-to-list map loaded from Prefs in onCreate; onPostExecute saves through its own
     * local map, not this field.
     */
    LinkedHashMap<String, ArrayList<MediaFiles>> linkedHashMap = new LinkedHashMap<>();
    boolean autoRefresh = false;
    /**
     * Vertical scroll position in pixels, updated on every scroll; onPostExecute scrolls the
     * rebuilt list by this amount so a refresh keeps the user's place.
     */
    int offset;
    LinearProgressIndicator loading_indicator;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * This holds whichever adapter setLayout created last. onActivityResult refreshes it.
     */
    VideoFilesAdapter videoFilesAdapter;
    public Prefs mPrefs;
    FloatingActionButton fabInFile;
    /**
     * Request code compared in onActivityResult; a match triggers a redraw of the current adapter.
     */
    private static final int BACK_FROM_PLAYER_ACTIVITY = 7891;
    SearchView searchView;
    String sortOrder;
    /**
     * The full, unfiltered list for this folder. The cache path in onCreate replaces the object,
     * while onPostExecute clears and refills it in place, so the saved map and the adapter share
     * this same list.
     */
    ArrayList<MediaFiles> videoFiles = new ArrayList<>();
    public MaterialToolbar toolbar;
    private int toolbarColor;
    int updateOffset = 0;
    /**
     * Single worker thread used only by onActivityResult to hop back to the main thread; it is
     * shut down in onDestroy.
     */
    ExecutorService executor1 = Executors.newSingleThreadExecutor();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppBarLayout appBarLayout;
    boolean offsetSavedState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs must exist before setContentView because the theme built from customColorSettings
        // has to be applied before the layout inflates.
        mPrefs = new Prefs(VideoFilesActivity.this);
        mPrefs.setAppTheme(mPrefs.customColorSettings);
        setContentView(R.layout.activity_video_files);


        // In light mode the status and navigation bars get dark icons on a light background.
        // Either branch also pins the app-wide night mode to what Utils.isInDarkMode reported.
        if (!Utils.isInDarkMode(VideoFilesActivity.this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        getWindow().setNavigationBarColor(getColor(R.color.background_color));

        loading_indicator = findViewById(R.id.loading_indicator);
        // Stays visible until setLayout hides it, whether the list came from the cache or from a
        // scan.
        loading_indicator.show();
        appBarLayout = findViewById(R.id.app_bar_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        recyclerView = findViewById(R.id.videos_rv);
        //change scrollbar ui
        new FastScrollerBuilder(recyclerView)
                .useMd2Style()
                .build();

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_videos);
        fabInFile = findViewById(R.id.fab_in_file);
        fabInFile.setBackgroundTintList(ColorStateList.valueOf(mPrefs.customColorSettings));

        // Tracks the absolute offset rather than dy, so the value stays correct however many
        // scroll events arrive.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                offset = recyclerView.computeVerticalScrollOffset();
            }
        });

        // The intent must carry this extra; a null value would fail at startsWith just below.
        folderPath = getIntent().getStringExtra("folderPath");
        String folderName;

        // Folders under the Android data root are turned into a readable path first. The title is
        // the text after the last '/', so "/storage/emulated/0/Movies" shows "Movies"; with no
        // slash, lastIndexOf gives -1 and the whole string is kept.
        if (folderPath.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
            folderName = Utils.pathForDisplay(folderPath);
        } else {
            folderName = folderPath;
        }

        String folderNameToDisplay = folderName.substring(folderName.lastIndexOf("/") + 1);
        toolbar.setTitle(folderNameToDisplay);
        // Records the current folder under "playlistFolderName" in the "my pref" store; apply()
        // writes in the background.
        SharedPreferences.Editor editor = getSharedPreferences("my pref", MODE_PRIVATE).edit();
        editor.putString("playlistFolderName", folderPath);
        editor.apply();

        //below code to get video list in that folder and update grid if videos are added in that folder.
        if (mPrefs.getVideoFilesMap(folderPath) != null) {
            // The cache is used only when it has at least one entry for this folder; a missing or
            // empty entry falls through to a scan. Cached entries are re-sorted because the sort
            // order may have changed since they were saved.
            linkedHashMap = mPrefs.getVideoFilesMap(folderPath);

            if (linkedHashMap.get(folderPath) != null && linkedHashMap.get(folderPath).size() != 0) {
                videoFiles = linkedHashMap.get(folderPath);
                videoFiles = sortFilesList(videoFiles, mPrefs.fileSortOrder);
                setLayout(videoFiles);
            } else {
                //show videos in files
                try {
                    showVideoFiles();
                } catch (IOException e) {
                    Utils.exceptionLogStackTrace(e);
                }
            }

        } else {
            //show videos in files
            try {
                showVideoFiles();
            } catch (IOException e) {
                Utils.exceptionLogStackTrace(e);
            }

        }

        //below code is to refresh grid if new files added in that folder
        long localLastModified = new File(folderPath).lastModified();
        long refreshedFolderLastModified = mPrefs.getLastModifiedInFolder(folderPath);
        if (localLastModified != refreshedFolderLastModified && mPrefs.getVideoFilesMap(folderPath) != null) {
            // The no-argument Handler posts to the main looper here, 200 ms later. The new folder
            // time is saved right after the scan starts, not after it finishes, and the saved time
            // is updated only in this branch.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        autoRefresh = true;
                        showVideoFiles();
                    } catch (IOException e) {
                        Utils.exceptionLogStackTrace(e);
                    }
                    mPrefs.saveLastModifiedInFolder(folderPath, new File(folderPath).lastModified());
                }
            }, 200);
        }


        //for swipe refresh in folder
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //show videos in files
                try {
                    showVideoFiles();
                } catch (IOException e) {
                    Utils.exceptionLogStackTrace(e);
                }
            }
        });


        //Its FAB to launch video where last time it is left
        fabInFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrefs.loadLastVideoUriInFolder();
                if (mPrefs.getLastVideoUriInFolder(folderPath) == null || mPrefs.getLastVideoUriInFolder(folderPath).equals("") || !Utils.isValidPathOrUri(VideoFilesActivity.this, mPrefs.getLastVideoUriInFolder(folderPath))) {
                    Utils.showLongToast(VideoFilesActivity.this, getString(R.string.fab_in_file_toast));
                } else {
                    Intent intent = new Intent(VideoFilesActivity.this, VideoPlayerActivity.class);
                    intent.setAction("open_from_FAB_in_file");
                    intent.setData(Uri.parse(mPrefs.getLastVideoUriInFolder(folderPath)));
                    startActivity(intent);
                }
            }
        });
    }

    //Below code is to run background task to show videos in that folder
    public void showVideoFiles() throws IOException {
        // Shows the spinner before the scan; onPostExecute hides it. Each call starts a new task,
        // and AsyncTask.execute queues tasks one after another, so overlapping refreshes each
        // rebuild the list in turn.
        swipeRefreshLayout.setRefreshing(true);
        startAsyncTask();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search_video);
        MenuItem viewTypeItem = menu.findItem(R.id.video_viewtype);
        // The icon shows the current mode: the list icon for type 0, which setLayout draws with a
        // LinearLayoutManager, and the grid icon for type 1.
        if (mPrefs.videoListViewType == 0) {
            viewTypeItem.setIcon(R.drawable.ic_listview);
        } else if (mPrefs.videoListViewType == 1) {
            viewTypeItem.setIcon(R.drawable.ic_gridview);
        }
        searchView = (SearchView) searchItem.getActionView();
        // Every keystroke in the search box goes to onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns at once, unlike the other cases, which break and also call super.
                this.finish();
                return true;
            case R.id.files_locate_last_video:
                // A fresh Prefs reads the latest saved position. It is an adapter position, so it
                // applies to whatever list is shown now, filtered or not.
                mPrefs = new Prefs(VideoFilesActivity.this);
                recyclerView.scrollToPosition(mPrefs.getLastVideoPositionInFolder(folderPath));
                break;
            case R.id.sort_by:
                SharedPreferences prefs = getSharedPreferences("my pref", MODE_PRIVATE);
                SharedPreferences.Editor editorA = prefs.edit();
                Collator collator = Collator.getInstance(Locale.getDefault());
                collator.setStrength(Collator.PRIMARY);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)

                        .setTitle(R.string.files_sort_by)


                        .setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })


                        .setSingleChoiceItems(R.array.sort_by_in_files, mPrefs.fileSortOrder, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Choosing an item stores the new order, sorts videoFiles in place
                                // and rebuilds the adapter, so the full list is shown even if a
                                // search query was active. The OK button only closes the dialog.
                                dialog.dismiss();
                                mPrefs.updateFileSortOrder(which);
                                videoFiles = sortFilesList(videoFiles, which);
                                setLayout(videoFiles);
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
                break;

            case R.id.video_viewtype:
                // Toggles between 0 (list) and 1 (grid) and updates the icon to match. setLayout
                // reads the type from a fresh Prefs, which is how the rebuilt adapter picks up the
                // new layout manager.
                if (mPrefs.videoListViewType == 0) {
                    item.setIcon(R.drawable.ic_gridview);
                    mPrefs.updateVideoViewType(1);
                } else if (mPrefs.videoListViewType == 1) {
                    item.setIcon(R.drawable.ic_listview);
                    mPrefs.updateVideoViewType(0);
                }
                videoFiles = sortFilesList(videoFiles, mPrefs.fileSortOrder);
                setLayout(videoFiles);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // False lets the SearchView run its default submit handling; filtering already happens as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Case-insensitive substring match on the display name, using the default locale. The
        // result is a new list sorted by the current order, which also rewrites the stored sort
        // key; videoFiles itself is not changed.
        String userInput = newText.toLowerCase();
        ArrayList<MediaFiles> searchList = new ArrayList<>();
        for (MediaFiles mediaFiles : videoFiles) {

            if (mediaFiles.getDisplayName().toLowerCase().contains(userInput)) {
                searchList.add(mediaFiles);
            }
        }
        setLayout(sortFilesList(searchList, mPrefs.fileSortOrder));
        return false;
    }

    public void setLayout(ArrayList<MediaFiles> videoFiles) {
        // Each call builds a new adapter, so videoFilesAdapter always points to the one on screen,
        // and onActivityResult refreshes that one.
        loading_indicator.hide();

        mPrefs = new Prefs(VideoFilesActivity.this);

        videoFilesAdapter = new VideoFilesAdapter(videoFiles, VideoFilesActivity.this);
        recyclerView.setAdapter(videoFilesAdapter);
        if (mPrefs.videoListViewType == 0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(VideoFilesActivity.this, RecyclerView.VERTICAL, false));
        } else if (mPrefs.videoListViewType == 1) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int columnWidthSizeInPx = getResources().getDimensionPixelSize(R.dimen.grid_files_item_width);


            // Integer division sets the column count. A 1080 px wide screen with a 360 px item
            // dimension gives 3 columns, and 1000 px gives 2, since the remainder is dropped.
            int column = metrics.widthPixels / columnWidthSizeInPx;

            recyclerView.setLayoutManager(new GridLayoutManager(VideoFilesActivity.this, column));

        }

        // The layout animation plays on the next layout pass. Tablet grids use one animation below
        // 50 items and another from 50 up, while phone grids use the same fall-down animation as
        // the list.
        if (mPrefs.videoListViewType == 0) {
            LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(VideoFilesActivity.this, R.anim.layout_animation_fall_down);
            recyclerView.setLayoutAnimation(layoutAnimationController);

        } else if (mPrefs.videoListViewType == 1) {
            if (Utils.isTablet(VideoFilesActivity.this)) {
                if (videoFiles.size() < 50) {
                    LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(VideoFilesActivity.this, R.anim.layout_animation_fall_down_grid);
                    recyclerView.setLayoutAnimation(layoutAnimationController);
                } else {
                    LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(VideoFilesActivity.this, R.anim.layout_animation_fall_down_grid_max);
                    recyclerView.setLayoutAnimation(layoutAnimationController);
                }
            } else {
                LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(VideoFilesActivity.this, R.anim.layout_animation_fall_down);
                recyclerView.setLayoutAnimation(layoutAnimationController);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Prefs is recreated so later reads see values the player may have saved.
        super.onActivityResult(requestCode, resultCode, data);
        mPrefs = new Prefs(VideoFilesActivity.this);
        if (requestCode == BACK_FROM_PLAYER_ACTIVITY) {
            // The worker thread does nothing but post back to the main thread, where views may be
            // touched. updatePref then notifyDataSetChanged redraws every row; the null check
            // covers a return before any list was built.
            executor1.execute(new Runnable() {
                @Override
                public void run() {

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoFilesAdapter != null) {
                                videoFilesAdapter.updatePref();
                                videoFilesAdapter.notifyDataSetChanged();
                            }

                        }
                    });
                }
            });


        }
        // Keeps read and write access to the folder tree the user granted through the system
        // picker after the app restarts. It runs only when the result carries data.
        if (requestCode == Utils.REQUEST_CODE_SAF_ANDROID_DATA_PERMISSION && data != null) {
            Uri treeUri = data.getData();
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run, but new ones are rejected after this.
        executor1.shutdown();
    }

    //sort video list
    public ArrayList<MediaFiles> sortFilesList(ArrayList<MediaFiles> videoFiles, int fileSortOrder) {
        SharedPreferences prefs = getSharedPreferences("my pref", MODE_PRIVATE);
        SharedPreferences.Editor editorA = prefs.edit();
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        switch (fileSortOrder) {
            case 0:
                editorA.putString("sortInFiles", "sortNameAS");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoFiles.sort(new Comparator<MediaFiles>() {
                        @Override
                        public int compare(MediaFiles t1, MediaFiles t2) {
                            try {
                                String file1Name = t1.getDisplayName().substring(0, t1.getDisplayName().lastIndexOf('.'));
                                String file2Name = t2.getDisplayName().substring(0, t2.getDisplayName().lastIndexOf('.'));
                                if (file1Name.matches("\\d+") && file2Name.matches("\\d+")) {
                                    if (Integer.parseInt(file1Name) > Integer.parseInt(file2Name)) {
                                        return 1;
                                    }

                                    return Integer.parseInt(file1Name) == Integer.parseInt(file2Name) ? 0 : -1;
                                }
                                return collator.compare(t1.getDisplayName(), t2.getDisplayName());
                            } catch (Exception e) {
                                return collator.compare(t1.getDisplayName(), t2.getDisplayName());
                            }
                        }
                    });
                }
                break;
            case 1:
                editorA.putString("sortInFiles", "sortNameDES");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoFiles.sort(new Comparator<MediaFiles>() {
                        @Override
                        public int compare(MediaFiles t1, MediaFiles t2) {
                            try {
                                String file1Name = t1.getDisplayName().substring(0, t1.getDisplayName().lastIndexOf('.'));
                                String file2Name = t2.getDisplayName().substring(0, t2.getDisplayName().lastIndexOf('.'));
                                if (file1Name.matches("\\d+") && file2Name.matches("\\d+")) {
                                    if (Integer.parseInt(file2Name) > Integer.parseInt(file1Name)) {
                                        return 1;
                                    }

                                    return Integer.parseInt(file2Name) == Integer.parseInt(file1Name) ? 0 : -1;
                                }
                                return collator.compare(t2.getDisplayName(), t1.getDisplayName());
                            } catch (Exception e) {
                                return collator.compare(t2.getDisplayName(), t1.getDisplayName());
                            }
                        }
                    });
                }
                break;
            case 2:
                editorA.putString("sortInFiles", "sortSizeAS");
                editorA.apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoFiles.sort(new Comparator<MediaFiles>() {
                        @Override
                        public int compare(MediaFiles t1, MediaFiles t2) {

                            if (Long.parseLong(t1.getSize()) > Long.parseLong(t2.getSize())) {
                                return 1;
                            }
                            return Long.parseLong(t1.getSize()) == Long.parseLong(t2.getSize()) ? 0 : -1;

                        }
                    });
                }
                break;
            case 3:
                editorA.putString("sortInFiles", "sortSizeDES");
                editorA.apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoFiles.sort(new Comparator<MediaFiles>() {
                        @Override
                        public int compare(MediaFiles t1, MediaFiles t2) {

                            if (Long.parseLong(t2.getSize()) > Long.parseLong(t1.getSize())) {
                                return 1;
                            }
                            return Long.parseLong(t2.getSize()) == Long.parseLong(t1.getSize()) ? 0 : -1;

                        }
                    });
                }
                break;
            case 4:
                editorA.putString("sortInFiles", "sortDateDES");
                editorA.apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoFiles.sort(new Comparator<MediaFiles>() {
                        @Override
                        public int compare(MediaFiles t1, MediaFiles t2) {
                            return t2.getDateAdded().compareTo(t1.getDateAdded());
                        }
                    });
                }
                break;
            case 5:
                editorA.putString("sortInFiles", "sortDateAS");
                editorA.apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoFiles.sort(new Comparator<MediaFiles>() {
                        @Override
                        public int compare(MediaFiles t1, MediaFiles t2) {
                            return t1.getDateAdded().compareTo(t2.getDateAdded());
                        }
                    });
                }
                break;
            case 6:
                editorA.putString("sortInFiles", "sortLengthAS");
                editorA.apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoFiles.sort(new Comparator<MediaFiles>() {
                        @Override
                        public int compare(MediaFiles t1, MediaFiles t2) {

                            try {
                                if (Long.parseLong(t2.getDuration()) > Long.parseLong(t1.getDuration())) {
                                    return 1;
                                }
                                return Long.parseLong(t2.getDuration()) == Long.parseLong(t1.getDuration()) ? 0 : -1;
                            } catch (Exception e) {
                                if (t2.getDuration() == null && t1.getDuration() == null)
                                    return 0;
                                else if (t1.getDuration() != null && t2.getDuration() == null)
                                    return 1;
                                else
                                    return -1;
                            }
                        }
                    });
                }
                break;
            case 7:
                editorA.putString("sortInFiles", "sortLengthDES");
                editorA.apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoFiles.sort(new Comparator<MediaFiles>() {
                        @Override
                        public int compare(MediaFiles t1, MediaFiles t2) {
                            // Returns 1 when t1 is longer, so shorter durations come first: 9000
                            // and 5000 come out as 5000, 9000. In the catch, an entry whose
                            // duration is null sorts after one that has a duration.
                            try {
                                if (Long.parseLong(t2.getDuration()) < Long.parseLong(t1.getDuration())) {
                                    return 1;
                                }
                                return Long.parseLong(t2.getDuration()) == Long.parseLong(t1.getDuration()) ? 0 : -1;
                            } catch (Exception e) {
                                if (t2.getDuration() == null && t1.getDuration() == null)
                                    return 0;
                                else if (t1.getDuration() != null && t2.getDuration() == null)
                                    return -1;
                                else
                                    return 1;
                            }
                        }
                    });
                }
                break;
        }
        // Cases 0 and 1 do not call apply themselves; this call stores their key.
        editorA.apply();
        return videoFiles;
    }

    //this will run the video loading in background and will show video in UI thread
    public void startAsyncTask() {
        // An AsyncTask runs only once, so every refresh needs a new instance.
        new MyAsyncTask().execute();
    }

    //this task loads the videos in background thread and then updates the view in UI
    /*
    .execute() //Java will call what you have put in doInBackground() method
    .onPreExecute() // this is called before doInBackground() method, you can show a loading icon to user using this
    .doInBackground() //this is the body of background thread task
    .onPostExecute() //after task completed in background this runs in UI, the value returned from doInBackground() is given to this parameter
     */
    public class MyAsyncTask extends AsyncTask<Void, Void, ArrayList<MediaFiles>> {

        @Override
        protected ArrayList<MediaFiles> doInBackground(Void... voids) {

            // Builds a fresh list off the main thread. On API 30 and up, a folder path containing
            // the data-root prefix is read through Utils.getVideoFiles as a Uri; below API 30 such
            // a path matches neither branch and the list stays empty.
            mPrefs = new Prefs(VideoFilesActivity.this);
            HashMap<String, String> map = new HashMap<>();
            HashMap<String, String> durMap = mPrefs.getVideoDurationMap();
            ArrayList<MediaFiles> tempArray = new ArrayList<>();
            if (Util.SDK_INT >= Build.VERSION_CODES.R && folderPath.contains(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                tempArray.addAll(Utils.getVideoFiles(VideoFilesActivity.this, Uri.parse(folderPath), mPrefs));
            }

            if (!folderPath.contains(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                // listFiles returns null when the path is not a readable directory, and the list
                // is then left empty. Only names that Utils.isVideo accepts are kept.
                File[] files = new File(folderPath).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (Utils.isVideo(file.getName())) {
                            String displayName = file.getName();
                            String size = String.valueOf(file.length());
                            String duration;
                            // Durations come from the cached map keyed by absolute path and stay
                            // null for files not in it, which is why the length comparators handle
                            // null.
                            if (durMap != null) {
                                duration = durMap.get(file.getAbsolutePath());
                            } else {
                                duration = null;
                            }
                            String path = file.getAbsolutePath();
                            // Stored in seconds, so a lastModified of 5000 ms becomes "5".
                            String dateAdded = String.valueOf(file.lastModified() / 1000);
                            tempArray.add(new MediaFiles(displayName, size, duration, path, dateAdded, "videoTypeLocal"));
                        }
                    }
                }

            }

            // The new list is sorted here; onPostExecute refills the shared list that the adapter
            // reads with it on the main thread.
            sortFilesList(tempArray, mPrefs.fileSortOrder);
            //In background thread we can't set list to recyclerView, but you can do in onPostExecute() method
            return tempArray;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaFiles> tempArray) {
            // Runs on the main thread. videoFiles is refilled in place rather than replaced before
            // the adapter is rebuilt.
            swipeRefreshLayout.setRefreshing(false);
            videoFiles.clear();
            videoFiles.addAll(tempArray);
            mPrefs = new Prefs(VideoFilesActivity.this);
            setLayout(videoFiles);

            try {
                // The new adapter starts at the top, so scrolling by the saved absolute offset
                // returns to the previous place. Any failure here is ignored.
                recyclerView.scrollBy(0, offset);
            } catch (Exception e) {
            }
            // Saves a map holding only this folder, which onCreate reads as the cache on the next
            // visit.
            LinkedHashMap<String, ArrayList<MediaFiles>> linkedHashMap = new LinkedHashMap<>();
            linkedHashMap.put(folderPath, videoFiles);
            mPrefs.saveVideoFilesMap(linkedHashMap, folderPath);
        }
    }
}
