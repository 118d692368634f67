/*
 * Shows a dialog whose header lists the names passed in the "CubArray" string-list extra, with a
 * close button and a details button. onCreate fills the header by swapping the token CUBLIST in
 * the layout's text for a readable name list. onClick logs the choice to both analytics services
 * before finishing, and details first opens the FAQ URL in a viewer. Each time the activity stops,
 * onStop stores the current time in milliseconds under "lostConnWarn" in the "MamaBearPreferences"
 * preferences.
 */
package com.mimevo.mamabear.view.mama;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.StringUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Date;

public class LostConnectionView extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ArrayList<String> cubList = getIntent().getStringArrayListExtra("CubArray");
	    // Must run before setContentView, because window features cannot be requested after
	    // content is added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title section of the window
	    setContentView(R.layout.lost_connection_dialog);
	    
	    //load the child info (currently just the name)	    
	    String nameList = StringUtil.createReadableNameList(this, cubList);
	    
	    //Update the header text
	    TextView header = (TextView) findViewById(R.id.tvHeader);
	    String message = header.getText().toString();
	    // If the layout text lacks CUBLIST, replace leaves the header unchanged.
	    header.setText(message.replace("CUBLIST", nameList));
	    
	    //add listeners
	    Button close = (Button)findViewById(R.id.bClose);
	    Button details = (Button)findViewById(R.id.bDetails);
	    
	    close.setOnClickListener(this);
	    details.setOnClickListener(this);    
    }
    
    @Override
    public void onClick(View v) {
		switch(v.getId()) {
			case R.id.bClose:
				//just close the activity
			    EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Close (Lost Connection View)", 1L);
				FlurryAgent.logEvent("Close Lost Connection Dialog");
				finish();
				break;
			case R.id.bDetails:
		    	//close the activity and launch a new web view activity
			    EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Details (Lost Connection View)", 1L);
		    	FlurryAgent.logEvent("View Lost Connection Details");
				// The viewer is started before finish, so this dialog closes while the URL opens
				// on top of it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_faq)));
				startActivity(intent);
				finish();
				break;
			default:
	    		break;        		
    	}      	
	}   
    
    @Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        EasyTracker.getInstance().activityStop(this);
        
        //store the time of the last lost connection warning in the shared preferences
		Date now = new Date();
		SharedPreferences prefs = getSharedPreferences("MamaBearPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lostConnWarn", now.getTime());
        editor.commit();
    }
    
    
    
}
