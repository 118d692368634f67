/*
 * Shows custom toasts centred at the top of the screen: showMessage uses the error layout and
 * showSuccessMessage uses the success layout. Both post their work through runOnUiThread, so they
 * can be called from background threads such as the location upload thread.
 */
package com.mimevo.mamabear.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mimevo.mamabear.R;

/*
 * In App Error and Success Messages
 */
public class ToastMsgUtil {
	
	
	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private ToastMsgUtil(){
		
	}
	
	public static void showMessage(final String theMsg, final Activity theActivity) {
		theActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				
				// The activity's inflater is used so the toast layout gets the activity's theme.
				LayoutInflater inflater = theActivity.getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast_error,
				  (ViewGroup) theActivity.findViewById(R.id.toast_error_messages));

				TextView text = (TextView) layout.findViewById(R.id.toastTextview_top);
				text.setText(theMsg);

				// The toast is built on the application context, while the view comes from the
				// activity's inflater.
				Toast toast = new Toast(theActivity.getApplicationContext());

				// Gravity is top and horizontal centre with zero x and y offsets. LENGTH_SHORT is
				// the shorter of the two platform durations.
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); 
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
	
			}
		});
	}
	/**
	 * Success alert toast
	 */
	public static void showSuccessMessage(final String theMsg, final Activity theActivity) {
		theActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LayoutInflater inflater = theActivity.getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast_success,
				  (ViewGroup) theActivity.findViewById(R.id.toast_success_messages));

				TextView text = (TextView) layout.findViewById(R.id.toastSuccessTextview_top);
				text.setText(theMsg);

				Toast toast = new Toast(theActivity.getApplicationContext());

				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); 
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}
		});
	}
}
