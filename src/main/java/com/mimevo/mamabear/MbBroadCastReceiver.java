/*
 * Receives any broadcast delivered to it and only prints a fixed string to standard output.
 */
package com.mimevo.mamabear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MbBroadCastReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("adfss");
    }
}
