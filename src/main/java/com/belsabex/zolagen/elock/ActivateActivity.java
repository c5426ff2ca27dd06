/*
 * Handles one-time activation of the app: the user enters an 8-character code, which is posted
 * with this device's pseudo MAC to the activation endpoint on a background task. On success, the
 * user id, device MAC, lock MAC and lock identifier are stored through SettingsManager, a fade-in
 * animation plays, and MainActivity opens after 3 seconds. All visible texts live in string fields
 * that are filled from the saved language (english, serbian or croatian). The options menu changes
 * that language and recreates the activity. The shared builder holds the no-connection dialog,
 * whose retry button calls activate(null) again.
 */
package com.belsabex.zolagen.elock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class ActivateActivity extends BaseActivity {

    /**
     * Holds the no-connection dialog setup; it is configured once in onCreate and turned into a
     * new dialog each time activate finds no network.
     */
    AlertDialog.Builder builder;

    EditText txtCode;
    TextView enterCode;
    Button btn_activate;

    // this variables identifies system language
    private String system_language;

    /**
     * Localized texts, all filled together by one of the three set*Language methods; they stay
     * null until setStringValues runs, so onCreate must call it before any of them is read.
     */
    private String int_conn_check;
    private String alert;
    private String reply;
    private String cancel;
    private String activation_code_missing;
    private String activation_code_input_error;
    private String activation_code_error;
    private String activation_code_over;
    private String activation_fault;
    private String enter_code;
    private String act_code;
    private String act_progress_dialog;
    private String app_name;
    private String activate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        //find elements
        txtCode = findViewById(R.id.txtCode);
        enterCode = findViewById(R.id.txtCodeLabel);
        btn_activate = findViewById(R.id.btnActivate);


        // Two-letter locale language code such as "en", "hr" or "sr"; it is only consulted by
        // setStringValues when no language has been saved yet.
        system_language = this.getResources().getConfiguration().locale.getLanguage();

        // This must run before the texts below and before setInternetAlertDialog, because both
        // read the string fields at this moment; the builder keeps the values it was given, so a
        // language change only takes effect through recreate().
        setStringValues();

        //set style
        setTitle(app_name);
        txtCode.setHint(act_code);
        enterCode.setText(enter_code);
        btn_activate.setText(activate);

        // create alert dialog object
        builder = new AlertDialog.Builder(this);
        setInternetAlertDialog(builder);
        CommonMethods.addClickEffect(findViewById(R.id.btnActivate));
    }

    /**
     * Picks the string set from the saved language; on first run it saves one derived from the
     * system locale, e.g. locale "sr" saves "serbian" and loads Serbian texts, while an unlisted
     * locale such as "de" falls back to "english". A saved value other than the three known names
     * runs no setter and leaves the texts null.
     */
    public void setStringValues(){
        String language = SettingsManager.getLanguage(this);

        if(language == null){
            if (system_language.equals("en")) {
                SettingsManager.setLanguage(this, "english");
                setEnglishLanguage();
            } else if (system_language.equals("hr")) {
                SettingsManager.setLanguage(this, "croatian");
                setCroatianLanguage();
            }else if (system_language.equals("sr")) {
                SettingsManager.setLanguage(this, "serbian");
                setSerbianLanguage();
            }else {
                SettingsManager.setLanguage(this, "english");
                setEnglishLanguage();
            }
        }else{
            if (language.equals("english")) {
                setEnglishLanguage();
            } else if(language.equals("serbian")) {
                setSerbianLanguage();
            } else if(language.equals("croatian")) {
                setCroatianLanguage();
            }
        }
    }

    /**
     * English texts come from the default string resources.
     */
    private void setEnglishLanguage(){
        app_name = getResources().getString(R.string.app_name);
        int_conn_check = getResources().getString(R.string.int_conn_check);
        alert = getResources().getString(R.string.alert);
        reply = getResources().getString(R.string.reply);
        cancel = getResources().getString(R.string.cancel);
        activation_code_missing = getResources().getString(R.string.activation_code_missing);
        activation_code_input_error = getResources().getString(R.string.activation_code_input_error);
        activation_code_error = getResources().getString(R.string.activation_code_error);
        activation_code_over = getResources().getString(R.string.activation_code_over);
        activation_fault = getResources().getString(R.string.activation_fault);
        enter_code = getResources().getString(R.string.enter_code);
        act_code = getResources().getString(R.string.act_code);
        act_progress_dialog = getResources().getString(R.string.act_progress_dialog);
        activate = getResources().getString(R.string.activate);
    }

    /**
     * Serbian texts are literal Cyrillic strings rather than resources.
     */
    private void setSerbianLanguage(){
        app_name = "еБрава";
        int_conn_check = "Потребна Вам је Интернет конекција како бисте активирали апликацију";
        alert = "Упозорење";
        reply = "Покушај опет";
        cancel = "Одустани";
        activation_code_missing = "Нисте унели активациони код.";
        activation_code_input_error = "Погрешно сте унели активациони код.";
        activation_code_error = "Погрешан активациони код.";
        activation_code_over = "Не можете активирати апликацију више од два пута истим активационим кодом.";
        activation_fault = "Неуспешна активација. Молимо покушајте касније.";
        enter_code = "Унесите код";
        act_code = "Активациони код";
        act_progress_dialog = "Активација у току";
        activate = "Aктивирај";
    }

    /**
     * Croatian texts come from the hr_-prefixed string resources.
     */
    private void setCroatianLanguage(){
        app_name = getResources().getString(R.string.hr_app_name);
        int_conn_check = getResources().getString(R.string.hr_int_conn_check);
        alert = getResources().getString(R.string.hr_alert);
        reply = getResources().getString(R.string.hr_reply);
        cancel = getResources().getString(R.string.hr_cancel);
        activation_code_missing = getResources().getString(R.string.hr_activation_code_missing);
        activation_code_input_error = getResources().getString(R.string.hr_activation_code_input_error);
        activation_code_error = getResources().getString(R.string.hr_activation_code_error);
        activation_code_over = getResources().getString(R.string.hr_activation_code_over);
        activation_fault = getResources().getString(R.string.hr_activation_fault);
        enter_code = getResources().getString(R.string.hr_enter_code);
        act_code = getResources().getString(R.string.hr_act_code);
        act_progress_dialog = getResources().getString(R.string.hr_act_progress_dialog);
        activate = getResources().getString(R.string.hr_activate);
    }

    /**
     * The dialog can only be left through its buttons: retry calls activate(null) to repeat the
     * network check and validation, and cancel just closes it.
     */
    private void setInternetAlertDialog(AlertDialog.Builder builder){
        // set properties for Internet dialog
        builder.setMessage(int_conn_check).setTitle(alert).setCancelable(false)
                .setPositiveButton(reply,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // activate application again
                                activate(null);
                            }
                        })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // close the dialog
                        dialog.cancel();
                    }
                });
    }

    /**
     * Checks the network and the entered code, then posts the code with the pseudo MAC on a
     * background task and handles the reply on the UI thread. The View argument is never read,
     * which lets the dialog retry pass null.
     */
    @SuppressLint("StaticFieldLeak")
    public void activate(View v) {

        // if network is available try to activate otherwise show dialog
        if(!CommonMethods.isNetworkAvaliable(this)) {
            // A new dialog is created from the prepared builder on every failed check.
            AlertDialog alert = builder.create();
            alert.show();
        }else{

            // get views for animation
            final ImageView smyle = findViewById(R.id.smileyImage);
            final TextView tvawesome = findViewById(R.id.txtAwesome);
            final Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);

            // read activate code
            final String token = txtCode.getText().toString();

            // This identifier is sent with the code and, on success, saved as this device's MAC.
            final String mac = UniqueIdentifier.getPseudoMAC(this);

            // Only exactly 8 characters are sent: "" shows the missing-code toast, "1234567" (7
            // characters) shows the input-error toast, and neither reaches the server.
            if( token.equals("") ){
                Toast.makeText(this, activation_code_missing, Toast.LENGTH_LONG).show();

            }else if( token.length() != 8 ){
                Toast.makeText(this, activation_code_input_error, Toast.LENGTH_LONG).show();

            }else{

                // Stays on screen until onPostExecute dismisses it, whatever the outcome.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(act_progress_dialog);
                progressDialog.show();

                new AsyncTask<Void, Void, String>() {

                    protected String doInBackground(Void... n) {
                        String ret = null;

                        try {
                            // Form body mac=...&token=..., with both values percent-encoded by
                            // Uri.encode.
                            String urlParameters = "mac=" + Uri.encode(mac);
                            urlParameters += "&token="+ Uri.encode(token);

                            ret=HttpHelper.excutePost("http://api.doorlock.example/api/activate",urlParameters);
                        }
                        catch(Exception e){
                            // Any failure is only logged and leaves ret null.
                            Log.i("ebrava",e.getMessage());
                        }

                        return ret;
                    }

                    protected void onPostExecute(String s) {
                        progressDialog.dismiss();
                        String message;
                        String deviceMac;
                        String deviceIdentifier;
                        int userId;
                        int success;

                        try{

                            // A null reply makes this constructor throw, so connection failures
                            // end in the generic activation_fault toast through the outer catch;
                            // so do replies lacking success or message.
                            JSONObject json = new JSONObject(s);
                            success = json.getInt("success");
                            message = json.getString("message");

                            // success 0 is a rejection: the server text is matched exactly to pick
                            // a localized toast, and any unmatched text falls back to
                            // activation_fault.
                            if (success == 0){

                                if(message.equals("Neuspešna aktivacija. Pogrešan aktivacioni kod")){
                                    Toast.makeText(ActivateActivity.this, activation_code_error, Toast.LENGTH_LONG).show();

                                }else if(message.equals("Neuspešna aktivacija. Ne možete koristiti aplijaciju na više od 2 uređaja")){
                                    Toast.makeText(ActivateActivity.this, activation_code_over, Toast.LENGTH_LONG).show();

                                }else if(message.equals("Neuspešna aktivacija.")){
                                    Toast.makeText(ActivateActivity.this, activation_fault, Toast.LENGTH_LONG).show();

                                }else{
                                    Toast.makeText(ActivateActivity.this, activation_fault, Toast.LENGTH_LONG).show();

                                }

                            }else{
                                // Any nonzero success reads these three fields first, so a missing
                                // one throws into the generic-fault catch; only success 1 stores
                                // data and proceeds, and other nonzero values end silently.
                                deviceMac = json.getString("device_mac");
                                deviceIdentifier = json.getString("device_identifier");
                                userId = json.getInt("user_id");

                                if (success == 1){
                                    /*** SAVE ACTIVATION DATA ***/
                                    SettingsManager.setUserId(ActivateActivity.this, userId);
                                    // The saved MAC is the locally computed one that was sent, not
                                    // a value from the reply.
                                    SettingsManager.setMac(ActivateActivity.this, mac);
                                    SettingsManager.setLockMac(ActivateActivity.this, deviceMac);
                                    SettingsManager.setLockIdentifier(ActivateActivity.this, deviceIdentifier);


                                    /*** START ANIMATION ***/
                                    // make visible the smile and start animation
                                    smyle.setVisibility(View.VISIBLE);
                                    tvawesome.setVisibility(View.VISIBLE);
                                    // Both views share one Animation instance and fade in
                                    // together.
                                    smyle.startAnimation(myFadeInAnimation);
                                    tvawesome.startAnimation(myFadeInAnimation);

                                    // Waits 3000 ms off the UI thread so the fade-in stays
                                    // visible, then opens MainActivity and finishes this activity
                                    // so it leaves the back stack.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(3000);

                                                Intent homepage = new Intent(ActivateActivity.this,
                                                        MainActivity.class);
                                                ActivateActivity.this.startActivity(homepage);
                                                finish();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();

                                }
                            }
                        }catch(Exception e){
                            Toast.makeText(ActivateActivity.this, activation_fault, Toast.LENGTH_LONG).show();
                        }
                    }

                }.execute();

            }

        }

    }

    /**
     * Sets the language menu titles in the saved language; with none saved, the English titles are
     * used.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        String language = SettingsManager.getLanguage(this);

        //localization of options menu text
        if(language == null){
            menu.findItem(R.id.english ).setTitle("English");
            menu.findItem(R.id.srpski ).setTitle("Serbian");
            menu.findItem(R.id.hrvatski ).setTitle("Croatian");
            menu.findItem(R.id.montenegro ).setTitle("Montenegrian");
        }else{
            if (language.equals("english")) {
                menu.findItem(R.id.english ).setTitle("English");
                menu.findItem(R.id.srpski ).setTitle("Serbian");
                menu.findItem(R.id.hrvatski ).setTitle("Croatian");
                menu.findItem(R.id.montenegro ).setTitle("Montenegrian");
            } else if(language.equals("serbian")) {
                menu.findItem(R.id.english ).setTitle("Енглески");
                menu.findItem(R.id.srpski ).setTitle("Српски");
                menu.findItem(R.id.hrvatski ).setTitle("Хрватски");
                menu.findItem(R.id.montenegro ).setTitle("Црногорски");
            } else if(language.equals("croatian")) {
                menu.findItem(R.id.english ).setTitle("Engleski");
                menu.findItem(R.id.srpski ).setTitle("Srpski");
                menu.findItem(R.id.hrvatski ).setTitle("Hrvatski");
                menu.findItem(R.id.montenegro ).setTitle("Crnogorski");
            }
        }

        return true;
    }

    /**
     * Each choice saves a language name and calls recreate(), which reruns onCreate and so reloads
     * every text through setStringValues. The montenegro item saves "serbian" and therefore shows
     * the Serbian texts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.english:
                SettingsManager.setLanguage(this, "english");
                recreate();
                break;
            case R.id.srpski:
                SettingsManager.setLanguage(this, "serbian");
                recreate();
                break;
            case R.id.hrvatski:
                SettingsManager.setLanguage(this, "croatian");
                recreate();
                break;
            case R.id.montenegro:
                SettingsManager.setLanguage(this, "serbian");
                recreate();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
