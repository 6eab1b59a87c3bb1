/*
 * Shows WebDAV resources from the sardine-android library as list or grid rows, with the layout
 * fixed by mPrefs.networkFileListViewType, which is read once in the constructor. Directories get
 * a folder icon and no size. Files show their formatted size only in the list layout. A tap hands
 * the resource to the OnNetworkFileClickListenner given by the caller, and a long-press shows a
 * properties dialog with the resource's path.
 */
package com.example.videoplayer.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.R;
import com.example.videoplayer.activities.OnNetworkFileClickListenner;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;
import com.thegrizzlylabs.sardineandroid.DavResource;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebDAVFilesAdapter extends RecyclerView.Adapter<WebDAVFilesAdapter.ViewHolder> {

    /**
     * Held by reference; changes the caller makes to this list appear after it notifies the
     * adapter.
     */
    private ArrayList<DavResource> networkFiles;
    private Context context;
    private OnNetworkFileClickListenner listener;
    public Prefs mPrefs;
    /**
     * Copied from the preference at construction, so a changed setting only applies to a new
     * adapter; onCreateViewHolder uses this field rather than its parameter of the same name.
     */
    int viewType;
    int iconColor;
    ExecutorService executor1 = Executors.newSingleThreadExecutor();
    Handler handler1 = new Handler(Looper.getMainLooper());

    public WebDAVFilesAdapter(ArrayList<DavResource> networkFiles, Context context, OnNetworkFileClickListenner listener) {
        this.networkFiles = networkFiles;
        this.context = context;
        this.listener = listener;
        mPrefs=new Prefs(context);
        viewType=mPrefs.networkFileListViewType;
        iconColor=mPrefs.getIconIntColor(125);
    }

    /**
     * Inflates the list layout for 0 and the grid layout for 1, and passes the same value so the
     * holder knows whether a path view exists.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if(this.viewType==0)
             view = LayoutInflater.from(context).inflate(R.layout.network_files_item, parent, false);
        else if(this.viewType==1)
            view = LayoutInflater.from(context).inflate(R.layout.network_files_item_grid, parent, false);
        return new ViewHolder(view,this.viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DavResource davResource = networkFiles.get(position);
        String position_path=davResource.getPath();
        holder.fileAndDirName.setText(davResource.getName());
        if(viewType==0)
            holder.fileAndDirPath.setText(position_path);
        // getModified gives a Date whose milliseconds are divided by 1000, because Utils.getDate
        // takes seconds.
        holder.fileAndDirDate.setText(Utils.getDate(davResource.getModified().getTime()/1000));
        // Directories hide both the size text and its spacer in either layout, so no size is shown
        // for folders.
        if(davResource.isDirectory()) {
            holder.sizeOrCount.setVisibility(View.GONE);
            holder.space.setVisibility(View.GONE);
            holder.folderOrFileIcon.setImageDrawable(context.getDrawable(R.drawable.ic_folder));
        }
        else{
            if(viewType==0) {
                holder.sizeOrCount.setVisibility(View.VISIBLE);
                holder.space.setVisibility(View.VISIBLE);
                // getContentLength is the byte size reported by the server, and Formatter turns it
                // into a readable size.
                holder.sizeOrCount.setText(Formatter.formatFileSize(context,davResource.getContentLength()));
                holder.folderOrFileIcon.setImageDrawable(context.getDrawable(R.drawable.ic_movie_icon));
            }
            else if(viewType==1){
                holder.sizeOrCount.setVisibility(View.GONE);
                holder.space.setVisibility(View.GONE);
                holder.folderOrFileIcon.setImageDrawable(context.getDrawable(R.drawable.ic_movie_icon));
            }
        }
        // Opening folders and playing files are left to the listener, which receives the whole
        // DavResource.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.OnNetworkFileClicked(davResource);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String properties_Path = context.getString(R.string.properties_Path) + davResource.getPath();
                // Inflated with no parent, because the dialog becomes the view's container once
                // setView is called.
                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_text_layout, null);
                TextView dialogText = dialogView.findViewById(R.id.dialog_text);
                dialogText.setText(properties_Path);
                new MaterialAlertDialogBuilder(context)
                        .setTitle(R.string.bottom_sheet_properties)
                        .setView(dialogView)
                        .setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                // Returning true consumes the long-press, so the click listener does not also open
                // the resource.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return networkFiles.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView fileAndDirName, sizeOrCount, fileAndDirDate,fileAndDirPath;
        ImageView folderOrFileIcon;
        CardView info_cardview;
        TextView space;

        /**
         * Views common to both layouts are looked up first; the path view exists only in the list
         * layout, so it is looked up only when viewType is 0.
         */
        public ViewHolder(View itemView,int viewType) {
            super(itemView);
            fileAndDirName = itemView.findViewById(R.id.fileAndDirName);
            sizeOrCount = itemView.findViewById(R.id.sizeOrCount);
            fileAndDirDate = itemView.findViewById(R.id.fileAndDirDate);
            folderOrFileIcon = itemView.findViewById(R.id.folderOrFileIcon);
            info_cardview = itemView.findViewById(R.id.folder_info_cardview);
            space=itemView.findViewById(R.id.space);

            // The tint and the card color are applied once per holder, when the holder is created,
            // and are kept when the holder is recycled.
            folderOrFileIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            info_cardview.setCardBackgroundColor(SurfaceColors.SURFACE_1.getColor(context));

            if(viewType==0)
            fileAndDirPath = itemView.findViewById(R.id.fileAndDirPath);
        }
    }
}
