/*
 * Offers unlocking through the web: onCreate reads the stored lock identifier once, and unlockWeb
 * posts it as device=<identifier> on a background task.
 */
package com.belsabex.zolagen.elock;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class BleNotSupportedActivity extends BaseActivity{

    private String lockIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_not_supported);

        lockIdentifier = SettingsManager.getLockIdentifier(this);
    }

    @SuppressLint("StaticFieldLeak")
    public void unlockWeb(View v) {
         new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... n) {
                String ret = null;

                try {
                    String urlParams = "device=" + Uri.encode(lockIdentifier);

                    ret=HttpHelper.excutePost("https://api.doorlock.example/api/unlock",urlParams);

                }
                catch(Exception e){ }

                // Exceptions are swallowed, so any failure simply returns null.
                return ret;
            }

            protected void onPostExecute(String s) {

                // Only a null result is reported, with a short try-again toast; any non-null
                // reply, whatever it contains, gives no feedback.
                if (s == null) {
                   Toast.makeText(BleNotSupportedActivity.this,getResources().getString(R.string.try_again),Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }



}
