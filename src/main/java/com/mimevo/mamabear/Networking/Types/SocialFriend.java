/*
 * Serializable data holder for one social contact's profile: avatar URL, names, description,
 * website, location and string id.
 */
package com.mimevo.mamabear.Networking.Types;

import java.io.Serializable;

public class SocialFriend implements Serializable
{
    public String avatarUrl;
    public String name;
    public String screenName;
    public String description;
    public String website;
    public String location;
    public String id;
}
