/*
 * Hub screen for the vault: each time it resumes, it rebuilds summaries of the driver license,
 * passport, credit cards, other cards, secured notes and secured photos from the files kept by
 * FileHelper. The update methods set hasLicense and hasPassport, and the open methods pass these
 * as the "exists" extra to the detail screens. The detail screens are started from the layout's
 * click handlers. Alongside this, a native ad is loaded in onCreate, and onAdLoaded binds it into
 * adView through inflateAd.
 */
package com.melravel.fullsecurity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DigitalVaultActivity extends AppCompatActivity implements AdListener {
	protected static final String TAG = DigitalVaultActivity.class.getSimpleName();
	public final static int DL_REQUEST_CODE = 1;
	public final static String toastMsg = "msgForToast";
	public final static int PP_REQUEST_CODE = 2;

	/**
	 * Both start false and are set by the update methods that onResume runs, before any detail
	 * screen can be opened.
	 */
	boolean hasLicense, hasPassport;

	FileHelper fHelper;

	File internalStorageDir;

	private NativeAd nativeAd;
	private LinearLayout nativeAdContainer;

	private LinearLayout adView;
	private AdChoicesView adChoicesView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_digital_vault);

		internalStorageDir = this.getFilesDir();
		fHelper = new FileHelper(this.getApplicationContext());

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		hasPassport = false;
		hasLicense = false;


		nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);

		//create native ad container
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without attaching, then added by hand, so the container holds the ad layout
		// even before any ad arrives.
		adView = (LinearLayout) inflater.inflate(R.layout.ad_native_unit_single, nativeAdContainer, false);
		nativeAdContainer.addView(adView);
		// Instantiate a NativeAd object.
		nativeAd = new NativeAd(this, getResources().getString(R.string.vault_native));
		nativeAd.setAdListener(this);
		// Loading is asynchronous, and the ad is shown only when onAdLoaded fires with this same
		// instance.
		nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
	}

	/**
	 * Fills adView's child views from the ad's text, icon and cover image, then registers adView
	 * for interaction last, after the ad has been assigned to the media view.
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

		// Downloading and setting the ad icon.
		NativeAd.Image adIcon = nativeAd.getAdIcon();
		NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

		// Size the media view from the cover image's proportions.
		NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();

		int bannerWidth = adCoverImage.getWidth();
		int bannerHeight = adCoverImage.getHeight();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int width;
		// Before layout, getWidth() returns 0, so the screen width is used instead.
		if (adView.getWidth() > 0) {
			width = adView.getWidth();
		} else {
			width = metrics.widthPixels;
		}

		// The height keeps the cover image's aspect ratio but is capped at a third of the screen.
		// For example, width 1080 with a 1200x628 cover gives 1080/1200*628 = 565, and on a
		// 1920-pixel screen the cap of 640 leaves 565 as the height.
		nativeAdMedia.setLayoutParams(new LinearLayout.LayoutParams(
						width,
						Math.min((int) ((double) width / bannerWidth * bannerHeight), metrics.heightPixels / 3)
				)
		);
		nativeAdMedia.setNativeAd(nativeAd);

		// Wire up the View. Call this after assigning the ad to the view.
		nativeAd.registerViewForInteraction(adView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_digital_vault, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Sets MainScreen.isBackFlag before navigating up to the parent activity.
				MainScreen.isBackFlag = true;
				// This ID represents the Home or Up button.
				NavUtils.navigateUpFromSameTask(this);
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	public void openDriverLicenseScreen(View v){
		Intent dlIntent = new Intent(this, DriverLicenseActivity.class);
		// Tells the detail screen whether a saved license already exists, as found by the last
		// updateDriverLicense.
		dlIntent.putExtra("exists", hasLicense);

		startActivityForResult(dlIntent, DL_REQUEST_CODE);
	}

	public void openPassportScreen(View v){
		Intent ppIntent = new Intent(this, PassportActivity.class);
		ppIntent.putExtra("exists", hasPassport);

		startActivityForResult(ppIntent, PP_REQUEST_CODE);
	}

	public void openCreditCardScreen(View v){
		Intent ccIntent = new Intent(this, CreditCardEntries.class);
		startActivity(ccIntent);
	}

	public void openOtherCardScreen(View v){
		Intent ocIntent = new Intent(this, OtherCardEntries.class);
		startActivity(ocIntent);
	}

	public void openSecuredPhotosScreen(View v){
		Intent spIntent = new Intent(this, SecuredPhotosEntries.class);
		startActivity(spIntent);
	}

	public void openSecuredNotesScreen(View v){
		Intent snIntent = new Intent(this, SecuredNoteEntries.class);
		startActivity(snIntent);
	}

	/**
	 * Runs on every return to this screen, so changes made in the detail screens show up here.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		updateDriverLicense();
		updateCreditCardNumber();
		updatePassport();
		updateOtherCardNumber();
		updateSecuredNotesCount();
		updateSecuredPhotoNumber();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The driver-license and passport requests show a toast, and only when they return RESULT_OK
		// with data. Other request codes are ignored.
		switch(requestCode) {
			case DL_REQUEST_CODE:
			case PP_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String msg = data.getStringExtra(toastMsg);

					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	private void updateDriverLicense(){
		// Returns null when no license is saved, which clears the memo and thumbnail and sets
		// hasLicense to false.
		JSONObject savedDL = fHelper.getJsonObject("driver_license", "DV");
		String memo = "";
		Bitmap thumb = null;

		if(savedDL != null) {
			try {
				memo = (String)savedDL.get("memo");
				String thumbnailFilename = (String) savedDL.get("frontFileName");

				// The front image is preferred, and the back image is used only when the front
				// does not load.
				thumb = fHelper.getPicture(thumbnailFilename, "DV");

				if(thumb == null) {
					thumbnailFilename = (String) savedDL.get("backFileName");
					thumb = fHelper.getPicture(thumbnailFilename, "DV");
				}

				hasLicense = true;

			} catch (JSONException e) {
				Log.e("DigitalVaultActivity", "Cannot load Driver License JSON");
			}
		} else {
			hasLicense = false;
		}

		TextView tvDLMemo = (TextView) findViewById(R.id.dv_dl_memo);
		tvDLMemo.setText(memo);

		ImageView ivDLThumb = (ImageView) findViewById(R.id.dv_dl_thumb);

		if(thumb != null) {
			ivDLThumb.setImageBitmap(thumb);
		} else {
			ivDLThumb.setImageResource(android.R.color.transparent);
		}
	}

	// update passport memo and thumbnail
	private void updatePassport(){
		JSONObject savedPP = fHelper.getJsonObject("passport", "DV");
		String memo = "";
		Bitmap thumb = null;

		if(savedPP != null) {
			try {
				memo = (String)savedPP.get("memo");
				ArrayList<String> thumbNames = new ArrayList<String>();
				// All five page keys must be present. A missing one throws before any picture is
				// tried, so the thumbnail stays empty and hasPassport is left unchanged.
				thumbNames.add((String) savedPP.get("page1FileName"));
				thumbNames.add((String) savedPP.get("page2FileName"));
				thumbNames.add((String) savedPP.get("page3FileName"));
				thumbNames.add((String) savedPP.get("page4FileName"));
				thumbNames.add((String) savedPP.get("page5FileName"));

				int i = 0;

				// Use the first page picture that loads as the thumbnail
				while(thumb == null && i < thumbNames.size()){
					thumb = fHelper.getPicture(thumbNames.get(i), "DV");
					i++;
				}


				hasPassport = true;

			} catch (JSONException e) {
				Log.e("DigitalVaultActivity", "Cannot load Passport JSON");
			}
		} else {
			hasPassport = false;
		}

		TextView tvPPMemo = (TextView) findViewById(R.id.dv_pp_memo);
		tvPPMemo.setText(memo);

		ImageView ivPPThumb = (ImageView) findViewById(R.id.dv_pp_thumb);

		if(thumb != null) {
			ivPPThumb.setImageBitmap(thumb);
		} else {
			// A transparent fill clears any thumbnail left over from an earlier resume.
			ivPPThumb.setImageResource(android.R.color.transparent);
		}
	}

	private void updateCreditCardNumber() {
		int numOfCards = 0;

		// Each card is stored as a file in the "CC" directory, and listFiles returns null if the
		// directory cannot be read.
		File dir = fHelper.getDirectory("CC");
		File[] directoryListing = dir.listFiles();

		if (directoryListing != null) {
			for (File file : directoryListing) {
				Log.d("file names", file.getName());

				// Remove "_data" from file name and use that to load JSONObject
				String name = file.getName().replace("_data", "");

				JSONObject appData = fHelper.getJsonObject(name, "CC");

				// Only files whose JSON loads are counted, so unreadable entries are skipped.
				if(appData != null) {
					numOfCards++;
				}
			}
		}

		TextView tvCCMemo = (TextView) findViewById(R.id.dv_cc_memo);

		// 0 gives "No cards", 1 gives "1 card" and 3 gives "3 cards".
		if(numOfCards == 0){
			tvCCMemo.setText("No cards");
		} else if(numOfCards == 1) {
			tvCCMemo.setText(numOfCards + " card");
		} else {
			tvCCMemo.setText(numOfCards + " cards");
		}
	}

	private void updateOtherCardNumber() {
		int numOfCards = 0;
		String cardCount = "No cards";

		File dir = fHelper.getDirectory("OC");
		File[] directoryListing = dir.listFiles();

		if (directoryListing != null) {
			for (File file : directoryListing) {
				Log.d("file names", file.getName());

				// Remove "_data" from file name and use that to load JSONObject
				String name = file.getName().replace("_data", "");

				JSONObject appData = fHelper.getJsonObject(name, "OC");

				if(appData != null) {
					numOfCards++;
				}
			}
		}

		if(numOfCards > 0){
			// Same counting as the credit cards, but over the "OC" directory. For example, 2 gives
			// "2 cards".
			cardCount = numOfCards + ((numOfCards == 1) ? " card" : " cards");
		}

		TextView tvOCMemo = (TextView) findViewById(R.id.dv_oc_memo);
		tvOCMemo.setText(cardCount);
	}

	private void updateSecuredNotesCount() {
		String noteCount = "No notes";

		File dir = fHelper.getDirectory("SN");
		File[] directoryListing = dir.listFiles();

		// Notes are counted as raw files, without loading any JSON, unlike the card and photo
		// counts.
		int numOfNotes = directoryListing != null ? directoryListing.length : 0;

		if(numOfNotes > 0){
			noteCount = numOfNotes + ((numOfNotes == 1) ? " note" : " notes");
		}

		TextView tvSNMemo = (TextView) findViewById(R.id.dv_sn_memo);
		tvSNMemo.setText(noteCount);
	}

	private void updateSecuredPhotoNumber() {
		int numOfPhotos = 0;

		File dir = fHelper.getDirectory("SP");
		File[] directoryListing = dir.listFiles();

		if (directoryListing != null) {
			for (File file : directoryListing) {
				Log.d("file names", file.getName());

				// Remove "_data" from file name and use that to load JSONObject
				String name = file.getName().replace("_data", "");

				// A photo counts only if its "_data"-stripped name loads as JSON from "SP".
				JSONObject appData = fHelper.getJsonObject(name, "SP");

				if(appData != null) {
					numOfPhotos++;
				}
			}
		}

		TextView tvSPMemo = (TextView) findViewById(R.id.dv_sp_memo);

		if(numOfPhotos == 0){
			tvSPMemo.setText("No photos");
		} else if(numOfPhotos == 1) {
			tvSPMemo.setText(numOfPhotos + " photo");
		} else {
			tvSPMemo.setText(numOfPhotos + " photos");
		}
	}


	@Override
	public void onAdLoaded(Ad ad) {
		// Callbacks for any ad other than the current one are ignored.
		if (nativeAd == null || nativeAd != ad) {
			return;
		}
		// Unregister last ad
		nativeAd.unregisterView();

		inflateAd(nativeAd, adView, this);

		// Log touches on the ad components.
		nativeAd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					switch (view.getId()) {
						case R.id.nativeAdCallToAction:
							Log.d(TAG, "Call to action button clicked");
							break;
						case R.id.nativeAdMedia:
							Log.d(TAG, "Main image clicked");
							break;
						default:
							Log.d(TAG, "Other ad component clicked");
					}
				}
				// Returning false leaves the touch unconsumed, so the ad's own click handling
				// still runs after the log line.
				return false;
			}
		});
	}

	@Override
	public void onError(Ad ad, AdError error) {
		// Ad error callback
	}

	@Override
	public void onAdClicked(Ad ad) {
		// Ad clicked callback
	}
}
