/*
 * Serializable data holder for one liked Tumblr entry: name, following flag, URLs, header, and
 * liked and posted dates.
 */
package com.mimevo.mamabear.Networking.Types;

import java.io.Serializable;
import java.util.Date;

public class TumblrLiked implements Serializable
{
    public String name;
    public boolean isFollowing;
    public String url;
    public String photoUrl;
    public String header;
    public Date likedDate;
    public Date postedDate;

}
