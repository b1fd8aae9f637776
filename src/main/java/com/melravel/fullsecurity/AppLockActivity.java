/*
 * Lists the installed apps that can be launched, sorted by display name, so the user can tick
 * which ones to lock, and lets the user start or stop AppLockService. A background task started in
 * onCreate builds the list; its onPostExecute binds the adapter and makes a tap toggle the row's
 * checkbox. Whether the service should run is a boolean in the "appLockPreferences" file, stored
 * under a key taken from resources. The menu writes that value, and onCreate and onResume start
 * the service unless it is set. On Lollipop and later, onCreate first calls
 * AppLockService.requirePermissions and, when that returns true, offers a dialog leading to the
 * usage access settings instead of starting the service.
 */
package com.melravel.fullsecurity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLockActivity extends AppCompatActivity {

    private PackageManager packageManager = null;
    private ListView mainListView = null;
    private List<ApplicationInfo> appList = null;
    private ApplicationAdapter listAdapter = null;
    SharedPreferences appLockPreferences;
    SharedPreferences.Editor editor;
    /**
     * Read once in onCreate; onResume reads the preference again into a local variable of the same
     * name.
     */
    private boolean explicitDisabled;
    /**
     * Kept so onDestroy can cancel the task and dismiss its dialog.
     */
    private LoadApplications loadApplications;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);

        appLockPreferences = getApplicationContext().getSharedPreferences("appLockPreferences", Context.MODE_PRIVATE);


        packageManager = getPackageManager();
        // Starting the task before the list view is looked up is fine: onPostExecute runs on the
        // main thread, which reaches it only after onCreate has returned.
        loadApplications = (LoadApplications) new LoadApplications().execute();

        mainListView = (ListView) findViewById(android.R.id.list);

        explicitDisabled = appLockPreferences.getBoolean(getResources().getString(R.string.app_lock_explicit_disabled), false);
        // The permission check exists only on Lollipop and later; older versions start the service
        // directly unless it is disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (AppLockService.requirePermissions(getApplicationContext())) {
                Log.i("checking permissions:", "does not have permission");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.app_lock_permissionText)
                        .setTitle(R.string.app_lock_permissionDialogTitle);
                builder.setPositiveButton(R.string.app_lock_permissionDialogOpen, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("onPositiveClick", "clicked");
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

                        // The service is not started here; onResume starts it when the user
                        // returns from settings, as long as it is not disabled.
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.app_lock_permissionDialogCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("onNegativeClick", "clicked");
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                Log.i("checking permissions: ", "has permission");
                if (!explicitDisabled) {
                    Intent serviceIntent = new Intent(this, AppLockService.class);
                    startService(serviceIntent);
                }
            }
        } else {
            if (!explicitDisabled) {
                Intent serviceIntent = new Intent(this, AppLockService.class);
                startService(serviceIntent);
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_lock, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_disable_service:
                // Stops the service and stores the choice, so onCreate and onResume stop starting
                // it again.
                AppLockService.stop();
                editor = appLockPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.app_lock_explicit_disabled), true);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.applock_off), Toast.LENGTH_LONG).show();

                break;
            case R.id.menu_enable_service:
                editor = appLockPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.app_lock_explicit_disabled), false);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.applock_on), Toast.LENGTH_LONG).show();


                // Starts the service only when its static flag reports that it is not already
                // running.
                if (!AppLockService.serviceRunning) {
                    startService(new Intent(getApplicationContext(), AppLockService.class));
                    Toast.makeText(this, getResources().getString(R.string.applock_running), Toast.LENGTH_LONG).show();
                }
                break;
            case android.R.id.home:
                // Sets a static flag on MainScreen before navigating up.
                MainScreen.isBackFlag = true;
                NavUtils.navigateUpFromSameTask(this);
                break;

            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so the service is started again unless explicitly
        // disabled, including after usage access has been granted in settings.
        boolean explicitDisabled = appLockPreferences.getBoolean(getResources().getString(R.string.app_lock_explicit_disabled), false);
        if (!explicitDisabled) {
            Intent serviceIntent = new Intent(this, AppLockService.class);
            startService(serviceIntent);
        }


    }

    @Override
    protected void onDestroy() {
        // a list still loading is not shown on a screen that is gone; its dialog goes with it
        loadApplications.cancel(false);
        loadApplications.progress.dismiss();
        super.onDestroy();
    }

    /**
     * Keeps only packages that have a launch intent. A package that throws while being checked is
     * skipped and the loop goes on. The result is sorted by each app's display label.
     */
    private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();

        for (ApplicationInfo info : list) {
            try {
                if (null != packageManager.getLaunchIntentForPackage(info.packageName)) {
                    appList.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Collections.sort(appList, new ApplicationInfo.DisplayNameComparator(packageManager));
        return appList;

    }


    private class LoadApplications extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;

        @Override
        protected Void doInBackground(Void... params) {
            // Querying and filtering every installed package happens off the main thread; the
            // adapter is built here and attached to the list in onPostExecute.
            appList = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
            listAdapter = new ApplicationAdapter(AppLockActivity.this, R.layout.snippet_app_lock_item, appList);


            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {

            mainListView.setAdapter(listAdapter);
            mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v,
                                        int position, long id) {

                    CheckBox cbLock = (CheckBox) v.findViewById(R.id.checkbox_lock);
                    // Tapping anywhere in a row flips that row's lock checkbox.
                    cbLock.setChecked(!cbLock.isChecked());
                }

            });
            progress.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created before the background work starts and is dismissed either in
            // onPostExecute or in the activity's onDestroy.
            progress = ProgressDialog.show(AppLockActivity.this, null, "Loading application info...");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }
}
