/*
 * Describes one alert as a bag of public fields, with two nested enums and ordering by id. The int
 * alertTypeId, the string alertType and the AlertType field all describe the kind of alert, and
 * nothing here keeps them consistent. AlertType.fromValue turns an int code into the enum.
 * compareTo sorts alerts by alertId alone, and toString prints a subset of the fields.
 */
package com.mimevo.mamabear.Networking.Types;

import java.util.ArrayList;
import java.util.Date;

public class UserAlert implements Comparable<UserAlert> {
    public int alertTypeId;
    public int userId;
    public int alertId;
    public String timeString;
    public String timeAgo;
    public Date timeDate;
    public long epochTime;
    public String mediaId;
    public String userName;
    public String caption;
    public ArrayList<LikedPhoto> likedPhotos;
    public ArrayList<SocialFriend> socialFriends;
    public String alertType;
    public AlertType type;
    /**
     * Inside this class, CheckIn names the nested enum below rather than the top-level CheckIn
     * class, because a member type shadows a same-package type.
     */
    public CheckIn checkInType;
    public String message;
    public String description;
    public String emoji;
    public String originalUrl;
    public String thumbnailUrl;
    public String scaledUrl;
    public int speed;
    public int speedLimit;
    public String customMsg;
    public String addressLine1;
    public String addressLine2;
    public String addressLine3;
    public String redirectInternalLink;
    public String redirectExternalLink;
    public String redirectImageStandardURL;
    public String redirectImageThumbnailURL;
    public String photoThumbnailURL;
    public String photoLowResolutionURL;
    public String photoHighResolutionURL;
    public ArrayList<TumblrLiked> tumblrLikes;

    /**
     * Check-in choices with no explicit codes, so only their declaration order fixes their
     * ordinals.
     */
    public static enum CheckIn {
        BORED,
        SO_MAD,
        COULD_CRY,
        OMG,
        UH_OH,
        XOXO,
        TIRED,
        NONE,
        EXCITED,
        COOL_GUY,
        TEARS_OF_JOY,
        LAUGHING_TONGUE_OUT,
        WATERFALL_TEARS,
        SAD_FACE,
        ALL_GOOD,
        SICK_GREEN,
        I_COULD_CRY,
        RED_DEVIL,
        PURPLE_DEVIL,
        BLUE,
        BEAR,
        PIG,
        ALIEN,
        POOP,
        STAR,
        THUNDER_CLOUD,
        RAIN_CLOUD,
        SUNNY,
        RED_HEART,
        PURPLE_HEART
    }

    /**
     * Orders by alertId ascending and ignores every other field, so two different alerts with the
     * same id compare as 0. For ids 7 and 3, comparing 7 to 3 gives 1, and sorting puts 3 first. A
     * null argument throws NullPointerException when its alertId is read.
     */
    @Override
    public int compareTo( UserAlert that ) {
        int s = 0;
        if( this == that) {
            return s;
        }
        if(this.alertId < that.alertId) {
            s = -1;
        }
        else if(this.alertId > that.alertId) {
            s = 1;
        }
        return s;
    }

    /**
     * Leaves out the lists, the address lines, the redirect links and the original, thumbnail and
     * scaled URLs.
     */
    @Override
    public String toString() {
        return "UserAlert{" +
                "alertTypeId=" + alertTypeId +
                ", userId=" + userId +
                ", alertId=" + alertId +
                ", timeString='" + timeString + '\'' +
                ", timeAgo='" + timeAgo + '\'' +
                ", timeDate=" + timeDate +
                ", epochTime=" + epochTime +
                ", mediaId='" + mediaId + '\'' +
                ", userName='" + userName + '\'' +
                ", caption='" + caption + '\'' +
                ", alertType='" + alertType + '\'' +
                ", type=" + type +
                ", message='" + message + '\'' +
                ", description='" + description + '\'' +
                ", emoji='" + emoji + '\'' +
                ", checkInType=" + checkInType +
                ", photoThumbnailURL='" + photoThumbnailURL + '\'' +
                ", photoLowResolutionURL='" + photoLowResolutionURL + '\'' +
                ", photoHighResolutionURL='" + photoHighResolutionURL + '\'' +
                ", speed=" + speed +
                ", speedLimit=" + speedLimit +
                ", customMsg='" + customMsg + '\'' +
                '}';
    }

    /**
     * Maps each alert kind to an int code. The constants are declared out of numeric order, so
     * ordinal and values() order differ from the codes; for example, CHECK_IN (17) is declared
     * before DRIVING (1).
     */
    public enum AlertType {
        ERROR(0),
        APPLICATION_STATUS(9),
        ARRIVAL(21),
        CHECK_IN(17),
        DEFAULT_NO_CUB_LOCATIONS(25),
        DEFAULT_NO_SAFE_PLACES(26),
        DEFAULT_NO_SOCIAL(27),
        DEFAULT_REGISTRATION(24),
        DRIVING(1),
        DROPOFF(10),
        FACEBOOK_FRIENDS(5),
        FACEBOOK_PHOTO_TAG(19),
        FACEBOOK_POST_TAG(20),
        FACEBOOK_RESTRICTED_WORDS(7),
        FACEBOOK_TAGS(6),
        FACEBOOK_TOKEN_EXPIRE(13),
        GUARDIAN_CHECK_IN(102),
        GENERIC(100),
        HELP(11),
        INSTAGRAM_FOLLOWED_BY(18),
        INSTAGRAM_FOLLOWS(16),
        INSTAGRAM_LIKED_MEDIA(30),
        INSTAGRAM_RESTRICTED_WORDS(14),
        INSTAGRAM_TOKEN_EXPIRE(23),
        INSTAGRAM_UPLOAD(15),
        MARKETING(22),
        PICKUP(12),
        RESTRICTED_PLACE(4),
        SAFE_PLACE(3),
        SCHOOL(2),
        TEAMSNAP_GAMES(28),
        TEAMSNAP_TOKEN_EXPIRE(29),
        TUMBLR_FOLLOWING(32),
        TUMBLR_LIKED_POSTS(33),
        TUMBLR_TOKEN_EXPIRE(31),
        TWITTER(8);

        private int value;

        AlertType(int value)
        {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans every constant for a matching code, so 17 returns CHECK_IN. An unknown code such
         * as 99 falls back to ERROR, which looks the same as a real code 0. The loop does not
         * break, so a later match would win, but every listed code is distinct.
         */
        public static AlertType fromValue(int value) {
            AlertType result = ERROR;
            for (AlertType type : AlertType.values()) {
                if (type.value == value) {
                    result = type;
                }
            }
            return result;
        }

    }

}
