/*
 * Shows a form for adding a new card record or editing a stored one, with optional front and back
 * photos taken through the camera app. onCreate reads the "setupNewCreditCard" extra; in edit mode
 * it loads the JSON record and pictures named by the "name" extra from FileHelper's "CC" store and
 * fills the fields. The save menu item copies the fields into the cc* fields, checks the title,
 * and runs SaveDataTask, which writes the JSON and pictures off the main thread and then finishes
 * with a result. startCamera keeps the camera's output path in tempFileName, which survives
 * recreation, so onActivityResult can turn that file into a rotated thumbnail and delete it. A
 * native ad is loaded into a container and filled in once it arrives.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.melravel.fullsecurity.util.CreditCardFormatWatcher;
import com.melravel.fullsecurity.util.ExpiryDateFormatWatcher;
import com.melravel.fullsecurity.util.FileHelper;
import com.melravel.fullsecurity.util.PhotoUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own ad listener, so the NativeAd created in onCreate reports onAdLoaded,
 * onError and onAdClicked straight back here.
 */
public class AddCreditCardActivity extends AppCompatActivity implements AdListener {

    protected static final String TAG = AddCreditCardActivity.class.getSimpleName();

    /**
     * The ad requested in onCreate; onAdLoaded compares the loaded ad against it and ignores any
     * other ad.
     */
    private NativeAd nativeAd;
    private AdChoicesView adChoicesView;
    /**
     * adView is inflated once in onCreate and added to nativeAdContainer, and inflateAd later
     * fills its child views.
     */
    private LinearLayout adView, nativeAdContainer;

    EditText etTitle, etCardHolder, etCardNumber, etExpiry, etCVV;
    Spinner spCardType;
    ImageView ivFront, ivBack;
    TextInputLayout textInputLayoutCardholder, textInputLayoutCardnumber, textInputLayoutExpiry, textInputLayoutCVV;

    /**
     * These are the bitmaps shown in ivFront and ivBack; null means that side has no picture.
     * SaveDataTask writes a side to disk only when its bitmap is non-null, and clearFields and
     * onDestroy release them.
     */
    Bitmap frontThumbnail, backThumbnail;
    /**
     * tempFileName holds the absolute path of the file the camera writes into. The two thumb names
     * are picture names in the "CC" store, and they fall back to the DEFAULT_THUMBNAIL_* names
     * when a card has no stored picture.
     */
    String tempFileName = null, frontThumbFileName = null, backThumbFileName = null;
    FileHelper fHelper = null;
    /**
     * isNewSetup comes from the launching intent; each haveNew* flag turns true when the camera
     * returns a picture for that side.
     */
    Boolean isNewSetup, haveNewFrontThumbnail, haveNewBackThumbnail;
    /**
     * The launching intent, which is reused as the result intent that carries the "msgForToast"
     * extra back to the caller.
     */
    Intent intent;

    // for data
    String ccTitle = null, ccPreviousTitle = null, ccCardHolder = null, ccCardType = null,
            ccCardNumber = null, ccExpiryDate = null, ccCVV = null;

    /**
     * Picture names used for a new card, after clearFields, and in edit mode when the record gives
     * no name.
     */
    public static final String DEFAULT_THUMBNAIL_FRONT = "ccFrontThumbnail", DEFAULT_THUMBNAIL_BACK = "ccBackThumbnail";

    public static final String THUMBNAIL_FRONT_TAG = "thumbnail_front";
    public static final String THUMBNAIL_BACK_TAG = "thumbnail_back";

