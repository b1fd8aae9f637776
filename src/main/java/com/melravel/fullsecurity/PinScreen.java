/*
 * A four-digit PIN entry screen that compares the typed PIN against the saved one and either
 * finishes with RESULT_OK or clears the input for another try. When started with a PACKAGE_NAME
 * extra, it also binds to AppLockService so a correct PIN can tell that service to unlock the
 * named package. Digit and backspace buttons call pinPadPress and backspacePin from the layout;
 * both edit pinInput and redraw the four indicator circles, and the fourth digit triggers
 * checkPinInput. A native ad is requested in onCreate and filled into its container by onAdLoaded
 * through inflateAd.
 */
package com.melravel.fullsecurity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.melravel.fullsecurity.util.Encryption;
import com.melravel.fullsecurity.util.FileHelper;

/**
 * Also the ad listener for its own NativeAd, so ad load and error callbacks arrive on this
 * activity.
 */
public class PinScreen extends AppCompatActivity implements AdListener {

    protected static final String TAG = PinScreen.class.getSimpleName();
    private LinearLayout adView;
    private LinearLayout nativeAdContainer;
    private NativeAd nativeAd;
    private AdChoicesView adChoicesView;

    ImageView ivPinInputCircle1, ivPinInputCircle2, ivPinInputCircle3, ivPinInputCircle4;
    TextView tvUserHint;
    Intent unlockIntent;
    String packageName;
    /**
     * Digits typed so far, zero to four characters; updatePinInputCircles reads its length and
     * checkPinInput reads its content.
     */
    private String pinInput = "";

    /**
     * Set only by onServiceConnected, so it stays null until the bind in onCreate has connected.
     */
    private AppLockService appLockService;
    /**
     * Tracks whether mConnection is currently connected.
     */
    private ServiceState serviceState = ServiceState.NOT_BOUND;
    /**
     * Gates the verbose binding logs in mConnection and onDestroy.
     */
    private static final boolean DEBUG_BIND = true;

    private enum ServiceState {
        NOT_BOUND, BOUND,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null PACKAGE_NAME means the screen guards another package rather than this app,
        // and only then is the service bound.
        unlockIntent = getIntent();
        packageName = unlockIntent.getStringExtra("PACKAGE_NAME");

        if (packageName != null) {
            Intent serviceIntent = new Intent(this, AppLockService.class);
            // Flags of 0 leave out BIND_AUTO_CREATE, so the bind does not create AppLockService;
            // the connection is made only while the service is running.
            bindService(serviceIntent, mConnection, 0);
        }

        setContentView(R.layout.activity_pin_screen);

        ivPinInputCircle1 = (ImageView) findViewById(R.id.ivPinInputCircle1);
        ivPinInputCircle2 = (ImageView) findViewById(R.id.ivPinInputCircle2);
        ivPinInputCircle3 = (ImageView) findViewById(R.id.ivPinInputCircle3);
        ivPinInputCircle4 = (ImageView) findViewById(R.id.ivPinInputCircle4);
        tvUserHint = (TextView) findViewById(R.id.tvUserHint);

        // The ad row is inflated into the container now, and stays empty until onAdLoaded fills it
        // from the loaded ad.
        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        adView = (LinearLayout) inflater.inflate(R.layout.ad_native_unit_pin, nativeAdContainer, false);
        nativeAdContainer.addView(adView);

