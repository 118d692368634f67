/*
 * Lets a cub user compose a check-in from typed or preset text, an emoji, or a photo, send it
 * together with the current location, and browse a feed of their alert cards. Setup runs in
 * onActivityCreated: initView reads preferences, checks location providers and builds views and
 * animations, then setupButtonsAndViews wires the buttons and grids. The feed is fetched on a
 * worker thread in getNewsFeed, handed to mNewsFeedHandler, and drawn by displayMessage through
 * addAlert and addDefaultAlert. Sending starts in sendMessage: with media bytes present, sendPhoto
 * uploads first and messageHandler code 1 starts the location read; otherwise the read starts at
 * once. locationResult then calls processUserAction on a new thread, and messageHandler code 2
 * inserts the new card at the top. The draft (text, emoji, media bytes, upload reply) sits in
 * static fields so it survives the trip to the camera or gallery and a new instance; resetVariable
 * clears most of it.
 */
package com.mimevo.mamabear.view.cub.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appnexus.opensdk.BannerAdView;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.LocationService;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.CheckIn;
import com.mimevo.mamabear.Networking.Types.UserAlert;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.alerts.AlertProcessor;
import com.mimevo.mamabear.location.LocationFinder;
import com.mimevo.mamabear.util.AlertsUtil;
import com.mimevo.mamabear.util.DateUtil;
import com.mimevo.mamabear.util.DropDownAnimation;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.StringUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.WifiUtil;
import com.mimevo.mamabear.util.adapter.ImageGridViewAdapter;
import com.mimevo.mamabear.util.adapter.TextGridViewAdapter;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CubMessageFragment extends BaseFragment {

    /**
     * Opened in loadCubProperties. Because it is static, the most recent instance to load it sets
     * it for every instance.
     */
    static SharedPreferences aSharedSettings;

    /**
     * Draft check-in text. takePhoto, the gallery choice and sendMessage fill it;
     * processUserAction copies it into CheckIn.message and the new card, then sets it to "" after
     * a successful check-in. Being static, it outlives the fragment instance across a camera or
     * gallery round trip.
     */
    static String customMsg;
    private EditText statusEditText;
    private RelativeLayout msgRelativeLayout;
    private LinearLayout itemLinearLayout;
    private LinearLayout buttonLinearLayout;
    private RelativeLayout statusEditTextRelativeLayout;
    private ScrollView scrollView;
    private Button textButton;
    private Button emojiButton;
    private Button photoButton;
    private Button deleteButton;
    private ImageView thumbImageView;
    private GridView emojiGridView;
    private GridView textGridView;

    private Animation animationEmojiBottomSlideOut;
    private Animation animationEmojiBottomSlideIn;
    private Animation animationShapeMenuBottomSlideOut;
    private Animation animationShapeMenuBottomSlideIn;

    /**
     * Tracks whether the emoji grid is slid in. The text button slides the emoji grid out only
     * when this is true, and the emoji button does the same with isTextUp, so at most one grid is
     * raised by the buttons.
     */
    private static boolean isEmojiUp = false;
    private static boolean isTextUp = false;

    private Animation defaultAnim;

    private static MamaBearUtil itsMamaBearUtil;
    private static String pass;
    private ImageUtil imageUtil;
    private String[] cubMsgArray;
    /**
     * Built in initView; processUserAction passes each check-in location to its
     * evaluateAndCreateAlerts.
     */
    static AlertProcessor itsAlertProcessor;

    private int itemLinearLayoutWidth;

    /**
     * Card data for the latest successful check-in. processUserAction fills it on a worker thread
     * and messageHandler code 2 inserts it at the top of the feed; after the first check-in the
     * same object is reused and overwritten.
     */
    static UserAlert mAlert;

    /**
     * Passed to LocationUtil.getCubsAlertAssignment, which picks the assignment whose
     * userAlertAssignmentId goes into the CheckIn.
     */
    static String itsCubsAction = "CHECK_IN";  //By default cubs action is 'check in'.
    /**
     * Emoji key from MamaBearUtil.getCubsEmoji for the picked grid image; "" means no emoji.
     * Attaching a photo or video, deleting the attachment, and a successful check-in each reset it
     * to "".
     */
    static String itsCubsEmoji = "";
    String itsConfigObj = "";

    /**
     * Base URL from preferences. The feed request goes to it, and photo uploads go to it plus
     * "/media".
     */
    static String itsUsersCoordinateServerUrl = "";

    static String itsCubsPhoneNumber = "";

    /**
     * Shared progress dialog. checkAndEnableProviders assigns it first, during initView;
     * getNewsFeed and sendMessage call isShowing() on it, so they depend on initView having run.
     */
    static ProgressDialog itsProgressDialog = null;
    /**
     * Read from TelephonyManager in checkAndEnableProviders and sent with each location update in
     * processUserAction.
     */
    static String itsDeviceId = "";

    private int placementWidth;
    private int placementHeight;

    /**
     * Decoded preview of the attached photo. A non-null value in onResume means a photo was just
     * attached, and onResume then restores the expanded editor around it.
     */
    private static Bitmap mediaBitmap = null;

    /**
     * Last preset message picked from the text grid; the same string is also written into the text
     * box.
     */
    private static String selectedMsg = null;

    /**
     * Whether the text box is in its enlarged state. expandTextEdit sets it and backButtonPressed
     * clears it. backButtonPressed uses it to choose between collapsing the editor and handing the
     * back press to backButtonCallback.
     */
    private static boolean isExpanded = false;

    /**
     * File uri the camera writes to. It is static so onActivityResult can still find the file when
     * the result arrives.
     */
    private static Uri imageUri = null;
    private static Uri videoUri = null;

    /**
     * Bytes to upload. When non-null, sendMessage uploads before checking in. sendPhoto clears it
     * after a successful upload, and picking an emoji or confirming delete clears it too.
     */
    private static byte[] mediaByte = null;

    /**
     * Parsed JSON reply of the media upload. processUserAction attaches it to the CheckIn, copies
     * its originalUrl, scaledUrl and thumbnailUrl into the new card, and clears it after success.
     */
    private static JSONObject mediaUrlObject = null;

    private String originalUrl;
    private String scaledUrl;
    private String thumbnailUrl;

    /**
     * Emoji grid images in display order. A grid position indexes this array, and the chosen
     * drawable id is passed to getCubsEmoji. Its 24 entries line up with the 24 check-in types in
     * getCheckInBitmap.
     */
    public Integer[] images = {
            R.drawable.emoji_1, R.drawable.emoji_2, R.drawable.emoji_3, R.drawable.emoji_4, R.drawable.emoji_5,
            R.drawable.emoji_6, R.drawable.emoji_7, R.drawable.emoji_8, R.drawable.emoji_9, R.drawable.emoji_10,
            R.drawable.emoji_11, R.drawable.emoji_12, R.drawable.emoji_13, R.drawable.emoji_14, R.drawable.emoji_15,
            R.drawable.emoji_16, R.drawable.emoji_17, R.drawable.emoji_18, R.drawable.emoji_19, R.drawable.emoji_20,
            R.drawable.emoji_21, R.drawable.emoji_22, R.drawable.emoji_23, R.drawable.emoji_24
    };

    /**
     * Ad sizes in dp. initView tries them from largest to smallest with canFit.
     */
    private final static int IAB_LEADERBOARD_WIDTH = 728;
    private final static int IAB_LEADERBOARD_HEIGHT = 90;
    private final static int MED_BANNER_WIDTH = 480;
    private final static int MED_BANNER_HEIGHT = 60;
    private final static int BANNER_AD_WIDTH = 320;
    private final static int BANNER_AD_HEIGHT = 50;

    /**
     * Drawable id of the last emoji picked from the grid. It holds Integer.MAX_VALUE until the
     * first pick.
     */
    private int selectedImage = Integer.MAX_VALUE;

    private final static String ADDRESS_NOT_AVAILABLE = "Not Available";

    /**
     * Height animations for the text box container, built in setupButtonsAndViews once the density
     * is known.
     */
    private DropDownAnimation upEditTextAnimation = null;
    private DropDownAnimation downEditTextAnimation = null;
    /**
     * True until the first layout pass after onActivityCreated has measured the list and loaded
     * the feed. onActivityCreated sets it back to true for each new view.
     */
    private static boolean isFirstDisplay = true;

    InputMethodManager imm;

    /**
     * Stores the host activity in the inherited field. Dialogs, inflation, system services and
     * runOnUiThread calls all through this class use that field.
     */
    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    /**
     * Avoids repeating the maker's name. For example, manufacturer "Maker" with model "Maker Z1"
     * gives "Maker Z1", while model "Z1" gives "Maker Z1". The startsWith test is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the container adds it. It is kept in the inherited
        // view field, which initView searches with findViewById.
        view = inflater.inflate(R.layout.fragment_cub_message, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Preset messages for the text grid. A grid position maps straight to the same index here.
        cubMsgArray = getResources().getStringArray(R.array.cub_msg);

        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imageUtil = new ImageUtil();

        // Reset so onResume waits for a fresh layout pass of the new view before loading the feed.
        isFirstDisplay = true;

        // initView must come first: setupButtonsAndViews uses the views and animations that
        // initView looks up and builds.
        initView();

        setupButtonsAndViews();
    }

    /**
     * Pixels per dp. For example, 1.5 on a screen where 1 dp is 1.5 px; the dp sizes below are
     * multiplied by it.
     */
    public float getScale() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Resets all three tabs to white text on orange. Each tab handler calls this and then inverts
     * its own button to mark it as selected.
     */
    private void makeDefaultButtonState() {
        textButton.setTextColor(Color.WHITE);
        textButton.setBackgroundColor(getResources().getColor(R.color.mamabear_orange));
        emojiButton.setTextColor(Color.WHITE);
        emojiButton.setBackgroundColor(getResources().getColor(R.color.mamabear_orange));
        photoButton.setTextColor(Color.WHITE);
        photoButton.setBackgroundColor(getResources().getColor(R.color.mamabear_orange));
    }

    private void setupButtonsAndViews() {
        // The up animation grows the container from 50 dp to 60 dp and the down animation shrinks
        // it back. At density 2 that is 100 px to 120 px and back.
        upEditTextAnimation = new DropDownAnimation(statusEditTextRelativeLayout, (int) (50 * getScale()), (int) (60 * getScale()), true);
        downEditTextAnimation = new DropDownAnimation(statusEditTextRelativeLayout, (int) (60 * getScale()), (int) (50 * getScale()), false);

        // Text tab: hides the keyboard, swaps the emoji grid for the preset message grid,
        // highlights this tab and enlarges the text box.
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Add Check-In Message");
                imm.hideSoftInputFromWindow(statusEditText.getWindowToken(), 0);

                // Slides the emoji grid out first so the two grids never stay raised together.
                if (isEmojiUp) {
                    emojiGridView.startAnimation(animationShapeMenuBottomSlideOut);
                    emojiGridView.setVisibility(View.INVISIBLE);
                    isEmojiUp = false;
                }

                isTextUp = true;

                textGridView.setVisibility(View.VISIBLE);

                // Drops any animation still running on the grid, for example a slide-out, before
                // starting the slide-in.
                textGridView.clearAnimation();
                textGridView.startAnimation(animationShapeMenuBottomSlideIn);

                makeDefaultButtonState();
                textButton.setBackgroundColor(Color.WHITE);
                textButton.setTextColor(getResources().getColor(R.color.mamabear_orange));

                expandTextEdit();
            }
        });

        // Emoji tab: the mirror of the text tab. It hides the keyboard, slides the text grid out
        // if raised, raises the emoji grid and highlights this tab.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Add Emoticon");
                imm.hideSoftInputFromWindow(statusEditText.getWindowToken(), 0);
                if (isTextUp) {
                    textGridView.startAnimation(animationShapeMenuBottomSlideOut);
                    textGridView.setVisibility(View.INVISIBLE);
                    isTextUp = false;
                }
                isEmojiUp = true;
                emojiGridView.setVisibility(View.VISIBLE);

                emojiGridView.clearAnimation();
                emojiGridView.startAnimation(animationEmojiBottomSlideIn);

                makeDefaultButtonState();
                emojiButton.setBackgroundColor(Color.WHITE);
                emojiButton.setTextColor(getResources().getColor(R.color.mamabear_orange));

                expandTextEdit();
            }
        });

        // Photo tab: slides both grids out, whose end listeners make them invisible. It then
        // highlights this tab and offers camera or gallery.
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Add Photo");

                textGridView.startAnimation(animationShapeMenuBottomSlideOut);
                emojiGridView.startAnimation(animationEmojiBottomSlideOut);

                expandTextEdit();

                makeDefaultButtonState();
                photoButton.setBackgroundColor(Color.WHITE);
                photoButton.setTextColor(getResources().getColor(R.color.mamabear_orange));

                photoDialog();
            }
        });

        // Enlarges the text box when a touch ends on it. Returning false lets the EditText still
        // handle the touch, so the cursor and keyboard behave as usual.
        statusEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    expandTextEdit();
                return false;
            }
        });

        // Asks for confirmation before dropping the attachment.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayAlertDialog(activity, null, getString(R.string.remove_attachment),
                        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clears both kinds of attachment, so the next send neither uploads media
                        // nor attaches an emoji. deleteImage only hides the preview.
                        itsCubsEmoji = "";
                        mediaByte = null;
                        mediaBitmap = null;
                        deleteImage();
                    }
                }, null);
            }
        });

        emojiGridView.setAdapter(new ImageGridViewAdapter(activity, images));
        // Picking an emoji shows it as the attachment and looks up its key.
        emojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                emojiGridView.startAnimation(animationEmojiBottomSlideOut);
                selectedImage = images[position];
                // Picking an emoji discards any attached photo, so a check-in carries either an
                // emoji or media.
                mediaByte = null;
                mediaBitmap = null;
                thumbImageView.setImageResource(images[position]);
                thumbImageView.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);

                itsCubsEmoji = itsMamaBearUtil.getCubsEmoji(selectedImage);
            }
        });

        textGridView.setAdapter(new TextGridViewAdapter(activity, cubMsgArray, typeFaceGothamLight));
        // Picking a preset message slides the grid out and puts the message text into the text
        // box.
        textGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                textGridView.startAnimation(animationShapeMenuBottomSlideOut);
                selectedMsg = cubMsgArray[position];
                statusEditText.setText(selectedMsg);
            }
        });
    }

    /**
     * Enlarges the text box and shows the send button.
     */
    private void expandTextEdit() {
        statusEditTextRelativeLayout.clearAnimation();
        // Only the first call after a collapse animates, clears the text and requests focus.
        // Clearing the text removes the "What's going on?" placeholder that backButtonPressed
        // sets. Later calls leave the text alone.
        if (!isExpanded) {
            statusEditTextRelativeLayout.startAnimation(upEditTextAnimation);
            statusEditText.setText("");
            statusEditText.requestFocus();
            menuCallback.onDisplaySendButton(true);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
        isExpanded = true;
    }

    private void displayMediaDialog() {
        AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(activity);
        aDialogBuilder.setMessage("Choose a media:")
                .setCancelable(true)
                .setPositiveButton("Photo", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface theDialog, int theId) {
                        photoDialog();
                    }
                })
                .setNegativeButton("Video", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface theDialog, int theId) {
                        videoDialog();
                    }
                });

        AlertDialog aAlertDialog = aDialogBuilder.create();
        aAlertDialog.show();
    }

    private void videoDialog() {
        AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(activity);
        aDialogBuilder.setMessage("Choose a media:")
                .setCancelable(true)
                .setPositiveButton("Take a Video", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface theDialog, int theId) {
                        takeVideo();
                    }
                })
                .setNegativeButton("Cancel",null);

        AlertDialog aAlertDialog = aDialogBuilder.create();
        aAlertDialog.show();
    }

    /**
     * Typed text is saved to customMsg before leaving, for the same restore in onResume. The
     * gallery result comes back as request BROWSE_LIBRARY.
     */
    private void photoDialog() {
        AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(activity);
        aDialogBuilder.setMessage("Choose a media:")
                .setCancelable(true)
                .setPositiveButton(getString(R.string.take_photo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface theDialog, int theId) {
                        takePhoto();
                    }
                })
                .setNegativeButton(getString(R.string.choose_from_library), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface theDialog, int theId) {
                        if (validEditText(statusEditText))
                            customMsg = statusEditText.getText().toString();
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        i.setType("image/*");
                        startActivityForResult(i, ImageUtil.BROWSE_LIBRARY);
                    }
                });

        AlertDialog aAlertDialog = aDialogBuilder.create();
        aAlertDialog.show();
    }

    /**
     * Saves the typed text first, so onResume can put it back after the camera returns. The camera
     * writes to a fixed file, Pic2.jpg, which is overwritten on each capture. imageUri is static
     * so request TAKE_PICTURE can still find the file.
     */
    private void takePhoto() {
        if (validEditText(statusEditText))
            customMsg = statusEditText.getText().toString();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The folder is created first so the camera app has a directory to write Pic2.jpg into.
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mamabear");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File photo = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mamabear", "Pic2.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        imageUri = Uri.fromFile(photo);
        startActivityForResult(intent, ImageUtil.TAKE_PICTURE);
    }

    /**
     * Quality 0 asks for low quality, and the duration limit is 5 seconds. The file path here must
     * match the one read back under request TAKE_VIDEO.
     */
    private void takeVideo() {
        Intent videoIntent = new Intent("android.media.action.VIDEO_CAPTURE");

        File video = new File(Environment.getExternalStorageDirectory(), "video.mp4");
        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video));
        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 5);

        videoUri = Uri.fromFile(video);

        startActivityForResult(videoIntent, ImageUtil.TAKE_VIDEO);
    }

    /**
     * Converts the ad width from dp to pixels and compares it with the screen width. For example,
     * at density 2.0 on a 1080 px screen, 728 dp is 1456 px and fails, while 480 dp is 960 px and
     * fits.
     */
    protected boolean canFit(int adWidth) {
        int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels >= adWidthPx;
    }

    private void initView() {
        // Preferences and the provider check run before the views are looked up.
        // checkAndEnableProviders also creates itsProgressDialog, which later calls rely on.
        itsAlertProcessor = new AlertProcessor(activity);
        loadCubProperties();
        checkAndEnableProviders();
        itsMamaBearUtil = new MamaBearUtil(activity);

        statusEditText = (EditText) view.findViewById(R.id.statusEditText);
        msgRelativeLayout = (RelativeLayout) view.findViewById(R.id.msgRelativeLayout);

        itemLinearLayout = (LinearLayout) view.findViewById(R.id.itemLinearLayout);
        buttonLinearLayout = (LinearLayout) view.findViewById(R.id.buttonLinearLayout);
        statusEditTextRelativeLayout = (RelativeLayout) view.findViewById(R.id.statusEditTextRelativeLayout);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        textButton = (Button) view.findViewById(R.id.textButton);
        emojiButton = (Button) view.findViewById(R.id.emojiButton);
        photoButton = (Button) view.findViewById(R.id.photoButton);
        deleteButton = (Button) view.findViewById(R.id.deleteButton);
        thumbImageView = (ImageView) view.findViewById(R.id.thumbImageView);
        emojiGridView = (GridView) view.findViewById(R.id.emojiGridView);
        textGridView = (GridView) view.findViewById(R.id.textGridView);

        // Built here because setupButtonsAndViews and the tab handlers start these animation
        // objects.
        animationShapeMenuBottomSlideOut = setShapeMenuLayoutAnimUp();
        animationShapeMenuBottomSlideIn = setShapeMenuLayoutAnimDown();
        animationEmojiBottomSlideIn = setEmojiAnimDown();
        animationEmojiBottomSlideOut = setEmojiAnimUp();
        defaultAnim = setAnimUp();

        emojiGridView.setVisibility(View.INVISIBLE);
        textGridView.setVisibility(View.INVISIBLE);

        // A zero-duration run of the slide-down-and-hide animation. Its end listener makes both
        // grids invisible, so they start in the slid-out position.
        emojiGridView.startAnimation(defaultAnim);
        textGridView.startAnimation(defaultAnim);

        // Picks the largest ad size that fits, falling back to 320x50. Following the canFit
        // example, a 1080 px screen at density 2 ends with 480x60.
        placementWidth = BANNER_AD_WIDTH;
        placementHeight = BANNER_AD_HEIGHT;
        if (canFit(IAB_LEADERBOARD_WIDTH)) {
            placementWidth = IAB_LEADERBOARD_WIDTH;
            placementHeight = IAB_LEADERBOARD_HEIGHT;
        } else if (canFit(MED_BANNER_WIDTH)) {
            placementWidth = MED_BANNER_WIDTH;
            placementHeight = MED_BANNER_HEIGHT;
        }

        statusEditText.setTypeface(typeFaceGothamMedium);
    }

    /**
     * Restores the editor after a media round trip, or loads the feed on first display.
     */
    @Override
    public void onResume() {
        super.onResume();
        // When returning from the camera or gallery, onActivityResult runs before onResume, so a
        // photo it just decoded is already in mediaBitmap here.
        if (mediaBitmap != null) {
            statusEditText.requestFocus();
            displayPhotoToImageView(mediaBitmap);
            statusEditTextRelativeLayout.startAnimation(upEditTextAnimation);
            if (StringUtil.validString(customMsg)) {
                statusEditText.setText(customMsg);
            } else {
                statusEditText.setText("");
            }
            menuCallback.onDisplaySendButton(true);
            makeDefaultButtonState();

            isExpanded = true;

            // Refreshes the feed 2000 ms later instead of immediately.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getNewsFeed();
                }
            }, 2000);
        } else {
            if (isFirstDisplay) {
                // Waits for the first layout pass so the list's width is known. The listener
                // removes itself, so it runs once per registration.
                itemLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        itemLinearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        itemLinearLayoutWidth = itemLinearLayout.getWidth();

                        isFirstDisplay = false;
                        getNewsFeed();
                    }
                });
            }
        }
    }

    /**
     * Shows the shared progress dialog, then fetches the alert list on a worker thread with Basic
     * credentials. A successful result goes to mNewsFeedHandler, which dismisses the dialog after
     * drawing.
     */
    private void getNewsFeed() {
        final MbServices services = new MbServices(activity);
        System.gc();
        // Reuses the dialog when one is already showing instead of stacking a second one.
        if (!itsProgressDialog.isShowing()) {
            itsProgressDialog = ProgressDialog.show(activity, "", "Please wait...", true);
            itsProgressDialog.setCancelable(true);
        }

        // The fetch is a blocking network call, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<UserAlert> alerts = services.getKidsAlerts(itsUsersCoordinateServerUrl,
                            authorizationString(itsCubsPhoneNumber, pass));
                    Message alertListMessage = mNewsFeedHandler.obtainMessage();
                    alertListMessage.obj = alerts;
                    mNewsFeedHandler.sendMessage(alertListMessage);
                } catch (final MbServices.MamaBearServicesError mamaBearServicesError) {
                    mamaBearServicesError.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, mamaBearServicesError.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                    if (itsProgressDialog != null) {
                        itsProgressDialog.dismiss();
                    }
                }
            }
        }).start();
    }

    /**
     * Rebuilds the whole feed from the alert list, appends prompt cards to short lists, then
     * scrolls to the top.
     */
    private void displayMessage(ArrayList<UserAlert> alerts) {
        try {
            System.gc();
            // Starts from an empty list so a refresh does not duplicate cards.
            itemLinearLayout.removeAllViews();
            int index = 0;
            for (UserAlert alert : alerts) {
                addAlert(alert, index);
                // Steps by 2 because each alert occupies two children, a card and a spacer. For
                // example, three alerts go to 0/1, 2/3 and 4/5.
                index += 2;
            }

            // Lists of five or fewer alerts get three prompt cards appended after them. For
            // example, three alerts give six children followed by three prompt-plus-spacer pairs.
            if (alerts == null || alerts.size() <= 5) {
                addDefaultAlert(R.drawable.ic_camera, getString(R.string.child_default_alert_photo));
                addDefaultAlert(R.drawable.ic_locator, getString(R.string.child_default_alert_location));
                addDefaultAlert(R.drawable.ic_thoughtbubble, getString(R.string.child_default_alert_message));
            }

            if (itsProgressDialog != null) {
                itsProgressDialog.dismiss();
            }

            scrollView.fullScroll(ScrollView.FOCUS_UP);
        } catch (IllegalArgumentException | IllegalStateException e) {
            Crashlytics.logException(e);
            Logger.e("Received exception (not attached to Activity) while building the alert list");
            if (itsProgressDialog != null) {
                itsProgressDialog.dismiss();
            }
        }
    }

    /**
     * Inserts one alert card at index and a spacer at index + 1, so the card stays directly above
     * its spacer. The layout is chosen in this order: a non-empty emoji gives the emoji card,
     * otherwise a non-empty originalUrl gives the photo card, otherwise the text card.
     */
    private void addAlert(UserAlert alert, int index) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View selectedImageView;
        View itemView, spacerView;
        TextView textView, timeTextView;
        TextView custom;
        ImageView photoImageView, backgroundImageView;
        ImageView emojiImageView;
        ImageView imageView;

        Integer userID = alert.userId;
        // Avatar lookup goes from user id to phone number to stored image. When no image is
        // stored, the default profile circle is used.
        String phone = itsMamaBearUtil.getCubPhoneNumber(userID.toString());
        Bitmap childImage = itsMamaBearUtil.getImage(phone);

        if (StringUtil.validString(alert.emoji)) { // check in
            selectedImageView = inflater.inflate(R.layout.item_cub_message_emoji, null);
            photoImageView = (ImageView) selectedImageView.findViewById(R.id.photoImageView);
            if (childImage != null) {
                photoImageView.setImageBitmap(ImageUtil.getRoundedCornerBitmap(childImage));
            } else {
                Picasso
                        .with(activity)
                        .load(R.drawable.icon_profile_circle)
                        .into(photoImageView);
            }
            emojiImageView = (ImageView) selectedImageView.findViewById(R.id.emojiImageView);
            // The emoji icon comes from getAlertIcon, so a check-in shows its emoji drawable and
            // other types show their category icon.
            Picasso
                    .with(activity)
                    .load(getAlertIcon(alert))
                    .into(emojiImageView);
            textView = (TextView) selectedImageView.findViewById(R.id.textView);
            textView.setTypeface(typeFaceGothamBook);
            custom = (TextView) selectedImageView.findViewById(R.id.custom);
            custom.setTypeface(typeFaceGothamBold);
            // A custom message replaces the default text view. In this layout nothing else is
            // written to textView, so it keeps whatever text the layout gives it.
            if (StringUtil.validString(alert.customMsg)) {
                custom.setVisibility(View.VISIBLE);
                custom.setText(alert.customMsg);
                textView.setVisibility(View.GONE);
            }
            timeTextView = (TextView) selectedImageView.findViewById(R.id.timeTextView);
            if (StringUtil.validString(alert.timeAgo))
                timeTextView.setText(alert.timeAgo);
            backgroundImageView = (ImageView) selectedImageView.findViewById(R.id.backgroundImageView);
            // The card background is chosen from the check-in type.
            Picasso
                    .with(activity)
                    .load(itsMamaBearUtil.getBackgroundImage(alert.checkInType))
                    .into(backgroundImageView);
            itemLinearLayout.addView(selectedImageView, index);
        } else if (StringUtil.validString(alert.originalUrl)) { //image type
            itemView = inflater.inflate(R.layout.item_cub_message_photo, null);
            photoImageView = (ImageView) itemView.findViewById(R.id.photoImageView);
            if (childImage != null) {
                photoImageView.setImageBitmap(ImageUtil.getRoundedCornerBitmap(childImage));
            } else {
                Picasso
                        .with(activity)
                        .load(R.drawable.icon_profile_circle)
                        .into(photoImageView);
            }
            textView = (TextView) itemView.findViewById(R.id.textView);
            textView.setTypeface(typeFaceGothamBook);
            custom = (TextView) itemView.findViewById(R.id.custom);
            custom.setTypeface(typeFaceGothamBold);
            // A custom message wins over the description. The description is shown only when no
            // custom message exists and the description is non-empty.
            if (StringUtil.validString(alert.customMsg)) {
                custom.setVisibility(View.VISIBLE);
                custom.setText(alert.customMsg);
                textView.setVisibility(View.GONE);
            } else {
                custom.setVisibility(View.GONE);
                if (StringUtil.validString(alert.description)) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(alert.description);
                }
            }
            timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
            if (StringUtil.validString(alert.timeAgo))
                timeTextView.setText(alert.timeAgo);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            backgroundImageView = (ImageView) itemView.findViewById(R.id.backgroundImageView);
            // The same original image URL is loaded into both the background view and the main
            // image view.
            Picasso
                    .with(activity)
                    .load(alert.originalUrl)
                    .into(backgroundImageView);
            Picasso
                    .with(activity)
                    .load(alert.originalUrl)
                    .into(imageView);
            itemLinearLayout.addView(itemView, index);
        } else {
            itemView = inflater.inflate(R.layout.item_cub_message, null);
            photoImageView = (ImageView) itemView.findViewById(R.id.photoImageView);
            if (childImage != null) {
                photoImageView.setImageBitmap(ImageUtil.getRoundedCornerBitmap(childImage));
            } else {
                Picasso
                        .with(activity)
                        .load(R.drawable.icon_profile_circle)
                        .into(photoImageView);
            }
            textView = (TextView) itemView.findViewById(R.id.textView);
            textView.setTypeface(typeFaceGothamBook);
            custom = (TextView) itemView.findViewById(R.id.custom);
            custom.setTypeface(typeFaceGothamBold);
            if (StringUtil.validString(alert.customMsg)) {
                custom.setVisibility(View.VISIBLE);
                custom.setText(alert.customMsg);
                textView.setVisibility(View.GONE);
            } else {
                custom.setVisibility(View.GONE);
                if (StringUtil.validString(alert.description)) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(alert.description);
                }
            }
            timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
            if (StringUtil.validString(alert.timeAgo))
                timeTextView.setText(alert.timeAgo);
            itemLinearLayout.addView(itemView, index);
        }
        // Spacer goes right after the card, one slot below index, keeping the card-then-spacer
        // pairing that displayMessage's step of 2 relies on.
        spacerView = inflater.inflate(R.layout.item_space, null);
        itemLinearLayout.addView(spacerView, index + 1);
    }

    /**
     * Appends a prompt card with a spacer at the end of the list. The same drawable serves as
     * background and icon.
     */
    private void addDefaultAlert(int iconDrawable, String message) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.item_cub_message_default, null);
        ImageView ivBackground = (ImageView) view.findViewById(R.id.backgroundImageView);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.photoImageView);
        TextView tvMessage = (TextView) view.findViewById(R.id.messageTextView);
        ivBackground.setImageResource(iconDrawable);
        ivIcon.setImageResource(iconDrawable);
        tvMessage.setText(message);

        // Only the location prompt is clickable. It swaps in CubMainFragment with position 1 and
        // sets the map title.
        if (iconDrawable == R.drawable.ic_locator) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // update the main content by replacing fragments
                    CubMainFragment cubMainFragment = new CubMainFragment();

                    Bundle data = new Bundle();
                    data.putInt("position", 1);
                    cubMainFragment.setArguments(data);
                    ActionBar actionBar = getActivity().getActionBar();
                    actionBar.setTitle(getString(R.string.child_nav_drawer_map));
                    final FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.container, cubMainFragment).commit();
                }
            });
        }

        // Added without an index, so prompt cards always land after every alert card.
        itemLinearLayout.addView(view);

        View spacer = inflater.inflate(R.layout.item_space, null);
        itemLinearLayout.addView(spacer);
    }

    /**
     * Reads the stored config, server URL, cub phone and password, defaulting each missing key to
     * "". An exception is logged, and the fields keep whatever values they had before.
     */
    private void loadCubProperties() {
        try {
            aSharedSettings = activity.getSharedPreferences("MamaBearPreferences", Context.MODE_PRIVATE);
            this.itsConfigObj = aSharedSettings.getString("configJson", "");
            this.itsUsersCoordinateServerUrl = aSharedSettings.getString("coordinateServerUrl", "");
            this.itsCubsPhoneNumber = aSharedSettings.getString("cubPhone", "");
            this.pass = aSharedSettings.getString("mamaPassword", "");
        } catch (Exception theException) {
            Logger.e("Exception occurred while loading cub properties in CubHomeView.", theException);
        }
    }

    /**
     * Entry point for a check-in without media, and the target of messageHandler code 1 after an
     * upload. Errors are logged here and not shown to the user.
     */
    private void checkInCurrentLocation() {
        try {
            getCurrentLocation();
        } catch (Exception theException) {
            Logger.e("Exception occurred while doing check-in", theException);
        }
    }

    /**
     * Asks LocationUtil to start a location read that reports back through locationResult. The
     * returned flag only says whether the read could start; false shows an error toast. An
     * exception is logged, rethrown, and logged again by checkInCurrentLocation.
     */
    private boolean getCurrentLocation() throws Exception {
        boolean anIsReadSuccessful = false;
        try {
            anIsReadSuccessful = LocationUtil.readCurrentLocation(activity, locationResult);
            if (!anIsReadSuccessful) {
                ToastMsgUtil.showMessage(getString(R.string.read_location_error), activity);
            }
        } catch (Exception theException) {
            Logger.e("Exception occurred while reading current location", theException);
            throw theException;
        }
        return anIsReadSuccessful;
    }

    /**
     * Called with a new fix. The work moves to a new thread because processUserAction makes
     * blocking network calls. With no internet connection or a null fix nothing is sent, and the
     * check-in is reported as failed.
     */
    LocationFinder.LocationResult locationResult = new LocationFinder.LocationResult() {
        @Override
        public void gotLocation(final Location theNewFix) {
            Thread aThread = new Thread() {
                public void run() {
                    Util aUtil = new Util(activity);
                    // Both internet and a fix are needed; otherwise code 4 reports the check-in as
                    // failed.
                    if (aUtil.isInternetConnected() && theNewFix != null) {
                        try {
                            WifiUtil aWifiUtil = new WifiUtil(activity, LocationService.getWifiInstance());
                            boolean aHasWifi = aWifiUtil.hasConnectedWifi();
                            SimpleDateFormat aLogDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
                            Location aBestFix;
                            // With Wi-Fi, LocationUtil combines the Wi-Fi data with the new fix
                            // and returns the fix to send.
                            if (aHasWifi) {
                                Logger.d("Have WiFi connection");
                                aBestFix = LocationUtil.associateAndGetBestFix(aWifiUtil, theNewFix, null);
                                Date aBestFixDate = new Date(aBestFix.getTime());
                                Logger.d("Determined best fix. " + "Latitude = " + aBestFix.getLatitude() + " Longitude = " + aBestFix.getLongitude() + " Accuracy = "
                                        + aBestFix.getAccuracy() + " Time = " + aLogDateFormat.format(aBestFixDate));
                                processUserAction(aBestFix);
                            } else {
                                // No wi-fi - use the GPS fix if accurate to 500m
                                if (theNewFix.hasAccuracy() && theNewFix.getAccuracy() < 500.0f) {
                                    Date aNewFixDate = new Date(theNewFix.getTime());
                                    Logger.d("No Wifi and GPS fix is accurate within 500m" + " Latitude = "
                                            + theNewFix.getLatitude() + " Longitude = " + theNewFix.getLongitude() + " Accuracy = " + theNewFix.getAccuracy() + " Time = "
                                            + aLogDateFormat.format(aNewFixDate));
                                    processUserAction(theNewFix);
                                } else {
                                    Logger.d("No Wifi and GPS fix is NOT accurate within 500m");
                                    Date aNewFixDate = new Date(theNewFix.getTime());
                                    Logger.d("Using inaccurate GPS location" + " Latitude = " + theNewFix.getLatitude() + " Longitude = " + theNewFix.getLongitude() + " Accuracy = "
                                            + theNewFix.getAccuracy() + " Time = " + aLogDateFormat.format(aNewFixDate));
                                    processUserAction(theNewFix);
                                }
                            }
                        } catch (Exception theException) {
                            Logger.e("Exception occurred while processing location result", theException);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(4);
                    }
                }
            };
            aThread.start();
        }
    };


    /**
     * Runs on a worker thread and makes blocking calls. It sends the location update, then the
     * check-in, then local alert evaluation, and finally builds the new card and posts code 2. A
     * service error posts code 4, and any other exception, such as a non-numeric id, posts code 5.
     */
    private void processUserAction(Location theBestFix) {
        try {
            com.mimevo.mamabear.dto.Location aCubLocation = new com.mimevo.mamabear.dto.Location();
            // Locale.US keeps a dot as the decimal separator on any device. For example,
            // 37.42199834 becomes "37.4219983", where a comma-decimal locale would have given
            // "37,4219983".
            aCubLocation.setLat(String.format(Locale.US, "%.7f", theBestFix.getLatitude()));
            aCubLocation.setLng(String.format(Locale.US, "%.7f", theBestFix.getLongitude()));
            final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss zzz";
            SimpleDateFormat aDateFormat = new SimpleDateFormat(LOG_DATE_FORMAT);
            // The visited time is the fix's own time, while checkIn.date below is the current
            // time.
            Date aVisitedDate = new Date(theBestFix.getTime());
            aCubLocation.setDateTime(aDateFormat.format(aVisitedDate));
            aCubLocation.setDistance("0");
            aCubLocation.setSpeed("0");
            aCubLocation.setTimeInView("0");
            aCubLocation.setStops("1");
            aCubLocation.setAccuracy(Float.toString(theBestFix.getAccuracy()));


            MbServices aServices = new MbServices(activity);
            aServices.sendLocationUpdate(itsCubsPhoneNumber, itsDeviceId, aCubLocation);

            // Finds the assignment for itsCubsAction. Its userAlertAssignmentId must be numeric
            // text, or parseInt throws and code 5 is posted.
            JSONArray aCubAlertsAssignmentArray = itsMamaBearUtil.getCubsAlertAssignmentArray();
            JSONObject aCubAlertsAssignment = LocationUtil.getCubsAlertAssignment(itsCubsAction, aCubAlertsAssignmentArray);

            CheckIn checkIn = new CheckIn();
            checkIn.date = new Date();
            checkIn.emoji = this.itsCubsEmoji;
            checkIn.username = itsMamaBearUtil.getCubUserName();
            checkIn.latitude = theBestFix.getLatitude();
            checkIn.longitude = theBestFix.getLongitude();
            checkIn.message = customMsg;
            checkIn.mediaUrls = mediaUrlObject;
            checkIn.type = UserAlert.AlertType.CHECK_IN.toString();
            checkIn.alertTypeId = UserAlert.AlertType.CHECK_IN.getValue();
            checkIn.userId = Integer.parseInt(itsMamaBearUtil.getCubUserId());
            checkIn.userAlertAssignmentId = Integer.parseInt(aCubAlertsAssignment.getString("userAlertAssignmentId"));
            aServices.sendCheckIn(checkIn);

            itsAlertProcessor.evaluateAndCreateAlerts(aCubLocation);

            // The static card object is reused, so every field is reassigned below and nothing
            // from the previous check-in carries over.
            if (mAlert == null) {
                mAlert = new UserAlert();
            }
            mAlert.type = UserAlert.AlertType.CHECK_IN;
            mAlert.userId = Integer.parseInt(itsMamaBearUtil.getCubUserId());
            if(StringUtil.validString(itsCubsEmoji)) {
                mAlert.emoji = itsCubsEmoji;
            } else {
                mAlert.emoji = "";
            }
            if (StringUtil.validString(customMsg)) {
                mAlert.customMsg = customMsg;
            } else {
                mAlert.customMsg = "";
            }
            mAlert.timeDate = aVisitedDate;
            mAlert.timeAgo = DateUtil.convertDateToAge(activity, mAlert.timeDate);

            // A check-in type exists only for emoji check-ins. This matches addAlert, which uses
            // the emoji layout, and with it getCheckInBitmap, only when emoji is non-empty.
            if (StringUtil.validString(mAlert.emoji))
                mAlert.checkInType = AlertsUtil.getCheckInType(mAlert.emoji);
            else
                mAlert.checkInType = null;

            // optString returns "" for a missing key, so a reply without one of the URLs yields an
            // empty string rather than null.
            if(mediaUrlObject != null && StringUtil.validString(mediaUrlObject.toString())) {
                mAlert.originalUrl = mediaUrlObject.optString("originalUrl");
                mAlert.scaledUrl = mediaUrlObject.optString("scaledUrl");
                mAlert.thumbnailUrl = mediaUrlObject.optString("thumbnailUrl");
            } else {
                mAlert.originalUrl = null;
                mAlert.scaledUrl = null;
                mAlert.thumbnailUrl = null;
            }

            // Hands the finished card to the main thread, where code 2 dismisses the dialog, shows
            // success and inserts the card.
            Message message = new Message();
            message.what = 2;
            messageHandler.sendMessage(message);

            // Clears the draft only after every call has succeeded, so a failed attempt keeps the
            // text, emoji and upload reply.
            customMsg = "";
            itsCubsEmoji = "";
            mediaUrlObject = null;

        } catch (MbServices.MamaBearServicesError theMamaBearServicesError) {
            Message message = new Message();
            message.what = 4;
            messageHandler.sendMessage(message);
        } catch (Exception theException) {
            Logger.e("Exception occurred while processing location result", theException);
            Message message = new Message();
            message.what = 5;
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Runs on the Looper of the thread that created the fragment. Codes: 1 starts the location
     * check-in after an upload, 2 means success, 3 means the upload failed, 4 means the check-in
     * failed, and 5 only dismisses the dialog.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                checkInCurrentLocation();

            } else if (msg.what == 2) {
                if (itsProgressDialog != null) {
                    itsProgressDialog.dismiss();
                }
                ToastMsgUtil.showSuccessMessage(getString(R.string.successful_check_in), activity);
                // Index 0 puts the new card at the top and its spacer at 1, ahead of the existing
                // pairs.
                addAlert(mAlert, 0);
            } else if (msg.what == 3) {
                if (itsProgressDialog != null) {
                    itsProgressDialog.dismiss();
                }
                ToastMsgUtil.showSuccessMessage(getString(R.string.photo_upload_failed), activity);
            } else if (msg.what == 4) {
                if (itsProgressDialog != null) {
                    itsProgressDialog.dismiss();
                }
                ToastMsgUtil.showSuccessMessage(getString(R.string.checkin_failed), activity);
            } else if (msg.what == 5) {
                if (itsProgressDialog != null)
                    itsProgressDialog.dismiss();
            }
        }
    };

    /**
     * Builds an HTTP Basic header value from "username:password" encoded in UTF-8 Base64 without
     * line breaks. For example, "abc" and "xy" give "abc:xy" and then "Basic YWJjOnh5".
     */
    private String authorizationString(String username, String password) {
        String authorization = username + ":" + password;
        String encodedAuthorization = null;
        try {
            encodedAuthorization = Base64.encodeToString(authorization.getBytes("UTF-8"), Base64.NO_WRAP);
            encodedAuthorization = "Basic " + encodedAuthorization;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedAuthorization;
    }

    /**
     * Uploads mediaByte as a multipart POST on a worker thread. On success it keeps the JSON reply
     * for the check-in and posts code 1; any failure posts code 3.
     */
    public void sendPhoto() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();

                // Set the URL you are POSTing to
                HttpPost httpPost = new HttpPost(itsUsersCoordinateServerUrl + "/media");
                try {
                    // The part is named "media" and sent as image/jpeg with the file name
                    // upload.jpg.
                    MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
                    ByteArrayBody uploadFilePart = new ByteArrayBody(mediaByte, "image/jpeg", "upload.jpg");
                    multipartEntity.addPart("media", uploadFilePart);

                    httpPost.setEntity(multipartEntity);

                    httpPost.addHeader("Authorization", authorizationString(itsCubsPhoneNumber, pass));
                    httpPost.addHeader("Accept", "application/json");

                    HttpResponse response = httpclient.execute(httpPost);

                    HttpEntity entity = response.getEntity();

                    String responseString = EntityUtils.toString(entity);
                    // The reply body must be a JSON object; anything else throws here and ends in
                    // code 3.
                    JSONObject object = new JSONObject(responseString);

                    // The bytes and preview are dropped once the server has the file. The reply,
                    // kept in mediaUrlObject, is what processUserAction attaches.
                    mediaByte = null;
                    mediaBitmap = null;
                    mediaUrlObject = object;

                    Bundle bundle = new Bundle();
                    String messageString = String.valueOf(object);
                    bundle.putString("object", messageString);
                    Message message = new Message();
                    message.what = 1;
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                } catch (Exception e) {
                    Logger.e(e.getMessage(), e);
                    Message message = new Message();
                    message.what = 3;
                    messageHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Goes through runOnUiThread because getNewsFeed creates a ProgressDialog, which needs the UI
     * thread. This lets refreshNewsFeed be called from any thread.
     */
    private void getRecentFeed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getNewsFeed();
            }
        });
    }

    @Override
    public void refreshNewsFeed() {
        getRecentFeed();
    }

    /**
     * Shows the progress dialog while checking providers, and reads the device id. The location
     * service starts only when both GPS and network location are enabled; otherwise a dialog names
     * which one is off. The finally block dismisses the dialog in every case.
     */
    private void checkAndEnableProviders() {
        try {
            itsProgressDialog = ProgressDialog.show(activity, "", "Please wait...", true);

            TelephonyManager aTelMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            itsDeviceId = aTelMgr.getDeviceId();

            boolean anIsGpsEnabled = LocationUtil.isGpsEnabled(activity);
            boolean anIsNetworkEnabled = LocationUtil.isNetworkEnabled(activity);

            if (anIsGpsEnabled && anIsNetworkEnabled) {
                activity.startService(new Intent(activity, LocationService.class));
            } else {
                // The three messages are mutually exclusive: both off, only GPS off, or only
                // network off.
                if (!anIsGpsEnabled && !anIsNetworkEnabled) {
                    enableLocationSettings(getString(R.string.alert_text));
                } else if (!anIsGpsEnabled) {
                    enableLocationSettings(getString(R.string.gps_alert_text));
                } else if (!anIsNetworkEnabled) {
                    enableLocationSettings(getString(R.string.network_alert_text));
                }

            }
        } catch (Exception theException) {
            Logger.e("Exception occurred while checking gps settings in CubHomeView", theException);
        } finally {
            itsProgressDialog.dismiss();
        }
    }

    /**
     * A non-cancelable dialog whose Ok button opens the system location settings, so the user must
     * acknowledge it.
     */
    private void enableLocationSettings(String theAlertText) {
        AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(activity);
        aDialogBuilder.setMessage(theAlertText)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface theDialog, int theId) {
                        Intent aCallGPSSettingIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(aCallGPSSettingIntent, 1);
                    }
                });

        AlertDialog aAlertDialog = aDialogBuilder.create();
        aAlertDialog.show();
    }

    /**
     * Moves the text grid down by twice its own height over 400 ms, then makes it invisible in the
     * end listener. Only the TranslateAnimation is returned.
     */
    public Animation setShapeMenuLayoutAnimUp() {
        AnimationSet adAnimSet2 = new AnimationSet(true);
        Animation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2f);
        animation2.setDuration(400);
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textGridView.setVisibility(View.INVISIBLE);
            }
        });
        adAnimSet2.addAnimation(animation2);
        return animation2;
    }

    /**
     * Slides a grid in from twice its own height below to its place over 1000 ms. fillAfter keeps
     * it at the final position.
     */
    public Animation setShapeMenuLayoutAnimDown() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(1000);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Same slide-down-and-hide as setShapeMenuLayoutAnimUp, but the end listener hides the emoji
     * grid.
     */
    public Animation setEmojiAnimUp() {
        AnimationSet adAnimSet2 = new AnimationSet(true);
        Animation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2f);
        animation2.setDuration(400);
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emojiGridView.setVisibility(View.INVISIBLE);
            }
        });
        adAnimSet2.addAnimation(animation2);
        return animation2;
    }

    /**
     * Same slide-in as setShapeMenuLayoutAnimDown, used for the emoji grid.
     */
    public Animation setEmojiAnimDown() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(1000);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Zero-duration slide-down whose end listener hides both grids. initView uses it to set the
     * starting state.
     */
    public Animation setAnimUp() {
        AnimationSet adAnimSet2 = new AnimationSet(true);
        Animation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2f);
        animation2.setDuration(0);
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emojiGridView.setVisibility(View.INVISIBLE);
                textGridView.setVisibility(View.INVISIBLE);
            }
        });
        adAnimSet2.addAnimation(animation2);
        return animation2;
    }

    private void addBannerAd() {
        String[] PlacementIds = {
                "PLACEMENT_ID_1", "PLACEMENT_ID_2", "PLACEMENT_ID_3", "PLACEMENT_ID_4", "PLACEMENT_ID_5",
                "PLACEMENT_ID_6", "PLACEMENT_ID_7"};

        if (mAdIndex >= 7) {
            mAdIndex = 0;
        }
        BannerAdView bav = new BannerAdView(activity);
        bav.setPlacementID(PlacementIds[mAdIndex++]);
        bav.setAdSize(placementWidth, placementHeight);
        bav.setAutoRefreshInterval(60);
        bav.setShouldServePSAs(true);
        bav.setOpensNativeBrowser(true);

        int layoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
        int layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
        layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bav.setLayoutParams(layout);

        LayoutInflater aLayoutInflator = activity.getLayoutInflater();
        View anAdView = aLayoutInflator.inflate(R.layout.news_feed_ad_banner, null);
        if (anAdView == null) {
            Logger.e("Received NULL attempt to inflate the Ad Banner item");
        } else {
            bav.loadAd();
        }
    }

    int mAdIndex = 0;

    /**
     * Receives the fetched alert list from getNewsFeed's worker thread. A message with a null obj
     * is ignored. Without an activity, only the dialog is dismissed.
     */
    private Handler mNewsFeedHandler = new Handler() {
        @Override
        public void handleMessage(Message theMessage) {
            final ArrayList<UserAlert> alerts;
            if (theMessage.obj != null) {
                alerts = (ArrayList<UserAlert>) theMessage.obj;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            displayMessage(alerts);
                        }
                    });
                } else {
                    if (itsProgressDialog != null) {
                        itsProgressDialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Picks a card icon by alert category. Social alert types share their network's round icon,
     * place-related types share the location icon, and check-ins defer to getCheckInBitmap.
     */
    private int getAlertIcon(UserAlert alert) {
        int icon;

        switch(alert.type) {
            case CHECK_IN:
                icon = getCheckInBitmap(alert.checkInType);
                break;
            case DRIVING:
                icon = R.drawable.driving_icon_pink;
                break;
            case FACEBOOK_FRIENDS:
            case FACEBOOK_POST_TAG:
            case FACEBOOK_PHOTO_TAG:
            case FACEBOOK_TAGS:
            case FACEBOOK_TOKEN_EXPIRE:
            case FACEBOOK_RESTRICTED_WORDS:
            case DEFAULT_NO_SOCIAL:
                icon = R.drawable.facebook_icon_round;
                break;
            case INSTAGRAM_FOLLOWED_BY:
            case INSTAGRAM_FOLLOWS:
            case INSTAGRAM_RESTRICTED_WORDS:
            case INSTAGRAM_UPLOAD:
            case INSTAGRAM_TOKEN_EXPIRE:
                icon = R.drawable.instagram_icon_round;
                break;
            case HELP:
            case DROPOFF:
            case SAFE_PLACE:
            case PICKUP:
            case RESTRICTED_PLACE:
            case DEFAULT_NO_SAFE_PLACES:
            case DEFAULT_NO_CUB_LOCATIONS:
                icon = R.drawable.location_icon_orange;
                break;
            case MARKETING:
            case DEFAULT_REGISTRATION:
                icon = R.drawable.paws_orange_pink;
                break;
            case TWITTER:
                icon = R.drawable.twitter_icon_round;
                break;
            default:
                icon = R.drawable.icon_profile;
                break;
        }

        return icon;
    }

    /**
     * Maps the 24 check-in types in order to the drawables emo_inactive_1 to emo_inactive_24. For
     * example, XOXO gives emo_inactive_5, and any other value falls back to emo_inactive_1.
     */
    private int getCheckInBitmap(UserAlert.CheckIn checkInType) {
        int icon;

        switch (checkInType) {
            case EXCITED:
                icon = R.drawable.emo_inactive_1;
                break;
            case COOL_GUY:
                icon = R.drawable.emo_inactive_2;
                break;
            case TEARS_OF_JOY:
                icon = R.drawable.emo_inactive_3;
                break;
            case LAUGHING_TONGUE_OUT:
                icon = R.drawable.emo_inactive_4;
                break;
            case XOXO:
                icon = R.drawable.emo_inactive_5;
                break;
            case WATERFALL_TEARS:
                icon = R.drawable.emo_inactive_6;
                break;
            case SAD_FACE:
                icon = R.drawable.emo_inactive_7;
                break;
            case ALL_GOOD:
                icon = R.drawable.emo_inactive_8;
                break;
            case SICK_GREEN:
                icon = R.drawable.emo_inactive_9;
                break;
            case I_COULD_CRY:
                icon = R.drawable.emo_inactive_10;
                break;
            case RED_DEVIL:
                icon = R.drawable.emo_inactive_11;
                break;
            case PURPLE_DEVIL:
                icon = R.drawable.emo_inactive_12;
                break;
            case BLUE:
                icon = R.drawable.emo_inactive_13;
                break;
            case TIRED:
                icon = R.drawable.emo_inactive_14;
                break;
            case BEAR:
                icon = R.drawable.emo_inactive_15;
                break;
            case PIG:
                icon = R.drawable.emo_inactive_16;
                break;
            case ALIEN:
                icon = R.drawable.emo_inactive_17;
                break;
            case POOP:
                icon = R.drawable.emo_inactive_18;
                break;
            case STAR:
                icon = R.drawable.emo_inactive_19;
                break;
            case THUNDER_CLOUD:
                icon = R.drawable.emo_inactive_20;
                break;
            case RAIN_CLOUD:
                icon = R.drawable.emo_inactive_21;
                break;
            case SUNNY:
                icon = R.drawable.emo_inactive_22;
                break;
            case RED_HEART:
                icon = R.drawable.emo_inactive_23;
                break;
            case PURPLE_HEART:
                icon = R.drawable.emo_inactive_24;
                break;
            default:
                icon = R.drawable.emo_inactive_1;
        }

        return icon;
    }

    /**
     * Request codes: TAKE_PICTURE = camera photo written to imageUri, TAKE_VIDEO = video written
     * to video.mp4, BROWSE_LIBRARY = gallery pick. Each successful branch clears the emoji so only
     * one attachment is sent. Any exception is logged and swallowed.
     */
    @Override
    public void onActivityResult(int theRequestCode, int theResultCode, Intent theData) {
        try {

            if (theRequestCode == ImageUtil.TAKE_PICTURE) {
                if (theResultCode == Activity.RESULT_OK) {
                    itsCubsEmoji = "";
                    // Tells the content resolver that the file at imageUri has changed before it
                    // is opened for reading.
                    activity.getContentResolver().notifyChange(imageUri, null);
                    try {
                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        // inSampleSize 4 decodes at a quarter of each dimension. For example,
                        // 4000x3000 becomes 1000x750, one sixteenth of the pixels.
                        o2.inSampleSize = 4;

                        ParcelFileDescriptor parcelFileDescriptor =
                                activity.getContentResolver().openFileDescriptor(imageUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, o2);
                        // A decoded bitmap is rotated by ImageUtil, scaled with its proportions
                        // kept, and turned into upload bytes; the scaled bitmap is shown as the
                        // preview.
                        if (bitmap != null && bitmap.getHeight() != -1 && bitmap.getWidth() != -1) {
                            Bitmap oldBitmap = ImageUtil.rotateBitmapIfNecessary(imageUri, bitmap);

                            mediaBitmap = ImageUtil.scaleImageWithKeepProportion(oldBitmap);

                            mediaByte = ImageUtil.convertBitmapImageToByteArray(mediaBitmap);

                            displayPhotoToImageView(mediaBitmap);
                        } else {
                            ToastMsgUtil.showMessage(getString(R.string.failed_to_load_photo_message), activity);
                        }
                    } catch (Exception e) {
                        Toast.makeText(activity, "Failed to load", Toast.LENGTH_SHORT).show();
                        Logger.e(e.getMessage(), e);
                    }
                }
            } else if (theRequestCode == ImageUtil.TAKE_VIDEO) {
                if (theResultCode == Activity.RESULT_OK) {
                    itsCubsEmoji = "";

                    // Reads the whole recorded file into memory in 1 KB chunks. It sets mediaByte
                    // without a preview bitmap.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    File video = new File(Environment.getExternalStorageDirectory(), "video.mp4");
                    FileInputStream fis = new FileInputStream(video);
                    byte[] buf = new byte[1024];
                    int n;
                    while (-1 != (n = fis.read(buf)))
                        baos.write(buf, 0, n);
                    mediaByte = baos.toByteArray();
                }
            } else if (theRequestCode == ImageUtil.BROWSE_LIBRARY) {
                // Some pickers return the image itself as a Bitmap in the "data" extra. That
                // bitmap is scaled and used directly without a stream.
                if (theData.getExtras() != null && theData.getExtras().containsKey("data")) {
                    itsCubsEmoji = "";
                    mediaBitmap = (Bitmap) theData.getExtras().get("data");

                    mediaBitmap = ImageUtil.scaleImageWithKeepProportion(mediaBitmap);

                    mediaByte = ImageUtil.convertBitmapImageToByteArray(mediaBitmap);

                    displayPhotoToImageView(mediaBitmap);
                } else if (theResultCode == Activity.RESULT_OK && theData.getData() != null) {
                    itsCubsEmoji = "";
                    Uri u = theData.getData();

                    // Reads the MediaStore orientation in degrees for the picked image and turns
                    // it into a rotation matrix.
                    int rotate = -1;
                    String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
                    Cursor cur = activity.getContentResolver().query(u, orientationColumn, null, null, null);
                    if (cur != null && cur.moveToFirst())  {
                        int index = cur.getColumnIndex(orientationColumn[0]);
                        rotate = cur.getInt(index);
                        cur.close();
                    }
                    Matrix m = new Matrix();
                    m.postRotate(rotate);

                    // Read through the content resolver, which serves pickers that give no file
                    // path as well.
                    InputStream aInputStream = activity.getContentResolver().openInputStream(u);
                    BufferedInputStream aBufferedstream = new BufferedInputStream(aInputStream);

                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inSampleSize = 4;

                    mediaBitmap = BitmapFactory.decodeStream(aBufferedstream, null, o);
                    // Applies the rotation while copying the full decoded bitmap.
                    mediaBitmap = Bitmap.createBitmap(mediaBitmap, 0, 0,
                            mediaBitmap.getWidth(), mediaBitmap.getHeight(), m, false);
                    // Adds a 10 px white frame on each side. For example, 1000x750 becomes
                    // 1020x770, with the photo drawn at offset (10, 10).
                    int border = 10;
                    Bitmap bmpWithBorder = Bitmap.createBitmap(mediaBitmap.getWidth() + border * 2, mediaBitmap.getHeight() + border * 2, mediaBitmap.getConfig());
                    Canvas canvas = new Canvas(bmpWithBorder);
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(mediaBitmap, border, border, null);

                    // The framed bitmap is what gets uploaded and previewed.
                    mediaByte = ImageUtil.convertBitmapImageToByteArray(bmpWithBorder);

                    mediaBitmap = bmpWithBorder;

                    displayPhotoToImageView(mediaBitmap);
                } else if (theResultCode == Activity.RESULT_CANCELED) {
                    Logger.d("theResultCode == RESULT_CANCELED");
                } else {
                    Logger.d("else");
                }
            }
        } catch (Exception theException) {
            Logger.e(theException.getMessage(), theException);
        }
    }

    /**
     * Shows the attachment preview together with its delete button.
     */
    private void displayPhotoToImageView(Bitmap mediaBitmap) {
        thumbImageView.setImageBitmap(mediaBitmap);
        thumbImageView.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the send button is pressed. It shows the dialog, hides the keyboard, takes the
     * typed text, starts either the upload or the direct check-in, and collapses the editor.
     */
    @Override
    public void sendMessage() {
        //Send Check In
        if (!itsProgressDialog.isShowing()) {
            itsProgressDialog = ProgressDialog.show(activity, "", "Please wait...", true);
            itsProgressDialog.setCancelable(true);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(statusEditText.getWindowToken(), 0);

        // Only non-empty text replaces customMsg; an empty box keeps any text saved earlier, for
        // example by takePhoto.
        if(statusEditText.getText() != null && statusEditText.getText().length() > 0) {
            customMsg = statusEditText.getText().toString();
        }
        // With media present, the upload comes first and its code 1 message starts the location
        // check-in.
        if (mediaByte != null)
            sendPhoto();
        else
            checkInCurrentLocation();

        // The editor collapses right away while the upload or check-in continues in the
        // background. deleteImage only hides the preview, so mediaByte is still there for
        // sendPhoto.
        backButtonPressed();
    }

    /**
     * Collapses the editor when it is expanded. Otherwise the back press is passed to
     * backButtonCallback.
     */
    @Override
    public void backButtonPressed() {
        if (isExpanded) {
            deleteImage();

            statusEditTextRelativeLayout.startAnimation(downEditTextAnimation);

            isExpanded = false;

            menuCallback.onDisplaySendButton(false);
            statusEditText.clearFocus();
            // The placeholder is set as real text, which is why expandTextEdit clears the box on
            // the next expansion.
            statusEditText.setText("What's going on?");
            makeDefaultButtonState();

            // Both grids slide out, and their end listeners make them invisible.
            textGridView.startAnimation(animationShapeMenuBottomSlideOut);
            emojiGridView.startAnimation(animationEmojiBottomSlideOut);
        } else {
            backButtonCallback.onBackButtonAction();
        }
    }

    /**
     * Hides the soft keyboard using the text box's window token.
     */
    @Override
    public void closeKeyBoard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(statusEditText.getWindowToken(), 0);
    }

    /**
     * Clears only the preview and hides the delete button. Callers decide whether the attachment
     * data is dropped as well.
     */
    private void deleteImage() {
        thumbImageView.setImageBitmap(null);
        thumbImageView.setVisibility(View.GONE);
        deleteButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears the static draft state that would otherwise carry over to the next instance.
     * itsCubsEmoji, the grid flags and imageUri are left as they are.
     */
    public static void resetVariable() {
        mediaBitmap = null;
        customMsg = null;
        mediaByte = null;
        mediaUrlObject = null;
        isExpanded = false;
    }
}
