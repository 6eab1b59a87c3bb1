/*
 * Hosts the settings screen: the activity applies the stored theme color and light or dark
 * system-bar styling, then places one preference fragment in its frame layout on first creation.
 * The fragment inflates its preferences from XML and gives most entries a click handler that opens
 * a dialog or starts an intent. Changes are written back through a Prefs instance the fragment
 * builds for itself. The update check fetches version text on a one-off background thread and
 * posts its dialog to the main looper. A new theme color only takes effect after relaunchApp
 * restarts the task and ends the process.
 */
package com.example.videoplayer.activities;

import android.content.ComponentName;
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
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.jfenn.colorpickerdialog.dialogs.ColorPickerDialog;
import me.jfenn.colorpickerdialog.interfaces.OnColorPickedListener;

public class SettingsActivity extends AppCompatActivity {
    private static final int REQUEST_SETTINGS =100 ;
    View snackBarView;
    private MaterialToolbar toolbar;
    private AppBarLayout appBarLayout;
    /**
     * Built in onCreate before the layout is inflated, so the stored custom color can be applied
     * as the theme first.
     */
    Prefs mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = new Prefs(SettingsActivity.this);
        // The theme must be set before setContentView, otherwise the views already inflated would
        // keep the default colors.
        mPrefs.setAppTheme(mPrefs.customColorSettings);
        setContentView(R.layout.activity_settings);

