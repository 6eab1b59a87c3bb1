package com.example.videoplayer.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.example.videoplayer.R;
import com.example.videoplayer.adapters.WebDAVFilesAdapter;
import com.example.videoplayer.fragments.NetworkFilesFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Opens one saved network location. It reads connection details from intent extras and hands a URL
 * and protocol type to NetworkFilesFragment.
 */
public class NetworkFilesActivity extends AppCompatActivity {
    public String url;
    boolean offsetSavedState = false;
    public String type;
    public String username;
    public String password;
    public String port;
    public String share = "";
    public String domain;

    WebDAVFilesAdapter webDAVFilesAdapter;
    public Prefs mPrefs;
    FloatingActionButton fabInFile;
    ExecutorService executor1 = Executors.newSingleThreadExecutor();
    Handler handler1 = new Handler(Looper.getMainLooper());
    public Sardine sardine = new OkHttpSardine();
    public String ftppath = "";
    FTPClient ftpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = new Prefs(this);
        mPrefs.setAppTheme(mPrefs.customColorSettings);
        setContentView(R.layout.network_files_layout);

        if(!Utils.isInDarkMode(this)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        // Set the navigation bar color
        int navigationBarColor = getColor(R.color.background_color);
        getWindow().setNavigationBarColor(navigationBarColor);
        // The intent must carry these extras. type must be non-null because equals is called on it
        // below.
        type = getIntent().getExtras().getString("netProtocolType");
        url = getIntent().getExtras().getString("network.item.url");
        username = getIntent().getExtras().getString("network.item.username");
        password = getIntent().getExtras().getString("network.item.password");



        if(type.equals("WebDAV")){
            // For WebDAV, url stays as given, and the credentials go to this activity's Sardine
            // client.
            sardine.setCredentials(username,password);
        }
        else if(type.equals("SMB")){
            port = getIntent().getExtras().getString("network.item.port");
            share = getIntent().getExtras().getString("network.item.share");
            domain = getIntent().getExtras().getString("network.item.domain");

            String base_url = "";
            base_url = base_url + "smb://";
            // domain, password, port and share must be non-null. Empty ones are left out, but
            // username is always written, even when empty. User name and password are escaped.
            if(domain.length() != 0){
                base_url = base_url + domain + ";";
            }


            base_url = base_url + escapeUserInfo(username);
            if(password.length() != 0){
                base_url = base_url + ":" + escapeUserInfo(password);
            }
            base_url = base_url + "@";
            base_url = base_url + url;
            if(port.length() != 0){
                base_url = base_url + ":" + port;
            }
            base_url = base_url + "/";
            if(share.length() != 0){
                base_url = base_url + share + "/";
            }
            // url now holds the full SMB URL, and that is what the fragment receives.
            url = base_url;
        }
        else if(type.equals("FTP")){
            // For FTP, only the port is read here, and url is passed on unchanged.
            port = getIntent().getExtras().getString("network.item.port");

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Logs in ahead of the fragment's listing; a failure is toasted by the listing.
                    try {
                        getFtpClient();
                    } catch (IOException e) {
                        Utils.exceptionLogStackTrace(e);
                    }
                }
            });
            executor.shutdown();
        }


        // Only url, type and the server's alias (the toolbar's title) go into the fragment
        // arguments. The credentials and port stay in this activity's public fields.
        Bundle args = new Bundle();
        args.putString("network.item.url", url);
        args.putString("netProtocolType", type);
        args.putString("network.file.toolbar.name", getIntent().getExtras().getString("network.item.alias"));

        // Create a NetworkFilesFragment and set the args
        NetworkFilesFragment networkFilesFragment = new NetworkFilesFragment();
        networkFilesFragment.setArguments(args);

        // Begin a transaction and replace the container with the fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, networkFilesFragment)
                .commit();


    }


    /**
     * The FTP client of the listings, logged in (passive, binary) on first use, on worker threads
     * only. ftppath is the folder the server starts in.
     */
    public synchronized FTPClient getFtpClient() throws IOException {
        if (ftpClient == null || !ftpClient.isConnected()) {
            ftpClient = new FTPClient();
            ftpClient.setDefaultTimeout(15000);
            ftpClient.connect(url, port.length() != 0 ? Integer.parseInt(port) : FTP.DEFAULT_PORT);
            if (!ftpClient.login(username, password)) {
                String reply = ftpClient.getReplyString().trim();
                ftpClient.disconnect();
                throw new IOException(reply);
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftppath = ftpClient.printWorkingDirectory();
            if (ftppath == null) {
                ftppath = "/";
            }
        }
        return ftpClient;
    }

    /**
     * jcifs reads the user info of an smb URL with each %XX as one ASCII character, so only the
     * characters that would end or split it are escaped and all others, non-ASCII ones too, stay
     * as they are: "p@ss#1" becomes "p%40ss%231".
     */
    private static String escapeUserInfo(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            escaped.append("%/?#@".indexOf(c) != -1 ? String.format("%%%02X", (int) c) : String.valueOf(c));
        }
        return escaped.toString();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
