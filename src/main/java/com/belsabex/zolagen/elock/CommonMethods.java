/*
 * Shared static helpers for screens: one gives any view press feedback by lowering its opacity
 * during a touch, the other reports whether the phone has a connected network before a request is
 * attempted.
 */
package com.belsabex.zolagen.elock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;

public class CommonMethods {

    //dims the view while it is pressed; the view's own click handler still runs
    public static void addClickEffect(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    // ACTION_CANCEL restores full opacity too, so a gesture taken over by a parent
                    // never leaves the view dimmed.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });
    }

    public static boolean isNetworkAvaliable(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; a known but unconnected network
        // also returns false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
