/*
 * Builds the settings screen from the settings XML resource and attaches click handlers to the
 * preferences it looks up. These handlers toggle night mode, pick a theme color, choose a subtitle
 * font (built-in or a .ttf file from storage), list storage volumes, check for a newer version,
 * and open pages or another app through intents. onCreatePreferences inflates the preferences and
 * prepares the file picker. onViewCreated then sets the toolbar, creates the shared Prefs object
 * that most handlers read and write, and wires the listeners, so mPrefs only exists once the view
 * does. The version check fetches on a one-shot background executor and posts its dialogs back to
 * the main looper.
 */
package com.example.videoplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.example.videoplayer.R;
import com.example.videoplayer.activities.Prefs;
import com.example.videoplayer.activities.Utils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.jfenn.colorpickerdialog.dialogs.ColorPickerDialog;
import me.jfenn.colorpickerdialog.interfaces.OnColorPickedListener;

public class SettingFragment extends PreferenceFragmentCompat {
    private AppBarLayout appBarLayout;
    private MaterialToolbar toolbar;
    private static final int REQUEST_SETTINGS = 100;
    View snackBarView;



    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Log.e("111","onCreatePreferences");
        setPreferencesFromResource(R.xml.settings, rootKey);
        initView();
    }

    /**
     * Creates a fresh DialogProperties and FilePickerDialog on each call, replacing the previous
     * ones. The picker allows a single selection of files only, filtered to the .ttf extension.
     * getContext() must be non-null, so this only works while the fragment is attached.
     */
    private void initView() {
        dialogProperties = new DialogProperties();
        filePickerDialog = new FilePickerDialog(getContext());
        filePickerDialog.setTitle(getContext().getString(R.string.subtitle_select_ttf_file));
        filePickerDialog.setPositiveBtnName(getContext().getString(R.string.globle_ok));
        filePickerDialog.setNegativeBtnName(getContext().getString(R.string.globle_cancle));
        // single selection, files only
        dialogProperties.selection_mode = DialogConfigs.SINGLE_MODE;
        dialogProperties.selection_type = DialogConfigs.FILE_SELECT;
        dialogProperties.extensions = new String[]{".ttf"};
        // Browsing starts at this fixed primary-storage path rather than one queried from
        // Environment.
        dialogProperties.root = new File("/storage/emulated/0");
        filePickerDialog.setProperties(dialogProperties);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appBarLayout= view.findViewById(R.id.app_bar_layout_settings);
        toolbar = view.findViewById(R.id.toolbar_settings);
        snackBarView=view.findViewById(R.id.snackBar_layout_settings);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        // mPrefs is created here, not in onCreatePreferences, and every listener below reads it;
        // the theme is reapplied with the stored custom color.
        mPrefs=new Prefs(getActivity());
        mPrefs.setAppTheme(mPrefs.customColorSettings);
        initView();

        // Each key must exist in R.xml.settings: findPreference returns null for an unknown key,
        // and the setOnPreferenceClickListener calls below would then throw NullPointerException.
        Preference customSubtitleButton = findPreference("subtitleButton");
        Preference termsOfUsePreference = findPreference("TermsofUseInSettings");
        Preference privacyPolicyPreference = findPreference("PrivacyPolicyInSettings");
        Preference outputBlueToothEventPreference = findPreference("blueToothKeyboard");
        Preference CustomColorPreference = findPreference("customColorSettings");
        Preference externalSdCardPreference = findPreference("externalSDcard");
        Preference checkUpdatePreference = findPreference("checkUpdateInSettings");
        Preference aboutAuthorPreference = findPreference("aboutAuthorSettings");

        findPreference("darkmodeSettings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference) {
                // The toggle goes by the current configuration, not a stored mode. A day
                // configuration switches the default to night, and any other value switches it to
                // day. setDefaultNightMode recreates started AppCompat activities, so the screen
                // redraws at once.
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                return true;
            }
        });

        aboutAuthorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference) {
                // First tries an explicit activity in another app's package with a custom-scheme
                // URI. If that app is missing, startActivity throws and the catch falls back to a
                // plain ACTION_VIEW web page.
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.coolapk.market", "com.coolapk.market.view.AppLinkActivity");
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse("coolmarket://u/0000000");
                    intent.setData(content_url);
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.coolapk.com/u/0000000"));
                    startActivity(intent);
                }
                return true;
            }
        });


        try {
            // The title appends the installed versionName to the label; for example, versionName
            // 2.1 gives "label  :  2.1". Looking up the app's own package should not fail, so
            // NameNotFoundException is rethrown unchecked.
            checkUpdatePreference.setTitle(getContext().getString(R.string.globle_check_update)+"  :  "+getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        checkUpdatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference) {
                // Each click makes a new single-thread executor for the blocking network fetch.
                // shutdown() right after execute lets the queued task finish and then lets the
                // thread end. The main-looper Handler brings the dialog work back to the UI
                // thread. The context is captured now so the worker does not call getContext
                // later.
                ExecutorService singleThreadExecutor= Executors.newSingleThreadExecutor();
                Handler handler=new Handler(Looper.getMainLooper());
                Context context=getContext();
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The parsed reply is split on single spaces: token 0 is the new version,
                        // the middle tokens are change notes, and the last token is the download
                        // link. For "x a b y", newVersion is x, the notes are a and b on separate
                        // lines, and y is the web link. An empty result splits to one empty token,
                        // so newVersion is empty.
                        String result=Utils.versionParser(Utils.doGetVersion("https://update-host.example/version.html"));
                        Log.e("2345",result);
                        String content[]=result.split(" ");
                        String newVersion=content[0];
                        String OldVersion="";
                        try {
                            OldVersion=context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                            Log.e("2345",OldVersion);
                        } catch (PackageManager.NameNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                        // Used only in the no-update branch; its title is set here, and the rest
                        // is filled and shown on the main thread.
                        final MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(context);
                        // The update dialog is offered only when Utils.isNewerVersion reports
                        // newVersion ahead of the installed one; otherwise a "no new version" or
                        // failure dialog appears.
                        if (Utils.isNewerVersion(newVersion, OldVersion)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The fetch may finish after the user has left the screen;
                                    // isAdded() stops dialogs from being built on a detached
                                    // fragment, whose getActivity would be null.
                                    if (!isAdded()) return;
                                    String StringforDialog="";
                                    // Skips index 0 (the version) and the last index (the link);
                                    // with fewer than three tokens the message stays empty.
                                    for (int i=1;i<content.length-1;i++){
                                        StringforDialog= StringforDialog+content[i]+"\n";
                                    }
                                    new MaterialAlertDialogBuilder(getActivity())
                                            .setTitle(newVersion)
                                            .setMessage(StringforDialog)
                                            .setPositiveButton(R.string.globle_update, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Same explicit-activity attempt as the
                                                    // aboutAuthorSettings handler, but a failure here
                                                    // shows a toast instead of opening a web page.
                                                    try {
                                                        Intent intent = new Intent();
                                                        intent.setClassName("com.coolapk.market", "com.coolapk.market.view.AppLinkActivity");
                                                        intent.setAction(Intent.ACTION_VIEW);
                                                        Uri content_url = Uri.parse("coolmarket://apk/000000");
                                                        intent.setData(content_url);
                                                        startActivity(intent);
                                                    } catch (Exception e) {
                                                        Toast.makeText(getActivity(),R.string.update_failed, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.globle_web_update, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try{
                                                        // The last token is taken as the link; any parse or
                                                        // launch failure, including no app to handle it,
                                                        // ends in a toast.
                                                        String url=content[content.length-1];
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                        startActivity(intent);
                                                    }catch (Exception e){
                                                        Toast.makeText(getActivity(),R.string.globle_failed, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            })
                                            .setNeutralButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Cancelling stores the current time through
                                                    // updateCancelUpdateTimes; nothing in this class
                                                    // reads it back.
                                                    mPrefs.updateCancelUpdateTimes(System.currentTimeMillis());
                                                }
                                            }).create().show();;
                                }
                            });
                        }else {
                            builder.setTitle(OldVersion);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    // An empty newVersion means the fetch or parse produced
                                    // nothing, so the message reports failure instead of claiming
                                    // there is no newer version.
                                    builder.setMessage(newVersion.isEmpty() ? R.string.globle_failed : R.string.globle_no_new_version);
                                    builder.setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.setNegativeButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.create().show();
                                }
                            });

                        }

                    }
                });
                singleThreadExecutor.shutdown();

                return true;
            }
        });


        externalSdCardPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference) {
                // Lists the parent of the primary external storage directory and drops the self
                // link and the emulated directory, leaving other volume directories. listFiles
                // returns null when the directory cannot be read, which leaves the list empty.
                File fp = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                fp = new File(fp.getParent());
                List<String> list = new ArrayList<>();
                List<String> showNamelist = new ArrayList<>();
                File[] fs = fp.listFiles();
                if (fs != null) {
                    for (File f : fs) {
                        if (!f.getAbsolutePath().equals("/storage/self") && !f.getAbsolutePath().equals("/storage/emulated")) {
                            list.add(f.getAbsolutePath());
                        }
                    }
                }

                // Extra paths from Utils are appended only when non-null and not already listed.
                // showNamelist records the last path segment of each appended path; for example,
                // /mnt/card gives card.
                if (Utils.getTfStoragePath(getContext()) != null && !list.contains(Utils.getTfStoragePath(getContext()))) {
                    String TfStoragePath = Utils.getTfStoragePath(getContext());
                    list.add(TfStoragePath);
                    showNamelist.add(TfStoragePath.substring(TfStoragePath.lastIndexOf('/') + 1));
                }

                if (Utils.getUPath(getContext()) != null && !list.contains(Utils.getUPath(getContext()))) {
                    String UPath = Utils.getUPath(getContext());
                    //这里是为了防止U盘的名字和sd卡的名字相同
                    if (!showNamelist.contains(UPath.substring(UPath.lastIndexOf('/') + 1))) {
                        list.add(UPath);
                        showNamelist.add(UPath.substring(UPath.lastIndexOf('/') + 1));
                    }
                }

                // Inflated without a parent because the dialog takes ownership of the view.
                View view = getLayoutInflater().inflate(R.layout.external_devices, null);
                TextView external_devices_textView = view.findViewById(R.id.external_devices_textview);
                // With no paths the text says none were found; otherwise the paths go one per line
                // between two fixed text blocks.
                if (list.size() == 0) {
                    external_devices_textView.setText(R.string.main_no_External_device_text);
                }else {
                    String stringtext="\n\n";
                    for (int i=0;i<list.size();i++){
                        stringtext=stringtext+list.get(i);
                        stringtext=stringtext+"\n";
                    }
                    external_devices_textView.setText(getResources().getString(R.string.main_External_device_text1)+stringtext
                    +"\n"+getResources().getString(R.string.main_External_device_text2)+"\n\n"+getResources().getString(R.string.main_External_device_text3));
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                builder.setTitle(R.string.main_External_device);
                builder.setView(view);
                builder.setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
                return true;
            }
        });

        CustomColorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference) {
                // Opens at the stored custom color and offers thirteen preset colors from
                // resources; the result arrives in the listener below.
                new ColorPickerDialog()
                        .withColor(mPrefs.customColorSettings)
                        .clearPickers()
                        .withPresets(getResources().getColor(R.color.colorPrimary)
                                ,getResources().getColor(R.color.color_custom_Blue)
                                ,getResources().getColor(R.color.color_custom_Teal)
                                ,getResources().getColor(R.color.color_custom_Green)
                                ,getResources().getColor(R.color.color_custom_purple)
                                ,getResources().getColor(R.color.color_custom_Yellow)
                                ,getResources().getColor(R.color.color_custom_Red)
                                ,getResources().getColor(R.color.color_custom_Pink)
                                ,getResources().getColor(R.color.color_custom_deep_orange)
                                ,getResources().getColor(R.color.color_custom_indigo)
                                ,getResources().getColor(R.color.color_custom_Lime)
                                ,getResources().getColor(R.color.color_custom_Brown)
                                ,getResources().getColor(R.color.color_custom_Grey))
                        .withListener(new OnColorPickedListener<ColorPickerDialog>() {
                            @Override
                            public void onColorPicked(ColorPickerDialog dialog, int color) {
                                // The color is saved immediately but only takes effect after a
                                // restart, so the snackbar offers one. setDuration replaces
                                // LENGTH_LONG with 3000 ms. Its colors invert against the current
                                // night mode so it stays readable on either background.
                                mPrefs.updateCustomColor(color);
                                Snackbar snackbar=Snackbar.make(getView(), R.string.settings_relaunch_to_take_effect, Snackbar.LENGTH_LONG);
                                snackbar.setDuration(3000);
                                snackbar.setTextMaxLines(10);
                                if ((getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                                    snackbar.setBackgroundTint(Color.WHITE);
                                    snackbar.setActionTextColor(Color.BLACK);
                                    snackbar.setTextColor(Color.BLACK);
                                }else {
                                    snackbar.setBackgroundTint(Color.BLACK);
                                    snackbar.setActionTextColor(Color.WHITE);
                                    snackbar.setTextColor(Color.WHITE);
                                }

                                snackbar.setAction(R.string.globle_relaunch, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // relaunchApp ends the process, so nothing after it in
                                        // this handler needs to hold state.
                                        relaunchApp(getContext());
                                        snackbar.dismiss();

                                    }

                                });
                                snackbar.show();

                            }
                        })
                        .show(getFragmentManager(),"colorPicker");
                return true;
            }
        });

        // The summary indexes items by the stored subtitleFont, and -1 marks a custom font file
        // whose path is shown instead. The order of items must match the indices saved by the
        // choice list below.
        String[] items = {"Default", "consolas", "lato", "courier"};
        if (mPrefs.subtitleFont!=-1){
            customSubtitleButton.setSummary(items[mPrefs.subtitleFont]);
        }else {
            customSubtitleButton.setSummary(mPrefs.customSubtitleFont);
        }
        customSubtitleButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference) {
                // Prefs is reloaded first so the checked item matches the latest stored
                // subtitleFont; with -1 no item is checked.
                mPrefs.loadUserPreferences();
                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getContext());
                alertDialog.setTitle(R.string.subtitle_Choose_font);
                alertDialog.setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.create().dismiss();
                    }
                });
                // Opens the .ttf picker prepared in initView. The selection listener is attached
                // right after show(), before the user can pick anything.
                alertDialog.setNegativeButton(R.string.subtitle_Custom, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getContext(),R.string.subtitle_ttf_supported,Toast.LENGTH_SHORT).show();
                        filePickerDialog.show();
                        filePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
                            @Override
                            public void onSelectedFilePaths(String[] files) {
                                // In SINGLE_MODE the array holds one path, and the last one's
                                // absolute path is kept. Saving -1 as subtitleFont makes the
                                // summary logic above show this path.
                                for (String path : files) {
                                    File file = new File(path);
                                    customFontPath=file.getAbsolutePath();
                                }
                                mPrefs.updateCustomSubtitleFont(customFontPath);
                                customSubtitleButton.setSummary(customFontPath);
                                mPrefs.updateSubtitleFont(-1);
                            }
                        });


                    }
                });

                // Selecting an item saves its index and updates the summary at once, so the OK
                // button only closes the dialog.
                alertDialog.setSingleChoiceItems(items, mPrefs.subtitleFont, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        customSubtitleButton.setSummary(items[which]);
                        mPrefs.updateSubtitleFont(which);
                    }
                });
                alertDialog.create().show();
                return true;
            }
        });

        termsOfUsePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference) {
                // Opens the page with ACTION_VIEW in whatever app handles http links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://update-host.example/user-agreement.html"));
                startActivity(intent);
                return true;
            }
        });
        privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://update-host.example/privacy-policy.html"));
                startActivity(intent);
                return true;
            }
        });

        outputBlueToothEventPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference) {
                // An information dialog only; its OK button does nothing beyond closing.
                MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(getContext());
                builder.setTitle(R.string.outputBlueteethKeyboard);
                builder.setMessage(R.string.outputBlueteethKeyboardMessage);
                builder.setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
                return true;
            }
        });


    }
    /**
     * Set in onViewCreated; every listener assumes it is non-null by the time it fires.
     */
    Prefs mPrefs;
    DialogProperties dialogProperties;
    FilePickerDialog filePickerDialog;
    /**
     * Holds the last picked .ttf path, which is saved to Prefs as soon as it is picked.
     */
    String customFontPath;

    /**
     * Uses this package's launcher intent to start a fresh task at its main activity, then ends
     * the process with exit(0). The next start therefore reloads Prefs and the theme from storage.
     * The application context is used so the start does not depend on the caller's lifecycle.
     */
    public static void relaunchApp(Context c) {
        Context context = c.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(data == null){
            return;
        }
        switch (requestCode){
            case 1234:
                if (resultCode == Activity.RESULT_OK){
                    Uri treeUri = data.getData();
                    DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), treeUri);
                    if (Utils.getRealPathFromURI(getContext(),documentFile.getUri())==null){
                        Toast.makeText(getContext(),R.string.globle_failed,Toast.LENGTH_SHORT).show();
                    }else {
                        mPrefs.customFolder.add(Utils.getRealPathFromURI(getContext(),documentFile.getUri()));
                        mPrefs.updateCustomFolder(mPrefs.customFolder);
                    }
                }
                break;
        }
    }

}
