/*
 * Lets the user create a new secured photo entry or edit an existing one. An entry is a title plus
 * one front thumbnail, kept through FileHelper in the "SP" area as a JSON record and a picture
 * file. onCreate chooses new or edit mode from an intent extra, loads any saved record and
 * thumbnail, and requests a native ad; onAdLoaded fills the ad unit when the ad arrives. The
 * camera writes to a temporary file, and onActivityResult turns it into a scaled, rotated bitmap
 * held in memory before deleting the file. The save menu item checks the title and hands off to
 * SaveDataTask, which writes both parts in the background and then finishes the activity with a
 * message for the caller.
 */
package com.melravel.fullsecurity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.RelativeLayout;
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

/** This class add a new Picture or edit an existed Picture */
public class AddSecuredPhotoActivity extends AppCompatActivity implements AdListener {

    /**
     * Serves as the JSON key of the title and as the intent extra naming the entry to open for
     * editing.
     */
    public final static String SP_NAME = "name";
    /**
     * JSON key whose value is the file name of the stored front thumbnail.
     */
    public final static String SP_FRONT = "frontFileName";
    /**
     * Suffix added to the title to form the picture file name when a bitmap is saved.
     */
    public final static String THUMBNAIL_FRONT_TAG = "thumbnail_front";
    /**
     * File name used when no stored thumbnail name exists; it is written into the record if the
     * entry is saved without a new picture.
     */
    public static final String DEFAULT_THUMBNAIL_FRONT = "spFrontThumbnail";
    protected static final String TAG = AddSecuredPhotoActivity.class.getSimpleName();

    // picture variables
    String tempFileName;
    /**
     * Starts as the saved or default name and is replaced by title plus THUMBNAIL_FRONT_TAG at
     * save time, but only when a bitmap exists.
     */
    String frontThumbFileName;
    /**
     * Either loaded from storage or produced by the camera; it goes through PhotoUtil.clearBitmap
     * before being replaced, when fields are cleared and in onDestroy.
     */
    Bitmap frontThumbnail;
    /**
     * Becomes true once a camera picture has replaced the thumbnail in this session.
     */
    Boolean haveNewFrontThumbnail;
    // fHandle Object
    FileHelper fHelper;
    // vars
    String spTitle, spPreviousTitle;
    Intent intent;
    /**
     * Chooses the onCreate branch and forces the name uniqueness check on save even when the title
     * matches the empty previous title.
     */
    Boolean isNewSetup;
    // layout elements
    EditText etTitle;
    ImageView ivFront;
    Toolbar toolbar;
    /**
     * Request code passed to the camera; onActivityResult stores a picture only for this code.
     */
    static final int FRONT_PICTURE = 0;

