/*
 * Activity that shows an optional header and message with a Not Now and a Subscribe button, taking
 * all texts from intent extras. onCreate fills or hides the views from those extras. onClick logs
 * the choice to two analytics services, then either just closes the screen or opens
 * SubscriptionView and closes.
 */
package com.mimevo.mamabear.view.mama.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.view.purchase.SubscriptionView;
import com.google.analytics.tracking.android.EasyTracker;

public class NotSubscribedDialog extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys that callers put on the launching intent; each extra is optional.
     */
    public static String INTENT_EXTRA_HEADER = "header";
    public static String INTENT_EXTRA_MESSAGE = "message";
    public static String INTENT_EXTRA_NOT_NOW_LABEL = "not_now_button_label";
    public static String INTENT_EXTRA_SUBSCRIBE_LABEL = "subscribe_button_label";

    TextView mHeader;
    TextView mBody;
    TextView mSubscribeButton;
    TextView mNotNowButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android requires window features to be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.not_subscribed_dialog);
        // Touches outside the window do not finish it, so the user has to answer with one of the
        // buttons.
        this.setFinishOnTouchOutside(false);

        mHeader = (TextView) findViewById(R.id.tvHeader);
        mBody = (TextView) findViewById(R.id.tvBody);
        mNotNowButton = (TextView) findViewById(R.id.tvNotNow);
        mSubscribeButton = (TextView) findViewById(R.id.tvSubscribe);

        mNotNowButton.setOnClickListener(this);
        mSubscribeButton.setOnClickListener(this);

        Intent intent = getIntent();
        String header = intent.getStringExtra(INTENT_EXTRA_HEADER);
        String message = intent.getStringExtra(INTENT_EXTRA_MESSAGE);
        String overrideNotNowLabel = intent.getStringExtra(INTENT_EXTRA_NOT_NOW_LABEL);
        String overrideSubscriptionLabel = intent.getStringExtra(INTENT_EXTRA_SUBSCRIBE_LABEL);

        // A missing header or message hides its view rather than leaving an empty gap.
        if (header != null) {
            mHeader.setText(header);
        } else {
            mHeader.setVisibility(View.GONE);
        }
        mHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        if (message != null) {
            mBody.setText(message);
        } else {
            mBody.setVisibility(View.GONE);
        }
        // Button labels keep the layout's text unless an override extra is given.
        if (overrideNotNowLabel != null)
            mNotNowButton.setText(overrideNotNowLabel);
        if (overrideSubscriptionLabel != null)
            mSubscribeButton.setText(overrideSubscriptionLabel);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvNotNow:
                EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
                        "Close Subscription Dialog", 1L);
                FlurryAgent.logEvent("Subscription Dialog - Not Now");
                finish();
                break;
            case R.id.tvSubscribe:
                EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
                        "Open Subscription Page", 1L);
                FlurryAgent.logEvent("Subscription Dialog - Subscribe");
                Intent intent = new Intent(this, SubscriptionView.class);
                startActivity(intent);
                // Finishing after startActivity removes this screen, so leaving SubscriptionView
                // does not come back here.
                finish();
                break;
        }
    }
}
