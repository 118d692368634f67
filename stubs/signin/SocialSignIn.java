// Stand-in for the Twitter and Instagram sign-in (OAuth) pages, sign-in services that can't be
// had here: signing in answers at once with a new access token (and, for Twitter, its secret).
package signin;

import java.util.UUID;

public final class SocialSignIn {
    private SocialSignIn() {}

    /** The access token and secret of a sign-in to the service ("twitter" or "instagram"). */
    public static String[] signIn(String service) {
        String token = service + "-" + UUID.randomUUID().toString().replace("-", "");
        return new String[] {token, "twitter".equals(service) ? UUID.randomUUID().toString() : null};
    }
}