        // Night mode follows Utils.isInDarkMode. In light mode the status and navigation bars get
        // dark icons through the light system-UI flags, which only take effect when the window
        // draws the system bar backgrounds.
        if(Utils.isInDarkMode(this)){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        appBarLayout = findViewById(R.id.app_bar_layout_settings);
        toolbar = findViewById(R.id.toolbar_settings);
        snackBarView = findViewById(R.id.snackBar_layout_settings);
        getWindow().setNavigationBarColor(getColor(R.color.background_color));
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon closes only this activity, returning to whatever started
        // it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (findViewById(R.id.settings_frameLayout) != null) {
            /**
             * 从保存的状态恢复时 Fragment 已存在，无需重复添加
             */
            if (savedInstanceState != null) {
                return;
            }
            // Using replace instead of add keeps exactly one fragment in the container, even if
            // one is already there.
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_frameLayout,new SettingsFragment()).commit();
        }

    }

    /**
     * Static so the framework can recreate it with its no-argument constructor after a
     * configuration change.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * A separate Prefs instance from the activity's own, created in onCreatePreferences; all
         * listeners below read and write through it.
         */
        Prefs mPrefs;
        /**
         * Last path chosen in the font picker. It keeps its previous value if a selection delivers
         * no paths.
         */
        String customFontPath;
        DialogProperties dialogProperties;
        /**
         * Built once in initView and reused on every press of the Custom button.
         */
        FilePickerDialog filePickerDialog;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A null intent, a cancelled result or any other request code leaves the folder list
            // unchanged.
            if (data != null && (requestCode == 1234) && (resultCode == RESULT_OK)) {
                Uri treeUri = data.getData();
                DocumentFile df = DocumentFile.fromTreeUri(getContext(), treeUri);
                if (Utils.getRealPathFromURI(getContext(), df.getUri()) == null) {
                    Toast.makeText(getContext(), R.string.globle_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The list is changed in place and then passed whole to updateCustomFolder for
                // saving. Duplicates are not filtered here, so picking the same folder twice adds
                // it twice.
                mPrefs.customFolder.add(Utils.getRealPathFromURI(getContext(), df.getUri()));
                mPrefs.updateCustomFolder(mPrefs.customFolder);
            }
        }


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            mPrefs = new Prefs(getContext());
            mPrefs.setAppTheme(mPrefs.customColorSettings);
            // The preferences must be inflated before any findPreference call below; a key missing
            // from the XML would give null and fail when its listener is attached.
            setPreferencesFromResource(R.xml.settings, rootKey);
            // Must run before the subtitle listener is used, because the Custom button calls
            // show() on the picker built here.
            initView();
            Preference customSubtitleButton = findPreference("subtitleButton");
            Preference TermsofUseInSettings = findPreference("TermsofUseInSettings");
            Preference PrivacyPolicyInSettings = findPreference("PrivacyPolicyInSettings");
            Preference blueToothKeyboard = findPreference("blueToothKeyboard");
            Preference customColorSettings = findPreference("customColorSettings");
            Preference externalSDcard = findPreference("externalSDcard");
            Preference checkUpdateInSettings = findPreference("checkUpdateInSettings");
            Preference aboutAuthorSettings = findPreference("aboutAuthorSettings");

            findPreference("darkmodeSettings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Switches mode based on the current configuration, not on a stored flag. A
                    // configuration reporting night-no switches to MODE_NIGHT_YES. Night-yes or
                    // undefined switches to MODE_NIGHT_NO. AppCompat then recreates started
                    // activities, so this screen is rebuilt.
                    if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }
                    return true;
                }
            });

            aboutAuthorSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Tries the app-store client's deep link to the profile first. If starting it
                    // throws, for example because the client is not installed, the same profile is
                    // opened in a browser.
                    try {
                    Intent intent = new Intent();
                    intent.setClassName("com.coolapk.market", "com.coolapk.market.view.AppLinkActivity");
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("coolmarket://u/1234567"));
                    startActivity(intent);
                    }
                    catch (Exception e){
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.coolapk.com/u/1234567"));
                        startActivity(intent);
                    }
                    return true;
                }
            });

            try {
                // The title gets the installed versionName appended, e.g. a versionName of 1.2.0
                // gives the check-update label followed by "  :  1.2.0".
                checkUpdateInSettings.setTitle(getContext().getString(R.string.globle_check_update)+"  :  " + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // Querying the app's own package cannot normally fail, so the checked exception is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }

            checkUpdateInSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A new single-thread executor is made on each click. shutdown() below still
                    // lets the queued task finish, then ends the thread, so no executor outlives
                    // the check.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    //创建Handler关联主线程
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Captured on the main thread because the fragment may be detached by the time
                    // the worker runs, and getContext() would then return null.
                    Context context = getContext();
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Blocking network call, kept off the main thread. The response goes
                            // through Utils.versionParser, and the result is split on single
                            // spaces in the layout the comment below describes.
                            String info = Utils.doGetVersion("https://myplayer.example/version.html");
                            info = Utils.versionParser(info);
                            Log.e("2345", info);
                            String[] content = info.split(" ");
                            /**
                             * info使用 空格 作为分隔符，每一部分 第一部分是服务端版本名，中间是更新日志，每条日志使用换行符结尾，最后一部分是网页下载链接
                             */
                            String init_version = content[0];
                            String now_version = null;
                            try {
                                // The installed versionName is read again here because this runs
                                // on the worker, outside the title code above.
                                now_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                Log.e("2345", now_version);
                            } catch (PackageManager.NameNotFoundException e) {
                                throw new RuntimeException(e);
                            }
                            // Created on the worker but only shown inside a runnable posted to the
                            // main looper.
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                            // Utils.isNewerVersion chooses between the update dialog and the
                            // up-to-date message; the comparison rules are in Utils.
                            if (Utils.isNewerVersion(init_version, now_version)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The post can run after the user has left the screen.
                                        // isAdded() stops getActivity() and startActivity from
                                        // being used on a detached fragment.
                                        if (!isAdded()) return;
                                        String log = "";
                                        // Every entry between the first (version) and the last
                                        // (link) becomes one changelog line. For example,
                                        // {"2.0","FixA","FixB","L"} gives "FixA\nFixB\n". With two
                                        // or fewer entries the loop never runs and the message is
                                        // empty.
                                        for (int i = 1; i < content.length - 1; i++) {
                                            log += content[i] + "\n";
                                        }
                                        new MaterialAlertDialogBuilder(getActivity()).setTitle(init_version).setMessage(log).setPositiveButton(R.string.globle_update, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int i) {
                                                try {
                                                    Intent intent = new Intent();
                                                    intent.setClassName("com.coolapk.market", "com.coolapk.market.view.AppLinkActivity");
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    // The positive button opens the app's page in the
                                                    // app-store client. If the client cannot be started,
                                                    // only a toast is shown.
                                                    intent.setData(Uri.parse("coolmarket://apk/YOUR_APP_ID"));
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                    Toast.makeText(getActivity(), R.string.update_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }).setNegativeButton(R.string.globle_web_update, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int i) {
                                                try {
                                                    // The negative button opens the last split entry,
                                                    // the web download link, in any app that handles
                                                    // ACTION_VIEW.
                                                    String url = content[content.length-1];
                                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(url));
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                    Toast.makeText(getActivity(), R.string.globle_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }).setNeutralButton(R.string.globle_cancle, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancelling stores the current epoch milliseconds
                                                // in Prefs as the time the update was declined.
                                                mPrefs.updateCancelUpdateTimes(System.currentTimeMillis());
                                            }
                                        }).create().show();
                                    }
                                });
                            } else {
                                // When no newer version is reported, the title shows the installed
                                // version.
                                builder.setTitle(now_version);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isAdded()) return;
                                        // An empty first entry is treated as a failed check and
                                        // shows the failure text instead of "no new version".
                                        builder.setMessage(init_version.isEmpty() ? R.string.globle_failed : R.string.globle_no_new_version);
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
                    // Called right after submitting the task; it does not cancel the check already
                    // in progress.
                    executorService.shutdown();
                    return true;
                }
            });
            externalSDcard.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Candidate volumes come from the parent of the primary external storage
                    // directory. Every child except the self and emulated entries is listed as an
                    // external device.
                    File currentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                    File rootPath = currentFile.getParentFile();
                    ArrayList<String> externalDeviceList = new ArrayList<>();
                    ArrayList<String> externalNameList = new ArrayList<>();
                    File[] fileList = rootPath.listFiles();
                    // listFiles returns null when the directory cannot be read; the scan then adds
                    // nothing.
                    if (fileList != null) {
                        for (File file : fileList) {
                            if (!file.getAbsolutePath().equals("/storage/self") && !file.getAbsolutePath().equals("/storage/emulated"))
                                externalDeviceList.add(file.getAbsolutePath());
                        }
                    }
                    // The TF path from Utils is added only if the scan did not already list it.
                    // Its last path segment is recorded so the U path check below can compare
                    // names.
                    if (Utils.getTfStoragePath(getContext()) != null && !externalDeviceList.contains(Utils.getTfStoragePath(getContext()))) {
                        String tfPath = Utils.getTfStoragePath(getContext());
                        externalDeviceList.add(tfPath);
                        externalNameList.add(tfPath.substring(tfPath.lastIndexOf('/') + 1));
                    }
                    if (Utils.getUPath(getContext()) != null && !externalDeviceList.contains(Utils.getUPath(getContext()))) {
                        String UPath = Utils.getUPath(getContext());
                        // A U path is skipped if its last segment matches the TF path's. For
                        // example, a TF path ending in /ABCD and a U path ending in /ABCD would
                        // show only the TF entry.
                        if (!externalNameList.contains(UPath.substring(UPath.lastIndexOf('/') + 1))) {
                            externalDeviceList.add(UPath);
                            externalNameList.add(UPath.substring(UPath.lastIndexOf('/') + 1));
                        }
                    }
                    View externalView = getLayoutInflater().inflate(R.layout.external_devices, null);
                    TextView externalTextView = externalView.findViewById(R.id.external_devices_textview);
                    // An empty list shows the no-device text. Otherwise the paths are listed one
                    // per line between the first explanatory string and the other two.
                    if (externalDeviceList.size() == 0) {
                        externalTextView.setText(R.string.main_no_External_device_text);
                    } else {
                        // Starts with two newlines to leave a blank line between the first text
                        // and the path list.
                        String externalString = "\n\n";
                        for (int i = 0; i < externalDeviceList.size(); i++) {
                            externalString += externalDeviceList.get(i);
                            externalString += "\n";
                        }
                        externalTextView.setText(getResources().getString(R.string.main_External_device_text1) + externalString + "\n" + getResources().getString(R.string.main_External_device_text2) + "\n\n" + getResources().getString(R.string.main_External_device_text3));
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(R.string.main_External_device);
                    builder.setView(externalView);
                    builder.setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                    return true;
                }
            });
            customColorSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the color picker at the stored color. clearPickers is called first and
                    // then the thirteen color resources are given as presets.
                    new ColorPickerDialog().withColor(mPrefs.customColorSettings)
                            .clearPickers().withPresets(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.color_custom_Blue), getResources().getColor(R.color.color_custom_Teal), getResources().getColor(R.color.color_custom_Green), getResources().getColor(R.color.color_custom_purple), getResources().getColor(R.color.color_custom_Yellow), getResources().getColor(R.color.color_custom_Red), getResources().getColor(R.color.color_custom_Pink), getResources().getColor(R.color.color_custom_deep_orange), getResources().getColor(R.color.color_custom_indigo), getResources().getColor(R.color.color_custom_Lime), getResources().getColor(R.color.color_custom_Brown), getResources().getColor(R.color.color_custom_Grey))
                            .withListener(new OnColorPickedListener<ColorPickerDialog>() {
                                @Override
                                public void onColorPicked(ColorPickerDialog dialog, int color) {
                                    // The color is saved at once, but the theme is only applied in
                                    // onCreate, so the snackbar offers a relaunch.
                                    mPrefs.updateCustomColor(color);
                                    final Snackbar snackbar = Snackbar.make(getView(), R.string.settings_relaunch_to_take_effect, Snackbar.LENGTH_LONG);
                                    // Replaces the LENGTH_LONG duration with 3000 ms. The higher
                                    // max-lines setting keeps a long translated message from being
                                    // cut off.
                                    snackbar.setDuration(3000);
                                    snackbar.setTextMaxLines(10);
                                    // Colors are set against the current night mode so the bar
                                    // stands out: white with black text at night, black with white
                                    // text otherwise.
                                    if ((getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                                        snackbar.setBackgroundTint(Color.WHITE);
                                        snackbar.setActionTextColor(Color.BLACK);
                                        snackbar.setTextColor(Color.BLACK);
                                    }
                                    else{
                                        snackbar.setBackgroundTint(Color.BLACK);
                                        snackbar.setActionTextColor(Color.WHITE);
                                        snackbar.setTextColor(Color.WHITE);
                                    }
                                    snackbar.setAction(R.string.globle_relaunch, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Restarts the whole app so every screen is rebuilt
                                            // with the new theme color.
                                            relaunchApp(getContext());
                                            snackbar.dismiss();
                                        }
                                    });
                                    snackbar.show();
                                }
                            }).show(getFragmentManager(), "colorPicker");
                   return true;
                }
            });
            /**
             * 设置自定义字体按钮
             */
            String[] name = {"Default", "consolas", "lato", "courier"};
            if (mPrefs.subtitleFont != -1)
                customSubtitleButton.setSummary(name[mPrefs.subtitleFont]);
            else
                customSubtitleButton.setSummary(mPrefs.customSubtitleFont);
            customSubtitleButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reloads from storage so the checked item in the dialog matches the latest
                    // saved font index.
                    mPrefs.loadUserPreferences();
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getContext());
                    alertDialog.setTitle(R.string.subtitle_Choose_font);
                    alertDialog.setPositiveButton(R.string.globle_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.create().dismiss();
                        }
                    });
                    alertDialog.setNegativeButton(R.string.subtitle_Custom, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(getContext(), R.string.subtitle_ttf_supported, Toast.LENGTH_SHORT).show();
                            // The listener is set on the shared picker after show(), and it
                            // replaces any listener from an earlier press.
                            filePickerDialog.show();
                            filePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
                                @Override
                                public void onSelectedFilePaths(String[] files) {
                                    // In single mode only one path is expected; the loop keeps the
                                    // last one. An empty array leaves customFontPath unchanged,
                                    // and that value is saved.
                                    for (String path : files) {
                                        File file = new File(path);
                                        customFontPath = file.getAbsolutePath();
                                    }
                                    mPrefs.updateCustomSubtitleFont(customFontPath);
                                    customSubtitleButton.setSummary(customFontPath);
                                    // -1 switches the selection to the custom file, matching how
                                    // the summary is chosen above.
                                    mPrefs.updateSubtitleFont(-1);
                                }
                            });
                        }
                    });
                    // The stored index is checked; -1 leaves no item checked. Tapping an item
                    // saves it at once without waiting for OK.
                    alertDialog.setSingleChoiceItems(name, mPrefs.subtitleFont, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            customSubtitleButton.setSummary(name[which]);
                            mPrefs.updateSubtitleFont(which);
                        }
                    });
                    alertDialog.create().show();
                    return true;
                }
            });
            TermsofUseInSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The terms of use open as a web page in an external viewer.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://myplayer.example/user-agreement.html"));
                    startActivity(intent);
                    return true;
                }
            });
            PrivacyPolicyInSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The privacy policy is shown in an in-app activity rather than a browser.
                    Intent intent = new Intent(getContext(), PrivacyPolicyActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            blueToothKeyboard.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Shows information only; nothing is changed or saved.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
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
         * Configures the shared font picker: single selection, files only, limited to the .ttf
         * extension, starting at a fixed root path. The properties are attached to the dialog
         * here, once per fragment creation.
         */
        private void initView() {
            dialogProperties = new DialogProperties();
            filePickerDialog = new FilePickerDialog(getContext());
            filePickerDialog.setTitle(getContext().getString(R.string.subtitle_select_ttf_file));
            filePickerDialog.setPositiveBtnName(getContext().getString(R.string.globle_ok));
            filePickerDialog.setNegativeBtnName(getContext().getString(R.string.globle_cancle));
            dialogProperties.selection_mode = DialogConfigs.SINGLE_MODE;
            dialogProperties.selection_type = DialogConfigs.FILE_SELECT;
            dialogProperties.extensions = new String[]{".ttf"};
            // A fixed path for the primary user's emulated storage; the picker cannot browse above
            // this root.
            dialogProperties.root = new File("/storage/emulated/0");
            filePickerDialog.setProperties(dialogProperties);
        }
    }

    /**
     * Restarts the app from its launcher activity. makeRestartActivityTask builds an intent with
     * the new-task and clear-task flags set, so the old task is cleared and that component becomes
     * the root of a fresh one. The process is then ended, so onCreate reads the saved theme again.
     */
    public static void relaunchApp(Context context){
        // Uses the application context so the restart does not depend on the caller's activity.
        // Starting from it is allowed because the restart intent carries the new-task flag.
        final Context appContext = context.getApplicationContext();
        Intent mIntent = appContext.getPackageManager()
                .getLaunchIntentForPackage(appContext.getPackageName());
        ComponentName componentName = mIntent.getComponent();
        Intent intent = Intent.makeRestartActivityTask(componentName);
        appContext.startActivity(intent);
        // Ends the process right after the start request, so no in-memory state carries over to
        // the relaunched app.
        Runtime.getRuntime().exit(0);
    }
}
