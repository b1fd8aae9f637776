/*
 * Lists saved password entries from a static list it shares with PwManagerSetUpActivity. onCreate
 * reads the list back from JSON, a swipe removes an entry, deletes its file and writes the list
 * again, and onResume redraws so edits made on the setup screen show. Tapping an entry or picking
 * from the add dialog opens PwManagerSetUpActivity with extras that say whether the entry is new,
 * from a template, or an existing custom or template one. Up sets MainScreen.isBackFlag so the
 * launcher does not ask for the PIN.
 */
package com.melravel.fullsecurity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melravel.fullsecurity.util.FileHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The list of saved passwords, priority entries first. PwManagerSetUpActivity adds and changes
 * entries in pwMgrList and stores it as JSON in pwMgrListHelper.
 */
public class PasswordManagerActivity extends AppCompatActivity {

    /**
     * Both the store's name and the one key inside it that holds the list as JSON.
     */
    public static final String PW_MGR_LIST_KEY = "pwMgrListHelper";
    /**
     * Static so the setup screen edits this same list; onCreate replaces it with the stored copy
     * each time the screen is made.
     */
    public static ArrayList<PasswordListItem> pwMgrList = new ArrayList<PasswordListItem>();
    public static SharedPreferences pwMgrListHelper;

    FileHelper fHelper;
    RecyclerView mRecyclerView;
    PasswordAdapter mAdapter = new PasswordAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entries);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fHelper = new FileHelper(getApplicationContext());
        pwMgrListHelper = getSharedPreferences(PW_MGR_LIST_KEY, Context.MODE_PRIVATE);
        // With nothing saved, getString gives null, which Gson turns into null; the next line then
        // starts an empty list.
        ArrayList<PasswordListItem> savedList = new Gson().fromJson(pwMgrListHelper.getString(PW_MGR_LIST_KEY, null),
                new TypeToken<ArrayList<PasswordListItem>>() {}.getType());
        pwMgrList = (savedList != null) ? savedList : new ArrayList<PasswordListItem>();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_entries);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // Swipes in either direction delete; drag flags are 0 and onMove refuses, so entries
        // cannot be reordered.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Removing first yields the item whose filename is needed; commit then writes the
                // shorter list before returning.
                PasswordListItem item = pwMgrList.remove(viewHolder.getAdapterPosition());
                fHelper.deleteJSONObject(item.getFilename(), FileHelper.passwordManagerFeature);
                pwMgrListHelper.edit().putString(PW_MGR_LIST_KEY, new Gson().toJson(pwMgrList)).commit();
                mAdapter.notifyDataSetChanged();
            }
        }).attachToRecyclerView(mRecyclerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static list may have changed on the setup screen while this one was hidden.
        mAdapter.notifyDataSetChanged();
    }

    // Priority entries first, then by name, ignoring case
    public static void updateSortPwMgrList() {
        // Sorting ("bank", plain), ("Mail", priority), ("alpha", plain) gives Mail, alpha, bank:
        // priority entries first, then getName ignoring case.
        Collections.sort(pwMgrList, new Comparator<PasswordListItem>() {
            @Override
            public int compare(PasswordListItem lhs, PasswordListItem rhs) {
                if (lhs.isPriority() != rhs.isPriority()) {
                    return lhs.isPriority() ? -1 : 1;
                }
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
    }

    // "Custom" (item 0) or one of the templates
    public void addEntry(View view) {
        final String[] choices = getResources().getStringArray(R.array.pw_templates);
        new AlertDialog.Builder(this)
                .setTitle(R.string.add)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(PasswordManagerActivity.this, PwManagerSetUpActivity.class);
                        // Item 0 of pw_templates is the custom choice; any other index passes its
                        // text as the template name.
                        if (which == 0) {
                            intent.putExtra("setupNewPassword", true);
                        } else {
                            intent.putExtra("fromATemplate", true);
                            intent.putExtra(PwManagerSetUpActivity.PWM_TEMPLATE_NAME, choices[which]);
                        }
                        startActivity(intent);
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Set before leaving so MainScreen's next onResume skips the PIN once.
            MainScreen.isBackFlag = true;
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads pwMgrList directly, so every change to it needs notifyDataSetChanged.
     */
    private class PasswordAdapter extends RecyclerView.Adapter<PasswordAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvItemName;
            TextView tvItemDescription;
            ImageView ivAppThumbnail;

            ViewHolder(View itemView) {
                super(itemView);
                tvItemName = (TextView) itemView.findViewById(R.id.tvItemName);
                tvItemDescription = (TextView) itemView.findViewById(R.id.tvItemDescription);
                ivAppThumbnail = (ImageView) itemView.findViewById(R.id.ivAppThumbnail);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PasswordListItem item = pwMgrList.get(getAdapterPosition());
                        Intent intent = new Intent(PasswordManagerActivity.this, PwManagerSetUpActivity.class);
                        // A template entry reopens by its template name with the clone flag; a
                        // custom one only with the custom clone flag.
                        if (item.isTemplate()) {
                            intent.putExtra("fromATemplate", true);
                            intent.putExtra(PwManagerSetUpActivity.PWM_TEMPLATE_NAME, item.getAppName());
                            intent.putExtra("fromAClone", true);
                        } else {
                            intent.putExtra("fromACustomClone", true);
                        }
                        intent.putExtra(PwManagerSetUpActivity.PWM_FILENAME, item.getFilename());
                        // Taken at click time, so the index matches pwMgrList after earlier
                        // swipes.
                        intent.putExtra("position", getAdapterPosition());
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.snippet_digivault_box_list_no_thumbnail, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            PasswordListItem item = pwMgrList.get(position);
            viewHolder.tvItemName.setText(item.getName());
            viewHolder.tvItemDescription.setText(item.getUsername());
            if (item.isPriority()) {
                viewHolder.ivAppThumbnail.setImageResource(R.drawable.ic_menu_priority_star);
            } else {
                // Rows are recycled, so a plain entry must clear a star a previous entry may have
                // left.
                viewHolder.ivAppThumbnail.setImageDrawable(null);
            }
        }

        @Override
        public int getItemCount() {
            return pwMgrList.size();
        }
    }
}
