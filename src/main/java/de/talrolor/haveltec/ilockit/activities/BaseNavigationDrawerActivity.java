/*
 * Provides the drawer shell that the app's screens extend: a toolbar, a drawer toggle and a
 * content frame into which subclasses' setContentView calls are redirected. onCreate sets up the
 * base layout and initializes the SharedPreferencesManager singleton that subclasses then read. In
 * onPostCreate an AsyncTask loads all locks from the Room LockDatabase off the main thread.
 * When they arrive, it picks the first lock as the BLE device if none is set and builds the
 * NavigationMenuAdapter from the menu entries and the lock list. The adapter therefore exists only
 * after that task finishes, and updateAdapter depends on it.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.adapter.NavigationMenuAdapter;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.model.NavigationMenu;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class BaseNavigationDrawerActivity extends AppCompatActivity{
    private static final String LOG_TAG = BaseNavigationDrawerActivity.class.getName();

    /**
     * Public so subclasses can open or close the drawer directly.
     */
    public DrawerLayout drawerLayout;
    /**
     * Content frame that receives each subclass layout; it stays null until onCreate has looked it
     * up.
     */
    private FrameLayout contentFrame;
    private RecyclerView recyclerView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * View type codes stored on each NavigationMenu entry; only the menu-list type is assigned
     * here, and the adapter reads these codes.
     */
    private static final int VIEW_TYPE_LOCK = 0;
    private static final int VIEW_TYPE_MENU_LIST = 1;
    private static final int VIEW_TYPE_ADD_LOCK = 2;
    private SharedPreferencesManager sharedPreferencesManager;
    private NavigationMenuAdapter adapter;
    private LockDatabase lockDatabase;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass setContentView directly, because this class's override would add
        // into contentFrame, which is still null here, and would silently do nothing.
        super.setContentView(R.layout.navigation_drawer);

        //setup ToolBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));



        // Must run before any getInstance call, including those in subclass onCreate methods after
        // super.onCreate.
        SharedPreferencesManager.initializeInstance(this);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        // Gives the preferences manager the current activity on every creation, so it holds the
        // most recently created screen.
        sharedPreferencesManager.setActivity(this);

        contentFrame = findViewById(R.id.frameLayout);
        drawerLayout = findViewById(R.id.navigation_drawer_layout);
        recyclerView = findViewById(R.id.navigation_drawer_list_rv);

        // Zero is passed for both the open and close description resources.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0,0);
        drawerLayout.addDrawerListener(drawerToggle);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // Uses the application context, so the database instance is not tied to this activity's
        // lifetime.
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());



    }



    /**
     * Builds the drawer entries in display order: home, settings, history (only for plus locks),
     * help, email support, updates, info, exit, giving 8 entries for a plus lock and 7 otherwise.
     * Home, help and updates use the two-string constructor, the others a single title.
     */
    private ArrayList<NavigationMenu> setMenu(){
        ArrayList<NavigationMenu> navigationArrayList = new ArrayList<NavigationMenu>();
        NavigationMenu home = new NavigationMenu(getString(R.string.menu), getString(R.string.home));
        home.setViewType(VIEW_TYPE_MENU_LIST);
        home.setIcon(getResources().getDrawable(R.drawable.menue_slider_home));


        NavigationMenu settings = new NavigationMenu(getString(R.string.settings));
        settings.setViewType(VIEW_TYPE_MENU_LIST);
        settings.setIcon(getResources().getDrawable(R.drawable.menue_slider_settings));


        NavigationMenu help = new NavigationMenu(getString(R.string.support), getString(R.string.help));
        help.setViewType(VIEW_TYPE_MENU_LIST);
        help.setIcon(getResources().getDrawable(R.drawable.menue_slider_hilfe));


        NavigationMenu emailSupport = new NavigationMenu(getString(R.string.email_support));
        emailSupport.setViewType(VIEW_TYPE_MENU_LIST);
        emailSupport.setIcon(getResources().getDrawable(R.drawable.menue_slider_email_support));

        NavigationMenu updates = new NavigationMenu(getString(R.string.others), getString(R.string.check_for_updates));
        updates.setViewType(VIEW_TYPE_MENU_LIST);
        updates.setIcon(getResources().getDrawable(R.drawable.menue_slider_updates));

        NavigationMenu info = new NavigationMenu(getString(R.string.info));
        info.setViewType(VIEW_TYPE_MENU_LIST);
        info.setIcon(getResources().getDrawable(R.drawable.menue_slider_info));

        NavigationMenu exit = new NavigationMenu(getString(R.string.exit));
        exit.setViewType(VIEW_TYPE_MENU_LIST);
        exit.setIcon(getResources().getDrawable(R.drawable.menue_slider_beenden));

        navigationArrayList.add(home);
        navigationArrayList.add(settings);
        // History is inserted between settings and help only when the stored flag marks a plus
        // lock.
        if (sharedPreferencesManager.loadIsILockItPlus()){
            Log.d(LOG_TAG, "setMenu: IS ILOCKIT PLUS ");
            NavigationMenu history = new NavigationMenu(getString(R.string.history));
            history.setViewType(VIEW_TYPE_MENU_LIST);
            history.setIcon(getResources().getDrawable(R.drawable.ic_history));
            navigationArrayList.add(history);
        }


        navigationArrayList.add(help);
        navigationArrayList.add(emailSupport);
        navigationArrayList.add(updates);
        navigationArrayList.add(info);
        navigationArrayList.add(exit);



        return navigationArrayList;

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer state after any restored state has been applied.
        drawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Starts loading locks in the background; the drawer list stays empty until onPostExecute
        // sets the adapter.
        new DataAsync().execute();


    }

    /**
     * Forwards the index to the adapter, so it must only be called after DataAsync has finished
     * and assigned adapter.
     */
    public void updateAdapter(int index){
        Log.i(LOG_TAG, "updateAdapter: ");
        adapter.updateLockList(index);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume: ");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the toggle so its icon stays in step after rotation.
        drawerToggle.onConfigurationChanged(newConfig);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redirects subclass layouts into the content frame instead of replacing the drawer layout;
     * calls made before super.onCreate do nothing because contentFrame is still null.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (contentFrame != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Inflates against contentFrame for its layout params but without attaching, then adds
            // it once with MATCH_PARENT in both dimensions.
            View contentView = inflater.inflate(layoutResID, contentFrame, false);
            contentFrame.addView(contentView, params);
        }

    }

    @Override
    public void setContentView(View view) {
        if (contentFrame != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            contentFrame.addView(view, params);
        }
    }

    /**
     * Adds the view with the caller's params; like the other overloads it is ignored until
     * contentFrame is set.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (contentFrame != null) {
            contentFrame.addView(view, params);
        }
    }

    /**
     * Runs the lock query on a background thread, then builds the menu and adapter on the main
     * thread in onPostExecute.
     */
    private class DataAsync extends AsyncTask<Void, Void, List<Lock>> {
        @Override
        protected List<Lock> doInBackground(Void... voids) {
            return lockDatabase.lockDao().getAllLocks();
        }

        @Override
        protected void onPostExecute(List<Lock> locks) {
            super.onPostExecute(locks);

            for (Lock l: locks) {
                Log.i(LOG_TAG, "onPostExecute: " + l.getName() +" "+ l.getPersCode() + " "+l.isDoNotDisturbModeActivated());

            }
            Log.d(LOG_TAG, "onPostExecute: lock size "+ locks.size());
            // Selects the first stored lock as the device only when the list is not empty and no
            // device is set yet, so an existing selection is kept.
            if (!locks.isEmpty() && StartApplication.getDevice() == null) {
                MyBleManager.getInstance().setDevice(locks.get(0));

            }



            ArrayList<NavigationMenu> menuList = setMenu();
            // The activity is passed twice, filling two constructor parameters, together with the
            // menu entries and the loaded locks.
            adapter = new NavigationMenuAdapter(BaseNavigationDrawerActivity.this, BaseNavigationDrawerActivity.this, menuList, locks);
            recyclerView.setAdapter(adapter);

        }
    }
}
