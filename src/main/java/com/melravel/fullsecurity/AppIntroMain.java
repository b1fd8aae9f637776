package com.melravel.fullsecurity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The intro SetupPinScreen shows on the very first launch: what the app does.
 */
public class AppIntroMain extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intro_main);
    }

    public void closeIntro(View view) {
        finish();
    }
}
