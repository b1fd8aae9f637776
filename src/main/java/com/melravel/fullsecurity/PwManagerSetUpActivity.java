/*
 * Lets the user create or edit one password entry: a new custom entry, an entry started from a
 * named template, or a clone of an existing template or custom entry. Boolean intent extras read
 * in onCreate choose the mode. Clones are prefilled from a stored JSON file, the generate button
 * fills the password from the chosen policy and the seek bar length, and touching an edit text's
 * right icon copies its text. Saving from the menu scans the "PW" directory for a name clash and
 * checks the required fields, then runs SaveDataTask. That task writes the JSON, updates the
 * static list in PasswordManagerActivity, persists it to SharedPreferences and finishes with
 * RESULT_OK.
 */
package com.melravel.fullsecurity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.gson.Gson;
import com.melravel.fullsecurity.util.FileHelper;
import com.melravel.fullsecurity.util.PasswordGenerator;
import com.melravel.fullsecurity.util.PasswordValidateErrorWatcher;

import java.io.File;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for both the native ad and the interstitial ad, so onAdLoaded has to tell them apart by
 * object identity.
 */
public class PwManagerSetUpActivity extends AppCompatActivity implements AdListener, InterstitialAdListener{

    protected static final String TAG = PwManagerSetUpActivity.class.getSimpleName();
    private InterstitialAd interstitialAd;
    private NativeAd nativeAd;
    Toolbar toolbar;
    TextInputLayout textInputLayoutUsername, textInputLayoutPassword, textInputLayoutMemo, textInputLayoutURL, textInputLayoutTitle;
    EditText etUsername, etPassword, etMemo, etURL, etTitle;
    TextView showHideText, seekBarCount, textTitle;
    ImageView plusIcon;
    DiscreteSeekBar discreteSeekBar;
    Button btGeneratePw, btPwPolicy, invisibleButton;
    Intent intent;
    /**
     * Entry values are copied from the edit texts at save time and read by SaveDataTask.
     * previousSaved* hold the username and title loaded for a clone, so saving can recognise the
     * entry's own file and delete it. onCreate resets all of them to empty strings.
     */
    String previousSavedUsername, previousSavedTitle, pwUsername, pwTitle, pwPassword, pwMemo, pwURL = null;
    /**
     * Generator policy passed to PasswordGenerator. onCreate starts it at POLICY_TWO together with
     * the matching button label, and the policy dialog always changes both together.
     */
    int policy = 0;
    /**
     * showHide true means the optional fields are hidden. showPw flips on each tap of the
     * invisible button. priority comes from the stored entry and is toggled by the star menu item.
     */
    boolean priority, showHide, showPw;
    /**
     * Mode flags from the launching intent. More than one can be true, and each save step branches
     * on them separately.
     */
    boolean newCustomPasswordSetup, isFromTemplate, isFromClone, isFromCustomClone = false;
    FileHelper fHelper;
    private AdChoicesView adChoicesView;
    private LinearLayout adView;
    private LinearLayout nativeAdContainer;
    Drawable plusIconDrawable, minusIconDrawable;
    /**
     * Kept from onCreateOptionsMenu so the priority toggle can swap the star icon later.
     */
    Menu menu;
    Drawable starIcon;

    // Keys
    public static final String PWM_PRIO = "priority",
            PWM_MEMO = "memo",
            PWM_APP_NAME = "name",
            PWM_CUSTOM = "custom",
            PWM_ISCUSTOM = "iscustom",
            PWM_FILENAME = "filename",
            PWM_TEMPLATE_NAME = "template",
            PWM_USERNAME = "username",
            PWM_PASSWORD = "password",
            PWM_URL = "url",
            PWM_TITLE = "title";


