/*
 * Builds the rows of a news feed list from a list of NewsFeedItem objects. Most items become a
 * freshly inflated view, chosen first by feed type and then, for alerts, by alert type. getView
 * picks an icon through getAlertIcon or a default paw bitmap, then hands off to one of the
 * add...Row builders. These fill text and images and attach click listeners that log analytics
 * events and start settings, social, photo, subscription or SMS screens. Two views are shared
 * across positions: the caller's messenger row and one lazily loaded MoPub banner, which
 * destroyBannerAd tears down. Picasso loads remote photos asynchronously, and rounded per-user
 * icons are cached in a map for the adapter's lifetime.
 */
package com.mimevo.mamabear.view.mama;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.Networking.Types.SocialFriends;
import com.mimevo.mamabear.Networking.Types.UserAlert;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.BitmapTransform;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.view.mama.settings.ScreenSlidePagerActivity;
import com.mimevo.mamabear.view.mama.settings.SettingsCubProfile;
import com.mimevo.mamabear.view.mama.settings.TeamsnapView;
import com.mimevo.mamabear.view.mama.settings.locationAlerts.SettingsLocationAlerts;
import com.mimevo.mamabear.view.mama.settings.socialMedia.SettingsSocialMediaAlerts;
import com.mimevo.mamabear.view.mama.social.friendsAndFollowers.FriendsAndFollowers;
import com.mimevo.mamabear.view.purchase.SubscriptionView;
import com.google.analytics.tracking.android.EasyTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements BannerAdListener so the banner built in addBannerAd_MoPub reports its events back
 * here; every callback below only writes a debug log.
 */
public class NewsFeedListAdapter extends BaseAdapter implements com.mopub.mobileads.MoPubView.BannerAdListener {

    /**
     * Used to inflate rows, read resources and start every activity that the row click listeners
     * open.
     */
    private Context mContext;
    /**
     * Held by reference and not copied, so getCount, getItem and getView always read the caller's
     * current list contents.
     */
    private ArrayList<NewsFeedItem> mNewsFeedList;
    /**
     * Cub picture used by header rows; stays null until addChildHeaderRow first fetches it.
     */
    private Bitmap mUserImage;
    private MamaBearUtil mMamaBearUtil;
    /**
     * Single banner row shared by every AD position; null until addBannerAd_MoPub inflates it.
     */
    private View mAdView;
    /**
     * Rounded user pictures keyed by user id, filled by getAlertIcon. Entries are only ever added,
     * so the map grows by one bitmap for each distinct user whose picture is shown.
     */
    private Map<Integer, Bitmap> mUserAlertIcons;
    /**
     * When true, getAlertIcon shows the poster's own picture for most alert types instead of a
     * type icon.
     */
    private boolean mIsFamilyView;
    private InputMethodManager mInputManager;
    /**
     * Prebuilt view supplied by the caller and returned unchanged for CREATE_MESSAGE items.
     */
    private View mMessengerAlertRow;

    /**
     * Creates no row views itself; they are built on demand in getView. The messenger row must be
     * fully set up by the caller before a CREATE_MESSAGE item is shown, since it is handed back as
     * is.
     */
    public NewsFeedListAdapter(Context context, ArrayList<NewsFeedItem> newsFeedList, boolean isFamilyView, View messengerAlertRow) {
        mContext = context;

        mNewsFeedList = newsFeedList;
        mMamaBearUtil = new MamaBearUtil(context);
        mIsFamilyView = isFamilyView;
        mUserAlertIcons = new HashMap<Integer, Bitmap>();
        mUserImage = null;
        mInputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mMessengerAlertRow = messengerAlertRow;
    }

    public int getCount() {
        return mNewsFeedList.size();
    }

    /**
     * Returns the NewsFeedItem at the position as an Object; getView casts it back before reading
     * any fields.
     */
    public Object getItem(int position) {
        return mNewsFeedList.get(position);
    }

