package com.mimevo.mamabear.view.welcome;

import com.mimevo.mamabear.util.UserUtil;

import java.net.URL;

/** Logs in through the app's own login call. */
final class UserUtilLogin {
    static String login(String base, String phone, String password) throws Exception {
        return UserUtil.callLoginAuthenticateWS(new URL(base + "/authenticateUser/getNewAuthenticateUser"), phone, password, "", "1.0").toString();
    }
}
