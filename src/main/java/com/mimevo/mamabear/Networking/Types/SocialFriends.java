/*
 * Serializable wrapper around a list of SocialFriend objects with one getter.
 */
package com.mimevo.mamabear.Networking.Types;

import java.io.Serializable;
import java.util.ArrayList;

public class SocialFriends implements Serializable
{

    private ArrayList<SocialFriend> mFriends;

    public SocialFriends()
    {
        mFriends = new ArrayList<>();
    }

    /**
     * Stores the given list itself, not a copy, so a null argument stays null.
     */
    public SocialFriends(ArrayList<SocialFriend> friends)
    {
        mFriends = friends;
    }

    public ArrayList<SocialFriend> getSocialFriends()
    {
        return mFriends;
    }

}
