// Stand-in for the UserVoice feedback SDK: "contact us" hands an email to the device's mail apps.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UserVoice {
    private static Config config;

    private UserVoice() {}

    public static void init(Config config, Context context) {
        UserVoice.config = config;
    }

    public static void launchContactUs(Context context) {
        // Opens a mail chooser instead of the UserVoice contact form, and needs init first.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@" + config.site));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, "Contact us").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
