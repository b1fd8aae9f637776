/*
 * Base screen for one vault folder: each subclass passes the folder name, the screen that adds or
 * edits a record, and the extra that marks a new record. Records are read from the folder's files
 * on every resume and after every swipe, so the list is rebuilt from disk rather than edited in
 * place. A swipe deletes the record's pictures and then its file; a tap opens the edit screen with
 * the record's name; the add button waits for a result whose message is shown as a toast.
 */
package com.melravel.fullsecurity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melravel.fullsecurity.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * The list screen of one vault folder of FileHelper: its records sorted by title, the add button,
 * tap to edit, swipe to delete (the record and the pictures it names), reloaded on resume.
 */
public abstract class VaultEntries extends AppCompatActivity {

    public final static int ADD_REQUEST_CODE = 1;
    public final static String NAME = "name";
    /**
     * Record keys that may name picture files; each one present is deleted along with the record.
     */
    private final static String[] PICTURE_KEYS = {"frontFileName", "backFileName"};

    /**
     * Folder name handed to every FileHelper call, such as "CC" for credit cards.
     */
    private final String feature;
    private final Class<?> addActivity;
    /**
     * Extra that only addEntry sets to true, marking a new record.
     */
    private final String setupNewExtra;

    FileHelper fHelper;
    /**
     * Rebuilt by loadEntries; the adapter reads it directly.
     */
    ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
    RecyclerView mRecyclerView;
    EntryAdapter mAdapter = new EntryAdapter();

    /**
     * Package-private; subclasses call it from their no-argument constructors, which Android needs
     * to create the activity.
     */
    VaultEntries(String feature, Class<?> addActivity, String setupNewExtra) {
        this.feature = feature;
        this.addActivity = addActivity;
        this.setupNewExtra = setupNewExtra;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entries);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fHelper = new FileHelper(getApplicationContext());
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_entries);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Read before anything is deleted, because its picture names and its name are
                // needed for the deletes.
                JSONObject entry = entries.get(viewHolder.getAdapterPosition());
                for (String key : PICTURE_KEYS) {
                    if (entry.has(key)) {
                        fHelper.deletePicture(entry.optString(key), feature);
                    }
                }
                fHelper.deleteJSONObject(entry.optString(NAME), feature);
                // Reloading instead of dropping the row keeps the list equal to the folder after
                // the delete.
                loadEntries();
            }
        }).attachToRecyclerView(mRecyclerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadEntries();
    }

    // Reads every file of the folder that loads as a record, sorted by title
    private void loadEntries() {
        entries.clear();
        // listFiles gives null when the folder is missing or not a directory, which leaves the
        // list empty.
        File[] directoryListing = fHelper.getDirectory(feature).listFiles();
        if (directoryListing != null) {
            for (File file : directoryListing) {
                // The record name is the file name with every "_data" removed, e.g. "Visa_data"
                // gives "Visa"; files that don't load as a record return null and are skipped.
                JSONObject entry = fHelper.getJsonObject(file.getName().replace("_data", ""), feature);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
        Collections.sort(entries, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                // optString gives "" for a record without a name, so such records sort first.
                return lhs.optString(NAME).compareToIgnoreCase(rhs.optString(NAME));
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    public void addEntry(View view) {
        Intent intent = new Intent(this, addActivity);
        intent.putExtra(setupNewExtra, true);
        // The result goes to onActivityResult; the list itself refreshes in onResume.
        startActivityForResult(intent, ADD_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful add that returns data shows a toast, its text under
        // DigitalVaultActivity.toastMsg.
        if (requestCode == ADD_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Toast.makeText(this, data.getStringExtra(DigitalVaultActivity.toastMsg), Toast.LENGTH_LONG).show();
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvItemName;

            ViewHolder(View itemView) {
                super(itemView);
                tvItemName = (TextView) itemView.findViewById(R.id.tvItemName);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(VaultEntries.this, addActivity);
                        // Sends the shown title, run through removeWhiteSpace, under NAME and
                        // without setupNewExtra, unlike addEntry.
                        intent.putExtra(NAME, fHelper.removeWhiteSpace(tvItemName.getText().toString()));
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
            viewHolder.tvItemName.setText(entries.get(position).optString(NAME));
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
