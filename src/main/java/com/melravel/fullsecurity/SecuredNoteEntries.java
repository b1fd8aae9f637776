/*
 * A list screen for secured notes stored as JSON files in FileHelper's "SN" directory, shown in a
 * RecyclerView with a native ad row. NoteAdapter reads every note file when constructed, sorts the
 * notes by title, and attaches swipe-to-delete; the activity builds a new adapter in onCreate, in
 * onResume and after each swipe so the list reloads from disk. Tapping a row opens
 * AddSecuredNoteActivity with the note's name, and the add button opens it for a new note, with
 * the result shown as a toast. Row positions are mapped to titles in securedNoteMap when bound,
 * and the swipe handler uses that map to choose which note to delete.
 */
package com.melravel.fullsecurity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.melravel.fullsecurity.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the listener for its own NativeAd, so ad callbacks arrive on this activity.
 */
public class SecuredNoteEntries extends AppCompatActivity implements AdListener {

    protected static final String TAG = SecuredNoteEntries.class.getSimpleName();
    /**
     * Static count of notes listed, refreshed whenever a new adapter is built in onCreate and
     * onResume.
     */
    public static int numOfnotes = 0;
    /**
     * Request code matched in onActivityResult for the add-note screen.
     */
    public final static int SN_REQUEST_CODE = 1;
    /**
     * Intent extra key telling AddSecuredNoteActivity to start a new note instead of opening an
     * existing one.
     */
    public static final String SETUP_NEW_NOTE = "setupNewNote";
    FileHelper fHelper;
    FloatingActionButton fabAdd;
    /**
     * Adapter position to note title, filled by onBindViewHolder and read by the swipe handler to
     * find which note file to delete.
     */
    Map<Integer, String> securedNoteMap = new HashMap<Integer, String>();

    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * The swipe helper of the current adapter; the one before it is detached when a new one comes.
     */
    ItemTouchHelper itemTouchHelper;
    private LinearLayout adView;
    private LinearLayout nativeAdContainer;
    private NativeAd nativeAd;
    private AdChoicesView adChoicesView;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_secured_note_entries);

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAddNote);
        fabAdd.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.fabAdd)));

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_notes);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // fHelper and mRecyclerView must be set before any NoteAdapter is built, because its
        // constructor reads the note directory through fHelper and attaches its swipe helper to
        // mRecyclerView.
        fHelper = new FileHelper(
                getApplicationContext());

        mAdapter = new NoteAdapter();

        mRecyclerView.setAdapter(mAdapter);

        // The count is read right after construction, when the adapter already holds every loaded
        // note.
        numOfnotes = mAdapter.getItemCount();


        // add ad

        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        adView = (LinearLayout) inflater.inflate(R.layout.ad_native_unit_single, nativeAdContainer, false);
        nativeAdContainer.addView(adView);

        // Loads asynchronously; onAdLoaded fills adView later using the string resource as the
        // placement id.
        nativeAd = new NativeAd(this, getResources().getString(R.string.native_vaultinside));
        nativeAd.setAdListener(this);
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);

    }

    /**
     * Fills the ad row from the loaded ad in the same way as PinScreen.inflateAd: text and icon
     * are set, the media view is hidden but sized, and adView is registered for the ad library's
     * click handling.
     */
    public static void inflateAd(NativeAd nativeAd, View adView, Context context) {
        // Create native UI using the ad metadata.
        ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.nativeAdIcon);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.nativeAdBody);
        MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.nativeAdMedia);
        nativeAdMedia.setAutoplay(AdSettings.isVideoAutoplay());
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);
        TextView textsponsored = (TextView) adView.findViewById(R.id.text_sponsored);
        LinearLayout nativemainlayout = (LinearLayout) adView.findViewById(R.id.native_main_layout);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());

        nativemainlayout.setVisibility(View.VISIBLE);
        textsponsored.setVisibility(View.VISIBLE);
        nativeAdMedia.setVisibility(View.GONE);
        // Download and display the ad icon.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        int bannerWidth = adCoverImage.getWidth();
        int bannerHeight = adCoverImage.getHeight();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The laid-out width is used when available; before layout the screen width stands in.
        int width = adView.getWidth() > 0 ? adView.getWidth() : displayMetrics.widthPixels;
        // Height follows the cover image's aspect ratio, capped at one third of the screen height;
        // for a 720 px width and a 1200x628 cover that is 376 px, under a 1280/3 = 426 cap.
        int height = Math.min((int) ((double) width / bannerWidth * bannerHeight),
                displayMetrics.heightPixels / 3);
        nativeAdMedia.setLayoutParams(
                new LinearLayout.LayoutParams(width, height));


        nativeAdMedia.setNativeAd(nativeAd);
        // Wire up click listener
        nativeAd.registerViewForInteraction(adView);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_secured_note_entries, menu);
        return true;
    }

    /**
     * Returns true for handled items and defers to the superclass for anything else.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isReturn = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The flag is set before navigating up so MainScreen knows it was reached by going
                // back from this screen.
                MainScreen.isBackFlag = true;
                NavUtils.navigateUpFromSameTask(this);
                break;

            // The settings item is handled by doing nothing.
            case R.id.action_settings:
                break;

            default:
                isReturn = super.onOptionsItemSelected(item);
                break;
        }
        return isReturn;
    }

    /**
     * Bound from the add button in the layout; the flag marks a new note, and the result returns
     * through onActivityResult.
     */
    public void addNote(View view) {
        Intent intent = new Intent(SecuredNoteEntries.this,
                AddSecuredNoteActivity.class);
        intent.putExtra(SETUP_NEW_NOTE, true);
        startActivityForResult(intent, SN_REQUEST_CODE);
    }


    /**
     * A fresh adapter reloads every note file, so notes added or edited in AddSecuredNoteActivity
     * appear on return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mAdapter = new NoteAdapter();
        mRecyclerView.setAdapter(mAdapter);

        numOfnotes = mAdapter.getItemCount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SN_REQUEST_CODE:
                // Only a successful add-note result carrying data shows its msgForToast text;
                // other results and request codes show nothing.
                if (resultCode == RESULT_OK && data != null) {
                    String msg = data.getStringExtra("msgForToast");
                    Toast.makeText(SecuredNoteEntries.this, msg, Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Callbacks for any other ad are ignored. The previous registration is dropped before
        // inflateAd registers adView again.
        if (nativeAd == null || nativeAd != ad) {
            return;
        }
        // Unregister last ad
        nativeAd.unregisterView();
        // Create native UI using the ad metadata.
        inflateAd(nativeAd, adView, this);


        /**
         * These are an example of how you can listen for user interactions on
         * the call-to-action button and the main image.
         */
        nativeAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (view.getId()) {
                        case R.id.nativeAdMedia:
                            Log.d(TAG, "Main image clicked");
                            break;
                        case R.id.nativeAdCallToAction:
                            Log.d(TAG, "Call to action button clicked");
                            break;
                        default:
                            Log.d(TAG, "Other ad component clicked");
                            break;
                    }
                }
                // The touch is logged but not consumed, so the ad's own click handling still
                // receives it.
                return false;
            }
        });

    }

    /**
     * A failed load leaves the inflated ad row without content.
     */
    @Override
    public void onError(Ad ad, AdError adError) {

    }


    /**
     * Each instance is a snapshot of the note files at construction time; the list changes only by
     * building a new adapter.
     */
    private class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.ViewHolder> {

        /**
         * Loaded notes in display order, sorted by title once in the constructor.
         */
        ArrayList<NoteItem> mNoteItems = new ArrayList<NoteItem>();
        /**
         * Holds the most recently loaded note after loadNoteEntries runs.
         */
        NoteItem finalNoteItem = null;

        /**
         * Attaches swipe handling, loads all notes from disk, then sorts them; every construction
         * attaches a new ItemTouchHelper to mRecyclerView in place of the previous one.
         */
        public NoteAdapter() {

            // Drag directions are 0, so rows cannot be reordered; left and right swipes both
            // delete.
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    String snTitle = "";
                    // Resolves the swiped row to its note title through the position map; if that
                    // position was never bound, an empty title is passed on.
                    if (securedNoteMap.containsKey(viewHolder.getAdapterPosition())) {
                        snTitle = securedNoteMap.get(viewHolder.getAdapterPosition());
                    }
                    // Deletes by title from the "SN" store; the list is rebuilt whatever the
                    // outcome and the result is only logged.
                    boolean dataDeleted = fHelper.deleteJSONObject(snTitle, "SN");

                    // Rebuilding the adapter reloads from disk, so the swiped row disappears only
                    // if the file was really removed.
                    mAdapter = new NoteAdapter();
                    mRecyclerView.setAdapter(mAdapter);

                    if (dataDeleted) {
                        Log.d("SecuredNoteEntries", "Data deleted successfully");
                    }
                }
            };

            if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(mRecyclerView);

            // Compares titles ignoring case, so notes are listed A to Z by title.
            Comparator<NoteItem> SN_TITLE_ASC = new Comparator<NoteItem>() {
                @Override
                public int compare(NoteItem lhs, NoteItem rhs) {
                    return lhs.getNoteTitle().compareToIgnoreCase(rhs.getNoteTitle());
                }
            };

            loadNoteEntries();
            Collections.sort(mNoteItems, SN_TITLE_ASC);
        }

        /**
         * Reads every file in the "SN" directory and adds one NoteItem per file that yields a JSON
         * object with name, note and date. A null listing, such as an unreadable directory, leaves
         * the list empty.
         */
        public void loadNoteEntries() {

            File dir = fHelper.getDirectory("SN");
            File[] directoryListing = dir.listFiles();
            if (directoryListing != null) {
                for (File file : directoryListing) {

                    NoteItem noteItem = new NoteItem();

                    // obtain file name only
                    Log.d("file names", file.getName());
                    // Every "_data" in the file name is removed to get the key used by
                    // getJsonObject; for example a file named "Groceries_data" is read as
                    // "Groceries".
                    String name = file.getName().replace("_data", "");

                    try {
                        // use file name to retrieve file content
                        JSONObject appData = fHelper.getJsonObject(name,
                                "SN");
                        // A null result or a missing field skips the file, since the item is added
                        // only after all three fields are read.
                        if (appData != null) {
                            noteItem.setNoteTitle(appData.getString("name"));
                            noteItem.setNote(appData.getString("note"));
                            noteItem.setDate(appData.getString("date"));

                            finalNoteItem = noteItem;
                            mNoteItems.add(noteItem);
                        }
                    } catch (JSONException e) {
                        // A parse failure is logged and the loop moves on to the next file.
                        Log.e("FileHelper", "error parsing JSON object");
                        e.printStackTrace();
                    }
                }
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView tvItemName;
            TextView tvItemDescription;
            ImageView ivAppThumbnail;
            LinearLayout llAppBox;

            public ViewHolder(View itemView) {
                super(itemView);

                // Row clicks are taken by llAppBox's listener below, which opens the note.
                itemView.setClickable(true);

                tvItemName = (TextView) itemView.findViewById(R.id.tvItemName);
                tvItemDescription = (TextView) itemView.findViewById(R.id.tvItemDescription);
                ivAppThumbnail = (ImageView) itemView.findViewById(R.id.ivAppThumbnail);
                llAppBox = (LinearLayout) itemView.findViewById(R.id.llAppBox);

                llAppBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                SecuredNoteEntries.this,
                                AddSecuredNoteActivity.class);
                        // The displayed title with whitespace removed through FileHelper is passed
                        // as the "name" extra for AddSecuredNoteActivity to find the note.
                        String fileName = fHelper
                                .removeWhiteSpace(
                                        tvItemName.getText()
                                                .toString());
                        intent.putExtra("name", fileName);
                        Log.d("Secured Note",
                                "setting up secured note for "
                                        + tvItemName.getText());
                        // Started without a result, so no toast follows; onResume still reloads
                        // the list on return.
                        startActivity(intent);
                    }
                });
            }

        }


        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // create a new view
            View v;
            // Every row uses the same layout, whatever the view type.
            int layoutId = R.layout.snippet_digivault_box_list_no_thumbnail;

            v = LayoutInflater.from(parent.getContext()).inflate(
                    layoutId, parent, false);

            ViewHolder viewHolder = new ViewHolder(v);

            return viewHolder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // - get element from dataset at this position
            // - replace the contents of the view with that element

            NoteItem noteItem = mNoteItems.get(position);
            // Records which title sits at this row so the swipe handler can delete the right note;
            // entries are overwritten as rows are bound again.
            securedNoteMap.put(viewHolder.getAdapterPosition(), noteItem.getNoteTitle());
            viewHolder.tvItemName.setText(noteItem.getNoteTitle());
            // The description line is the last-modified label followed by the note's stored date
            // string.
            String date = getString(R.string.last_modified) + ": " + noteItem.getDate();
            viewHolder.tvItemDescription.setText(date);
            viewHolder.ivAppThumbnail.setImageResource(R.drawable.vault_secured_notes);

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The number of notes that loaded successfully, which is also what numOfnotes
            // receives.
            return mNoteItems.size();
        }
    }

}
