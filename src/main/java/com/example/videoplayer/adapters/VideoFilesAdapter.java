/*
 * Binds a list of MediaFiles to a RecyclerView as list or grid rows that show name, size, date,
 * duration, a watched-progress bar and a thumbnail, and offers play, rename, share, delete,
 * properties and multi-select delete. Thumbnails come from JPEG files cached in the app's files
 * directory or are made on a single background executor, with FFmpegKit grabbing one frame as a
 * fallback. Missing durations are read on a second executor and stored in the duration map kept by
 * Prefs. Background results reach the views through a main-thread Handler and are applied only if
 * the row's tag still equals that video's path. Rename and delete change videoList in place and
 * save it under folderPath, which updatePref derives from the first item.
 */
package com.example.videoplayer.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.SessionState;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.example.videoplayer.R;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.Utils;
import com.example.videoplayer.activities.VideoPlayerActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoFilesAdapter extends RecyclerView.Adapter<VideoFilesAdapter.ViewHolder> {

    /**
     * Used as a plain Context and also cast to Activity for toasts and startActivityForResult, so
     * the click paths need it to be an Activity.
     */
    private Context context;
    /**
     * The list being shown. The constructor keeps the caller's list object itself, and rename and
     * delete change that list. updateVideoFiles swaps in a new list.
     */
    private ArrayList<MediaFiles> videoList;
    /**
     * Folder part of the first item's path, set by updatePref. It keys the last-played lookup and
     * every saveVideoFilesMap call.
     */
    String folderPath;
    /**
     * Runs thumbnail work. With one thread, thumbnails are made one at a time in the order rows
     * are bound.
     */
    ExecutorService executor1 = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper. Every view change made from a background task goes through it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs duration reads for rows whose duration is not yet known, one at a time.
     */
    ExecutorService executor2 = Executors.newSingleThreadExecutor();
    ExecutorService executor3 = Executors.newSingleThreadExecutor();
    public Prefs mPrefs;
    /**
     * Request code for the player launch, so the hosting activity can tell that result apart from
     * others.
     */
    private static final int BACK_FROM_PLAYER_ACTIVITY = 7891;
    /**
     * True from onCreateActionMode to onDestroyActionMode. While true, the per-row menu is hidden
     * and a tap toggles selection instead of playing.
     */
    private boolean isMultiSelect = false;
    private ActionMode mActionMode;
    /**
     * Path of the last video played in this folder, read from Prefs in updatePref. The row whose
     * path equals it gets the custom color.
     */
    String lastVideoUriInFolder;
    /**
     * Background color for selected rows, taken from Prefs once per updatePref call.
     */
    int selectedColor;

    /**
     * Kept as a field so each option's handler can dismiss the sheet opened most recently. Every
     * tap on a row's menu builds a new one.
     */
    BottomSheetDialog bottomSheetDialog;

    /**
     * updatePref runs here because onCreateViewHolder reads mPrefs and onBindViewHolder reads
     * folderPath and lastVideoUriInFolder.
     */
    public VideoFilesAdapter(ArrayList<MediaFiles> videoList, Context context) {
        this.videoList = videoList;
        this.context = context;
        updatePref();
    }


    /**
     * Rebuilds Prefs and refreshes the cached color, folderPath and last-played path. Paths
     * containing ANDROID_DATA_ROOT_PATH_URI are cut at the last encoded slash "%2F"; others are
     * cut at the last "/". For example, "/storage/emulated/0/Movies/a.mp4" gives
     * "/storage/emulated/0/Movies". Any exception, such as get(0) on an empty list, is swallowed,
     * and both fields keep their earlier values.
     */
    public void updatePref() {
        mPrefs = new Prefs(context);
        selectedColor = mPrefs.getIconIntColor(60);
        mPrefs.loadLastVideoUriInFolder();
        try {
            String path = videoList.get(0).getPath();
            if (path.contains(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                folderPath = path.substring(0, videoList.get(0).getPath().lastIndexOf("%2F"));
            } else {
                folderPath = path.substring(0, videoList.get(0).getPath().lastIndexOf("/"));
            }
            lastVideoUriInFolder = mPrefs.getLastVideoUriInFolder(folderPath);
        }catch (Exception e){

        }
    }

    /**
     * Inner, non-static class so it can read the adapter's context. The list layout (type 0) has a
     * date view. The grid layout (type 1) has none, so videoDate stays null there, and bind writes
     * the date only for type 0.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView videoName, videoSize, videoDate, videoDuration;
        ImageView thumbnail;
        LinearLayout menu_more;
        CardView cardView;
        ProgressBar files_progrogressbar;

        public ViewHolder(@NonNull View itemView, int videoListViewType) {
            super(itemView);
            if (videoListViewType == 0) {
                thumbnail = itemView.findViewById(R.id.thumbnail);
                menu_more = itemView.findViewById(R.id.video_menu_more_container);
                videoName = itemView.findViewById(R.id.video_name);
                videoSize = itemView.findViewById(R.id.video_size);
                videoDate = itemView.findViewById(R.id.video_date);
                videoDuration = itemView.findViewById(R.id.video_duration);
                cardView = itemView.findViewById(R.id.video_card_duration_size);
                files_progrogressbar = itemView.findViewById(R.id.files_progressBar);
            } else if (videoListViewType == 1) {
                thumbnail = itemView.findViewById(R.id.thumbnail);
                menu_more = itemView.findViewById(R.id.video_menu_more_container);
                videoName = itemView.findViewById(R.id.video_name);
                videoSize = itemView.findViewById(R.id.video_size);
                videoDuration = itemView.findViewById(R.id.video_duration);
                cardView = itemView.findViewById(R.id.video_card_duration_size);
                files_progrogressbar = itemView.findViewById(R.id.files_progressBar);
            }
            // The card behind duration and size uses the Material surface tone for elevation level
            // 1.
            cardView.setCardBackgroundColor(SurfaceColors.SURFACE_1.getColor(context));
        }
    }

    /**
     * Ignores the viewType argument and uses mPrefs.videoListViewType for both the layout and the
     * holder, so the two always match. Changing the view type therefore needs fresh holders.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        if (mPrefs.videoListViewType == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.video_item, parent, false);
        } else if (mPrefs.videoListViewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.video_item_grid, parent, false);
        }
        return new ViewHolder(view, mPrefs.videoListViewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        final MediaFiles mediaFile = videoList.get(position);

        // When no last-played path is stored, bind writes an empty entry for this folder and
        // leaves the name color as the recycled holder had it. Otherwise the matching row is
        // tinted and all other rows get the default color back.
        if (lastVideoUriInFolder.equals("")) {
            mPrefs.saveLastVideoUriInFolder(folderPath, "");
        } else if (lastVideoUriInFolder.equals(mediaFile.getPath())) {
            holder.videoName.setTextColor(mPrefs.customColorSettings);
        } else {
            holder.videoName.setTextColor(context.getResources().getColor(R.color.video_name_color));
        }

        // Selection is kept by adapter position. The else branch restores the theme's ripple
        // background, which a recycled holder needs after it showed a selected row.
        if (selectedItems.contains(position)) {
            holder.itemView.setBackgroundColor(selectedColor);
        } else {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
            holder.itemView.setBackgroundResource(value.resourceId);
        }

        // INVISIBLE rather than GONE, so the row layout does not shift when multi-select starts or
        // ends.
        if (isMultiSelect)
            holder.menu_more.setVisibility(View.INVISIBLE);
        else
            holder.menu_more.setVisibility(View.VISIBLE);

        holder.videoName.setText(mediaFile.getDisplayName());
        String videoSize = mediaFile.getSize();

        // The size is stored as a byte-count string. For example, "1500000" shows about 1.5 MB. A
        // non-numeric size throws here.
        holder.videoSize.setText(Formatter.formatFileSize(context, Long.parseLong(videoSize)));

        if (mPrefs.videoListViewType == 0) {
            // Only the list layout has a date view.
            holder.videoDate.setText(Utils.getDate(Long.parseLong(mediaFile.getDateAdded())));
        }

        // The bar's maximum is the stored duration, and its progress is the saved playback
        // position for the same URI, read as the same kind of value. For example, duration
        // "120000" and position 60000 give a half-full bar. When the duration is missing or does
        // not parse as an int, the maximum falls back to 1.
        holder.files_progrogressbar.getProgressDrawable().setColorFilter(mPrefs.customColorSettings, PorterDuff.Mode.SRC_IN);
        try {
            holder.files_progrogressbar.setMax(Integer.parseInt(mediaFile.getDuration()));
        } catch (Exception e) {
            holder.files_progrogressbar.setMax(1);
        }
        holder.files_progrogressbar.setProgress((int) mPrefs.getPosition(Uri.parse(mediaFile.getPath())));
        holder.files_progrogressbar.setProgressTintList(ColorStateList.valueOf(mPrefs.customColorSettings));

        // The cache file is in the files directory, named by the display name and dateAdded joined
        // with no separator. For example, name "a.mp4" with dateAdded "123" gives
        // "<filesDir>/a.mp4123.jpg". Renaming a file therefore leads to a different cache name.
        String outputPath = context.getFilesDir().getAbsolutePath() + "/" + mediaFile.getDisplayName() + mediaFile.getDateAdded() + ".jpg";
        // The row is tagged with the path it shows, so background results for a video this
        // recycled holder showed before are dropped.
        holder.itemView.setTag(mediaFile.getPath());

        // Cache hit. If the file exists but fails to decode, a new frame is extracted with FFmpeg
        // to the same path.
        if (new File(outputPath).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(outputPath);
            if (bitmap != null) {
                holder.thumbnail.setImageBitmap(bitmap);
            } else {
                try {
                    // FFmpegKit.cancel() stops sessions that are still running, so quick scrolling
                    // keeps only the newest extraction going. The arguments read the input, seek
                    // to one second and write a single frame to outputPath.
                    FFmpegKit.cancel();
                    FFmpegKit.executeWithArgumentsAsync(new String[]{"-i", mediaFile.getPath(), "-ss", "00:00:01", "-vframes", "1", outputPath}, new FFmpegSessionCompleteCallback() {
                        @Override
                        public void apply(FFmpegSession session) {

                            SessionState state = session.getState();
                            ReturnCode returnCode = session.getReturnCode();

                            // Decoded on the FFmpeg callback thread. A failed run gives a null
                            // bitmap, which the posted task still sets if the tag matches,
                            // clearing the image.
                            final Bitmap bitmap = BitmapFactory.decodeFile(outputPath);
                            // CALLED WHEN SESSION IS EXECUTED

                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (mediaFile.getPath().equals(holder.itemView.getTag()))
                                        holder.thumbnail.setImageBitmap(bitmap);
                                }
                            });

                            // Logs the session state, the return code and any failure stack trace
                            // for each extraction.
                            Log.d("ContentValues", String.format("FFmpeg process exited with state %s and rc %s.%s", state, returnCode, session.getFailStackTrace()));

                        }
                    }, new com.arthenica.ffmpegkit.LogCallback() {
                        @Override
                        public void apply(com.arthenica.ffmpegkit.Log log) {
                            // CALLED WHEN SESSION PRINTS LOGS
                        }
                    }, new StatisticsCallback() {
                        @Override
                        public void apply(Statistics statistics) {
                            // CALLED WHEN SESSION GENERATES STATISTICS
                        }
                    });
                } catch (Exception e) {
                    // If the FFmpeg call throws, the thumbnail is cleared on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.thumbnail.setImageBitmap(null);
                        }
                    });
                }
            }
        } else {
            // No cache file yet. execute throws once executor1 has been shut down in
            // onDetachedFromRecyclerView, and the empty catch below then leaves the row's current
            // image.
            try {
                executor1.execute(new Runnable() {
                    @Override
                    public void run() {

                        // Runs on executor1. Only a thumbnail from getVideoThumbnail is added to
                        // paths and written as a quality-50 JPEG. The FFmpeg fallback writes the
                        // file itself.
                        final Bitmap bitmap = Utils.getVideoThumbnail(context, Uri.parse(mediaFile.getPath()));
                        // Changes to this list are saved back through updateThumbnailPathCache
                        // after the trim below.
                        ArrayList<String> paths = mPrefs.thumbnailPathCache;
                        if (bitmap != null) {
                            File videoThumbnailFile = new File(outputPath);
                            paths.add(outputPath);

                            try {
                                FileOutputStream outputStream = new FileOutputStream(videoThumbnailFile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
                                outputStream.flush();
                                outputStream.close();
                            }catch (Exception e ){
                                e.printStackTrace();
                            }

                        } else{
                            try {
                                FFmpegKit.cancel();
                                FFmpegKit.executeWithArgumentsAsync(new String[]{"-i", mediaFile.getPath(), "-ss", "00:00:01", "-vframes", "1", outputPath}, new FFmpegSessionCompleteCallback() {
                                    @Override
                                    public void apply(FFmpegSession session) {

                                        SessionState state = session.getState();
                                        ReturnCode returnCode = session.getReturnCode();

                                        final Bitmap bitmap = BitmapFactory.decodeFile(outputPath);
                                        // CALLED WHEN SESSION IS EXECUTED

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (mediaFile.getPath().equals(holder.itemView.getTag()))
                                                    holder.thumbnail.setImageBitmap(bitmap);
                                            }
                                        });

                                        Log.d("ContentValues", String.format("FFmpeg process exited with state %s and rc %s.%s", state, returnCode, session.getFailStackTrace()));

                                    }
                                }, new com.arthenica.ffmpegkit.LogCallback() {
                                    @Override
                                    public void apply(com.arthenica.ffmpegkit.Log log) {
                                        // CALLED WHEN SESSION PRINTS LOGS
                                    }
                                }, new StatisticsCallback() {
                                    @Override
                                    public void apply(Statistics statistics) {
                                        // CALLED WHEN SESSION GENERATES STATISTICS
                                        }
                                });
                            } catch (Exception e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.thumbnail.setImageBitmap(null);
                                    }
                                });
                            }
                        }

                        // keep the thumbnail cache bounded by dropping the oldest entries
                        while (paths.size() > 1000) {
                            // New paths are appended, so index 0 is the oldest. With 1002 entries,
                            // the first two files are deleted and their paths removed.
                            File videoThumbnailFile = new File(paths.get(0));
                            videoThumbnailFile.delete();
                            paths.remove(0);
                        }

                        // Passing a HashSet also drops any duplicate paths before the save.
                        mPrefs.updateThumbnailPathCache(new HashSet<>(paths));

                        // Applies only a bitmap from getVideoThumbnail. In the FFmpeg case bitmap
                        // is null here, and the session callback sets the image instead.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null && mediaFile.getPath().equals(holder.itemView.getTag()))
                                    holder.thumbnail.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            } catch (Exception e) {
            }
        }

        // A null or "0" duration means unknown, so it is read in the background. Any other value
        // is parsed and shown directly in the else branch.
        if (mediaFile.getDuration() == null || mediaFile.getDuration().equals("0")) {
            try {
                executor2.execute(new Runnable() {
                    @Override
                    public void run() {
                        String videoDuration;
                        Long durationLongValue;
                        try {

                            // Reads the duration string from the file. Utils.getVideoDuration may
                            // throw IOException.
                            videoDuration = Utils.getVideoDuration(context, Uri.parse(mediaFile.getPath()));

                            try {
                                // A value that does not parse is shown as zero length, while the
                                // raw string is still stored.
                                durationLongValue = Long.parseLong(videoDuration);
                            } catch (Exception e) {
                                durationLongValue = 0L;
                            }


                            // Setting it on the shared MediaFiles object means later binds take
                            // the direct path, unless the value read was "0".
                            mediaFile.setDuration(videoDuration);

                        } catch (IOException e) {
                            // An IOException ends the task. The duration stays unknown, so a later
                            // bind reads it again.
                            return;
                        }
                        String duration = Utils.timeConversion(durationLongValue);
                        // The stored map may be null on first use. It is keyed by path and holds
                        // the raw duration string.
                        HashMap<String, String> videoDurationMap = mPrefs.getVideoDurationMap();
                        if(videoDurationMap == null)
                            videoDurationMap = new HashMap<>();

                        videoDurationMap.put(mediaFile.getPath(), videoDuration);
                        mPrefs.saveVideoDurationMap(videoDurationMap);


                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // The holder may now show another video, so the result is dropped
                                // unless the tag still matches.
                                if (!mediaFile.getPath().equals(holder.itemView.getTag()))
                                    return;
                                holder.videoDuration.setText(duration);
                                holder.videoDuration.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            } catch (Exception e) {
            }
        } else {
            holder.videoDuration.setText(Utils.timeConversion(Long.parseLong(mediaFile.getDuration())));
            holder.videoDuration.setVisibility(View.VISIBLE);
        }

        // position is fixed when the row is bound. In multi-select, a tap toggles membership,
        // updates the action-mode title to the new count and repaints only this row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isMultiSelect) {
                    if (selectedItems.contains(position)) {
                        selectedItems.remove(position);
                    } else {
                        selectedItems.add(position);
                    }
                    mActionMode.setTitle(String.valueOf(selectedItems.size()));

                    if (selectedItems.contains(position)) {
                        holder.itemView.setBackgroundColor(selectedColor);
                    } else {
                        TypedValue value = new TypedValue();
                        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
                        holder.itemView.setBackgroundResource(value.resourceId);
                    }
                } else {

                    // Launches the player with this file's index, its folder and the whole list.
                    // The folder is cut with the same "%2F" or "/" rule as updatePref.
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.setAction("open_from_folder");
                    intent.putExtra("position", position);

                    String path = mediaFile.getPath();
                    if (path.contains(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                        intent.putExtra("folderPath", path.substring(0, path.lastIndexOf("%2F")));
                    } else {
                        intent.putExtra("folderPath", path.substring(0, path.lastIndexOf("/")));
                    }

                    // The name check runs on its own thread and only shows a toast for "?", "#" or
                    // "%". Playback starts whether or not the name has these characters.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if (mediaFile.getDisplayName().contains("?") || mediaFile.getDisplayName().contains("#") || mediaFile.getDisplayName().contains("%")) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.showLongToast((Activity) context, context.getString(R.string.path_contain_special_character));
                                    }
                                });
                            }
                        }
                    }).start();

                    intent.putExtra("video_title", mediaFile.getDisplayName());
                    intent.putExtra("videoUri", mediaFile.getPath());
                    Bundle bundle = new Bundle();
                    // The full list goes in as a parcelable array so the player can move between
                    // the folder's videos.
                    bundle.putParcelableArrayList("videoArrayList", videoList);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((Activity) context).startActivityForResult(intent, BACK_FROM_PLAYER_ACTIVITY);
                }
            }
        });

        holder.menu_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A fresh sheet is built on every tap. Each option below dismisses it after
                // starting its own action.
                bottomSheetDialog = new BottomSheetDialog(context);

                View v = LayoutInflater.from(context).inflate(R.layout.video_bs_layout, view.findViewById(R.id.bottom_sheet));

                // The editor shows the name without its extension, and the old extension is added
                // back. For example, "clip.mp4" shows "clip", and typing "holiday" gives
                // "holiday.mp4". Both branches need a dot in the name, because substring with
                // lastIndexOf -1 throws.
                v.findViewById(R.id.bs_rename).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

                        builder.setTitle(R.string.files_rename_to);

                        EditText editText = new EditText(context);
                        String path = mediaFile.getPath();
                        if (path.contains(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                            // Document URIs are renamed through the Storage Access Framework.
                            // Plain paths use File.renameTo in the else branch.
                            DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(path));
                            String fileName = documentFile.getName();
                            String ext = fileName.substring(fileName.lastIndexOf("."));
                            editText.setText(fileName.substring(0, fileName.lastIndexOf(".")));

                            builder.setView(editText);
                            editText.setSelectAllOnFocus(true);

                            builder.setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // An empty name is refused, and nothing changes.
                                    if (TextUtils.isEmpty(editText.getText().toString())) {
                                        Utils.showLongToast((Activity) context, context.getString(R.string.files_cannot_rename_empty_file));


                                        return;
                                    }

                                    Uri uri = null;
                                    try {
                                        // renameDocument returns the renamed document's URI, which
                                        // may differ from the old one. That URI becomes the item's
                                        // new path.
                                        uri = DocumentsContract.renameDocument(context.getContentResolver(), documentFile.getUri(), editText.getText().toString() + ext);
                                    } catch (FileNotFoundException e) {
                                        // uri stays null, so the rename-failed message is shown.
                                    }
                                    if (uri != null) {

                                        // The MediaFiles object is inside videoList, so saving the
                                        // list below stores the new path and name.
                                        mediaFile.setPath(String.valueOf(uri));
                                        mediaFile.setDisplayName(editText.getText().toString() + ext);

                                        String videoDuration = null;
                                        try {
                                            videoDuration = Utils.getVideoDuration(context, Uri.parse(mediaFile.getPath()));
                                            mediaFile.setDuration(videoDuration);
                                        } catch (IOException e) {
                                            // The renamed file keeps the duration it had.
                                            videoDuration = mediaFile.getDuration();
                                        }
                                        HashMap<String, String> videoDurationMap = mPrefs.getVideoDurationMap();
                                        if(videoDurationMap == null)
                                            videoDurationMap = new HashMap<>();

                                        // The duration is stored under the new path, so lookups by
                                        // the renamed path find it.
                                        videoDurationMap.put(mediaFile.getPath(), videoDuration);
                                        mPrefs.saveVideoDurationMap(videoDurationMap);


                                        LinkedHashMap<String, ArrayList<MediaFiles>> hashMap = new LinkedHashMap<>();
                                        hashMap.put(folderPath, videoList);
                                        mPrefs.saveVideoFilesMap(hashMap, folderPath);


                                        notifyItemChanged(position);
                                        mPrefs.saveVideoFilesMap(hashMap, folderPath);
                                        Utils.showLongToast((Activity) context, context.getString(R.string.files_Renamed));

                                    } else
                                        Utils.showLongToast((Activity) context, context.getString(R.string.files_rename_failed));
                                }
                            });
                        } else {
                            File file = new File(path);
                            String fileName = file.getName();
                            editText.setText(fileName.substring(0, fileName.lastIndexOf(".")));

                            builder.setView(editText);
                            editText.setSelectAllOnFocus(true);

                            builder.setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    if (TextUtils.isEmpty(editText.getText().toString())) {
                                        Utils.showLongToast((Activity) context, context.getString(R.string.files_cannot_rename_empty_file));


                                        return;
                                    }
                                    // The new file stays in the same directory with the old
                                    // extension. Because of the exists check, an existing file is
                                    // never overwritten by a rename, and a taken name shows the
                                    // failure toast.
                                    String basePath = file.getParentFile().getAbsolutePath();
                                    String ext =  file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
                                    String newPath = basePath + "/" + editText.getText().toString() + ext;
                                    File newFile = new File( newPath);
                                    if (!newFile.exists()) {
                                        if (file.renameTo(newFile)) {

                                            // Same follow-up as the document branch: update the
                                            // item, refresh its duration, save the list and redraw
                                            // the row.
                                            mediaFile.setPath(newPath);
                                            mediaFile.setDisplayName(editText.getText().toString() + ext);

                                            String videoDuration = null;
                                            try {
                                                videoDuration = Utils.getVideoDuration(context, Uri.parse(mediaFile.getPath()));
                                                mediaFile.setDuration(videoDuration);
                                            } catch (IOException e) {
                                                // The renamed file keeps the duration it had.
                                                videoDuration = mediaFile.getDuration();
                                            }
                                            HashMap<String, String> videoDurationMap = mPrefs.getVideoDurationMap();
                                            if(videoDurationMap == null)
                                                videoDurationMap = new HashMap<>();

                                            videoDurationMap.put(mediaFile.getPath(), videoDuration);
                                            mPrefs.saveVideoDurationMap(videoDurationMap);

                                            LinkedHashMap<String, ArrayList<MediaFiles>> hashMap = new LinkedHashMap<>();
                                            hashMap.put(folderPath, videoList);
                                            mPrefs.saveVideoFilesMap(hashMap, folderPath);
                                            notifyItemChanged(position);
                                            mPrefs.saveVideoFilesMap(hashMap, folderPath);
                                            Utils.showLongToast((Activity) context, context.getString(R.string.files_Renamed));

                                        } else
                                            Utils.showLongToast((Activity) context, context.getString(R.string.files_rename_failed));
                                    } else
                                        Utils.showLongToast((Activity) context, context.getString(R.string.files_rename_failed));
                                }
                            });
                        }
                        builder.setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // The sheet is dismissed after the rename dialog is shown, so only the
                        // dialog stays open.
                        bottomSheetDialog.dismiss();
                    }
                });
                v.findViewById(R.id.bs_share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item's path is sent as the stream URI to whatever app the user picks
                        // from the system chooser.
                        Uri uri = Uri.parse(mediaFile.getPath());
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("video/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        context.startActivity(Intent.createChooser(intent, "Share via"));
                        bottomSheetDialog.dismiss();
                    }
                });

                v.findViewById(R.id.bs_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

                        builder.setTitle(R.string.globle_Delete_title);
                        builder.setMessage(R.string.files_delete_confirmed);

                        builder.setPositiveButton(R.string.globle_Delete_posButton, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                boolean deleted;
                                // Document URIs are deleted through DocumentFile and plain paths
                                // through File. Both return false on failure, which leaves the
                                // list untouched.
                                if (mediaFile.getPath().contains(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                                    DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(mediaFile.getPath()));
                                    deleted = documentFile.delete();
                                } else {
                                    File file = new File(mediaFile.getPath());
                                    deleted = file.delete();
                                }
                                if (deleted) {
                                    // Removes by the position captured at bind time, then re-sorts
                                    // and saves the list. notifyDataSetChanged is used because
                                    // sorting can move every row.
                                    videoList.remove(position);
                                    Utils.sortForInitilize(context, videoList);

                                    LinkedHashMap<String, ArrayList<MediaFiles>> hashMap = new LinkedHashMap<>();
                                    hashMap.put(folderPath, videoList);
                                    mPrefs.saveVideoFilesMap(hashMap, folderPath);

                                    notifyDataSetChanged();

                                    Utils.showLongToast((Activity) context, context.getString(R.string.files_Video_Deleted));
                                } else {
                                    Utils.showLongToast((Activity) context, context.getString(R.string.files_cannot_delete));
                                }
                            }
                        });

                        builder.setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                dialogInterface.dismiss();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                        bottomSheetDialog.dismiss();
                    }
                });

                v.findViewById(R.id.bs_properties).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String file = context.getString(R.string.properties_File) + mediaFile.getDisplayName();

                        String path;
                        // For folders under ANDROID_DATA_ROOT_PATH_URI, the shown path is passed
                        // through Utils.pathForDisplay. Other paths are shown unchanged.
                        if (folderPath.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                            path = Utils.pathForDisplay(mediaFile.getPath());
                        } else
                            path = mediaFile.getPath();

                        String size = context.getString(R.string.properties_Size) + Formatter.formatFileSize(context, Long.parseLong(mediaFile.getSize()));
                        String videoDuration = null;
                        try {
                            // If reading the duration throws IOException, videoDuration stays
                            // null.
                            videoDuration = context.getString(R.string.properties_Length) + Utils.timeConversion(Long.parseLong(Utils.getVideoDuration(context, Uri.parse(mediaFile.getPath()))));
                        } catch (IOException e) {
                            // The length stays unknown.
                        }

                        String s = mediaFile.getDisplayName();
                        // Takes the text after the last dot, so "movie.final.mkv" gives "mkv".
                        String ext = s.substring(s.lastIndexOf(".") + 1);
                        String format = context.getString(R.string.properties_Format) + ext;

                        String resolution;
                        // The retriever is released in finally on every outcome. release is
                        // declared to throw IOException, so it is caught.
                        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                        String height;
                        String width;
                        try {
                            metadataRetriever.setDataSource(context, Uri.parse(mediaFile.getPath()));
                            height = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            width = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            // Built as width then height, for example "1920*1080". Any failure
                            // while reading gives "null".
                            resolution = context.getString(R.string.properties_Resolution) + width + "*" + height;
                        } catch (Exception e) {
                            resolution = context.getString(R.string.properties_Resolution) + "null";
                        } finally {
                            try {
                                metadataRetriever.release();
                            } catch (IOException e) {
                            }
                        }

                        String date = context.getString(R.string.properties_Date) + Utils.getDate(Long.parseLong(mediaFile.getDateAdded()));

                        View view1 = LayoutInflater.from(context).inflate(R.layout.video_properity_view, null);
                        TextInputEditText pathV, streamInfoV;
                        TextView audio_dataV;

                        pathV = view1.findViewById(R.id.video_path);
                        streamInfoV = view1.findViewById(R.id.video_info);
                        audio_dataV = view1.findViewById(R.id.audio_info);

                        pathV.setText(path);
                        // The stream and audio descriptions come from the "video" and "audio" keys
                        // of the map that getVideoInfoUsingFfmpeg returns.
                        streamInfoV.setText(Utils.getVideoInfoUsingFfmpeg(context, mediaFile.getPath()).get("video"));
                        audio_dataV.setText(Utils.getVideoInfoUsingFfmpeg(context, mediaFile.getPath()).get("audio"));

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context).setTitle(R.string.bottom_sheet_properties).setView(view1).setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        bottomSheetDialog.dismiss();
                    }
                });
                bottomSheetDialog.setContentView(v);
                // design_bottom_sheet is the container inside Material's BottomSheetDialog. In
                // landscape the sheet is expanded so it opens fully rather than at its peek
                // height.
                BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetDialog.findViewById(R.id.design_bottom_sheet));
                int orientation = context.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetDialog.show();
            }
        });

        // A long press starts multi-select only when it is not already active. Returning true
        // consumes the press, so the click listener does not also fire.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view1) {

                if (!isMultiSelect) {
                    ActionMode.Callback callback = new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

                            // Creating the mode turns on multi-select and selects the pressed row.
                            // notifyDataSetChanged then hides every menu and paints the selection.
                            MenuInflater menuInflater = actionMode.getMenuInflater();
                            menuInflater.inflate(R.menu.files_multi_select_menu, menu);
                            isMultiSelect = true;
                            selectedItems.add(position);
                            notifyDataSetChanged();
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                            // Returning false means the menu is never changed after creation.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

                            int itemId = menuItem.getItemId();
                            if (itemId == R.id.files_all_select) {

                                // Adds every index. The HashSet ignores ones already present, so
                                // the title shows the list size.
                                for (int i = 0; i < videoList.size(); i++) {
                                    selectedItems.add(i);
                                }
                                actionMode.setTitle(String.valueOf(selectedItems.size()));
                                notifyDataSetChanged();

                            } else if (itemId == R.id.files_multi_delete) {

                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

                                builder.setTitle(R.string.globle_Delete_title);
                                builder.setMessage(R.string.files_multi_delete);
                                builder.setPositiveButton(R.string.globle_Delete_posButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // delete from the highest position down so earlier removals don't shift later indices
                                        ArrayList<Integer> al = new ArrayList<>(selectedItems);
                                        // Sorts descending, so selections {1, 4, 2} are deleted in
                                        // the order 4, 2, 1.
                                        al.sort(new Comparator<Integer>() {
                                            @Override
                                            public int compare(Integer i1, Integer i2) {

                                                if (i1 < i2)
                                                    return 1;
                                                else if (i1 == i2)
                                                    return 0;
                                                else
                                                    return -1;
                                            }
                                        });
                                        for (int j = 0; j < al.size(); j++) {
                                            DocumentFile documentFile;
                                            // Each file is deleted through DocumentFile or File by
                                            // the same path rule as the single delete. The row is
                                            // removed from videoList whatever delete returns.
                                            if (videoList.get(al.get(j)).getPath().contains(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                                                documentFile = DocumentFile.fromSingleUri(context, Uri.parse(videoList.get(al.get(j)).getPath()));
                                                documentFile.delete();
                                            } else {
                                                File file = new File(videoList.get(al.get(j)).getPath());
                                                file.delete();
                                            }
                                            // The cast makes this remove(int index), not
                                            // remove(Object), which would look for an Integer in a
                                            // list of MediaFiles.
                                            videoList.remove((int) al.get(j));
                                        }
                                        // The list is saved under folderPath, as a single delete
                                        // and a rename save it.
                                        LinkedHashMap<String, ArrayList<MediaFiles>> hashMap = new LinkedHashMap<>();
                                        hashMap.put(folderPath, videoList);
                                        mPrefs.saveVideoFilesMap(hashMap, folderPath);
                                        notifyDataSetChanged();
                                        selectedItems.clear();
                                        // finish triggers onDestroyActionMode, which also resets
                                        // isMultiSelect and mActionMode.
                                        actionMode.finish();
                                    }
                                });

                                builder.setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        dialogInterface.dismiss();
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            return true;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode actionMode) {

                            // Runs on finish or back. It clears the selection and redraws every
                            // row so the menus come back and the highlights go away.
                            selectedItems.clear();
                            isMultiSelect = false;
                            mActionMode = null;
                            notifyDataSetChanged();
                        }
                    };
                    // The title starts at the count added in onCreateActionMode, so it shows 1.
                    mActionMode = ((AppCompatActivity) view1.getContext()).startSupportActionMode(callback);
                    mActionMode.setTitle(String.valueOf(selectedItems.size()));
                }
                return true;
            }
        });
    }

    /**
     * Adapter positions of selected rows. Bind, click, select-all and the action mode all read and
     * change this one set.
     */
    private HashSet<Integer> selectedItems = new HashSet<>();

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    /**
     * The activity replaces the adapter on each new list, so the old one's threads end here.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // shutdown lets queued tasks finish but refuses new ones.
        super.onDetachedFromRecyclerView(recyclerView);
        executor1.shutdown();
        executor2.shutdown();
        executor3.shutdown();
    }

    /**
     * Copies the given items into a new list, so later rename or delete calls change this copy,
     * not the caller's list. folderPath and lastVideoUriInFolder are left as updatePref last set
     * them.
     */
    public void updateVideoFiles(ArrayList<MediaFiles> files) {
        videoList = new ArrayList<>();
        videoList.addAll(files);
        notifyDataSetChanged();
    }
}
