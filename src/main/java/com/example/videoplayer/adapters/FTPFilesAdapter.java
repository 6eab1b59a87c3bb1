/*
 * Renders an FTP directory listing of Apache Commons Net FTPFile entries as list or grid rows and
 * reports taps to the supplied listener. Each row shows the name, the modification date and a
 * tinted icon. Non-directories also show a formatted size; directories get a folder icon and no
 * size. The tint is the user's custom color from Prefs at reduced opacity, and whatever a tap
 * leads to is left to the listener.
 */
package com.example.videoplayer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.R;
import com.example.videoplayer.activities.OnNetworkFileClickListenner;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.Utils;
import com.google.android.material.elevation.SurfaceColors;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTPFile;

public class FTPFilesAdapter extends RecyclerView.Adapter<FTPFilesAdapter.ViewHolder> {

    private ArrayList<FTPFile> networkFiles;
    private Context context;

    ExecutorService executor1 = Executors.newSingleThreadExecutor();
    Handler handler1 = new Handler(Looper.getMainLooper());
    /**
     * Receives every tapped FTPFile, folder or file alike; this adapter does no navigation itself.
     */
    private OnNetworkFileClickListenner listener;
    public Prefs mPrefs;

    public FTPFilesAdapter(ArrayList<FTPFile> networkFiles, Context context, OnNetworkFileClickListenner listener) {
        this.networkFiles = networkFiles;
        this.context = context;
        this.listener = listener;
        mPrefs = new Prefs(context);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView fileAndDirName;
        TextView fileAndDirPath;

        TextView sizeOrCount;
        TextView fileAndDirDate;
        ImageView folderOrFileIcon;
        CardView info_cardview;
        TextView space;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            fileAndDirName = itemView.findViewById(R.id.fileAndDirName);
            fileAndDirPath = itemView.findViewById(R.id.fileAndDirPath);
            sizeOrCount = itemView.findViewById(R.id.sizeOrCount);
            fileAndDirDate = itemView.findViewById(R.id.fileAndDirDate);
            folderOrFileIcon = itemView.findViewById(R.id.folderOrFileIcon);
            info_cardview = itemView.findViewById(R.id.folder_info_cardview);
            space = itemView.findViewById(R.id.space);
        }
    }

    @NonNull
    @Override
    public FTPFilesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout follows the list/grid setting read when the adapter was made; only the list
        // layout has a path line.
        View view = LayoutInflater.from(context).inflate(mPrefs.networkFileListViewType == 0 ? R.layout.network_files_item : R.layout.network_files_item_grid, parent, false);
        return new FTPFilesAdapter.ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull FTPFilesAdapter.ViewHolder holder, int position) {
        FTPFile ftpFile = networkFiles.get(position);
        // Alpha 125 of 255 makes the tint about 49% opaque while keeping only the RGB channels of
        // the custom color, e.g. an opaque 0xFF2196F3 becomes 0x7D2196F3.
        int alpha = 125;
        int red = Color.red(mPrefs.customColorSettings);
        int green = Color.green(mPrefs.customColorSettings);
        int blue = Color.blue(mPrefs.customColorSettings);
        int color = Color.argb(alpha, red, green, blue);
        // The entry's bare name also serves as the path line, so in the list layout both text
        // lines show the same string.
        String path = ftpFile.getName();
        holder.fileAndDirName.setText(ftpFile.getName());

        // The guard leaves the path view untouched when the grid layout was inflated.
        if (mPrefs.networkFileListViewType == 0) holder.fileAndDirPath.setText(path);

        // The timestamp is a Calendar, or null when the listing's date could not be parsed (no
        // date is shown). Dividing its milliseconds by 1000 passes whole seconds, e.g.
        // 1,700,000,000,123 ms becomes 1,700,000,000.
        holder.fileAndDirDate.setText(ftpFile.getTimestamp() == null ? "" : Utils.getDate(ftpFile.getTimestamp().getTimeInMillis() / 1000));
        // Tonal surface color of the current theme, resolved from the context on every bind.
        holder.info_cardview.setCardBackgroundColor(SurfaceColors.SURFACE_1.getColor(context));
        // SRC_IN paints the icon's opaque pixels entirely in the tint, keeping only the drawable's
        // shape.
        holder.folderOrFileIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // Both branches set visibility explicitly because a recycled holder may come from a row of
        // the other kind and would otherwise keep its hidden or shown size.
        if (ftpFile.isDirectory()) {
            holder.sizeOrCount.setVisibility(View.GONE);
            holder.space.setVisibility(View.GONE);
            holder.folderOrFileIcon.setImageDrawable(context.getDrawable(R.drawable.ic_folder));

        } else {
            holder.sizeOrCount.setVisibility(View.VISIBLE);
            holder.space.setVisibility(View.VISIBLE);
            // The size in bytes is turned into a short string with units, formatted for the device
            // locale.
            holder.sizeOrCount.setText(Formatter.formatFileSize(context, ftpFile.getSize()));
            holder.folderOrFileIcon.setImageDrawable(context.getDrawable(R.drawable.ic_movie_icon));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ftpFile is the entry bound at this position, captured when the row was
                // bound.
                listener.OnNetworkFileClicked(ftpFile);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the list as given; changes made to it by its owner show only after a notify call.
        return networkFiles.size();
    }
}
