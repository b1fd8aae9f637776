/*
 * Lets the user keep a driver license record made of a memo text and front and back photos.
 * onCreate loads the saved JSON object and two thumbnail bitmaps through FileHelper, shows them,
 * and starts loading a native ad into its container. A camera button (startCamera) has the camera
 * write to a temporary file whose path survives activity recreation; onActivityResult turns that
 * file into a scaled, rotated thumbnail, marks that side as new and deletes the file. The save
 * menu item writes memo and thumbnails on a background SaveDataTask only when something changed,
 * while the clear item deletes the stored record and pictures.
 */
package com.melravel.fullsecurity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.melravel.fullsecurity.util.PhotoUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverLicenseActivity extends AppCompatActivity implements AdListener {

    /**
     * Used as the log tag in the ad touch listener.
     */
    protected static final String         TAG             = DriverLicenseActivity.class.getSimpleName();
    Toolbar                                 toolbar;
    ImageView                               ivFront, ivBack;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * which side was photographed.
     */
    static final int             FRONT_PICTURE = 0,
                                            BACK_PICTURE = 1;
    EditText                                etMemo;
    Intent                                  intent;
    /**
     * tempFileName holds the absolute path of the camera output file, set in startCamera and read
     * once the camera returns. The thumbnail names come from the saved JSON, or from fixed
     * defaults in onCreate when it has none.
     */
    String                                  tempFileName = null,
                                            frontThumbFileName = null,
                                            backThumbFileName = null;
    Bitmap                                  frontThumbnail, backThumbnail;
    FileHelper                              fHelper = null;
    /**
     * Set only in onActivityResult, once a new picture was taken for that side; together with the
     * memo they decide whether saving has anything to write.
     */
    boolean                                 frontNew, backNew;
    /**
     * Last loaded or saved memo text, compared with the edit text when saving.
     */
    String                                  memo = null;
    /**
     * DL_TAG is both the name the JSON object is stored under and its "name" field; the other
     * three are the JSON keys.
     */
    public static final String              DL_TAG = "driver_license";
    public static final String              DL_MEMO = "memo";
    public static final String              DL_FRONT = "frontFileName";
    public static final String              DL_BACK = "backFileName";

    private AdChoicesView adChoicesView;
    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;
    private LinearLayout adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_license);
        if (savedInstanceState != null) {       // made again while the camera app was in front
            tempFileName = savedInstanceState.getString("tempFileName");
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar_driverlicense);
        ivFront = (ImageView) findViewById(R.id.ivDlFront);
        ivBack = (ImageView) findViewById(R.id.ivDlBack);
        etMemo = (EditText) findViewById(R.id.et_dl_number);
        memo = "";

        fHelper = new FileHelper(getApplicationContext());
        intent = getIntent();
        // A null result means no record is stored yet, so the three fields stay null and the
        // defaults below apply.
        JSONObject savedDL = fHelper.getJsonObject(DL_TAG, "DV");
        if (savedDL != null) {
            // get throws JSONException for a missing key, so fields after the failing one stay
            // unset: with front present but back missing, backThumbFileName stays null and memo
            // stays "", then the default back name is used.
            try {
                frontThumbFileName = (String) savedDL.get(DL_FRONT);
                backThumbFileName = (String) savedDL.get(DL_BACK);
                memo = (String) savedDL.get(DL_MEMO);
            } catch (JSONException e) {
                Log.e("DriverLicenseActivity", "Cannot load JSON file");
            }
        }
        // Default names give a fresh record stable file names for both getPicture here and
        // savePicture in SaveDataTask.
        if (frontThumbFileName == null) {
            frontThumbFileName = "dlFrontThumbnail";
        }
        if (backThumbFileName == null) {
            backThumbFileName = "dlBackThumbnail";
        }
        // A null picture means nothing is stored under that name; the placeholder is shown and the
        // null thumbnail also makes the tap dialog and clearFields skip that side.
        frontThumbnail = fHelper.getPicture(frontThumbFileName, "DV");
        if (frontThumbnail != null) {
            ivFront.setImageBitmap(frontThumbnail);
        } else {
            ivFront.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        }
        backThumbnail = fHelper.getPicture(backThumbFileName, "DV");
        if (backThumbnail != null) {
            ivBack.setImageBitmap(backThumbnail);
        } else {
            ivBack.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        }
        frontNew = false;
        backNew = false;
        etMemo.setText(memo);
        createToolbar(toolbar);
        TextView tvTitle = (TextView) findViewById(R.id.tvDriverLicenseActivityTitle);
        // The "exists" extra of the starting intent picks the title; when it is absent the screen
        // counts as adding.
        if (!intent.getBooleanExtra("exists", false)) {     // adding means existing is false
            tvTitle.setText(getString(R.string.add));
        } else {                                            // existing is true -> editing
            tvTitle.setText(getString(R.string.edit));
        }
        TextView tvLabel = (TextView) findViewById(R.id.tvDriverLicenseLabel);
        tvLabel.setText(getString(R.string.title_activity_driver_license));

        setHints();

        // One listener class serves both images and picks the side by view id.
        ivFront.setOnClickListener(new thumbnailClickListener());
        ivBack.setOnClickListener(new thumbnailClickListener());

        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with attachToRoot false and then added explicitly, so the container holds the
        // ad layout before any ad has loaded.
        adView = (LinearLayout) inflater.inflate(R.layout.ad_native_unit_single, nativeAdContainer, false);
        nativeAdContainer.addView(adView);

        nativeAd = new NativeAd(this, getResources().getString(R.string.native_vaultinside));
        nativeAd.setAdListener(this);
        // Loading runs asynchronously; the outcome arrives in onAdLoaded or onError because this
        // activity is the listener.
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);

    }

    /**
     * Fills the given ad layout from the loaded ad's texts and icon, sizes the media view from the
     * cover image, binds the ad to it and registers the whole layout for clicks.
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

        // Set the Text.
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
        // Cover image size in pixels, used only for the aspect ratio below.
        int width = adCoverImage.getWidth();
        int height = adCoverImage.getHeight();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        int imageWidth;
        // Before the first layout pass the view's width is 0, so the screen width is used instead.
        if (adView.getWidth() > 0) {
            imageWidth = adView.getWidth();
        } else {
            imageWidth = displayMetrics.widthPixels;
        }

        // Height keeping the cover image's aspect ratio
        int imageCalculatedHeight = (int) ((double) imageWidth / width * height);

        // We set a maximum height for the ad
        int maxHeight = displayMetrics.heightPixels / 3;

        // Example: width 1080 and a 1200x628 cover give 1080/1200*628 = 565; on a 1920 pixel high
        // screen the cap is 640, so 565 is kept.
        int imageRealHeight = Math.min(imageCalculatedHeight, maxHeight);

        nativeAdMedia.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageRealHeight));

        nativeAdMedia.setNativeAd(nativeAd);

        // Register the View for Interactions
        nativeAd.registerViewForInteraction(adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver_license, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means the item was handled here; unknown items fall through to the superclass.
        boolean result = true;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Returns to the parent activity declared for this one.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.bt_menu_dl_save:
                String newMemo = etMemo.getText().toString();
                // Example: memo "AB123" loaded, the text unchanged and no new photo taken: the
                // activity finishes at once with RESULT_OK and no message extra.
                if (newMemo.equals(memo) && !frontNew && !backNew) {        // no changes have been made
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // memo must be updated before the task starts, because doInBackground reads
                    // the field rather than the text box.
                    memo = newMemo;
                    new SaveDataTask().execute(this);
                }
                break;
            case R.id.bt_menu_dl_clear:
                // clearFields empties the text box but not the memo field, so a later save with
                // empty text still counts as a change and is written.
                clearFields();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * create toolbar for the activity
     * @param toolbar
     */
    private void createToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Start the camera with the according intent
     * @param view
     */
    public void startCamera(View view) {
        // create template of intent to indicate the action it is going to do
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // be sure there is a camera app to be used
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // init requestCode and get reference to button pushed
            int requestCode = -1;
            // The pressed button's id selects the request code; any other view leaves -1, which
            // matches neither branch in onActivityResult.
            if (view.getId() == R.id.bDlFront) {
                requestCode = FRONT_PICTURE;
            } else if (view.getId() == R.id.bDlBack) {
                requestCode = BACK_PICTURE;
            }

            // create File for storing picture
            File photo = null;
            try {
                // The file is created in the app's external files directory; only its path is kept
                // here.
                photo = PhotoUtil.createImageFileForCamera(getExternalFilesDir(null));
                tempFileName = photo.getAbsolutePath();     // remember the path to read the picture back in onActivityResult
                // we are not actually writing the pic in this activity
            } catch (IOException e) {
                // error after creating the file
                Log.e("DriverLicenseActivity", "create temporary picture file failed");
                // On failure the starting intent carries a message under "msgForToast" and is
                // returned with RESULT_OK before the activity finishes.
                intent.putExtra("msgForToast", getApplicationContext().getString(R.string.camera_failed));
                setResult(RESULT_OK, intent);
                finish();
            }

            // if file was created
            if (photo != null) {
                // EXTRA_OUTPUT makes the camera write the full picture into this file, so
                // onActivityResult reads the file and ignores the returned data intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                startActivityForResult(takePictureIntent, requestCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result from startCamera
        // null too when the camera answered OK but left no picture in the file
        Bitmap thisPicture = (resultCode == RESULT_OK) ? BitmapFactory.decodeFile(tempFileName) : null;
        // A cancelled capture, or an empty file, gives null and skips the thumbnail step while
        // still deleting the file below.
        if (thisPicture != null) {

            // create scaled picture
            int rotation = PhotoUtil.getPictureRotation(tempFileName);
            // The scroll view is passed to createThumbnail together with the full picture.
            ScrollView sv = (ScrollView) findViewById(R.id.ScrollView_driverlicense);
            Bitmap scaledPicture = PhotoUtil.createThumbnail(thisPicture, sv);
            // The full-size bitmap is released right after scaling so only the thumbnail stays in
            // memory.
            thisPicture.recycle();
            // The rotation was read from the temporary file first, because that file is deleted at
            // the end of this method.
            scaledPicture = PhotoUtil.rotateImage(scaledPicture, rotation);

            if (requestCode == FRONT_PICTURE) {                          // front picture was taken
                ivFront.setImageBitmap(scaledPicture);
                // The view already shows the new bitmap before the old thumbnail is cleared, so
                // the ImageView never holds a released bitmap.
                frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);
                frontThumbnail = scaledPicture;
                frontNew = true;
            } else if (requestCode == BACK_PICTURE) {
                ivBack.setImageBitmap(scaledPicture);
                backThumbnail = PhotoUtil.clearBitmap(backThumbnail);
                backThumbnail = scaledPicture;
                backNew = true;
            }
        }
        // Deleting the temporary pic
        File deleteTempFile = new File(tempFileName);
        // The temporary file is deleted after every camera result, cancelled ones too; a failed
        // delete is only logged.
        boolean deleted = deleteTempFile.delete();
        if (deleted) {
            Log.d("DriverLicenseActivity", "Deleting temp file successful");
        } else {
            Log.e("DriverLicenseActivity", "Deleting temp file failed");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera output path when the activity is recreated while the camera is in
        // front; onCreate restores it.
        outState.putString("tempFileName", tempFileName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases both thumbnails when the activity is destroyed.
        frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);
        backThumbnail = PhotoUtil.clearBitmap(backThumbnail);

    }

    /**
     * sets hints in edittexts
     */
    private void setHints() {
        TextInputLayout tilDlNumHint = (TextInputLayout) findViewById(R.id.text_input_layout_dl_number);
        tilDlNumHint.setHint(getString(R.string.enter_license_number));
    }

    /**
     * Gets called when the delete button is pushed. It clears all fields and deletes the
     * JSONObject and the stored pictures. Pictures are only deleted if a thumbnail is loaded.
     */
    private void clearFields() {
        etMemo.setText("");
        ivFront.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        ivBack.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));

        // Removes the stored JSON record saved under DL_TAG.
        boolean dataDeleted = fHelper.deleteJSONObject(DL_TAG, "DV");
        boolean frontPicDeleted = true;
        boolean backPicDeleted = true;
        // Pictures are deleted only for sides with a thumbnail in memory; a side without one
        // counts as deleted.
        if (frontThumbnail != null) {
            frontPicDeleted = fHelper.deletePicture(frontThumbFileName, "DV");
        }
        if (backThumbnail != null) {
            backPicDeleted = fHelper.deletePicture(backThumbFileName, "DV");
        }
        frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);
        backThumbnail = PhotoUtil.clearBitmap(backThumbnail);
        // The confirmation toast appears only when all three deletions succeeded; otherwise
        // nothing is shown.
        if (dataDeleted && frontPicDeleted && backPicDeleted) {
            Toast.makeText(this, getString(R.string.data_deleted), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the record off the UI thread from the activity's fields; it takes the activity as its
     * single parameter so it can finish it after a successful save.
     */
    class SaveDataTask extends AsyncTask<Activity, Void, Boolean> {

        private Activity parentActivity;
        private ProgressDialog progress = null;

        @Override
        protected Boolean doInBackground(Activity... params) {
            // The activity passed in execute(this).
            parentActivity = params[0];
            boolean memoSaved = true;
            boolean frontPictureSaved = true;
            boolean backPictureSaved = true;

            // create JSONObject to save
            JSONObject userdata = new JSONObject();
            try {
                userdata.put("name", DL_TAG);
                userdata.put(DL_MEMO, memo);
                userdata.put(DL_FRONT, frontThumbFileName);
                userdata.put(DL_BACK, backThumbFileName);
            } catch (JSONException e) {
                Log.e("DriverLicenseActivity", "saving data JSON exception");
                memoSaved = false;
            }
            // The JSON object is handed to storeJsonObject even when a put failed; only the put
            // step feeds memoSaved.
            fHelper.storeJsonObject(userdata, "DV");

            // A null thumbnail has nothing to write and counts as saved.
            if (frontThumbnail != null) {
                frontPictureSaved = fHelper.savePicture(frontThumbnail, frontThumbFileName, "DV");
            }
            if (backThumbnail != null) {
                backPictureSaved = fHelper.savePicture(backThumbnail, backThumbFileName, "DV");
            }
            // Success needs the memo JSON and both pictures.
            if (frontPictureSaved && backPictureSaved && memoSaved) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Modal progress dialog shown before the background work and dismissed in
            // onPostExecute.
            progress = ProgressDialog.show(DriverLicenseActivity.this, null, getString(R.string.saving_data));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            super.onPostExecute(result);
            if (result) {
                // On success the message travels back on the starting intent as the RESULT_OK
                // result, then the activity finishes.
                intent.putExtra("msgForToast", getApplicationContext().getString(R.string.data_saved));
                setResult(RESULT_OK, intent);
                parentActivity.finish();
            } else {
                // On failure the activity stays open with the user's edits, so saving can be
                // retried.
                Toast.makeText(DriverLicenseActivity.this, getString(R.string.saving_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the tapped side's thumbnail in a borderless dialog; a new dialog is built on every
     * tap.
     */
    private class thumbnailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final Dialog dialog = new Dialog(DriverLicenseActivity.this);
            // requestFeature has to come before setContentView, or Android rejects it.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            View v = getLayoutInflater().inflate(R.layout.image_dialog_layout, null);
            dialog.setContentView(v);
            // Transparent window background so only the image is visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ImageView ivDialogImage = (ImageView) v.findViewById(R.id.dialogImage);

            int id = view.getId();
            switch (id) {
                case R.id.ivDlFront:
                    // With no thumbnail the dialog is built but never shown.
                    if (frontThumbnail != null) {
                        ivDialogImage.setImageBitmap(frontThumbnail);
                        dialog.show();
                    }
                    break;
                case R.id.ivDlBack:
                    if (backThumbnail != null) {
                        ivDialogImage.setImageBitmap(backThumbnail);
                        dialog.show();
                    }
                    break;
            }
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Ignores callbacks for any ad object other than the one this activity loaded.
        if (nativeAd == null || nativeAd != ad) {
            return;
        }
        // Drops earlier view bindings before inflateAd registers the layout again.
        nativeAd.unregisterView();
        inflateAd(nativeAd, adView, this);

        // The listener only logs which part was pressed; returning false leaves the touch to the
        // ad's own handling.
        nativeAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (v.getId()) {
                        case R.id.nativeAdCallToAction:
                            Log.d(TAG, "Call to action button clicked");
                            break;
                        case R.id.nativeAdMedia:
                            Log.d(TAG, "Main image clicked");
                            break;
                        default:
                            Log.d(TAG, "Other ad component clicked");
                    }
                }
                return false;
            }
        });
    }

    /**
     * Nothing happens on a load failure, and inflateAd is never called for it.
     */
    @Override
    public void onError(Ad ad, AdError error) {

    }

    /**
     * Clicks need no handling here.
     */
    @Override
    public void onAdClicked(Ad ad) {
        // Use this callback to find out when the user clicks the ad.
    }


}
