/*
 * Base activity that other app screens extend, giving them shared fonts, profile-image sizing,
 * analytics and install tracking, plus photo-picking helpers. onCreate loads every font asset and
 * measures the placeholder profile image, then later setup calls style views with those fonts. The
 * lifecycle methods open and close an analytics session, report tracker sessions, and start or
 * stop the application's transition timer so it can tell when the app comes back to the
 * foreground. loadCubAndGuardianDetails fills a layout with checkable rows whose ticks are
 * mirrored in a caller-owned map. The photo path runs from a gallery or camera result through
 * cropImageWithData to a crop activity, and croppingPhotoImage dispatches each result and returns
 * the bitmap the caller should keep.
 */
package com.mimevo.mamabear;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.util.AppUtil;
import com.mimevo.mamabear.util.CubColor;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseActivity extends Activity{
	/**
	 * Typefaces are created once in onCreate, so the setup methods that apply them must only run
	 * after onCreate has finished.
	 */
	protected Typeface typeFaceGothamBlack, typeFaceGothamBlackIta, typeFaceGothamBold, typeFaceGothamBoldIta, typeFaceGothamBook, typeFaceGothamBookIta, typeFaceGothamLight,
	typeFaceGothamLightIta, typeFaceGothamMedium, typeFaceGothamMediumIta, typeFaceGothamThin, typeFaceGothamThinIta, typeFaceGothamUltra, typeFaceGothamUltraIta,
	typeFaceGothamXLight, typeFaceGothamXLightIta, typeFaceHelveticaRegular,typeFaceHelveticaNeueBold,typeFaceAvenir,
	typeFaceAvenirBlack, typeFaceAvenirBook, typeFaceAvenirLight, typeFaceAvenirLightOblique, typeFaceAvenirMedium,
	typeFaceAvenirRoman;
	protected  TextView titleTextView, bottomButtonTextView;
	protected  ImageButton bottomImageButton;
	protected Uri mImageCaptureUri = null;
	/**
	 * Size of the placeholder profile image in device pixels, worked out in onCreate.
	 */
	protected Integer profileWidth;
	protected Integer profileHeight;
	/**
	 * Path of photo.jpg at the root of external storage, built once in onCreate.
	 */
	protected String photoPath;
	/**
	 * Set in onCreate and used again in every onResume.
	 */
	public MobileAppTracker mobileAppTracker = null;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		typeFaceGothamBlack = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Black.otf");

		typeFaceGothamBlackIta = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-BlackIta.otf");

		typeFaceGothamBold = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Bold.otf");

		typeFaceGothamBoldIta = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-BoldIta.otf");

		typeFaceGothamBook = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Book.otf");

		typeFaceGothamBookIta = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-BookIta.otf");

		typeFaceGothamLight = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Light.otf");

		typeFaceGothamLightIta = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-LightIta.otf");

		typeFaceGothamMedium = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Medium.otf");

		typeFaceGothamMediumIta = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-MediumIta.otf");

		typeFaceGothamThin = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Thin.otf");

		typeFaceGothamThinIta = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-ThinIta.otf");

		typeFaceGothamUltra = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Ultra.otf");

		typeFaceGothamUltraIta = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-UltraIta.otf");

		typeFaceGothamXLight = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-XLight.otf");

		typeFaceGothamXLightIta = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-XLightIta.otf");

		typeFaceHelveticaRegular = Typeface.createFromAsset(getAssets(),
				"fonts/Helvetica-Regular.ttf");

		typeFaceHelveticaNeueBold = Typeface.createFromAsset(getAssets(),
				"fonts/HelveticaNeue-Bold.otf");

		typeFaceAvenir = Typeface.createFromAsset(getAssets(),
				"fonts/Avenir.ttc");

		typeFaceAvenirBlack = Typeface.createFromAsset(getAssets(),
				"fonts/AvenirBlack.otf");

		typeFaceAvenirBook = Typeface.createFromAsset(getAssets(),
				"fonts/AvenirBook.otf");

		typeFaceAvenirLight = Typeface.createFromAsset(getAssets(),
				"fonts/AvenirLight.otf");

		typeFaceAvenirLightOblique = Typeface.createFromAsset(getAssets(),
				"fonts/AvenirLightOblique.otf");

		typeFaceAvenirMedium = Typeface.createFromAsset(getAssets(),
				"fonts/AvenirMedium.otf");

		typeFaceAvenirRoman = Typeface.createFromAsset(getAssets(),
				"fonts/AvenirRoman.otf");

		// Screen density factor, for example 2.0 on a screen at twice the baseline density.
		float scale = getResources().getDisplayMetrics().density;
		
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With the target set to the baseline density, the decoded bitmap has the placeholder's
		// baseline pixel size whatever resource folder it came from.
		o.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		Bitmap bmp = BitmapFactory.decodeResource(getResources()
				, R.drawable.profile_no_img, o);

		// Baseline pixels times density give device pixels: a 60 by 60 placeholder on a 2.0 screen
		// gives 120 by 120.
		profileWidth = (int) (bmp.getWidth() * scale);
		profileHeight = (int) (bmp.getHeight() * scale);
		
		photoPath = Environment.getExternalStorageDirectory()+"/photo.jpg";

		MobileAppTracker.init(getApplicationContext(), "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
		// getInstance returns the tracker that init has just set up, and onResume relies on this
		// field not being null.
		mobileAppTracker = MobileAppTracker.getInstance();

		// The advertising ID lookup is a blocking call that the Play services client does not
		// allow on the main thread, so it runs on a worker thread.
		new Thread(new Runnable() {
			public void run() {
				try{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
					mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
				} catch (IOException e) {
					// Each failure listed here, including a null result, falls back to the
					// device's Android ID, so the tracker still gets an identifier. Any other
					// exception type is not caught.
					mobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				} catch (GooglePlayServicesNotAvailableException e) {
					mobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				} catch (GooglePlayServicesRepairableException e) {
					mobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				} catch (NullPointerException e) {
					mobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				}
			}
		}).start();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Uncaught-exception capture is turned off for the analytics library before the session
		// starts, and the session key is read from string resources.
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Closes the session opened in onStart, so each start is matched by one end.
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Referral sources are set before measureSession so the measured session includes them.
		mobileAppTracker.setReferralSources(this);
		mobileAppTracker.measureSession();
		MyApplication myApp = (MyApplication) this.getApplication();
		// wasInBackground is read before stopActivityTransitionTimer is called, so the foreground
		// event is sent according to the timer state left by the last onPause.
		if (myApp.wasInBackground()){
			Logger.d("Entered foreground");
			AppUtil.trackAppForegroundStatus(this);
		}
		myApp.stopActivityTransitionTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MyApplication) this.getApplication()).startActivityTransitionTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void setupTitle(String title){
		// Needs a content view holding titleTextView; setContentView must have been called first.
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(title);
		titleTextView.setTypeface(typeFaceGothamBold);
	}
	
	protected void setupBottomButton(String buttonText){
		// Only looks up the button; the caller attaches its click handling.
		bottomImageButton = (ImageButton) findViewById(R.id.bottomImageButton);
		bottomButtonTextView = (TextView)findViewById(R.id.bottomButtonTextView);
		bottomButtonTextView.setText(buttonText);
		bottomButtonTextView.setTypeface(typeFaceGothamMedium);
	}
	
	protected void setupSaveBottomButton(){
		setupBottomButton(getString(R.string.save));
	}
	
	protected void setupNextBottomButton(){
		setupBottomButton(getString(R.string.next));
	}
	
	protected void setupDeleteBottomButton(){
		setupBottomButton(getString(R.string.delete));
	}

	/**
	 * Builds the rows in two passes over the same cub array, so the row for cubID always comes
	 * first and every other cub follows in array order. Only that first row starts checked, and
	 * its ID is added to selectedMap.
	 */
	protected void loadCubAndGuardianDetails(final BaseActivity activity, final LinearLayout applyLayout, final HashMap<Integer, Integer> selectedMap, int cubID){
		MamaBearUtil mamaBearUtil = new MamaBearUtil(activity);
		JSONArray cubArray = mamaBearUtil.getCubArray();
		// Images are keyed by phone number, so each row's picture is found by its cubPhoneNumber.
		HashMap<String, Bitmap> cubPhoneImageMap = mamaBearUtil.getCubPhoneImageMap("ALL");
		try{
			for(int index=0;index<cubArray.length();index++){
				final String aCubName = cubArray.getJSONObject(index).getString("cubName");
				final int aCubUserId = cubArray.getJSONObject(index).getInt("cubUserId");
				final String aCubPhone  = cubArray.getJSONObject(index).getString("cubPhoneNumber");
				if(aCubUserId==cubID){
					LayoutInflater inflater = getLayoutInflater();
					// Each row is inflated from apply_to_item with no parent and added to
					// applyLayout at the end of its iteration.
					View contentsView = inflater.inflate(R.layout.apply_to_item, null);
					final ImageView applyToImageView = (ImageView) contentsView.findViewById(R.id.applyToImageView);
					TextView applyToTextView = (TextView) contentsView.findViewById(R.id.applyToTextView);
					final CheckBox applyToCheckBox = (CheckBox) contentsView.findViewById(R.id.applyToCheckBox);
					Bitmap aCubImageBitmap = cubPhoneImageMap.get(aCubPhone);
					// The cub's image gets a border in that cub's colour, parsed from its cubColor
					// string.
					Drawable itsCubDisplayImage = new BitmapDrawable(getResources(), ImageUtil.setBorderForBitmap(activity, aCubImageBitmap
							, CubColor.getFromString(cubArray.getJSONObject(index).getString("cubColor"))));
					applyToImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					applyToImageView.setImageDrawable(itsCubDisplayImage);
					// The image view and checkbox both take the cub user ID as their view ID, and
					// the text view takes the array index.
					applyToImageView.setId(aCubUserId);
					applyToTextView.setId(index);
					applyToTextView.setText(aCubName);
					applyToTextView.setTypeface(typeFaceHelveticaNeueBold);
					applyToCheckBox.setId(aCubUserId);
					applyToCheckBox.setChecked(true);
					// Keeps selectedMap matched to the pre-checked state, so a caller reading the
					// map without any click still sees cubID as selected.
					selectedMap.put(aCubUserId,aCubUserId);
					// Tapping anywhere on the row flips the checkbox and adds or removes the cub's
					// ID in selectedMap, keeping the map equal to the set of checked rows.
					contentsView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(applyToCheckBox.isChecked()){
								applyToCheckBox.setChecked(false);
								if(selectedMap.containsKey(aCubUserId)){
									selectedMap.remove(aCubUserId);
								}
							}else{
								applyToCheckBox.setChecked(true);
								selectedMap.put(aCubUserId, aCubUserId);
							}
						}
					});
					applyLayout.addView(contentsView);
				}
			}
		}catch(JSONException je){
		}catch(Exception e){
		}

		// Any exception in a pass ends that pass with no message; rows already added stay in the
		// layout, and the second pass still runs after the first fails.
		try{
			for(int index=0;index<cubArray.length();index++){
				final String aCubName = cubArray.getJSONObject(index).getString("cubName");
				final int aCubUserId = cubArray.getJSONObject(index).getInt("cubUserId");
				final String aCubPhone  = cubArray.getJSONObject(index).getString("cubPhoneNumber");
				// Every cub except cubID starts unchecked and is not put into selectedMap until
				// the user taps it.
				if(aCubUserId!=cubID){
					LayoutInflater inflater = getLayoutInflater();
					View contentsView = inflater.inflate(R.layout.apply_to_item, null);
					final ImageView applyToImageView = (ImageView) contentsView.findViewById(R.id.applyToImageView);
					TextView applyToTextView = (TextView) contentsView.findViewById(R.id.applyToTextView);
					final CheckBox applyToCheckBox = (CheckBox) contentsView.findViewById(R.id.applyToCheckBox);
					Bitmap aCubImageBitmap = cubPhoneImageMap.get(aCubPhone);
					Drawable itsCubDisplayImage = new BitmapDrawable(getResources(), ImageUtil.setBorderForBitmap(activity, aCubImageBitmap
							, CubColor.getFromString(cubArray.getJSONObject(index).getString("cubColor"))));
					applyToImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					applyToImageView.setImageDrawable(itsCubDisplayImage);
					applyToImageView.setId(aCubUserId);
					applyToTextView.setId(index);
					applyToTextView.setText(aCubName);
					applyToTextView.setTypeface(typeFaceHelveticaNeueBold);
					applyToCheckBox.setId(aCubUserId);
					contentsView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(applyToCheckBox.isChecked()){
								applyToCheckBox.setChecked(false);
								if(selectedMap.containsKey(aCubUserId)){
									selectedMap.remove(aCubUserId);
								}
							}else{
								applyToCheckBox.setChecked(true);
								selectedMap.put(aCubUserId, aCubUserId);
							}
						}
					});
					applyLayout.addView(contentsView);
				}
			}
		}catch(JSONException je){
		}catch(Exception e){
		}
	}

	/**
	 * Asks a crop activity for a square 1:1 image sized to the button. The result comes back under
	 * request code CROP_PICTURE with pixels in the "data" extra. With no crop activity, the image is
	 * decoded directly, shown on the button and the dialog closed, and it is returned in place of
	 * the given bitmap.
	 */
	protected Bitmap cropImageWithData(Uri theData , ImageButton imageButton, Activity activity, Bitmap bitmap, Dialog dialog){
		Intent intent;
		try {
			intent = new Intent("com.android.camera.action.CROP");
			intent.setData(theData);
			// Output size is taken from the button's current size, so the button has to be laid
			// out already or both values are zero.
			intent.putExtra("outputX", imageButton.getWidth())
			.putExtra("outputY", imageButton.getHeight())
			.putExtra("aspectX", 1)
			.putExtra("aspectY", 1)
			.putExtra("scale", true)
			.putExtra("return-data", true);
			// When the crop activity starts, its result comes back later through onActivityResult,
			// and the bitmap passed in is returned unchanged.
			startActivityForResult(intent, ImageUtil.CROP_PICTURE);
		} catch (ActivityNotFoundException anfe) {
			Bitmap aBitMap = ImageUtil.getCompressedBitmapFromImagePath(theData, activity);
			if(aBitMap==null)
				ToastMsgUtil.showMessage(getString(R.string.photo_upload_error_message), activity);
			else
				bitmap = aBitMap;
			// When decoding fails, a toast is shown and the bitmap passed in is put back on the
			// button.
			imageButton.setImageBitmap(bitmap);
			dialog.dismiss();
		}
		return bitmap;
	}

	/**
	 * Dispatches photo results. BROWSE_LIBRARY crops a picked image, CROP_PICTURE takes the crop
	 * output and TAKE_PICTURE handles a camera result. Returns the bitmap to show, which is
	 * theBitmap unchanged when nothing new was produced.
	 */
	protected Bitmap croppingPhotoImage(int theRequestCode, int theResultCode, Intent theData
			, Uri uri, ImageButton button, Bitmap theBitmap, Dialog dialog, Activity activity){

		// Starts as the caller's current bitmap, so any path that produces nothing returns it
		// unchanged.
		Bitmap bitmap = theBitmap;
		switch (theRequestCode) {

		// The result code is not checked here. If theData is null, the exception is tracked and
		// logged, and the bitmap stays as it was.
		case ImageUtil.BROWSE_LIBRARY:
			try{
				Uri mImageCaptureUri = theData.getData();
				bitmap = cropImageWithData(mImageCaptureUri, button, activity, bitmap, dialog);
				break;
			}catch(Exception theException){
				EasyTracker.getTracker().trackException(theException.getMessage(), false);
				Logger.e("Exception occurred while uploading a photo in Edit Cub", theException);
			}
			break;

		case ImageUtil.CROP_PICTURE:
			Bitmap selectedBitMap = null;
			try {
				Bundle extras = theData.getExtras();
				if (extras != null) {
					selectedBitMap = extras.getParcelable("data");
				}
				// Only a bitmap that was actually returned is scaled and compressed.
				if(selectedBitMap!=null)
					selectedBitMap = ImageUtil.getScaledAndCompressedBitmap(selectedBitMap);

				// With no usable crop output, a toast is shown and the code below puts the
				// previous bitmap back on the button before the dialog closes.
				if(selectedBitMap==null){
					ToastMsgUtil.showMessage("Failed to upload profile picture, please try again!", activity);
				}else{
					if(selectedBitMap.getWidth()>selectedBitMap.getHeight()){
						Matrix matrix = new Matrix();
						selectedBitMap = Bitmap.createBitmap(selectedBitMap, 0, 0, selectedBitMap.getWidth(), selectedBitMap.getHeight(), matrix, true);
					}
					bitmap = ImageUtil.scaleImage(selectedBitMap);
				}
				button.setImageBitmap(bitmap);
				dialog.dismiss();
			} catch (Exception theException) {
				EasyTracker.getTracker().trackException(theException.getMessage(), false);
				Logger.e("Exception occurred while uploading a photo in Edit Cub", theException);
				Crashlytics.logException(theException);
				ToastMsgUtil.showMessage(getString(R.string.photo_cropping_error_message), activity);
			}
			// Runs after the crop branch whether it succeeded or failed, deleting the file behind
			// uri if it exists.
			try{
				if(uri!=null){
					File f = new File(uri.getPath());
					if (f != null) {
						if (f.exists())
							f.delete();
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case ImageUtil.TAKE_PICTURE:
			// When the camera returned a Uri, the image goes through the same crop step as a
			// gallery pick.
			if (theResultCode == RESULT_OK && theData != null && theData.getData()!=null) {
				Uri mImageCaptureUri = theData.getData();
				bitmap = cropImageWithData(mImageCaptureUri, button, activity, bitmap, dialog);
			} else if(theData != null && theData.getExtras() != null && theData.getExtras().containsKey("data")) {
				try {
			        // The exception is thrown and caught straight away so this case reaches the
			        // logger and crash reporter with its own type and stack trace.
			        throw new ImageSentAsBitmap("Image returned to MamaBear from Camera app as a Bitmap");
			    } catch (ImageSentAsBitmap e) {
			    	Logger.c(e.getMessage());
			    	Crashlytics.logException(e);
			    	// If the extra holds null, the user sees a toast and the previous bitmap is
			    	// kept.
			    	if(theData.getExtras().get("data")==null)
			    		ToastMsgUtil.showMessage(getString(R.string.photo_upload_error_message), activity);
			    	else
			    		bitmap = (Bitmap) theData.getExtras().get("data");
			    	// Nothing to show when no bitmap came back and none was shown before.
			    	if(bitmap == null)
			    		break;
			    
				    Matrix matrix = new Matrix();
					// A landscape bitmap is turned 90 degrees counter-clockwise, so a 320 by 240
					// picture becomes 240 by 320.
					if(bitmap.getWidth()>bitmap.getHeight()){
						matrix.postRotate(-90);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}
					// The result is stretched to the button's exact size with no filtering, which
					// can distort it when the aspect ratios differ.
					bitmap = Bitmap.createScaledBitmap(bitmap, button.getWidth(),  button.getHeight(), false);
					button.setImageBitmap(bitmap);
					dialog.dismiss();
					
			    }
			} else if (theResultCode == RESULT_CANCELED) {
				ToastMsgUtil.showMessage(getString(R.string.photo_upload_error_message), activity);
			} else {
				ToastMsgUtil.showMessage(getString(R.string.photo_upload_error_message), activity);
			}
			break;
		}
		return bitmap;
	}

	/**
	 * Inner exception type that is only thrown and caught in the TAKE_PICTURE branch, so that
	 * crash reports can tell the bitmap-extra case apart.
	 */
	public class ImageSentAsBitmap extends Exception{

	    public ImageSentAsBitmap(String message) {
	        super(message);
	    }             
	}
}
