/*
 * Loads and stores the video player's settings and small caches for one Context. The constructor
 * reads scalar settings from the default SharedPreferences into fields. It then deserializes four
 * insertion-ordered maps from private app files: playback position per media URI, and last video,
 * last list position and last-modified time per folder. Any map that cannot be read falls back to
 * an empty one. Most update methods only write to SharedPreferences, so the matching fields keep
 * their old values until a reload reads them back. The map save methods change the in-memory map
 * and then rewrite its whole file, while lists and object maps are kept as Gson JSON strings.
 */
package com.example.videoplayer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.example.videoplayer.R;
import com.example.videoplayer.adapters.MediaFiles;
import com.example.videoplayer.models.NetworkItems;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Each instance keeps its own copies of the maps and fields; two instances write the same
 * preference keys and file names but do not see each other's in-memory changes until they reload.
 */
public class Prefs {
    /**
     * Stored data is found under these string values, not the constant names, so changing a value
     * leaves data saved under the old string unread.
     */
    private static final String PREF_KEY_MEDIA_URI = "mediaUri";
    private static final String PREF_KEY_THUMBNAIL_PATH_CACHE = "thumbnailPathCache";
    private static final String PREF_KEY_FILE_SORT_ORDER = "fileSortOrder";
    private static final String PREF_KEY_FOLDER_SORT_ORDER = "folderSortOrder";
    private static final String PREF_KEY_FOLDERLIST_VIEWTYPE = "folderListViewType";
    private static final String PREF_KEY_VIDEOLIST_VIEWTYPE = "videoListViewType";
    private static final String PREF_KEY_SHOW_NOMEDIA = "showNomediaFiles";
    private static final String PREF_KEY_SHOW_ANDROID_FOLDER = "showAndroidFolder";
    private static final String PREF_KEY_FOLDER_LIST_CACHE = "folderListCache";
    private static final String PREF_KEY_CUSTOM_FOLDER = "customFolder";
    private static final String PREF_KEY_BLOCKED_FOLDER = "blockedFolder";
    private static final String PREF_KEY_CUSTOM_SUBTITLE_FONT = "customSubtitleFont";
    private static final String PREF_KEY_PRIVACY_TERMS = "privacyTerms";
    private static final String PREF_KEY_SUBTITLE_POSITION = "subtitlePosition";
    private static final String PREF_KEY_SUBTITLE_FONT = "subtitleFont";
    private static final String PREF_KEY_SUBTITLE_SIZE = "subtitleSize";
    private static final String PREF_KEY_DECODER_PRIORITY = "decoderPriority";
    private static final String PREF_KEY_PLAYBACK_SPEED = "playBackSpeed";
    private static final String PREF_KEY_CUSTOM_COLOR = "customColorSettings";
    private static final String PREF_KEY_ANDROID13_DATA = "android13Data";
    private static final String PREF_KEY_FOLDER_STATUS_COLOR = "folderStatusColor";
    private static final String PREF_KEY_NETWORK_FILE_SORT_ORDER = "networkFileSortOrder";
    private static final String PREF_KEY_NETWORK_FILELIST_VIEWTYPE = "networkFileListViewType";
    private static final String PREF_KEY_NETWORK_STATUS_COLOR = "networkStatusColor";
    private static final String PREF_KEY_NETWORK_ITEM = "networkItem";
    private static final String PREF_IS_NOTIFICATION_CHANNEL_CREATED = "isNotiChannelCreated";
    private static final String PREF_VIDEO_DURATION_MAP = "VideoDurationMap";
    private static final String PREF_DOUBLE_CLICK_INCREMENT = "doubleClickIncrement";
    private static final String PREF_LONG_PRESS_SPEED = "longPressSpeed";
    private static final String PREF_CANCEL_UPDATE_TIMES_NEW = "cancelUpdateTimes";
    private static final String PREF_ALLOW_BACKGROUND_PLAY = "allowBackgroundPlay";
    private static final String PREF_VOLUME_UP_FOR_FORWARD = "volumeButtonForIncreAndDre";
    private static final String PREF_REMEMBER_BRIGHTNESS = "rememberBrightness";
    private static final String PREF_IS_AUDIO_LATENCY_ENABLE = "isEnableAudioLatency";
    private static final String PREF_ORIENTATION = "orientation";
    private static final String PREF_LIST_EXPAND = "list_expand";
    private static final String PREF_LAST_VIDEO_URI_GLOBAL = "lastVideoURIGlobal";
    private static final String PREF_SAVED_BRIGHTNESS = "saved_brightness";
    /**
     * Media URI string to last playback position, boxed as Long; kept in insertion order so
     * updatePosition can drop the oldest key first. Saved to and loaded from the private file
     * named positions.
     */
    private LinkedHashMap positions;
    /**
     * Folder path to the path of the last video played there, as a String;
     * saveLastVideoUriInFolder trims it to about 100 entries.
     */
    private LinkedHashMap lastVideoUriInFolder;
    /**
     * Folder path to an Integer list position; getLastVideoPositionInFolder casts values back to
     * int, so only Integer values may be stored.
     */
    private LinkedHashMap lastVideoPositionInFolder;
    /**
     * Folder path to a Long timestamp value; getLastModifiedInFolder unboxes it as long, so only
     * Long values may be stored.
     */
    private LinkedHashMap lastModifiedInFolder;
    /**
     * Null until loadSavedPreferences finds a stored URI or updateMedia sets one; updatePosition
     * does nothing while it is null.
     */
    public Uri mediaUri;