    /**
     * Ids are just positions, so they shift when items are inserted or removed and do not identify
     * an item across data changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Every row, including dividers, spacers and the ad banner, reports itself enabled and can
     * receive clicks and selection.
     */
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Banner callbacks only write debug logs; none of them changes the list, the cached ad view or
     * any row.
     */
    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        Logger.d("onBannerLoaded");
    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {
        Logger.d("onBannerCollapsed");
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode errorCode) {
        Logger.d("onBannerFailed");
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {
        Logger.d("onBannerClicked");
    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {
        Logger.d("onBannerExpanded");
    }

    /**
     * convertView is never reused. Apart from the shared ad and messenger rows, each call inflates
     * a new row, so scrolling rebuilds views and decodes bitmaps again. Dispatch is first on the
     * item's feed type, then on the alert type for everything else, and the first matching branch
     * wins. Example: a TWITTER alert whose message is "Follows" fails the GENERIC, warning,
     * check-in and text branches and lands in addSocialFriendRow.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        NewsFeedItem item = (NewsFeedItem) getItem(position);
        UserAlert alert = item.getAlert();

        int userId = item.getUserId();
        NewsFeedItem.NewsFeedType newsType = item.getNewsFeedType();
        String message = item.getMessage();

        Bitmap icon;

        // The icon is computed before dispatch. Only ALERT items go through getAlertIcon; every
        // other feed type decodes the paw bitmap, even ad, divider and header items whose builders
        // take no icon.
        if (item.getNewsFeedType() == NewsFeedItem.NewsFeedType.ALERT)
        {
            icon = getAlertIcon(alert);
        } else
        {
            icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.paws_orange_pink);
        }

        if (newsType == NewsFeedItem.NewsFeedType.AD)
        {
            // The same banner view is returned for every AD position; invalidate asks it to redraw
            // before it is handed to the list.
            view = addBannerAd_MoPub();
            view.invalidate();
        } else if (newsType == NewsFeedItem.NewsFeedType.DIVIDER)
        {
            view = addDividerRow();
        } else if (newsType == NewsFeedItem.NewsFeedType.CREATE_MESSAGE)
        {
            view = mMessengerAlertRow;
        } else if (newsType == NewsFeedItem.NewsFeedType.HEADER)
        {
            view = addChildHeaderRow(userId, item);
        } else if (newsType == NewsFeedItem.NewsFeedType.SUBSCRIPTION_MESSAGE)
        {
            view = addSubscriptionAlertRow(message);
        } else
        {
            // Every feed type not handled above is treated as an alert here, so such an item must
            // carry a non-null alert whose type is set.
            if (alert.type == UserAlert.AlertType.GENERIC)
            {
                view = addGenericAlertRow(alert);
            } else if (alert.type == UserAlert.AlertType.DRIVING                    ||
                       alert.type == UserAlert.AlertType.FACEBOOK_RESTRICTED_WORDS  ||
                       alert.type == UserAlert.AlertType.INSTAGRAM_RESTRICTED_WORDS ||
                      (alert.type == UserAlert.AlertType.TWITTER
                        && alert.message.equals("Restricted Word"))
                                                                                    ||
                       alert.type == UserAlert.AlertType.RESTRICTED_PLACE           ||
                       alert.type == UserAlert.AlertType.HELP
                                                                                    )
            {
                // Warning-style rows. TWITTER alerts are split by their text. Only message
                // "Restricted Word" comes here; "Followed By" and "Follows" go to the social
                // friend row, and a description containing "is no longer connected" goes to the
                // config row.
                view = addTextWidgetAlertRow(alert.description, alert.timeAgo, icon, alert.checkInType);
            } else if (alert.type == UserAlert.AlertType.CHECK_IN                     ||
                       alert.type == UserAlert.AlertType.GUARDIAN_CHECK_IN)
            {
                // Check-in rows take the whole alert, because they need the address lines, photo
                // URL, check-in mood and custom message, not only the text fields.
                view = addCheckInRow(alert, icon);
            } else if (alert.type == UserAlert.AlertType.SAFE_PLACE                   ||
                       alert.type == UserAlert.AlertType.FACEBOOK_PHOTO_TAG           ||
                       alert.type == UserAlert.AlertType.FACEBOOK_POST_TAG            ||
                       alert.type == UserAlert.AlertType.FACEBOOK_TAGS                ||
                       alert.type == UserAlert.AlertType.TEAMSNAP_GAMES               ||
                       alert.type == UserAlert.AlertType.PICKUP                       ||
                       alert.type == UserAlert.AlertType.DROPOFF)
            {
                 // Plain informational rows showing the chosen icon, the description and the
                 // time-ago text.
                 view = addTextWidgetRow(alert.description, alert.timeAgo, icon, alert.checkInType);
            } else if (alert.type == UserAlert.AlertType.FACEBOOK_FRIENDS             ||
                       alert.type == UserAlert.AlertType.INSTAGRAM_FOLLOWED_BY        ||
                       alert.type == UserAlert.AlertType.INSTAGRAM_FOLLOWS            ||
                       alert.type == UserAlert.AlertType.TUMBLR_FOLLOWING             ||
                       alert.type == UserAlert.AlertType.TUMBLR_LIKED_POSTS           ||
                      (alert.type == UserAlert.AlertType.TWITTER
                        && alert.message.equals("Followed By"))                       ||
                      (alert.type == UserAlert.AlertType.TWITTER
                        && alert.message.equals("Follows")))
            {
                // Rows that open the friends and followers screen with the alert's friend list
                // when tapped.
                view = addSocialFriendRow(alert, icon);
            }
            else if (alert.type == UserAlert.AlertType.MARKETING)
            {
                // MARKETING alerts use the global alert row, which can show a thumbnail and open
                // an external link.
                view = addGlobalAlertRow(alert);
            } else if (alert.type == UserAlert.AlertType.DEFAULT_NO_CUB_LOCATIONS     ||
                       alert.type == UserAlert.AlertType.DEFAULT_NO_SAFE_PLACES       ||
                       alert.type == UserAlert.AlertType.DEFAULT_NO_SOCIAL            ||
                       alert.type == UserAlert.AlertType.DEFAULT_REGISTRATION)
            {
                // Built-in setup prompts. Most of their text comes from string resources keyed by
                // type, and the click leads the user to the matching setup step for that child.
                view = addNewsFromMamaBearRow(alert.userId, alert.type, alert.description, icon);
            } else if (alert.type == UserAlert.AlertType.FACEBOOK_TOKEN_EXPIRE        ||
                       alert.type == UserAlert.AlertType.INSTAGRAM_TOKEN_EXPIRE       ||
                       alert.type == UserAlert.AlertType.TEAMSNAP_TOKEN_EXPIRE        ||
                      (alert.type == UserAlert.AlertType.TWITTER
                        && alert.description.contains("is no longer connected")))
            {
                // Disconnected-account rows. The TWITTER case is recognised only by its
                // description text, because TWITTER alerts also feed the warning and friend rows
                // above.
                view = addConfigRow(alert);
            } else if (alert.type == UserAlert.AlertType.INSTAGRAM_LIKED_MEDIA)
            {
                // Needs at least one entry in alert.likedPhotos, since the builder reads the first
                // photo without checking.
                view = addSocialLikesRow(alert, icon);
            } else if (alert.type == UserAlert.AlertType.INSTAGRAM_UPLOAD)
            {
                // Passes the high resolution URL; the builder has Picasso scale it down to 300 by
                // 300 before display.
                view = addSocialPhotoRow(alert.description, alert.timeAgo, alert.caption, icon, alert.photoHighResolutionURL);
            } else
            {
                view = addDividerRow();

                // Unknown alert type: show an empty divider and report the alert.
                try {
                    // Throwing and catching here yields a real exception with a stack trace, so
                    // Logger.e and Crashlytics.logException record where the unhandled alert was
                    // met. The Logger.c lines add the alert's type, description and message to the
                    // same report.
                    throw new Exception("Unhandled alert");
                }
                catch (Exception e)
                {
                    Logger.e(e.getMessage(), e);
                    Logger.c("Unhandled alert");
                    Logger.c("alertType = " + alert.type);
                    Logger.c("description = " + alert.description);
                    Logger.c("message = " + alert.message);
                    Crashlytics.logException(e);
                }
            }
        }

        // May be null when a builder fails to inflate its layout, because each builder returns
        // null after logging the failure.
        return view;
    }

    /**
     * Builds the per-child header. It holds a rounded picture, an orange-tinted gear that opens
     * that child's profile settings, and an icon for each feature the child uses.
     */
    private View addChildHeaderRow(final int userId, NewsFeedItem item)
    {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the layout root's own layout_ attributes are ignored,
        // and the list gives the row default layout parameters when it attaches it.
        View row = li.inflate(R.layout.news_feed_cub_header, null);

        // Each builder logs a failed inflate twice, through Logger.e and Logger.c, and returns
        // null to getView.
        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the Child Header item");
            Logger.c("Received NULL attempting to inflate the Child Header item");
            return null;
        }


        if (mUserImage == null) {
            mUserImage = mMamaBearUtil.getCubImage(userId);
        }

        ImageView image = (ImageView) row.findViewById(R.id.child_icon);
        image.setImageBitmap(ImageUtil.getRoundedCornerBitmap(mUserImage));

        Resources resources = mContext.getResources();
        // The gear drawable is taken as a bitmap and recoloured with the orange colour resource
        // before it is shown.
        Bitmap bitmap = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.settings_gear)).getBitmap();
        bitmap = ImageUtil.changeBitmapColor(bitmap, resources.getColor(R.color.mamabear_orange));
        ImageView settingsIcon = (ImageView) row.findViewById(R.id.settings_icon);
        settingsIcon.setImageBitmap(bitmap);
        // userId is final so the listener can capture it. The phone number and name are looked up
        // when the gear is tapped, not when the row is built.
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(mContext, SettingsCubProfile.class);
                i.putExtra("selectedCubUserId", userId);
                i.putExtra("selectedCubPhoneNumber", mMamaBearUtil.getCubPhone(userId));
                i.putExtra("selectedCubName", mMamaBearUtil.getCubName(userId));
                i.putExtra("isFromThanksYou", false);
                mContext.startActivity(i);
            }
        });

        // Feature icons are set only when the child uses that feature; otherwise the layout's own
        // image stays. Tumblr differs: it always gets either the coloured or the gray icon,
        // rounded first.
        if (item.getIsUsingTwitter()) {
            ImageView socialMediaIcon = (ImageView) row.findViewById(R.id.ivTwitter);
            socialMediaIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.twitter_icon_round));
        }

        if (item.getIsUsingFacebook()) {
            ImageView socialMediaIcon = (ImageView) row.findViewById(R.id.ivFacebook);
            socialMediaIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.facebook_icon_round));
        }

        if (item.getIsUsingInstagram()) {
            ImageView socialMediaIcon = (ImageView) row.findViewById(R.id.ivInstagram);
            socialMediaIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.instagram_icon_round));
        }

        if (item.getIsUsingTumblr()) {
            Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tumblr_icon);
            ImageView socialMediaIcon = (ImageView) row.findViewById(R.id.ivTumblr);
            socialMediaIcon.setImageBitmap(ImageUtil.getRoundedCornerBitmap(b));
        } else {
            Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tumblr_icon_gray);
            ImageView socialMediaIcon = (ImageView) row.findViewById(R.id.ivTumblr);
            socialMediaIcon.setImageBitmap(ImageUtil.getRoundedCornerBitmap(b));
        }

        if (item.getIsUsingSafePlaces()) {
            ImageView socialMediaIcon = (ImageView) row.findViewById(R.id.ivSafePlaces);
            socialMediaIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.location_icon_orange));
        }

        if (item.getIsUsingDrivingAlerts()) {
            ImageView socialMediaIcon = (ImageView) row.findViewById(R.id.ivDriving);
            socialMediaIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.driving_icon_pink));
        }

        return row;

    }

    /**
     * Builds a spacer row with no data. It is also the fallback row for unknown alert types.
     */
    private View addDividerRow()
    {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_spacer, null);

        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the Divider item");
            Logger.c("Received NULL attempting to inflate the Divider item");
            return null;
        }

        return row;
    }

    /**
     * Returns the shared banner row, inflating it and requesting an ad on first use. It returns
     * null if the layout cannot be inflated, or if the MoPubView cannot be found on that first
     * call.
     */
    private View addBannerAd_MoPub() {

        View row = null;

        // The banner is inflated and loaded only once, then reused.
        if (mAdView == null) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAdView = li.inflate(R.layout.news_feed_ad_banner, null);

            // On this failure mAdView stays null, so the next AD row tries the inflation again.
            if (mAdView == null) {
                Logger.e("Received NULL attempting to inflate the Ad Banner item");
                Logger.c("Received NULL attempting to inflate the Ad Banner item");
                return row;
            }

            MoPubView moPubView = (MoPubView) mAdView.findViewById(R.id.adview);

            // If the MoPubView is missing, mAdView is already set. Later calls then return the
            // inflated row without retrying the ad setup.
            if (moPubView == null) {
                Logger.e("Received NULL attempting to find the adview");
                Logger.c("Received NULL attempting to find the adview");
                return row;
            }

            // The ad unit id comes from a string resource and is set before loadAd starts the
            // request.
            moPubView.setAdUnitId(mContext.getString(R.string.mopub_ad_unit_id));
            moPubView.loadAd();
            moPubView.setBannerAdListener(this);
        }

        return mAdView;
    }

    /**
     * Fills a basic text row with the given icon, description and time-ago text.
     */
    private View addTextWidgetRow(String description, String timeAgo, Bitmap icon, UserAlert.CheckIn checkInType) {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_text_widget, null);

        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the Text Widget item");
            Logger.c("Received NULL attempting to inflate the Text Widget item");
            return null;
        }

        ImageView image = (ImageView) row.findViewById(R.id.ivAlertUserIcon);
        TextView tvDescription = (TextView) row.findViewById(R.id.tvAlertDescription);
        TextView tvTime = (TextView) row.findViewById(R.id.tvAlertTime);

        tvTime.setText(timeAgo);
        image.setImageBitmap(icon);
        tvDescription.setText(description);

        return row;
    }

    /**
     * Fills the same three fields as addTextWidgetRow, but inflates the alert layout, which
     * carries an alert indicator view.
     */
    private View addTextWidgetAlertRow(String description, String timeAgo, Bitmap icon, UserAlert.CheckIn checkInType) {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_text_widget_alert, null);

        if (row == null) {
            Logger.e("Received NULL attempting to inflate the Text Widget item");
            Logger.c("Received NULL attempting to inflate the Text Widget item");
            return null;
        }

        ImageView image = (ImageView) row.findViewById(R.id.ivAlertUserIcon);
        TextView tvDescription = (TextView) row.findViewById(R.id.tvAlertDescription);
        TextView tvTime = (TextView) row.findViewById(R.id.tvAlertTime);
        TextView tvAlert = (TextView) row.findViewById(R.id.tvAlertIndicator);

        tvTime.setText(timeAgo);
        image.setImageBitmap(icon);
        tvDescription.setText(description);

        return row;
    }

    /**
     * Builds a check-in card. It shows address lines, time, alert icon, mood emoji, an optional
     * photo over a blurred copy or an emoji background, and a message line.
     */
    private View addCheckInRow(UserAlert alert, Bitmap icon)
    {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_check_in, null);

        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the Text Widget item");
            Logger.c("Received NULL attempting to inflate the Text Widget item");
            return null;
        } else
        {
            ImageView alertIcon = (ImageView) row.findViewById(R.id.ivAlertIcon);
            ImageView checkInIcon = (ImageView) row.findViewById(R.id.ivCheckInIcon);
            TextView time = (TextView) row.findViewById(R.id.tvAlertTime);
            TextView addressLine1 = (TextView) row.findViewById(R.id.tvAddressLine1);
            TextView addressLine2 = (TextView) row.findViewById(R.id.tvAddressLine2);
            TextView addressLine3 = (TextView) row.findViewById(R.id.tvAddressLine3);
            TextView message = (TextView) row.findViewById(R.id.tvCheckInMessage);
            ImageView photo = (ImageView) row.findViewById(R.id.ivCheckInPhoto);
            ImageView backgroundEmoji = (ImageView) row.findViewById(R.id.backgroundEmoji);
            ImageView backgroundPhoto = (ImageView) row.findViewById(R.id.backgroundPhoto);

            addressLine1.setText(alert.addressLine1);
            addressLine2.setText(alert.addressLine2);
            addressLine3.setText(alert.addressLine3);

            // Empty second or third address lines are removed with GONE so the card closes up.
            // addressLine2 and addressLine3 must be non-null, or isEmpty throws.
            if (alert.addressLine2.isEmpty())
            {
                addressLine2.setVisibility(View.GONE);
            }

            if (alert.addressLine3.isEmpty())
            {
                addressLine3.setVisibility(View.GONE);
            }

            time.setText(alert.timeAgo);
            alertIcon.setImageBitmap(icon);

            // getCheckInBitmap returns null for moods outside its switch. For example, BORED falls
            // to the default case, so the mood icon is hidden with GONE.
            Bitmap checkInImage = getCheckInBitmap(alert.checkInType);
            if (checkInImage == null)
            {
                checkInIcon.setVisibility(View.GONE);
            } else
            {
                checkInIcon.setImageBitmap(checkInImage);
            }

            // With a photo, show it over a transformed copy of itself; otherwise show the emoji background.
            String checkInUrl = alert.scaledUrl;
            // Both a null and an empty scaledUrl count as no photo, which selects the emoji
            // background branch.
            if (checkInUrl != null && !checkInUrl.isEmpty())
            {
                backgroundEmoji.setVisibility(View.GONE);
                Picasso.with(mContext).load(checkInUrl).into(photo);
                Picasso.with(mContext).load(checkInUrl).transform(new BitmapTransform()).into(backgroundPhoto);
            } else
            {
                photo.setVisibility(View.GONE);
                backgroundPhoto.setVisibility(View.GONE);
                // The emoji background resource id is chosen by MamaBearUtil from the check-in
                // mood.
                Bitmap backgroundImage = BitmapFactory.decodeResource(mContext.getResources(), mMamaBearUtil.getBackgroundImage(alert.checkInType));
                backgroundEmoji.setImageBitmap(backgroundImage);
            }

            // A non-empty custom message is wrapped in double quotes, so hi is shown as "hi";
            // otherwise the default check-in string is used.
            if (alert.customMsg != null && !alert.customMsg.isEmpty())
            {
                String customMsg = "\"" + alert.customMsg + "\"";
                message.setText(customMsg);
            } else
            {
                // The placeholder here is NAME. The strings filled by formatHtmlMessageString use
                // CHILDNAME instead, and replacing NAME inside those would leave "CHILD" before
                // the name. The poster may be a parent, so the name comes from getUserName.
                message.setText(mContext.getString(R.string.check_in_alert_default_string).replace("NAME", mMamaBearUtil.getUserName(alert.userId)));
            }

        }

        return row;
    }

    /**
     * Builds a friend or follower row; tapping it opens FriendsAndFollowers with the alert's data.
     */
    private View addSocialFriendRow(final UserAlert alert, Bitmap icon)
    {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_social_friend, null);

        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the Social Friend item");
            Logger.c("Received NULL attempting to inflate the Social Friend item");
            return null;
        }

        ImageView image = (ImageView) row.findViewById(R.id.ivAlertUserIcon);
        TextView tvDescription = (TextView) row.findViewById(R.id.tvAlertDescription);
        TextView tvTime = (TextView) row.findViewById(R.id.tvAlertTime);

        image.setImageBitmap(icon);
        tvDescription.setText(alert.description);
        tvTime.setText(alert.timeAgo);

        // Tumblr liked-post alerts reuse this layout but replace the tap hint with the liked-photo
        // text.
        if (alert.type == UserAlert.AlertType.TUMBLR_LIKED_POSTS)
        {
            TextView tapTextView = (TextView) row.findViewById(R.id.tapTextView);
            tapTextView.setText(R.string.liked_photo_tap_for_more);
        }

        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                Logger.d("Button pressed to view Friends and Followers");
                EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "View Friends and Followers (News Feed)", 1L);
                FlurryAgent.logEvent("News Feed - View Friends and Followers");

                Intent i = new Intent(mContext, FriendsAndFollowers.class);
                // The friend list is wrapped in SocialFriends before it goes into the intent. The
                // alert type travels as its getValue number, and the message and user id travel as
                // plain extras.
                SocialFriends sf = new SocialFriends(alert.socialFriends);
                i.putExtra("SocialFriendsWrapper", sf);
                i.putExtra("AlertType", alert.type.getValue());
                i.putExtra("AlertMessage", alert.message);
                i.putExtra("UserId", alert.userId);
                // A missing target activity is only logged, so the tap then does nothing visible.
                try {
                    mContext.startActivity(i);
                } catch (ActivityNotFoundException ex)
                {
                    Logger.e(ex.getMessage(), ex);
                }
            }
        });

        return row;
    }

    /**
     * Builds an uploaded-photo row with description, time, caption and a remote photo loaded
     * asynchronously.
     */
    private View addSocialPhotoRow(String description, String timeAgo, String caption, Bitmap icon, String photoHighResolutionURL)
    {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_social_photo, null);

        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the Social Photo item");
            Logger.c("Received NULL attempting to inflate the Social Photo item");
            return null;
        }

        ImageView ivAlertUserIcon = (ImageView) row.findViewById(R.id.ivAlertUserIcon);
        TextView tvDescription = (TextView) row.findViewById(R.id.tvAlertDescription);
        TextView tvTime = (TextView) row.findViewById(R.id.tvAlertTime);
        TextView tvPhotoCaption = (TextView) row.findViewById(R.id.tvPhotoCaption);
        ImageView ivSocialPhoto = (ImageView) row.findViewById(R.id.ivSocialPhoto);

        tvDescription.setText(description);
        tvTime.setText(timeAgo);
        tvPhotoCaption.setText(caption);
        ivAlertUserIcon.setImageBitmap(icon);

        // removed_photo shows while the image loads. The photo is scaled to 300 by 300 pixels and
        // center-cropped, so non-square photos lose their edges.
        Picasso.with(mContext).load(photoHighResolutionURL)
                .placeholder(R.drawable.removed_photo)
                .resize(300, 300)
                .centerCrop()
                .into(ivSocialPhoto);

        return row;
    }

    /**
     * Builds a liked-photos row with up to three thumbnails; tapping it opens a pager over the
     * full liked photo list.
     */
    private View addSocialLikesRow(final UserAlert alert, Bitmap icon)
    {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_social_photo_likes, null);

        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the Social Photo Likes item");
            Logger.c("Received NULL attempting to inflate the Social Photo Likes item");
            return null;
        }

        ImageView ivAlertUserIcon = (ImageView) row.findViewById(R.id.ivAlertUserIcon);
        ivAlertUserIcon.setImageBitmap(icon);

        TextView tvDescription = (TextView) row.findViewById(R.id.tvDescription);
        // Two spaces separate the alert's description from the addendum string.
        String description = alert.description + "  " + mContext.getString(R.string.liked_photo_alert_description_addendum);
        tvDescription.setText(description);

        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                Logger.d("Button pressed to view Liked Photos");
                EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "View Liked Photos (News Feed)", 1L);
                FlurryAgent.logEvent("News Feed - View Liked Photos");

                // The whole likedPhotos list goes to the pager, with the poster's user name as its
                // header text.
                Intent i = new Intent(mContext, ScreenSlidePagerActivity.class);
                i.putExtra("likedPhotos", alert.likedPhotos);
                String photoHeader = mMamaBearUtil.getUserName(alert.userId);
                i.putExtra("childName", photoHeader);
                try {
                    mContext.startActivity(i);
                } catch (ActivityNotFoundException ex)
                {
                    Logger.e(ex.getMessage(), ex);
                }
            }
        });

        ImageView photo1 = (ImageView) row.findViewById(R.id.ivPhoto1);
        ImageView photo2 = (ImageView) row.findViewById(R.id.ivPhoto2);
        ImageView photo3 = (ImageView) row.findViewById(R.id.ivPhoto3);

        // likedPhotos must hold at least one entry, or get(0) throws. With one photo, slot two
        // shows the Instagram logo and slot three keeps the layout's image. With two, only slot
        // three keeps it. With three or more, all slots show photos and the rest are seen only in
        // the pager. fit() waits until each ImageView is measured.
        Picasso.with(mContext).load(alert.likedPhotos.get(0).fullResolutionUrl)
                .placeholder(R.drawable.removed_photo)
                .fit()
                .centerCrop()
                .into(photo1);

        if (alert.likedPhotos.size() >= 2)
        {
            Picasso.with(mContext).load(alert.likedPhotos.get(1).fullResolutionUrl)
                    .placeholder(R.drawable.removed_photo)
                    .fit()
                    .centerCrop()
                    .into(photo2);
        } else
        {
            Picasso.with(mContext).load(R.drawable.instagram_logo).into(photo2);
        }

        if (alert.likedPhotos.size() >= 3)
        {
            Picasso.with(mContext).load(alert.likedPhotos.get(2).fullResolutionUrl)
                    .placeholder(R.drawable.removed_photo)
                    .fit()
                    .centerCrop()
                    .into(photo3);
        }


        return row;
    }


    /**
     * Builds a reconnect prompt for an expired Facebook, Instagram or TeamSnap link, or for a
     * disconnected Twitter account.
     */
    private View addConfigRow(final UserAlert alert)
    {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_config, null);

        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the Config item");
            Logger.c("Received NULL attempting to inflate the Config item");
            return null;
        }

        ImageView image = (ImageView) row.findViewById(R.id.ivAlertUserIcon);
        // Any type other than the three token-expiry types is treated as Twitter, which matches
        // the TWITTER description check that routes alerts here from getView.
        if (alert.type == UserAlert.AlertType.FACEBOOK_TOKEN_EXPIRE) {
            image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.facebook_icon_round));
        } else if (alert.type == UserAlert.AlertType.INSTAGRAM_TOKEN_EXPIRE) {
            image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.instagram_icon_round));
        }
        else if (alert.type == UserAlert.AlertType.TEAMSNAP_TOKEN_EXPIRE) {
            image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.teamsnap_icon));
        } else
        {
            image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.twitter_icon_round));
        }

        TextView message = (TextView) row.findViewById(R.id.tvMessage);

        String alertDescription;
        if (alert.type == UserAlert.AlertType.FACEBOOK_TOKEN_EXPIRE) {
            alertDescription = mContext.getString(R.string.facebook_disconnected);
        } else if (alert.type == UserAlert.AlertType.INSTAGRAM_TOKEN_EXPIRE) {
            alertDescription = mContext.getString(R.string.instagram_disconnected);
        }
        else if (alert.type == UserAlert.AlertType.TEAMSNAP_TOKEN_EXPIRE) {
            alertDescription = mContext.getString(R.string.teamsnap_disconnected);
        } else {
            alertDescription = mContext.getString(R.string.twitter_disconnected);
        }

        // Every NAME in the resource text is replaced with the child's name; a template such as
        // "NAME is disconnected" with the name Sam gives "Sam is disconnected".
        alertDescription = alertDescription.replace("NAME", mMamaBearUtil.getCubName(alert.userId));

        message.setText(alertDescription);

        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.d("Button pressed for Disconnected Social");
                EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Setup Social Settings (News Feed)", 1L);
                FlurryAgent.logEvent("News Feed - View Social Settings");

                Intent i = new Intent();
                // TeamSnap opens its own screen with no extras. The other services open the social
                // media settings for this child, with id, name and phone looked up at tap time.
                if (alert.type == UserAlert.AlertType.TEAMSNAP_TOKEN_EXPIRE)
                {
                    i.setClass(mContext, TeamsnapView.class);
                } else
                {
                    i.setClass(mContext, SettingsSocialMediaAlerts.class);
                    i.putExtra("selectedCubUserId", alert.userId);
                    i.putExtra("selectedCubName", mMamaBearUtil.getCubName(alert.userId));
                    i.putExtra("selectedCubPhoneNumber", mMamaBearUtil.getCubPhone(alert.userId));
                }

                try {
                    mContext.startActivity(i);
                } catch (ActivityNotFoundException ex)
                {
                    // Unlike most rows, a missing activity here is also sent to Crashlytics, not
                    // only logged.
                    Crashlytics.logException(ex);
                    Logger.e(ex.getMessage(), ex);
                }
            }
        });

        return row;
    }

    /**
     * Builds a setup prompt row. Most headers and messages come from string resources keyed by
     * type, and the click leads to the matching setup step.
     */
    private View addNewsFromMamaBearRow(final int user_id, final UserAlert.AlertType type, final String message, Bitmap icon)
    {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_news_from_mamabear, null);

        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the News item");
            Logger.c("Received NULL attempting to inflate the News item");
            return null;
        }
        String name = mMamaBearUtil.getCubName(user_id);

        ImageView image = (ImageView) row.findViewById(R.id.ivAlertUserIcon);
        TextView tvMessage = (TextView) row.findViewById(R.id.tvNewsMessage);
        TextView tvHeader = (TextView) row.findViewById(R.id.tvNewsDescription);
        RelativeLayout rlArrow = (RelativeLayout) row.findViewById(R.id.rlRedirectArrow);

        // The passed message is shown first and stays only for types without an override below.
        // DEFAULT_NO_CUB_LOCATIONS is one such type; it also keeps the paw icon and the layout's
        // own header text.
        tvMessage.setText(message);

        image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.paws_orange_pink));
        if (type == UserAlert.AlertType.MARKETING)
        {
            rlArrow.setVisibility(View.GONE);
        } else
        {
            rlArrow.setVisibility(View.VISIBLE);
        }

        // The no-safe-places and no-social prompts swap in the alert icon, while the registration
        // prompt keeps the paw image set above.
        if (type == UserAlert.AlertType.DEFAULT_NO_SAFE_PLACES) {
            tvHeader.setText(mContext.getString(R.string.default_no_safe_places_header));
            tvHeader.setTextColor(mContext.getResources().getColor(R.color.pink));
            // formatHtmlMessageString fills CHILDNAME with the child's name and renders the HTML
            // before it reaches the TextView.
            tvMessage.setText(formatHtmlMessageString(R.string.default_no_safe_places_message, name));
            image.setImageBitmap(icon);
        } else if (type == UserAlert.AlertType.DEFAULT_NO_SOCIAL) {
            tvHeader.setText(mContext.getString(R.string.default_no_social_header));
            tvHeader.setTextColor(mContext.getResources().getColor(R.color.pink));
            tvMessage.setText(formatHtmlMessageString(R.string.default_no_social_message, name));
            image.setImageBitmap(icon);
        } else if (type == UserAlert.AlertType.DEFAULT_REGISTRATION) {
            tvHeader.setText(mContext.getString(R.string.default_registration_header));
            tvHeader.setTextColor(mContext.getResources().getColor(R.color.pink));
            tvMessage.setText(formatHtmlMessageString(R.string.default_registration_message, name));
        }

        row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens an SMS composer addressed to the child's phone with the install text
                    // filled in. The MMS/SMS MIME type selects a messaging app, and
                    // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an
                    // activity.
                    if (type == UserAlert.AlertType.DEFAULT_NO_CUB_LOCATIONS)
                    {
                        Logger.d("Button pressed for No Cub Locations");
                        FlurryAgent.logEvent("News Feed - Send Cub Install Text");
                        String phone = mMamaBearUtil.getCubPhone(user_id);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("sms_body", mContext.getString(R.string.install_mamabear_text));
                        i.putExtra("address", phone);
                        i.setType("vnd.android-dir/mms-sms");
                        try {
                            mContext.startActivity(i);
                        } catch (ActivityNotFoundException ex)
                        {
                            Logger.e(ex.getMessage(), ex);
                        }
                    } else if (type == UserAlert.AlertType.DEFAULT_NO_SAFE_PLACES)
                    {
                        Logger.d("Button pressed for No Safe Places");
                        EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Add Safe Places (News Feed)", 1L);
                        FlurryAgent.logEvent("News Feed - View Add Safe Places");

                        // The safe-place and social setup screens receive the child's id, name and
                        // phone, the same extras as the header gear sends.
                        Intent i = new Intent(mContext, SettingsLocationAlerts.class);
                        i.putExtra("selectedCubUserId", user_id);
                        i.putExtra("selectedCubName", mMamaBearUtil.getCubName(user_id));
                        i.putExtra("selectedCubPhoneNumber", mMamaBearUtil.getCubPhone(user_id));
                        mContext.startActivity(i);
                    } else if (type == UserAlert.AlertType.DEFAULT_NO_SOCIAL) {
                        Logger.d("Button pressed for No Social");
                        EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Setup Social Settings (News Feed)", 1L);
                        FlurryAgent.logEvent("News Feed - View Social Settings");

                        Intent i = new Intent(mContext, SettingsSocialMediaAlerts.class);
                        i.putExtra("selectedCubUserId", user_id);
                        i.putExtra("selectedCubName", mMamaBearUtil.getCubName(user_id));
                        i.putExtra("selectedCubPhoneNumber", mMamaBearUtil.getCubPhone(user_id));
                        mContext.startActivity(i);
                    } else if (type == UserAlert.AlertType.DEFAULT_REGISTRATION) {
                        Logger.d("Button pressed for No Cubs Registered");
                        EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Add Child Button (News Feed)", 1L);
                        FlurryAgent.logEvent("News Feed - Add Child");

                        // Registration opens the add-child screen with no extras.
                        Intent i = new Intent(mContext, SettingsAddChild.class);
                        mContext.startActivity(i);
                    }
                }
            });

        return row;
    }

    /**
     * Builds a marketing row with an optional thumbnail and an optional external link.
     */
    private View addGlobalAlertRow(final UserAlert alert)
    {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_global_alert, null);

        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the News item");
            Logger.c("Received NULL attempting to inflate the News item");
            return null;
        }

        TextView description = (TextView) row.findViewById(R.id.tvAlertDescription);
        description.setText(alert.description);

        ImageView image = (ImageView) row.findViewById(R.id.ivScreenshot);
        // redirectImageThumbnailURL must be non-null; an empty URL hides the image with GONE.
        if (alert.redirectImageThumbnailURL.isEmpty())
        {
            image.setVisibility(View.GONE);
        } else
        {
            Picasso.with(mContext).load(alert.redirectImageThumbnailURL).into(image);
        }

        TextView clickForMore = (TextView) row.findViewById(R.id.tvPhotoCaption);
        // A link that is empty after trimming hides the caption with INVISIBLE, which keeps its
        // space, and leaves the row without a click listener.
        if (alert.redirectExternalLink.trim().isEmpty())
        {
            clickForMore.setVisibility(View.INVISIBLE);
        } else
        {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("News item pressed for a Global Aert - " + alert.redirectExternalLink);
                    FlurryAgent.logEvent("Marketing - " + alert.redirectExternalLink);

                    try {
                        // The raw link is parsed into a URI and opened with ACTION_VIEW so the
                        // system picks a handler. If no handler exists, the tap is only logged.
                        Intent i = new Intent("android.intent.action.VIEW", Uri.parse(alert.redirectExternalLink));
                        mContext.startActivity(i);
                    } catch (ActivityNotFoundException ex)
                    {
                        Logger.e(ex.getMessage(), ex);
                    }
                }
            });
        }

        return row;
    }

    /**
     * Builds the simplest alert row, showing only the alert's description.
     */
    private View addGenericAlertRow(UserAlert alert)
    {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_generic_alert, null);

        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the News item");
            Logger.c("Received NULL attempting to inflate the News item");
            return null;
        }

        TextView description = (TextView) row.findViewById(R.id.tvAlertDescription);
        description.setText(alert.description);

        return row;
    }

    /**
     * Reuses the news layout as a subscription banner. The message view is hidden, the header
     * holds the given description, and the arrow stays visible.
     */
    private View addSubscriptionAlertRow(String description)
    {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.news_feed_news_from_mamabear, null);

        if (row == null)
        {
            Logger.e("Received NULL attempting to inflate the News item");
            Logger.c("Received NULL attempting to inflate the News item");
            return null;
        }

        ImageView ivImage = (ImageView) row.findViewById(R.id.ivAlertUserIcon);
        TextView tvMessage = (TextView) row.findViewById(R.id.tvNewsMessage);
        TextView tvHeader = (TextView) row.findViewById(R.id.tvNewsDescription);
        RelativeLayout rlArrow = (RelativeLayout) row.findViewById(R.id.rlRedirectArrow);

        tvMessage.setVisibility(View.GONE);
        tvHeader.setText(description);

        ivImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.paws_orange_pink));
        rlArrow.setVisibility(View.VISIBLE);

        // Tapping opens the subscription screen with no extras.
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.d("Button pressed for No Safe Places");
                EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "View Subscription Options (News Feed)", 1L);
                FlurryAgent.logEvent("News Feed - View Subscription Options");

                Intent i = new Intent(mContext, SubscriptionView.class);
                mContext.startActivity(i);
            }
        });

        return row;
    }


    /**
     * Chooses the row icon for an alert. Example: in family view, a DRIVING alert from user 7 uses
     * user 7's rounded picture, taken from mUserAlertIcons or fetched and stored there. Outside
     * family view, the same alert gets the pink driving icon.
     */
    private Bitmap getAlertIcon(UserAlert alert)
    {
        Bitmap icon;

        // Family view and check-ins show the user's own picture (cached per user); everything else a type icon.
        if ((mIsFamilyView || alert.type == UserAlert.AlertType.CHECK_IN) &&
                alert.type != UserAlert.AlertType.TEAMSNAP_GAMES &&
                alert.type != UserAlert.AlertType.TEAMSNAP_TOKEN_EXPIRE)
        {
            // TeamSnap alerts are kept out of this branch, so they show the TeamSnap icon even in
            // family view. Only this branch caches; the type icons below are decoded from
            // resources on every call.
            if (mUserAlertIcons.containsKey(alert.userId)) {
                icon = mUserAlertIcons.get(alert.userId);
            } else {
                icon = ImageUtil.getRoundedCornerBitmap(mMamaBearUtil.getUserImage(alert.userId));
                mUserAlertIcons.put(alert.userId, icon);
            }
        } else {
            // Types with no case, such as GUARDIAN_CHECK_IN outside family view, fall to the
            // default and show the child's rounded picture without caching.
            switch (alert.type) {
                case DRIVING:
                    icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.driving_icon_pink);
                    break;
                case SAFE_PLACE:
                case RESTRICTED_PLACE:
                case HELP:
                    icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.location_icon_orange);
                    break;
                case FACEBOOK_POST_TAG:
                case FACEBOOK_PHOTO_TAG:
                case FACEBOOK_RESTRICTED_WORDS:
                case FACEBOOK_TOKEN_EXPIRE:
                case FACEBOOK_FRIENDS:
                case FACEBOOK_TAGS:
                case DEFAULT_NO_SOCIAL:
                    icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.facebook_icon_round);
                    break;
                case TWITTER:
                    icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.twitter_icon_round);
                    break;
                case INSTAGRAM_FOLLOWS:
                case INSTAGRAM_FOLLOWED_BY:
                case INSTAGRAM_RESTRICTED_WORDS:
                case INSTAGRAM_TOKEN_EXPIRE:
                case INSTAGRAM_UPLOAD:
                    icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.instagram_icon_round);
                    break;
                case TUMBLR_TOKEN_EXPIRE:
                case TUMBLR_LIKED_POSTS:
                    // Tumblr is the only type icon rounded here, matching how the header row shows
                    // it.
                    Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tumblr_icon);
                    icon = ImageUtil.getRoundedCornerBitmap(bitmap);
                    break;
                case DROPOFF:
                case PICKUP:
                    icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.location_icon_orange);
                    break;
                case DEFAULT_NO_SAFE_PLACES:
                case DEFAULT_NO_CUB_LOCATIONS:
                    icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.location_icon_orange);
                    break;
                case TEAMSNAP_GAMES:
                case TEAMSNAP_TOKEN_EXPIRE:
                    icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.teamsnap_icon);
                    break;
                case MARKETING:
                    icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.paws_orange_pink);
                    break;
                case INSTAGRAM_LIKED_MEDIA:
                case DEFAULT_REGISTRATION:
                    icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.paws_orange_pink);
                    break;
                default:
                    icon = ImageUtil.getRoundedCornerBitmap(mMamaBearUtil.getCubImage(alert.userId));
            }
        }
        return icon;
    }

    /**
     * Maps the older set of check-in moods to emoji drawables; moods without a case get a fallback
     * image rather than null.
     */
    private Bitmap getOldStyleCheckInBitmap(UserAlert.CheckIn checkInType)
    {
        Bitmap image;

        // A null checkInType would throw here, because switching on a null enum raises
        // NullPointerException.
        switch (checkInType) {
            case ALL_GOOD:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.alert_emoji_all_good);
                break;
            case BORED:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.alert_emoji_bored);
                break;
            case EXCITED:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.alert_emoji_excited);
                break;
            case SO_MAD:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.alert_emoji_so_mad);
                break;
            case COULD_CRY:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.alert_emoji_could_cry);
                break;
            case OMG:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.alert_emoji_omg);
                break;
            case UH_OH:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.alert_emoji_uh_oh);
                break;
            case XOXO:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.alert_emoji_xoxo);
                break;
            case TIRED:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.alert_emoji_tired);
                break;
            default:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_1);
                break;
        }

        return image;
    }

    /**
     * Maps check-in moods to numbered emoji drawables. Moods without a case return null, which
     * addCheckInRow treats as no icon.
     */
    private Bitmap getCheckInBitmap(UserAlert.CheckIn checkInType)
    {
        Bitmap image;

        switch (checkInType)
        {
            case ALL_GOOD:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_8);
                break;
            case EXCITED:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_1);
                break;
            case XOXO:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_5);
                break;
            case TIRED:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_14);
                break;
            case COOL_GUY:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_2);
                break;
            case TEARS_OF_JOY:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_3);
                break;
            case LAUGHING_TONGUE_OUT:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_4);
                break;
            case WATERFALL_TEARS:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_6);
                break;
            case SAD_FACE:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_7);
                break;
            case SICK_GREEN:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_9);
                break;
            case I_COULD_CRY:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_10);
                break;
            case RED_DEVIL:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_11);
                break;
            case PURPLE_DEVIL:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_12);
                break;
            case BLUE:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_13);
                break;
            case BEAR:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_15);
                break;
            case PIG:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_16);
                break;
            case ALIEN:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_17);
                break;
            case POOP:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_18);
                break;
            case STAR:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_19);
                break;
            case THUNDER_CLOUD:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_20);
                break;
            case RAIN_CLOUD:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_21);
                break;
            case SUNNY:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_22);
                break;
            case RED_HEART:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_23);
                break;
            case PURPLE_HEART:
                image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.emo_inactive_24);
                break;
            default:
                image = null;
                break;
        }

        return image;
    }

    // Renders the HTML string with the child's name filled in, dropping its last two characters.
    private CharSequence formatHtmlMessageString(int stringId, String name)
    {
        String message = mContext.getString(stringId).replace("CHILDNAME", name);
        CharSequence strippedHtml = Html.fromHtml(message);
        // The rendered text must be at least two characters long, or subSequence throws; a
        // rendered length of 40 returns characters 0 to 37.
        CharSequence trimmedStrippedHtml = strippedHtml.subSequence(0, strippedHtml.length() - 2);
        return trimmedStrippedHtml;

    }


    /**
     * Destroys the banner if one was built. mAdView stays set, so a later AD row gets this same
     * view back without a new inflate or load.
     */
    public void destroyBannerAd()
    {
        if (mAdView != null) {
            MoPubView moPubView = (MoPubView) mAdView.findViewById(R.id.adview);
            if (moPubView != null) {
                moPubView.destroy();
            }
        }
    }

}
