/*
 * Shows one folder of a WebDAV, SMB or FTP share as a list or grid, and lets the user open
 * subfolders or play videos. onCreateView reads the folder address and protocol from the arguments
 * and queues a listing on the single worker thread executor1. The listing keeps folders and video
 * files, then on the main thread stores them in networkResourceList and calls sortAndSetLayout.
 * That method queues a sort on the same worker, which posts setLayout back to the main thread to
 * build the adapter and layout manager. The sort, view type and search menu actions re-run
 * sortAndSetLayout on networkResourceList. Tapping a folder pushes a new instance of this fragment
 * for it, and tapping a file starts VideoPlayerActivity with the folder's files as a playlist.
 */
package com.example.videoplayer.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.videoplayer.R;
import com.example.videoplayer.activities.NetworkFilesActivity;
import com.example.videoplayer.activities.OnNetworkFileClickListenner;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.Utils;
import com.example.videoplayer.activities.VideoPlayerActivity;
import com.example.videoplayer.adapters.FTPFilesAdapter;
import com.example.videoplayer.adapters.MediaFiles;
import com.example.videoplayer.adapters.SMBFilesAdapter;
import com.example.videoplayer.adapters.WebDAVFilesAdapter;
import com.example.videoplayer.models.NetworkResourceList;
import com.example.videoplayer.smb.FtpServer;
import com.example.videoplayer.smb.SmbServer;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.thegrizzlylabs.sardineandroid.DavResource;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class NetworkFilesFragment extends Fragment implements OnNetworkFileClickListenner {

    /**
     * One RecyclerView is reused for the whole life of the view; setLayout gives it a new adapter
     * and layout manager on every call.
     */
    RecyclerView recyclerView;
    /**
     * Kept after the first inflate so that returning to this fragment from the back stack reuses
     * the view and does not list the folder again.
     */
    View rootView;
    /**
     * Re-created in several methods so the stored sort order and view type are read fresh after
     * the menu changes them.
     */
    public Prefs mPrefs;
    /**
     * Host activity, which supplies the WebDAV client, the FTP client, the share's base url, the
     * credentials and the protocol type that child fragments inherit.
     */
    NetworkFilesActivity networkFilesActivity;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shown while a listing or a sort is running; setLayout hides it once the adapter is in place.
     */
    LinearProgressIndicator loading_indicator;
    /**
     * Only the adapter that matches the protocol passed to setLayout is created; the other two
     * stay as they were.
     */
    WebDAVFilesAdapter webDAVFilesAdapter;
    SMBFilesAdapter smbFilesAdapter;
    FTPFilesAdapter ftpFilesAdapter;
    public MaterialToolbar toolbar;
    private AppBarLayout appBarLayout;
    boolean offsetSavedState=false;
    /**
     * Filled from the fragment arguments in onCreateView. For FTP, url is rewritten to the start
     * folder's path on the first listing and later serves as the base for child paths.
     */
    String toolbarName,url,netProtocolType;
    /**
     * Pairs the current folder's items with their protocol name, and is read by the menu, search
     * and click handlers. It starts with an empty list and is replaced on the main thread when a
     * listing finishes.
     */
    NetworkResourceList networkResourceList;
    /**
     * A single thread, so listings and sorts run in the order they are queued, and a sort never
     * overlaps the listing that came before it.
     */
    ExecutorService executor1;
    /**
     * Posts listing results back to the main thread, where networkResourceList and the views are
     * changed.
     */
    Handler handler1;
    /**
     * Local HTTP server for the FTP file last tapped. A new tap stops the previous server before
     * it starts its own, and onDestroy stops the last one.
     */
    FtpServer ftpServer;

    /**
     * Each fragment instance gets its own worker thread and main-thread handler, so folders opened
     * one after another queue their work separately.
     */
    public NetworkFilesFragment() {
        this.networkResourceList=new NetworkResourceList(new ArrayList(),"");
        executor1= Executors.newSingleThreadExecutor();
        handler1=new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set before the early return, so the field points at the current activity even when the
        // cached view is reused.
        networkFilesActivity=(NetworkFilesActivity) getActivity();
        // A view that already exists means the fragment is coming back from the back stack; its
        // list and adapter are still in place.
        if (rootView
                != null) {
            return rootView;
        }
        mPrefs = new Prefs(networkFilesActivity);

        rootView = inflater.inflate(R.layout.net_files_fragment_layout, container, false);
        this.loading_indicator = rootView.findViewById(R.id.loading_indicator);
        loading_indicator.show();
        this.appBarLayout=rootView.findViewById(R.id.app_bar_layout);
        this.toolbar = rootView.findViewById(R.id.toolbar);
        ((NetworkFilesActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        recyclerView = rootView.findViewById(R.id.network_files_rv);
        // Adds a draggable fast-scroll thumb to the list, in Material 2 style.
        new FastScrollerBuilder(recyclerView).useMd2Style().build();
        this.swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_videos);

        // All three keys are required; the folder click handlers below create each child fragment
        // with exactly these keys.
        toolbarName=getArguments().getString("network.file.toolbar.name");
        netProtocolType=getArguments().getString("netProtocolType");
        url=getArguments().getString("network.item.url");
        toolbar.setTitle(toolbarName);

        // The protocol string must match "WebDAV", "SMB" or "FTP" exactly. Any other value
        // starts no listing, so the loading indicator stays visible.
        Runnable showFiles = new Runnable() {
            @Override
            public void run() {
                if (netProtocolType.equals("WebDAV")) {
                    showWebDAVFiles();
                } else if (netProtocolType.equals("SMB")) {
                    showSMBFiles();
                } else if (netProtocolType.equals("FTP")) {
                    showFTPFiles();
                }
            }
        };
        // The listing does network I/O, so it runs on executor1 and never on the main thread.
        executor1.execute(showFiles);
        // Pull to refresh lists the folder again; the loading indicator shows the progress.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once, and the linear indicator then tracks the
                // new listing and sort.
                swipeRefreshLayout.setRefreshing(false);
                loading_indicator.show();
                executor1.execute(showFiles);
            }
        });
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are
        // never invoked.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Runs on the main thread from the task that sortAndSetLayout posts. protocol_type decides
     * which cast is made, so the list's elements must be of that protocol's type. Each call builds
     * a new adapter, which shows the list from the top.
     */
    public <T> void setLayout(ArrayList<T> list, String protocol_type) {
        // Re-read so that a view type just toggled from the menu takes effect.
        mPrefs = new Prefs(networkFilesActivity);
        loading_indicator.hide();
        if (protocol_type.equals("WebDAV")){
            webDAVFilesAdapter=new WebDAVFilesAdapter((ArrayList<DavResource>) list,this.networkFilesActivity,this);
            recyclerView.setAdapter(webDAVFilesAdapter);
        }else if (protocol_type.equals("SMB")){
            smbFilesAdapter =new SMBFilesAdapter((ArrayList<SmbFile>) list,this.networkFilesActivity,this);
            recyclerView.setAdapter(smbFilesAdapter);
        }else if (protocol_type.equals("FTP")){
            ftpFilesAdapter =new FTPFilesAdapter((ArrayList<FTPFile>) list,this.networkFilesActivity,this);
            recyclerView.setAdapter(ftpFilesAdapter);
        }

        /// list View
        if (mPrefs.networkFileListViewType == 0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(networkFilesActivity, RecyclerView.VERTICAL, false));

        }
        /// grid view
        else if (mPrefs.networkFileListViewType == 1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            networkFilesActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            int mgridCellSize = networkFilesActivity.getResources().getDimensionPixelSize(R.dimen.grid_network_files_item_width);
            // Columns come from the screen width divided by the cell width, rounded down: a
            // 1080-pixel screen with 360-pixel cells gives 3 columns, and with 400-pixel cells it
            // gives 2.
            int numberOfColumns = widthPixels / mgridCellSize;
            recyclerView.setLayoutManager(new GridLayoutManager(networkFilesActivity, numberOfColumns));
        }

        /// list view layout animation
        if (mPrefs.networkFileListViewType == 0) {
                     recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(networkFilesActivity, R.anim.layout_animation_fall_down));
        }
        else if (mPrefs.networkFileListViewType == 1) {
            /// grid view layout animation
            if (Utils.isTablet(networkFilesActivity)) {
                if (list.size() < 50) {
                    recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(networkFilesActivity, R.anim.layout_animation_fall_down_grid));
                } else {
                    recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(networkFilesActivity, R.anim.layout_animation_fall_down_grid_max));
                }
            } else {
                recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(networkFilesActivity, R.anim.layout_animation_fall_down));
            }
        }
    }

    /**
     * Runs on executor1. Lists url through jcifs, keeps folders, and keeps files whose extension
     * is in Utils.supportedFormat(). Folders come first, then the kept files.
     */
    private void showSMBFiles() {
        ArrayList<SmbFile> smbFilesList=new ArrayList<>();
        ArrayList<SmbFile> smbFileList=new ArrayList<>();
        ArrayList<SmbFile> smbVideoFiles=new ArrayList<>();

        try{
            // The url must be a full SMB path; a child fragment receives it from smbFile.getPath()
            // in the click handler.
            SmbFile folder = new SmbFile(url);

            // A missing folder is only logged, so the empty list still goes on to the layout and
            // the indicator is hidden.
            if (!folder.exists()) {
                Log.e("123","no such folder");
            }
            else {
                SmbFile[] folderList= folder.listFiles();
                for (int i=0; i<folderList.length; i++){
                    Log.e("123", String.valueOf(folderList[i].getURL()));
                }
                smbFilesList=new ArrayList<>(Arrays.asList(folderList));
            }
        }
        catch(Exception e) {
            Utils.showLongToast(getActivity(),e.getMessage());
            Utils.exceptionLogStackTrace(e);
        }

        for(int i=0;i<smbFilesList.size();i++){
            SmbFile smbFile=smbFilesList.get(i);
            try{
                if (smbFile.isDirectory()){
                    smbFileList.add(smbFile);
                }else{
                    // The extension is taken from the last dot of the whole path, dot included: a
                    // file named clip.mp4 gives ".mp4", which is then looked up in the supported
                    // formats.
                    if (smbFile.getPath().contains(".")){
                        String ext=smbFile.getPath().substring(smbFile.getPath().lastIndexOf('.'));
                        if (Utils.supportedFormat().contains(ext)){
                            smbVideoFiles.add(smbFile);
                        }
                    }
                }
            }catch (Exception e) {
                Utils.showLongToast(getActivity(),e.getMessage());
                Utils.exceptionLogStackTrace(e);
            }
        }
        // Folders first and then videos; sortAndSetLayout later orders each group on its own and
        // keeps folders first.
        smbFileList.addAll(smbVideoFiles);
        handler1.post(new Runnable() {
            @Override
            public void run() {
                 // Built on the main thread, where the menu and click handlers also read it.
                 networkResourceList=new NetworkResourceList(smbFileList,"SMB");
                 // The returned list is the one the queued sort fills, so after the sort
                 // networkResourceList holds the items in display order.
                 networkResourceList.setResourcesList(sortAndSetLayout(smbFileList,networkResourceList.getListtype(),mPrefs.networkFileSortOrder));
            }
        });
    }

    /**
     * Runs on executor1 with the activity's WebDAV client. It uses the same
     * folder-or-supported-extension filter as SMB, applied to each resource path.
     */
    private void showWebDAVFiles(){
        List<DavResource> list=new ArrayList<>();
        try {
            list = networkFilesActivity.sardine.list(url);

            ArrayList<DavResource> davResources=new ArrayList<>();
            // the first entry is the listed folder itself
            list.remove(0);

            for(int i=0;i<list.size();i++){
                String path=list.get(i).getPath();
                if (list.get(i).isDirectory()){
                    davResources.add(list.get(i));
                }
                else if (path.contains(".")){
                    String ext=path.substring(path.lastIndexOf('.'));
                    if (Utils.supportedFormat().contains(ext)){
                        davResources.add(list.get(i));
                    }
                }
            }

            handler1.post(new Runnable() {
                @Override
                public void run() {
                    networkResourceList=new NetworkResourceList(davResources,"WebDAV");
                    networkResourceList.setResourcesList(sortAndSetLayout(davResources,networkResourceList.getListtype(),mPrefs.networkFileSortOrder));

                }
            });
        }
        catch (Exception e) {
            Utils.showLongToast(getActivity(),e.getMessage());
            Utils.exceptionLogStackTrace(e);
            handler1.post(new Runnable() {
                @Override
                public void run() {
                    loading_indicator.hide();
                }
            });
        }
    }

    /**
     * Runs on executor1 with the activity's FTP connection. Folders first, then files whose
     * extension is supported, like the SMB listing. The first listing (url is the server
     * address) lists the folder the server starts in; url then holds that folder's path.
     */
    private void showFTPFiles() {
        ArrayList<FTPFile> ftpFileList=new ArrayList<>();
        ArrayList<FTPFile> ftpVideoFiles=new ArrayList<>();
        try {
            FTPClient ftpClient=networkFilesActivity.getFtpClient();
            // The root fragment receives the activity's own url, and its listing uses the
            // activity's FTP path instead; deeper fragments receive a folder path built by
            // ftpChildPath.
            if (url.equals(networkFilesActivity.url)) {
                url=networkFilesActivity.ftppath;
            }
            FTPFile[] files;
            // A transfer of a local FtpServer on the same connection ends first.
            FtpServer.transfer.acquireUninterruptibly();
            try {
                // Listing holds the activity's lock, so it does not interleave on the shared
                // FTPClient with other code that locks the activity.
                synchronized (networkFilesActivity) {
                    files=ftpClient.listFiles(url);
                }
            } finally {
                FtpServer.transfer.release();
            }
            for (FTPFile ftpFile : files) {
                // FTPClient.listFiles can return null entries for lines it could not parse. The
                // dot entries for the folder and its parent are skipped so they are not shown as
                // folders.
                if (ftpFile == null || ftpFile.getName().equals(".") || ftpFile.getName().equals("..")) {
                    continue;
                }
                if (ftpFile.isDirectory()) {
                    ftpFileList.add(ftpFile);
                } else if (Utils.isVideo(ftpFile.getName())) {
                    ftpVideoFiles.add(ftpFile);
                }
            }
        } catch (Exception e) {
            Utils.showLongToast(getActivity(),e.getMessage());
            Utils.exceptionLogStackTrace(e);
        }
        ftpFileList.addAll(ftpVideoFiles);
        handler1.post(new Runnable() {
            @Override
            public void run() {
                networkResourceList=new NetworkResourceList(ftpFileList,"FTP");
                networkResourceList.setResourcesList(sortAndSetLayout(ftpFileList,networkResourceList.getListtype(),mPrefs.networkFileSortOrder));
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Sets the view-type icon from the stored value each time the menu is prepared: the list
        // icon for 0 and the grid icon for 1.
        mPrefs = new Prefs(getActivity());
        MenuItem layoutMenuItem = menu.findItem(R.id.video_viewtype);
        if (mPrefs.networkFileListViewType == 0) {
            layoutMenuItem.setIcon(R.drawable.ic_listview);
        } else if (mPrefs.networkFileListViewType == 1) {
            layoutMenuItem.setIcon(R.drawable.ic_gridview);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both handled items then fall through to the superclass call, whose result is returned.
        switch (item.getItemId()) {

            case R.id.sort_by:
                SharedPreferences pref = networkFilesActivity.getSharedPreferences("sort_pref",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                Collator collator = Collator.getInstance(Locale.getDefault());
                collator.setStrength(Collator.PRIMARY);

                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(R.string.files_sort_by)
                        .setPositiveButton(R.string.globle_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                        .setSingleChoiceItems(R.array.sort_by_in_netwokr_file, mPrefs.networkFileSortOrder, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                // Stored first, so that later listings of any folder use the new
                                // order.
                                mPrefs.updateNetworkFileSortOrder(which);


                                // Re-sorts the current items; the returned list replaces the
                                // stored one and is filled once the queued sort has run.
                                networkResourceList.setResourcesList(sortAndSetLayout(networkResourceList.getResourcesList(),networkResourceList.getListtype(),which));
                            }
                        })
                        .create()
                        .show();
                break;

            case R.id.video_viewtype:
                // Toggles between 0 and 1, and the icon switches to the new mode's icon.
                if (mPrefs.networkFileListViewType == 0) {
                    item.setIcon(R.drawable.ic_gridview);
                    mPrefs.updateNetworkFileViewType(1);
                } else if (mPrefs.networkFileListViewType == 1) {
                    item.setIcon(R.drawable.ic_listview);
                    mPrefs.updateNetworkFileViewType(0);
                }
                // The items are unchanged, so the result is not stored; the call only rebuilds the
                // adapter with the new layout manager.
                sortAndSetLayout(networkResourceList.getResourcesList(),networkResourceList.getListtype(),mPrefs.networkFileSortOrder);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.network_files_menu, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Lets the expanded search field take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search collapses the field and shows the whole stored list again in
                // the stored order.
                searchView.onActionViewCollapsed();
                sortAndSetLayout(networkResourceList.getResourcesList(),networkResourceList.getListtype(),mPrefs.networkFileSortOrder);
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The query is lowercased, and showSearchedList lowercases each name, so matching
                // ignores case.
                String search_str = s.toLowerCase();
                // An empty query does nothing, so clearing the text leaves the last filtered view
                // until the search is closed.
                if (search_str != null && search_str.length() > 0) {
                  showSearchedList(search_str,networkResourceList.getListtype());
                }
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Keeps the items of networkResourceList whose lowercased name contains search_str; "ep"
     * matches "Episode1.mkv". Elements are cast to T unchecked.
     */
    public <T> void showSearchedList(String search_str,String protocol_type) {
        Utils.testLog("showSearchedList");
        ArrayList<T> list=new ArrayList<>();
        String name;
        try {
            if (protocol_type.equals("WebDAV")){
                ArrayList<DavResource> davlist= networkResourceList.getResourcesList();
                for (DavResource davResource : davlist) {
                    name = davResource.getName().toLowerCase();
                    if (name.contains(search_str)) {
                        list.add((T) davResource);
                    }
                }
            }else if (protocol_type.equals("SMB")){
                ArrayList<SmbFile> smblist= networkResourceList.getResourcesList();
                for (SmbFile smbFile : smblist) {
                    name = smbFile.getName().toLowerCase();
                    if (name.contains(search_str)) {
                        list.add((T) smbFile);
                    }
                }
            }else if (protocol_type.equals("FTP")){
                ArrayList<FTPFile> ftplist= networkResourceList.getResourcesList();
                for (FTPFile ftpFile : ftplist) {
                    name = ftpFile.getName().toLowerCase();
                    if (name.contains(search_str)) {
                        list.add((T) ftpFile);
                    }
                }
            }

            // The filtered list is shown but not stored, so networkResourceList keeps the full
            // folder and each new query filters all of its items.
            sortAndSetLayout(list,protocol_type,mPrefs.networkFileSortOrder);

        } catch (Exception e) {
            Utils.showLongToast(networkFilesActivity,e.getMessage());
            Utils.exceptionLogStackTrace(e);
        }
    }

    /**
     * A folder opens a child fragment for its address; a file starts the player with every file of
     * this folder as a playlist.
     */
    @Override
    public void OnNetworkFileClicked(DavResource davResource) {
        try{
            if (davResource.isDirectory()){
                Bundle bundle=new Bundle();
                Uri webdavUri=Uri.parse(networkFilesActivity.url);

                // Keeps only the scheme, host and, when present, the port of the activity's url.
                // getPort() is -1 when no port is given, so a url with port 8443 keeps ":8443" and
                // one without a port has no colon part.
                String webdavLink = Uri.parse(networkFilesActivity.url).getPort() != -1 ? webdavUri.getScheme() + "://" + webdavUri.getHost() + ":" + webdavUri.getPort() : webdavUri.getScheme() + "://" + webdavUri.getHost();
                // The resource path is appended to the server base, so the new fragment's url
                // addresses the folder directly.
                webdavLink+=davResource.getPath();
                bundle.putString("network.item.url",webdavLink);
                bundle.putString("network.file.toolbar.name",davResource.getName());
                // The child inherits the activity's protocol, so it lists through the same client.
                bundle.putString("netProtocolType",networkFilesActivity.type);

                NetworkFilesFragment fragment2 = new NetworkFilesFragment();
                fragment2.setArguments(bundle);

                // replace with addToBackStack means Back returns to this fragment, which then
                // reuses its cached view.
                networkFilesActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container,fragment2).addToBackStack(null).commit();

            }else{
                Uri webdavUri=Uri.parse(networkFilesActivity.url);
                String webdavLink = Uri.parse(networkFilesActivity.url).getPort() != -1 ? webdavUri.getScheme() + "://" + webdavUri.getHost() + ":" + webdavUri.getPort() : webdavUri.getScheme() + "://" + webdavUri.getHost();

                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.putExtra("network.item.username",networkFilesActivity.username);
                intent.putExtra("network.item.password",networkFilesActivity.password);
                intent.setAction("network.item.play");

                ArrayList<MediaFiles> mediaFilesArrayList=new ArrayList<>();
                ArrayList<DavResource> davResourceArrayList=networkResourceList.getResourcesList();
                // The playlist holds every non-folder entry in the current display order. The
                // modification time is given in seconds, for example 1,700,000,000,123 ms becomes
                // "1700000000".
                for(DavResource resource : davResourceArrayList){
                    if (!resource.isDirectory()){
                        MediaFiles mediaFiles=new MediaFiles(resource.getName(), String.valueOf(resource.getContentLength()),
                                "0",webdavLink+resource.getPath(),String.valueOf(resource.getModified().getTime()/1000),"videoTypeWebdav");
                        mediaFilesArrayList.add(mediaFiles);
                    }
                }
                Bundle networkVideoData=new Bundle();
                networkVideoData.putParcelableArrayList("networkVideoPlaylist",mediaFilesArrayList);
                networkVideoData.putString("netProtocolType",networkFilesActivity.type);
                intent.putExtras(networkVideoData);
                // The intent's data is the tapped file; the playlist bundle carries the rest of
                // the folder.
                intent.setData(Uri.parse(webdavLink+davResource.getPath()));
                startActivity(intent);
            }
        } catch (Exception e) {
            Utils.showLongToast(getActivity(),e.getMessage());
            Utils.exceptionLogStackTrace(e);
        }
    }

    @Override
    public void OnNetworkFileClicked(SmbFile smbFile) {
        // A fresh worker runs the tap, because isDirectory and the size and date lookups on
        // SmbFile can go to the network.
        ExecutorService executor2= Executors.newSingleThreadExecutor();
        Handler handler2=new Handler(Looper.getMainLooper());
        executor2.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    if (smbFile.isDirectory()){
                        Bundle bundle=new Bundle();
                        bundle.putString("network.item.url",smbFile.getPath());
                        bundle.putString("netProtocolType",networkFilesActivity.type);
                        bundle.putString("network.file.toolbar.name",smbFile.getName());
                        NetworkFilesFragment fragment2 = new NetworkFilesFragment();
                        fragment2.setArguments(bundle);
                        networkFilesActivity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,fragment2).addToBackStack(null).commit();
                    }else{
                            // SMB files are played through a local HTTP server at SmbServer.SMB_IP
                            // and SMB_PORT, with the SMB path added after "/smb/".
                            String smbLink = "http://"+ SmbServer.SMB_IP+":"+SmbServer.SMB_PORT;
                            String smbVideoLink=smbLink+"/smb/"+smbFile.getPath();

                            // The tapped file's name is stored in a static field of SmbServer,
                            // where it is shared with that server class.
                            SmbServer.SMB_FILE_NAME=smbFile.getName();

                            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);

                            ArrayList<MediaFiles> mediaFilesArrayList=new ArrayList<>();
                            ArrayList<MediaFiles> smbVideoFilesCopy=new ArrayList<>();
                            ArrayList<SmbFile> smbResourceArrayList=networkResourceList.getResourcesList();
                            for(SmbFile resource : smbResourceArrayList){
                                if (!resource.isDirectory()){
                                    MediaFiles mediaFiles=new MediaFiles(resource.getName(), String.valueOf(resource.getContentLengthLong()),
                                            "0",smbLink+"/smb/"+resource.getPath(),String.valueOf(resource.getDate()/1000),"videoTypeSmb");
                                    // This second playlist holds the raw SMB paths instead of the
                                    // HTTP links, with the same names, sizes and dates.
                                    MediaFiles mediaFilesCopy=new MediaFiles(resource.getName(), String.valueOf(resource.getContentLengthLong()),
                                            "0",resource.getPath(),String.valueOf(resource.getDate()/1000),"videoTypeSmb");
                                    mediaFilesArrayList.add(mediaFiles);
                                    smbVideoFilesCopy.add(mediaFilesCopy);
                                }
                            }
                            Bundle networkVideoData=new Bundle();
                            networkVideoData.putParcelableArrayList("networkVideoPlaylist",mediaFilesArrayList);
                            networkVideoData.putParcelableArrayList("smbVideoFilesCopy",smbVideoFilesCopy);
                            networkVideoData.putString("netProtocolType",networkFilesActivity.type);
                            intent.putExtras(networkVideoData);

                            intent.putExtra("network.item.username",networkFilesActivity.username);
                            intent.putExtra("network.item.password",networkFilesActivity.password);
                            intent.setAction("network.item.play");
                            intent.setData(Uri.parse(smbVideoLink));
                            startActivity(intent);
                    }


                } catch (SmbException e) {
                    Utils.showLongToast(getActivity(),e.getMessage());
                    Utils.exceptionLogStackTrace(e);
                }
            }
        });
        // shutdown lets the already queued task run and then ends the worker thread.
        executor2.shutdown();
    }


    /**
     * Like the SMB click: a folder pushes a new fragment for its path; a file is played through the
     * local HTTP server at FtpServer.SMB_IP and SMB_PORT, which this fragment starts for the clicked
     * file with the activity's FTP connection.
     */
    @Override
    public void OnNetworkFileClicked(FTPFile ftpFile) {
        ExecutorService executor2= Executors.newSingleThreadExecutor();
        executor2.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    if (ftpFile.isDirectory()){
                        Bundle bundle=new Bundle();
                        // The child fragment's url is a path on the FTP server, built from this
                        // folder's path, and not a full address.
                        bundle.putString("network.item.url",ftpChildPath(ftpFile.getName()));
                        bundle.putString("netProtocolType",networkFilesActivity.type);
                        bundle.putString("network.file.toolbar.name",ftpFile.getName());
                        NetworkFilesFragment fragment2 = new NetworkFilesFragment();
                        fragment2.setArguments(bundle);
                        networkFilesActivity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,fragment2).addToBackStack(null).commit();
                    }else{
                        // The static file name is set before the server for that file starts.
                        FtpServer.SMB_FILE_NAME=ftpFile.getName();
                        if (ftpServer != null) {
                            ftpServer.stopFtpServer();
                        }
                        // The server streams the tapped file with the activity's FTP client; the
                        // size lets it answer with the file's length.
                        ftpServer = new FtpServer(networkFilesActivity.getFtpClient(), ftpChildPath(ftpFile.getName()), ftpFile.getSize());
                        ftpServer.start();
                        // run() sets SMB_PORT while it looks for a free port from 8888.
                        Thread.sleep(300);
                        String ftpLink = "http://"+ FtpServer.SMB_IP+":"+FtpServer.SMB_PORT;
                        // The video link is the server base, followed by "/ftp" and the file's
                        // path on the FTP server.
                        String ftpVideoLink=ftpLink+"/ftp"+ftpChildPath(ftpFile.getName());

                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);

                        ArrayList<MediaFiles> mediaFilesArrayList=new ArrayList<>();
                        ArrayList<FTPFile> ftpResourceArrayList=networkResourceList.getResourcesList();
                        for(FTPFile resource : ftpResourceArrayList){
                            if (!resource.isDirectory()){
                                String path=ftpChildPath(resource.getName());
                                // Date in seconds; an entry whose listing date could not be parsed
                                // gets "0".
                                String date=String.valueOf(ftpTime(resource)/1000);
                                mediaFilesArrayList.add(new MediaFiles(resource.getName(), String.valueOf(resource.getSize()),
                                        "0",ftpLink+"/ftp"+path,date,"videoTypeFtp"));
                            }
                        }
                        Bundle networkVideoData=new Bundle();
                        networkVideoData.putParcelableArrayList("networkVideoPlaylist",mediaFilesArrayList);
                        networkVideoData.putString("netProtocolType",networkFilesActivity.type);
                        intent.putExtras(networkVideoData);

                        intent.putExtra("network.item.username",networkFilesActivity.username);
                        intent.putExtra("network.item.password",networkFilesActivity.password);
                        intent.setAction("network.item.play");
                        intent.setData(Uri.parse(ftpVideoLink));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Utils.showLongToast(getActivity(),e.getMessage());
                    Utils.exceptionLogStackTrace(e);
                }
            }
        });
        // As with SMB, the worker thread ends once the tap has been handled.
        executor2.shutdown();
    }

    /**
     * The path of an entry of this fragment's FTP folder (url).
     */
    private String ftpChildPath(String name) {
        // A slash is added only when url lacks one: url "/videos" with "a.mp4" gives
        // "/videos/a.mp4", and url "/" gives "/a.mp4".
        return url.endsWith("/") ? url + name : url + "/" + name;
    }

    /**
     * The entry's time in milliseconds, 0 when the listing's date could not be parsed.
     */
    private static long ftpTime(FTPFile ftpFile) {
        // getTimestamp() returns a Calendar, or null when the listing line had no usable date.
        return ftpFile.getTimestamp() == null ? 0 : ftpFile.getTimestamp().getTimeInMillis();
    }

    /**
     * Returns at once with a new empty list for the given type, and queues a task on executor1
     * that fills it. The task sorts folders and files separately with the same rule, puts folders
     * first, and posts setLayout with the result to the main thread. which is 0 for name ascending
     * and 1 for name descending; 2 and 3 order by modification time.
     */
    public <T> ArrayList<T> sortAndSetLayout(ArrayList<T> resources,String type,int which) {
        SharedPreferences pref = networkFilesActivity.getSharedPreferences("sort_pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Collator collator = Collator.getInstance(Locale.getDefault());
        // PRIMARY strength ignores case and accent differences, so "apple" and "Apple" compare as
        // equal and keep their input order.
        collator.setStrength(Collator.PRIMARY);

        // Posts the indicator and the final layout to the main thread, because the task itself
        // runs on executor1.
        Handler handler3=new Handler(Looper.getMainLooper());
        ArrayList<DavResource> folderList_dav=new ArrayList<>();
        ArrayList<DavResource> videoList_dav=new ArrayList<>();
        ArrayList<DavResource> sortedList_dav=new ArrayList<>();

        ArrayList<SmbFile> folderList_smb=new ArrayList<>();
        ArrayList<SmbFile> videoList_smb=new ArrayList<>();
        ArrayList<SmbFile> sortedList_smb=new ArrayList<>();

        ArrayList<FTPFile> folderList_ftp=new ArrayList<>();
        ArrayList<FTPFile> videoList_ftp=new ArrayList<>();
        ArrayList<FTPFile> sortedList_ftp=new ArrayList<>();

        // Sorts run one after another on the fragment's worker thread, after a listing there, so a
        // re-sort reads the list that the sort before it has filled.
        executor1.execute(new Runnable() {
            @Override
            public void run() {
                handler3.post(new Runnable() {
                    @Override
                    public void run() {
                        loading_indicator.show();
                    }
                });

                // A which value outside 0 to 3 stores no sort name, and every comparator then
                // returns 0, so List.sort (which is stable) keeps the input order.
                if (which == 0) {
                    editor.putString("sort_in_network_files", "sortNameAS");
                } else if (which == 1) {
                    editor.putString("sort_in_network_files", "sortNameDES");
                } else if (which == 2) {
                    editor.putString("sort_in_network_files", "sortDateAS");
                }else if (which == 3) {
                    editor.putString("sort_in_network_files", "sortDateDES");
                }

                editor.apply();
                if (type.equals("WebDAV")){
                    // The cast is unchecked; type must match the element type, as it does when
                    // callers pass networkResourceList's own list and type.
                    ArrayList<DavResource> list= (ArrayList<DavResource>) resources;
                    for (DavResource davResource : list) {
                        if (davResource.isDirectory()) {
                            folderList_dav.add(davResource);
                        } else {
                            videoList_dav.add(davResource);
                        }
                    }

                    folderList_dav.sort(new Comparator<DavResource>() {
                        @Override
                        public int compare(DavResource o1, DavResource o2) {
                            if (which == 0) {
                                return collator.compare(o1.getName(), o2.getName());
                            } else if (which == 1) {
                                return collator.compare(o2.getName(), o1.getName());
                            } else if (which == 2) {
                                // Times are compared as decimal strings by the collator. For two
                                // times with the same number of digits, this gives the same order
                                // as a numeric comparison, with which 2 putting the later time
                                // first.
                                return collator.compare(String.valueOf(o2.getModified().getTime()), String.valueOf(o1.getModified().getTime()));
                            } else if (which == 3) {
                                return collator.compare(String.valueOf(o1.getModified().getTime()), String.valueOf(o2.getModified().getTime()));
                            }
                            return 0;
                        }
                    });

                    videoList_dav.sort(new Comparator<DavResource>() {
                        @Override
                        public int compare(DavResource o1, DavResource o2) {
                            if (which == 0) {
                                return collator.compare(o1.getName(), o2.getName());
                            } else if (which == 1) {
                                return collator.compare(o2.getName(), o1.getName());
                            } else if (which == 2) {
                                return collator.compare(String.valueOf(o2.getModified().getTime()), String.valueOf(o1.getModified().getTime()));
                            } else if (which == 3) {
                                return collator.compare(String.valueOf(o1.getModified().getTime()), String.valueOf(o2.getModified().getTime()));
                            }
                            return 0;
                        }
                    });

                    sortedList_dav.addAll(folderList_dav);
                    sortedList_dav.addAll(videoList_dav);
                }
                else if (type.equals("SMB")){
                    // jcifs calls such as isDirectory can throw here; the toast is shown, and
                    // sortedList_smb, which is filled only at the end, is posted empty.
                    try{
                    ArrayList<SmbFile> smblist= (ArrayList<SmbFile>) resources;
                    for (SmbFile smbFile : smblist) {
                        if (smbFile.isDirectory()) {
                            folderList_smb.add(smbFile);
                        } else {
                            videoList_smb.add(smbFile);
                        }
                    }

                    folderList_smb.sort(new Comparator<SmbFile>() {
                        @Override
                        public int compare(SmbFile o1, SmbFile o2) {
                            if (which == 0) {
                                return collator.compare(o1.getName(), o2.getName());
                            } else if (which == 1) {
                                return collator.compare(o2.getName(), o1.getName());
                            } else if (which == 2) {
                                return collator.compare(String.valueOf(o2.getLastModified()), String.valueOf(o1.getLastModified()));
                            } else if (which == 3) {
                                return collator.compare(String.valueOf(o1.getLastModified()), String.valueOf(o2.getLastModified()));
                            }
                            return 0;
                        }
                    });

                    videoList_smb.sort(new Comparator<SmbFile>() {
                        @Override
                        public int compare(SmbFile o1, SmbFile o2) {
                            if (which == 0) {
                                return collator.compare(o1.getName(), o2.getName());
                            } else if (which == 1) {
                                return collator.compare(o2.getName(), o1.getName());
                            } else if (which == 2) {
                                return collator.compare(String.valueOf(o2.getLastModified()), String.valueOf(o1.getLastModified()));
                            } else if (which == 3) {
                                return collator.compare(String.valueOf(o1.getLastModified()), String.valueOf(o2.getLastModified()));
                            }
                            return 0;
                        }
                    });

                    sortedList_smb.addAll(folderList_smb);
                    sortedList_smb.addAll(videoList_smb);
                    }catch (Exception e) {
                        Utils.showLongToast(getActivity(),e.getMessage());
                        Utils.exceptionLogStackTrace(e);
                    }
                }
                else if (type.equals("FTP")){
                    ArrayList<FTPFile> ftplist= (ArrayList<FTPFile>) resources;
                    for (FTPFile ftpFile : ftplist) {
                        if (ftpFile.isDirectory()) {
                            folderList_ftp.add(ftpFile);
                        } else {
                            videoList_ftp.add(ftpFile);
                        }
                    }

                    // One comparator serves both groups. For which 2, times 1000 and 2000 give
                    // Long.compare(2000, 1000) > 0, so the newer entry comes first; which 3 puts
                    // the older one first.
                    Comparator<FTPFile> ftpComparator = new Comparator<FTPFile>() {
                        @Override
                        public int compare(FTPFile o1, FTPFile o2) {
                            if (which == 0) {
                                return collator.compare(o1.getName(), o2.getName());
                            } else if (which == 1) {
                                return collator.compare(o2.getName(), o1.getName());
                            } else if (which == 2) {
                                return Long.compare(ftpTime(o2), ftpTime(o1));
                            } else if (which == 3) {
                                return Long.compare(ftpTime(o1), ftpTime(o2));
                            }
                            return 0;
                        }
                    };
                    folderList_ftp.sort(ftpComparator);
                    videoList_ftp.sort(ftpComparator);

                    sortedList_ftp.addAll(folderList_ftp);
                    sortedList_ftp.addAll(videoList_ftp);
                }


                // The sorted list is the same object this method returned, so the caller's stored
                // list and the adapter hold the same items.
                handler3.post(new Runnable() {
                    @Override
                    public void run() {
                        if (type.equals("WebDAV")){
                            setLayout(sortedList_dav,type);
                        }
                        else if (type.equals("SMB")){
                            setLayout(sortedList_smb,type);
                        }
                        else if (type.equals("FTP")){
                            setLayout(sortedList_ftp,type);
                        }
                    }
                });
            }
        });
        // the returned list is filled asynchronously by the task above
        if (type.equals("WebDAV")) {
            return (ArrayList<T>) sortedList_dav;
        }
        else if (type.equals("SMB")) {
            return (ArrayList<T>) sortedList_smb;
        }
        else if (type.equals("FTP")) {
            return (ArrayList<T>) sortedList_ftp;
        }
        // Unknown types return null, and callers store that as the resources list.
        return null;
    }

    /**
     * Each lifecycle override calls the superclass first and then logs its own name under the tag
     * "ooo".
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e("ooo","onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("ooo","onCreate");

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("ooo","onActivityCreated");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.e("ooo","onViewStateRestored");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("ooo","onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("ooo","onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("ooo","onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("ooo","onDestroy");
        // Stops the local HTTP server started for an FTP file, so it does not keep serving after
        // the fragment is gone.
        if (ftpServer != null) {
            ftpServer.stopFtpServer();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e("ooo","onDetach");
    }
}
