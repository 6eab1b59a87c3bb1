/*
 * Shows the folders that hold video files as a list or a grid, and lets the user choose the sort
 * order, the folders to scan or skip, and the Android/data packages to read. When Prefs holds a
 * cached folder list, that list is sorted, stripped of folders that now hold no files, and shown
 * at once. Otherwise, and on every refresh, MyAsyncTask walks the custom folders by file path and,
 * on Android 11 and later, the listed Android/data packages through the document provider. It then
 * sorts the merged set, shows it through setLayout and writes it back to the cache. allFolderList
 * is the list the current adapter displays, and mPrefs is rebuilt from storage before most reads
 * so that recent setting changes are seen. A background check for a newer app version runs each
 * time the view is created.
 */
package com.example.videoplayer.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.media3.common.util.Util;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.videoplayer.R;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.SettingsActivity;
import com.example.videoplayer.activities.Utils;
import com.example.videoplayer.activities.VideoPlayerActivity;
import com.example.videoplayer.adapters.CustomFolderAdapter;
import com.example.videoplayer.adapters.VideoFoldersAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;

/**
 * The fields declared at the end of the class (executor1, mainHandler and the dialog flags) are
 * set up when the fragment is constructed, like the ones declared here, so they are ready before
 * onCreateView or onResume use them.
 */
@SuppressWarnings("unchecked")
public class FolderFragment extends Fragment {

    //defining variable
    public RecyclerView recyclerView, customFolderRecyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    FloatingActionButton fabInFolder;
    /**
     * Replaced by a new instance on each setLayout call and null until the first call, so onResume
     * and the search box act on whichever adapter was built last.
     */
    VideoFoldersAdapter videoFoldersAdapter;
    /**
     * Each entry is either an absolute file path or a document tree URI string containing
     * Utils.ANDROID_DATA_ROOT_PATH_URI; sorting, pruning and search all check for that marker to
     * tell the two kinds apart.
     */
    public ArrayList<String> allFolderList = new ArrayList<>();
    /**
     * The folder list restored from mPrefs.folderListCache; when it is not empty, the fragment
     * shows it instead of scanning storage on start.
     */
    private ArrayList<String> folderListCached = new ArrayList<>();
    SearchView searchView;
    /**
     * customFolder and blockedFolder are copied from mPrefs at the start of each background scan.
     * getVideoFolders(File) reads blockedFolder, so it must run only after doInBackground has
     * assigned it. android13DataFolders is set in onPreExecute and read in doInBackground.
     */
    ArrayList<String> customFolder, blockedFolder, android13DataFolders;
    private AppBarLayout appBarLayout;
    private MaterialToolbar toolbar;
    private int toolbarColor;

    /**
     * Reassigned with a fresh Prefs in many methods so that each reads the values stored most
     * recently, including changes made in SettingsActivity or in the dialogs here.
     */
    public Prefs mPrefs;

    /**
     * The last vertical scroll offset in pixels. onPostExecute scrolls back by this amount after
     * setLayout has installed a new adapter at the top.
     */
    int offset = 0;

    /**
     * Incremented by the file-tree walk once for each directory visited and once for each name
     * listed inside it.
     */
    int scanCount =0;

