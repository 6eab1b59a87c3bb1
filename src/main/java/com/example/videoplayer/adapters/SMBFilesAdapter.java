/*
 * Lists files and folders from an SMB share as list rows or grid cells with name, date, folder
 * icon or size, and in list layout the path. SmbFile queries such as date, size and isDirectory
 * are made on a background executor when the adapter is attached to a RecyclerView; their results
 * are copied into CachedSmbFile objects and swapped in on the main thread, and until then the
 * adapter reports no items. The layout and a half-transparent icon tint are fixed from Prefs when
 * the adapter is built. A tap hands the original SmbFile to the listener, and a long press opens a
 * dialog with the entry's path.
 */
package com.example.videoplayer.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;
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
import com.example.videoplayer.models.CachedSmbFile;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SMBFilesAdapter extends RecyclerView.Adapter<SMBFilesAdapter.ViewHolder> {
    private ArrayList<SmbFile> networkFiles;
    /**
     * Starts empty, so nothing is bound before the cache is built; it is replaced whole on the
     * main thread.
     */
    private ArrayList<CachedSmbFile> cachedSmbFiles = new ArrayList<>();
    private Context context;
    ExecutorService executor1 = Executors.newSingleThreadExecutor();
    Handler handler1 = new Handler(Looper.getMainLooper());
    private OnNetworkFileClickListenner listener;
    public Prefs mPrefs;
    /**
     * viewType is 0 for the list layout and 1 for the grid, read once from Prefs, so a new adapter
     * is needed to switch.
     */
    int viewType, iconColor;

    public SMBFilesAdapter(ArrayList<SmbFile> networkFiles, Context context, OnNetworkFileClickListenner listener) {
        this.networkFiles = networkFiles;
        this.context = context;
        this.listener = listener;
        mPrefs = new Prefs(context);
        viewType = mPrefs.networkFileListViewType;
        // The custom colour keeps its RGB at alpha 125 of 255, e.g. 0xFF2196F3 becomes 0x7D2196F3.
        iconColor = Color.argb(125, Color.red(mPrefs.customColorSettings), Color.green(mPrefs.customColorSettings), Color.blue(mPrefs.customColorSettings));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView fileAndDirPath, fileAndDirName, sizeOrCount, fileAndDirDate, space;
        ImageView folderOrFileIcon;
        CardView info_cardview;

        /**
         * The parameter shadows the field; it is the view type that onCreateViewHolder passes on.
         */
        public ViewHolder(View view, int viewType) {
            super(view);

            fileAndDirName = view.findViewById(R.id.fileAndDirName);
            sizeOrCount = view.findViewById(R.id.sizeOrCount);
            fileAndDirDate = view.findViewById(R.id.fileAndDirDate);
            folderOrFileIcon = view.findViewById(R.id.folderOrFileIcon);
            folderOrFileIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            info_cardview = view.findViewById(R.id.folder_info_cardview);
            space = view.findViewById(R.id.space);

            if (viewType == 0) fileAndDirPath = view.findViewById(R.id.fileAndDirPath);

            folderOrFileIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            info_cardview.setCardBackgroundColor(SurfaceColors.SURFACE_1.getColor(context));

        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        Log.e("123", "onAttachedToRecyclerView");
        // getDate, getContentLengthLong and isDirectory are SmbFile queries, so they run on the
        // executor. Entries are appended in networkFiles order, so index i matches in both lists.
        // The rows are shown, on the main thread, once the task has ended.
        executor1.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<CachedSmbFile> cache = new ArrayList<>();
                for (int i = 0; i < networkFiles.size(); i++) {
                    SmbFile smbFile = networkFiles.get(i);
                    try {
                        // isDirectory is stored as 1 or 0.
                        CachedSmbFile cached = new CachedSmbFile(smbFile.getDate(), smbFile.getName(), smbFile.getContentLengthLong(), smbFile.isDirectory() ? 1 : 0, smbFile.getPath());
                        cache.add(cached);
                    } catch (SmbException e) {
                        // The file keeps its place with date and size 0 (what jcifs gives for them
                        // on an error), and the files after it are still cached.
                        Utils.exceptionLogStackTrace(e);
                        // With the query failed, a name ending in "/" is taken to mark a
                        // directory.
                        cache.add(new CachedSmbFile(0, smbFile.getName(), 0, smbFile.getName().endsWith("/") ? 1 : 0, smbFile.getPath()));
                    }
                }
                handler1.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is handed over only on the main thread, so onBindViewHolder and
                        // getItemCount never see it while it is being built.
                        cachedSmbFiles = cache;
                        notifyDataSetChanged();
                    }
                });
            }
        });

        // The task is only queued here; rows appear once its posted runnable runs.
        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // The layout follows the field set from Prefs, not the parameter.
        if (this.viewType == 0)
            view = LayoutInflater.from(context).inflate(R.layout.network_files_item, parent, false);
        else if (this.viewType == 1)
            view = LayoutInflater.from(context).inflate(R.layout.network_files_item_grid, parent, false);

        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // position indexes both cachedSmbFiles and networkFiles, which hold the same order.
        CachedSmbFile resource = cachedSmbFiles.get(position);
        String path = resource.getPath();
        long date = resource.getDate();
        String name = resource.getName();
        int isDirectory = resource.getIsDirectory();
        if (viewType == 0) holder.fileAndDirPath.setText(path);
        holder.fileAndDirName.setText(name);
        // SmbFile dates are in milliseconds; dividing by 1000 gives the value Utils.getDate takes
        // here, e.g. 1500000 becomes 1500.
        holder.fileAndDirDate.setText(Utils.getDate(date / 1000));
        // Directories hide the size and its spacer in both layouts; files show their size only in
        // the list layout. Each branch sets visibility because holders are recycled.
        if (isDirectory == 1) {
            holder.sizeOrCount.setVisibility(View.GONE);
            holder.space.setVisibility(View.GONE);
            holder.folderOrFileIcon.setImageDrawable(context.getDrawable(R.drawable.ic_folder));
        } else {
            if (viewType == 0) {
                holder.sizeOrCount.setVisibility(View.VISIBLE);
                holder.space.setVisibility(View.VISIBLE);
                holder.sizeOrCount.setText(Formatter.formatFileSize(context, resource.getContentLength()));
                holder.folderOrFileIcon.setImageDrawable(context.getDrawable(R.drawable.ic_movie_icon));

            } else if (viewType == 1) {
                holder.sizeOrCount.setVisibility(View.GONE);
                holder.space.setVisibility(View.GONE);
                holder.folderOrFileIcon.setImageDrawable(context.getDrawable(R.drawable.ic_movie_icon));
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The original SmbFile, not the cached copy, goes to the listener.
                listener.OnNetworkFileClicked(networkFiles.get(position));
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The path comes from the cache, so opening the dialog makes no network call.
                String message = context.getString(R.string.properties_Path) + resource.getPath();
                LayoutInflater inflater = LayoutInflater.from(context);
                // The dialog gives the view its container, so no parent is passed.
                View dialogView = inflater.inflate(R.layout.dialog_text_layout, null);
                TextView dialogText = dialogView.findViewById(R.id.dialog_text);
                dialogText.setText(message);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                builder.setTitle(R.string.bottom_sheet_properties)
                        .setView(dialogView)
                        .setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
                // Returning true marks the long press as handled, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Stays zero until the background task has posted its list.
        return cachedSmbFiles.size();
    }
}
