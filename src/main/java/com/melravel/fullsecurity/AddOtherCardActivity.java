/*
 * Lets the user add a new other card, or edit a saved one, as a title, cardholder, number, expiry
 * date and front and back photo thumbnails, and shows a native ad below the form. onCreate fills
 * the fields either with defaults or from the card's JSON object that FileHelper loads by name
 * from the "OC" directory, and it starts the ad request. The camera buttons call startCamera, and
 * onActivityResult turns each photo into a rotated thumbnail held in frontThumbnail or
 * backThumbnail. The save menu item checks the title and runs SaveDataTask, which writes the JSON
 * and the thumbnails off the UI thread. It then returns the shared intent with a toast message to
 * the caller.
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
import com.melravel.fullsecurity.util.ExpiryDateFormatWatcher;
import com.melravel.fullsecurity.util.FileHelper;
import com.melravel.fullsecurity.util.PhotoUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddOtherCardActivity extends AppCompatActivity implements AdListener {

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell which side a
     * photo belongs to.
     */
    static final int FRONT_PICTURE = 0;
    static final int BACK_PICTURE = 1;

    /**
     * Suffixes added to the card title to build the thumbnail file names when saving, e.g. title
     * "Gym" gives "Gymthumbnail_front".
     */
    public static final String THUMBNAIL_FRONT_TAG = "thumbnail_front";
    public static final String THUMBNAIL_BACK_TAG = "thumbnail_back";
    /**
     * File names kept for a card with no photo of that side; they are used when the saved JSON has
     * no name or none was ever set.
     */
    public static final String DEFAULT_THUMBNAIL_FRONT = "ocFrontThumbnail";
    public static final String DEFAULT_THUMBNAIL_BACK = "ocBackThumbnail";

    /**
     * Keys of the card's JSON object; onCreate reads these keys and SaveDataTask writes them, so
     * they must stay in step with data already saved.
     */
    public static final String OC_NAME = "name";
    public static final String OC_CARDHOLDER = "cardHolder";
    public static final String OC_CARDNUMBER = "cardNumber";
    public static final String OC_EXPIRYDATE = "expiryDate";
    public static final String OC_FRONT = "frontFileName";
    public static final String OC_BACK = "backFileName";

    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;
    private LinearLayout adView;
    private AdChoicesView adChoicesView;
    protected static final String TAG = AddOtherCardActivity.class.getSimpleName();

    EditText etTitle;
    EditText etCardHolder;
    EditText etCardNumber;
    EditText etExpiry;
    ImageView ivFront;
    ImageView ivBack;
    Bitmap frontThumbnail;
    Bitmap backThumbnail;
    //a temporary file name for a image picked by camera
    String tempFileName = null;
    //file names of the thumbnail pictures which will be stored.
    String frontThumbFileName = null;
    String backThumbFileName = null;
    //for saving and deleting files and directories
    FileHelper fHelper = null;
    Toolbar toolbar;
    TextInputLayout textInputLayoutCardholder;
    TextInputLayout textInputLayoutCardnumber;
    TextInputLayout textInputLayoutExpiry;


    //other card related variables
    String ocTitle = null;
    /**
     * Title the card had when the screen opened; saving compares it with the new title to decide
     * on the uniqueness check and on deleting the old JSON.
     */
    String ocPreviousTitle = null;
    String ocCardHolder = null;
    String ocCardNumber = null;
    String ocExpiryDate = null;

    //store result as intent in case user swipe back
    Intent intent;

    /**
     * Read from the "setupNewOtherCard" extra and defaults to false, so a caller that sends no
     * extra opens the edit path.
     */
    Boolean isNewSetup;
    //indicate if a new thumbnail image was taken through camera
    Boolean haveNewFrontThumbnail;
    Boolean haveNewBackThumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_other_card);
        //a screen made again while the camera app was in front still needs its picture path
        if (savedInstanceState != null) {
            tempFileName = savedInstanceState.getString("tempFileName");
        }
        //get views
        etTitle = (EditText) findViewById(R.id.et_title);
        etCardHolder = (EditText) findViewById(R.id.et_cardholder);
        etCardNumber = (EditText) findViewById(R.id.et_cardnumber);
        etExpiry = (EditText) findViewById(R.id.et_expiryDate);
        TextView tvTitle = (TextView) findViewById(R.id.tvOtherCardActivityTitle);
        ivFront = (ImageView) findViewById(R.id.ivFront);
        ivBack = (ImageView) findViewById(R.id.ivBack);

        toolbar = (Toolbar) findViewById(R.id.toolbar_OtherCard);
        textInputLayoutCardholder = (TextInputLayout) findViewById(R.id.text_input_layout_cardholder);
        textInputLayoutCardnumber = (TextInputLayout) findViewById(R.id.text_input_layout_cardnumber);
        textInputLayoutExpiry = (TextInputLayout) findViewById(R.id.text_input_layout_expiry);


        //set auto expiry date format
        etExpiry.addTextChangedListener(new ExpiryDateFormatWatcher(etExpiry));



        // Starting at "" rather than null keeps the equals calls in onOptionsItemSelected and
        // SaveDataTask from throwing when nothing was loaded.
        ocTitle = "";
        ocCardHolder = "";
        ocCardNumber = "";
        ocExpiryDate = "";
        ocPreviousTitle = "";

        fHelper = new FileHelper(getApplicationContext());

        //indicate if there is a new thumbnail ( if a new thumbnail is taken through camera)
        haveNewFrontThumbnail = false;
        haveNewBackThumbnail = false;


        //get intent information from main activity
        intent = getIntent();
        // The same intent object is later filled with "msgForToast" and passed to setResult, so
        // the caller gets back its own extras plus the message.
        isNewSetup = intent.getBooleanExtra("setupNewOtherCard",false);

        //create toolbar
        createToolbar(toolbar);

        //set hints for each input field
        setHints();

        if (isNewSetup){
            //a new card setup , show default thumbnails
            frontThumbFileName = DEFAULT_THUMBNAIL_FRONT;
            backThumbFileName = DEFAULT_THUMBNAIL_BACK;

            ivFront.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
            ivBack.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));

            tvTitle.setText(getString(R.string.add));

        }
        else {
            //editing an existing card

            //find the card title passed from Main activity
            String ocName = intent.getStringExtra("name");
            //find the card
            JSONObject savedOC = fHelper.getJsonObject(ocName,"OC");

            // The fields are read in order, and a missing key throws on the first absent one, so
            // the fields after it keep their "" or null values and only a log line is written.
            if (savedOC != null) {
                //get the data from json object
                try {
                    frontThumbFileName = (String) savedOC.get(OC_FRONT);
                    backThumbFileName = (String) savedOC.get(OC_BACK);
                    ocTitle = (String) savedOC.get(OC_NAME);
                    ocCardHolder = (String) savedOC.get(OC_CARDHOLDER);
                    ocCardNumber = (String) savedOC.get(OC_CARDNUMBER);
                    ocExpiryDate = (String) savedOC.get(OC_EXPIRYDATE);
                    ocPreviousTitle = ocTitle;
                } catch (JSONException e) {
                    Log.e("AddOtherCardActivity","Cannot parse JSON file");
                }

            }

            //check if fields are null
            if (frontThumbFileName == null) {
                frontThumbFileName = DEFAULT_THUMBNAIL_FRONT;
            }
            if (backThumbFileName == null) {
                backThumbFileName = DEFAULT_THUMBNAIL_BACK;
            }

            //and set the value to edittext fields
            frontThumbnail = fHelper.getPicture(frontThumbFileName,"OC");
            if (frontThumbnail != null) {
                ivFront.setImageBitmap(frontThumbnail);
            } else {
                ivFront.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
            }

            backThumbnail = fHelper.getPicture(backThumbFileName,"OC");
            if (backThumbnail != null) {
                ivBack.setImageBitmap(backThumbnail);
            } else {
                ivBack.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
            }
            etTitle.setText(ocTitle);
            etCardHolder.setText(ocCardHolder);
            etCardNumber.setText(ocCardNumber);
            etExpiry.setText(ocExpiryDate);

            tvTitle.setText(getString(R.string.edit));

        }


        // Show the enlarged thumbnail when a thumbnail is clicked
        ivFront.setOnClickListener(new thumbnailClickListener());
        ivBack.setOnClickListener(new thumbnailClickListener());

        // The ad layout is inflated and added once here; onAdLoaded fills this same view each time
        // an ad arrives.
        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        adView = (LinearLayout) inflater.inflate(R.layout.ad_native_unit_single, nativeAdContainer, false);
        nativeAdContainer.addView(adView);

        // Create a native ad with the placement ID from the resources.
        nativeAd = new NativeAd(this, getResources().getString(R.string.native_vaultinside));

        // Set a listener to get notified when the ad was loaded.
        nativeAd.setAdListener(this);

        // Initiate a request to load an ad.
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    /**
     * Fills the inflated ad layout from the loaded ad and registers it for clicks. The media
     * height keeps the cover image's aspect ratio and is capped at a third of the screen height.
     * Example: adView not yet laid out on a 1080x1920 screen with a 1200x628 cover gives width
     * 1080, height 1080/1200*628 = 565, and the cap of 640 leaves it at 565. The media view is
     * hidden anyway, so only its size is set.
     */
    public static void inflateAd(NativeAd nativeAd, View adView, Context mcontext) {
        // Create native UI using the ad values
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

        // Downloading and setting the ad icon.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        // Size the media view after the cover image.
        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        int w = adCoverImage.getWidth();
        int h = adCoverImage.getHeight();

        DisplayMetrics metrics = mcontext.getResources().getDisplayMetrics();
        int width, height;
        // Before layout the view reports width 0, so the screen width stands in for it.
        if (adView.getWidth() > 0) {
            width = adView.getWidth();
        } else {
            width = metrics.widthPixels;
        }
        height = (int) ((double) width / w * h);
        nativeAdMedia.setLayoutParams(new LinearLayout.LayoutParams(width, Math.min(height, metrics.heightPixels / 3)));

        // Wire up the media view with the native ad
        nativeAdMedia.setNativeAd(nativeAd);

        // Register the ad view to listen for clicks.
        nativeAd.registerViewForInteraction(adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_other_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for handled items; it is set to false only when the save is refused by a
        // failed check.
        boolean result = true;


        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.bt_menu_pw_clear:
                clearFields();
                break;

            case R.id.bt_menu_pw_save:
                //check the if card title is empty
                ocTitle = etTitle.getText().toString();
                ocCardHolder = etCardHolder.getText().toString();
                ocCardNumber = etCardNumber.getText().toString();
                ocExpiryDate = etExpiry.getText().toString();
                // An edited card that keeps its title may overwrite its own file, so the
                // uniqueness and empty checks are skipped; a new card always has "" as previous
                // title and goes to the checks.
                if (!isNewSetup && ocPreviousTitle.equals(ocTitle)) {
                    //the title is unchanged, so just save it
                    new SaveDataTask().execute(this);
                }
                else {
                    //list the files in the directory containing other card files
                    File directory = fHelper.getDirectory("OC");
                    File[] fileList = directory.listFiles();
                    //uniqueName means the Title is not used by any other saved card
                    boolean uniqueName = true;

                    //see if the title name is unique, comparing to other titles in OtherCard Directory
                    if (fileList != null){
                        for (File inFile : fileList) {
                            Log.d("file names", inFile.getName());
                            // File names are turned back into titles by removing "_data" and
                            // turning underscores into spaces, e.g. "Gym_Card_data" becomes "Gym
                            // Card", and that is compared with the typed title.
                            String titleToCompare = inFile.getName().replace("_data", "");
                            titleToCompare = titleToCompare.replace("_", " ");

                            if (ocTitle.equals(titleToCompare)) {
                                uniqueName = false;
                                break;
                            }
                        }
                    }
                    //final check for the title name
                    if (ocTitle.isEmpty()) {
                        Toast.makeText(this, R.string.titleEmpty, Toast.LENGTH_SHORT).show();
                        result = false;
                    } else if (!uniqueName) {
                        Toast.makeText(this, R.string.cardExists, Toast.LENGTH_SHORT).show();
                        result = false;
                    } else {
                        new SaveDataTask().execute(this);
                    }
                }

                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Card holder, number and expiry take their hints through their TextInputLayout, while the
     * title hint goes on the EditText itself.
     */
    private void setHints() {
        etTitle.setHint(getString(R.string.titleHint));
        textInputLayoutCardholder.setHint(getString(R.string.cardholderHint));
        textInputLayoutCardnumber.setHint(getString(R.string.cardNumberHint));
        textInputLayoutExpiry.setHint(getString(R.string.cardExpiry));

    }

    /**
     * The toolbar becomes the action bar with an empty title and a back arrow; the arrow's press
     * reaches onOptionsItemSelected as android.R.id.home.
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
     * Resets the views, and drops the thumbnails so that a save after clear keeps no pictures.
     */
    private void clearFields() {
        etTitle.setText("");
        etCardHolder.setText("");
        etCardNumber.setText("");
        etExpiry.setText("");
        ivFront.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        ivBack.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);
        backThumbnail = PhotoUtil.clearBitmap(backThumbnail);
        frontThumbFileName = DEFAULT_THUMBNAIL_FRONT;
        backThumbFileName = DEFAULT_THUMBNAIL_BACK;
    }

    /**
     * Called from the bFront and bBack buttons. It makes a temporary file, records its path in
     * tempFileName and asks the camera app to write the full picture there. Nothing happens when
     * no app can handle the capture intent.
     */
    public void startCamera(View view) {
        // onClick method from bFront and bBack buttons
        //start a chosen intent of picture taking
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Stays -1 when the view is neither button.
        int requestImageCapture = -1;

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            //Define the file
            //a temporary file receives the full-size picture
            File photoFile = null;

            //Determine which button is clicked using its id
            if ((view.getId() == R.id.bFront)) {
                requestImageCapture = FRONT_PICTURE;
            } else if (view.getId() == R.id.bBack) {
                requestImageCapture = BACK_PICTURE;
            }

            //store the file under the app's external files directory
            try {
                // If the file cannot be created, the screen is closed with a toast message for the
                // caller instead of starting the camera.
                photoFile = PhotoUtil.createImageFileForCamera(getApplicationContext().getExternalFilesDir(null));
                tempFileName = photoFile.getAbsolutePath();
            } catch (IOException e) {
                //error occurred while creating the file
                Log.e("OtherCardActivity", "create temporary picture file failed");
                //show a toast once the user return to main activity
                intent.putExtra("msgForToast",getApplicationContext().getString(R.string.camera_failed));
                setResult(RESULT_OK,intent);
                //finish the activity
                finish();
            }
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, requestImageCapture);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //received the camera result; null too when the camera answered OK but left no picture
        Bitmap image = (resultCode == RESULT_OK) ? BitmapFactory.decodeFile(tempFileName) : null;
        if (image != null) {
            int rotate = PhotoUtil.getPictureRotation(tempFileName);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.container);
            Bitmap thumbnail = PhotoUtil.createThumbnail(image,layout);
            image.recycle();
            Bitmap rotatedThumbnail = PhotoUtil.rotateImage(thumbnail,rotate);
            if (requestCode == FRONT_PICTURE) {
                ivFront.setImageBitmap(rotatedThumbnail);
                // The old bitmap goes through clearBitmap before the field takes the new one, so
                // the previous thumbnail is not simply dropped.
                frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);
                frontThumbnail = rotatedThumbnail;
                haveNewFrontThumbnail = true;

            }
            else if (requestCode == BACK_PICTURE) {
                ivBack.setImageBitmap(rotatedThumbnail);
                backThumbnail =  PhotoUtil.clearBitmap(backThumbnail);
                backThumbnail = rotatedThumbnail;
                haveNewBackThumbnail = true;

            }
        }
        //delete the picked picture
        File tempFile = new File(tempFileName);
        boolean deleted = tempFile.delete();
        if (deleted) {
            Log.d("OtherCardActivity", "Deleting temp file successful");
        }
        else {
            Log.e("OtherCardActivity", "Deleting temp file failed");

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempFileName", tempFileName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);
        backThumbnail = PhotoUtil.clearBitmap(backThumbnail);
    }

    /**
     * Saves the card on a background thread, with a progress dialog shown from onPreExecute to
     * onPostExecute. It reads the oc fields, thumbnails and file names of the outer activity, so
     * those must be set before execute is called. The result is true only when the JSON was built
     * and every thumbnail present was saved.
     */
    class SaveDataTask extends AsyncTask<Activity, Void, Boolean> {
        private Activity parentActivity;
        private ProgressDialog progress = null;

        @Override
        protected Boolean doInBackground(Activity... activity) {
            parentActivity = activity[0];
            //card fields are already up-to-date
            //the thumbnails need file names based on the title
            String previousFrontFileName = frontThumbFileName;
            String previousBackFileName = backThumbFileName;
            if (frontThumbnail != null) {
                frontThumbFileName = ocTitle + THUMBNAIL_FRONT_TAG;
            }
            if (backThumbnail != null) {
                backThumbFileName = ocTitle + THUMBNAIL_BACK_TAG;
            }

            boolean titleSuccess = true;
            JSONObject ocJson = new JSONObject();
            try {
                ocJson.put(OC_NAME, ocTitle);
                ocJson.put(OC_CARDHOLDER, ocCardHolder);
                ocJson.put(OC_CARDNUMBER, ocCardNumber);
                ocJson.put(OC_EXPIRYDATE,ocExpiryDate);
                ocJson.put(OC_FRONT,frontThumbFileName);
                ocJson.put(OC_BACK,backThumbFileName);
            } catch (JSONException e) {
                Log.e("OtherCardActivity","saving data JSON exception");
                titleSuccess = false;
            }
            //delete previous files if the title is a new one
            if (!ocPreviousTitle.equals(ocTitle)) {
                fHelper.deleteJSONObject(ocPreviousTitle, "OC");
                if (!previousFrontFileName.equals(frontThumbFileName)) {
                    fHelper.deletePicture(previousFrontFileName, "OC");
                }
                if (!previousBackFileName.equals(backThumbFileName)) {
                    fHelper.deletePicture(previousBackFileName, "OC");
                }
            }
            // The object is stored even when building it threw, which only marks the save as
            // failed.
            fHelper.storeJsonObject(ocJson,"OC");
            boolean frontSuccess = true;
            boolean backSuccess = true;

            //if there is a thumbnail saved, save data under corresponding name
            if (frontThumbnail != null){
                frontSuccess = fHelper.savePicture(frontThumbnail,frontThumbFileName,"OC");
            }
            if (backThumbnail != null) {
                backSuccess = fHelper.savePicture(backThumbnail,backThumbFileName,"OC");
            }

            //finalize success or failure
            if (frontSuccess && backSuccess && titleSuccess) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            //progress bar showing during the saving process
            progress = ProgressDialog.show(AddOtherCardActivity.this, null, getString(R.string.saving_data));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            super.onPostExecute(result);
            if (result) {

                //show a toast once the user return to main activity
                intent.putExtra("msgForToast",getApplicationContext().getString(R.string.data_saved));
                setResult(RESULT_OK,intent);
                parentActivity.finish();
                //back to the previous activity and shows saved successfully
            } else {
                Toast.makeText(AddOtherCardActivity.this, getString(R.string.saving_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Ad error callback
    }

    /**
     * Fills the ad view only when the loaded ad is the one currently held; any other ad object is
     * ignored.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        // Ad loaded callback
        // Race condition, load() called again before last ad was displayed
        if (nativeAd == null || nativeAd != ad) {
            return;
        }
        // Unregister last ad
        nativeAd.unregisterView();

        inflateAd(nativeAd,adView,this);

        // Log which ad component was touched
        nativeAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only logs which part was pressed; returning false lets the ad's own click
                // handling go on.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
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
    public void onAdClicked(Ad ad) {
        // Ad clicked callback
    }

    /**
     * Shows the larger thumbnail in a dialog with no title and a transparent background when a
     * thumbnail view is tapped.
     */
    private class thumbnailClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Dialog imageDialog = new Dialog(AddOtherCardActivity.this);
            //set dialog as non-title
            imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            View dialogView = getLayoutInflater().inflate(R.layout.image_dialog_layout, null);

            imageDialog.setContentView(dialogView);
            //set the dialog background to transparent
            imageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            //find the image view in dialog
            ImageView ivDialogImage = (ImageView) dialogView.findViewById(R.id.dialogImage);


            //set the image to be shown by clicking identifier
            if (view.getId() == R.id.ivFront) {
                // The dialog is shown only when a bitmap is held; the default placeholder is never
                // enlarged.
                if (frontThumbnail != null) {
                    ivDialogImage.setImageBitmap(frontThumbnail);
                    imageDialog.show();
                }

            } else if (view.getId() == R.id.ivBack) {
                if (backThumbnail != null) {
                    ivDialogImage.setImageBitmap(backThumbnail);
                    imageDialog.show();
                }
            }
        }
    }

}
