/*
 * Runs a two-pass PIN setup: the user taps four digits, taps them again, and the PIN is saved only
 * when both entries match and the second is not rejected as simple. Pin pad buttons call
 * pinPadPress with their tag as the digit, and backspacePin removes the last digit. Both redraw
 * the four indicator circles through updatePinInputCircles, which reads the current pinInput.
 * pinInput holds the entry in progress and pinInput2 holds the finished first entry, so an empty
 * pinInput2 marks the first pass. onCreate also counts creations in the "first_time" preferences
 * and opens the intro screen on the first one.
 */
package com.melravel.fullsecurity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melravel.fullsecurity.util.FileHelper;
import com.melravel.fullsecurity.util.PinValidator;

public class SetupPinScreen extends AppCompatActivity {

	/**
	 * Also the number of indicator circles; updatePinInputCircles only draws lengths 0 to 4, so
	 * changing this needs matching circles and switch cases.
	 */
	public static final int MAX_PIN_LENGTH = 4;

	/**
	 * Digits typed in the current pass; cleared after the first pass and after every completed
	 * second pass.
	 */
	private String pinInput = "";
	/**
	 * First completed entry, kept while the user re-enters it; empty means the next four digits
	 * form the first entry.
	 */
	private String pinInput2 = "";

	ImageView ivPinInputCircle1, ivPinInputCircle2, ivPinInputCircle3,
			ivPinInputCircle4;

	TextView tvUserHint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_screen);

		ivPinInputCircle1 = (ImageView) this
				.findViewById(R.id.ivPinInputCircle1);
		ivPinInputCircle2 = (ImageView) this
				.findViewById(R.id.ivPinInputCircle2);
		ivPinInputCircle3 = (ImageView) this
				.findViewById(R.id.ivPinInputCircle3);
		ivPinInputCircle4 = (ImageView) this
				.findViewById(R.id.ivPinInputCircle4);

		tvUserHint = (TextView) this.findViewById(R.id.tvUserHint);
		tvUserHint.setText(R.string.enterPinSetup);

		SharedPreferences prefs = getSharedPreferences("first_time",
			    Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = getSharedPreferences("first_time",
			    Context.MODE_PRIVATE).edit();

			// The counter rises on every onCreate, including recreation of the activity, so it
			// equals 1 only on the first creation ever; commit writes synchronously before the
			// check below.
			int count=prefs.getInt("count",0);
			count++;
			editor.putInt("count",count);
			editor.commit(); 

		// Show the intro only on the very first launch
		if (count==1) {
			Intent myIntent = new Intent(SetupPinScreen.this,AppIntroMain.class);
			startActivity(myIntent);
		}
		
		
		
	}

	public void backspacePin(View view) {
		// Does nothing on an empty entry, so backspace never reaches the stored first-pass digits.
		if (pinInput != null && pinInput.length() > 0) {
			pinInput = pinInput.substring(0, (pinInput.length() - 1));

			updatePinInputCircles();
		}
	}

	public void pinPadPress(View view) {

		// Taps beyond four digits are ignored; the block below acts once the fourth digit lands
		// and then empties pinInput again.
		if (pinInput.length() < MAX_PIN_LENGTH) {
			pinInput += view.getTag().toString();
			updatePinInputCircles();
		}

		if (pinInput.length() == MAX_PIN_LENGTH) {
			// First pass finished: the digits move to pinInput2 and the entry is cleared, e.g.
			// tapping 2, 5, 8, 0 leaves pinInput2 "2580" and pinInput "".
			if (pinInput2.length() == 0) {
				pinInput2 = pinInput;
				pinInput = "";
				tvUserHint.setText(R.string.reenterPinSetup);
				updatePinInputCircles();
			} else {
				PinValidator validator = new PinValidator();
				// Only the second entry is checked; a simple PIN shows a toast and falls through
				// to the reset below without saving.
				if (validator.isSimplePin(pinInput)) {
					Toast.makeText(getApplicationContext(), R.string.pin_simple,
							Toast.LENGTH_SHORT).show();
				} else {
					// On a match the PIN goes to FileHelper, MainScreen's static flags are set,
					// the previously-started preference is set once, and MainScreen opens with
					// FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing
					// MainScreen in the task.
					if (pinInput.equals(pinInput2)) {
						FileHelper fHelper = new FileHelper(
								getApplicationContext());
						fHelper.savePin(pinInput);
						Toast.makeText(getApplicationContext(),
								R.string.pin_save_success, Toast.LENGTH_SHORT)
								.show();
						MainScreen.pinValidated = true;
						MainScreen.isBackFlag = true;
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						boolean previouslyStarted = prefs.getBoolean(getString(R.string.pref_previously_started), false);
						if(!previouslyStarted) {
						    SharedPreferences.Editor edit = prefs.edit();
						    edit.putBoolean(getString(R.string.pref_previously_started), Boolean.TRUE);
						    edit.commit();
						   
						    
						}
						
						Intent myIntent = new Intent(this, MainScreen.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(myIntent);

					} else {
						Toast.makeText(getApplicationContext(),
								R.string.pin_not_matching, Toast.LENGTH_SHORT)
								.show();
					}
				}
				// Every completed second pass, whether saved, simple or mismatched, restarts setup
				// from the first entry.
				tvUserHint.setText(R.string.enterPinSetup);
				pinInput = "";
				pinInput2 = "";
				updatePinInputCircles();
			}
		}
	}

	/**
	 * Redraws only the circle for the new length and the one after it, relying on the length
	 * changing by one per call; e.g. backspace from 3 to 2 fills circle 2 and hollows circle 3.
	 * Length 0 clears all four, covering the jump back to empty after a pass.
	 */
	@SuppressLint("NewApi")
	private void updatePinInputCircles() {
		int size = pinInput.length();

		switch (size) {

		case 0:
			ivPinInputCircle1.setBackground(ContextCompat.getDrawable(
					getApplicationContext(), R.drawable.circle_hollow));
			ivPinInputCircle2.setBackground(ContextCompat.getDrawable(
					getApplicationContext(), R.drawable.circle_hollow));
			ivPinInputCircle3.setBackground(ContextCompat.getDrawable(
					getApplicationContext(), R.drawable.circle_hollow));
			ivPinInputCircle4.setBackground(ContextCompat.getDrawable(
					getApplicationContext(), R.drawable.circle_hollow));
			break;

		case 1:
			ivPinInputCircle1.setBackground(ContextCompat.getDrawable(
					getApplicationContext(), R.drawable.circle_filled));
			ivPinInputCircle2.setBackground(ContextCompat.getDrawable(
					getApplicationContext(), R.drawable.circle_hollow));
			break;
		case 2:
			ivPinInputCircle2.setBackground(ContextCompat.getDrawable(
					getApplicationContext(), R.drawable.circle_filled));
			ivPinInputCircle3.setBackground(ContextCompat.getDrawable(
					getApplicationContext(), R.drawable.circle_hollow));
			break;

		case 3:
			ivPinInputCircle3.setBackground(ContextCompat.getDrawable(
					getApplicationContext(), R.drawable.circle_filled));
			ivPinInputCircle4.setBackground(ContextCompat.getDrawable(
					getApplicationContext(), R.drawable.circle_hollow));
			break;

		case 4:
			ivPinInputCircle4.setBackground(ContextCompat.getDrawable(
					getApplicationContext(), R.drawable.circle_filled));
			break;
		}
	}

}
