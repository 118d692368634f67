/*
 * Defaults to unsuccessful with an empty message until the fields are set.
 */
package com.mimevo.mamabear.Networking.Types;

public class ValidateEmailAndPhoneResponse
{
    public boolean successful = false;
    public String message = "";
}