    /**
     * Most of these initial values are passed back as the default to the SharedPreferences
     * getters, so they take effect only when a key was never stored.
     */
    public int decoderPriority = 2;
    /**
     * After loadUserPreferences this holds the stored value multiplied by 1000; the 10 here is
     * seen only before loading.
     */
    int doubleClickIncrement = 10;
    int longPressSpeed = 30;
    int skipBegin = 0;
    public long cancelUpdateTimes = 1;
    public int subtitleFont = 0;
    public String customSubtitleFont = "";
    int subtitleSize = 20;
    int subtitlePosition = 1;
    public int folderListViewType = 0;
    public int videoListViewType = 0;
    public int networkFileListViewType = 0;
    int fileSortOrder=0;
    public int folderSortOrder=0;
    public int networkFileSortOrder=0;
    boolean isEnableAudioLatency = true;
    boolean allowBackgroundPlay = true;
    boolean volumeButtonForIncreAndDre = false;
    boolean rememberBrightness = false;
    public int customColorSettings;
    boolean privacyTerms = false;
    public int folderStatusColor;
    public int networkStatusColor;
    public boolean showNomediaFiles = false;
    public boolean showAndroidFolder = false;
    float playBackSpeed = 1;
    int savedBrightness = 125;
    boolean videoFilesChanged = false;
    public int orientation = 2;
    public boolean list_expand = false;
    /**
     * When false, updatePosition records nothing and updateMedia changes only the in-memory
     * mediaUri. No method in this class sets it.
     */
    public boolean persistentMode = true;
    public String lastVideoURIGlobal="";
    public ArrayList<String> folderListCache = new ArrayList<>();
    public ArrayList<String> customFolder=new ArrayList<>();
    public ArrayList<String> android13Data=new ArrayList<>();
    public ArrayList<String> thumbnailPathCache = new ArrayList<>();
    public ArrayList<String> blockedFolder=new ArrayList<>();

