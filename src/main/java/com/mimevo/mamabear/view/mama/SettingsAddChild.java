/*
 * Collects a new cub's name, mobile, email, birth date, color and optional photo, then sends them
 * to the server and stores them locally. onCreate binds the views, preselects the first color not
 * already used by an existing cub, and wires the color icons, the photo chooser and the date
 * picker. Pressing the bottom save button shows a progress dialog and starts a thread that runs
 * run(). run() validates the fields, asks MbServices to verify email and phone, then calls
 * updateChild and updates the app properties. The worker reports back through
 * itsProgressBarHandler, whose message 1 dismisses the dialog and whose message 2 also shows a
 * success toast.
 */
package com.mimevo.mamabear.view.mama;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.ValidateEmailAndPhoneResponse;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.CubColor;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.StringUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.UserUtil;
import com.mimevo.mamabear.util.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;

/**
 * To add cub on Settings View.
 */
public class SettingsAddChild extends BaseActivity implements View.OnClickListener, Runnable {
    /**
     * Colors not yet taken by an existing cub, in CubColor declaration order; filled by
     * setSelectableCubColors, and only its first entry is read, to choose the initial color.
     */
    private List<CubColor>  itsAvailableColors                 = new ArrayList<CubColor>();

    /**
     * Color values read from the "cubColor" key of each existing cub; a TreeSet, so a color used
     * by several cubs is kept once.
     */
    private Set<String>     aUsedColor;

    /**
     * Holds the chosen color's value as text; run() reads it when validating and saving, so an
     * empty label means no color was chosen.
     */
    TextView                itsCubsColorLabel;

    /**
     * Labels whose text color follows the chosen cub color; they stay dark gray until one is set.
     */
    TextView                assignColor, itsDateLabel;

    EditText                itsCubDobText, itsNameText, itsMobileText, itsEmailText;

    /**
     * One icon per CubColor; the selected one shows its "_selected" drawable, and resetCubColor
     * restores the plain ones.
     */
    ImageView               itsOrangeIcon, itsRedIcon, itsGreenIcon, itsBlueIcon, itsYellowIcon;

    ImageButton             itsPhotoButton;

    /**
     * Photo for the new cub; null until onActivityResult stores an image, and run() replaces null
     * with the default profile drawable.
     */
    Bitmap                  itsCubBitmapImage;

    Dialog                  itsImageDialog;

    /**
     * Zero-padded birth date parts written by datePickerListener and joined as year-month-day in
     * run().
     */
    String                  itsSelectedDobDay, itsSelectedDobMonth, itsSelectedDobYear;

    MamaBearUtil            itsMamaBearUtil;

    Intent                  itsIntent;

    /**
     * Shown by saveActionPerformed and dismissed only through itsProgressBarHandler.
     */
    ProgressDialog          itsProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itsIntent = getIntent();

        itsMamaBearUtil = new MamaBearUtil(this);

        // A window feature must be requested before setContentView adds content, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.signup_create_cub_temp);
        // Handed to croppingPhotoImage in onActivityResult.
        itsImageDialog = new Dialog(this, R.style.DialogSlideAnim);

        EasyTracker.getInstance().setContext(this);

        // Views must be bound here before styling and color selection touch them, or those calls
        // would hit null fields.
        initializeVariables();

        setStylingForTextView();

        // Preselects the first free color, using the cubs held by MamaBearUtil.
        setSelectableCubColors(itsMamaBearUtil.getCubArray());

        // The save button and the five color icons share onClick below, which dispatches on the
        // view id.
        bottomImageButton.setOnClickListener(this);
        itsOrangeIcon.setOnClickListener(this);
        itsRedIcon.setOnClickListener(this);
        itsGreenIcon.setOnClickListener(this);
        itsBlueIcon.setOnClickListener(this);
        itsYellowIcon.setOnClickListener(this);

        itsPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only a negative "choose from library" button is set, so the dialog offers
                // picking an image from the gallery; the result returns to onActivityResult with
                // request code ImageUtil.BROWSE_LIBRARY.
                AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(SettingsAddChild.this);
                aDialogBuilder
                        .setMessage(SettingsAddChild.this.getString(R.string.photo_capture_header))
                        .setCancelable(true)
                        .setNegativeButton(SettingsAddChild.this.getString(R.string.choose_from_library),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface theDialog, int theId) {
                                        // Pick an image from Gallery
                                        Intent aIntent = new Intent();
                                        aIntent.setType("image/*");
                                        aIntent.setAction(Intent.ACTION_GET_CONTENT);
                                        aIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                        startActivityForResult(aIntent, ImageUtil.BROWSE_LIBRARY);
                                    }
                                });
                AlertDialog aAlertDialog = aDialogBuilder.create();
                aAlertDialog.show();
            }
        });

        itsCubDobText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // showDialog makes the framework call onCreateDialog with this id the first time
                // and reuse that dialog on later calls.
                showDialog(DATE_DIALOG_ID);
            }
        });

        // The hint shows today's date in the same month-day-year layout the picker writes into the
        // field.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");
        String currentDateTimeString = df.format(new Date());

        itsCubDobText.setHint(currentDateTimeString);
    }

    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    static final int DATE_DIALOG_ID = 0;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than DATE_DIALOG_ID yields null.
        Dialog aDialog = null;
        switch (id) {
        case DATE_DIALOG_ID:
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            aDialog = new DatePickerDialog(this, datePickerListener, year, month, day);
            break;
        default:
            break;
        }
        return aDialog;
    }

    /**
     * Turns the picked date into zero-padded strings. For example, selectedMonth 0 becomes
     * actualMonth 1 and then "01", and selectedDay 7 becomes "07", while 12 stays "12". The field
     * shows month-day-year, and the same parts are kept for the year-month-day value sent on save.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                                                     public void onDateSet(DatePicker view, int selectedYear,
                                                             int selectedMonth, int selectedDay) {
                                                         itsSelectedDobDay = String
                                                                 .valueOf((selectedDay >= 1 && selectedDay <= 9) ? ("0" + selectedDay)
                                                                         : selectedDay);

                                                         // Month is 0 based
                                                         int actualMonth = selectedMonth + 1;

                                                         itsSelectedDobMonth = String
                                                                 .valueOf((actualMonth >= 1 && actualMonth <= 9) ? ("0" + actualMonth)
                                                                         : actualMonth);

                                                         itsSelectedDobYear = String.valueOf(selectedYear);

                                                         itsCubDobText.setText(new StringBuilder() // Month
                                                                 .append(itsSelectedDobMonth).append("-") // Day
                                                                 .append(itsSelectedDobDay).append("-") // Year
                                                                 .append(itsSelectedDobYear));
                                                     }
                                                 };

    /**
     * Method to set images for the colors.
     * 
     * @param theCubArray
     *            List of previously added cubs
     */
    private void setSelectableCubColors(JSONArray theCubArray) {
        // Any failure, such as a cub entry without "cubColor" or a missing array, is caught below
        // and leaves the label empty, so saving later stops with the color error.
        try {
            itsCubsColorLabel.setText("");
            aUsedColor = new TreeSet<String>();
            // If two existing cubs use the values of RED and BLUE, the set holds those two and
            // only the other three colors are added below, in CubColor order.
            for (int i = 0; i < theCubArray.length(); i++) {
                aUsedColor.add(theCubArray.getJSONObject(i).getString("cubColor"));
            }
            for (CubColor aColor : CubColor.values()) {
                if (!aUsedColor.contains(aColor.getValue())) {
                    itsAvailableColors.add(aColor);
                }
            }
            // When every color is taken the list is empty, nothing is preselected and the label
            // stays empty.
            if (itsAvailableColors.size() > 0) {
                itsCubsColorLabel.setText(itsAvailableColors.get(0).getValue());
                highlightSelectedCubColor(itsAvailableColors.get(0));
            }
        } catch (Exception e) {
            EasyTracker.getTracker().trackException(e.getMessage(), false);
            e.printStackTrace();
        }
    }

    /**
     * Swaps in the selected drawable for the given color and tints both labels to match. It does
     * not reset the other icons, so callers that change the choice call resetCubColor first.
     */
    private void highlightSelectedCubColor(CubColor theSelectedColor) {
        switch (theSelectedColor) {
        case ORANGE:
            itsOrangeIcon.setImageResource(R.drawable.child_orange_selected);
            changeTextColor(Color.parseColor("#FFA500"));
            break;
        case BLUE:
            itsBlueIcon.setImageResource(R.drawable.child_blue_selected);
            changeTextColor(Color.parseColor("#00BFFF"));
            break;
        case RED:
            itsRedIcon.setImageResource(R.drawable.child_red_selected);
            changeTextColor(Color.parseColor("#FF0000"));
            break;
        case GREEN:
            itsGreenIcon.setImageResource(R.drawable.child_green_selected);
            changeTextColor(Color.parseColor("#008000"));
            break;
        case YELLOW:
            itsYellowIcon.setImageResource(R.drawable.child_yellow_selected);
            changeTextColor(Color.parseColor("#FFBF00"));
            break;
        }

    }

    /**
     * Tints both labels that follow the selected color.
     */
    private void changeTextColor(int color) {
        assignColor.setTextColor(color);
        itsDateLabel.setTextColor(color);
    }

    /**
     * To set fonts for textviews.
     */
    private void setStylingForTextView() {
        assignColor.setTypeface(typeFaceGothamBold);
        assignColor.setTextColor(Color.DKGRAY);
        itsDateLabel.setTypeface(typeFaceGothamBold);
        itsDateLabel.setTextColor(Color.DKGRAY);

    }

    private void initializeVariables() {
        setupTitle(getString(R.string.add_child));
        setupSaveBottomButton();

        assignColor = (TextView) findViewById(R.id.tvSignupCubColor);
        itsCubsColorLabel = (TextView) findViewById(R.id.tvSignupCreateCubHidden);
        itsDateLabel = (TextView) findViewById(R.id.tvSignupCubDob);
        itsNameText = (EditText) findViewById(R.id.etSignupCubName);
        itsMobileText = (EditText) findViewById(R.id.etSignupCubMobile);
        itsEmailText = (EditText) findViewById(R.id.etSignupCubEmail);
        itsOrangeIcon = (ImageView) findViewById(R.id.ivSignupCubOrange);
        itsRedIcon = (ImageView) findViewById(R.id.ivSignupCubRed);
        itsGreenIcon = (ImageView) findViewById(R.id.ivSignupCubGreen);
        itsBlueIcon = (ImageView) findViewById(R.id.ivSignupCubBlue);
        itsYellowIcon = (ImageView) findViewById(R.id.ivSignupCubYellow);
        itsPhotoButton = (ImageButton) findViewById(R.id.ibSignupCubPhoto);
        itsCubDobText = (EditText) findViewById(R.id.etSignupAddCubDob);
        // Not focusable, so no keyboard opens; a click opens the date picker instead, which makes
        // the picker the only way to fill this field.
        itsCubDobText.setFocusable(false);
        itsCubDobText.setClickable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bottomImageButton:
            // Logs the save press to Google Analytics and Flurry before the save starts.
            EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Save cub (Add Cub View)", 1L);
            FlurryAgent.logEvent("Save Child");
            saveActionPerformed(v);
            break;
        case R.id.ivSignupCubOrange:
            doColorValidation(CubColor.ORANGE);
            break;
        case R.id.ivSignupCubRed:
            doColorValidation(CubColor.RED);
            break;
        case R.id.ivSignupCubGreen:
            doColorValidation(CubColor.GREEN);
            break;
        case R.id.ivSignupCubBlue:
            doColorValidation(CubColor.BLUE);
            break;
        case R.id.ivSignupCubYellow:
            doColorValidation(CubColor.YELLOW);
            break;
        }

    }

    /**
     * Makes the tapped color the chosen one: it clears all highlights, writes the value into the
     * label that run() reads, tints the labels, then highlights the tapped icon.
     */
    private void doColorValidation(CubColor theColor) {
        resetCubColor();
        itsCubsColorLabel.setText(theColor.getValue());
        switch (theColor) {
        case ORANGE:
            assignColor.setTextColor(Color.parseColor("#FFA500"));
            itsDateLabel.setTextColor(Color.parseColor("#FFA500"));
            break;
        case BLUE:
            assignColor.setTextColor(Color.parseColor("#00BFFF"));
            itsDateLabel.setTextColor(Color.parseColor("#00BFFF"));
            break;
        case RED:
            assignColor.setTextColor(Color.parseColor("#FF0000"));
            itsDateLabel.setTextColor(Color.parseColor("#FF0000"));
            break;
        case GREEN:
            assignColor.setTextColor(Color.parseColor("#008000"));
            itsDateLabel.setTextColor(Color.parseColor("#008000"));
            break;
        case YELLOW:
            assignColor.setTextColor(Color.parseColor("#FFBF00"));
            itsDateLabel.setTextColor(Color.parseColor("#FFBF00"));
            break;
        }
        highlightSelectedCubColor(theColor);
    }

    private void resetCubColor() {
        itsOrangeIcon.setImageResource(R.drawable.child_orange);
        itsRedIcon.setImageResource(R.drawable.child_red);
        itsGreenIcon.setImageResource(R.drawable.child_green);
        itsBlueIcon.setImageResource(R.drawable.child_blue);
        itsYellowIcon.setImageResource(R.drawable.child_yellow);
    }

    /**
     * Method to save the added child details to server.
     * 
     * @param theView
     *            Corresponding view
     */
    private void saveActionPerformed(View theView) {
        // An indeterminate progress dialog covers the screen while the worker thread runs; it
        // stays up until the handler gets message 1 or 2.
        itsProgressDialog = ProgressDialog.show(this, "", "Please wait...", true);
        Thread aThread = new Thread(this);
        aThread.start();
    }

    @Override
    public void run() {
        // Runs on the thread started by saveActionPerformed, not on the main thread.
        Util aUtil = new Util(SettingsAddChild.this);
        try {
            String aErrorMsg = null;
            String aCubName = itsNameText.getText().toString().trim();
            String aCubMobile = itsMobileText.getText().toString();
            String aCubEmail = itsEmailText.getText().toString().trim();
            String aCubDateOfBirth = itsCubDobText.getText().toString().trim();
            // Checks stop at the first failure, in this order: all three fields blank, blank name,
            // phone rejected by StringUtil, non-blank email rejected by UserUtil, no color, no
            // birth date. For example, an empty name with a filled mobile gives enter_a_name, and
            // a blank email skips the email check. The mobile is not trimmed, unlike name and
            // email.
            if (aCubName.equals("") && aCubMobile.equals("") && aCubEmail.equals("")) {
                aErrorMsg = getString(R.string.enter_all_req_fields);
            } else if (aCubName.equals("")) {
                aErrorMsg = getString(R.string.enter_a_name);
            } else if (!StringUtil.isValidPhoneNumber(aCubMobile)) {
                aErrorMsg = getString(R.string.invalid_phone_number);
            } else if (!aCubEmail.equals("") && !UserUtil.isValidEmailAddress(aCubEmail)) {
                aErrorMsg = getString(R.string.enter_valid_email);
            } else if (itsCubsColorLabel.getText().toString().equals("")) {
                aErrorMsg = getString(R.string.provide_valid_color);
            } else if (aCubDateOfBirth.equals("")) {
                aErrorMsg = getString(R.string.enter_dob);
            }
            // On any validation error the dialog is dismissed through the handler and the message
            // is shown; nothing is sent.
            if (null != aErrorMsg) {
                itsProgressBarHandler.sendEmptyMessage(1);
                ToastMsgUtil.showMessage(aErrorMsg, SettingsAddChild.this);
            } else {
                MbServices services = new MbServices(this);
                // Server-side check of email and phone; when it reports failure, its own message
                // is shown and updateChild is not called.
                ValidateEmailAndPhoneResponse validateResponse = services.verifyEmailAndPhone(aCubEmail, aCubMobile);
                if (!validateResponse.successful) {
                    itsProgressBarHandler.sendEmptyMessage(1);
                    ToastMsgUtil.showMessage(validateResponse.message, SettingsAddChild.this);
                } else {
                    // Without a chosen photo, the upload uses ImageUtil's default bytes and the
                    // local copy uses the icon_profile drawable.
                    byte[] aCubImageByteArr = null;
                    if (itsCubBitmapImage == null) {
                        aCubImageByteArr = ImageUtil.getDefaultImageByteArray(this);
                    } else {
                        aCubImageByteArr = ImageUtil.convertBitmapImageToByteArray(itsCubBitmapImage);
                    }
                    if (null == itsCubBitmapImage) {
                        itsCubBitmapImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_profile);
                    }

                    // Year, month and day joined with dashes; for example, month "03" and day "07"
                    // follow the year as year-03-07, unlike the month-day-year shown in the field.
                    String aCubDob = itsSelectedDobYear + "-" + itsSelectedDobMonth + "-" + itsSelectedDobDay;
                    // The id returned by updateChild is passed with the same details to
                    // updateAddCubInAppProperties.
                    int newCubUserId = services.updateChild(0, itsMamaBearUtil.getMamaUserId(), aCubName, aCubMobile,
                            aCubEmail,
                            itsMamaBearUtil.getMamaPassword(), aCubDob, itsCubsColorLabel.getText().toString(), aCubImageByteArr);
                    aUtil.updateAddCubInAppProperties(this, newCubUserId, itsCubBitmapImage, aCubName, aCubMobile,
                            aCubEmail, aCubDob, itsCubsColorLabel.getText().toString());
                    // Message 2 dismisses the dialog and shows the success toast; finish() then
                    // closes the screen.
                    itsProgressBarHandler.sendEmptyMessage(2);
                    finish();
                }
            }
        } catch (Exception e) {
            // Any exception from validation, the service calls or image conversion dismisses the
            // dialog, shows the connection error, and is logged and sent to Crashlytics.
            itsProgressBarHandler.sendEmptyMessage(1);
            ToastMsgUtil.showMessage(getString(R.string.connection_error), SettingsAddChild.this);
            Logger.e("Exception occurred while adding a new child", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages run there,
     * where the dialog is dismissed. What 1 only dismisses; what 2 also shows the success toast;
     * other values are ignored.
     */
    private Handler itsProgressBarHandler = new Handler() {
                                              @Override
                                              public void handleMessage(Message theMessage) {
                                                  if (theMessage.what == 1) {
                                                      itsProgressDialog.dismiss();
                                                  }
                                                  if (theMessage.what == 2) {
                                                      itsProgressDialog.dismiss();
                                                      ToastMsgUtil
                                                              .showSuccessMessage(
                                                                      getString(R.string.details_updated_succesfully),
                                                                      SettingsAddChild.this);
                                                  }
                                              }
                                          };

    @Override
    protected void onActivityResult(int theRequestCode, int theResultCode, Intent theData) {
        super.onActivityResult(theRequestCode, theResultCode, theData);
        // Passes the current bitmap in and keeps whatever croppingPhotoImage returns, so run()
        // later uploads that image.
        itsCubBitmapImage = croppingPhotoImage(theRequestCode, theResultCode, theData, mImageCaptureUri,
                itsPhotoButton, itsCubBitmapImage, itsImageDialog, this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics activity tracking starts here and is stopped in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onBackPressed() {

        // Closes the screen directly without calling super.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the app install to Facebook, using the app id from Util, each time the screen
        // resumes.
        Settings.publishInstallAsync(this, Util.getFacebookAppId());

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