    /**
     * repopulateFields runs after the intent is stored, because it reads the filename extra from
     * that field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pw_manager_set_up);

        fHelper = new FileHelper(getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.toolbar_PwSetup);
        textInputLayoutUsername = (TextInputLayout)findViewById(R.id.text_input_layout_username);
        textInputLayoutPassword = (TextInputLayout)findViewById(R.id.text_input_layout_pw);
        textInputLayoutMemo = (TextInputLayout)findViewById(R.id.text_input_layout_memo);
        textInputLayoutURL = (TextInputLayout)findViewById(R.id.text_input_layout_url);
        textInputLayoutTitle = (TextInputLayout)findViewById(R.id.text_input_layout_title);
        etUsername = (EditText)findViewById(R.id.et_username);
        etPassword = (EditText)findViewById(R.id.et_pw);
        etMemo = (EditText)findViewById(R.id.et_memo);
        etTitle = (EditText)findViewById(R.id.et_title);
        etURL = (EditText)findViewById(R.id.et_url);
        showHideText = (TextView)findViewById(R.id.textShowHidField);
        seekBarCount = (TextView)findViewById(R.id.seekBarCounter);
        textTitle = (TextView)findViewById(R.id.textTitle);
        plusIcon = (ImageView)findViewById(R.id.plusCircle);
        btGeneratePw = (Button)findViewById(R.id.bt_generate_pw);
        btPwPolicy = (Button)findViewById(R.id.bt_pw_policy);
        invisibleButton = (Button)findViewById(R.id.invisibleButton);
        discreteSeekBar = (DiscreteSeekBar)findViewById(R.id.discreteSeekBar_pw_policy);
        etTitle.setHintTextColor(ColorStateList.valueOf(Color.WHITE));

        // Assign Icon Resources
        plusIconDrawable = getResources().getDrawable(R.drawable.ic_plus_circle_outline_black_24dp);
        minusIconDrawable = getResources().getDrawable(R.drawable.ic_minus_circle_outline_black_24dp);

       // Initialize Variables
        pwUsername = pwTitle = pwPassword = pwMemo = pwURL = previousSavedUsername = previousSavedTitle = "";
        showHide = true;
        showPw = true;
        // Starts with title, memo and URL hidden. showHide is already true, so the first toggle
        // shows them.
        hideFields();
        invisibleButton.setText("           ");
        policy = PasswordGenerator.POLICY_TWO;
        // The length seek bar cannot go below 16, and its progress is the length handed to the
        // generator.
        discreteSeekBar.setMin(16);
        btPwPolicy.setText("bGw896");

        intent = getIntent();
        createToolbar();
        setHints();
        String templateName = intent.getStringExtra(PWM_TEMPLATE_NAME);
        newCustomPasswordSetup = intent.getBooleanExtra("setupNewPassword", false);
        isFromTemplate = intent.getBooleanExtra("fromATemplate", false);
        isFromClone = intent.getBooleanExtra("fromAClone", false);
        isFromCustomClone = intent.getBooleanExtra("fromACustomClone", false);

        // New custom password
        if(newCustomPasswordSetup) {
            showFields();
            textTitle.setText(R.string.setupPassword);
        }
        // From Template
        if(isFromTemplate) {
            hideFields();
            textTitle.setText(templateName);
            // Only a template clone has a file to load; a plain template entry starts blank. The
            // loaded username is kept to detect the entry's own file and to name the file deleted
            // on save.
            if(isFromClone) {
                repopulateFields();
                previousSavedUsername = etUsername.getText().toString();
            }
        }
        // From Custom Clone
        if(isFromCustomClone) {
            showFields();
            repopulateFields();
            previousSavedUsername = etUsername.getText().toString();
            previousSavedTitle = etTitle.getText().toString();
        }

        // Realtime Validation
        textInputLayoutPassword.getEditText().addTextChangedListener(new PasswordValidateErrorWatcher(textInputLayoutPassword, etPassword, this));

        // Add a listener to the SeekBar
        discreteSeekBar.setOnProgressChangeListener(new  DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // A zero value leaves the counter text unchanged.
                if (value != 0){
                    seekBarCount.setText(String.valueOf(seekBar.getProgress()));
                }
            }
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {}
        });

        // Button OnclickListeners

        btGeneratePw.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                etPassword.setText(PasswordGenerator.generatePW(policy, discreteSeekBar.getProgress()));
            }
        });

        btPwPolicy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                initPasswordPolicyDialog();
            }
        });

        // Touching the right-hand compound drawable copies the current text.
        // RightDrawableOnTouchListener decides whether the touch hit that drawable.
        etUsername.setOnTouchListener( new RightDrawableOnTouchListener(etUsername) {

            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                return onClickCopyUsername(etUsername);
            }
        });

        etPassword.setOnTouchListener( new RightDrawableOnTouchListener(etPassword) {

            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                return onClickCopyPassword(etPassword);
            }
        });

        // showPw starts true, so the first tap removes the transformation and shows the password
        // in plain text. The next tap masks it again.
        invisibleButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showPw = !showPw;
                if(showPw) {
                    etPassword.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    etPassword.setTransformationMethod(null);
                }
            }
        });

        //FaceBook Interstitial initialize
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fullad_pw));
        // This activity receives the interstitial callbacks. The ad is shown from the save handler
        // only after isAdLoaded reports true.
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd();

        //Facebook Native Ads
        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Add the Native Ad to the Native Ad Layout
        adView = (LinearLayout) inflater.inflate(R.layout.ad_native_unit_single, nativeAdContainer, false);
        // The ad layout is attached at once and filled in later by inflateAd, when onAdLoaded
        // fires for nativeAd.
        nativeAdContainer.addView(adView);
        nativeAd = new NativeAd(this, getResources().getString(R.string.native_passwordsetup));
        // Set a listener to get notified on changes or when the user interact with the ad
        nativeAd.setAdListener(this);
        // Request an ad
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);

    }

    /**
     * Fills the native ad layout with the ad's texts and icon, makes the call to action and the
     * sponsored label visible, and registers the whole ad view for clicks. The media view is
     * hidden, but its size is still computed from the cover image.
     */
    public static void inflateAd(NativeAd nativeAd, View adView, Context context) {
        // Look up the ad component views.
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

        // Size the media view from the cover image dimensions.
        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        int bannerWidth = adCoverImage.getWidth();
        int bannerHeight = adCoverImage.getHeight();
        // Setting the Layout Parameters for nativeAdMedia
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        int width;
        // Before layout the view width is still 0, so the full screen width is used instead.
        if (adView.getWidth() > 0) {
            width = adView.getWidth();
        } else {
            width = displaymetrics.widthPixels;
        }
        // Height keeps the cover image's aspect ratio but is capped at a third of the screen
        // height. Example: width 1080 and a 1200 by 628 cover give 1080 / 1200 * 628 = 565.2, cast
        // to 565, which is below 1920 / 3 = 640 on a 1920-pixel-high screen. A cover width of 0
        // makes the double division infinite, the cast gives Integer.MAX_VALUE, and the cap wins.
        nativeAdMedia.setLayoutParams(new LinearLayout.LayoutParams(
                width,
                Math.min(
                        (int) ((double) width / bannerWidth * bannerHeight),
                        displaymetrics.heightPixels / 3
                )));

        // Register the ad view to listen for clicks.
        nativeAdMedia.setNativeAd(nativeAd);
        nativeAd.registerViewForInteraction(adView);
    }