    /**
     * Inflates the layout and then chooses between the cached folder list and a fresh scan, so a
     * start with a cached list shows folders without walking storage first.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.folder_fragment_layout, container, false);

        Log.e("ooo", "onCreateView" );

        // Created before anything else here, because the FAB tint, the cache and the FAB click
        // handler all read from it.
        mPrefs  = new Prefs(getActivity());
        recyclerView = view.findViewById(R.id.folfers_rv);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_folders);
        fabInFolder = view.findViewById(R.id.fab_in_folder);
        // The FAB takes the user's custom colour from settings instead of the theme colour.
        fabInFolder.setBackgroundTintList(ColorStateList.valueOf(mPrefs.customColorSettings));

        //use the fragment toolbar as the action bar
        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);

        // Whatever the cache holds after the last scan or pruning pass; an empty cache forces a
        // full scan below.
        folderListCached = mPrefs.folderListCache;

        // Adds a draggable fast-scroll thumb to the folder list, which helps when the list is
        // long.
        new FastScrollerBuilder(recyclerView).useMd2Style().build();


        // Cached path: the order is set first, because the cache is stored as a set and carries no
        // order. removeEmptyFolder then counts files in each folder on the main thread and
        // rewrites the cache before the list is shown.
        if(folderListCached.size()!=0){
            allFolderList = folderListCached;
            allFolderList = sortFolderList(allFolderList,mPrefs.folderSortOrder);
            allFolderList = removeEmptyFolder(allFolderList);
            setLayout(allFolderList);
        }
        else{
            try {
                // The refresh spinner is turned on here and turned off only in
                // MyAsyncTask.onPostExecute, once the scan that showFolders starts has finished.
                swipeRefreshLayout.setRefreshing(true);
                showFolders();
            } catch (IOException e) {
                Utils.exceptionLogStackTrace(e);
                e.printStackTrace();
            }
        }

        // A swipe-down re-checks storage permission and runs a full scan, replacing the cached
        // list.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFolder();
            }
        });


        // Opens the last played video straight in the player, tagged with its own action string,
        // but only if the stored URI is non-empty and still resolves; otherwise a toast explains
        // why nothing opened.
        fabInFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!mPrefs.lastVideoURIGlobal.equals("")
                        && Utils.isValidPathOrUri(getContext(),mPrefs.lastVideoURIGlobal)) {
                    Intent intent1 = new Intent(getContext(), VideoPlayerActivity.class);
                    intent1.setAction("open_from_FAB_in_folder");
                    intent1.setData(Uri.parse(mPrefs.lastVideoURIGlobal));
                    startActivity(intent1);
                }
                else{
                    Utils.showLongToast(getActivity(),getString(R.string.fab_in_folder_toast));
                }
            }
        });

        //change status_bar_color for transparent status bar
        mPrefs.updateFolderStatusColor(getContext().getColor(R.color.background_color));

        // Records the offset on each scroll so that the position can be restored after a rescan
        // rebuilds the adapter.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                offset = recyclerView.computeVerticalScrollOffset();
            }
        });

        //set up fragment menu, it displays menu in the appbar, if false, it is not
        setHasOptionsMenu(true);

        // Runs on every view creation, so returning to this fragment can show the update dialog
        // again once the waiting period after a cancel has passed.
        checkUpdate();

        return view;
    }

    private void checkHasSD(){

        String sdCard=Environment.getExternalStorageDirectory().getAbsolutePath();

        File mountFile = new File(new File(sdCard).getParent());
        ArrayList<String> sdCardList = new ArrayList<>();
        ArrayList<String> containedFile = new ArrayList<>();

        File[] files = mountFile.listFiles();
        if (files != null) {
            for (File f : files) {
                if(!f.getAbsolutePath().equals("/storage/self") && !f.getAbsolutePath().equals("/storage/emulated")){
                    sdCardList.add(f.getAbsolutePath());
                }
            }
        }

        if(Utils.getTfStoragePath(getContext())!=null && !sdCardList.contains(Utils.getTfStoragePath(getContext())) ){
            String sdCard1= Utils.getTfStoragePath(getContext());
            sdCardList.add(sdCard1);
            containedFile.add(sdCard1.substring(sdCard1.lastIndexOf('/')+1));
        }

        if(Utils.getUPath(getContext())!=null && !sdCardList.contains(Utils.getUPath(getContext())) ){
            String sdCard1= Utils.getUPath(getContext());
            if(!containedFile.contains(sdCard1.substring(sdCard1.lastIndexOf('/')+1))){
                sdCardList.add(sdCard1);
                containedFile.add(sdCard1.substring(sdCard1.lastIndexOf('/')+1));
            }
        }
    }


    private void checkUpdate(){

        // This local executor hides the field of the same name and is used for this one task only;
        // shutting it down at the end lets its thread end once the task is done.
        ExecutorService executor1 = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executor1.execute(new Runnable() {
            @Override
            public void run() {

                final String update_url = "https://updates.example/version.html";

                // The version text is fetched over the network on the executor thread, then passed
                // through Utils.versionParser and split on single spaces.
                String versionDescribe = Utils.doGetVersion(update_url);
                String versionDescribe0 = Utils.versionParser(versionDescribe);
                // Token layout: index 0 is the new version name, the last token is the address
                // used by the web update button, and everything in between is shown as message
                // lines. With four tokens, indices 1 and 2 become the two lines of the message.
                String[] content = versionDescribe0.split(" ");
                final String newVersion = content[0];
                String oldVersion = "";

                // getActivity() returns null if the fragment is detached while the fetch runs; the
                // exception that follows is caught and oldVersion stays an empty string.
                try {
                    oldVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                } catch (Exception e) {
                    Utils.exceptionLogStackTrace(e);
                }

                long currentTimeMillis = System.currentTimeMillis();

                // Version parts are compared as numbers, so "1.10" is newer than "1.9". Elapsed
                // time is truncated to whole hours, so more than 12 means at least 13 hours since
                // the last cancel. For example, 12.9 h gives 12 and the dialog is not shown.
                if(Utils.isNewerVersion(newVersion, oldVersion) && (currentTimeMillis - mPrefs.cancelUpdateTimes)/DateUtils.HOUR_IN_MILLIS>12) {
                    // The dialog is posted to the main thread 300 ms later, and isAdded stops it
                    // from being built for a fragment that has since left its activity.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;

                            StringBuilder updateMessage = new StringBuilder();
                            // Starts at 1 and stops before the last index, so the version name and
                            // the web address are left out of the message body.
                            for(int i=1; i<content.length-1; i++){
                                updateMessage.append(content[i] + "\n");
                            };
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setTitle(newVersion)
                                    .setMessage(updateMessage.toString())
                                    .setPositiveButton(R.string.globle_update, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                // Targets one app store's link activity by explicit
                                                // package and class. If that app is not installed,
                                                // startActivity throws, and the catch shows the
                                                // update_failed toast instead.
                                                Intent intent = new Intent();//创建打开软件的Intent
                                                intent.setClassName("com.coolapk.market", "com.coolapk.market.view.AppLinkActivity");//设置包名和启动activity
                                                intent.setAction(Intent.ACTION_VIEW);//设置Action
                                                intent.setData(Uri.parse("coolmarket://apk/YOUR_APP_ID"));//设置数据
                                                startActivity(intent);
                                            }
                                            catch(Exception e) {
                                                Utils.exceptionLogStackTrace(e);
                                                Utils.showLongToast(getActivity(),getString(R.string.update_failed));
                                            }
                                        }})
                                    .setNegativeButton(R.string.globle_web_update, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {

                                                // The last token of the fetched text is opened with
                                                // ACTION_VIEW, which needs some installed app that
                                                // can handle that address; if none can, the catch
                                                // shows a failure toast.
                                                String blogUrl = content[content.length-1];
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(blogUrl));
                                                startActivity(intent);

                                            }
                                            catch(Exception e) {
                                                Utils.exceptionLogStackTrace(e);
                                                Utils.showLongToast(getActivity(),getString(R.string.globle_failed));
                                            }
                                        }})

                                    .setNeutralButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Stores the current time as the cancel time that the
                                            // hour check above compares against on later runs.
                                            mPrefs.updateCancelUpdateTimes(System.currentTimeMillis());
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }, 300);
                }
            }

        });
        executor1.shutdown();

    }

    /**
     * Mutates folderList in place and returns the same object. Entries under the Android/data URI
     * root are counted through the document provider; all others are counted by file path. Any
     * folder reporting 0 files is dropped and the cache is rewritten.
     */
    public ArrayList<String> removeEmptyFolder(ArrayList<String> folderList){
        //移除文件夹, 如果文件夹已经没有内容了则
        for(int i =0; i<folderList.size(); i++){
            // URI entries are counted through the document provider with the activity as context,
            // and plain paths are counted on the file system; the two kinds need different
            // Utils.noOfFiles overloads.
            if(folderList.get(i).contains(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                if(Utils.noOfFiles(getActivity(),Uri.parse(folderList.get(i))) ==0){
                    folderList.remove(i);
                    // Steps back after a removal because the next element has moved into slot i.
                    // For example, in [A, B, C] with B empty, B is removed at i = 1, C moves to
                    // index 1, i becomes 0, and the loop increment checks C at index 1.
                    i--;
                    hasEmptyFolder = true;
                }
            }
            else if(Utils.noOfFiles(folderList.get(i)) ==0){
                folderList.remove(i);
                i--;
                hasEmptyFolder = true;
            }
        }
        // The cache is written as a HashSet, so the order is lost and duplicates collapse; this is
        // why readers of the cache sort it again after loading.
        mPrefs.updateFolderListCache(new HashSet<>(folderList));
        return  folderList;
    }

    /**
     * Used by the swipe gesture and after an Android/data package is added; each call starts a new
     * MyAsyncTask.
     */
    public void refreshFolder(){

        // The permission check only prompts the user; the scan below starts whether or not access
        // has been granted.
        checkPermission();

        swipeRefreshLayout.setRefreshing(true);
        try {
            showFolders();
        } catch (IOException e) {
            Utils.exceptionLogStackTrace(e);
        }
    }


    private void showFolders() throws IOException {

       // Reloading Prefs here means the scan sees custom, blocked and Android/data folder lists
       // saved since the fragment was created.
       mPrefs = new Prefs(getActivity());
       startAsyncTask();
    }

    //按sortType排序文件夹列表, 并记录排序方式
    private ArrayList<String> sortFolderList(ArrayList<String> folderList, int sortType){

        // The name of the chosen order is also written to a separate "sort_pref" store under the
        // key "sortInFolders"; the index passed in as sortType is saved through mPrefs by the
        // callers.
        SharedPreferences sortPrefs = getActivity().getSharedPreferences("sort_pref", Context.MODE_PRIVATE);

        Collator collator = Collator.getInstance(Locale.getDefault());
        // PRIMARY strength compares base letters only, so "movies" and "Movies" count as equal,
        // and so do letters that differ only by accent.
        collator.setStrength(Collator.PRIMARY);

        SharedPreferences.Editor myEdit = sortPrefs.edit();

        // Sorts folderList in place and returns the same object. A sortType outside 0 to 7 matches
        // no case, so the list comes back unchanged and no order name is stored.
        switch (sortType) {

            case 0:
                try {

                    myEdit.putString("sortInFolders", "sortNameAS");
                    // List.sort exists only from API 24. On older devices the list keeps its
                    // current order, though the order name is still saved.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        folderList.sort(new Comparator<String>() {
                            @Override
                            public int compare(String s2, String s3) {

                                String s_2,s_3;
                                // URI entries are turned into a display path first, so
                                // Android/data folders sort by the same kind of folder name as
                                // plain paths.
                                if(s2.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    s_2 = Utils.pathForDisplay(s2);
                                }
                                else{
                                    s_2 = s2;
                                }
                                // Only the last path segment is compared:
                                // "/storage/emulated/0/Movies" compares as "Movies". A string with
                                // no "/" gives an index of -1 + 1 = 0, so the whole string is
                                // used.
                                String s_2_end = s_2.substring(s_2.lastIndexOf("/") + 1);
                                if(s3.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    s_3 = Utils.pathForDisplay(s3);
                                }
                                else{
                                    s_3 = s3;
                                }
                                String s_3_end = s_3.substring(s_3.lastIndexOf("/") + 1);

                                return collator.compare(s_2_end, s_3_end);
                            }
                        });
                    }
                    // apply comes after the sort, so an exception thrown while comparing skips
                    // saving the order name; the catch below logs it and shows a toast.
                    myEdit.apply();

                } catch (Exception e) {
                    Utils.exceptionLogStackTrace(e);
                    Utils.showLongToast(getActivity(),getString(R.string.globle_sort_error));
                }
                break;

