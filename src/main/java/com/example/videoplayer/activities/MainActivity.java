/*
 * Hosts the app's bottom-navigation tabs for folders, network and me in one fragment container,
 * after applying the saved theme and matching system bar colors. Each handled tab press goes
 * through the listener to showFragment, which shows the fragment whose class matches and hides
 * every other fragment the manager holds. A fragment is added under its class name only when none
 * of that class exists yet. Pressing the folder or network tab while its list is already visible
 * scrolls that list back to the top instead. A folder chosen in the storage-access picker gets
 * persisted read and write access, and the folder fragment then refreshes.
 */
package com.example.videoplayer.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.videoplayer.R;
import com.example.videoplayer.fragments.FolderFragment;
import com.example.videoplayer.fragments.MeFragment;
import com.example.videoplayer.fragments.NetworkFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.navigation.NavigationBarView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    BottomNavigationView bottomNavigationView;
    FolderFragment folderFragment;
    /**
     * Public, and replaced with a new Prefs on every handled tab press.
     */
    public Prefs mPrefs;
    ExecutorService executor1 = Executors.newSingleThreadExecutor();;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = new Prefs(this);
        // Runs before setContentView, so any theme it applies is in place when the layout
        // inflates.
        mPrefs.setAppTheme(mPrefs.customColorSettings);
        setContentView(R.layout.activity_main);

        // In light mode the status and navigation bar icons are drawn dark so they stay readable
        // on light bars. The night mode is then pinned to the mode currently in effect.
        if(!Utils.isInDarkMode(this)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        bottomNavigationView = findViewById(R.id.bottom_navigation);

        // The pill behind the selected item takes its color from Prefs' icon color, requested with
        // the argument 30.
        bottomNavigationView.setItemActiveIndicatorColor(ColorStateList.valueOf(mPrefs.getIconIntColor(30)));

        // These instances are reused by the listener below. Because showFragment matches by class,
        // at most one fragment of each class is ever added to the container. After a recreation
        // the field refers to the folder fragment that the fragment manager restored.
        folderFragment = savedInstanceState == null ? new FolderFragment() : (FolderFragment) getSupportFragmentManager().findFragmentByTag(FolderFragment.class.getName());
        // Unlike folderFragment, these two are created new even after a recreation. showFragment
        // still shows a restored fragment of the same class, because it matches by class.
        NetworkFragment netWorkFragment = new NetworkFragment();
        MeFragment meFragment = new MeFragment();


// Set the navigation bar color
        int navigationBarColor = SurfaceColors.SURFACE_2.getColor(this);
        // Colors the system navigation bar with Material's SURFACE_2 tone for this context's
        // theme.
        getWindow().setNavigationBarColor(navigationBarColor);


        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Returning true marks the item as selected in the bar. An unknown id returns
                // false and leaves the selection unchanged.
                int id = item.getItemId();
                if(id == R.id.folder_fragment) {
                    mPrefs = new Prefs(MainActivity.this);
                    // A second press on the visible folder tab scrolls up by the current offset:
                    // an offset of 1200 px gives smoothScrollBy(0, -1200), which lands at the top.
                    // Any exception is swallowed, so the tap then does nothing.
                    if(folderFragment.isVisible()){
                        try {
                            int position = folderFragment.recyclerView.computeVerticalScrollOffset();
                            folderFragment.recyclerView.smoothScrollBy(0, -position);
                        }
                        catch(Exception e){
                            // Do Nothing
                        }
                    }
                    else{
                        showFragment(folderFragment);
                    }
                    return true;
                }
                else if(id == R.id.me_fragment) {
                    mPrefs = new Prefs(MainActivity.this);
                    showFragment(meFragment);
                    return true;
                }
                else if(id == R.id.network_fragment) {
                    mPrefs = new Prefs(MainActivity.this);
                    // Same scroll-to-top rule as the folder tab. The me tab has no such check and
                    // always goes straight to showFragment.
                    if (netWorkFragment.isVisible()){
                        try {
                            int position = netWorkFragment.recyclerView.computeVerticalScrollOffset();
                            netWorkFragment.recyclerView.smoothScrollBy(0, -position);
                        }
                        catch(Exception e){
                            // Do Nothing
                        }
                    }
                    else{
                        showFragment(netWorkFragment);
                    }
                    return true;
                }
                return false;
            }
        });
        // Shows the folder tab at start. After a recreation, the restored folder fragment is found
        // by class and shown rather than a second copy being added.
        showFragment(folderFragment);
    }

    /**
     * Builds one transaction over every fragment the manager holds: each fragment of the given
     * fragment's class is shown and all others are hidden. Matching uses the exact class, not the
     * instance, so the passed object is added only when no fragment of its class exists; otherwise
     * it is ignored. The tag is the class name, which onCreate uses to find the folder fragment
     * again.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        boolean fragmentExists = false;

        // Check if the fragment already exists in the container
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f.getClass() == fragment.getClass()) {
                fragmentExists = true;
                transaction.show(f);
            }
            else{
                transaction.hide(f);
            }
        }
        // Add the fragment only if it doesn't already exist
        if(!fragmentExists){
            transaction.add(R.id.fragment_container, fragment, fragment.getClass().getName());
        }
        // Commit the transaction
        transaction.commit();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the storage-access folder request is handled. A null data intent returns early.
        // Otherwise read and write access to the chosen tree is persisted so it lasts across
        // restarts, and the folder list is reloaded.
        if (requestCode == Utils.REQUEST_CODE_SAF_ANDROID_DATA_PERMISSION) {
            if(data == null){
                return;
            }
            Uri treeUri = data.getData();
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            getContentResolver().takePersistableUriPermission(treeUri,takeFlags);
            // Handle the selected directory
            folderFragment.refreshFolder();
        }
    }
}
