/*
 * Lists saved network sources and lets the user add new ones or play a stream by address. Saved
 * entries come from Prefs. setLayout builds a fresh adapter over a given list and attaches it to
 * the RecyclerView with a vertical linear layout. The toolbar's add item opens a chooser of three
 * protocols, each leading to addNetworkItemDialog, whose OK button appends the new entry to the
 * stored list, saves it and reloads the view. The play item asks for an address and launches
 * VideoPlayerActivity with it as the intent data.
 */
package com.example.videoplayer.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.R;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.VideoPlayerActivity;
import com.example.videoplayer.adapters.NetworkItemAdapter;
import com.example.videoplayer.models.NetworkItems;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;

public class NetworkFragment extends Fragment {

    public RecyclerView recyclerView;
    /**
     * Every setLayout call replaces it.
     */
    NetworkItemAdapter networkItemAdapter;
    public Prefs mPrefs;
    boolean offsetSavedState = false;
    ArrayList<NetworkItems> networkItemsArrayList = new ArrayList<>();
    private Toolbar toolbar;

    /**
     * Requires API 23 because Context.getColor(int), used below, was added at that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.network_layout, container, false);
        mPrefs = new Prefs(getContext());
        recyclerView = view.findViewById(R.id.network_recyclerview);

        // Attaches a fast-scroll thumb in Material Design 2 style to the list.
        FastScrollerBuilder builder = new FastScrollerBuilder(recyclerView);
        builder.useMd2Style().build();

        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        mPrefs.updateNetworkStatusColor(getContext().getColor(R.color.background_color));


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                recyclerView.computeVerticalScrollOffset();
            }
        });
        // recyclerView must already be assigned here, since setLayout uses it directly.
        setLayout(mPrefs.getNetworkItem());
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
        return view;
    }


    /**
     * Rebuilds the list view from scratch: a new adapter wraps the passed list as given, and a new
     * layout manager is set on each call. It must run only after onCreateView has assigned
     * recyclerView, or it throws NullPointerException.
     */
    public void setLayout(ArrayList<NetworkItems> networkItemsArrayList) {
        // Prefs is recreated from the activity here, replacing the instance made in onCreateView.
        mPrefs = new Prefs(getActivity());
        networkItemAdapter = new NetworkItemAdapter(networkItemsArrayList, getActivity());
        recyclerView.setAdapter(networkItemAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        if (networkItemAdapter != null) {
            networkItemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.network_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only these two menu ids are handled; any other item goes straight to the base
        // implementation.
        switch (item.getItemId()) {
            case R.id.network_add:
                // Inflated with no parent because the dialog supplies the container for the view.
                View customLayout1 = LayoutInflater.from(getActivity()).inflate(R.layout.network_item_select_dialog, null);
                AlertDialog alertDialog = new MaterialAlertDialogBuilder(getActivity())
                        .setView(customLayout1)
                        .setTitle(R.string.globle_server).create();
                alertDialog.show();

                // The buttons are looked up through the inflated view, which already holds them,
                // so showing the dialog first does not affect the lookups.
                MaterialButton webdav = customLayout1.findViewById(R.id.webdav_button);
                MaterialButton smb = customLayout1.findViewById(R.id.smb_button);
                MaterialButton ftp = customLayout1.findViewById(R.id.ftp_button);

                // Each protocol button first closes this chooser, then opens the entry form. The
                // protocol's string becomes both the form's title and the type stored in the
                // entry.
                webdav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        addNetworkItemDialog(getString(R.string.globle_webdav));
                    }
                });
                smb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        addNetworkItemDialog(getString(R.string.globle_smb));
                    }
                });
                ftp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        addNetworkItemDialog(getString(R.string.globle_ftp));
                    }
                });
                break;
            // This is the last case, so it needs no break; control reaches the return below.
            case R.id.network_play:
                View customLayout = LayoutInflater.from(getActivity()).inflate(R.layout.material_input_dialog, null);
                TextInputEditText dialog_tv = customLayout.findViewById(R.id.edit_manually_input);
                dialog_tv.setHint(R.string.network_tv_hint);
                new MaterialAlertDialogBuilder(getActivity())
                        .setView(customLayout)
                        .setTitle(R.string.globle_network_video)
                        .setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The entered text is parsed without validation. An empty field
                                // yields an empty Uri, which is still sent to the player.
                                Uri link = Uri.parse("" + dialog_tv.getText().toString());
                                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(link);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create().show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the form for one network entry of the given type and, on OK, saves it and refreshes
     * the list. FTYPE picks which extra fields and presets appear and is stored as the entry's
     * type.
     */
    void addNetworkItemDialog(String FTYPE) {
        View customLayout = LayoutInflater.from(getActivity()).inflate(R.layout.network_item_add_dialog, null);

        TextInputEditText alias = customLayout.findViewById(R.id.input_alias);
        TextInputEditText url = customLayout.findViewById(R.id.input_url);
        TextInputEditText username = customLayout.findViewById(R.id.input_username);
        TextInputEditText password = customLayout.findViewById(R.id.input_password);
        TextInputEditText port = customLayout.findViewById(R.id.input_port);
        TextInputEditText share = customLayout.findViewById(R.id.input_share);
        TextInputEditText domain = customLayout.findViewById(R.id.input_domain);

        // The hints and preset ports apply only when FTYPE equals these literals exactly. Any
        // other string leaves the layout's defaults unchanged.
        if (FTYPE.equals("WebDAV")) {
            url.setHint("http://192.168.xxx:5244/dav");
        }
        // SMB also needs port, share and domain, so their containers are made visible, and the
        // port is prefilled with 445, the standard SMB port.
        if (FTYPE.equals("SMB")) {
            url.setHint("192.168.xxx");
            port.setText("445");
            TextInputLayout portContainer = customLayout.findViewById(R.id.input_port_container);
            TextInputLayout shareContainer = customLayout.findViewById(R.id.input_share_container);
            TextInputLayout domainContainer = customLayout.findViewById(R.id.input_domain_container);
            domainContainer.setVisibility(View.VISIBLE);
            portContainer.setVisibility(View.VISIBLE);
            shareContainer.setVisibility(View.VISIBLE);
        }
        // FTP shows only the extra port field, prefilled with 21, the standard FTP port.
        if (FTYPE.equals("FTP")) {
            url.setHint("192.168.xxx");
            port.setText("21");
            TextInputLayout portContainer = customLayout.findViewById(R.id.input_port_container);
            portContainer.setVisibility(View.VISIBLE);
        }

        new MaterialAlertDialogBuilder(getActivity())
                .setView(customLayout)
                .setTitle(FTYPE)
                .setCancelable(false)
                .setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Every field is read, including those not shown for this type, which are
                        // stored with whatever text they hold.
                        NetworkItems networkItems = new NetworkItems(alias.getText().toString(), url.getText().toString(), username.getText().toString(), password.getText().toString(), FTYPE, port.getText().toString(), share.getText().toString(), domain.getText().toString());
                        // The stored list is read, appended to and written back, in that order.
                        // Nothing checks for duplicates, so the same entry can be saved twice.
                        ArrayList<NetworkItems> NetworkItemsList = mPrefs.getNetworkItem();
                        NetworkItemsList.add(networkItems);
                        mPrefs.updateNetworkItem(NetworkItemsList);
                        // A fresh Prefs is created and the list is read again from storage, so the
                        // view shows what was saved rather than the list held in memory.
                        mPrefs = new Prefs(getActivity());
                        setLayout(mPrefs.getNetworkItem());
                    }
                })
                .setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();


    }

}
