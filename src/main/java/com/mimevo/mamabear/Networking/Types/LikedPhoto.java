/*
 * Serializable data holder for one liked photo: three URL sizes, media id, like count, caption,
 * owner details and creation date.
 */
package com.mimevo.mamabear.Networking.Types;

import java.io.Serializable;
import java.util.Date;

public class LikedPhoto implements Serializable
{
    public String lowResolutionUrl;
    public String fullResolutionUrl;
    public String thumbnailUrl;
    public String mediaId;
    public int numberOfLikes;
    public String caption;
    public String ownersUsername;
    public String ownersProfilePhotoUrl;
    public Date createdDate;


}
