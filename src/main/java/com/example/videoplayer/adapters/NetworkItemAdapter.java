/*
 * Lists saved network server entries of type WebDAV, SMB or FTP and opens the tapped one in
 * NetworkFilesActivity, passing its connection details as intent extras. Each row also has a menu
 * button that opens a bottom sheet with edit and delete actions. Edit fills a form from the entry
 * and changes that same NetworkItems object in place, but only when some field differs. Delete
 * removes the entry by position. After either change the full list is written to Prefs and every
 * row is rebound. The constructor keeps the caller's list by reference, so that list reflects all
 * edits.
 */
package com.example.videoplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.R;
import com.example.videoplayer.activities.NetworkFilesActivity;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.models.NetworkItems;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import okhttp3.HttpUrl;

public class NetworkItemAdapter extends RecyclerView.Adapter<NetworkItemAdapter.ViewHolder> {
    /**
     * Same list object the caller passed in; edits and deletes mutate it directly, and it is what
     * updateNetworkItem saves.
     */
    private ArrayList<NetworkItems> networkItemList;
    /**
     * Must be an Activity, because the row click casts it to start NetworkFilesActivity for a
     * result.
     */
    private Context context;
    public Prefs mPrefs;

    public NetworkItemAdapter(ArrayList<NetworkItems> networkItems, Context context) {
        this.networkItemList = networkItems;
        this.context = context;
        mPrefs = new Prefs(context);
    }

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView alias;
        TextView url;
        LinearLayout menu_more;
        CardView server_name_cardview;
        TextView server_name;
        ImageView network_icon;

