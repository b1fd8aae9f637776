/*
 * Lets the user keep up to five photographed passport pages and a memo, stored through FileHelper
 * under "DV" as a JSON record named "passport" plus one picture per page. onCreate reads that
 * record for the five picture names and the memo, shows any stored pictures, and starts loading a
 * native ad. A page button goes through startCamera, which has the camera write to a temporary
 * file whose path is held in tempFileName; onActivityResult turns that file into a rotated
 * thumbnail, marks the page as changed and deletes the file. The save item runs SaveDataTask off
 * the UI thread only when the memo or a page changed, and the clear item deletes the stored record
 * and pictures. Tapping a thumbnail shows it enlarged in a dialog.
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
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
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

public class PassportActivity extends AppCompatActivity implements AdListener {

    /**
     * Log tag used by the ad touch listener; the other log calls pass the class name literally.
     */
    protected static final String TAG = PassportActivity.class.getSimpleName();
    // PP = passport
    public static final String PP_TAG = "passport";
    /**
     * JSON keys used both when reading the record in onCreate and when writing it in SaveDataTask,
     * so a key changed here changes both sides; a record written under the old keys would then
     * fail to load.
     */
    public static final String PP_MEMO = "memo";
    public static final String PP_1 = "page1FileName";
    public static final String PP_2 = "page2FileName";
    public static final String PP_3 = "page3FileName";
    public static final String PP_4 = "page4FileName";
    public static final String PP_5 = "page5FileName";

    /**
     * Request codes passed to the camera activity and matched again in onActivityResult to pick
     * which page the returned picture belongs to.
     */
    static final int PAGE_1_PICTURE = 0;
    static final int PAGE_2_PICTURE = 1;
    static final int PAGE_3_PICTURE = 2;
    static final int PAGE_4_PICTURE = 3;
    static final int PAGE_5_PICTURE = 4;

    /**
     * Shows and edits the memo; its text is compared with the memo field when saving to decide
     * whether anything changed.
     */
    EditText etMemo; // PP number
    LinearLayout llPage1, llPage2, llPage3, llPage4, llPage5;
    ImageView ivPP1, ivPP2, ivPP3, ivPP4, ivPP5;
    Intent intent;
    Toolbar toolbar;
    /**
     * Absolute path of the file the camera is told to write into; set in startCamera, kept across
     * recreation through onSaveInstanceState, and deleted in onActivityResult.
     */
    String tempFileName = null;
    /**
     * Names under which each page picture is stored; taken from the saved record when present,
     * otherwise defaults set in onCreate.
     */
    String page1ThumbFileName = null, page2ThumbFileName = null, page3ThumbFileName = null;
    String page4ThumbFileName = null, page5ThumbFileName = null;
    FileHelper fHelper = null;

    /**
     * Memo as last loaded or as last handed to SaveDataTask, used as the baseline for change
     * detection on save.
     */
    String memo = null;
    Bitmap page1Thumbnail, page2Thumbnail, page3Thumbnail, page4Thumbnail, page5Thumbnail;
    /**
     * True once a new camera picture has replaced that page in this session; together with the
     * memo comparison these decide whether saving has anything to write.
     */
    boolean page1new, page2new, page3new, page4new, page5new;

    //Native ads
    private LinearLayout adView;
    private LinearLayout nativeAdContainer;
    private NativeAd nativeAd;
    private AdChoicesView adChoicesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passport);
        // a screen made again while the camera app was in front still needs its picture path
        if (savedInstanceState != null) tempFileName = savedInstanceState.getString("tempFileName");

        // Looks up the views before loading data, since the loaded pictures and memo are written
        // straight into them.
        toolbar = (Toolbar) findViewById(R.id.toolbar_Passport);
        ivPP1 = (ImageView) findViewById(R.id.ivPassport1);
        ivPP2 = (ImageView) findViewById(R.id.ivPassport2);
        ivPP3 = (ImageView) findViewById(R.id.ivPassport3);
        ivPP4 = (ImageView) findViewById(R.id.ivPassport4);
        ivPP5 = (ImageView) findViewById(R.id.ivPassport5);
        llPage1 = (LinearLayout) findViewById(R.id.llPassportPhoto1);
        llPage2 = (LinearLayout) findViewById(R.id.llPassportPhoto2);
        llPage3 = (LinearLayout) findViewById(R.id.llPassportPhoto3);
        llPage4 = (LinearLayout) findViewById(R.id.llPassportPhoto4);
        llPage5 = (LinearLayout) findViewById(R.id.llPassportPhoto5);
        etMemo = (EditText) findViewById(R.id.et_pp_number);
        memo = "";
        fHelper = new FileHelper(getApplicationContext());
        intent = getIntent();

        // Get passport JSON file
        JSONObject savedPP = fHelper.getJsonObject(PP_TAG, "DV");

        if (savedPP != null) {
            // JSONObject.get throws on a missing key, so reading stops at the first absent entry;
            // later names stay null and get defaults, and memo stays the empty string set above.
            try {
                page1ThumbFileName = (String) savedPP.get(PP_1);
                page2ThumbFileName = (String) savedPP.get(PP_2);
                page3ThumbFileName = (String) savedPP.get(PP_3);
                page4ThumbFileName = (String) savedPP.get(PP_4);
                page5ThumbFileName = (String) savedPP.get(PP_5);
                memo = (String) savedPP.get(PP_MEMO);

            } catch (JSONException e) {
                Log.e("PassportActivity", "Cannot load JSON file");
            }
        }

        // set default file names if file names do not exist
        if (page1ThumbFileName == null) page1ThumbFileName = "ppPage1Thumbnail";
        // Defaults give each page a distinct fixed name, so a first save creates the record with
        // these names and later loads find the same files.
        if (page2ThumbFileName == null) page2ThumbFileName = "ppPage2Thumbnail";
        if (page3ThumbFileName == null) page3ThumbFileName = "ppPage3Thumbnail";
        if (page4ThumbFileName == null) page4ThumbFileName = "ppPage4Thumbnail";
        if (page5ThumbFileName == null) page5ThumbFileName = "ppPage5Thumbnail";

        // load old data if it exists
        page1Thumbnail = fHelper.getPicture(page1ThumbFileName, "DV");
        if (page1Thumbnail != null) {
            ivPP1.setImageBitmap(page1Thumbnail);
        } else {
            ivPP1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        }

        page2Thumbnail = fHelper.getPicture(page2ThumbFileName, "DV");
        if (page2Thumbnail != null) {
            ivPP2.setImageBitmap(page2Thumbnail);
        } else {
            ivPP2.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        }

        page3Thumbnail = fHelper.getPicture(page3ThumbFileName, "DV");
        if (page3Thumbnail != null) {
            ivPP3.setImageBitmap(page3Thumbnail);
        } else {
            ivPP3.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        }

        page4Thumbnail = fHelper.getPicture(page4ThumbFileName, "DV");
        if (page4Thumbnail != null) {
            ivPP4.setImageBitmap(page4Thumbnail);
        } else {
            ivPP4.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        }

        page5Thumbnail = fHelper.getPicture(page5ThumbFileName, "DV");
        if (page5Thumbnail != null) {
            ivPP5.setImageBitmap(page5Thumbnail);
        } else {
            ivPP5.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        }

        // Nothing has been retaken yet; these start false so an untouched screen saves nothing.
        page1new = false;
        page2new = false;
        page3new = false;
        page4new = false;
        page5new = false;
        etMemo.setText(memo);

        createToolbar(toolbar);

        // set activity title
        TextView tvTitle = (TextView) findViewById(R.id.tvPassportActivityTitle);
        // The caller's "exists" extra picks between the add and edit title; a missing extra reads
        // as false and shows add.
        if (!intent.getBooleanExtra("exists", false)) {
            tvTitle.setText(getString(R.string.add));
        } else {
            tvTitle.setText(getString(R.string.edit));
        }

        // set activity label
        TextView tvLabel = (TextView) findViewById(R.id.tvPassportLabel);
        tvLabel.setText(getString(R.string.title_activity_passport));
        setHints();

        // set click listeners for images
        ivPP1.setOnClickListener(new thumbnailClickListener());
        ivPP2.setOnClickListener(new thumbnailClickListener());
        ivPP3.setOnClickListener(new thumbnailClickListener());
        ivPP4.setOnClickListener(new thumbnailClickListener());
        ivPP5.setOnClickListener(new thumbnailClickListener());

        // load up native ad
        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        adView = (LinearLayout) inflater.inflate(R.layout.ad_native_unit_single, nativeAdContainer, false);
        nativeAdContainer.addView(adView);

        nativeAd = new NativeAd(this, getResources().getString(R.string.native_vaultinside));
        nativeAd.setAdListener(this);
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    /**
     * Fills the ad row from the loaded ad's texts and images and registers the whole row as the
     * clickable area; static, so it works only on the views and context passed in.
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
        // The media view is hidden, yet it is still sized and bound to the ad below.
        nativeAdMedia.setVisibility(View.GONE);

        // Downloading and setting the ad icon.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        // Size the media view from the cover image's aspect ratio.
        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        // Cover image size gives the aspect ratio used to size the media view.
        int bannerWidth = adCoverImage.getWidth();
        int bannerHeight = adCoverImage.getHeight();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width;
        // Before the row has been laid out its width reads 0, so the full screen width is used
        // instead.
        if (adView.getWidth() > 0) {
            width = adView.getWidth();
        } else {
            width = metrics.widthPixels;
        }
        // Height keeps the cover's aspect ratio but is capped at a third of the screen height; for
        // example width 1080 and a 1200x628 cover give 1080/1200*628 = 565, under a 1920/3 = 640
        // cap. A zero cover width makes the double division infinite, its int cast becomes
        // Integer.MAX_VALUE, and the cap wins.
        nativeAdMedia.setLayoutParams(new LinearLayout.LayoutParams(width, Math.min((int)((double)width / bannerWidth * bannerHeight), metrics.heightPixels / 3)));
        nativeAdMedia.setNativeAd(nativeAd);

        // Wire up the View with the native ad, the whole native ad will be cliked
        nativeAd.registerViewForInteraction(adView);
    }

    /**
     * Turns the layout's toolbar into the action bar with a back arrow; the title is blanked
     * because the screen shows its own title view. A null toolbar leaves the default action bar
     * untouched.
     */
    private void createToolbar(Toolbar toolbar) {

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setTitle("");

            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_passport, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Save, clear and home each return true as handled; unknown ids go to the superclass.
        switch (id) {
            case R.id.bt_menu_pp_save:
                // The memo is read from the field at save time rather than on each keystroke.
                String newMemo = etMemo.getText().toString();

                // if saved data is not new, close Activity
                if (newMemo.equals(memo) && !page1new && !page2new && !page3new && !page4new && !page5new) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // save new data
                    memo = newMemo;
                    // The activity is passed as the task parameter so onPostExecute can finish it
                    // after a successful save.
                    new SaveDataTask().execute(this);
                }
                break;
            case R.id.bt_menu_pp_clear:
                clearFields();
                break;
            case android.R.id.home:
                // Back navigation goes to the parent activity declared for this screen, not to the
                // previous entry in the back stack.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Launches the camera for the page button that was pressed; with no camera app able to take
     * the intent, nothing happens at all.
     */
    public void startCamera(View v) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        // Stays -1 if the view is not one of the five page buttons.
        int requestImageCapture = -1;
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // differentiate between different camera requests
            switch (v.getId()) {
                case R.id.bPassport1:
                    requestImageCapture = PAGE_1_PICTURE;
                    break;
                case R.id.bPassport2:
                    requestImageCapture = PAGE_2_PICTURE;
                    break;
                case R.id.bPassport3:
                    requestImageCapture = PAGE_3_PICTURE;
                    break;
                case R.id.bPassport4:
                    requestImageCapture = PAGE_4_PICTURE;
                    break;
                case R.id.bPassport5:
                    requestImageCapture = PAGE_5_PICTURE;
                    break;
                default:
                    break;
            }

            // create temporary file
            try {
                // The picture goes to a file in the app's external files directory, and its path
                // must outlive this call because the result arrives later in onActivityResult.
                photoFile = PhotoUtil.createImageFileForCamera(getExternalFilesDir(null));
                tempFileName = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("PassportActivity", "create temporary picture file failed");
                // On failure the screen closes at once, handing its caller a message to show
                // through the launch intent.
                intent.putExtra("msgForToast", getApplicationContext().getString(R.string.camera_failed));
                setResult(RESULT_OK, intent);
                finish();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera write the full picture into the file, which is why
                // onActivityResult ignores the returned data intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, requestImageCapture);
            }
        }
    }

    // this method handles data returned by Camera Intent
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // load full-size image from temporary file to Bitmap; null too when the camera answered
        // OK but left no picture in the file
        Bitmap image = (resultCode == RESULT_OK) ? BitmapFactory.decodeFile(tempFileName) : null;
        // A cancelled capture gives null and skips every page update, but the temporary file is
        // still deleted below.
        if (image != null) {
            //get the orientation of the photo
            int angle = PhotoUtil.getPictureRotation(tempFileName);
            // The full-size bitmap is reduced against the scroll view and recycled at once, so
            // only the small copy stays in memory; the thumbnail is then rotated by the angle read
            // above.
            Bitmap thumbnail = PhotoUtil.createThumbnail(image, (ScrollView) findViewById(R.id.ScrollView_passport));
            image.recycle();
            Bitmap newImage = PhotoUtil.rotateImage(thumbnail, angle);
            switch (requestCode) {
                case PAGE_1_PICTURE:
                    // Stretches the image view to its container's current width before showing the
                    // new picture.
                    ivPP1.getLayoutParams().width = llPage1.getWidth();
                    ivPP1.setImageBitmap(newImage);
                    // The previous bitmap is released only after the view shows the new one, so
                    // the view never draws a recycled bitmap.
                    page1Thumbnail = PhotoUtil.clearBitmap(page1Thumbnail);
                    page1Thumbnail = newImage;
                    page1new = true;
                    break;
                case PAGE_2_PICTURE:
                    ivPP2.getLayoutParams().width = llPage2.getWidth();
                    ivPP2.setImageBitmap(newImage);
                    // Frees the bitmap this page held before, if any, before keeping the new one.
                    if (page2Thumbnail != null) {
                        page2Thumbnail.recycle();
                        page2Thumbnail = null;
                    }
                    page2Thumbnail = newImage;
                    page2new = true;
                    break;
                case PAGE_3_PICTURE:
                    ivPP3.getLayoutParams().width = llPage3.getWidth();
                    ivPP3.setImageBitmap(newImage);
                    if (page3Thumbnail != null) {
                        page3Thumbnail.recycle();
                        page3Thumbnail = null;
                    }
                    page3Thumbnail = newImage;
                    page3new = true;
                    break;
                case PAGE_4_PICTURE:
                    ivPP4.getLayoutParams().width = llPage4.getWidth();
                    ivPP4.setImageBitmap(newImage);
                    if (page4Thumbnail != null) {
                        page4Thumbnail.recycle();
                        page4Thumbnail = null;
                    }
                    page4Thumbnail = newImage;
                    page4new = true;
                    break;
                case PAGE_5_PICTURE:
                    ivPP5.getLayoutParams().width = llPage5.getWidth();
                    ivPP5.setImageBitmap(newImage);
                    if (page5Thumbnail != null) {
                        page5Thumbnail.recycle();
                        page5Thumbnail = null;
                    }
                    page5Thumbnail = newImage;
                    page5new = true;
                    break;
                default:
                    break;
            }
        }

        // delete temporary file
        File tempFile = new File(tempFileName);
        boolean deleted = tempFile.delete();
        if (deleted) {
            Log.d("PassportActivity", "Deleting temp file successful");
        } else {
            Log.e("PassportActivity", "Deleting temp file failed");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity find the camera's output file, since the camera app may be in
        // front long enough for this one to be destroyed.
        outState.putString("tempFileName", tempFileName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //remember to clear bitmaps
        page1Thumbnail = PhotoUtil.clearBitmap(page1Thumbnail);
        page2Thumbnail = PhotoUtil.clearBitmap(page2Thumbnail);
        page3Thumbnail = PhotoUtil.clearBitmap(page3Thumbnail);
        page4Thumbnail = PhotoUtil.clearBitmap(page4Thumbnail);
        page5Thumbnail = PhotoUtil.clearBitmap(page5Thumbnail);
    }

    private void setHints() {
        // The hint is set on the TextInputLayout so it floats above the memo field.
        TextInputLayout tilPassportNumHint = (TextInputLayout) findViewById(R.id.text_input_layout_pp_number);
        tilPassportNumHint.setHint(getString(R.string.enter_passport_number));
    }

    // AsyncTask subclass for saving passport info
    class SaveDataTask extends AsyncTask<Activity, Void, Boolean> {

        private ProgressDialog progress = null;
        private Activity parentActivity;

        @Override
        protected Boolean doInBackground(Activity... params) {
            parentActivity = params[0];
            // Create JSON object for passport
            JSONObject ppJson = new JSONObject();
            boolean memoSuccess = true;
            // Each flag starts true, so a page with no bitmap counts as a success without being
            // written.
            boolean page1Success = true, page2Success = true, page3Success = true, page4Success = true, page5Success = true;

            // create passport JSON file
            try {
                // The record also carries a "name" entry set to the passport tag, alongside the
                // memo and the five picture names.
                ppJson.put("name", PP_TAG);
                ppJson.put(PP_MEMO, memo);
                ppJson.put(PP_1, page1ThumbFileName);
                ppJson.put(PP_2, page2ThumbFileName);
                ppJson.put(PP_3, page3ThumbFileName);
                ppJson.put(PP_4, page4ThumbFileName);
                ppJson.put(PP_5, page5ThumbFileName);

            } catch (JSONException e) {
                // A failed put marks the whole save as failed, yet the record as built so far is
                // still stored below.
                Log.e("PassportActivity", "saving data JSON exception");
                memoSuccess = false;
            }
            // save JSON for Passport
            fHelper.storeJsonObject(ppJson, "DV");

            // save page1Thumbnail
            if (page1Thumbnail != null) {
                page1Success = fHelper.savePicture(page1Thumbnail, page1ThumbFileName, "DV");
            }
            // save page2Thumbnail
            if (page2Thumbnail != null) {
                page2Success = fHelper.savePicture(page2Thumbnail, page2ThumbFileName, "DV");
            }
            // save page3Thumbnail
            if (page3Thumbnail != null) {
                page3Success = fHelper.savePicture(page3Thumbnail, page3ThumbFileName, "DV");
            }
            // save page4Thumbnail
            if (page4Thumbnail != null) {
                page4Success = fHelper.savePicture(page4Thumbnail, page4ThumbFileName, "DV");
            }
            // save page5Thumbnail
            if (page5Thumbnail != null) {
                page5Success = fHelper.savePicture(page5Thumbnail, page5ThumbFileName, "DV");
            }

            // True only if the JSON build and every picture write succeeded.
            if (page1Success && page2Success && page3Success && page4Success && page5Success && memoSuccess) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; the dialog is dismissed in
            // onPostExecute either way.
            progress = ProgressDialog.show(PassportActivity.this, null, getString(R.string.saving_data));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            super.onPostExecute(result);
            // show message
            if (result) {
                // On success the message for the caller goes into the launch intent set as the
                // result, and the activity passed to execute is finished.
                intent.putExtra("msgForToast", getApplicationContext().getString(R.string.data_saved));
                setResult(RESULT_OK, intent);
                this.parentActivity.finish();
            } else {
                // On failure the screen stays open with its data, so the user can try saving
                // again.
                Toast.makeText(PassportActivity.this, getString(R.string.saving_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Clears the screen and deletes the stored record and pictures at once, with no confirmation.
     */
    private void clearFields() {
        etMemo.setText("");
        ivPP1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        ivPP2.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        ivPP3.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        ivPP4.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        ivPP5.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));

        // delete JSON file
        boolean dataDeleted = fHelper.deleteJSONObject(PP_TAG, "DV");
        boolean page1Deleted = true, page2Deleted = true, page3Deleted = true, page4Deleted = true, page5Deleted = true;

        // A picture is deleted only for pages whose bitmap is currently held, whether it came from
        // storage or from the camera.
        if (page1Thumbnail != null) {
            page1Deleted = fHelper.deletePicture(page1ThumbFileName, "DV");
        }
        if (page2Thumbnail != null) {
            page2Deleted = fHelper.deletePicture(page2ThumbFileName, "DV");
        }
        if (page3Thumbnail != null) {
            page3Deleted = fHelper.deletePicture(page3ThumbFileName, "DV");
        }
        if (page4Thumbnail != null) {
            page4Deleted = fHelper.deletePicture(page4ThumbFileName, "DV");
        }
        if (page5Thumbnail != null) {
            page5Deleted = fHelper.deletePicture(page5ThumbFileName, "DV");
        }

        //clear bitmaps
        page1Thumbnail = PhotoUtil.clearBitmap(page1Thumbnail);
        page2Thumbnail = PhotoUtil.clearBitmap(page2Thumbnail);
        page3Thumbnail = PhotoUtil.clearBitmap(page3Thumbnail);
        page4Thumbnail = PhotoUtil.clearBitmap(page4Thumbnail);
        page5Thumbnail = PhotoUtil.clearBitmap(page5Thumbnail);

        // show message
        if (dataDeleted && page1Deleted && page2Deleted && page3Deleted && page4Deleted && page5Deleted) {
            Toast.makeText(this, getString(R.string.data_deleted), Toast.LENGTH_LONG).show();
        }
    }

    // Custom listener class for ImageViews' click events
    private class thumbnailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            Dialog imageDialog = new Dialog(PassportActivity.this);
            // A title-free window must be requested before setContentView, which Android requires
            // for requestFeature.
            imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            View layout = getLayoutInflater().inflate(R.layout.image_dialog_layout, null);
            imageDialog.setContentView(layout);
            // A transparent window background leaves only the image visible in the dialog.
            imageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            ImageView ivDialogImage = (ImageView) layout.findViewById(R.id.dialogImage);

            switch (v.getId()) {
                case R.id.ivPassport1:
                    // A page showing the placeholder has no bitmap, so nothing opens for it.
                    if (page1Thumbnail != null) {
                        ivDialogImage.setImageBitmap(page1Thumbnail);
                        imageDialog.show();
                    }
                    break;
                case R.id.ivPassport2:
                    if (page2Thumbnail != null) {
                        ivDialogImage.setImageBitmap(page2Thumbnail);
                        imageDialog.show();
                    }
                    break;
                case R.id.ivPassport3:
                    if (page3Thumbnail != null) {
                        ivDialogImage.setImageBitmap(page3Thumbnail);
                        imageDialog.show();
                    }
                    break;
                case R.id.ivPassport4:
                    if (page4Thumbnail != null) {
                        ivDialogImage.setImageBitmap(page4Thumbnail);
                        imageDialog.show();
                    }
                    break;
                case R.id.ivPassport5:
                    if (page5Thumbnail != null) {
                        ivDialogImage.setImageBitmap(page5Thumbnail);
                        imageDialog.show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAdClicked(Ad ad){

    }

    /**
     * Fills the ad row once the ad is ready; a callback for any other ad object is ignored.
     */
    @Override
    public void onAdLoaded(Ad ad){
        if (nativeAd == null || nativeAd != ad) {
            return;
        }
        // Unregister last ad
        nativeAd.unregisterView();

        inflateAd(nativeAd, adView, this);

        nativeAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the touch-down is logged, naming which part of the ad was touched.
                if (motionEvent.getAction() ==  MotionEvent.ACTION_DOWN) {
                    switch (view.getId()) {
                        case R.id.nativeAdCallToAction:
                            Log.d(TAG, "Call to action button clicked");
                            break;
                        case R.id.nativeAdMedia:
                            Log.d(TAG, "Main image clicked");
                            break;
                        default:
                            // Other clicks
                            Log.d(TAG, "Other ad component clicked");
                            break;
                    }
                }
                // Returning false leaves the touch unconsumed, so the ad's own click handling
                // still runs.
                return false;
            }
        });

    }

    /**
     * A failed ad load is ignored; the inflated row stays in its container without ad content.
     */
    @Override
    public void onError(Ad ad, AdError error){
    }
}
