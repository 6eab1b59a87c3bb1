/*
 * Shows the profile screen. It inflates the layout, installs its toolbar as the host's action bar,
 * and wires up two cards. The settings card opens SettingsActivity. The bug report card builds an
 * email send intent with a subject, a body and a log file attached from the app's private files
 * directory through FileProvider, then hands it to a chooser.
 */
package com.example.videoplayer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.example.videoplayer.R;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.SettingsActivity;
import com.example.videoplayer.activities.Utils;
import com.google.android.material.card.MaterialCardView;

import java.io.File;

public class MeFragment extends Fragment {

    public Prefs mPrefs;
    MaterialCardView bug_report;
    MaterialCardView settings;
    private Toolbar toolbar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.me_fragment_layout, container, false);
        mPrefs = new Prefs(getContext());
        // The cast below requires the host to be an AppCompatActivity, or it throws
        // ClassCastException.
        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        bug_report = view.findViewById(R.id.bug_report);
        settings = view.findViewById(R.id.settings);

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        bug_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.getDeviceInfo();
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email messages.
                intent.setType("message/rfc822");
                String[] recipients = { "support@mail.example" };
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                intent.putExtra(Intent.EXTRA_SUBJECT, "[BUG-report]");
                intent.putExtra(Intent.EXTRA_TEXT, "请附上必要的截图、录屏和视频网盘链接（优先阿里云）");
                // The log file is only referenced here, not created, so the attachment points at
                // whatever exists at that path in internal storage.
                File file = new File(getActivity().getFilesDir(), "MYPlayer_log.txt");
                // getUriForFile throws IllegalArgumentException if no provider with this authority
                // is declared or the file lies outside its configured paths. The content URI lets
                // the chosen mail app read a file it could not reach in private storage.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.myplayer.fileprovider", file));
                Toast.makeText(getContext(), getString(R.string.please_select_email_client), Toast.LENGTH_SHORT).show();
                // Wrapping the intent in createChooser makes the user pick an app each time
                // instead of using a default one.
                startActivity(Intent.createChooser(intent, getString(R.string.please_select_email_client)));
            }
        });
        return view;
    }
}