    /**
     * Flips showHide and applies it, where true means hide.
     */
    public void showHideFields(View v) {
        showHide = !showHide;
        if(showHide) {
            hideFields();
        } else {
            showFields();
        }
    }

    /**
     * Sets showHide itself, so calls from onCreate keep the flag in step with what is on screen.
     */
    private void showFields() {
        showHide = false;
        plusIcon.setImageDrawable(minusIconDrawable);
        showHideText.setText(R.string.hideTextHint);
        textInputLayoutTitle.setVisibility(View.VISIBLE);
        textInputLayoutMemo.setVisibility(View.VISIBLE);
        textInputLayoutURL.setVisibility(View.VISIBLE);
        etTitle.setVisibility(View.VISIBLE);
        etMemo.setVisibility(View.VISIBLE);
        etURL.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves showHide unchanged, so callers set the flag themselves.
     */
    private void hideFields() {
        plusIcon.setImageDrawable(plusIconDrawable);
        showHideText.setText(R.string.showTextHint);
        textInputLayoutTitle.setVisibility(View.GONE);
        textInputLayoutMemo.setVisibility(View.GONE);
        textInputLayoutURL.setVisibility(View.GONE);
        etMemo.setVisibility(View.GONE);
        etURL.setVisibility(View.GONE);
        etTitle.setVisibility(View.GONE);
    }

    private void setHints() {
        textInputLayoutTitle.setHint(getString(R.string.titleHint));
        textInputLayoutUsername.setHint(getString(R.string.usernameHint));
        textInputLayoutPassword.setHint(getString(R.string.passwordHint));
        textInputLayoutMemo.setHint(getString(R.string.memoHint));
        textInputLayoutURL.setHint(getString(R.string.urlHint));
    }

    /**
     * Loads the stored entry named by the filename extra from the "PW" store and copies each value
     * into the edit texts and priority. getString and getBoolean throw when a key is missing, so
     * fields set before that key keep their new values and the rest are left as they were. A null
     * object leaves everything untouched.
     */
    private void repopulateFields() {
        JSONObject appData;
        String filename = intent.getStringExtra(PWM_FILENAME);
        try {
            appData = fHelper.getJsonObject(filename, "PW");
            if(appData != null) {
                // Custom entries show their title, template entries the template name
                textTitle.setText((appData.getBoolean(PwManagerSetUpActivity.PWM_ISCUSTOM)) ? appData.getString(PwManagerSetUpActivity.PWM_TITLE) : appData.getString(PwManagerSetUpActivity.PWM_TEMPLATE_NAME));
                etUsername.setText(appData.getString(PwManagerSetUpActivity.PWM_USERNAME));
                etTitle.setText(appData.getString(PwManagerSetUpActivity.PWM_TITLE));
                etPassword.setText(appData.getString(PwManagerSetUpActivity.PWM_PASSWORD));
                etMemo.setText(appData.getString(PwManagerSetUpActivity.PWM_MEMO));
                etURL.setText(appData.getString(PwManagerSetUpActivity.PWM_URL));
                priority = appData.getBoolean(PwManagerSetUpActivity.PWM_PRIO);
            }
        } catch(JSONException e) {
            Log.e("PwManagerSetup", "error parsing JSON object");
            e.printStackTrace();
        }
    }

    /**
     * Empties the five edit texts only. priority and the mode flags are kept, so a later save
     * still follows the same path.
     */
    private void clearFields() {
        etTitle.setText("");
        etUsername.setText("");
        etPassword.setText("");
        etMemo.setText("");
        etURL.setText("");
    }

    //Create action bar and remove title
    private void createToolbar() {
        if(toolbar != null)
        {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Lists the four generator policies with the current one preselected at index policy - 1.
     * Choosing one updates policy and the button label together, and returning true lets the
     * choice stand.
     */
    private void initPasswordPolicyDialog() {
        new MaterialDialog.Builder(this)
                .title("Password Policy")
                .items(R.array.pw_policies)
                .itemsCallbackSingleChoice(policy - 1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch(which) {
                            case 0:
                                policy = PasswordGenerator.POLICY_ONE;
                                btPwPolicy.setText("bG58#@");
                                break;
                            case 1:
                                policy = PasswordGenerator.POLICY_TWO;
                                btPwPolicy.setText("bGw896");
                                break;
                            case 2:
                                policy = PasswordGenerator.POLICY_THREE;
                                btPwPolicy.setText("bgWEdR");
                                break;
                            case 3:
                                policy = PasswordGenerator.POLICY_FOUR;
                                btPwPolicy.setText("589665");
                                break;
                        }
                        return true;
                    }
                })
                .negativeText("Cancel")
                .positiveText("Okay")
                .show();

    }

    /**
     * Returning false lets the edit text handle the same touch normally after the copy.
     */
    private boolean onClickCopyUsername(EditText etUsername) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("username", etUsername.getText());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), "Username copied to clipboard.", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Copies the real password even while it is masked, because the transformation method only
     * changes how the text is drawn. Returning false again passes the touch on to the field.
     */
    private boolean onClickCopyPassword(EditText etPassword) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("password", etPassword.getText());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), "Password copied to clipboard.", Toast.LENGTH_SHORT).show();
        return  false;
    }

    /**
     * Runs after onCreate, so a priority already loaded by repopulateFields decides which star is
     * shown. Item 0 of the menu is the one treated as the star.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_pw_manager_set_up, menu);
        starIcon = (priority) ?
                getResources().getDrawable(R.drawable.ic_menu_priority_star):
                getResources().getDrawable(R.drawable.ic_star_white_24dp);
        menu.getItem(0).setIcon(starIcon);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Save reads the fields, scans the "PW" directory for a clash, then either saves or
        // explains the refusal with toasts. The other items clear the fields, toggle priority, go
        // up, or open settings.
        switch(id)
        {
            case R.id.bt_menu_pw_save:
                pwTitle = etTitle.getText().toString();
                pwMemo = etMemo.getText().toString();
                pwPassword = etPassword.getText().toString();
                pwURL = etURL.getText().toString();
				pwUsername = etUsername.getText().toString();
                boolean ok = true;
                File[] directoryListing;
                File dir = fHelper.getDirectory("PW");

                // listFiles gives null when the directory cannot be listed. In that case no clash
                // check runs, ok stays true and no interstitial is shown.
                directoryListing = dir.listFiles();
                if(directoryListing != null) {
                    for(File file : directoryListing) {
                        Log.d("file names", file.getName());
                        // Stored names carry a _data suffix that is stripped before comparing; for
                        // example, a file Mail_bob_data compares as Mail_bob.
                        String name = file.getName().replace("_data", "");
                        String newName = "";
                        // The candidate name is rebuilt on each pass from the title (custom modes)
                        // or the displayed template name (template mode), plus the username,
                        // through removeWhiteSpace. For a template clone, textTitle holds the name
                        // loaded from the file.
                        if(isFromCustomClone || newCustomPasswordSetup) {
                            newName = fHelper.removeWhiteSpace(pwTitle + "_" + pwUsername);
                        }
                        if(isFromTemplate) {
                            newName = fHelper.removeWhiteSpace(textTitle.getText().toString() + "_" + pwUsername);
                        }
                        // the entry's own file: same username and, for a custom entry, same title
                        if(previousSavedUsername.equals(pwUsername) && (isFromTemplate
                                || newName.equals(fHelper.removeWhiteSpace(previousSavedTitle + "_" + previousSavedUsername)))) {
                            ok = true;
                            break;
                        } else if(newName.equals(name)) {
                            ok = false;
                            break;
                        }
                    }
                    // Shown on every save attempt that could list the directory, before
                    // validation, so it also appears when the save is refused.
                    if (interstitialAd != null && interstitialAd.isAdLoaded())
                        interstitialAd.show();
                }

                // Template entries need a username and password, while custom entries also need a
                // title. Both toasts can appear at once when the name clashes and fields are
                // empty.
                if(isFromTemplate) {
                    if(ok && validateRequiredFieldsTemplate()) {
                        new SaveDataTask().execute(this);
                    } else {
                        if (!ok) {
                            Toast.makeText(this, R.string.usernameInUseTemplate, Toast.LENGTH_SHORT).show();
                        }
                        if (!validateRequiredFieldsTemplate()) {
                            Toast.makeText(this, R.string.requiredFieldsTemplate, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if(ok && validateRequiredFieldsCustom()) {
                        new SaveDataTask().execute(this);
                    } else {
                        if (!ok) {
                            Toast.makeText(this, R.string.usernameInUseCustom, Toast.LENGTH_SHORT).show();
                        }
                        if (!validateRequiredFieldsCustom()) {
                            Toast.makeText(this, R.string.requiredFieldsCustom, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.bt_menu_pw_clear:
                clearFields();
                break;
            // Only the in-memory flag and the icon change here; the flag is written with the rest
            // of the entry on the next save.
            case R.id.bt_priority:
                priority = !priority;
                starIcon = (priority) ?
                        getResources().getDrawable(R.drawable.ic_menu_priority_star):
                        getResources().getDrawable(R.drawable.ic_star_white_24dp);
                menu.getItem(0).setIcon(starIcon);
                break;
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Trimmed, so text made only of spaces counts as empty.
     */
    public boolean validateRequiredFieldsTemplate() {
        if(etUsername.getText().toString().trim().equals("") ||
            etPassword.getText().toString().trim().equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same check as for templates, plus a non-blank title, since custom file names are built from
     * it.
     */
    public boolean validateRequiredFieldsCustom() {
        if(etUsername.getText().toString().trim().equals("") ||
            etPassword.getText().toString().trim().equals("") ||
            etTitle.getText().toString().trim().equals("")) {
            return false;
        } else {
            return true;
        }
    }

    // asynchronous task to save information
    class SaveDataTask extends AsyncTask<Activity, Void, Boolean> {
        private ProgressDialog progress = null;
        private Activity parentActivity;

        /**
         * Runs off the main thread and reads the pw fields captured in onOptionsItemSelected, not
         * the views. It builds the JSON, deletes the old file and list row for a clone, stores the
         * new file, adds a row, then sorts and persists the static list. The result only reflects
         * whether building the JSON succeeded; storing and deleting report nothing back here.
         */
        @Override
        protected Boolean doInBackground(Activity...params)
        {
            parentActivity = params[0];
            boolean titleSuccess = true;
            JSONObject pwJson = new JSONObject();
            String appName = null;

            // get the application name for custom data or use the isFromTemplate
            if(newCustomPasswordSetup || isFromCustomClone) {
                appName = pwTitle;
            } else if(isFromTemplate) {
                appName = intent.getStringExtra(PWM_TEMPLATE_NAME);
            }

            if(appName == null) {
                appName = PWM_CUSTOM;
            }
                try {
                    if(isFromTemplate) {
                        pwJson.put(PWM_ISCUSTOM, false);
                    } else {
                        pwJson.put(PWM_ISCUSTOM, true);
                    }

                    // Both the template and name keys get appName, so a custom entry stores its
                    // title under template as well.
                    pwJson.put(PWM_TEMPLATE_NAME, appName);
                    pwJson.put(PWM_APP_NAME, appName);
                    pwJson.put(PWM_TITLE, pwTitle);
                    pwJson.put(PWM_USERNAME, pwUsername);
                    pwJson.put(PWM_MEMO, pwMemo);
                    pwJson.put(PWM_PASSWORD, pwPassword);
                    pwJson.put(PWM_URL, pwURL);
                    pwJson.put(PWM_PRIO, priority);
                } catch (JSONException e) {
                    Log.e("PasswordManagerActivity", "saving data JSON exception");
                    titleSuccess = false;
                }

            // set variables for saving files in a from a template
            // or custom folder
            Boolean fileNameChanged = false;
            String fileNameToDelete = "";
            // Old file names use the raw values, spaces included; for example, template Mail and
            // old username bob give Mail_bob. A plain template or a new custom entry deletes
            // nothing.
            if(isFromTemplate && isFromClone) {
                fileNameChanged = true;
                fileNameToDelete = appName + "_" + previousSavedUsername;
            } else if (isFromCustomClone) {
                fileNameChanged = true;
                fileNameToDelete = previousSavedTitle + "_" + previousSavedUsername;
            } else if(isFromTemplate && !isFromClone) {
                fileNameChanged = false;
            }

            // If there is username change, need to delete old file
            if(fileNameChanged) {
                // Deleting before storing means an unchanged name is rewritten rather than removed
                // afterwards. The list row at the position extra is dropped too, and -1, the
                // default when the extra is absent, skips that.
                fHelper.deleteJSONObject(fileNameToDelete, "PW");
                int positionToDelete = intent.getIntExtra("position", -1);
                if (positionToDelete != -1)
                    PasswordManagerActivity.pwMgrList.remove(positionToDelete);
            }

            // save the json object to a file
            fHelper.storeJsonObject(pwJson, "PW");


            // add the data to the array
            if(newCustomPasswordSetup || isFromCustomClone) {
                // List file names replace spaces with underscores; for example, title My Bank and
                // username bob give My_Bank_bob. Custom rows pass the custom key as app name and
                // false, while template rows pass the template name and true.
                String filename =  pwTitle.replace(" ", "_") + "_" + pwUsername.replace(" ", "_");
                PasswordManagerActivity.pwMgrList.add(new PasswordListItem(PWM_CUSTOM, pwTitle, pwUsername, filename, false, priority));

            } else {
                if(isFromTemplate) {
                    String filename = appName.replace(" ", "_") + "_" + pwUsername.replace(" ", "_");
                    PasswordManagerActivity.pwMgrList.add(new PasswordListItem(appName, pwTitle, pwUsername, filename, true, priority));
                }
            }

            // sort list items
            PasswordManagerActivity.updateSortPwMgrList();

            // Stores the pwMgrList Info
            SharedPreferences.Editor editor_pwMgr = PasswordManagerActivity.pwMgrListHelper.edit();
            // The whole list is serialised with Gson under the pwMgrListHelper key. commit blocks
            // until written, on this background thread.
            Gson gson_pwMgr = new Gson();
            String json_pwMgr = gson_pwMgr.toJson(PasswordManagerActivity.pwMgrList);
            editor_pwMgr.putString("pwMgrListHelper", json_pwMgr);
            editor_pwMgr.commit();

            return titleSuccess;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the background work, and dismissed in onPostExecute
            // whatever the result.
            progress = ProgressDialog.show(PwManagerSetUpActivity.this, null, getString(R.string.saving_data));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            super.onPostExecute(result);
            // On success, the launching intent goes back with a toast message extra and the
            // activity finishes. On failure it stays open with the entered data.
            if (result) {
                intent.putExtra("msgForToast", getApplicationContext().getString(R.string.data_saved));
                setResult(RESULT_OK, intent);
                parentActivity.finish();
            } else {
                Toast.makeText(PwManagerSetUpActivity.this, getString(R.string.saving_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Detects a touch on the right compound drawable of an edit text and passes it to
     * onDrawableTouch; each subclass supplies the action.
     */
    public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
        Drawable drawable;
        private int fuzz = 10;

        /**
         * @param view The text view with the compound drawables.
         */
        public RightDrawableOnTouchListener(EditText view) {
            super();

            // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
            // one. With no right drawable the field stays null and every touch is passed on.
            final Drawable[] drawables = view.getCompoundDrawables();
            if (drawables != null && drawables.length == 4)
                this.drawable = drawables[2];
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Only ACTION_DOWN is checked, so the action fires once per touch rather than again on
            // move or up.
            if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {

                final int x = (int) event.getX();
                final int y = (int) event.getY();

                final Rect bounds = drawable.getBounds();

                // The hit box spans the drawable's width measured from the view's right edge,
                // widened by fuzz on each side, over the padded height. Example: width 600, a
                // drawable 48 wide, right padding 16 and fuzz 10 accept x from 542 to 594.
                if (x >= (v.getWidth() - bounds.width() - fuzz)
                    && x <= (v.getWidth() - v.getPaddingRight() + fuzz)
                    && y >= (v.getPaddingTop() - fuzz)
                    && y <= (v.getHeight() - v.getPaddingBottom()) + fuzz) {
                    return onDrawableTouch(event);
                }
            }
            return false;
        }

        public abstract boolean onDrawableTouch(final MotionEvent event);
    }

    @Override
     public void onAdClicked(Ad ad) {
        // ad is clicked
    }

    @Override
     public void onAdLoaded(Ad ad) {
        // The interstitial reports its loads through this same method, so only the native ad
        // object is handled here.
        if(nativeAd == null || nativeAd != ad) {
            return;
        }
        // To set the ad onto the layout, you must unregister the ad from the previous ad view
        nativeAd.unregisterView();
        // calls a separate function to inflate the view in case any modification is required
        inflateAd(nativeAd, adView, this);

        // The touch listener only logs which part was touched and returns false, leaving click
        // handling to the ad.
        nativeAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == (MotionEvent.ACTION_DOWN)){

                    switch(view.getId()) {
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
        //  ad failed to load/show
    }

    @Override
     public void onInterstitialDismissed(Ad ad) {
        //interstitial is dismissed
    }

    @Override
     public void onInterstitialDisplayed(Ad ad) {
        //interstitial is displayed

    }

    @Override
    public void onDestroy() {
        // The interstitial is released and cleared before the superclass tears the activity down.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        super.onDestroy();
    }
}
