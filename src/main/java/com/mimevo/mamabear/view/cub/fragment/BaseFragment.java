/*
 * Abstract base for the app's fragments. It declares four abstract actions every subclass
 * implements and holds static callbacks that are shared by all fragments. On attach, it loads
 * Gotham and Helvetica typefaces from assets into protected fields that subclasses can use once
 * attached. It also provides two helpers: a check for a non-empty EditText and an alert dialog
 * builder that adds only the parts whose text passes StringUtil.validString.
 */
package com.mimevo.mamabear.view.cub.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mimevo.mamabear.util.StringUtil;

public abstract class BaseFragment extends Fragment {
	
	/**
	 * Because these callbacks are static, there is one of each for the whole class, and assigning
	 * a new callback replaces it for every fragment instance.
	 */
	public static BackButtonCallback backButtonCallback;
	public static MenuChangeCallback menuCallback;
	
	public interface MenuChangeCallback {
		public void onDisplaySendButton(boolean displaySendButton);
	}

	public interface BackButtonCallback {
		public void onBackButtonAction();
	}

	/**
	 * These methods are public and abstract, so a host can call send, back, refresh or
	 * close-keyboard on any BaseFragment without knowing its subclass.
	 */
	public abstract void sendMessage();
	public abstract void backButtonPressed();
	public abstract void refreshNewsFeed();
	public abstract void closeKeyBoard();
	
	protected static Activity activity;
	protected View view;
	
	protected Typeface typeFaceGothamBlack;
	protected Typeface typeFaceGothamBlackIta;
	protected Typeface typeFaceGothamBold;
	protected Typeface typeFaceGothamBoldIta;
	protected Typeface typeFaceGothamBook;
	protected Typeface typeFaceGothamBookIta;
	protected Typeface typeFaceGothamLight;
	protected Typeface typeFaceGothamLightIta;
	protected Typeface typeFaceGothamMedium;
	protected Typeface typeFaceGothamMediumIta;
	protected Typeface typeFaceGothamThin;
	protected Typeface typeFaceGothamThinIta;
	protected Typeface typeFaceGothamUltra;
	protected Typeface typeFaceGothamUltraIta;
	protected Typeface typeFaceGothamXLight;
	protected Typeface typeFaceGothamXLightIta;
	
	protected Typeface typeFaceHelveticaRegular;
	protected Typeface typeFaceHelveticaNeueBold;
	
	public BaseFragment() {
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * All eighteen typefaces are created from the attaching activity's assets on every attach, so
	 * the fields stay null until the fragment has been attached.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		typeFaceGothamBlack = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-Black.otf");
		typeFaceGothamBlackIta = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-BlackIta.otf");
		typeFaceGothamBold = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-Bold.otf");
		typeFaceGothamBoldIta = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-BoldIta.otf");
		typeFaceGothamBook = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-Book.otf");
		typeFaceGothamBookIta = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-BookIta.otf");
		typeFaceGothamLight = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-Light.otf");
		typeFaceGothamLightIta = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-LightIta.otf");
		typeFaceGothamMedium = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-Medium.otf");
		typeFaceGothamMediumIta = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-MediumIta.otf");
		typeFaceGothamThin = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-Thin.otf");
		typeFaceGothamThinIta = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-ThinIta.otf");
		typeFaceGothamUltra = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-Ultra.otf");
		typeFaceGothamUltraIta = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-UltraIta.otf");
		typeFaceGothamXLight = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-XLight.otf");
		typeFaceGothamXLightIta = Typeface.createFromAsset(activity.getAssets(),"fonts/Gotham-XLightIta.otf");

		typeFaceHelveticaRegular = Typeface.createFromAsset(activity.getAssets(),"fonts/Helvetica-Regular.ttf");
		typeFaceHelveticaNeueBold  = Typeface.createFromAsset(activity.getAssets(),"fonts/HelveticaNeue-Bold.otf");

	}

	/**
	 * Returns true only for a non-null field holding at least one character. For example, a single
	 * space counts as valid because its length is 1.
	 */
	public boolean validEditText(EditText theEditText) {
		return (theEditText != null && theEditText.getText() != null
				&& theEditText.getText().toString() != null && theEditText
					.getText().toString().length() > 0);
	}

	/**
	 * Sets the title, message and each button only when its text passes StringUtil.validString,
	 * and a listener is attached only together with its button. If both button texts fail the
	 * check, the dialog is shown with no buttons.
	 */
	public void displayAlertDialog(Context context,String dialogTitle,String message,String positiveText,String negativeText,DialogInterface.OnClickListener positiveListener,DialogInterface.OnClickListener negativeListener){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		
			if (StringUtil.validString(dialogTitle)) {
				alertDialogBuilder.setTitle(dialogTitle);
			}

			if (StringUtil.validString(message)) {
				alertDialogBuilder.setMessage(message);
			}

			if(StringUtil.validString(positiveText)){
				alertDialogBuilder.setPositiveButton(positiveText, positiveListener);
			}

			if(StringUtil.validString(negativeText)){
				alertDialogBuilder.setNegativeButton(negativeText, negativeListener);
			}

			// The dialog is created and shown at once and is not returned, so callers react to the
			// user's choice only through the listeners they pass in.
			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		
	}

}
