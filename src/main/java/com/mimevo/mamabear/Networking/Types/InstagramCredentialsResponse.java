/*
 * Holds an Instagram credentials result: user id, token, status and success flag.
 */
package com.mimevo.mamabear.Networking.Types;

public class InstagramCredentialsResponse
{
    public String userId;
    public String accessToken;
    public String status;
    public boolean successful;

}