    final Context mContext;
    final SharedPreferences mSharedPreferences;
    /**
     * The four map fields start null and are filled only by the load calls here, so every map
     * getter and saver needs the constructor to have finished. Construction reads preferences and
     * four files on the calling thread.
     */
    public Prefs(final Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        loadSavedPreferences();
        loadPositions();
        loadLastVideoUriInFolder();
        loadLastVideoPositionInFolder();
        loadLastModifiedInFolder();
    }
    /**
     * Private and called only from the constructor, so the sort orders, view types, brightness,
     * speed and similar values read here are refreshed only by a new instance, not by
     * loadUserPreferences.
     */
    private void loadSavedPreferences(){
        // Guarded by contains so mediaUri stays null when no media was ever saved, rather than
        // parsing a missing value.
        if (mSharedPreferences.contains(PREF_KEY_MEDIA_URI)) mediaUri = Uri.parse(mSharedPreferences.getString(PREF_KEY_MEDIA_URI, null));
        orientation=mSharedPreferences.getInt(PREF_ORIENTATION,orientation);
        list_expand=mSharedPreferences.getBoolean(PREF_LIST_EXPAND,list_expand);
        lastVideoURIGlobal=mSharedPreferences.getString(PREF_LAST_VIDEO_URI_GLOBAL,"");
        fileSortOrder=mSharedPreferences.getInt(PREF_KEY_FILE_SORT_ORDER,0);
        folderSortOrder=mSharedPreferences.getInt(PREF_KEY_FOLDER_SORT_ORDER,0);
        networkFileSortOrder=mSharedPreferences.getInt(PREF_KEY_NETWORK_FILE_SORT_ORDER,0);
        privacyTerms = mSharedPreferences.getBoolean(PREF_KEY_PRIVACY_TERMS,false);
        playBackSpeed=mSharedPreferences.getFloat(PREF_KEY_PLAYBACK_SPEED,1);
        savedBrightness=mSharedPreferences.getInt(PREF_SAVED_BRIGHTNESS,savedBrightness);
        folderListViewType = mSharedPreferences.getInt(PREF_KEY_FOLDERLIST_VIEWTYPE,folderListViewType);
        videoListViewType = mSharedPreferences.getInt(PREF_KEY_VIDEOLIST_VIEWTYPE,videoListViewType);
        networkFileListViewType = mSharedPreferences.getInt(PREF_KEY_NETWORK_FILELIST_VIEWTYPE,networkFileListViewType);
        loadUserPreferences();
    }
    /**
     * Public so a caller can reread the user settings after they change. Every call also rebuilds
     * folderListCache, thumbnailPathCache, customFolder, blockedFolder and android13Data from
     * storage.
     */
    public void loadUserPreferences(){
        // The priority is stored as a string, so "1" becomes 1. A stored string that is not a
        // number makes Integer.parseInt throw NumberFormatException, which ends the load before
        // the later fields are read.
        decoderPriority=Integer.parseInt(mSharedPreferences.getString(PREF_KEY_DECODER_PRIORITY, String.valueOf(decoderPriority)));
        subtitleFont=mSharedPreferences.getInt(PREF_KEY_SUBTITLE_FONT, subtitleFont);
        // A stored 5 yields 5000, and a missing key yields 10000. The default is the literal 10
        // rather than the current field, which already holds the multiplied value after the first
        // load.
        doubleClickIncrement = 1000*mSharedPreferences.getInt(PREF_DOUBLE_CLICK_INCREMENT, 10);
        longPressSpeed=mSharedPreferences.getInt(PREF_LONG_PRESS_SPEED,longPressSpeed);
        cancelUpdateTimes = mSharedPreferences.getLong(PREF_CANCEL_UPDATE_TIMES_NEW, cancelUpdateTimes);
        isEnableAudioLatency = mSharedPreferences.getBoolean(PREF_IS_AUDIO_LATENCY_ENABLE, isEnableAudioLatency);
        allowBackgroundPlay = mSharedPreferences.getBoolean(PREF_ALLOW_BACKGROUND_PLAY,allowBackgroundPlay);
        volumeButtonForIncreAndDre = mSharedPreferences.getBoolean(PREF_VOLUME_UP_FOR_FORWARD,volumeButtonForIncreAndDre);
        rememberBrightness = mSharedPreferences.getBoolean(PREF_REMEMBER_BRIGHTNESS,rememberBrightness);
        subtitleSize=mSharedPreferences.getInt(PREF_KEY_SUBTITLE_SIZE,subtitleSize);
        subtitlePosition=mSharedPreferences.getInt(PREF_KEY_SUBTITLE_POSITION,subtitlePosition);
        customSubtitleFont=mSharedPreferences.getString(PREF_KEY_CUSTOM_SUBTITLE_FONT,customSubtitleFont);
        showNomediaFiles = mSharedPreferences.getBoolean(PREF_KEY_SHOW_NOMEDIA,showNomediaFiles);
        showAndroidFolder = mSharedPreferences.getBoolean(PREF_KEY_SHOW_ANDROID_FOLDER,showAndroidFolder);
        // Without a stored colour this falls back to the colorPrimary resource, which setAppTheme
        // maps to Theme_Default and setPlayerTheme to the plain player style.
        customColorSettings = mSharedPreferences.getInt(PREF_KEY_CUSTOM_COLOR, ContextCompat.getColor(mContext, R.color.colorPrimary));
        // 0 means no colour was stored here; as an ARGB int it is also fully transparent black.
        folderStatusColor = mSharedPreferences.getInt(PREF_KEY_FOLDER_STATUS_COLOR, 0);
        networkStatusColor = mSharedPreferences.getInt(PREF_KEY_NETWORK_STATUS_COLOR, 0);
        // getStringSet gives null when the key is absent. Its sets are copied into the lists
        // rather than kept. Set order is not defined, so list order is arbitrary. The lists are
        // cleared first, so a reload does not list the stored entries twice.
        Set<String> tempArrayList = mSharedPreferences.getStringSet(PREF_KEY_FOLDER_LIST_CACHE, null);
        Set<String> tempThumbnailArrayList = mSharedPreferences.getStringSet(PREF_KEY_THUMBNAIL_PATH_CACHE, null);
        folderListCache.clear();
        thumbnailPathCache.clear();
        if (tempArrayList != null){
            folderListCache.addAll(tempArrayList);
        }
        if (tempThumbnailArrayList != null){
            thumbnailPathCache.addAll(tempThumbnailArrayList);
        }
        // getCustomFolder parses the JSON again on each call. An absent key or JSON null gives the
        // one-entry default list, but a stored empty list [] stays empty and is not replaced.
        if(getCustomFolder()==null){
            customFolder= new ArrayList<>(Arrays.asList("/storage/emulated/0"));
        }
        else {
            customFolder=getCustomFolder();
        }
        // The field is replaced by a fresh list, so any reference a caller holds to the previous
        // list no longer tracks this field.
        if(getBlockedFolder()==null){
            blockedFolder=new ArrayList<>();
        }
        else {
            blockedFolder=getBlockedFolder();
        }
        // An absent key or JSON null gives an empty list; otherwise the stored entries are parsed
        // again here.
        if(getAndroid13Data()==null){
            android13Data=new ArrayList<>();
        }

        else{
            android13Data= getAndroid13Data();
        }
    }