    // credit card json objects names
    public final static String CC_NAME = "name";
    /**
     * These keys, with CC_NAME above, name the fields of the stored JSON record. SaveDataTask puts
     * every one and onCreate gets every one, so both sides must keep using the same strings.
     */
    public final static String CC_CARDHOLDER = "cardHolder";
    public final static String CC_CARDNUMBER = "cardNumber";
    public final static String CC_CARDTYPE = "cardType";
    public final static String CC_EXPIRYDATE = "expiryDate";
    public final static String CC_CVV = "cvv";
    public final static String CC_FRONT = "frontFileName";
    public final static String CC_BACK = "backFileName";

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to decide which
     * side gets the new picture.
     */
    static final int FRONT_PICTURE = 0;
    static final int BACK_PICTURE = 1;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_card);

        // a screen made again while the camera app was in front still needs its picture path
        if (savedInstanceState != null) tempFileName = savedInstanceState.getString("tempFileName");

        etTitle = (EditText) findViewById(R.id.et_title);
        etCardHolder = (EditText) findViewById(R.id.et_cardholder);
        etCardNumber = (EditText) findViewById(R.id.et_cardnumber);
        etExpiry = (EditText) findViewById(R.id.et_expiryDate);
        etCVV = (EditText) findViewById(R.id.et_cvv);
        TextView tvTitle = (TextView) findViewById(R.id.tvCreditCardActivityTitle);

        ivFront = (ImageView) findViewById(R.id.ivFront);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        toolbar = (Toolbar) findViewById(R.id.toolbar_CreditCard);
        textInputLayoutCardholder = (TextInputLayout) findViewById(R.id.text_input_layout_cardholder);
        textInputLayoutCardnumber = (TextInputLayout) findViewById(R.id.text_input_layout_cardnumber);
        textInputLayoutExpiry = (TextInputLayout) findViewById(R.id.text_input_layout_expiry);
        textInputLayoutCVV = (TextInputLayout) findViewById(R.id.text_input_layout_cvv);
        spCardType = (Spinner) findViewById(R.id.sp_card_type);

        initCardTypeSpinner(spCardType);

        // add format watchers for credit card
        etCardNumber.addTextChangedListener(new CreditCardFormatWatcher(etCardNumber, spCardType));
        etExpiry.addTextChangedListener(new ExpiryDateFormatWatcher(etExpiry));

        // Empty strings instead of null let the later equals calls on ccPreviousTitle run without
        // a null check. For a new card ccPreviousTitle stays "", so the first save always takes
        // the rename path in SaveDataTask.
        ccTitle = "";
        ccCardHolder = "";
        ccCardType = "";
        ccCardNumber = "";
        ccExpiryDate = "";
        ccCVV = "";
        ccPreviousTitle = "";
        fHelper = new FileHelper(getApplicationContext());
        haveNewFrontThumbnail = false;
        haveNewBackThumbnail = false;

        intent = getIntent();

        // The extra defaults to false, so a launch without it opens edit mode, which then needs
        // the "name" extra to find a record.
        isNewSetup = intent.getBooleanExtra("setupNewCreditCard", false);

        // create toolbar
        createToolbar(toolbar);

        setHints();

        if (isNewSetup)
        {
            // A new card starts with default names and null bitmaps, so tapping a thumbnail shows
            // no dialog until a photo is taken.
            frontThumbFileName = DEFAULT_THUMBNAIL_FRONT;
            backThumbFileName = DEFAULT_THUMBNAIL_BACK;

            // default image
            ivFront.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
            ivBack.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));

            // set textview title
            tvTitle.setText(getString(R.string.add));
        }
        else
        {
            // The title from the caller is the key that getJsonObject uses to find the record in
            // the "CC" store.
            String accName = intent.getStringExtra("name");

            // fill in fields with this accounts details
            JSONObject ccJsonObj = fHelper.getJsonObject(accName, "CC");

            // When no object comes back, every field stays an empty string and the picture names
            // fall to the defaults below.
            if (ccJsonObj!=null)
            {
                // The gets run in order and JSONObject.get throws on a missing key, so a failure
                // keeps the values assigned before it. ccPreviousTitle is set only at the end, so
                // after a failure it stays "" and the next save is treated as a rename.
                try {
                    frontThumbFileName = (String) ccJsonObj.get(CC_FRONT);
                    backThumbFileName = (String) ccJsonObj.get(CC_BACK);
                    ccTitle = (String) ccJsonObj.get(CC_NAME);
                    ccCardHolder = (String) ccJsonObj.get(CC_CARDHOLDER);
                    ccCardType = (String) ccJsonObj.get(CC_CARDTYPE);
                    ccCardNumber = (String) ccJsonObj.get(CC_CARDNUMBER);
                    ccExpiryDate = (String) ccJsonObj.get(CC_EXPIRYDATE);
                    ccCVV = (String) ccJsonObj.get(CC_CVV);
                    ccPreviousTitle = ccTitle;
                } catch (JSONException e) {
                    Log.e(TAG, "Cannot parse JSON file");
                }
            }

            // The names are still null here only when no record was loaded or parsing stopped
            // before them.
            if (frontThumbFileName == null) frontThumbFileName = DEFAULT_THUMBNAIL_FRONT;
            if (backThumbFileName == null) backThumbFileName = DEFAULT_THUMBNAIL_BACK;

            // show thumbnails
            frontThumbnail = fHelper.getPicture(frontThumbFileName, "CC");

            if (frontThumbnail != null)
            {
                ivFront.setImageBitmap(frontThumbnail);
            }
            else
            {
                ivFront.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
            }

            backThumbnail = fHelper.getPicture(backThumbFileName, "CC");

            if (backThumbnail != null)
            {
                ivBack.setImageBitmap(backThumbnail);
            }
            else {
                ivBack.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
            }


            // fill in text fields
            etTitle.setText(ccTitle);
            etCardHolder.setText(ccCardHolder);
            // The spinner shows the stored card type by looking up its position in the same string
            // array the spinner was built from.
            setSpinnerText(spCardType, ccCardType);
            etCardNumber.setText(ccCardNumber);
            etExpiry.setText(ccExpiryDate);
            etCVV.setText(ccCVV);

            // set textview title

            tvTitle.setText(getString(R.string.edit));
        }

        // set the click listener on the thumbnails

        ivFront.setOnClickListener(new thumbnailClickListener());
        ivBack.setOnClickListener(new thumbnailClickListener());

        // ad
        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        // The unit is inflated without being attached, because attachToRoot is false, and is then
        // added to the container explicitly.
        LayoutInflater inflater = LayoutInflater.from(this);
        adView = (LinearLayout) inflater.inflate(R.layout.ad_native_unit_single, nativeAdContainer, false);
        nativeAdContainer.addView(adView);

        // The placement id comes from a string resource. Loading with MediaCacheFlag.ALL caches
        // all media, and the result arrives through this activity's AdListener callbacks.
        nativeAd = new NativeAd(this, getResources().getString(R.string.native_vaultinside));
        nativeAd.setAdListener(this);
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);

    }

    /**
     * Fills the ad unit's icon, title, body and call-to-action from the ad metadata. The media
     * view is hidden but still sized and bound. Its width is adView's width if it has been laid
     * out, otherwise the screen width. Its height keeps the cover image's aspect ratio, capped at
     * a third of the screen height. For example, width 1080 and a 1200x628 cover give
     * 1080/1200*628 = 565; on a 1920-pixel screen the cap is 640, so the height is 565.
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

        // size the media view after the cover image
        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();

        int bannerWidth = adCoverImage.getWidth();
        int bannerHeight = adCoverImage.getHeight();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = adView.getWidth() > 0 ? adView.getWidth() : displayMetrics.widthPixels;
        nativeAdMedia.setLayoutParams(new LinearLayout.LayoutParams(width, Math.min(
                (int) ((double) width / bannerWidth * bannerHeight), displayMetrics.heightPixels / 3)));

        nativeAdMedia.setNativeAd(nativeAd);

        // Registers the whole unit with the SDK for clicks and impressions; onAdLoaded unregisters
        // any earlier registration before calling this.
        nativeAd.registerViewForInteraction(adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_credit_card, menu);
        return true;
    }

    /**
     * Handles up-navigation, clearing and saving. It returns false only when a save is refused
     * because the title is empty or already used. When a save starts, the activity stays open
     * until SaveDataTask finishes it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId())
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.bt_menu_pw_clear:
                clearFields();
                break;
            case R.id.bt_menu_pw_save:

                ccTitle = etTitle.getText().toString();
                ccCardHolder = etCardHolder.getText().toString();
                ccCardType = spCardType.getSelectedItem().toString();
                ccCardNumber = etCardNumber.getText().toString();
                ccExpiryDate = etExpiry.getText().toString();
                ccCVV = etCVV.getText().toString();

                // The title check runs only for a new card or a renamed one, so saving an
                // unchanged edit does not clash with its own record.
                if (isNewSetup || !ccPreviousTitle.equals(ccTitle))
                {
                    // check if there is another card with the same title
                    boolean uniqueName = true;
                    // get directory
                    File directoryList = fHelper.getDirectory("CC");
                    // Every file name in the card directory is compared. For example,
                    // "My_Visa_data" becomes "My_Visa" and then "My Visa", which blocks the title
                    // "My Visa". A null listing leaves uniqueName true.
                    File [] fileList = directoryList.listFiles();

                    if (fileList != null)
                    {
                        for (File f : fileList)
                        {
                            Log.d("file names", f.getName());
                            String titleToCompare = f.getName().replace("_data", "");

                            titleToCompare = titleToCompare.replace("_", " ");

                            if (ccTitle.equals(titleToCompare))
                            {
                                uniqueName = false;
                                break;
                            }
                        }
                    }

                    // An empty title is rejected first, even when the scan also found a clash, so
                    // the user sees the empty-title message.
                    if (ccTitle.isEmpty())
                    {
                        Toast.makeText(this, R.string.titleEmpty, Toast.LENGTH_SHORT).show();
                        result = false;
                    }
                    else if (!uniqueName)
                    {
                        Toast.makeText(this, R.string.cardExists, Toast.LENGTH_SHORT).show();
                        result = false;
                    }
                    else
                    {
                        // save data
                        new SaveDataTask().execute(this);
                    }

                }
                else {
                    // save data
                    new SaveDataTask().execute(this);
                }

                break;
            default:
                // Any other item, such as one added by a superclass, falls through to the default
                // handling.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The title hint goes on the EditText itself, while the other hints go on their
     * TextInputLayout wrappers so they float above the field.
     */
    private void setHints()
    {
        etTitle.setHint(getString(R.string.titleHint));
        textInputLayoutCardholder.setHint(getString(R.string.cardholderHint));
        textInputLayoutCardnumber.setHint(getString(R.string.cardNumberHint));
        textInputLayoutExpiry.setHint(getString(R.string.cardExpiry));
        textInputLayoutCVV.setHint(getString(R.string.cardCVV));
    }

    /**
     * The title is left blank because tvTitle shows the Add or Edit label. Up-navigation is then
     * handled under android.R.id.home in onOptionsItemSelected.
     */
    private void createToolbar(Toolbar toolbar)
    {
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Resets the text fields and both pictures. The spinner selection, ccPreviousTitle and the
     * haveNew* flags keep their values.
     */
    private void clearFields()
    {
        // clear text fields
        etTitle.setText("");
        etCardHolder.setText("");
        etCardNumber.setText("");
        etExpiry.setText("");
        etCVV.setText("");

        // set default pictures
        ivFront.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));
        ivBack.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sdv_default_thumbnail));

        // and drop the pictures, so a save after clear keeps none
        frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);
        backThumbnail = PhotoUtil.clearBitmap(backThumbnail);
        // With both bitmaps null, SaveDataTask keeps these default names in the saved record and
        // writes no pictures.
        frontThumbFileName = DEFAULT_THUMBNAIL_FRONT;
        backThumbFileName = DEFAULT_THUMBNAIL_BACK;
    }

    /**
     * The spinner entries come from R.array.credit_card_type; setSpinnerText relies on the same
     * array for its positions.
     */
    private void initCardTypeSpinner(Spinner spinner)
    {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.credit_card_type, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
    }

    /**
     * A second adapter over the same array is built only to look up the index.
     * ArrayAdapter.getPosition returns -1 when the text is not one of the entries.
     */
    private void setSpinnerText(Spinner spinner, String text)
    {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.credit_card_type, android.R.layout.simple_spinner_item);

        spinner.setSelection(adapter.getPosition(text));
    }

    /**
     * Starts the camera app for the view it is given: bFront maps to FRONT_PICTURE and bBack to
     * BACK_PICTURE. Any other view leaves requestCode at -1, so the picture is assigned to neither
     * side, although its temp file is still deleted.
     */
    public void startCamera(View view) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File pictureFile = null;

        int requestCode = -1;

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            if (view.getId() == R.id.bFront) {
                requestCode = FRONT_PICTURE;
            } else if (view.getId() == R.id.bBack) {
                requestCode = BACK_PICTURE;
            }

            // Create the File where the photo should go
            try {
                // The output file lives in the app's external files directory, and its path is
                // kept so onActivityResult can decode it and delete it afterwards.
                pictureFile = PhotoUtil.createImageFileForCamera(getApplicationContext().getExternalFilesDir(null));

                // remember the path to read the picture back later
                tempFileName = pictureFile.getAbsolutePath();

            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "create temporary picture file failed");
                // If the file cannot be created, the screen closes with RESULT_OK and a message
                // for the caller to toast. pictureFile stays null, so the check below keeps the
                // camera from starting even though finish() does not stop this method.
                intent.putExtra("msgForToast", getApplicationContext().getString(R.string.camera_failed));
                setResult(RESULT_OK, intent);
                finish();
            }

            // Continue only if the File was successfully created
            if (pictureFile != null)
            {
                // The camera writes the full picture into this file, so onActivityResult reads the
                // file rather than the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
                startActivityForResult(takePictureIntent, requestCode);
            }

        }
    }

    /**
     * The full picture is decoded from tempFileName, shrunk to a thumbnail sized against the
     * container layout, and recycled at once to free its memory. The thumbnail is then turned by
     * the rotation read from the file. The file is deleted afterwards in every case, including a
     * cancel, which is why the rotation must be read first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // null too when the camera answered OK but left no picture in the file
        Bitmap tPicture = (resultCode == RESULT_OK) ? BitmapFactory.decodeFile(tempFileName) : null;

        if (tPicture != null)
        {
            int rotation = PhotoUtil.getPictureRotation(tempFileName);

            RelativeLayout contViewLayout = (RelativeLayout) findViewById(R.id.container);

            Bitmap thumbnail = PhotoUtil.createThumbnail(tPicture, contViewLayout);

            tPicture.recycle();

            Bitmap rotatedThumbnail = PhotoUtil.rotateImage(thumbnail, rotation);

            if (requestCode == FRONT_PICTURE)
            {
                // The view switches to the new bitmap before the old one is cleared, so it never
                // draws a released bitmap.
                ivFront.setImageBitmap(rotatedThumbnail);
                frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);
                frontThumbnail = rotatedThumbnail;
                haveNewFrontThumbnail = true;
            }
            else if (requestCode == BACK_PICTURE)
            {
                ivBack.setImageBitmap(rotatedThumbnail);
                backThumbnail = PhotoUtil.clearBitmap(backThumbnail);
                backThumbnail = rotatedThumbnail;
                haveNewBackThumbnail = true;
            }
        }

        // A failed delete is only logged; the result is handled the same way either way.
        File file = new File(tempFileName);
        boolean isDeleted = file.delete();

        if (isDeleted)
        {
            Log.d(TAG, "Deleting temp file successful");
        }
        else
        {
            Log.e(TAG, "Deleting temp file failed");
        }
    }

    /**
     * Keeps the camera output path in case the activity is recreated while the camera app is in
     * front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempFileName", tempFileName);
    }

    /**
     * Does the save off the main thread, reading the activity's cc* fields, bitmaps and picture
     * names, which the save menu item sets just before execute. The activity is passed in so
     * onPostExecute can finish it.
     */
    class SaveDataTask extends AsyncTask<Activity,Void,Boolean>
    {
        private ProgressDialog progress = null;
        private Activity parentActivity;

        @Override
        protected Boolean doInBackground(Activity... parentActivity)
        {
            boolean notError = true;

            // set the parent activity
            this.parentActivity = parentActivity[0];

            // get secure title for thumbnails
            String secureTitle = fHelper.removeWhiteSpace(ccTitle);

            // The old names are kept so the files stored under them can be removed after a rename.
            String previousFrontFileName = frontThumbFileName, previousBackFileName = backThumbFileName;
            if (frontThumbnail != null) frontThumbFileName = secureTitle + THUMBNAIL_FRONT_TAG ;
            if (backThumbnail != null) backThumbFileName = secureTitle + THUMBNAIL_BACK_TAG ;

            // save data as JSON object
            JSONObject ccObj = new JSONObject();
            try {
                ccObj.put(CC_NAME, ccTitle);
                ccObj.put(CC_CARDHOLDER, ccCardHolder);
                ccObj.put(CC_CARDNUMBER, ccCardNumber);
                ccObj.put(CC_CARDTYPE, ccCardType);
                ccObj.put(CC_EXPIRYDATE, ccExpiryDate);
                ccObj.put(CC_CVV, ccCVV);
                ccObj.put(CC_FRONT, frontThumbFileName);
                ccObj.put(CC_BACK, backThumbFileName);
            } catch (JSONException e) {
                Log.e("CreditCardActivity", "saving data JSON exception");
                notError = false;
            }

            // This branch runs on a rename and on a new card's first save, because ccPreviousTitle
            // is "" for a new card. The old record is deleted before the new one is stored. An old
            // picture is deleted only when its name changed. For a new card with a front photo,
            // "ccFrontThumbnail" differs from the new name, so deletePicture is called for it.
            if (!ccPreviousTitle.equals(ccTitle))
            {
                fHelper.deleteJSONObject(ccPreviousTitle, "CC");
                // the pictures move to names of the new title too
                if (!previousFrontFileName.equals(frontThumbFileName)) fHelper.deletePicture(previousFrontFileName, "CC");
                if (!previousBackFileName.equals(backThumbFileName)) fHelper.deletePicture(previousBackFileName, "CC");
            }

            fHelper.storeJsonObject(ccObj, "CC");

            // A side without a bitmap counts as saved, so only a failed write of an existing
            // picture fails the save.
            boolean isFrontThumbSaved = true, isBackThumbSaved = true;

            if (frontThumbnail != null)
            {
                isFrontThumbSaved = fHelper.savePicture(frontThumbnail, frontThumbFileName, "CC");
            }

            if (backThumbnail != null)
            {
                isBackThumbSaved = fHelper.savePicture(backThumbnail, backThumbFileName, "CC");
            }

            // A failed picture write or a JSON error turns the result to false.
            if (!(isFrontThumbSaved && isBackThumbSaved && notError)) notError = false;

            // if everything done right, return true
           if (notError)
           {
               return true;
           }
           else
           {
               return false;
           }
        }

        /**
         * Runs on the main thread before doInBackground; onPostExecute dismisses the dialog
         * whichever way the save went.
         */
        @Override
        protected void onPreExecute() {

            // show a progress dialog
            progress = ProgressDialog.show(AddCreditCardActivity.this, null, getString(R.string.saving_data));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            progress.dismiss();
            super.onPostExecute(result);
            if (result)
            {
                // show success msg
                intent.putExtra("msgForToast", getApplicationContext().getString(R.string.data_saved));
                setResult(RESULT_OK, intent);
                // close this activity
                parentActivity.finish();
            }
            else
            {
                Toast.makeText(AddCreditCardActivity.this, getString(R.string.saving_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows a tapped thumbnail enlarged in a borderless dialog. requestFeature has to come before
     * setContentView, which is why the title is removed first. The dialog is built on every tap
     * but shown only when that side has a bitmap.
     */
    private class thumbnailClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {

            Dialog imageDialog = new Dialog(AddCreditCardActivity.this);
            imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            View layout = getLayoutInflater().inflate(R.layout.image_dialog_layout, null);
            imageDialog.setContentView(layout);
            imageDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));

            ImageView ivDialogImage = (ImageView) layout.findViewById(R.id.dialogImage);

            if (view.getId() == R.id.ivFront)
            {
                if (frontThumbnail != null)
                {
                    ivDialogImage.setImageBitmap(frontThumbnail);
                    imageDialog.show();
                }
            }
            else if (view.getId() == R.id.ivBack)
            {
                if (backThumbnail != null)
                {
                    ivDialogImage.setImageBitmap(backThumbnail);
                    imageDialog.show();
                }
            }

        }
    }

    /**
     * A failed load is ignored, and adView stays as it was inflated.
     */
    @Override
    public void onError(Ad ad, AdError adError) {

    }

    /**
     * The earlier registration is undone before inflateAd registers adView again. The touch
     * listener only logs which part was pressed and returns false, so the event is not consumed
     * and the ad's own click handling still runs.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        if (nativeAd == null || nativeAd != ad) {
            // ignore ads other than the current one
            return;
        }
        // Unregister last ad
        nativeAd.unregisterView();

        inflateAd(nativeAd, adView, this);

        nativeAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    switch (v.getId())
                    {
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

    }

    /**
     * Releases both thumbnails once the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        frontThumbnail = PhotoUtil.clearBitmap(frontThumbnail);
        backThumbnail = PhotoUtil.clearBitmap(backThumbnail);
    }
}
