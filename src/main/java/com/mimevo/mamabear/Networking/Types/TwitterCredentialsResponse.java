/*
 * Holds a Twitter credentials result. Unlike the Facebook and Instagram types, it also carries an
 * access secret.
 */
package com.mimevo.mamabear.Networking.Types;

public class TwitterCredentialsResponse
{
    public String userId;
    public String accessToken;
    public String accessSecret;
    public String status;
    public boolean successful;

}
