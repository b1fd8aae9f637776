/*
 * Shows the settings layout; its one handler, changePin, opens SetupPinScreen so the PIN can be
 * set again.
 */
package com.melravel.fullsecurity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    public void changePin(View view) {
        startActivity(new Intent(this, SetupPinScreen.class));
    }
}
