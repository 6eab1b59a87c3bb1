/*
 * Shows the bundled privacy_policy.html asset as styled text with tappable links, tinting the
 * status and navigation bars with the elevated surface color. The file is read line by line into
 * one string, rendered with Html.fromHtml, and the link movement method makes its anchors respond
 * to taps.
 */
package com.example.videoplayer.activities;

import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.videoplayer.R;
import com.google.android.material.elevation.SurfaceColors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PrivacyPolicyActivity extends AppCompatActivity {

    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = SurfaceColors.SURFACE_2.getColor(this);
            getWindow().setStatusBarColor(color);
            getWindow().setNavigationBarColor(color);
        }
        textView = findViewById(R.id.privacy);
        AssetManager assetManager = getAssets();
        String data = null;
        // On an IOException the stack trace is printed and data stays null.
        try {
            InputStream inputStream = assetManager.open("privacy_policy.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine drops line breaks, so each line gets its break back.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
            data = stringBuilder.toString();

            reader.close();
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // fromHtml without flags is the legacy form. The links respond to taps only because of the
        // movement method set next.
        textView.setText(Html.fromHtml(data));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
