/*
 * Shows a list of folder path strings, each row with a copy button that puts the path on the
 * clipboard and a delete button that asks for confirmation first. On a confirmed delete the entry
 * is removed from the list. The whole remaining list is then written back to one of three Prefs
 * lists, chosen by the viewType string, and every row is rebound. The list is the caller's own
 * object, so the caller sees each removal too.
 */
package com.example.videoplayer.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.R;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class CustomFolderAdapter extends RecyclerView.Adapter<CustomFolderAdapter.ViewHolder> {
    private ArrayList<String> mDataList;
    /**
     * Utils constant naming which stored folder list this adapter edits. It is unrelated to
     * RecyclerView's int view type, which onCreateViewHolder ignores.
     */
    private String viewType;
    private Context context;
    public Prefs mPrefs;



    public CustomFolderAdapter(ArrayList<String> mDataList, Context context,String viewType) {
        this.mDataList = mDataList;
        this.context = context;
        this.viewType = viewType;
        mPrefs = new Prefs(context);
    }

    @NonNull
    @Override
    public CustomFolderAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_folder_item, parent, false);
        return new CustomFolderAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomFolderAdapter.ViewHolder holder, int position) {
        holder.mTextView.setText(mDataList.get(position));
        holder.folderCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the plain path; the label only describes the clip and is not part of the
                // pasted text.
                ClipData clip = ClipData.newPlainText("label", mDataList.get(position));
                clipboard.setPrimaryClip(clip);
                // The toast shows the path, three spaces, then the localized copied message.
                Toast.makeText(context, mDataList.get(position)+"   "+context.getString(R.string.globle_copied), Toast.LENGTH_SHORT).show();

            }
        });

        holder.folderDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                builder.setTitle(R.string.globle_Delete_title);
                builder.setMessage(R.string.files_delete_confirmed);
                builder.setPositiveButton(R.string.globle_Delete_posButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes by the position this row was bound with; the
                        // notifyDataSetChanged below rebinds every row so the remaining rows
                        // capture their new positions.
                        mDataList.remove(position);
                        // Persists the whole shortened list. A viewType that matches none of the
                        // three constants leaves the removal in memory only.
                        if (viewType.equals(Utils.EXCLUDE_FOLDER)){
                            mPrefs.updateBlockedFolder(mDataList);
                        }else if(viewType.equals(Utils.INCLUDE_FOLDER)){
                            mPrefs.updateCustomFolder(mDataList);
                        }else if(viewType.equals(Utils.ANDROID_DATA_FOLDER)){
                            mPrefs.updateAndroid13Data(mDataList);
                        }
                        notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

            }
        });
    }

    @Override
    public int getItemCount() {
        try {
            return mDataList.size();
        }catch (Exception e){
            return 0;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextView;
        private ImageView folderCopy;
        private ImageView folderDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.custom_folder_item_id);
            folderCopy = itemView.findViewById(R.id.custom_folder_copy);
            folderDelete = itemView.findViewById(R.id.custom_folder_delete);
        }
    }


}
