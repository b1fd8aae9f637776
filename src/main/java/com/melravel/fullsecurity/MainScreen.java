/*
 * Guards the launcher with the PIN: each onResume sends a first launch to SetupPinScreen or,
 * unless the PIN is already validated or a child screen's Up set isBackFlag, asks for it on
 * PinScreen. Both use startActivityForResult, and any result other than RESULT_OK finishes this
 * screen. onStop resets pinValidated, so leaving the app and coming back asks again. Back shows a
 * rating dialog whose buttons open the store page or exit.
 */
package com.melravel.fullsecurity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melravel.fullsecurity.rating.Unlock_Rating;

/**
 * The launcher: opens the password manager, the digital vault and the app lock. A first launch
 * goes to PIN setup; later, the PIN is asked whenever the app comes back from outside, but not
 * when a screen's Up (isBackFlag) or the PIN setup leads here.
 */
public class MainScreen extends AppCompatActivity {

    /**
     * Static so other screens can set them; isBackFlag is lowered on every resume, so it excuses
     * only one return.
     */
    public static boolean pinValidated, isBackFlag;
    public final static int PIN_REQUEST_CODE = 1;

    private Unlock_Rating ratingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume still runs after onActivityResult has called finish(); this stops it from
        // starting the PIN screen again.
        if (isFinishing()) {
            return;
        }
        // A missing pref_previously_started counts as false, so a fresh install goes to setup
        // instead of the PIN screen.
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_previously_started), false)) {
            startActivityForResult(new Intent(this, SetupPinScreen.class), PIN_REQUEST_CODE);
        } else if (!pinValidated && !isBackFlag) {
            startActivityForResult(new Intent(this, PinScreen.class), PIN_REQUEST_CODE);
        }
        // Cleared whichever branch ran, so the next return from outside asks for the PIN.
        isBackFlag = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a valid PIN the main screen is not shown
        if (requestCode == PIN_REQUEST_CODE && resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pinValidated = false;
    }

    public void openPasswordManager(View view) {
        startActivity(new Intent(this, PasswordManagerActivity.class));
    }

    public void openDigitalVault(View view) {
        startActivity(new Intent(this, DigitalVaultActivity.class));
    }

    public void openAppLock(View view) {
        startActivity(new Intent(this, AppLockActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; only the dialog's exit button dismisses it and finishes.
        ratingDialog = new Unlock_Rating(this, getString(R.string.rating_title),
                getString(R.string.rating_text), getString(R.string.rating_rate),
                getString(R.string.rating_exit),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens this package's store page and leaves the dialog showing.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ratingDialog.dismiss();
                        finish();
                    }
                });
        ratingDialog.show();
    }
}