    /**
     * commit writes to disk on the calling thread and its boolean result is ignored. No method in
     * this class reads this key back.
     */
    public void setPrefIsNotificationChannelCreated(boolean isCreated){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREF_IS_NOTIFICATION_CHANNEL_CREATED,isCreated);
        editor.commit();
    }
    /**
     * Replaces the whole stored set. folderListCache changes only when loadUserPreferences copies
     * the set back into it, in whatever order the set iterates.
     */
    public void updateFolderListCache(Set<String> folderList){
        SharedPreferences.Editor editor=mSharedPreferences.edit();
        editor.putStringSet(PREF_KEY_FOLDER_LIST_CACHE,folderList);
        editor.commit();
    }
    public void updateThumbnailPathCache(Set<String> thumbnailPathList){
        SharedPreferences.Editor editor=mSharedPreferences.edit();
        editor.putStringSet(PREF_KEY_THUMBNAIL_PATH_CACHE,thumbnailPathList);
        editor.commit();
    }

    /**
     * apply updates the in-memory SharedPreferences at once and writes to disk in the background,
     * so getCustomFolder sees the new list immediately. The customFolder field changes only on the
     * next loadUserPreferences.
     */
    public void updateCustomFolder(ArrayList<String> tempList){
        Gson gson = new Gson();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_CUSTOM_FOLDER, gson.toJson(tempList));
        editor.apply();
    }
    /**
     * The list is serialized with Gson, so NetworkItems fields are written by reflection and read
     * back by getNetworkItem using the same list type.
     */
    public void updateNetworkItem(ArrayList<NetworkItems>tempList){
        Gson gson = new Gson();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_NETWORK_ITEM, gson.toJson(tempList));
        editor.apply();
    }
    /**
     * Parses the JSON twice, once only to test for null. Unlike the String list getters, it
     * returns an empty list when the key is absent or holds JSON null, so callers never get null.
     */
    public synchronized ArrayList<NetworkItems> getNetworkItem(){
        Gson gson = new Gson();
        String json = mSharedPreferences.getString(PREF_KEY_NETWORK_ITEM, null);
        Type type = new TypeToken<ArrayList<NetworkItems>>() {}.getType();
        if(gson.fromJson(json, type)!=null) {
            return gson.fromJson(json, type);
        }
        return new ArrayList<>();
    }
    /**
     * Gson's fromJson returns null for a null string, so an absent key gives null here;
     * loadUserPreferences relies on that to choose its default list.
     */
    public synchronized ArrayList<String> getCustomFolder() {
        Gson gson = new Gson();
        String json = mSharedPreferences.getString(PREF_KEY_CUSTOM_FOLDER, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * synchronized locks only this instance, so it does not order writes made through another
     * Prefs object.
     */
    public synchronized void updateBlockedFolder(ArrayList<String> tempList){
        Gson gson = new Gson();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_BLOCKED_FOLDER, gson.toJson(tempList));
        editor.apply();
    }
    /**
     * Returns null when nothing was stored; loadUserPreferences then substitutes an empty list.
     */
    public synchronized  ArrayList<String> getBlockedFolder() {
        Gson gson = new Gson();
        String json = mSharedPreferences.getString(PREF_KEY_BLOCKED_FOLDER, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    public void updateAndroid13Data(ArrayList<String> tempList){
        Gson gson = new Gson();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_ANDROID13_DATA, gson.toJson(tempList));
        editor.apply();
    }
    /**
     * Returns null when nothing was stored; loadUserPreferences then substitutes an empty list.
     */
    public synchronized ArrayList<String> getAndroid13Data(){
        Gson gson = new Gson();
        String json = mSharedPreferences.getString(PREF_KEY_ANDROID13_DATA, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Written with commit; the customSubtitleFont field keeps its old value until
     * loadUserPreferences runs again.
     */
    public void updateCustomSubtitleFont(String path){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_CUSTOM_SUBTITLE_FONT, path);
        editor.commit();
    }

    /**
     * Written synchronously with commit, but the privacyTerms field is read only in the
     * constructor path, so this instance keeps its old value.
     */
    public void savePrivacyTerms(boolean isAccepted){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREF_KEY_PRIVACY_TERMS, isAccepted);
        editor.commit();
    }
    /**
     * Stores a position value, not a font path; subtitleFont picks it up on the next
     * loadUserPreferences.
     */
    public void updateSubtitleFont(int position){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_SUBTITLE_FONT, position);
        editor.commit();
    }
    /**
     * Stored as a long; the cancelUpdateTimes field changes only on the next loadUserPreferences.
     */
    public void updateCancelUpdateTimes(long time){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(PREF_CANCEL_UPDATE_TIMES_NEW, time);
        editor.commit();
    }


    /**
     * The parameter shadows the field, so only the stored value changes; the orientation field is
     * reread only by a new instance.
     */
    public void updateOrientation(int orientation){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_ORIENTATION, orientation);
        editor.apply();
    }
    /**
     * The stored int is the same value the theme methods compare against the colour resources, and
     * loadUserPreferences reads it into customColorSettings.
     */
    public void updateCustomColor(int colorValue){
        SharedPreferences.Editor editor=mSharedPreferences.edit();
        editor.putInt(PREF_KEY_CUSTOM_COLOR,colorValue);
        editor.apply();
    }
    public void updateFolderStatusColor(int colorValue){
        SharedPreferences.Editor editor=mSharedPreferences.edit();
        editor.putInt(PREF_KEY_FOLDER_STATUS_COLOR,colorValue);
        editor.apply();
    }
    public void updateNetworkStatusColor(int colorValue){
        SharedPreferences.Editor editor=mSharedPreferences.edit();
        editor.putInt(PREF_KEY_NETWORK_STATUS_COLOR,colorValue);
        editor.apply();
    }
    /**
     * Compares the colour int with each accent resource in turn and applies the first matching
     * style. A value that matches none leaves the Context's theme unchanged. Example: the default
     * colorPrimary fails the Teal and Blue tests and applies Theme_Default on the third.
     * Context.setTheme affects only views inflated after the call.
     */
    public void setAppTheme(int colorValue) {
        if (colorValue == mContext.getResources().getColor(R.color.color_custom_Teal)) {
            mContext.setTheme(R.style.Theme_Teal);
        } else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Blue)) {
            mContext.setTheme(R.style.Theme_Blue);
        } else if (colorValue == mContext.getResources().getColor(R.color.colorPrimary)) {
            mContext.setTheme(R.style.Theme_Default);
        } else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Green)) {
            mContext.setTheme(R.style.Theme_Green);
        } else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Yellow)) {
            mContext.setTheme(R.style.Theme_Yellow);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_purple)) {
            mContext.setTheme(R.style.Theme_Purple);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Red)) {
            mContext.setTheme(R.style.Theme_Red);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Pink)) {
            mContext.setTheme(R.style.Theme_Pink);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_deep_orange)) {
            mContext.setTheme(R.style.Theme_DeepOrange);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_indigo)) {
            mContext.setTheme(R.style.Theme_Indigo);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Lime)) {
            mContext.setTheme(R.style.Theme_Lime);
        }
       else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Brown)) {
            mContext.setTheme(R.style.Theme_Brown);
        }
       else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Grey)) {
            mContext.setTheme(R.style.Theme_Grey);
        }
    }
    /**
     * Uses the same colour order as setAppTheme but applies the player styles. colorPrimary maps
     * to the plain player style, and an unmatched colour leaves the theme unchanged.
     */
    void setPlayerTheme(int colorValue) {
        if (colorValue == mContext.getResources().getColor(R.color.color_custom_Teal)) {
            mContext.setTheme(R.style.player_Teal);
        } else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Blue)) {
            mContext.setTheme(R.style.player_Blue);
        } else if (colorValue == mContext.getResources().getColor(R.color.colorPrimary)) {
            mContext.setTheme(R.style.player);
        } else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Green)) {
            mContext.setTheme(R.style.player_Green);
        } else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Yellow)) {
            mContext.setTheme(R.style.player_Yellow);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_purple)) {
            mContext.setTheme(R.style.player_Purple);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Red)) {
            mContext.setTheme(R.style.player_Red);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Pink)) {
            mContext.setTheme(R.style.player_Pink);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_deep_orange)) {
            mContext.setTheme(R.style.player_deep_orange);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_indigo)) {
            mContext.setTheme(R.style.player_Indigo);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Lime)) {
            mContext.setTheme(R.style.player_Lime);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Brown)) {
            mContext.setTheme(R.style.player_Brown);
        }
        else if (colorValue == mContext.getResources().getColor(R.color.color_custom_Grey)) {
            mContext.setTheme(R.style.player_Grey);
        }
    }


    /**
     * Only the stored value changes; list_expand is reread only by a new instance.
     */
    public void updateListExpand(boolean isExpand){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREF_LIST_EXPAND, isExpand);
        editor.apply();
    }
    /**
     * The lastVideoURIGlobal field keeps its old value; it is read back only when a new instance
     * is constructed.
     */
    public void updateLastVideoURIGlobal(String lastVideoURI){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_LAST_VIDEO_URI_GLOBAL, lastVideoURI);
        editor.apply();
    }

    /**
     * The fileSortOrder field is not updated here and is reread only by a new instance, so a
     * caller that needs the new order at once must set the field too.
     */
    public void updateFileSortOrder(int sortOrder){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_FILE_SORT_ORDER, sortOrder);
        editor.apply();
    }

    /**
     * Only the stored value changes; folderSortOrder is reread only by a new instance.
     */
    public void updateFolderSortOrder(int sortOrder){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_FOLDER_SORT_ORDER, sortOrder);
        editor.apply();
    }
    /**
     * Only the stored value changes; networkFileSortOrder is reread only by a new instance.
     */
    public synchronized void updateNetworkFileSortOrder(int sortOrder){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_NETWORK_FILE_SORT_ORDER, sortOrder);
        editor.apply();
    }

    /**
     * Copies the map into a new raw LinkedHashMap, and Gson writes it under the caller's key in
     * the map's entry order. A key equal to one of the constants above would overwrite that
     * setting.
     */
    public synchronized void saveVideoFilesMap(LinkedHashMap<String, ArrayList<MediaFiles>> map, String key) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(new LinkedHashMap(map));
        editor.putString(key, json);
        editor.apply();
        Log.i("234555", "saveVideoFilesMap");
    }
    /**
     * Returns null when the key is absent. Gson builds a LinkedHashMap, so entries come back in
     * the order they were saved.
     */
    public synchronized LinkedHashMap<String, ArrayList<MediaFiles>> getVideoFilesMap(String key) {
        LinkedHashMap<String, ArrayList<MediaFiles>> foundMap;
        Gson gson = new Gson();
        String json = mSharedPreferences.getString(key, null);
        Type type = new TypeToken<LinkedHashMap<String, ArrayList<MediaFiles>>>() {}.getType();
        foundMap = gson.fromJson(json, type);
        return foundMap;
    }

    /**
     * The whole map is stored as one JSON string under a fixed key, so each call replaces all
     * earlier durations.
     */
    public synchronized void saveVideoDurationMap(HashMap<String, String> map) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(map);
        editor.putString(PREF_VIDEO_DURATION_MAP, json);
        editor.apply();
    }
    /**
     * Returns null when nothing was stored, not an empty map.
     */
    public synchronized HashMap<String, String> getVideoDurationMap() {
        HashMap<String, String> foundMap;
        Gson gson = new Gson();
        String json = mSharedPreferences.getString(PREF_VIDEO_DURATION_MAP, null);
        Type type = new TypeToken<HashMap<String, String>>() {}.getType();
        foundMap = gson.fromJson(json, type);
        return foundMap;
    }

    /**
     * Records the position for the current mediaUri only. Each call that reaches savePositions
     * rewrites the whole positions file.
     */
    public void updatePosition(final long position) {
        if (mediaUri == null) {
            return;
        }
        // Trims before inserting, so the map can reach 1001 entries. With 1001 entries, one oldest
        // key is removed, leaving 1000, and a new URI brings it back to 1001. Re-putting a known
        // URI keeps its original place in the insertion order.
        while(positions.size() > 1000) {
            positions.remove(positions.keySet().toArray()[0]);
        }
        // When persistentMode is false, nothing is stored, not even in memory.
        if (persistentMode) {
            positions.put(mediaUri.toString(), position);
            savePositions();
        }
    }

    /**
     * Only the stored value changes; savedBrightness is reread only by a new instance.
     */
    public void updateBrightness(int brightness) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_SAVED_BRIGHTNESS, brightness);
        editor.apply();
    }
    public void updateFolderViewType(int type){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_FOLDERLIST_VIEWTYPE, type);
        editor.apply();
    }
    public void updateVideoViewType(int type){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_VIDEOLIST_VIEWTYPE, type);
        editor.apply();
    }
    public void updateNetworkFileViewType(int type){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_NETWORK_FILELIST_VIEWTYPE, type);
        editor.apply();
    }

    /**
     * Only the stored value changes; playBackSpeed is reread only by a new instance.
     */
    public void updatePlayBackSpeed(float speed) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat(PREF_KEY_PLAYBACK_SPEED, speed);
        editor.apply();
    }

    /**
     * Java-serializes the whole map into the private file. On any exception the stack trace is
     * printed and the in-memory map stays updated, so the file may lag behind memory.
     */
    private synchronized void savePositions() {
        try {
            final FileOutputStream fileStream = mContext.openFileOutput("positions", Context.MODE_PRIVATE);
            final ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
            objectStream.writeObject(positions);
            objectStream.close();
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file on first run, an unreadable stream or a wrong object type all land in the
     * catch block, which starts an empty map with initial capacity 100.
     */
    private synchronized void loadPositions() {
        try {
            FileInputStream fileStream = mContext.openFileInput("positions");
            ObjectInputStream objectStream = new ObjectInputStream(fileStream);
            positions = (LinkedHashMap) objectStream.readObject();
            objectStream.close();
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            positions = new LinkedHashMap(100);
        }
    }

    /**
     * uri must not be null. A stored value is unboxed as a Long, and an unknown URI gives 0.
     */
    public long getPosition(Uri uri) {
        final Object position = positions.get(uri.toString());
        if (position != null) {
            return (long) position;
        } else {
            return 0;
        }
    }

    //null uri clears the preference
    public void updateMedia(final Context context, final Uri uri) {
        // mediaUri changes even when persistentMode is false; only the stored copy is skipped
        // then.
        mediaUri = uri;
        if (persistentMode) {
            final SharedPreferences.Editor editor = mSharedPreferences.edit();
            if (mediaUri == null) {
                editor.remove(PREF_KEY_MEDIA_URI);
            }
            else {
                editor.putString(PREF_KEY_MEDIA_URI, mediaUri.toString());
            }
            editor.apply();
        }
    }

    /**
     * Trims before inserting, so the map holds at most 101 entries. Saving an existing folder
     * again updates its value without moving it, so that folder can still be dropped first once it
     * is the oldest key.
     */
    public synchronized void saveLastVideoUriInFolder(final String folderPath, final String videoPath) {
        while(lastVideoUriInFolder.size() > 100) {
            lastVideoUriInFolder.remove(lastVideoUriInFolder.keySet().toArray()[0]);
        }
        lastVideoUriInFolder.put(folderPath, videoPath);
        try {
            final FileOutputStream fileStream = mContext.openFileOutput("lastVideoUriInFolder", Context.MODE_PRIVATE);
            final ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
            objectStream.writeObject(lastVideoUriInFolder);
            objectStream.close();
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Public, so calling it again replaces the map with the file's contents and drops unsaved
     * changes. Any failure leaves an empty map with initial capacity 50.
     */
    public synchronized void loadLastVideoUriInFolder() {
        try {
            FileInputStream fileStream = mContext.openFileInput("lastVideoUriInFolder");
            ObjectInputStream objectStream = new ObjectInputStream(fileStream);
            lastVideoUriInFolder = (LinkedHashMap) objectStream.readObject();
            objectStream.close();
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            lastVideoUriInFolder = new LinkedHashMap(50);
        }
    }
    /**
     * Returns an empty string, not null, for a folder with no saved video.
     */
    public String getLastVideoUriInFolder(String folderPath) {
        final Object lastVideoPath = lastVideoUriInFolder.get(folderPath);
        if (lastVideoPath != null) {
            return (String) lastVideoPath;
        } else {
            return "";
        }
    }

    /**
     * Same 101-entry trimming as saveLastVideoUriInFolder. The value is boxed as Integer, which
     * getLastVideoPositionInFolder relies on when it casts.
     */
    public synchronized void saveLastVideoPositionInFolder(final String folderPath, final int position) {
        while(lastVideoPositionInFolder.size() > 100) {
            lastVideoPositionInFolder.remove(lastVideoPositionInFolder.keySet().toArray()[0]);
        }
        lastVideoPositionInFolder.put(folderPath, position);
        try {
            final FileOutputStream fileStream = mContext.openFileOutput("lastVideoPositionInFolder", Context.MODE_PRIVATE);
            final ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
            objectStream.writeObject(lastVideoPositionInFolder);
            objectStream.close();
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Any failure to read the file leaves an empty map with initial capacity 50, so every position
     * then reads as 0.
     */
    public synchronized void loadLastVideoPositionInFolder() {
        try {
            FileInputStream fileStream = mContext.openFileInput("lastVideoPositionInFolder");
            ObjectInputStream objectStream = new ObjectInputStream(fileStream);
            lastVideoPositionInFolder = (LinkedHashMap) objectStream.readObject();
            objectStream.close();
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            lastVideoPositionInFolder = new LinkedHashMap(50);
        }
    }
    /**
     * Returns 0 for an unknown folder, which cannot be told apart from a saved position of 0.
     */
    public synchronized int getLastVideoPositionInFolder(String folderPath) {
        final Object lastVideoPosition = lastVideoPositionInFolder.get(folderPath);
        if (lastVideoPosition != null) {
            return (int) lastVideoPosition;
        } else {
            return 0;
        }
    }

    /**
     * Same 101-entry trimming; the value is boxed as Long for getLastModifiedInFolder's unboxing.
     */
    public synchronized void saveLastModifiedInFolder(final String folderPath, final long lastModified) {
        while(lastModifiedInFolder.size() > 100) {
            lastModifiedInFolder.remove(lastModifiedInFolder.keySet().toArray()[0]);
        }
        lastModifiedInFolder.put(folderPath, lastModified);
        try {
            final FileOutputStream fileStream = mContext.openFileOutput("lastModifiedInFolder", Context.MODE_PRIVATE);
            final ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
            objectStream.writeObject(lastModifiedInFolder);
            objectStream.close();
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure to read the file leaves an empty map with initial capacity 50, so every folder
     * then reads as 0.
     */
    public synchronized void loadLastModifiedInFolder() {
        try {
            FileInputStream fileStream = mContext.openFileInput("lastModifiedInFolder");
            ObjectInputStream objectStream = new ObjectInputStream(fileStream);
            lastModifiedInFolder = (LinkedHashMap) objectStream.readObject();
            objectStream.close();
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            lastModifiedInFolder = new LinkedHashMap(50);
        }
    }
    /**
     * Returns 0 for a folder with no saved value.
     */
    public long getLastModifiedInFolder(String folderPath) {
        final Object LastModified = lastModifiedInFolder.get(folderPath);
        if (LastModified != null) {
            return (long) LastModified;
        } else {
            return 0;
        }
    }

    /**
     * Keeps the red, green and blue of customColorSettings and swaps in the given alpha. Example:
     * 0xFF3F51B5 with Alpha 128 gives 0x803F51B5.
     */
    public int getIconIntColor(int Alpha)
    {
        int red = Color.red(customColorSettings);
        int blue = Color.blue(customColorSettings);
        int green = Color.green(customColorSettings);
        return Color.argb(Alpha, red, green, blue);
    }
}
