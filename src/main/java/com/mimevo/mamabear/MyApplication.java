/*
 * Sets up ACRA crash reporting when the application starts and tracks whether the app has gone to
 * the background. Starting the transition timer schedules a one-shot task that stores
 * wasInBackground=true and reports background status unless it is stopped within five seconds.
 * Stopping it cancels the pending task and stores false. wasInBackground reads the stored flag
 * back.
 */
package com.mimevo.mamabear;

import android.app.Application;
import android.content.SharedPreferences;

import com.mimevo.mamabear.util.AppUtil;
import com.mimevo.mamabear.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class MyApplication extends Application {

  /**
   * Gap allowed between activity transitions before the app counts as backgrounded.
   */
  private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 5000;
  private Timer mActivityTransitionTimer;
  private TimerTask mActivityTransitionTimerTask;

  @Override
  public void onCreate() {
    //The following line triggers the initialization of ACRA
    ACRA.init(this);
    ACRA.getErrorReporter().setReportSender(new HockeySender());
    super.onCreate();
  }

  public void startActivityTransitionTimer() {
    this.mActivityTransitionTimer = new Timer();
    this.mActivityTransitionTimerTask = new TimerTask() {
      public void run() {
        MyApplication.this.setBackgroundFlag(true);
        Logger.d("Entered background");
        AppUtil.trackAppBackgroundStatus(MyApplication.this);
      }
    };

    // The task runs once, after the delay, on the Timer's own thread rather than the main thread.
    this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
        MAX_ACTIVITY_TRANSITION_TIME_MS);
  }

  /**
   * The null checks let this run before any start; the flag is reset to false either way.
   */
  public void stopActivityTransitionTimer() {
    if (this.mActivityTransitionTimerTask != null) {
      this.mActivityTransitionTimerTask.cancel();
    }

    if (this.mActivityTransitionTimer != null) {
      this.mActivityTransitionTimer.cancel();
    }

    this.setBackgroundFlag(false);
  }

  public void setBackgroundFlag(boolean backgroundFlag){
    SharedPreferences aPrefs = getSharedPreferences("MamaBearPreferences",0);
    SharedPreferences.Editor prefEditor = aPrefs.edit();
    prefEditor.putBoolean("wasInBackground", backgroundFlag);
    prefEditor.commit();
  }

  public boolean wasInBackground(){
    SharedPreferences aPrefs = getSharedPreferences("MamaBearPreferences",0);
    return aPrefs.getBoolean("wasInBackground", false);
  }
}