    // NativeAd
    private NativeAd nativeAd;
    /**
     * Unused by the code in this class.
     */
    private AdChoicesView adChoicesView;
    /**
     * The inflated ad unit is added to this container at creation, and inflateAd fills it once an
     * ad has loaded.
     */
    private LinearLayout nativeAdContainer;
    private LinearLayout adView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_secured_photo);
        etTitle = (EditText) findViewById(R.id.et_title);
        TextView tvTitle = (TextView) findViewById(R.id.tvSecuredPhotoActivityTitle);
        ivFront = (ImageView) findViewById(R.id.ivFront);
        toolbar = (Toolbar) findViewById(R.id.toolbar_SecuredPhoto);

        spTitle = "";
        spPreviousTitle = "";
        // a screen made again while the camera app was in front still needs its picture path
        tempFileName = (savedInstanceState != null) ? savedInstanceState.getString("tempFileName") : null;
        frontThumbFileName = null;
        fHelper = new FileHelper(getApplicationContext());
        haveNewFrontThumbnail = false;
        intent = getIntent();

        isNewSetup = intent.getBooleanExtra("setupNewSecuredPhoto", false);
        createToolbar(toolbar);
        setHints();

        // A new entry shows the bundled placeholder and keeps the default file name, so saving
        // without a photo stores DEFAULT_THUMBNAIL_FRONT in the record.
        if (isNewSetup) {
            // set default picture
            frontThumbFileName = DEFAULT_THUMBNAIL_FRONT;
            ivFront.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
            tvTitle.setText(getString(R.string.add));
        } else {
            String spName = intent.getStringExtra(SP_NAME);
            // If no record comes back, the title stays empty and the file name falls back to the
            // default just below.
            JSONObject savedSP = fHelper.getJsonObject(spName, "SP");
            if (savedSP != null) {
                try {
                    frontThumbFileName = (String) savedSP.get(SP_FRONT);
                    spTitle = (String) savedSP.get(SP_NAME);
                    // Keeping the loaded title lets the save path tell a rename from an update and
                    // remove the old record.
                    spPreviousTitle = spTitle;
                } catch (JSONException e) {
                    Log.e("AddSecuredPhotoActivity", "Cannot parse JSON file");
                }
            }
            if (frontThumbFileName == null) frontThumbFileName = DEFAULT_THUMBNAIL_FRONT;

            // A null bitmap means nothing could be read for that name, so the placeholder drawable
            // is shown instead.
            frontThumbnail = fHelper.getPicture(frontThumbFileName, "SP");

            if (frontThumbnail != null) {
                ivFront.setImageBitmap(frontThumbnail);
            } else {
                ivFront.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
            }

            etTitle.setText(spTitle);
            tvTitle.setText(getString(R.string.edit));
        }

        // Tapping the thumbnail opens it enlarged in a dialog.
        ivFront.setOnClickListener(new thumbnailClickListener());
        // Call the fb native advertising
        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        // attachToRoot is false, so the unit is returned without a parent and then added to the
        // container explicitly.
        adView = (LinearLayout) inflater.inflate(R.layout.ad_native_unit_single, nativeAdContainer, false);
        nativeAdContainer.addView(adView);

        // Create a native ad request with the placement ID from the resources.
        nativeAd = new NativeAd(this, getResources().getString(R.string.native_vaultinside));
        // Only onAdLoaded acts on the callbacks; errors and clicks are ignored.
        nativeAd.setAdListener(this);

        // Initiate a request to load an ad.
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);

    }

    /**
     * A native ad needs a special view to be displayed.
     * The ad assets are filled into the given view.
     *
     * @param nativeAd the nativeAd to obtain assets from.
     * @param adView   the native ad assets will be rendered here.
     * @param context  used to read the display metrics.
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

        // Use the cover image size to scale the media view
        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        int bannerWidth = adCoverImage.getWidth();
        int bannerHeight = adCoverImage.getHeight();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width;
        // Fall back to the screen width if the view has not been measured yet
        if (adView.getWidth() > 0) {
            width = adView.getWidth();
        } else {
            width = metrics.widthPixels;
        }

        // Set the size of the ad, at most a third of the screen height
        int properheight = (int) ((double) width / bannerWidth * bannerHeight);
        // The cover image is scaled to the view width while keeping its aspect ratio. For example,
        // a 1200x628 cover in a 1080 pixel wide view gives 1080 / 1200 * 628 = 565. The height is
        // then capped at a third of the screen height, which is 640 on a 1920 pixel tall screen.
        nativeAdMedia.setLayoutParams(new LinearLayout.LayoutParams(width, Math.min(properheight, metrics.heightPixels / 3)));

        // Display the cover image.
        nativeAdMedia.setNativeAd(nativeAd);

        // Register the ad view to listen for clicks.
        nativeAd.registerViewForInteraction(adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_secured_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.bt_menu_sp_save:
                spTitle = etTitle.getText().toString();
                // Uniqueness matters only when creating or renaming; an edit that keeps its title
                // saves straight over its own record.
                if (isNewSetup | (!spPreviousTitle.equals(spTitle))) {
                    boolean spUnique = true;
                    File dir = fHelper.getDirectory("SP");
                    // If listFiles returns null, for instance when the directory cannot be read,
                    // no names are compared and every title counts as unique.
                    File[] directoryListing = dir.listFiles();
                    // check if name already exist
                    if (directoryListing != null) {
                        for (File file : directoryListing) {
                            Log.d("file names", file.getName());
                            String dataName = file.getName();
                            // A title clashes with any file whose name, with "_data" removed,
                            // equals the title as returned by FileHelper.removeWhiteSpace.
                            dataName = dataName.replace("_data", "");
                            if (fHelper.removeWhiteSpace(spTitle).equals(dataName)) {
                                spUnique = false;
                                break;
                            }

                        }

                    }
                    // An empty title wins over the duplicate result; returning false without
                    // saving keeps the screen open for correction.
                    if (spTitle.isEmpty()) {
                        retVal = false;
                        Toast.makeText(this, R.string.sp_title_empty, Toast.LENGTH_SHORT).show();
                    } else if (spUnique == false) {
                        retVal = false;
                        Toast.makeText(this, R.string.sp_name_exists, Toast.LENGTH_SHORT).show();
                    } else { //All is OK save the Secured Photo
                        // The task closes the activity itself once saving succeeds.
                        new SaveDataTask().execute(this);
                    }

                } else {
                    // title unchanged, update the existing entry
                    new SaveDataTask().execute(this);
                }
                break;
            case R.id.bt_menu_sp_clear:
                // This clears the form and also deletes the stored entry, as described at
                // clearFields.
                clearFields();
                break;
            case android.R.id.home:
                // Up navigation returns to the parent activity and discards unsaved changes.
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    private void setHints() {
        etTitle.setHint(getString(R.string.titleHint));
    }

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
     * Empties the title and shows the placeholder, then deletes the stored record under spTitle,
     * the title held in memory rather than the emptied field. If a bitmap is loaded, its picture
     * file is deleted as well. The bitmap is released, and a toast appears only when both
     * deletions report success.
     */
    private void clearFields() {

        // set default picture
        etTitle.setText("");
        ivFront.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        // delete SP
        boolean jsonDeleted = fHelper.deleteJSONObject(spTitle, "SP");
        boolean picturesDeleted = true;
        if (frontThumbnail != null)
            picturesDeleted = fHelper.deletePicture(frontThumbFileName, "SP");

        frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);

        if (jsonDeleted && picturesDeleted) {
            Toast toast = Toast.makeText(this, getString(R.string.data_deleted), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Wired to the camera button (bFront) from the layout. The camera writes the full-size photo
     * to a fresh file in the app's external files directory, and the path is kept in tempFileName
     * for onActivityResult.
     */
    public void startCamera(View view) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Stays -1 for any view other than bFront, so such a result never becomes the thumbnail.
        int requestCode = -1;
        File photoFile = null;
        // Does nothing when no installed app can handle image capture.
        if (intent.resolveActivity(getPackageManager()) != null) {
            if (view.getId() == R.id.bFront) requestCode = FRONT_PICTURE;
            try {
                photoFile = PhotoUtil.createImageFileForCamera(getApplicationContext().getExternalFilesDir(null));
                tempFileName = photoFile.getAbsolutePath();
            } catch (IOException e) {
                Log.e("AddSecuredPhotoActivity", "create temporary picture file failed");
                // If the file cannot be created, the activity finishes with an error message in
                // the result intent for the caller to show.
                this.intent.putExtra("msgForToast", getApplicationContext().getString(R.string.camera_failed));
                setResult(RESULT_OK, this.intent);
                finish();
            }
            if (photoFile != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(intent, requestCode);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // null too when the camera answered OK but left no picture in the file
        Bitmap bitmap = (resultCode == RESULT_OK) ? BitmapFactory.decodeFile(tempFileName) : null;
        if (bitmap != null) {
            // We scale down the picture, because we show it shrinked anyway
            int rotate = PhotoUtil.getPictureRotation(tempFileName);
            // the thumbnail is sized to the container layout
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.container);
            Bitmap scaledBitmap = PhotoUtil.createThumbnail(bitmap, layout);
            // The full-size decode is released at once, because only the small version is kept.
            bitmap.recycle();
            // Rotation read from the photo file is applied to the thumbnail, so only the small
            // bitmap is rotated.
            scaledBitmap = PhotoUtil.rotateImage(scaledBitmap, rotate);
            // So we set the shrinked bitmap to the ImageView
            if (requestCode == FRONT_PICTURE) {
                ivFront.setImageBitmap(scaledBitmap);
                // The previous bitmap is released before the field points at the new one, so only
                // one thumbnail stays in memory.
                frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);
                frontThumbnail = scaledBitmap;
                haveNewFrontThumbnail = true;
            }
        }
        // delete temporary file
        File tempFile = new File(tempFileName);
        // The temporary photo is deleted on every result, including a cancel, so until saving the
        // picture exists only in memory.
        boolean deleted = tempFile.delete();
        if (deleted) Log.d("AddSecuredPhotoActivity", "Deleting temp file successful");
        else Log.e("AddSecuredPhotoActivity", "Deleting temp file failed");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera file path if the activity is recreated while the camera is open;
        // onCreate reads it back.
        outState.putString("tempFileName", tempFileName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the thumbnail's memory when the screen is destroyed.
        frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);
    }


    /**
     * Saves the entry off the main thread behind a progress dialog. It takes the activity as its
     * only parameter so that onPostExecute can finish it.
     */
    class SaveDataTask extends AsyncTask<Activity, Void, Boolean> {

        private ProgressDialog progress = null;
        private Activity parentActivity;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(AddSecuredPhotoActivity.this, null, getString(R.string.saving_data));
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Activity... params) {
            parentActivity = params[0];
            Boolean picturesSuccess = true, jsonSuccess = true;
            // The old file name is kept so that a rename can remove the picture stored under it.
            String previousFrontFileName = frontThumbFileName;
            // With a bitmap, the file name comes from the title, so "Trip" becomes
            // "Tripthumbnail_front"; without one, the loaded or default name is reused.
            if (frontThumbnail != null) frontThumbFileName = spTitle + THUMBNAIL_FRONT_TAG;
            // prepare JSON name, front picture file name
            JSONObject spJson = new JSONObject();
            try {
                spJson.put(SP_NAME, spTitle);
                spJson.put(SP_FRONT, frontThumbFileName);

            } catch (JSONException e) {
                Log.e(TAG, "saving data JSON exception");
                jsonSuccess = false;
            }
            // delete JSON and picture of the previous title if it is renamed
            if (!spPreviousTitle.equals(spTitle)) {
                fHelper.deleteJSONObject(spPreviousTitle, "SP");
                // Without a bitmap the name is unchanged, so the old picture is not deleted and
                // the new record still points to it.
                if (!previousFrontFileName.equals(frontThumbFileName))
                    fHelper.deletePicture(previousFrontFileName, "SP");
            }
            // The result of this call does not affect the return value; only building the JSON and
            // saving the picture decide success.
            fHelper.storeJsonObject(spJson, "SP");

            // store pictures
            if (frontThumbnail != null)
                picturesSuccess = fHelper.savePicture(frontThumbnail, frontThumbFileName, "SP");

            if (picturesSuccess && jsonSuccess) return true;
            else return false;

        }

        @Override
        protected void onPostExecute(Boolean retVal) {
            progress.dismiss();
            super.onPostExecute(retVal);
            // On success the caller's intent comes back with a message to show; on failure the
            // screen stays open with the user's input intact.
            if (retVal) {
                intent.putExtra("msgForToast", getApplicationContext().getString(R.string.data_saved));
                setResult(RESULT_OK, intent);
                parentActivity.finish();
            } else {
                Toast toast = Toast.makeText(AddSecuredPhotoActivity.this, getString(R.string.saving_failed), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Shows the current frontThumbnail in a borderless dialog with a transparent background; with
     * no bitmap loaded, the dialog image is empty.
     */
    private class thumbnailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Dialog imageDialog = new Dialog(AddSecuredPhotoActivity.this);
            imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            View dialogView = getLayoutInflater().inflate(R.layout.image_dialog_layout, null);
            imageDialog.setContentView(dialogView);
            imageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            ImageView ivDialogImage = (ImageView) dialogView.findViewById(R.id.dialogImage);

            if (v.getId() == R.id.ivFront) {
                ivDialogImage.setImageBitmap(frontThumbnail);
            }

            imageDialog.show();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {

        // Ignores callbacks for any ad other than the one requested in onCreate.
        if (nativeAd == null || nativeAd != ad) {
            // Ignore ads other than the current one
            return;
        }
        // Unregister last ad
        nativeAd.unregisterView();

        // inflateAd ends by registering adView for interaction, so the previous registration must
        // be removed first.
        inflateAd(nativeAd, adView, this);

        // The listener only logs which part was touched; returning false lets the touch carry on
        // to normal click handling.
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
                                                        break;
                                                }
                                            }
                                            return false;
                                        }
                                    }
        );

    }

    /**
     * On a load error nothing is filled into adView, which stays empty in its container.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
    }

    @Override
    public void onAdClicked(Ad ad) {
    }
}
