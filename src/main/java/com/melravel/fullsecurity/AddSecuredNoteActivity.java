/*
 * Lets the user create or edit a titled text note kept as a JSON object through FileHelper under
 * the "SN" category, and shows a Facebook native ad below the form. onCreate reads the
 * "setupNewNote" extra. In edit mode it loads the stored note named by the "name" extra and fills
 * the fields. The save menu item checks the title when the note is new or renamed: it must be
 * non-empty and must not match an existing file name in the SN directory. SaveDataTask then writes
 * the note off the UI thread and returns RESULT_OK to the caller. The ad is requested in onCreate
 * and filled in by inflateAd once onAdLoaded fires.
 */
package com.melravel.fullsecurity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AddSecuredNoteActivity extends AppCompatActivity implements AdListener {

    protected static final String TAG = AddSecuredNoteActivity.class.getSimpleName();

    Toolbar toolbar = null;
    EditText etTitle;
    EditText etNote;
    /**
     * JSON keys of a stored note; SN_NAME also serves as the intent extra key that names the note
     * to edit.
     */
    public static final String SN_NAME = "name";
    public static final String SN_NOTE = "note";
    public static final String SN_DATE = "date";
    /**
     * snPreviousTitle holds the title as it was loaded and is compared with the edited title to
     * detect a rename; it stays empty for a new note.
     */
    String snTitle, snPreviousTitle, snNote, snDate;
    FileHelper fHelper = null;
    /**
     * A missing "setupNewNote" extra defaults to false, so the screen opens in edit mode unless
     * the caller asks for a new note.
     */
    Boolean isNewSetup;
    /**
     * Kept so onPostExecute can send the same intent back as the result.
     */
    Intent intent;

    private LinearLayout adView;
    private AdChoicesView adChoicesView;
    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_secured_note);
        toolbar = (Toolbar) findViewById(R.id.toolbar_SecuredNote);
        etTitle = (EditText) findViewById(R.id.et_sn_title);
        etNote = (EditText) findViewById(R.id.et_sn_note);

        // Starting every string as empty rather than null lets the equals checks in save and in
        // SaveDataTask run without a null case.
        snPreviousTitle = snTitle = snNote = snDate = "";
        fHelper = new FileHelper(getApplicationContext());
        intent = getIntent();

        isNewSetup = intent.getBooleanExtra("setupNewNote", false);
        createToolbar(toolbar);
        setHints();

        TextView tvTitle = (TextView) findViewById(R.id.tvSecuredNoteActivityTitle);
        TextView tvDate = (TextView) findViewById(R.id.tvSetupHint_SecuredNote);
        String hint = getString(R.string.set_up_secured_note_hint);

        if (!isNewSetup) {
            String snName = intent.getStringExtra(SN_NAME);
            // If no stored object comes back, the fields stay empty and the default setup hint
            // remains.
            JSONObject savedSN = fHelper.getJsonObject(snName, "SN");
            if (savedSN != null) {
                try {
                    snTitle = (String) savedSN.get(SN_NAME);
                    snNote = (String) savedSN.get(SN_NOTE);
                    // In edit mode the subtitle shows the stored timestamp instead of the setup
                    // hint.
                    hint = getString(R.string.last_modified) + ": " + savedSN.get(SN_DATE);
                    snPreviousTitle = snTitle;
                } catch (JSONException e) {
                    Log.e("AddSecuredNoteActivity", "Cannot parse JSON file");
                }
            }

            etTitle.setText(snTitle);
            etNote.setText(snNote);

            tvTitle.setText(getString(R.string.edit));
        } else {
            tvTitle.setText(getString(R.string.add));
        }

        tvDate.setText(hint);

        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is inflated with attachToRoot false and then added explicitly, so adView is
        // the unit's own root rather than the container.
        adView = (LinearLayout) inflater.inflate(R.layout.ad_native_unit_single, nativeAdContainer, false);
        nativeAdContainer.addView(adView);

        // Create a native ad request
        nativeAd = new NativeAd(this, getResources().getString(R.string.native_vaultinside));

        nativeAd.setAdListener(this);

        // Initiate a request to load an ad.
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Ignores callbacks for any ad other than the one this activity requested.
        if (nativeAd == null || nativeAd != ad) {
            return;
        }

        // Unregister last ad
        nativeAd.unregisterView();

        inflateAd(nativeAd, adView, AddSecuredNoteActivity.this);

        // The listener only logs which part was pressed and returns false, so the touch is not
        // consumed and the SDK's own click handling still runs.
        nativeAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (view.getId()) {
                        case R.id.nativeAdCallToAction:
                            Log.d(TAG, "Call to action button clicked");
                            break;
                        case R.id.nativeAdMedia:
                            Log.d(TAG, "Main image clicked");
                            break;
                        default:
                            Log.d(TAG, "Other ad component clicked");
                            break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Ad error callback
    }

    @Override
    public void onAdClicked(Ad ad) {
        // Ad clicked callback
    }

    /**
     * Binds title, body, call to action and icon into adView, sizes the media view, and registers
     * adView for clicks.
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

        // Setting the Text
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());
        nativemainlayout.setVisibility(View.VISIBLE);
        textsponsored.setVisibility(View.VISIBLE);
        // The media view is hidden, so the unit shows the icon, text and button only.
        nativeAdMedia.setVisibility(View.GONE);

        // Downloading and setting the ad icon.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        // Size the media view from the cover image, capped at a third of the screen height.
        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        int width = adCoverImage.getWidth();
        int height = adCoverImage.getHeight();
        int layoutwidth;

        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();

        // Before layout adView can report width 0, so the screen width is used instead.
        layoutwidth = adView.getWidth() > 0 ? adView.getWidth() : displaymetrics.widthPixels;

        // Height follows the cover's aspect ratio, capped at a third of the screen. Example: width
        // 1080, cover 1200x628 gives 1080/1200*628 = 565; on a 1920-pixel screen the cap is 640,
        // so 565 is used, while a square cover (1080) is cut to 640. A zero cover width gives
        // infinity, whose int cast is Integer.MAX_VALUE, so the cap applies.
        LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(
                layoutwidth, (int) ((double) layoutwidth / width * height) > displaymetrics.heightPixels / 3 ? displaymetrics.heightPixels / 3 : (int) ((double) layoutwidth / width * height));

        nativeAdMedia.setLayoutParams(layoutparam);
        nativeAdMedia.setNativeAd(nativeAd);

        nativeAd.registerViewForInteraction(adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_secured_note, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean uniqueName;
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.bt_menu_sn_save) {

            snTitle = etTitle.getText().toString();
            snNote = etNote.getText().toString();

            // Validation runs only for new or renamed notes; an unchanged title would otherwise
            // match its own file and be rejected as a duplicate.
            if (isNewSetup || !snPreviousTitle.equals(snTitle)) {
                // Uniqueness is computed first, but the empty-title check takes precedence in the
                // branches below.
                uniqueName = isUnique(snTitle);    // check if the title is unique.. avoid duplicates
                if (snTitle.isEmpty()) {
                    Toast.makeText(this, R.string.note_title_empty, Toast.LENGTH_SHORT).show();
                    // Returning false leaves the activity open so the user can correct the title.
                    handled = false;
                } else if (!uniqueName) {
                    Toast.makeText(this, R.string.note_exists, Toast.LENGTH_SHORT).show();
                    handled = false;
                } else {
                    // The activity is passed in so the task can finish it after a successful save.
                    new SaveDataTask().execute(this);
                }
            } else {
                new SaveDataTask().execute(this);
            }
        } else if (id == R.id.bt_menu_sn_clear) {
            clearFields();
        } else if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void createToolbar(Toolbar toolbar) {
        // Create back button in the toolbar
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setHints() {
        etTitle.setHint(getString(R.string.titleHint));
    }

    /**
     * Maps each file name in the SN directory back to a title by removing every "_data" and
     * turning underscores into spaces, so "My_Note_data" becomes "My Note". It then compares that
     * title exactly, case-sensitively. A null listing counts as unique.
     */
    private boolean isUnique(String title) {
        boolean uniqueName = true;

        File dir = fHelper.getDirectory("SN");
        File[] directoryListing = dir.listFiles();
        if (directoryListing != null) {
            for (File file : directoryListing) {
                Log.d("file names", file.getName());
                String name = file.getName().replace("_data", "").replace("_", " ");
                if (title.equals(name)) {
                    uniqueName = false;
                    break;
                }
            }
        }
        return uniqueName;
    }

    private void clearFields() {
        etTitle.setText("");
        etNote.setText("");
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground builds and writes the
     * JSON, and onPostExecute dismisses the dialog and either reports failure or returns to the
     * caller.
     */
    class SaveDataTask extends AsyncTask<Activity, Void, Boolean> {

        private ProgressDialog progress = null;
        private Activity parentActivity;

        @Override
        protected Boolean doInBackground(Activity... params) {
            parentActivity = params[0];
            boolean titleSuccess=true;

            JSONObject snJson = new JSONObject();
            // Formatted with the default locale's date-time style and stored as text; onCreate
            // later shows it as the last-modified value.
            String timeStamp = SimpleDateFormat.getDateTimeInstance().format(new Date());
            try {
                snJson.put(SN_NAME, snTitle);
                snJson.put(SN_NOTE, snNote);
                snJson.put(SN_DATE, timeStamp);
            } catch (JSONException e) {

                Log.e("AddSecuredNoteActivity", "saving data JSON exception");
                titleSuccess=false;

            }
            // On a rename the old entry is deleted before the new one is stored. For a new note
            // the previous title is empty, so this call also runs, with an empty name.
            if (!snPreviousTitle.equals(snTitle)) {
                fHelper.deleteJSONObject(snPreviousTitle, "SN");
            }
            fHelper.storeJsonObject(snJson, "SN");

            // The result reflects only whether the fields could be put into the JSON object; the
            // storage calls above do not affect it.
            return titleSuccess;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(AddSecuredNoteActivity.this, null,
                    AddSecuredNoteActivity.this.getString(R.string.saving_data));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            super.onPostExecute(result);
            if(!result){
                Toast.makeText(AddSecuredNoteActivity.this, getString(R.string.saving_failed), Toast.LENGTH_LONG).show();
            }else{
                // The caller reads "msgForToast" from the result to show the saved message.
                intent.putExtra("msgForToast", getApplicationContext().getString(R.string.data_saved));
                setResult(Activity.RESULT_OK, intent);
                // Finishes the activity passed to execute, which is this activity.
                parentActivity.finish();
            }
        }
    }
}