        // Loading is asynchronous; onAdLoaded or onError is called later through the listener set
        // here.
        nativeAd = new NativeAd(this, getResources().getString(R.string.pin_native));
        nativeAd.setAdListener(this);
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);



    }

    /**
     * Fills adView's child views from the loaded ad's title, body, call-to-action and icon, sizes
     * the media view, and registers adView so the ad library handles its clicks. The media view is
     * hidden with GONE but still receives a size and the ad.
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
        // Uses the ad view's laid-out width if it has one, else the full screen width, since the
        // view may not be measured yet when the ad arrives.
        int width = adView.getWidth() > 0 ? adView.getWidth() : displayMetrics.widthPixels;
        // Keeps the cover image's aspect ratio but caps the height at a third of the screen; for
        // example a 1080 px width with a 1200x628 cover gives 565, below a 1920/3 = 640 cap, so
        // 565 is used.
        int height = Math.min((int) ((double) width / bannerWidth * bannerHeight),
                displayMetrics.heightPixels / 3);
        nativeAdMedia.setLayoutParams(
                new LinearLayout.LayoutParams(width, height));


        nativeAdMedia.setNativeAd(nativeAd);
        // Wire up click listener
        nativeAd.registerViewForInteraction(adView);
    }


    /**
     * Checks the four typed digits by running them through Encryption.encrypt with the "PIN" key
     * name and comparing the output string to FileHelper.getSavedPin; the two sides must be
     * produced the same way for a match.
     */
    private void checkPinInput() {
        FileHelper fHelper = new FileHelper(
                getApplicationContext());
        String savedPinString = fHelper.getSavedPin();
        // encrypt the pin input to compare with the stored encrypted PIN
        Encryption encrypter = new Encryption(getApplicationContext());
        if (encrypter.encrypt(pinInput, "PIN")
                .equals(savedPinString)) {
            Log.i("PIN LOGIN",
                    "encrypted pins match, start next activity");
            // Only the locked-app mode tells the service to unlock; in that mode appLockService
            // comes from the bind made in onCreate, and stays null while the service is not
            // running or not yet connected.
            if (packageName != null && appLockService != null) {
                appLockService.unlockApp(packageName);
            }
            // Set before finish so MainScreen can see the PIN was accepted.
            MainScreen.pinValidated = true;
            Intent resultIntent = new Intent();
            // The caller gets RESULT_OK with an empty intent; no data is passed back.
            setResult(RESULT_OK,
                    resultIntent);
            finish();
        } else {
            // wrong pin entered
            tvUserHint.setText(R.string.retryPin);
            // Clearing pinInput and redrawing with length 0 resets all four circles to hollow for
            // a new attempt.
            tvUserHint.setTextColor(Color.RED);
            pinInput = "";
            updatePinInputCircles();
            Log.i("PIN LOGIN",
                    "encrypted pins do not match, provide user feedback");

        }
    }

    /**
     * Drops the last digit and redraws; with no digits typed it does nothing.
     */
    public void backspacePin(View view) {
        if (pinInput != null && pinInput.length() > 0) {
            // remove last character
            pinInput = pinInput.substring(0,
                    pinInput.length() - 1);
            updatePinInputCircles();
        }
    }

    /**
     * Appends the pressed button's tag, which holds its digit, and only while fewer than four
     * digits are typed, so input never exceeds four. Reaching exactly four runs the check at once.
     */
    public void pinPadPress(View view) {
        if (pinInput.length() < SetupPinScreen.MAX_PIN_LENGTH) {
            // add pressed button
            pinInput = pinInput + view.getTag().toString();
            updatePinInputCircles();
        }


        if (pinInput.length() == SetupPinScreen.MAX_PIN_LENGTH) {
            // check pin
            checkPinInput();

        }

    }

    @SuppressLint("NewApi")
    private void updatePinInputCircles() {
        // Each case sets only the circle for the current length and the one after it, which is
        // enough because input grows or shrinks by one digit at a time. For example typing a
        // second digit fills circle 2 and hollows circle 3, and backspacing from three digits to
        // two hollows circle 3 again.
        switch (pinInput.length()) {
            // Length 0 resets all four circles, which covers the jump from four digits to none
            // after a wrong PIN.
            case 0:
                ivPinInputCircle1
                        .setBackground(ContextCompat
                                .getDrawable(
                                        getApplicationContext(),
                                        R.drawable.circle_hollow));
                ivPinInputCircle2
                        .setBackground(ContextCompat
                                .getDrawable(
                                        getApplicationContext(),
                                        R.drawable.circle_hollow));
                ivPinInputCircle3
                        .setBackground(ContextCompat
                                .getDrawable(
                                        getApplicationContext(),
                                        R.drawable.circle_hollow));
                ivPinInputCircle4
                        .setBackground(ContextCompat
                                .getDrawable(
                                        getApplicationContext(),
                                        R.drawable.circle_hollow));
                break;

            case 1:
                ivPinInputCircle1
                        .setBackground(ContextCompat
                                .getDrawable(
                                        getApplicationContext(),
                                        R.drawable.circle_filled));
                ivPinInputCircle2
                        .setBackground(ContextCompat
                                .getDrawable(
                                        getApplicationContext(),
                                        R.drawable.circle_hollow));
                break;

            case 2:
                ivPinInputCircle2
                        .setBackground(ContextCompat
                                .getDrawable(
                                        getApplicationContext(),
                                        R.drawable.circle_filled));
                ivPinInputCircle3
                        .setBackground(ContextCompat
                                .getDrawable(
                                        getApplicationContext(),
                                        R.drawable.circle_hollow));
                break;

            case 3:
                ivPinInputCircle3
                        .setBackground(ContextCompat
                                .getDrawable(
                                        getApplicationContext(),
                                        R.drawable.circle_filled));
                ivPinInputCircle4
                        .setBackground(ContextCompat
                                .getDrawable(
                                        getApplicationContext(),
                                        R.drawable.circle_hollow));
                break;

            // No circle follows the fourth, so only that one is filled.
            case 4:
                ivPinInputCircle4
                        .setBackground(ContextCompat
                                .getDrawable(
                                        getApplicationContext(),
                                        R.drawable.circle_filled));
                break;
        }
    }

    /**
     * Binding callbacks keep appLockService and serviceState in step with the service connection.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            if (DEBUG_BIND)
                Log.v("ServiceConnection", "Service bound (serviceState=" + serviceState + ")");
            // The cast needs AppLockService to hand back its LocalBinder, which gives the service
            // instance directly.
            AppLockService.LocalBinder b = (AppLockService.LocalBinder) binder;
            appLockService = b.getInstance();
            serviceState = ServiceState.BOUND;
        }

        public void onServiceDisconnected(ComponentName cn) {
            if (DEBUG_BIND)
                Log.v("ServiceConnection", "Unbound service (serviceState=" + serviceState + ")");
            // The instance reference is kept; the binding itself stays until onDestroy unbinds it.
            serviceState = ServiceState.NOT_BOUND;
        }
    };

    protected void onDestroy() {
        super.onDestroy();

        if (DEBUG_BIND)
            Log.v("onDestroy", "onDestroy (serviceState=" + serviceState + ")");

        // Every bind made in onCreate is released, whether it connected or not; a screen opened
        // without PACKAGE_NAME made none.
        if (packageName != null) {
            if (DEBUG_BIND)
                Log.v("onDestroy", "onDestroy unbinding");
            unbindService(mConnection);
            serviceState = ServiceState.NOT_BOUND;
        }
    }


    /**
     * Super is not called, so Back does not finish this screen; it opens the home screen in a new
     * task instead, leaving the PIN screen in place.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Ignores callbacks for any ad other than the one requested here. The earlier view
        // registration is dropped before inflateAd registers adView again.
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
                // Only the initial press is logged, by which ad part was touched.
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
                // Returning false leaves the touch unconsumed, so the ad's own click handling
                // still runs.
                return false;
            }
        });

    }

    /**
     * Load failures are ignored; the ad row stays as inflated in onCreate.
     */
    @Override
    public void onError(Ad ad, AdError adError) {

    }


}
