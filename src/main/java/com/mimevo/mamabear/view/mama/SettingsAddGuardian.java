/*
 * Lets the user add a new guardian or edit a stored one, and saves the result both to the server
 * and to local storage. onCreate reads the mode from the launching intent; in edit mode,
 * initializeVariables fills the fields, alert types and photo from the stored guardian JSON.
 * Tapping save shows a progress dialog and starts run() on a worker thread. run() validates the
 * input, sends the data and photo through MbServices.updateGuardian, updates the stored guardian
 * array and phone-to-image map, and posts Handler messages that close the dialog. A photo picked
 * from the library comes back through onActivityResult and replaces itsMamaBitmapImage, which
 * run() then uploads.
 */
package com.mimevo.mamabear.view.mama;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.Settings;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.StringUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.UserUtil;
import com.mimevo.mamabear.util.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable is implemented so that run() can serve as the save worker that addGuardianProfileInfo
 * starts on a new Thread.
 */
public class SettingsAddGuardian extends BaseActivity implements Runnable {
    EditText itsNameText;
    EditText itsMobileText;
    EditText itsEmailText;
    MamaBearUtil itsMamaBearUtil;
    TextView itsNoCubWarning;
    ImageButton itsPhotoButton;
    Bitmap itsMamaBitmapImage;
    ProgressDialog itsProgressDialog;
    HashMap<String, Bitmap> itsCubPhoneImageMap;
    /**
     * Created in onCreate and handed to croppingPhotoImage each time an activity result arrives.
     */
    Dialog itsImageDialog = null;

