/*
 * Binds each video in the player's playlist to a row with a thumbnail, duration, size, date, name
 * and a watch-progress bar. A thumbnail is read from a JPEG in the app's files directory when one
 * exists; otherwise a background task makes one, writes it, records its path in a list capped at
 * 1000 entries saved through Prefs, and posts the image to the main thread. For local videos with
 * no stored duration, the same executor reads the duration, stores it on the item and in a saved
 * path-to-duration map, then posts the text. Tapping a row saves the player, switches the activity
 * to that index, closes the playlist dialog and rebinds every row.
 */
package com.example.videoplayer.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.R;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.Utils;
import com.example.videoplayer.activities.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerPlaylistAdapter extends RecyclerView.Adapter<PlayerPlaylistAdapter.ViewHolder> {
    private ArrayList<MediaFiles> videoList;
    private Context context;
    /**
     * One thread, so thumbnail and duration tasks run one at a time in the order binds submit
     * them, and this adapter's writes to the thumbnail list and the duration map never run at
     * once.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted through this main-thread handler, because views may only be
     * changed on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    VideoPlayerActivity videoPlayerActivity;

    /**
     * The thumbnail task replaces this field from the executor thread, so later binds may read the
     * instance built there.
     */
    public Prefs mPrefs;

    public PlayerPlaylistAdapter(ArrayList<MediaFiles> videoList, Context context, VideoPlayerActivity videoPlayerActivity) {
        this.videoList = videoList;
        this.context = context;
        this.videoPlayerActivity = videoPlayerActivity;
        mPrefs = new Prefs(context);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView video_name;
        TextView video_duration;
        TextView video_size;
        TextView video_date;
        ProgressBar player_playlist_progressBar;
        ImageView player_playlist_thumbnail;
        CardView player_playlist_thumbnail_card;

        TextView first_space;

        public ViewHolder(View view) {
            super(view);
            player_playlist_thumbnail_card = view.findViewById(R.id.player_playlist_thumbnail_card);
            player_playlist_thumbnail = view.findViewById(R.id.player_playlist_thumbnail);
            player_playlist_progressBar = view.findViewById(R.id.player_playlist_progressBar);
            video_name = view.findViewById(R.id.player_playlist_video_name);
            first_space = view.findViewById(R.id.first_space);
            video_duration = view.findViewById(R.id.player_playlist_video_duration);
            video_size = view.findViewById(R.id.player_playlist_video_size);
            video_date = view.findViewById(R.id.player_playlist_video_date);

            player_playlist_thumbnail_card.setCardBackgroundColor(Color.TRANSPARENT);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.player_playlist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The cache name joins the display name and dateAdded, e.g. "clip.mp4" with 123 gives
        // ".../clip.mp4123.jpg", so two items with the same name and dateAdded share one
        // thumbnail.
        String outputPath = context.getFilesDir().getAbsolutePath() + "/" + videoList.get(position).getDisplayName() + videoList.get(position).getDateAdded() + ".jpg";
        // The row is tagged with the path it shows, so background results for an entry this
        // recycled holder showed before are dropped.
        holder.itemView.setTag(videoList.get(position).getPath());
        // A cached file is decoded right here on the main thread, so no tag check is needed.
        if (new File(outputPath).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(outputPath);
            holder.player_playlist_thumbnail.setImageBitmap(bitmap);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The task reads whatever item sits at the bound index when it runs.
                    Bitmap bitmap = Utils.getVideoThumbnail(context, Uri.parse(videoList.get(position).getPath()));
                    // The fresh Prefs also replaces the adapter-wide field.
                    mPrefs = new Prefs(context);
                    ArrayList<String> thumbnailPathCache = mPrefs.thumbnailPathCache;
                    // A null bitmap writes nothing and adds no path, but the trim and save below
                    // still run.
                    if (bitmap != null) {
                        File output = new File(outputPath);
                        // The path is listed before the write, so it stays listed even if the
                        // write throws.
                        thumbnailPathCache.add(outputPath);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(output);
                            // Quality 50 keeps cached files small.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Keep at most 1000 cached thumbnails, dropping the oldest first
                    while (thumbnailPathCache.size() > 1000) {
                        // Index 0 is the oldest because paths are appended at the end; e.g. 1002
                        // entries lead to two deletions.
                        File fileToDelete = new File(thumbnailPathCache.get(0));
                        fileToDelete.delete();
                        thumbnailPathCache.remove(0);
                    }
                    // The HashSet drops duplicate paths and does not keep the list's order.
                    mPrefs.updateThumbnailPathCache(new HashSet<String>(thumbnailPathCache));

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!videoList.get(position).getPath().equals(holder.itemView.getTag())) {
                                return;
                            }
                            // When no thumbnail could be made, the movie icon is shown centred
                            // instead of a frame.
                            if (bitmap == null) {
                                holder.player_playlist_thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                                holder.player_playlist_thumbnail.setImageDrawable(context.getDrawable(R.drawable.ic_movie_icon));
                            } else {
                                holder.player_playlist_thumbnail.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
        try {
            if (videoList.get(position).getVideoType().equals("videoTypeLocal")) {
                // A null duration means it has not been read yet, so it is read off the main
                // thread.
                if (videoList.get(position).getDuration() == null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String video_Duration = null;
                            Long duration = null;
                            try {
                                video_Duration = Utils.getVideoDuration(context, Uri.parse(videoList.get(position).getPath()));
                                try {
                                    // An unparsable string gives 0 for the text shown now.
                                    duration = Long.parseLong(video_Duration);
                                } catch (Exception e) {
                                    duration = 0L;
                                }
                                // Storing the raw string makes later binds take the else branch,
                                // which parses it directly. A non-numeric value throws there, and
                                // the outer catch shows 0 as well.
                                videoList.get(position).setDuration(video_Duration);
                            } catch (IOException e) {
                                // This runs on the executor thread, so the surrounding try in
                                // onBindViewHolder does not see this exception. The task ends, and
                                // a later bind reads the duration again.
                                return;
                            }
                            // The text is computed on the executor so the posted runnable only
                            // sets it.
                            String durationText = Utils.timeConversion(duration);

                            // The map is keyed by video path; a null map from Prefs starts a new
                            // one. The stored value is the raw string.
                            HashMap<String, String> videoDurationMap = mPrefs.getVideoDurationMap();
                            if (videoDurationMap == null) {
                                videoDurationMap = new HashMap<>();
                            }
                            videoDurationMap.put(videoList.get(position).getPath(), video_Duration);
                            mPrefs.saveVideoDurationMap(videoDurationMap);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!videoList.get(position).getPath().equals(holder.itemView.getTag())) {
                                        return;
                                    }
                                    holder.video_duration.setText(durationText);
                                    holder.video_duration.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    });
                } else {
                    // Holders are recycled, so visibility is set again in each branch.
                    holder.video_duration.setText(Utils.timeConversion(Long.parseLong(videoList.get(position).getDuration())));
                    holder.video_duration.setVisibility(View.VISIBLE);
                }
            } else {
                holder.video_duration.setVisibility(View.GONE);
                holder.first_space.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception in the block above ends here with zero shown; visibility is left as it
            // was.
            holder.video_duration.setText(Utils.timeConversion(0));
        }
        String size = videoList.get(position).getSize();
        // formatFileSize turns the byte count into a readable unit, e.g. 1536000 becomes about 1.5
        // MB.
        holder.video_size.setText(Formatter.formatFileSize(context, Long.parseLong(size)));
        // dateAdded is passed as stored, with no division by 1000.
        holder.video_date.setText(Utils.getDate(Long.parseLong(videoList.get(position).getDateAdded())));
        holder.video_name.setText(videoList.get(position).getDisplayName());
        String path = videoList.get(position).getPath();
        String folderPath;
        // The folder is the path up to its last separator: the encoded "%2F" for paths containing
        // ANDROID_DATA_ROOT_PATH_URI, otherwise '/', e.g. "/storage/Movies/a.mp4" gives
        // "/storage/Movies".
        if (path.contains(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
            folderPath = path.substring(0, path.lastIndexOf("%2F"));
        } else folderPath = path.substring(0, path.lastIndexOf('/'));
        // An empty stored value is saved back unchanged, and the name colour is not set in this
        // branch; a match with the folder's last video gets the custom colour, any other row the
        // default.
        if (mPrefs.getLastVideoUriInFolder(folderPath).equals("")) {
            mPrefs.saveLastVideoUriInFolder(folderPath, "");
        } else if (mPrefs.getLastVideoUriInFolder(folderPath).equals(videoList.get(position).getPath())) {
            holder.video_name.setTextColor(mPrefs.customColorSettings);
        } else holder.video_name.setTextColor(context.getResources().getColor(R.color.video_name_color));
        // Both the drawable filter and the tint list below use the custom colour.
        holder.player_playlist_progressBar.getProgressDrawable().setColorFilter(mPrefs.customColorSettings, PorterDuff.Mode.SRC_IN);

        try {
            // The bar's max is the stored duration; a missing or unparsable one gives max 1.
            holder.player_playlist_progressBar.setMax(Integer.parseInt(videoList.get(position).getDuration()));
        } catch (Exception e) {
            holder.player_playlist_progressBar.setMax(1);
        }
        // ProgressBar clamps progress to its max, so e.g. max 60000 and position 30000 fill half
        // the bar, while with max 1 any positive position fills it.
        holder.player_playlist_progressBar.setProgress((int) mPrefs.getPosition(Uri.parse(videoList.get(position).getPath())));
        holder.player_playlist_progressBar.setProgressTintList(ColorStateList.valueOf(mPrefs.customColorSettings));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The playing video is saved before the activity moves to the tapped index.
                videoPlayerActivity.savePlayer();
                videoPlayerActivity.switchToNewVideo(position);
                try {
                    // A failing dismiss is logged so the click still ends with the rebind below.
                    videoPlayerActivity.playlistAlertDialog.dismiss();
                } catch (Exception e) {
                    Utils.exceptionLogStackTrace(e);
                }
                // Every row is rebound so highlight colours and progress bars follow the switch.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }
}
