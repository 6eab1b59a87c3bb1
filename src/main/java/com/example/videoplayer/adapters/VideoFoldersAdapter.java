/*
 * Binds a list of folder entries, each either a plain filesystem path or a document URI string
 * beginning with Utils.ANDROID_DATA_ROOT_PATH_URI, into list or grid rows chosen by
 * mPrefs.folderListViewType. onCreateViewHolder and the ViewHolder constructor pick the layout and
 * its views from that same preference value. onBindViewHolder sets the folder name at once, queues
 * the count, size and date lookups on one background thread, and posts the results back through a
 * main-thread handler. Tapping a row opens VideoFilesActivity for that folder. Long-pressing opens
 * a bottom sheet whose delete and block actions remove the entry from folderPath, save the
 * remaining entries through mPrefs and refresh the whole list.
 */
package com.example.videoplayer.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.R;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.Utils;
import com.example.videoplayer.activities.VideoFilesActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoFoldersAdapter extends RecyclerView.Adapter<VideoFoldersAdapter.ViewHolder> {

    /**
     * Backing list of folder entries; the constructor keeps the caller's list by reference, so
     * delete and block shrink that same list until updateVideoFolder swaps in a copy.
     */
    private ArrayList<String> folderPath;
    /**
     * Must be an Activity, because the click handlers cast it to start VideoFilesActivity and to
     * show toasts.
     */
    private Context context;
    /**
     * Supplies the layout type, the last played video, the highlight color and the blocked-folder
     * set; the block action replaces it with a fresh instance.
     */
    public Prefs mPrefs;
    /**
     * Request code under which VideoFilesActivity's result comes back to the hosting Activity.
     */
    private static final int BACK_FROM_VIDEOfFILES_ACTIVITY=7890;
    /**
     * A single thread runs the folder scans one at a time, in bind order, so that file access
     * stays off the main thread.
     */
    ExecutorService executor1 = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted here because views may only be changed on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read once in the constructor, so every row this adapter creates uses this tint, even if the
     * preference changes later.
     */
    int folder_icon_color;


    public VideoFoldersAdapter(ArrayList<String> folderPath,Context context) {
        this.folderPath = folderPath;
        this.context = context;
        mPrefs =new Prefs(context);
        folder_icon_color=mPrefs.getIconIntColor(125);
    }

    /**
     * Ignores the viewType argument and uses the preference instead, so all rows share one layout;
     * the holder gets the same value so it only looks up the views that layout contains.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if(mPrefs.folderListViewType==0)
             view = LayoutInflater.from(context).inflate(R.layout.folder_item, parent, false);
        else if(mPrefs.folderListViewType==1)
            view = LayoutInflater.from(context).inflate(R.layout.folder_item_grid, parent, false);
        return new ViewHolder(view,mPrefs.folderListViewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
            String positionPath=folderPath.get(position);
            // URI entries are turned into a readable path by Utils.pathForDisplay; plain paths are
            // shown unchanged.
            String displayPath;
            if(positionPath.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI))
                displayPath=Utils.pathForDisplay(positionPath);
            else displayPath=positionPath;
            // The name is the text after the last '/', so "/storage/emulated/0/Movies" gives
            // "Movies"; with no '/', lastIndexOf returns -1 and the whole string is used.
            String folderNameText=displayPath.substring(displayPath.lastIndexOf("/")+1);
            holder.folderName.setText(folderNameText);

            // The list layout fills path, size, date and count, while the grid layout fills only
            // size and count, because the grid holder has no path or date views.
            if(mPrefs.folderListViewType==0) {
                    holder.folder_path.setText(displayPath);
                    // Folder stats are gathered off the main thread, then posted back to the row
                    executor1.execute(new Runnable() {
                        @Override
                        public void run() {
                            String noOfFiles, all_files_size1;
                            // Starts as "0", so if reading the document's modification time
                            // throws, the row shows "0" instead of a date.
                            String folder_date = "0";
                            // URI entries are counted and sized through the Context-and-Uri
                            // overloads of Utils; plain paths use the String overloads.
                            if (positionPath.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                                noOfFiles = Utils.noOfFiles(context, Uri.parse(positionPath)) + " " + context.getString(R.string.number_of_videos_in_folders);
                                all_files_size1 = Utils.allFilesSizeInFolder(context, Uri.parse(positionPath));
                                try {
                                    DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(positionPath));
                                    // lastModified is in milliseconds and Utils.getDate takes
                                    // seconds, so 90000 ms becomes 90.
                                    long last_modifiedL = documentFile.lastModified() / 1000;
                                    folder_date = Utils.getDate(last_modifiedL);
                                } catch (Exception e) {
                                }

                            } else {
                                noOfFiles = Utils.noOfFiles(positionPath) + " " + context.getString(R.string.number_of_videos_in_folders);
                                all_files_size1 = Utils.allFilesSizeInFolder(positionPath);
                                long last_modifiedL = new File(positionPath).lastModified() / 1000;
                                folder_date = Utils.getDate(last_modifiedL);
                            }
                            // The folder size arrives as a decimal string of bytes and is parsed
                            // back to a long before Formatter turns it into a readable size.
                            String all_files_size = Formatter.formatFileSize(context, Long.parseLong(all_files_size1));
                            // folder_date is reassigned above, so a final copy is needed before
                            // the anonymous Runnable can capture it.
                            String finalFolder_date = folder_date;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    holder.all_files_size.setText(all_files_size);
                                    holder.folder_date_textview.setText(finalFolder_date);
                                    holder.noOfFiles.setText(noOfFiles);

                                    // The folder holding the last played video gets the custom
                                    // color and other rows get the normal name color; an empty
                                    // value means nothing was played, and the color is left as it
                                    // was.
                                    if (!mPrefs.lastVideoURIGlobal.equals("")) {
                                        if (mPrefs.lastVideoURIGlobal.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                                            // URI entries encode path separators as "%2F", so the
                                            // parent is the text before the last "%2F"; for
                                            // example "...Movies%2Fclip.mp4" gives "...Movies",
                                            // which is compared with this row's entry.
                                            if (mPrefs.lastVideoURIGlobal.substring(0, mPrefs.lastVideoURIGlobal.lastIndexOf("%2F")).equals(positionPath))
                                                holder.folderName.setTextColor(mPrefs.customColorSettings);
                                            else
                                                holder.folderName.setTextColor(context.getResources().getColor(R.color.video_name_color));
                                        } else {
                                            // With no '/' in the stored value, lastIndexOf returns
                                            // -1 and substring throws; the exception is swallowed
                                            // and the color stays unchanged.
                                            try {
                                                if (mPrefs.lastVideoURIGlobal.substring(0, mPrefs.lastVideoURIGlobal.lastIndexOf('/')).equals(positionPath))
                                                    holder.folderName.setTextColor(mPrefs.customColorSettings);
                                                else
                                                    holder.folderName.setTextColor(context.getResources().getColor(R.color.video_name_color));
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
            }
            else if(mPrefs.folderListViewType==1){
               executor1.execute(new Runnable() {
                   @Override
                   public void run() {
                       String noOfFiles,all_files_size1;
                       if(positionPath.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                           noOfFiles=Utils.noOfFiles(context,Uri.parse(positionPath))+" "+context.getString(R.string.number_of_videos_in_folders);
                           all_files_size1=Utils.allFilesSizeInFolder(context,Uri.parse(positionPath));
                       }
                       else
                       {
                           noOfFiles=Utils.noOfFiles(positionPath)+" "+context.getString(R.string.number_of_videos_in_folders);
                           all_files_size1=Utils.allFilesSizeInFolder(positionPath);
                       }
                       String all_files_size=Formatter.formatFileSize(context, Long.parseLong(all_files_size1));
                       handler.post(new Runnable() {
                           @Override
                           public void run() {
                               holder.all_files_size.setText(all_files_size);
                               holder.noOfFiles.setText(noOfFiles);
                               if(!mPrefs.lastVideoURIGlobal.equals("")) {
                                   // As in the list layout, a URI's parent is taken before its last
                                   // "%2F" and a path's before its last '/'.
                                   int end = mPrefs.lastVideoURIGlobal.lastIndexOf(mPrefs.lastVideoURIGlobal.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI) ? "%2F" : "/");
                                   // The end >= 0 check stands in for the try block of the list
                                   // branch, so a value without a separator gets the normal color
                                   // instead of throwing.
                                   if (end >= 0 && mPrefs.lastVideoURIGlobal.substring(0, end).equals(positionPath))
                                       holder.folderName.setTextColor(mPrefs.customColorSettings);
                                   else
                                       holder.folderName.setTextColor(context.getResources().getColor(R.color.video_name_color));
                               }
                           }
                       });
                   }
               });
            }
        // CLEAR_TOP makes an existing VideoFilesActivity return to the top of the task instead of
        // stacking a second one; the folder is passed in the "folderPath" extra.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VideoFilesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("folderPath",positionPath);
                ((Activity)context).startActivityForResult(intent,BACK_FROM_VIDEOfFILES_ACTIVITY);
            }
        });
        // The sheet and its four actions are built anew on each long-press, and each action
        // dismisses the sheet before or after its work.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
                View sheetView = LayoutInflater.from(context).inflate(R.layout.folders_bs_layout,v.findViewById(R.id.folders_bottom_sheet));
                sheetView.findViewById(R.id.folders_bs_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        MaterialAlertDialogBuilder materialAlertDialogBuilder =new MaterialAlertDialogBuilder(context);
                        materialAlertDialogBuilder.setTitle(R.string.globle_Delete_title);
                        materialAlertDialogBuilder.setMessage(R.string.folder_all_video_delete);
                        // URI entries are deleted through the overload that also takes mPrefs and
                        // context; plain paths go through the path-only overload. Then the entry
                        // is dropped from the list and the cache.
                        materialAlertDialogBuilder.setPositiveButton(R.string.globle_Delete_posButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(positionPath.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                                    Utils.deleteFolder(mPrefs,positionPath,context);
                                }
                                else {
                                    Utils.deleteFolder(positionPath);
                                }
                                Utils.showLongToast((Activity)context,context.getString(R.string.globle_deleted));
                                folderPath.remove(position);
                                // The cache is saved as a HashSet, so it keeps no order and
                                // collapses duplicate entries.
                                mPrefs.updateFolderListCache(new HashSet<>(folderPath));
                                // A full refresh re-binds every row, so the positions captured by
                                // the remaining rows' listeners are refreshed too.
                                notifyDataSetChanged();
                            }
                        });
                        materialAlertDialogBuilder.setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        materialAlertDialogBuilder.show();
                    }
                });
                sheetView.findViewById(R.id.folders_bs_copy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        // The clipboard gets the readable form for URI entries and the raw path
                        // otherwise, and the toast repeats the copied text above the "copied"
                        // message.
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip;
                        String copiedPath;
                        if(positionPath.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)){
                            copiedPath=Utils.pathForDisplay(positionPath);
                            clip = ClipData.newPlainText("label", copiedPath);
                        }
                        else {
                            copiedPath=positionPath;
                            clip = ClipData.newPlainText("label", copiedPath);
                        }
                        clipboard.setPrimaryClip(clip);
                        Utils.showLongToast((Activity) context,copiedPath+"\n"+context.getString(R.string.globle_copied));
                    }
                });
                sheetView.findViewById(R.id.folders_bs_addtoblocked).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A fresh Prefs is created and its blockedFolder set is extended and
                        // saved; the new instance replaces mPrefs for all later binds.
                        mPrefs =new Prefs(context);
                        mPrefs.blockedFolder.add(positionPath);
                        mPrefs.updateBlockedFolder(mPrefs.blockedFolder);
                        // Unlike delete, blocking leaves the files alone and only hides the entry
                        // from the list and from the cached folder set.
                        folderPath.remove(position);
                        mPrefs.updateFolderListCache(new HashSet<>(folderPath));
                        bottomSheetDialog.dismiss();
                        notifyDataSetChanged();
                    }
                });
                sheetView.findViewById(R.id.folders_bs_properties).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String properties_folderPath;
                        String properties_folderSize;
                        String properties_folderDate;
                        // Size and date are read on the main thread when the action is tapped,
                        // unlike the row stats, which come from the executor.
                        if (positionPath.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI)) {
                            properties_folderPath = context.getString(R.string.properties_Path) + Utils.pathForDisplay(positionPath);
                            properties_folderSize= context.getString(R.string.properties_Size) + Formatter.formatFileSize(context, Long.parseLong(Utils.allFilesSizeInFolder(context, Uri.parse(positionPath))));
                        } else {
                            properties_folderPath = context.getString(R.string.properties_Path) + positionPath;
                            properties_folderSize= context.getString(R.string.properties_Size) + Formatter.formatFileSize(context, Long.parseLong(Utils.allFilesSizeInFolder(positionPath)));
                        }
                        // The modification time comes from DocumentFile for URI entries and from
                        // File otherwise, and is divided by 1000 to get seconds.
                        properties_folderDate=context.getString(R.string.properties_Date)+ Utils.getDate((positionPath.startsWith(Utils.ANDROID_DATA_ROOT_PATH_URI) ? DocumentFile.fromSingleUri(context, Uri.parse(positionPath)).lastModified() : new File(positionPath).lastModified())/1000);
                        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
                        materialAlertDialogBuilder.setTitle(R.string.bottom_sheet_properties);
                        materialAlertDialogBuilder.setMessage(properties_folderPath+"\n\n"+properties_folderSize+"\n\n"+properties_folderDate+"\n\n");
                        materialAlertDialogBuilder.setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        materialAlertDialogBuilder.show();
                        bottomSheetDialog.dismiss();
                    }
                });
                bottomSheetDialog.setContentView(sheetView);
                // design_bottom_sheet is the container that BottomSheetDialog puts the content in;
                // expanding its behavior in landscape shows all actions at once, since the sheet
                // would otherwise open only partly.
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetDialog.show();
                // Returning true consumes the long-press, so the row's click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return folderPath.size();
    }

    /**
     * The update is copied into a new list, so later changes to the argument do not reach the
     * adapter, and the caller's original list is no longer the one that shrinks.
     */
    public void updateVideoFolder(ArrayList<String> videoFoldersUpdate){
        folderPath =new ArrayList<>();
        folderPath.addAll(videoFoldersUpdate);
        notifyDataSetChanged();
    }

    /**
     * Inner, not static, so it can read context and folder_icon_color. The grid branch leaves
     * folder_path and folder_date_textview null, which is why the bind code writes them only for
     * the list layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView all_files_number_cardview;
        CardView folder_date_cardview;
        TextView folderName;
        TextView folder_path;
        TextView noOfFiles;
        ImageView folder_icon;
        CardView folder_info_cardview;

        TextView all_files_size;
        TextView folder_date_textview;

        public ViewHolder(View itemView, int folderListViewType) {
            super(itemView);
            if(folderListViewType==0) {
                folderName = itemView.findViewById(R.id.folderName);
                folder_path = itemView.findViewById(R.id.folderPath);
                noOfFiles = itemView.findViewById(R.id.noOfFiles);
                folder_icon = itemView.findViewById(R.id.folder_icon);
                folder_info_cardview = itemView.findViewById(R.id.folder_info_cardview);
                all_files_size = itemView.findViewById(R.id.all_files_size_textview);
                folder_date_textview = itemView.findViewById(R.id.folder_date_textview);
            }
            else if(folderListViewType==1) {
                folderName = itemView.findViewById(R.id.folderName);
                noOfFiles = itemView.findViewById(R.id.noOfFiles);
                folder_icon = itemView.findViewById(R.id.folder_icon);
                folder_info_cardview = itemView.findViewById(R.id.folder_info_cardview);
                all_files_size = itemView.findViewById(R.id.all_files_size_textview);
            }

            // The card background uses the Material elevation-1 surface color, which is resolved
            // from the context's theme.
            folder_info_cardview.setCardBackgroundColor(SurfaceColors.SURFACE_1.getColor(context));

            // SRC_IN replaces the icon's own colors with the tint and keeps its alpha shape.
            folder_icon.setColorFilter(folder_icon_color, PorterDuff.Mode.SRC_IN);
        }
    }
}