    /**
     * True when adding a new guardian and false when editing; it is unboxed directly from the
     * intent extra.
     */
    private Boolean isCreateGuardian;
    private Intent intent;
    /**
     * Zero in create mode, which is the id run() sends to updateGuardian; in edit mode it is
     * matched against each stored guardianUserId.
     */
    private Integer selectedGuardianUserId;
    private String itsSelectedGuardianPhone;
    private JSONArray itsGuardianJson = new JSONArray();
    private final int PUSH_ALERT = 1;
    /**
     * Filled only in edit mode, from the guardian's stored alertNotificationTypes, and written
     * back unchanged on save.
     */
    ArrayList<Integer> aSelectedAlert = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itsMamaBearUtil = new MamaBearUtil(this);
        // Read before the layout is set; initializeVariables uses this copy to prefill the fields
        // in edit mode.
        itsGuardianJson = itsMamaBearUtil.getGuardianArray();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_add_guardian_temp);
        intent = getIntent();
        isCreateGuardian = (Boolean) intent.getSerializableExtra("isCreateGuardian");
        if (isCreateGuardian) {
            selectedGuardianUserId = 0;
        } else {
            selectedGuardianUserId = (Integer) intent.getSerializableExtra("selectedGuardianUserId");
        }
        EasyTracker.getInstance().setContext(this);
        itsImageDialog = new Dialog(this, R.style.DialogSlideAnim);
        // Must run after setContentView, because it looks up the views by id and sets their
        // listeners.
        initializeVariables();
        setStyleForTextView();
    }

    private void setStyleForTextView() {
    }

    private void initializeVariables() {
        if (isCreateGuardian) {
            setupTitle(getString(R.string.add_guardian));
        } else {
            setupTitle(getString(R.string.edit_guardian));
        }
        setupSaveBottomButton();
        JSONArray cubs = itsMamaBearUtil.getCubArray();
        itsNameText = (EditText) findViewById(R.id.guardianNameEditText);
        itsMobileText = (EditText) findViewById(R.id.guardianMobileEditText);
        itsEmailText = (EditText) findViewById(R.id.guardianEmailEditText);
        itsNoCubWarning = (TextView) findViewById(R.id.noCubsWarningTextView);
        itsPhotoButton = (ImageButton) findViewById(R.id.guardianProfileImageButton);
        itsPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(SettingsAddGuardian.this);
                aDialogBuilder.setMessage(getString(R.string.photo_capture_header))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.choose_from_library),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The chosen image comes back through onActivityResult
                                        // with request code BROWSE_LIBRARY.
                                        Intent aIntent = new Intent();
                                        aIntent.setType("image/*");
                                        aIntent.setAction(Intent.ACTION_GET_CONTENT);
                                        aIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                        // request code for picking an image from the library
                                        startActivityForResult(aIntent, ImageUtil.BROWSE_LIBRARY);
                                    }
                                });
                AlertDialog aAlertDialog = aDialogBuilder.create();
                aAlertDialog.show();
            }
        });
        // With no cubs stored, the save button is hidden and no save listener is attached, so
        // run() cannot be started; the no-cub warning stays visible.
        if (cubs.length() > 0) {
            itsNoCubWarning.setVisibility(View.GONE);
            // bottomImageButton is an inherited field, prepared by setupSaveBottomButton earlier
            // in this method.
            bottomImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addGuardianProfileInfo();
                }
            });
        } else {
            ImageButton saveButton = (ImageButton) findViewById(R.id.bottomImageButton);
            saveButton.setVisibility(View.GONE);
        }
        int index = 0;
        if (!isCreateGuardian) {
            try {
                // The loop does not stop at the first match, so if two entries share an id, the
                // last one's text wins and the alert types of both are added.
                for (index = 0; index < itsGuardianJson.length(); index++) {
                    // getLong is compared with the Integer id, which is unboxed and widened to
                    // long.
                    if (itsGuardianJson.getJSONObject(index).getLong("guardianUserId") == selectedGuardianUserId) {
                        itsNameText.setText(itsGuardianJson.getJSONObject(index).getString("guardianName"));
                        itsSelectedGuardianPhone = itsGuardianJson.getJSONObject(index).getString("guardianPhoneNumber");
                        itsMobileText.setText(itsSelectedGuardianPhone);
                        itsEmailText.setText(itsGuardianJson.getJSONObject(index).getString("guardianEmailId"));
                        // The stored alert types are kept, so saving writes them back unchanged.
                        JSONArray aAlertTypes = itsGuardianJson.getJSONObject(index).optJSONArray("alertNotificationTypes");
                        for (int i = 0; aAlertTypes != null && i < aAlertTypes.length(); i++) {
                            aSelectedAlert.add(aAlertTypes.getInt(i));
                        }
                        // The image map is keyed by phone number, which is why the stored phone is
                        // used as the lookup key.
                        itsCubPhoneImageMap = itsMamaBearUtil.getCubPhoneImageMap(itsSelectedGuardianPhone);
                        Bitmap aGuardianDisplayImage = itsCubPhoneImageMap.get(itsSelectedGuardianPhone);
                        // The button is resized to the inherited profile dimensions before the
                        // guardian's bitmap is shown.
                        ViewGroup.LayoutParams layoutParams = itsPhotoButton.getLayoutParams();
                        layoutParams.width = profileWidth;
                        layoutParams.height = profileHeight;
                        itsPhotoButton.setLayoutParams(layoutParams);
                        itsPhotoButton.setImageBitmap(aGuardianDisplayImage);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addGuardianProfileInfo() {
        // The dialog is non-cancelable, and only the Handler below dismisses it.
        itsProgressDialog = ProgressDialog.show(SettingsAddGuardian.this, "", "Please wait...", true);
        Thread aThread = new Thread(this);
        aThread.start();
    }

    /**
     * Created on the UI thread, so the worker thread can close the dialog through it. Message 1
     * only dismisses; message 2 dismisses and shows a success toast.
     */
    private Handler itsProgressBarHandler = new Handler() {
        public void handleMessage(Message theMessage) {
            if (theMessage.what == 1) {
                itsProgressDialog.dismiss();
            }
            if (theMessage.what == 2) {
                itsProgressDialog.dismiss();
                ToastMsgUtil.showSuccessMessage("Details Updated Successfully", SettingsAddGuardian.this);
            }
        }
    };

    @Override
    public void run() {
        new Util(this);
        String aErrorMsg = null;
        try {
            String aGuardianName = itsNameText.getText().toString().trim();
            // Unlike the name and email, the mobile number is not trimmed, so it is validated,
            // sent and used as an image key exactly as typed.
            String aGuardianMobile = itsMobileText.getText().toString();
            String aGuardianEmail = itsEmailText.getText().toString().trim();
            // The first failing check decides the message: an empty name together with a bad phone
            // reports only the name. An empty email passes, since email is optional.
            if (aGuardianName.equals("")) {
                aErrorMsg = getString(R.string.enter_a_name);
            } else if (!StringUtil.isValidPhoneNumber(aGuardianMobile)) {
                aErrorMsg = getString(R.string.invalid_phone_number);
            } else if (!aGuardianEmail.equals("") && !UserUtil.isValidEmailAddress(aGuardianEmail)) {
                aErrorMsg = getString(R.string.enter_valid_email);
            }
            if (aErrorMsg != null) {
                ToastMsgUtil.showMessage(aErrorMsg, SettingsAddGuardian.this);
                // Closes the dialog on a validation error; the finally block sends message 1 again
                // on the way out.
                itsProgressBarHandler.sendEmptyMessage(1);
                return;
            }
            byte[] aCubImageByteArr;
            // With no photo picked, the default image bytes are uploaded instead.
            if (itsMamaBitmapImage == null) {
                aCubImageByteArr = ImageUtil.getDefaultImageByteArray(SettingsAddGuardian.this);
            } else {
                aCubImageByteArr = ImageUtil.convertBitmapImageToByteArray(itsMamaBitmapImage);
            }
            // In create mode the returned id becomes the new entry's guardianUserId; in edit mode
            // the return value is not used.
            int newGuardianId = new MbServices(SettingsAddGuardian.this).updateGuardian(selectedGuardianUserId, aGuardianName, aGuardianMobile,
                    aGuardianEmail, itsMamaBearUtil.getMamaPassword(), false, false, aCubImageByteArr);
            if (isCreateGuardian) {
                // A fresh copy is read instead of itsGuardianJson, and the new object is appended
                // without an alertNotificationTypes key.
                JSONArray aGuardianArray = itsMamaBearUtil.getGuardianArray();
                JSONObject aGuardianObject = new JSONObject();
                aGuardianObject.put("guardianUserId", newGuardianId);
                aGuardianObject.put("guardianEmailId", aGuardianEmail);
                aGuardianObject.put("guardianPhoneNumber", aGuardianMobile);
                aGuardianObject.put("guardianName", aGuardianName);
                aGuardianArray.put(aGuardianObject);
                itsMamaBearUtil.setGuardianArray(aGuardianArray);
                // The image is stored under the mobile number, so later edit-mode lookups by phone
                // find it; the default profile icon fills in when no photo was chosen.
                HashMap<String, Bitmap> aUserImageMap = itsMamaBearUtil.getCubPhoneImageMap("ALL");
                if (itsMamaBitmapImage == null) {
                    itsMamaBitmapImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_profile);
                }
                aUserImageMap.put(aGuardianMobile, itsMamaBitmapImage);
                itsMamaBearUtil.setCubPhoneImageMap(aUserImageMap);
                // Message 2 is queued before finish(), so the success toast is still shown as the
                // activity closes.
                itsProgressBarHandler.sendEmptyMessage(2);
                finish();
            } else {
                JSONArray aGuardianJsonArray = itsMamaBearUtil.getGuardianArray();
                // Each match is updated in place and put back at the same index, so the array
                // keeps its order and length.
                for (int index = 0; index < aGuardianJsonArray.length(); index++) {
                    JSONObject aGuardianJson = aGuardianJsonArray.getJSONObject(index);
                    if (aGuardianJson.getLong("guardianUserId") == selectedGuardianUserId) {
                        aGuardianJson.put("guardianEmailId", aGuardianEmail);
                        aGuardianJson.put("guardianPhoneNumber", aGuardianMobile);
                        aGuardianJson.put("guardianName", aGuardianName);
                        // aSelectedAlert.toString() gives list text such as "[1, 2]", which parses
                        // as a JSON array. It holds the types loaded with the guardian, so they
                        // are written back as they were.
                        JSONArray aAlertNotificationArray = new JSONArray(aSelectedAlert.toString());
                        aGuardianJson.put("alertNotificationTypes",aAlertNotificationArray);
                        aGuardianJsonArray.put(index, aGuardianJson);
                    }
                }

                itsMamaBearUtil.setGuardianArray(aGuardianJsonArray);

                // The bitmap goes under the number now entered; in edit mode, with no newly picked
                // photo, the default icon is stored.
                HashMap<String, Bitmap> aUserImageMap = itsMamaBearUtil.getCubPhoneImageMap("ALL");
                if (itsMamaBitmapImage == null) {
                    itsMamaBitmapImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_profile);
                }
                aUserImageMap.put(aGuardianMobile, itsMamaBitmapImage);
                itsMamaBearUtil.setCubPhoneImageMap(aUserImageMap);
                itsProgressBarHandler.sendEmptyMessage(2);
                finish();
            }
        } catch (MbServices.MamaBearServicesError e) {
            EasyTracker.getTracker().trackException(e.getMessage(), false);
            Logger.e("Exception occurred while updating guardian.", e);
            ToastMsgUtil.showMessage(getString(R.string.guardian_update_error),SettingsAddGuardian.this);
        } catch (JSONException theJsonException) {
            EasyTracker.getTracker().trackException(theJsonException.getMessage(), false);
            Logger.e("Exception occurred while adding guardian.", theJsonException);
        } catch (Exception theException) {
            EasyTracker.getTracker().trackException(theException.getMessage(), false);
            Logger.e("Exception occurred while adding guardian.", theException);
        } finally {
            // Runs on every exit, including errors, so the progress dialog is always dismissed.
            itsProgressBarHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onActivityResult(int theRequestCode, int theResultCode, Intent theData) {
        super.onActivityResult(theRequestCode, theResultCode, theData);
        // croppingPhotoImage is inherited. Its return value replaces the current bitmap, which
        // run() uploads on the next save.
        itsMamaBitmapImage = croppingPhotoImage(theRequestCode, theResultCode, theData, mImageCaptureUri, itsPhotoButton, itsMamaBitmapImage, itsImageDialog, this);
    }

    /**
     * Queries the media DATA column for the given URI and returns the value from the first row.
     */
    public String getPath(Uri theURI) {
        String[] aProjection = {MediaStore.Images.Media.DATA};
        Cursor aCursor = getContentResolver().query(theURI, aProjection, null, null, null);
        int aColumnIndex = aCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        aCursor.moveToFirst();
        return aCursor.getString(aColumnIndex);
    }

    /**
     * Copies indexes 0 through toArray.length - 2 from fromArray into toArray and returns that
     * same array; the last slot keeps its old value. For example, a toArray of length 3 receives
     * indexes 0 and 1.
     */
    public String[] copyToStringArray(String[] fromArray, String[] toArray) {
        for (int i = 0; i < toArray.length - 1; i++) {
            toArray[i] = fromArray[i];
        }
        return toArray;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so analytics track the time this screen is visible.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen without saving anything.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Publishes the app install to Facebook's SDK with the configured app id each time the
        // screen resumes.
        Settings.publishInstallAsync(this, Util.getFacebookAppId());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
