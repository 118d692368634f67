/*
 * Binds TeamsnapView's six widget fields to their views by resource id and attaches debounced
 * click listeners that forward taps to its logout, login and setup methods. reset nulls the same
 * six fields.
 */
package com.mimevo.mamabear.view.mama.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mimevo.mamabear.R;

public class TeamsnapView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.mimevo.mamabear.view.mama.settings.TeamsnapView target, Object source) {
    View view;
    // The description string names the field, and the method where one is bound, that need this
    // id, and it is used in the error raised when source has no such view.
    view = finder.findRequiredView(source, R.id.usernameEditText, "field 'mUsername'");
    // The cast assumes the layout declares an EditText at this id, and a different widget type
    // there throws ClassCastException.
    target.mUsername = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.passwordEditText, "field 'mPassword'");
    target.mPassword = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.logoutButton, "field 'mLogoutButton' and method 'logout'");
    target.mLogoutButton = (android.widget.TextView) view;
    // DebouncingOnClickListener drops taps that come in quick succession, so a double tap does not
    // start two logout threads.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.logout();
        }
      });
    view = finder.findRequiredView(source, R.id.loginButton, "field 'mLoginButton' and method 'login'");
    target.mLoginButton = (android.widget.TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.login();
        }
      });
    view = finder.findRequiredView(source, R.id.messageTextView, "field 'mMessage'");
    target.mMessage = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.teamsnapSetup, "field 'mTeamsnapSetupLink' and method 'setup'");
    target.mTeamsnapSetupLink = (android.widget.TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.setup();
        }
      });
  }

  /**
   * Nulling the fields drops the activity's references to views that are being torn down, and the
   * fields must not be used after this until inject runs again.
   */
  public static void reset(com.mimevo.mamabear.view.mama.settings.TeamsnapView target) {
    target.mUsername = null;
    target.mPassword = null;
    target.mLogoutButton = null;
    target.mLoginButton = null;
    target.mMessage = null;
    target.mTeamsnapSetupLink = null;
  }
}