            case 1:
                try {

                    myEdit.putString("sortInFolders", "sortNameDES");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        folderList.sort(new Comparator<String>() {
                            @Override
                            public int compare(String s2, String s3) {
                                String s_2,s_3;
                                if(s2.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    s_2 = Utils.pathForDisplay(s2);
                                }
                                else{
                                    s_2 = s2;
                                }
                                String s_2_end = s_2.substring(s_2.lastIndexOf("/") + 1);
                                if(s3.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    s_3 = Utils.pathForDisplay(s3);
                                }
                                else{
                                    s_3 = s3;
                                }
                                String s_3_end = s_3.substring(s_3.lastIndexOf("/") + 1);
                                // The arguments are swapped relative to case 0, so names run from
                                // Z to A under the same collator rules.
                                return collator.compare(s_3_end,s_2_end);

                            }
                        });
                    }
                    myEdit.apply();

                } catch (Exception e) {
                    Utils.exceptionLogStackTrace(e);
                    Utils.showLongToast(getActivity(),getString(R.string.globle_sort_error));
                }
                break;

            case 2:
                try {
                    myEdit.putString("sortInFolders", "sortDateAS");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        folderList.sort(new Comparator<String>() {
                            @Override
                            public int compare(String s2, String s3) {

                                long date1,date2;
                                if(s2.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    DocumentFile documentFile = DocumentFile.fromSingleUri(getActivity(),Uri.parse(s2));
                                    // Timestamps are cut to whole seconds, so folders changed
                                    // within the same second compare as equal and keep their
                                    // relative order.
                                    date1 = documentFile.lastModified()/1000;
                                }
                                else{
                                    // File.lastModified returns 0 for a path that does not exist,
                                    // so such a folder counts as the oldest.
                                    date1 = new File(s2).lastModified()/1000;
                                }
                                if(s3.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    DocumentFile documentFile = DocumentFile.fromSingleUri(getActivity(),Uri.parse(s3));
                                    date2 = documentFile.lastModified()/1000;
                                }
                                else{
                                    date2 = new File(s3).lastModified()/1000;
                                }

                                // date2 is compared with date1, so the most recently modified
                                // folder comes first.
                                return Long.compare(date2,date1);
                            }
                        });
                    }
                    myEdit.apply();

                } catch (Exception e) {
                    Utils.exceptionLogStackTrace(e);
                    Utils.showLongToast(getActivity(),getString(R.string.globle_sort_error));
                }
                break;

            case 3:
                try {
                    myEdit.putString("sortInFolders", "sortDateDES");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        folderList.sort(new Comparator<String>() {

                            @Override
                            public int compare(String s2, String s3) {

                                long date1,date2;
                                if(s2.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    DocumentFile documentFile = DocumentFile.fromSingleUri(getActivity(),Uri.parse(s2));
                                    date1 = documentFile.lastModified()/1000;
                                }
                                else{
                                    date1 = new File(s2).lastModified()/1000;
                                }
                                if(s3.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    DocumentFile documentFile = DocumentFile.fromSingleUri(getActivity(),Uri.parse(s3));
                                    date2 = documentFile.lastModified()/1000;
                                }
                                else{
                                    date2 = new File(s3).lastModified()/1000;
                                }

                                // date1 is compared with date2, so the least recently modified
                                // folder comes first.
                                return Long.compare(date1,date2);
                            }
                        });
                    }
                    myEdit.apply();
                } catch (Exception e) {
                    Utils.exceptionLogStackTrace(e);
                    Utils.showLongToast(getActivity(),getString(R.string.globle_sort_error));
                }
                break;


            case 4:
                try {
                    // Unlike the name and date cases, the order name is saved before sorting, so
                    // it is stored even if a size lookup fails part way through.
                    myEdit.putString("sortInFolders", "sortSizeAS");
                    myEdit.apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        folderList.sort(new Comparator<String>() {
                            @Override
                            public int compare(String s2, String s3) {

                                long size1,size2;
                                if(s2.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    // Utils.allFilesSizeInFolder returns text; if it is not a
                                    // valid number, Long.parseLong throws NumberFormatException,
                                    // which the catch below turns into the sort-error toast.
                                    size1 = Long.parseLong(Utils.allFilesSizeInFolder(getActivity(),Uri.parse(s2)));
                                }
                                else{
                                    size1 = Long.parseLong(Utils.allFilesSizeInFolder(s2));
                                }
                                if(s3.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    size2 = Long.parseLong(Utils.allFilesSizeInFolder(getActivity(),Uri.parse(s3)));
                                }
                                else{
                                    size2 = Long.parseLong(Utils.allFilesSizeInFolder(s3));
                                }
                                // Smaller total size first. The sizes are looked up inside each
                                // comparison rather than once per folder, so one folder is
                                // measured once for every comparison it takes part in.
                                return Long.compare(size1,size2);
                            }
                        });
                    }
                    myEdit.apply();

                } catch (Exception e) {
                    Utils.exceptionLogStackTrace(e);
                    Utils.showLongToast(getActivity(),getString(R.string.globle_sort_error));
                }
                break;
            case 5:
                try {
                    myEdit.putString("sortInFolders", "sortSizeDES");
                    myEdit.apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        folderList.sort(new Comparator<String>() {

                            @Override
                            public int compare(String s2, String s3) {

                                long size1,size2;
                                if(s2.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    size1 = Long.parseLong(Utils.allFilesSizeInFolder(getActivity(),Uri.parse(s2)));
                                }
                                else{
                                    size1 = Long.parseLong(Utils.allFilesSizeInFolder(s2));
                                }
                                if(s3.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    size2 = Long.parseLong(Utils.allFilesSizeInFolder(getActivity(),Uri.parse(s3)));
                                }
                                else{
                                    size2 = Long.parseLong(Utils.allFilesSizeInFolder(s3));
                                }
                                // Larger total size first, with the same per-comparison lookups as
                                // the ascending case.
                                return Long.compare(size2,size1);
                            }
                        });
                    }
                    myEdit.apply();
                } catch (Exception e) {
                    Utils.exceptionLogStackTrace(e);
                    Utils.showLongToast(getActivity(),getString(R.string.globle_sort_error));
                }
                break;

            case 6:
                try {
                    myEdit.putString("sortInFolders", "sortNumberAS");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        folderList.sort(new Comparator<String>() {
                            @Override
                            public int compare(String s2, String s3) {
                                int num1,num2;

                                if(s2.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    // File counts come from the document provider for Android/data
                                    // URIs and from the file system for plain paths, as in
                                    // removeEmptyFolder.
                                    num1 = Utils.noOfFiles(getActivity(),Uri.parse(s2));
                                }
                                else{
                                    num1 = Utils.noOfFiles(s2);
                                }
                                if(s3.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    num2 = Utils.noOfFiles(getActivity(),Uri.parse(s3));
                                }
                                else{
                                    num2 = Utils.noOfFiles(s3);
                                }
                                // Folders with fewer files come first.
                                return Integer.compare(num1,num2);
                            }
                        });
                    }
                    myEdit.apply();

                } catch (Exception e) {
                    Utils.exceptionLogStackTrace(e);
                    Utils.showLongToast(getActivity(),getString(R.string.globle_sort_error));
                }
                break;
            case 7:
                try {

                    myEdit.putString("sortInFolders", "sortNumberDES");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        folderList.sort(new Comparator<String>() {
                            @Override
                            public int compare(String s2, String s3) {
                                int num1,num2;

                                if(s2.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    num1 = Utils.noOfFiles(getActivity(),Uri.parse(s2));
                                }
                                else{
                                    num1 = Utils.noOfFiles(s2);
                                }
                                if(s3.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    num2 = Utils.noOfFiles(getActivity(),Uri.parse(s3));
                                }
                                else{
                                    num2 = Utils.noOfFiles(s3);
                                }
                                // Folders with more files come first.
                                return Integer.compare(num2,num1);
                            }
                        });
                    }
                    myEdit.apply();

                } catch (Exception e) {
                    Utils.exceptionLogStackTrace(e);
                    Utils.showLongToast(getActivity(),getString(R.string.globle_sort_error));
                }
                break;

        }

        // The same list object that was passed in, sorted or not depending on the case and API
        // level, so callers may ignore the return value or assign it back.
        return folderList;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("ooo", "onResume" );

        //更新allFolderList变化, 并对folderList去除已经没有文件的folder
        ArrayList<String> folders = new ArrayList<>(allFolderList);
        // The copy is taken on the main thread before the task is queued, so the background pass
        // never reads allFolderList while the UI may be changing it.
        executor1.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh Prefs is built on the executor thread, so removeEmptyFolder writes the
                // cache through current settings.
                mPrefs  = new Prefs(getActivity());

                // File counting runs on the single-thread executor so onResume does not block the
                // main thread while folders are checked. It checks a copy; the empty folders are
                // taken out of the shown list on the main thread, where the adapter reads it.
                ArrayList<String> emptyFolders = new ArrayList<>(folders);
                // removeEmptyFolder shrinks the copy in place and returns it, so removeAll leaves
                // only the dropped entries: from [A, B, C] with B empty, emptyFolders ends up as
                // [B].
                emptyFolders.removeAll(removeEmptyFolder(folders));

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // removeAll drops every occurrence of each empty folder. Entries added
                            // by a scan that finished in the meantime stay in the list.
                            allFolderList.removeAll(emptyFolders);
                            videoFoldersAdapter.mPrefs  = new Prefs(getActivity());
                            // The catch also covers the case where no adapter has been built yet,
                            // for example when the first scan has not finished.
                            videoFoldersAdapter.notifyDataSetChanged();
                        }catch (Exception e){
                            Utils.exceptionLogStackTrace(e);
                        }
                    }
                });
            }
        });

    }


    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {

        mPrefs  = new Prefs(getActivity());

        MenuItem viewType = menu.findItem(R.id.folder_viewtype);
        MenuItem android13_data = menu.findItem(R.id.folders_custom_android13_data_id);

        // The Android/data menu entry is shown only on API 30 (Android 11) and later, matching the
        // API check that MyAsyncTask uses before it reads those packages.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            android13_data.setVisible(true);
        }
        else{
            android13_data.setVisible(false);
        }

        // The icon shows the current mode: 0 shows the list icon and 1 the grid icon. Any other
        // stored value leaves the icon set by the menu resource.
        if(mPrefs.folderListViewType ==0){
            viewType.setIcon(R.drawable.ic_listview);
        }
        else if(mPrefs.folderListViewType ==1){
            viewType.setIcon(R.drawable.ic_gridview);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        mPrefs  = new Prefs(getActivity());

        inflater.inflate(R.menu.folder_fragment_menu, menu);
        MenuItem search_folder = menu.findItem(R.id.search_folder);
        // The search action view must be fetched after inflation; the listeners below are attached
        // to it again each time the menu is created.
        searchView = (SearchView) search_folder.getActionView();

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search collapses the field and rebuilds the adapter with the full
                // allFolderList, undoing any filter.
                searchView.onActionViewCollapsed();
                setLayout(allFolderList);
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Filtering runs only on submit; onQueryTextChange below does nothing, so typing
                // alone does not narrow the list.
                newText = newText.toLowerCase();
                ArrayList<String> ListFoundItems = new ArrayList<>();

                try{
                    for(String s:allFolderList) {
                        // The match is a case-insensitive substring test on the whole path or URI
                        // string, not only the folder name, so "mov" matches
                        // "/storage/emulated/0/Movies".
                        if (s.toLowerCase().contains(newText)) {
                            ListFoundItems.add(s);
                        }
                    }
                    searchView.clearFocus();
                    // The filtered list goes into the existing adapter rather than a new one, so
                    // allFolderList itself stays complete for the close handler.
                    videoFoldersAdapter.updateVideoFolder(ListFoundItems);
                }
                catch (Exception e){
                    Utils.exceptionLogStackTrace(e);
                }
                // Returning false lets SearchView go on with its default submit handling after the
                // list has been filtered.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }


    @SuppressLint({"NonConstantResourceId", "IntentReset"})
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Cases that end with break fall through to the superclass call at the end of the method;
        // settings, donate and sort-free returns use return true to mark the item as handled.
        switch (item.getItemId()) {
             case R.id.folder_viewtype:

                 // Toggles between list (0) and grid (1). The new icon matches the one
                 // onPrepareOptionsMenu would pick for the stored value.
                 if(mPrefs.folderListViewType ==0){
                     item.setIcon(R.drawable.ic_gridview);
                     mPrefs.updateFolderViewType(1);
                 }
                 else if(mPrefs.folderListViewType ==1){
                     item.setIcon(R.drawable.ic_listview);
                     mPrefs.updateFolderViewType(0);
                 }
                 // setLayout reloads Prefs to choose the layout manager, so the view type must be
                 // saved before this call.
                 setLayout(allFolderList);

                break;

             case R.id.settings:

                 Intent intent = new Intent(getActivity(), SettingsActivity.class);
                 startActivity(intent);

                return true;

            case R.id.bug_report:

                Utils.getDeviceInfo();

                // The "message/rfc822" type limits the chooser mostly to email apps; the
                // recipient, subject and body text are fixed.
                Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.setType("message/rfc822") ;
                intent1.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@videoapp.example"});
                intent1.putExtra(Intent.EXTRA_SUBJECT, "[BUG-report]");
                intent1.putExtra(Intent.EXTRA_TEXT, "请附上必要的截图、录屏和视频网盘链接（优先阿里云）");

                File file = new File(getActivity().getFilesDir(), "MYPlayer_log.txt");
                // The authority must match a FileProvider declared for the app, and the log file
                // must sit under one of its configured paths; otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.myplayer.fileprovider", file);
                intent1.putExtra(Intent.EXTRA_STREAM, contentUri);

                Toast.makeText(getContext(),getString(R.string.please_select_email_client),Toast.LENGTH_SHORT).show();
                startActivity(Intent.createChooser(intent1, getString(R.string.please_select_email_client)));

                break;


            case R.id.donate:

                // Each of the three buttons leads to a different way of paying: two save a bundled
                // image to the gallery first and then try to open a payment app, and the third
                // opens a payment link directly.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle(R.string.main_donate);
                builder.setMessage(R.string.main_donat_message);
                builder.setNeutralButton(R.string.main_donate_wechat, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The bundled image is decoded from assets and saved through MediaStore,
                        // so the user can find it in the gallery even if the payment app is not
                        // installed.
                        AssetManager assetManager = getActivity().getAssets();
                        try {
                            InputStream inputStream =assetManager.open("wechat.jpg");
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            // If opening the asset or saving the image throws IOException, the
                            // outer catch skips both the success toast and the app launch.
                            SaveImage(bitmap,"wechat");
                            Utils.showLongToast(getActivity(),getString(R.string.main_donate_wechat_photo_saved));

                            //尝试调起微信app
                            try {
                                Intent intent2 = new Intent();
                                // The app is started by explicit component. When it is missing,
                                // startActivity throws, and the inner catch shows a not-installed
                                // toast after the image has already been saved.
                                ComponentName cmp = new ComponentName("com.tencent.mm",
                                        "com.tencent.mm.ui.LauncherUI");
                                intent2.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent2.setAction(Intent.ACTION_VIEW);
                                intent2.setComponent(cmp);
                                startActivity(intent2);
                            }
                            catch (Exception e){
                                Utils.exceptionLogStackTrace(e);
                                Utils.showLongToast(getActivity(),getString(R.string.main_donate_Wechat_not_installed));
                            }

                        } catch (IOException e) {
                            Utils.exceptionLogStackTrace(e);
                            e.printStackTrace();
                        }

                    }
                });
                builder.setNegativeButton(R.string.main_donate_Ali_hongbao, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AssetManager assetManager = getActivity().getAssets();
                        try {
                            // Same flow as the neutral button, using a different bundled image and
                            // a different app opened through a URI scheme.
                            InputStream inputStream =assetManager.open("ali_red_packet.jpg");
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            SaveImage(bitmap,"ali_red_packet");
                            Utils.showLongToast(getActivity(),getString(R.string.main_donate_ali_photo_saved));

                            try {
                                //参数为支付宝app中自己的地址
                                Uri uri = Uri.parse("alipayqr://platformapi/startapp?saId=10000007");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                // ACTION_VIEW on this custom scheme throws
                                // ActivityNotFoundException when no installed app handles it; the
                                // catch turns that into a toast.
                                startActivity(intent);
                            }
                            catch (Exception e){
                                Utils.showLongToast(getActivity(),getString(R.string.main_donate_Alipay_not_installed));
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });

                builder.setPositiveButton(R.string.main_donate_Alipay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // Opens the payment app directly with an embedded code, without saving
                            // any image first.
                            String alipayqr = "alipayqr://platformapi/startapp?saId=10000007&qrcode=https://qr.alipay.com/YOUR_PAYMENT_CODE";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(alipayqr));
                            startActivity(intent);
                        }
                        catch (Exception e){
                            Utils.exceptionLogStackTrace(e);
                            Utils.showLongToast(getActivity(),getString(R.string.main_donate_Alipay_not_installed));
                        }
                    }
                });
                builder.create().show();
                return true;

             case R.id.sort_by:

                 //store value of Folder sort type in shared Preference : mPrefs.folderSortOrder
                 AlertDialog.Builder builder1 = new MaterialAlertDialogBuilder(getActivity());
                 builder1.setTitle(R.string.files_sort_by);
                 builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     }
                 });

                 // Reloaded so that the pre-selected choice reflects the latest stored order.
                 mPrefs = new Prefs(getActivity());
                 int sortType = mPrefs.folderSortOrder;

                 // 0 : 名称正序, 1: 名称逆序, 2: 日期正序, 3: 日期逆序, 4: 大小正序, 5: 大小逆序, 6: 数量正序,7: 数量逆序
                 builder1.setSingleChoiceItems(R.array.sort_by_in_folder, sortType, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {

                         dialog.dismiss();
                         // The new index is saved first, then allFolderList is sorted in place and
                         // shown through a new adapter.
                         mPrefs.updateFolderSortOrder(which);
                         allFolderList = sortFolderList(allFolderList, which);

                         setLayout(allFolderList);
                     }
                 });
                 builder1.create().show();

                 break;


            case R.id.folders_custom_folder_id:

                View customFolderView = getLayoutInflater().inflate(R.layout.custom_folder_view,null);
                // The empty listeners are needed so that the dialog creates the positive and
                // negative buttons; the negative button's click handling is replaced after show.
                AlertDialog.Builder builderCustomFolder =new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(R.string.globle_folders)
                        .setView(customFolderView)
                        .setPositiveButton(R.string.globle_ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton(R.string.folder_manual_input,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                // show must come before getButton, because the dialog's buttons do not exist until
                // it is shown.
                final AlertDialog customFolderAlertDialog = builderCustomFolder.create();
                customFolderAlertDialog.show();
                mPrefs = new Prefs(getActivity());
                customFolderRecyclerView = customFolderView.findViewById(R.id.custom_folder_recyclerview);

                MaterialButton includeButton = customFolderView.findViewById(R.id.include_button);
                MaterialButton excludeButton = customFolderView.findViewById(R.id.exclude_button);
                TextView explain = customFolderView.findViewById(R.id.custom_folder_explain);
                ImageView addButton = customFolderView.findViewById(R.id.custom_folder_add);

                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Launches the system folder picker with request code 1234; the chosen
                        // tree comes back through onActivityResult, which adds it to whichever
                        // list is currently selected.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/storage/emulated/0"));
                        }
                        startActivityForResult(intent, 1234);

                    }
                });

                // Each opening of the dialog starts on the include tab. These flags tell the
                // manual input handler and onActivityResult which list a new folder goes into.
                isIncludeButton = true;
                isExcludeButton = false;

                // The selected tab is tinted with mPrefs.getIconIntColor(60) and the other one is
                // made transparent, so the tint marks the active list.
                includeButton.setBackgroundTintList(ColorStateList.valueOf(mPrefs.getIconIntColor(60)));
                includeButton.setText(getString(R.string.globle_check) + "   " + getString(R.string.globle_include));

                explain.setText(R.string.include_folder_explain);

                // The include tab lists mPrefs.customFolder; the adapter is built from the live
                // Prefs list each time the tab is shown.
                customFolderRecyclerView.setAdapter(new CustomFolderAdapter(mPrefs.customFolder,customFolderView.getContext(), Utils.INCLUDE_FOLDER));
                customFolderRecyclerView.setLayoutManager(new LinearLayoutManager(customFolderView.getContext()));

                includeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isIncludeButton = true;
                        isExcludeButton = false;

                        excludeButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        includeButton.setBackgroundTintList(ColorStateList.valueOf(mPrefs.getIconIntColor(60)));

                        customFolderRecyclerView.setAdapter(new CustomFolderAdapter(mPrefs.customFolder,customFolderView.getContext(), Utils.INCLUDE_FOLDER));
                        customFolderRecyclerView.setLayoutManager(new LinearLayoutManager(customFolderView.getContext()));

                        includeButton.setText(getString(R.string.globle_check) + "   "+getString(R.string.globle_include));
                        excludeButton.setText(getString(R.string.globle_exclude));
                        explain.setText(R.string.include_folder_explain);
                    }

                });


                excludeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        isIncludeButton = false;
                        isExcludeButton = true;

                        excludeButton.setBackgroundTintList(ColorStateList.valueOf(mPrefs.getIconIntColor(60)));
                        includeButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));

                        // The exclude tab lists mPrefs.blockedFolder, which both scanning methods
                        // check before descending into a folder.
                        customFolderRecyclerView.setAdapter(new CustomFolderAdapter(mPrefs.blockedFolder,customFolderView.getContext(), Utils.EXCLUDE_FOLDER));
                        customFolderRecyclerView.setLayoutManager(new LinearLayoutManager(customFolderView.getContext()));

                        excludeButton.setText(getString(R.string.globle_check) +"   "+ getString(R.string.globle_exclude));
                        includeButton.setText(R.string.globle_include);
                        explain.setText(R.string.exclude_folder_explain);

                    }
                });

                customFolderAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                Button negativeButton = customFolderAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Replacing the button's own listener stops the automatic dismiss; this handler
                // closes the folder dialog itself and opens a text field for typing a path.
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        customFolderAlertDialog.dismiss();

                        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.material_input_dialog,null);
                        TextInputEditText editPath = dialogView.findViewById(R.id.edit_manually_input);

                        AlertDialog manualInput = new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(R.string.globle_path)
                                .setView(dialogView)
                                .setPositiveButton(R.string.globle_ok,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }})
                                .setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                        manualInput.show();

                        Button inputOK = manualInput.getButton(AlertDialog.BUTTON_POSITIVE);
                        // Overriding the OK listener after show keeps the input dialog open when
                        // the path is invalid, so the user can correct it.
                        inputOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                String s = editPath.getText().toString();
                                // Only an existing directory is accepted; a file path, a missing
                                // path or an empty string shows the invalid-path toast.
                                if(!new File(s).isDirectory()){
                                    Utils.showLongToast(getActivity(), getString(R.string.input_path_invalid));
                                }
                                else{
                                    // The path is made absolute so it can match the File paths
                                    // that getVideoFolders(File) compares against blockedFolder.
                                    String s1 = new File(s).getAbsolutePath();
                                    // The new folder goes to whichever list the tab flags select;
                                    // the list is saved, shown in a new adapter and scrolled to
                                    // its last entry.
                                    if(isIncludeButton){
                                        mPrefs.customFolder.add(s1);
                                        mPrefs.updateCustomFolder(mPrefs.customFolder);
                                        customFolderRecyclerView.setAdapter(new CustomFolderAdapter(mPrefs.customFolder,getActivity(), Utils.INCLUDE_FOLDER));
                                        customFolderRecyclerView.scrollToPosition(mPrefs.customFolder.size() -1);
                                    }
                                    else if (isExcludeButton){
                                        mPrefs.blockedFolder.add(s1);
                                        mPrefs.updateBlockedFolder(mPrefs.blockedFolder);
                                        customFolderRecyclerView.setAdapter(new CustomFolderAdapter(mPrefs.blockedFolder,getActivity(), Utils.EXCLUDE_FOLDER));
                                        customFolderRecyclerView.scrollToPosition(mPrefs.blockedFolder.size()-1);
                                    }
                                    Utils.showLongToast(getActivity(), getString(R.string.globle_success));
                                    manualInput.dismiss();
                                }
                            }
                        });

                    }

                });

                break;


            case R.id.folders_custom_android13_data_id:

                //需要权限 android.permission.QUERY_ALL_PACKAGES
                List<String> allAppPackageNames = Utils.getAllAppPackageNames(getActivity());

                // The Android/data dialog opens only if the package query permission is granted
                // and at least three package names are visible; otherwise a toast asks for the
                // permission.
                if(Utils.hasQueryAllPackagesPermission(getActivity()) && allAppPackageNames.size() >=3){

                    View androidDataDialogView = getLayoutInflater().inflate(R.layout.android_data_view,null);

                    AlertDialog.Builder builderAndroidData = new MaterialAlertDialogBuilder(getActivity())
                            .setTitle(R.string.folders_android_data)
                            .setView(androidDataDialogView)
                            .setPositiveButton(R.string.globle_ok,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }})
                            .setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    final AlertDialog androidDatarAlertDialog = builderAndroidData.create();
                    // The dialog's OK and Cancel buttons just close it; the list of saved packages
                    // is shown through CustomFolderAdapter in Android/data mode.
                    androidDatarAlertDialog.show();


                    mPrefs = new Prefs(getActivity());
                    RecyclerView androidDataRecyclerview = androidDataDialogView.findViewById(R.id.custom_folder_recyclerview);
                    androidDataRecyclerview.setAdapter(new CustomFolderAdapter(mPrefs.android13Data,androidDataDialogView.getContext(), Utils.ANDROID_DATA_FOLDER));
                    androidDataRecyclerview.setLayoutManager(new LinearLayoutManager(androidDataDialogView.getContext()));
                    ImageView androidDataAddButton = androidDataDialogView.findViewById(R.id.android_data_folder_add);

                    androidDataAddButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The package dialog is dismissed before the name input opens, so only
                            // one dialog is on screen at a time.
                            androidDatarAlertDialog.dismiss();

                            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.material_input_dialog,null);
                            TextInputEditText editPath = dialogView.findViewById(R.id.edit_manually_input);
                            editPath.setHint(R.string.folders_android_data_hint);

                            new MaterialAlertDialogBuilder(getActivity())
                                    .setView(dialogView)
                                    .setTitle(R.string.globle_package_name)
                                    .setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            String packageName1 = editPath.getText().toString();

                                            // The typed name must exactly match an installed
                                            // package name from the list gathered above; no
                                            // trimming or case folding is done.
                                            if (!allAppPackageNames.contains(packageName1)) {
                                                Utils.showLongToast(getActivity(), getString(R.string.input_invalid));
                                            }
                                            else {

                                                // The package is added to the live Prefs list and
                                                // saved; MyAsyncTask builds its Android/data path
                                                // from this name.
                                                mPrefs.android13Data.add(packageName1);
                                                mPrefs.updateAndroid13Data(mPrefs.android13Data);
                                                Utils.showLongToast(getActivity(), getString(R.string.globle_add_success));
                                                // A full rescan follows at once, so the new
                                                // package's video folders appear without a manual
                                                // refresh.
                                                refreshFolder();
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });
                }
                else{
                    Utils.showLongToast(getActivity(),getString(R.string.please_grant_query_package_name));
                }
                break;

        }
        // For the cases that end with break, the superclass result is returned, so the item is
        // reported as not consumed here.
        return super.onOptionsItemSelected(item);
    }

    //检查存储权限, 没有权限时提示用户
    void checkPermission() {

        // API 23 to 29 use the runtime write permission. If it is denied, the app settings screen
        // opens after a short delay, so the toast is seen first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ) {

            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {

                Toast.makeText(getActivity(), "点击权限并且允许权限", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);

                // The no-argument Handler uses the calling thread's looper, which is the main
                // thread for the menu and swipe paths that reach this method.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(intent, 12);
                    }
                }, 700);
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later, broad file access depends on all-files access; without it only
            // a toast is shown and no settings screen is opened.
            if(!Environment.isExternalStorageManager()){
                Utils.showLongToast(getActivity(),getString(R.string.must_allow_access));
            }
        }
    }

    //给android13 data使用
    @SuppressLint("Range")
    HashSet<DocumentFile> getVideoFolders(Context context, Uri dirUri) {

        // Walks an Android/data document tree recursively and returns one DocumentFile for each
        // folder holding video files. A blocked tree URI returns an empty set before anything is
        // queried.
        Uri docUri = null;

        HashSet<DocumentFile> allList = new HashSet<>();

        //排除的文件夹直接返回
        if(mPrefs.blockedFolder.contains(String.valueOf(dirUri))){
            return new HashSet<>();
        }

        //从一级递归到另一一级
        ContentResolver contentResolver = context.getContentResolver();
        // Child listing uses the document ID of dirUri within its tree, so recursion works for any
        // folder URI built with buildDocumentUriUsingTree.
        Uri childUri = DocumentsContract
                .buildChildDocumentsUriUsingTree(
                        dirUri,
                        DocumentsContract.getDocumentId(dirUri)
                );

        Cursor c = null;
        Cursor c1 = null;
        boolean hasVideoFile = false;
        boolean hasNomediaFile = false;
        HashSet<Uri> tempSet = new HashSet<>();

        try {

            // The first query reads the document IDs of this folder's children to find video files
            // and a .nomedia marker by name.
            c = contentResolver.query(childUri, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME
            }, null, null, null);

            // If the query returns null, moveToNext throws; the catch below logs it and the method
            // returns whatever it has collected.
            while (c.moveToNext()) {
                final String docId = c.getString(0);
                final Uri docUri1 = DocumentsContract.buildDocumentUriUsingTree(dirUri, docId);

                //如果文件夹已经确定有视频文件和.nomedia文件，则节约比较时间
                if(!hasVideoFile && Utils.isVideo(docId)){
                    // Once a flag is set, its test is skipped for the remaining children.
                    hasVideoFile = true;
                }
                if(!hasNomediaFile && docId.contains(".nomedia")){
                    hasNomediaFile = true;
                }
                // docUri remembers the last child whose final ID segment contains a dot; its
                // parent is later taken as the URI of this folder.
                if(docId.substring(docId.lastIndexOf("/")).contains(".")){
                    docUri=docUri1;
                }

                //同时找到视频和.nomedia文件后停止扫描
                if(hasVideoFile && hasNomediaFile){
                    // The scan of children stops as soon as both markers are found, since nothing
                    // later can change the outcome.
                    break;
                }
            }

            // A folder with video is listed unless it also has a .nomedia file and
            // showNomediaFiles is off.
            if(hasVideoFile){
                if(hasNomediaFile){
                    if(mPrefs.showNomediaFiles){
                        // Cutting at the last encoded slash "%2F" turns a child's document URI
                        // into its parent's: ".../document/primary%3AMovies%2Fa.mp4" becomes
                        // ".../document/primary%3AMovies".
                        tempSet.add( Uri.parse(String.valueOf(docUri).substring(0,String.valueOf(docUri).lastIndexOf("%2F"))));
                    }
                }
                else{
                    tempSet.add(Uri.parse(String.valueOf(docUri).substring(0,String.valueOf(docUri).lastIndexOf("%2F"))));
                }
            }

            // A second query over the same children reads MIME types, to find the subfolders to
            // descend into.
            c1 = contentResolver.query(childUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
            }, null, null, null);

            while (c1.moveToNext()) {

                final String docId = c1.getString(0);
                final String mime = c1.getString(1);
                final Uri childDocUri = DocumentsContract.buildDocumentUriUsingTree(dirUri, docId);

                // tempSet holds at most one URI, this folder's own, so the check skips a child
                // only when it resolves to the same document.
                if(Objects.equals(mime, DocumentsContract.Document.MIME_TYPE_DIR) && !tempSet.contains(childDocUri)){
                    allList.addAll(getVideoFolders(getActivity(),childDocUri));
                }
            }
        }
        catch (Exception e) {
            // Any failure, such as access not yet granted to the tree, is logged, and the folders
            // found so far are still returned.
            Log.w("ContentValues", "Failed query: " + e);
        }
        finally {
            // Both cursors are closed here whether or not the queries succeeded.
            Util.closeQuietly(c);
            Util.closeQuietly(c1);
        }

        Uri[] folderUris = tempSet.toArray(new Uri[tempSet.size()]);

        DocumentFile[] folderFiles = new DocumentFile[folderUris.length];
        for(int i=0;i<folderUris.length;i++){
            // fromSingleUri wraps each folder URI without checking it; callers later read getUri
            // from these objects.
            folderFiles[i] = DocumentFile.fromSingleUri(context, folderUris[i]);
        }

        allList.addAll(Arrays.asList(folderFiles));

        return allList;
    }


    /**
     * Recursive walk by file path that returns every directory under dirPath holding video files,
     * including dirPath itself. A path that is not a directory gives an empty set.
     */
    public HashSet<File> getVideoFolders(File dirPath) {

        HashSet<File> allList1 = new HashSet<>();

        if (dirPath.isDirectory()) {
            scanCount++;
            //排除Android文件夹
            if(!mPrefs.showAndroidFolder && (String.valueOf(dirPath).equals("/storage/emulated/0/Android") || dirPath.equals(new File(Environment.getExternalStorageDirectory(), "Android"))) ){
                // The whole Android folder subtree is skipped unless showAndroidFolder is on; both
                // the fixed path and the path derived from Environment are checked.
                return new HashSet<>();
            }
            // The match is an exact string test, so a blocked path saved with a trailing slash
            // does not match File's string form, which has none.
            if(blockedFolder.contains(String.valueOf(dirPath))){
                return new HashSet<>();
            }

            // Names are listed once to find the markers, and listFiles below lists the folder
            // again to find subdirectories.
            String[] names = dirPath.list();

            boolean hasVideoFile = false;
            boolean hasNomediaFile = false;
            if (names != null) {
                for (String name : names) {

                    // scanCount counts both directories visited and the names listed in them.
                    scanCount++;
                    //如果文件夹已经确定有视频文件和.nomedia文件，则节约比较时间
                    if(!hasVideoFile){
                        if(Utils.isVideo(name)){
                            hasVideoFile=true;
                        }
                    }
                    if(!hasNomediaFile){
                        // contains matches any name that includes ".nomedia", not only a file with
                        // exactly that name.
                        if(name.contains(".nomedia")){
                            hasNomediaFile=true;
                        }
                    }
                    // Stopping early affects only the marker checks; every subdirectory is still
                    // visited below.
                    if(hasVideoFile && hasNomediaFile){
                        break;
                    }
                }
            }

            // Same listing rule as the Android/data walk: video with no .nomedia is listed, and
            // video with .nomedia is listed only when showNomediaFiles is on.
            if(hasVideoFile){
                if(hasNomediaFile){
                    if(mPrefs.showNomediaFiles){
                        allList1.add(dirPath);
                    }
                }
                else{
                    allList1.add(dirPath);
                }
            }

            // listFiles returns null when the directory cannot be read, and that folder's subtree
            // is then skipped.
            File[] allDir = dirPath.listFiles();
            if (allDir != null) {
                for (File f : allDir) {
                    if (f.isDirectory()) {
                        // Each level's set is merged into its parent's, so the top call returns
                        // folders at every depth.
                        allList1.addAll(getVideoFolders(f));
                    }
                }
            }
        }
        return allList1;
    }


    //folder recycler view setting
    public void setLayout(ArrayList<String> folderList) {

        // Reloaded so that the view type chosen in the menu takes effect at once.
        mPrefs = new Prefs(getActivity());
        // The adapter is replaced on every call. This resets the scroll position, and
        // onResume and search refer to the newest one.
        videoFoldersAdapter = new VideoFoldersAdapter(folderList, getActivity());
        recyclerView.setAdapter(videoFoldersAdapter);

        // 0 gives a vertical list; any other stored value gives a grid.
        if (mPrefs.folderListViewType == 0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int gridWidth = getResources().getDimensionPixelSize(R.dimen.grid_folder_item_width);
            // The column count is the screen width divided by one item width, rounded down: 1080
            // px / 300 px gives 3 columns. The item width must not exceed the screen width,
            // because a span count of 0 is rejected by GridLayoutManager.
            int gridNumber = displayMetrics.widthPixels / gridWidth;
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),gridNumber));
        }

        if (mPrefs.folderListViewType == 0) {
            // Layout animations play on the next layout pass, so each new adapter fades the items
            // in again.
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down));
        } else if (mPrefs.folderListViewType == 1) {
            if(Utils.isTablet(getActivity())){
                // On tablets, grids of 50 or more folders use the grid_max animation and smaller
                // grids use the normal grid animation; phones reuse the list animation.
                if(folderList.size()<50){
                    recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down_grid));
                }else{
                    recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down_grid_max));
                }
            }
            else{
                recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down));
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //如果已经完成选择
        if (data != null) {

            // Only results from the folder picker (request 1234) with RESULT_OK are handled; a
            // cancelled picker usually returns null data and is skipped above.
            if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {

                mPrefs = new Prefs(getActivity());

                Uri treeUri=null;
                // The tree URI chosen in the picker; it is converted to a file path, because the
                // custom and blocked lists hold plain paths.
                treeUri = data.getData();

                String uri=treeUri.toString(); //return a uri
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);

                Log.e("vvv",uri);

                // A tree that cannot be mapped to a real path is refused with a failure toast and
                // nothing is saved.
                if(Utils.getRealPathFromURI(getActivity(), pickedDir.getUri())==null){
                    Utils.showLongToast(getActivity(),getString(R.string.globle_failed));
                }
                else {
                    // The flags set by the dialog's tabs decide whether the picked folder is added
                    // to the include list or the exclude list.
                    if(isIncludeButton) {
                        mPrefs.customFolder.add(Utils.getRealPathFromURI(getActivity(), pickedDir.getUri()));
                        mPrefs.updateCustomFolder(mPrefs.customFolder);
                        // Prefs is rebuilt after saving so that the adapter below shows the list
                        // as it was stored.
                        mPrefs = new Prefs(getActivity());
                        customFolderRecyclerView.setAdapter(new CustomFolderAdapter(mPrefs.customFolder, getActivity(), Utils.INCLUDE_FOLDER));
                        customFolderRecyclerView.scrollToPosition(mPrefs.customFolder.size() - 1);
                    }
                    else if(isExcludeButton){
                        mPrefs.blockedFolder.add(Utils.getRealPathFromURI(getActivity(),pickedDir.getUri()));
                        mPrefs.updateBlockedFolder(mPrefs.blockedFolder);
                        mPrefs = new Prefs(getActivity());
                        customFolderRecyclerView.setAdapter(new CustomFolderAdapter(mPrefs.blockedFolder,getActivity(), Utils.EXCLUDE_FOLDER));
                        customFolderRecyclerView.scrollToPosition(mPrefs.blockedFolder.size()-1);
                    }
                    Utils.showLongToast(getActivity(),getString(R.string.globle_add_success));

                }

            }
        }
    }

    private void SaveImage(Bitmap finalBitmap,String fileName) throws IOException {

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // Inserts a new entry into the shared image collection and gets its content URI; the image
        // bytes are written into it next.
        Uri imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        OutputStream outStream = getActivity().getContentResolver().openOutputStream(imageUri);
        // PNG is lossless, so the quality value 100 has no effect on the output.
        finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        outStream.flush();
        outStream.close();
    }


    /**
     * Each instance runs one full scan: onPreExecute and onPostExecute on the main thread,
     * doInBackground on a worker thread. As an inner class, it reads and writes the fragment's
     * fields directly.
     */
    public class MyAsyncTask extends AsyncTask<Void, Void, String> {

        ArrayList<File> videoFolders = new ArrayList<>();
        ArrayList<DocumentFile> videoFoldersData = new ArrayList<>();
        /**
         * Collects folder keys as strings, file paths and URIs alike, so each folder appears once
         * even if several scan roots reach it.
         */
        HashSet<String> tempList = new HashSet<>();
        ArrayList<String> folders;
        boolean hasUngranted = false;

        @Override
        @SuppressLint("DefaultLocale")
        protected void onPreExecute() {
            super.onPreExecute();

            // On API 30 and later, each saved package is checked for granted tree access. The
            // first missing grant stops the loop, and a single toast tells the user how to grant
            // it.
            android13DataFolders = mPrefs.android13Data;
            if (Util.SDK_INT >= Build.VERSION_CODES.R) {
                boolean hasGranted = true;

                for(int i=0; i<android13DataFolders.size(); i++){
                    if(!Utils.isAndroidGrant(getActivity(),Utils.pathChangeToUri("/storage/emulated/0/Android/data/" + android13DataFolders.get(i)))){
                        hasGranted = false;
                        break;
                    }
                }

                if(!hasGranted){
                    Utils.showLongToast(getActivity(),getString(R.string.click_use_this_folder));
                }
            }
        }

        //扫描Android/data和自定义文件夹中的视频文件夹, 返回用时(秒)
        @Override
        protected String doInBackground(Void... params) {

            // The start time is taken first, so the duration shown at the end covers the whole
            // scan, including sorting.
            long startTime = System.currentTimeMillis();
            // These assignments must come before any file walk, because getVideoFolders(File)
            // reads blockedFolder.
            customFolder= mPrefs.customFolder;
            blockedFolder= mPrefs.blockedFolder;

            // Android/data packages are scanned only on API 30 and later, the same condition that
            // shows their menu entry.
            if(Util.SDK_INT>=Build.VERSION_CODES.R){
                for(int i=0;i<android13DataFolders.size();i++){

                    if(!Utils.isAndroidGrant(getActivity(),Utils.pathChangeToUri("/storage/emulated/0/Android/data/"+ android13DataFolders.get(i)))){
                        Utils.startForAndroid(getActivity(),Uri.parse(Utils.pathChangeToUri("/storage/emulated/0/Android/data/"+ android13DataFolders.get(i))));
                    }

                    // The tree URI for each package is built from its
                    // /storage/emulated/0/Android/data path by Utils.pathChangeToUri.
                    DocumentFile f1 = DocumentFile.fromTreeUri(getActivity(), Uri.parse(Utils.pathChangeToUri("/storage/emulated/0/Android/data/" + android13DataFolders.get(i))));

                    // If access is still missing, the document walk fails inside its own catch and
                    // adds nothing for that package.
                    videoFoldersData.addAll(getVideoFolders(getActivity(),f1.getUri()));

                    // Every pass re-adds all results gathered so far; the HashSet keeps one copy,
                    // so two folders from the first package and three from the second still give
                    // five entries.
                    for(int j=0; j<videoFoldersData.size();j++){
                        tempList.add(String.valueOf(videoFoldersData.get(j).getUri()));
                    }
                }
            }

            // Duplicate or nested custom folders produce the same absolute paths more than once;
            // those collapse when the paths go into tempList.
            for (int i = 0; i < customFolder.size(); i++) {
                videoFolders.addAll(getVideoFolders(new File(customFolder.get(i))));
            }

            for(int i=0; i<videoFolders.size();i++) {
                tempList.add(videoFolders.get(i).getAbsolutePath());
            }

            // The new list is sorted on this background thread; onPostExecute puts it into
            // allFolderList on the main thread, where the adapter reads it.
            folders = sortFolderList(new ArrayList<>(tempList), mPrefs.folderSortOrder);

            // Elapsed milliseconds divided as a float: 2345 ms becomes "2.345", which
            // onPostExecute shows in seconds.
            return String.valueOf((float)(System.currentTimeMillis() - startTime)/1000);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        //显示文件夹列表和扫描用时
        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void onPostExecute(String s) {

            // The spinner turned on by onCreateView or refreshFolder stops here, once the results
            // are ready to show.
            swipeRefreshLayout.setRefreshing(false);
            // The same list object is cleared and refilled, so every holder of allFolderList sees
            // the new contents.
            allFolderList.clear();
            allFolderList.addAll(folders);
            // setLayout builds a new adapter on the same list object, so onResume and the search
            // box then work on this result.
            setLayout(allFolderList);

            try{
                // The new adapter starts at the top, so scrolling by the saved offset brings back
                // roughly the position the user had. A failure here is ignored, since the list is
                // already shown.
                recyclerView.scrollBy(0,offset);
            }catch (Exception e){

            }

            // The cache is refreshed, so the next start shows this result without scanning.
            mPrefs.updateFolderListCache(new HashSet<>(allFolderList));

            // The scan time in seconds is shown to the user as a toast.
            Utils.showLongToast(getActivity(),getString(R.string.globle_time_used)+" : "+ s + " " + getString(R.string.globle_s));
        }
    }


    /**
     * A new task is created for each call, because an AsyncTask instance can run only once.
     * execute runs tasks one after another on a shared background thread, so quick repeated
     * refreshes queue up instead of overlapping.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void startAsyncTask() {
        MyAsyncTask asyncTask = new MyAsyncTask();
        asyncTask.execute();
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so any state
     * must come from Prefs or the lifecycle methods rather than from constructor arguments.
     */
    public FolderFragment() {
        // Required empty public constructor
    }

    /**
     * This and the lifecycle methods below only call the superclass and log their name under the
     * "ooo" tag.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.e("ooo", "onAttach" );
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("ooo", "onCreate" );
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("ooo", "onActivityCreated" );
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.e("ooo", "onViewStateRestored" );
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e("ooo", "onPause" );

    }


    @Override
    public void onStop() {
        super.onStop();
        Log.e("ooo", "onStop" );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("ooo", "onDestroyView" );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("ooo", "onDestroy" );
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e("ooo", "onDetach" );
    }

    /**
     * Used by onResume. Its single thread runs the pruning tasks in the order they were submitted,
     * so two quick resumes prune one after the other.
     */
    ExecutorService executor1 = Executors.newSingleThreadExecutor();
    /**
     * Posts work back to the main thread, where views and the adapter may be changed.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Exactly one of the two flags is true while the custom folder dialog is in use; the include
     * tab is the default.
     */
    boolean isIncludeButton = true;
    boolean isExcludeButton = false;
    /**
     * Set to true by removeEmptyFolder whenever it drops a folder from a list.
     */
    boolean hasEmptyFolder = false;


}
