/*
 * Builds a device identifier from the first twelve characters of the Android ANDROID_ID secure
 * setting.
 */
package com.belsabex.zolagen.elock;

import android.content.Context;
import android.provider.Settings;

public class UniqueIdentifier {

    //a.k.a. pseudo MAC
    public static String getPseudoMAC(Context ctx) {
        String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id.substring(0,12);
    }
}
