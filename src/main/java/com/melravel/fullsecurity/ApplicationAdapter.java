/*
 * Shows installed applications in a list, each row with its label, package name, icon and a lock
 * checkbox. The checkbox state is stored in the private "sharedPreferences" file as a boolean
 * keyed by the package name, and getView reads it back whenever a row is bound. One shared
 * listener writes each toggle to that store and raises AppLockService.triggerLockedAppUpdate.
 * ViewHolder keeps the row's child views so that recycled rows skip the findViewById lookups.
 */
package com.melravel.fullsecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {
    /**
     * getCount and getItem treat a null list as empty, returning 0 and null.
     */
    private List<ApplicationInfo> appsList = null;
    private Context context;
    private PackageManager packageManager;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    public ApplicationAdapter(Context context, int textViewResourceId,
                              List<ApplicationInfo> appsList) {
        super(context, textViewResourceId, appsList);
        this.context = context;
        this.appsList = appsList;
        packageManager = context.getPackageManager();

        // Each key is a package name and each value says whether that app is locked; a missing key
        // reads as false.
        sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return ((null != appsList) ? appsList.size() : 0);
    }

    @Override
    public ApplicationInfo getItem(int position) {
        return ((null != appsList) ? appsList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder = null;

        final ApplicationInfo data = appsList.get(position);

        // A new row is inflated only when there is no recycled view; otherwise the holder stored
        // in its tag is reused.
        if (null == view) {
            viewHolder = new ViewHolder();

            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.snippet_app_lock_item, null);

            viewHolder.tvAppName = (TextView) view.findViewById(R.id.tv_app_name);
            viewHolder.tvPackageName = (TextView) view.findViewById(R.id.tv_package_name);
            viewHolder.ivAppIcon = (ImageView) view.findViewById(R.id.iv_app_icon);
            viewHolder.cbLock = (CheckBox) view.findViewById(R.id.checkbox_lock);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // The tag must name this row's package before setChecked runs, because the shared listener
        // reads the tag to decide which key to write.
        viewHolder.cbLock.setTag(data.packageName);
        viewHolder.cbLock.setChecked(sharedPreferences.getBoolean(data.packageName, false));
        viewHolder.cbLock.setOnCheckedChangeListener(mListener);

        viewHolder.tvAppName.setText(data.loadLabel(packageManager));
        viewHolder.tvPackageName.setText(data.packageName);
        viewHolder.ivAppIcon.setImageDrawable(data.loadIcon(packageManager));
        return view;
    }

    /**
     * One listener serves every row, so it identifies the app by the checkbox tag rather than by
     * list position.
     */
    CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String packageName = (String) buttonView.getTag();
            editor = sharedPreferences.edit();
            editor.putBoolean(packageName, isChecked);
            // apply() commits the change to memory at once and writes it to disk in the
            // background.
            editor.apply();
            // Raised after every toggle, so the service is told the locked-app set has changed.
            AppLockService.triggerLockedAppUpdate = true;
        }
    };

    static class ViewHolder {
        TextView tvAppName;
        TextView tvPackageName;
        CheckBox cbLock;
        ImageView ivAppIcon;
    }

}