        public ViewHolder(View itemView) {
            super(itemView);
            alias = itemView.findViewById(R.id.item_alias);
            url = itemView.findViewById(R.id.item_address);
            menu_more = itemView.findViewById(R.id.more_container);
            server_name_cardview = itemView.findViewById(R.id.server_name_cardview);
            server_name = itemView.findViewById(R.id.server_name);
            network_icon = itemView.findViewById(R.id.network_icon);
        }
    }

    @NonNull
    @Override
    public NetworkItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.network_item, parent, false);
        return new NetworkItemAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Fetched once per bind and captured by all listeners below, so the edit dialog changes
        // this exact object.
        NetworkItems networkItem = networkItemList.get(position);
        // The type decides the icon, the extras sent on click and which form fields the edit
        // dialog reveals; the comparisons are exact and case-sensitive.
        String networkType = networkItem.getType();
        holder.alias.setText(networkItem.getAlias());
        holder.url.setText(networkItem.getUrl());
        holder.server_name_cardview.setCardBackgroundColor(SurfaceColors.SURFACE_1.getColor(context));
        // The raw type string is the label shown in the server_name card.
        holder.server_name.setText(networkType);
        // Only WebDAV and SMB have an icon; FTP and any other type clear it, as a recycled row
        // would otherwise keep the previous row's.
        if (networkType.equals("WebDAV")) {
            holder.network_icon.setImageResource(R.drawable.ic_webdav_icon);
        } else if (networkType.equals("SMB")) {
            holder.network_icon.setImageResource(R.drawable.ic_smb_icon);
        } else {
            holder.network_icon.setImageDrawable(null);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These extra keys must match what NetworkFilesActivity reads. URL, username and
                // password (and the alias, the toolbar's title) go for every type; port, share and
                // domain are added per type below.
                Intent intent = new Intent(context, NetworkFilesActivity.class);
                intent.putExtra("netProtocolType", networkType);
                intent.putExtra("network.item.url", networkItem.getUrl());
                intent.putExtra("network.item.username", networkItem.getUserName());
                intent.putExtra("network.item.password", networkItem.getPassword());
                intent.putExtra("network.item.alias", networkItem.getAlias());
                Bundle bundle = new Bundle();
                if (networkType.equals("WebDAV")) {
                    intent.putExtras(bundle);
                    // CLEAR_TOP: if NetworkFilesActivity is already in the task, the activities
                    // above it are finished instead of a second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    HttpUrl httpUrl = HttpUrl.parse(networkItem.getUrl());
                    // Launching with request code 111 sends NetworkFilesActivity's result back to
                    // the hosting activity's onActivityResult under that code.
                    if (httpUrl != null) {
                        ((Activity) context).startActivityForResult(intent, 111);
                    } else {
                        Toast.makeText(context, R.string.globle_invalid, Toast.LENGTH_SHORT).show();
                    }

                } else if (networkType.equals("SMB")) {
                    // SMB additionally passes port, share and domain, all as the stored strings.
                    intent.putExtra("network.item.port", networkItem.getPort());
                    intent.putExtra("network.item.share", networkItem.getShare());
                    intent.putExtra("network.item.domain", networkItem.getDomain());
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((Activity) context).startActivityForResult(intent, 111);
                } else if (networkType.equals("FTP")) {
                    // FTP adds only the port; a type other than these three starts nothing.
                    intent.putExtra("network.item.port", networkItem.getPort());
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((Activity) context).startActivityForResult(intent, 111);
                }
            }
        });

        holder.menu_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new sheet and its listeners are built on every menu tap; nothing is kept
                // between taps.
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
                View sheetView = LayoutInflater.from(context).inflate(R.layout.network_item_bs_layout, view.findViewById(R.id.folders_bottom_sheet));

                sheetView.findViewById(R.id.folders_bs_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sheet is closed before the form dialog opens, so only one overlay is
                        // on screen.
                        bottomSheetDialog.dismiss();
                        // Inflated with no parent because it becomes the dialog's content view.
                        View dialogView = LayoutInflater.from(context).inflate(R.layout.network_item_add_dialog, null);
                        TextInputEditText alias = dialogView.findViewById(R.id.input_alias);
                        TextInputEditText url = dialogView.findViewById(R.id.input_url);
                        TextInputEditText username = dialogView.findViewById(R.id.input_username);
                        TextInputEditText password = dialogView.findViewById(R.id.input_password);
                        TextInputEditText port = dialogView.findViewById(R.id.input_port);
                        TextInputEditText share = dialogView.findViewById(R.id.input_share);
                        TextInputEditText domain = dialogView.findViewById(R.id.input_domain);

                        // Every field is prefilled whatever the type. Fields whose containers stay
                        // hidden still hold their stored values, so they compare equal and are
                        // saved back unchanged.
                        alias.setText(networkItem.getAlias());
                        url.setText(networkItem.getUrl());
                        username.setText(networkItem.getUserName());
                        password.setText(networkItem.getPassword());
                        port.setText(networkItem.getPort());
                        share.setText(networkItem.getShare());
                        domain.setText(networkItem.getDomain());

                        // WebDAV leaves the form's default container visibility as it is; SMB
                        // reveals port, share and domain, and FTP reveals only port.
                        if (networkItem.getType().equals("WebDAV")) {

                        } else if (networkItem.getType().equals("SMB")) {
                            TextInputLayout port_container = dialogView.findViewById(R.id.input_port_container);
                            TextInputLayout share_container = dialogView.findViewById(R.id.input_share_container);
                            TextInputLayout domain_container = dialogView.findViewById(R.id.input_domain_container);
                            domain_container.setVisibility(View.VISIBLE);
                            port_container.setVisibility(View.VISIBLE);
                            share_container.setVisibility(View.VISIBLE);
                        }

                        if (networkItem.getType().equals("FTP")) {
                            TextInputLayout port_container = dialogView.findViewById(R.id.input_port_container);
                            port_container.setVisibility(View.VISIBLE);
                        }
                        new MaterialAlertDialogBuilder(context)
                                .setView(dialogView)
                                .setTitle(R.string.globle_edit)
                                .setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Saves only when at least one of the seven fields differs
                                        // from the stored value; an unchanged form closes with no
                                        // toast and no write.
                                        if (!alias.getText().toString().equals(networkItem.getAlias()) ||
                                                !url.getText().toString().equals(networkItem.getUrl()) ||
                                                !username.getText().toString().equals(networkItem.getUserName()) ||
                                                !password.getText().toString().equals(networkItem.getPassword()) ||
                                                !port.getText().toString().equals(networkItem.getPort()) ||
                                                !share.getText().toString().equals(networkItem.getShare()) ||
                                                !domain.getText().toString().equals(networkItem.getDomain())
                                        ) {
                                            Toast.makeText(context, R.string.globle_edit_success, Toast.LENGTH_SHORT).show();
                                            // The setters change the object held in
                                            // networkItemList, so saving that list below persists
                                            // the edit without replacing the element.
                                            networkItem.setAlias(alias.getText().toString());
                                            networkItem.setUrl(url.getText().toString());
                                            networkItem.setUserName(username.getText().toString());
                                            networkItem.setPassword(password.getText().toString());
                                            networkItem.setPort(port.getText().toString());
                                            networkItem.setShare(share.getText().toString());
                                            networkItem.setDomain(domain.getText().toString());
                                            // Writes the whole list, not just this entry, then
                                            // rebinds every row to show the new text.
                                            mPrefs.updateNetworkItem(networkItemList);
                                            notifyDataSetChanged();

                                        }

                                    }
                                }).setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        dialogInterface.dismiss();
                                    }
                                }).create().show();

                    }
                });

                sheetView.findViewById(R.id.folders_bs_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As with edit, the sheet closes first, and the list changes only on the
                        // confirm button; cancel just dismisses.
                        bottomSheetDialog.dismiss();

                        new MaterialAlertDialogBuilder(context)
                                .setTitle(R.string.globle_Delete_title)
                                .setMessage(R.string.files_delete_confirmed)
                                .setPositiveButton(R.string.globle_Delete_posButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Uses the position this row was bound with;
                                        // notifyDataSetChanged then rebinds all rows so later
                                        // deletes use current positions.
                                        networkItemList.remove(position);
                                        mPrefs.updateNetworkItem(networkItemList);
                                        notifyDataSetChanged();
                                        // The toast appears after the list has already been saved.
                                        Toast.makeText(context, R.string.globle_deleted, Toast.LENGTH_SHORT).show();
                                    }
                                }).setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).create().show();
                    }
                });

                // The content must be set before design_bottom_sheet, the dialog's own container,
                // can be found and wrapped in its BottomSheetBehavior.
                bottomSheetDialog.setContentView(sheetView);
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

                // In landscape the sheet is forced fully expanded instead of opening at its peek
                // height.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                // Shown last, after the behavior state is set, so it opens directly in the chosen
                // state.
                bottomSheetDialog.show();
            }
        });
    }


    @Override
    public int getItemCount() {
        // Live size of the shared list, so it drops by one right after a confirmed delete.
        return networkItemList.size();
    }
}
