// Stand-in for the UserVoice SDK's configuration.
package com.uservoice.uservoicesdk;

public class Config {
    final String site;
    String email;

    public Config(String site) {
        this.site = site;
    }

    /**
     * Only the email is kept; the id and name are dropped.
     */
    public void identifyUser(String id, String name, String email) {
        this.email = email;
    }
}
