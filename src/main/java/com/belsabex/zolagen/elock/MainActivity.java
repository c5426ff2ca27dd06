/*
 * Drives the home screen of a lock client. It shows translated labels and lets the user open a
 * lock either directly over Bluetooth LE or through a web request. It also controls automatic
 * unlocking with a switch and a distance seek bar. On creation it sends installs with no stored
 * MAC to the activation screen and phones without Bluetooth LE to a separate screen. Otherwise it
 * loads texts and settings, attaches listeners, starts the unlock service when needed and
 * registers three broadcast receivers that onDestroy unregisters. Turning the switch on while
 * Bluetooth is off runs a chain: location permission, then the location service check, then a
 * background-restriction dialog, ending with Bluetooth switched on.
 */
package com.belsabex.zolagen.elock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Home activity.
 * Contains option for continuous access unlocking and unlocking button.
 */
public class MainActivity extends BaseActivity{
    /**
     * Request code passed to requestLocationPermissionIfNeeded and matched in
     * onRequestPermissionsResult; with any other code both methods do nothing.
     */
    private static final int MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 1;
    /**
     * Receives Bluetooth adapter state changes; registered in onCreate and unregistered in
     * onDestroy, so the field is null on paths that finish before registration.
     */
    private UnlockBroadCastReceiver mReceiver;
    private BluetoothAdapter mBluetoothAdapter;
    private BroadcastReceiver unlockReceiverSuccess;
    /**
     * True between onResume and onPause; the unlock-success receiver reads it to decide whether a
     * toast is shown.
     */
    private boolean visibility;
    TextView tv_far;
    TextView tv_close;
    TextView tv_auto_unlock;
    Button btn_direct;
    Button btn_remote;
    /**
     * Holds the no-network dialog configured by setInternetAlertDialog; unlockWeb creates and
     * shows a new dialog from it each time the network is found unavailable.
     */
    AlertDialog.Builder builder;
    AlertDialog.Builder builderManufacture;

    /**
     * Localized texts filled by setStringValues before any view or dialog reads them; all of them
     * stay null if the stored language matches none of the known codes.
     */
    private String app_name;
    private String int_conn_check;
    private String alert;
    private String reply;
    private String cancel;
    private String unsuccessful_unlock ;
    private String successful_unlock;
    private String far;
    private String close;
    private String auto_unlock;
    private String direct;
    private String remote ;
    private String automaticUnlockingActivated;
    private String headline;
    private String huawei_text;
    private String default_text ;
    private String location_headline;
    private String location_permission_text;
    private String location_service_text;
    private String location_accept ;
    private String location_denny;
    private String go_to_protected;
    private String no_protected;
    private String checkboxText;
    private String close_dialog;
    private BroadcastReceiver bluetoothOffReceiver;
    /**
     * Distance in the stored scale, which can be negative; the seek bar only shows it shifted.
     */
    private int autoLockDistance;
    /**
     * Mirror of the stored auto-unlock setting. unlock reads it to choose between a direct unlock
     * and a toast; onStart and the switch listener keep it current.
     */
    private boolean autoUnlock;
    /**
     * Identifier sent by unlockWeb to the web unlock endpoint.
     */
    private String lockIdentifier;
    private SeekBar sbDistance;
    private Switch cbAutoUnlock;




    /**
     * Only an activated install gets the full setup; every other path starts another screen and
     * finishes, leaving the receiver fields null.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The click effects are added before the activation check, so they are applied even when
        // the activity finishes at once.
        CommonMethods.addClickEffect(findViewById(R.id.remoteUnlock));
        CommonMethods.addClickEffect(findViewById(R.id.directUnlock));

        if(isAppActivated()) {
            // Texts must be loaded first, because setInternetAlertDialog and the setText calls
            // below read these fields.
            setStringValues();
            builder = new AlertDialog.Builder(this);
            builderManufacture = new AlertDialog.Builder(this);

            setInternetAlertDialog(builder);


            //Views
            tv_far = findViewById(R.id.far);
            tv_close = findViewById(R.id.close);
            tv_auto_unlock = findViewById(R.id.auto_unlock);
            btn_direct = findViewById(R.id.directUnlock);
            btn_remote = findViewById(R.id.remoteUnlock);

            setTitle(app_name);
            tv_far.setText(far);
            tv_close.setText(close);
            tv_auto_unlock.setText(auto_unlock);
            btn_direct.setText(direct);
            btn_remote.setText(remote);


            //getting variables from saved settings
            lockIdentifier = SettingsManager.getLockIdentifier(this);
            autoLockDistance = SettingsManager.getAutoLockDistance(this);
            autoUnlock = SettingsManager.getAutoUnlock(this);
            sbDistance = findViewById(R.id.sbMainDistance);
            cbAutoUnlock = findViewById(R.id.chkMainAuto);

            // The seek bar has no negative range, so the stored distance is shifted by 80 for
            // display. A stored -60 shows as progress 20, and 0 shows as 80. The seek bar listener
            // undoes the shift.
            sbDistance.setProgress(autoLockDistance + 80);
            cbAutoUnlock.setChecked(autoUnlock);

            // The listeners are attached only after the stored values are applied above.
            // Restoring the saved state therefore neither rewrites the settings nor opens the
            // permission and location dialogs.
            eventListenersSetup();

            /*
             *	If bluetooth is not supported on this device, related activity should be open
             * */
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // The check runs after texts, settings and listeners are set up, so on a phone
                // without Bluetooth LE that work is done and the activity still finishes; no
                // receiver is registered on this path.
                Intent bleNotSupported = new Intent(this, BleNotSupportedActivity.class);
                startActivity(bleNotSupported);
                finish();
                return;
            }

            // Initializes a Bluetooth adapter.
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            /*
            * If automatic unlocking is on, start unlock service when bluetooth is enabled, otherwise turn bluetooth on
             */
            if (autoUnlock) {
                // A second start is skipped when the service is already running. With Bluetooth
                // off, this method only switches Bluetooth on and does not start the service
                // itself.
                if (mBluetoothAdapter.isEnabled()) {
                    if (!isServiceIsRunning(UnlockService.class)) {
                        Intent serviceIntent = new Intent(this, UnlockService.class);
                        startService(serviceIntent);
                    }
                } else {
                    BluetoothHelper.setBluetooth(true);
                }
            }


            /*
            * We register receiver for bluetooth state change
            */
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver gets this activity and the adapter; the field keeps it so onDestroy can
            // unregister it.
            mReceiver = new UnlockBroadCastReceiver(this, mBluetoothAdapter);
            registerReceiver(mReceiver, filter);

           /*
           * Turn off switch if bluetooth is turned off
           */
           turnOffSwitchOnBluetoothTurnOff();

            /*
            * If app is visible show that request for unlocking elevator is successfully sent
             */
            showNotificationAfterUnlockingRequest();

        }
        else
        {
            //Intent for activation activity
            Intent homepage = new Intent(this, ActivateActivity.class);
            // Finishing removes this screen, so the user leaves the activation screen without
            // coming back to a home screen that has no texts or settings loaded.
            startActivity(homepage);
            finish();
        }

    }

    /**
     * Chooses one of three text sets by the stored language code. A null code counts as English. A
     * code other than english, serbian or croatian sets nothing, so every text field stays null.
     * For example, the Montenegrin menu item stores serbian and so yields the Serbian set.
     */
    public  void setStringValues()
    {
        String language = SettingsManager.getLanguage(this);
        if(language == null || language.equals("english"))
        {
            setEnglishLanguage();
        }
        else if(language.equals("serbian"))
        {
            setSerbianLanguage();
        }
        else if(language.equals("croatian"))
        {
            setCroatianLanguage();
        }
    }

    /**
     * Reads the default texts from the string resources without prefix.
     */
    private void setEnglishLanguage()
    {
        app_name = getResources().getString(R.string.app_name);
        int_conn_check = getResources().getString(R.string.int_conn_check);
        alert = getResources().getString(R.string.alert);
        reply = getResources().getString(R.string.reply);
        cancel = getResources().getString(R.string.cancel);
        unsuccessful_unlock = getResources().getString(R.string.unsuccessful_unlock);
        successful_unlock = getResources().getString(R.string.successful_unlock);
        far = getResources().getString(R.string.far);
        close = getResources().getString(R.string.close);
        auto_unlock = getResources().getString(R.string.auto_unlock);
        direct = getResources().getString(R.string.direct_unlock);
        remote = getResources().getString(R.string.remote_unlock);
        automaticUnlockingActivated = getResources().getString(R.string.automaticUnlockingActivated);
        headline = getResources().getString(R.string.headline);
        huawei_text = getResources().getString(R.string.huawei_text);
        default_text = getResources().getString(R.string.default_text);
        location_headline = getResources().getString(R.string.location_headline);
        location_permission_text = getResources().getString(R.string.location_permission_text);
        location_service_text = getResources().getString(R.string.location_service_text);
        location_accept = getResources().getString(R.string.location_accept);
        location_denny = getResources().getString(R.string.location_denny);
        go_to_protected = getResources().getString(R.string.go_to_protected);
        no_protected = getResources().getString(R.string.no_protected);
        checkboxText = getResources().getString(R.string.checkbox_text);
        close_dialog = getResources().getString(R.string.close_dialog);
    }
    /**
     * Fills the texts from Cyrillic literals held here rather than from resources.
     */
    private void setSerbianLanguage()
    {
        app_name = "еБрава";
        int_conn_check = "Потребна Вам је Интернет конекција како бисте активирали апликацију";
        alert = "Упозорење";
        reply = "Покушај опет";
        cancel = "Одустани";
        unsuccessful_unlock = "Неуспешно откључавање";
        successful_unlock = "Успешно откључавање";
        far = "далеко";
        close = "близу";
        auto_unlock = "Аутоматско откључавање када сте у близини?";
        direct = "Директно откључавање";
        remote = "Удаљено откључавање";
        automaticUnlockingActivated = "Аутоматско откључавање је већ укључено";
        headline = "Упозорење";
        huawei_text = "Неопходно је додати апликацију у листу заштићених апликација чије компоненте се не заустављају када је екран искључен. Ово је потребно да би услуга аутоматског откључавања радио без прекида.";
        default_text = "Поједини произвођачи телефона имају уграђену функционалност блокирања рада апликација када је екран угашен, или блокирају рад услуга које треба раде када апликација није у првом плану. Да би услуга аутоматског откључавања функционисала без прекида потребно је да у подешавањима укључите ову апликацију у листу повлашћених апликација.";
        location_headline = "Објашњење";
        location_permission_text = "Bluetooth модул са ниском потрошњом енергије користи локацију да би претрага уређаја била ефикаснија и не може да претражује уређаје у околини без дозволе коришћења локације.";
        location_service_text = "Потребно је да је укључите услугу локације да би услуга аутоматског откључавања функционисала исправно.";
        location_accept = "У реду";
        location_denny = "Откажи";
        go_to_protected = "Додај";
        no_protected = "Откажи";
        checkboxText = "Не приказуј више";
        close_dialog = "У реду";
    }

    /**
     * Reads the texts from the string resources whose names carry the hr_ prefix.
     */
    private void setCroatianLanguage()
    {
        app_name =getResources().getString(R.string.hr_app_name);
        int_conn_check = getResources().getString(R.string.hr_int_conn_check);
        alert = getResources().getString(R.string.hr_alert);
        reply = getResources().getString(R.string.hr_reply);
        cancel = getResources().getString(R.string.hr_cancel);
        unsuccessful_unlock = getResources().getString(R.string.hr_unsuccessful_unlock);
        successful_unlock = getResources().getString(R.string.hr_successful_unlock);
        far = getResources().getString(R.string.hr_far);
        close = getResources().getString(R.string.hr_close);
        auto_unlock = getResources().getString(R.string.hr_auto_unlock);
        direct = getResources().getString(R.string.hr_direct_unlock);
        remote = getResources().getString(R.string.hr_remote_unlock);
        automaticUnlockingActivated = getResources().getString(R.string.hr_automaticUnlockingActivated);
        headline = getResources().getString(R.string.hr_headline);
        huawei_text = getResources().getString(R.string.hr_huawei_text);
        default_text = getResources().getString(R.string.hr_default_text);
        location_headline = getResources().getString(R.string.hr_location_headline);
        location_permission_text = getResources().getString(R.string.hr_location_permission_text);
        location_service_text = getResources().getString(R.string.hr_location_service_text);
        location_accept = getResources().getString(R.string.hr_location_accept);
        location_denny = getResources().getString(R.string.hr_location_denny);
        go_to_protected = getResources().getString(R.string.hr_go_to_protected);
        no_protected = getResources().getString(R.string.hr_no_protected);
        checkboxText = getResources().getString(R.string.hr_checkbox_text);
        close_dialog = getResources().getString(R.string.hr_close_dialog);
    }
    /**
     * Configures, without showing, the dialog for a missing network. Back and outside touches
     * cannot dismiss it. Its positive button calls unlockWeb again, which shows a fresh copy while
     * the network stays down; the negative button only closes it.
     */
    private void setInternetAlertDialog(AlertDialog.Builder dialogBuilder)
    {
        dialogBuilder.setMessage(int_conn_check)
                .setTitle(alert)
                .setCancelable(false)
                .setPositiveButton(reply ,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // unlockWeb never reads its View argument, so null is passed here.
                                unlockWeb(null);
                            }
                        })
                .setNegativeButton(cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
    }
    /*
    * Request permission for location usage
     */
    protected void requestLocationPermissionIfNeeded(final int requestCode) {
        // Acts only for the coarse-location request code. Without the permission it asks for it,
        // either after an explanation dialog or directly. With the permission already granted it
        // goes straight on to locationStatusCheck. A later grant arrives in
        // onRequestPermissionsResult, which continues the same chain.
        if (requestCode == MY_PERMISSIONS_REQUEST_COARSE_LOCATION && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // This is true only after the user has denied the permission before without choosing
            // not to be asked again. On the first request, and after "don't ask again", the system
            // request in the else branch is used directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                View dialogTittleView = View.inflate(this, R.layout.dialog_tittle, null);
                final TextView dialogTittle = dialogTittleView.findViewById(R.id.textView);
                dialogTittle.setText(location_headline);
                View dialogBody = View.inflate(this, R.layout.location_dialog_body, null);
                TextView dialogText = dialogBody.findViewById(R.id.textView);
                dialogText.setText(location_permission_text);
                // A local builder that shadows the internet-dialog field of the same name; the
                // field is left untouched.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCustomTitle(dialogTittleView);
                builder.setView(dialogBody)
                        .setCancelable(false)
                        .setPositiveButton(location_accept, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The request is asynchronous; its outcome comes back through
                                // onRequestPermissionsResult with the same request code.
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        requestCode
                                );
                                dialog.cancel();

                            }
                        })
                        .setNegativeButton(location_denny, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Unchecking the switch runs its listener, which stores false,
                                // clears autoUnlock and updates the widget, so declining leaves
                                // automatic unlocking off.
                                cbAutoUnlock.setChecked(false);
                                dialog.cancel();

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();


            } else {
                // No explanation is due here, so the system dialog is shown at once.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        requestCode
                );
            }

        }else if (requestCode == MY_PERMISSIONS_REQUEST_COARSE_LOCATION && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // Already granted, so the permission step is skipped and the location service check
            // follows.
            locationStatusCheck();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Continues the chain after the system permission dialog. Only the first result is read,
        // since exactly one permission was requested.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Granted: the chain moves on to check the location service.
                        locationStatusCheck();

                } else {
                    // An empty result array (cancelled request) or a denial unchecks the switch,
                    // just as declining the explanation dialog does.
                    cbAutoUnlock.setChecked(false);
                }
                return;
            }
        }
    }


    /*
    * Check if location is turned on device
     */
    public void locationStatusCheck() {
        // At least one of the network and GPS providers must be on. When both are off, a dialog
        // asks for location; otherwise the chain moves on to checkManufacturerAndStartService.
        LocationManager manager = (LocationManager) getSystemService( LOCATION_SERVICE );
        if ( !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) && !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            showDialogNoLocationEnabled();
        }
        else {
            checkManufacturerAndStartService();
        }
    }

    /*
    * Show alert dialog that informing user about location service
     */
    private void showDialogNoLocationEnabled() {
        // The dialog cannot be cancelled, so only one of its two buttons ends it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(location_service_text)
                .setCancelable(false)
                .setPositiveButton(location_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The settings screen is opened and checkManufacturerAndStartService runs
                        // right after. It does not wait for the user to return or for a provider
                        // to be switched on.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        checkManufacturerAndStartService();
                    }
                })
                .setNegativeButton(location_denny, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining unchecks the switch, and its listener turns automatic
                        // unlocking off.
                        cbAutoUnlock.setChecked(false);
                        dialog.cancel();

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /*
    * Check if app is activated
     */
    private boolean isAppActivated() {
        // Activation is judged only by whether a MAC is stored: null means not activated and any
        // other value counts as activated.
        if(SettingsManager.getMac(this) == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    /*
    * Event listeners for switch and seekbar
     */
    private void eventListenersSetup()
    {
        // Runs on each change of the checked state. This includes setChecked calls from code in
        // onStart, the dialogs and the Bluetooth-off receiver. A setChecked with the current value
        // does not fire it.
        cbAutoUnlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {

                // The setting is stored first, before any dialog. It stays true while the
                // permission chain runs and is reset only if a later step unchecks the switch.
                SettingsManager.setAutoUnlock(MainActivity.this, isChecked);
                if (isChecked)
                {
                    // The permission and location chain runs only when Bluetooth is off; it ends
                    // with Bluetooth turned on, which starts the service. With Bluetooth already
                    // on, the service is started here, as onCreate does.
                    autoUnlock = true;
                    // With Bluetooth off, the service is left for the end of the permission chain.
                    if (!mBluetoothAdapter.isEnabled())
                    {
                        requestLocationPermissionIfNeeded(MY_PERMISSIONS_REQUEST_COARSE_LOCATION);

                    }
                    else
                    {
                        startService(new Intent(MainActivity.this, UnlockService.class));
                    }

                }
                else
                {
                    // Turning off stops the service and disables Bluetooth only when the adapter
                    // is on. With Bluetooth already off, only the flag is cleared.
                    if(mBluetoothAdapter.isEnabled()) {
                        stopService(new Intent(MainActivity.this, UnlockService.class));
                        autoUnlock= false;
                        BluetoothHelper.setBluetooth(false);

                    }
                    autoUnlock= false;
                }

                // The widget image follows the new state in both directions, including when the
                // switch is unchecked by a dialog.
                WidgetHelper.updateWidgetImage(isChecked, MainActivity.this);
            }
        });

        sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Undoes the display shift, so progress 50 is stored as -30. Every change, dragged
                // or set from code, is saved at once.
                SettingsManager.setAutoLockDistance(MainActivity.this, progress - 80);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
    }

    /**
     * Check if Bluetooth is turned off and turns off switch for Bluetooth automatic unlocking
     */
    private void turnOffSwitchOnBluetoothTurnOff()
    {
        // Listens for an app-defined broadcast action and unchecks the switch on receipt. Through
        // the switch listener this stores false and updates the widget. The service is stopped and
        // Bluetooth disabled only if the adapter still reports on.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belsabex.zolagen.elock.turnoffbluetooth");
        bluetoothOffReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {

                cbAutoUnlock.setChecked(false);
            }
        };

        // Registered on the activity, so it acts only until onDestroy unregisters it.
        registerReceiver(bluetoothOffReceiver, filter);

    }


    /**
     * Show Success toast that request for unlocking elevator is successfully sent
     */
    private void showNotificationAfterUnlockingRequest() {
        // Listens for an app-defined success action. The toast is shown only while visibility is
        // true, so a success arriving while the screen is paused produces no toast.
        IntentFilter filterSuccess = new IntentFilter();
        filterSuccess.addAction("com.belsabex.zolagen.elock.locksuccessfullyunlocked");
        unlockReceiverSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isAppVisible()) {
                    Toast.makeText(MainActivity.this, successful_unlock, Toast.LENGTH_SHORT).show();
                }
            }
        };
        registerReceiver(unlockReceiverSuccess, filterSuccess);
    }
    /**
     *
     * Checks is app visible
     */

    public boolean isAppVisible() {
        return visibility;
    }

    public void setAppVisibility(boolean visibility) {
        this.visibility = visibility;

    }

    /**
     * Checks is service running
     */
    private boolean isServiceIsRunning(Class<?> serviceClass) {
        // Goes through the running services reported by ActivityManager and compares full class
        // names. Integer.MAX_VALUE puts no limit on the number of entries. onCreate uses it to
        // avoid starting UnlockService a second time.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /*
    * Direct unlocking over Bluetooth
     */

    public void unlock(View v) {
        // Handler for the direct unlock button. While automatic unlocking is on, it only shows a
        // centered toast. Otherwise it unlocks at once over Bluetooth, or, with Bluetooth off,
        // marks the pending action and switches Bluetooth on.
        if (!autoUnlock)
        {
            if (mBluetoothAdapter.isEnabled())
            {
                // All connection inputs are read from stored settings at click time, so a change
                // stored elsewhere applies on the next press.
                boolean elevator = SettingsManager.getUnlockElevator(this);
                String lockMac = SettingsManager.getLockMac(this);
                String userMac = SettingsManager.getMac(this);
                int userId = SettingsManager.getUserId(this);
                BluetoothUnlocker.connectToBleDeviceAndUnlock(mBluetoothAdapter, this, lockMac, userMac, userId, true, elevator, false);
                // The shared success flag is reset right after the connection call is made.
                SettingsManager.unlockingSuccessfull = false;
            }
            else
            {
                // The static marker on UnlockBroadCastReceiver is set before Bluetooth is switched
                // on; that class is the receiver registered in onCreate for adapter state changes.
                UnlockBroadCastReceiver.ACTION = UnlockBroadCastReceiver.ACTION_UNLOCK;
                BluetoothHelper.setBluetooth(true);
            }
        }
        else
        {
            //Automatic unlocking is already activated toast
            Toast toast = Toast.makeText(this, automaticUnlockingActivated, Toast.LENGTH_SHORT);
            // The toast's own message view is looked up so the text can be centered; if it is not
            // found, the toast is shown uncentered.
            TextView tv = toast.getView().findViewById(android.R.id.message);
            if( tv != null)
            {
                tv.setGravity(Gravity.CENTER);
            }
            toast.show();

        }
    }

    /**
     * Handler for the remote unlock button and for the retry button of the network dialog. Without
     * a network it shows that dialog. Otherwise it posts the lock identifier from a background
     * task and reports success or failure on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    public void unlockWeb(View v){
        if(!CommonMethods.isNetworkAvaliable(this)){
            AlertDialog alert = builder.create();
            alert.show();
        }else{
            new AsyncTask<Void, Void, String>(){
                @Override
                protected String doInBackground(Void... params) {
                    String ret = null;
                    try {
                        // The identifier is URL-encoded, so characters such as spaces or
                        // ampersands cannot break the form body.
                        String urlParams = "device=" + Uri.encode(lockIdentifier);
                        ret = HttpHelper.excutePost("https://lock-server.example/api/unlock", urlParams);
                    }catch (Exception e){
                        // Any exception, from the network or elsewhere, becomes null, which
                        // onPostExecute reports as a failed unlock.
                        ret = null;
                    }
                    return ret;
                }
                @Override
                protected void onPostExecute(String result) {
                    // Success means only that a non-null response came back; the response content
                    // is not checked.
                    if(result != null){
                        Toast.makeText(MainActivity.this,successful_unlock, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(MainActivity.this, unsuccessful_unlock, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }

    /*
    * On start check if switch is enabled
     */
    @Override
    protected void onStart() {
        // Rereads the setting each time the activity becomes visible, so a change stored while it
        // was stopped reaches the switch. If the value differs from the switch, setChecked fires
        // the listener, which acts on it as on a user change.
        super.onStart();
        autoUnlock = SettingsManager.getAutoUnlock(this);
        cbAutoUnlock.setChecked(autoUnlock);


    }
    /*
    * On resume setAppVisibility() as true because we want to show Toast that command is already sent if we are in app
     */
    @Override
    protected void onResume() {
        super.onResume();
        // From here on, unlock-success broadcasts produce a toast.
        setAppVisibility(true);
    }

    /*
   * On pause setAppVisibility() as false because we dont want to show any toast if we are not in app
    */
    @Override
    protected void onPause() {
        super.onPause();
        // From here on, unlock-success broadcasts are received but no toast is shown.
        setAppVisibility(false);
    }

    /*
    * App is stopped
     */
    @Override
    protected void onStop() {
        super.onStop();

    }

    /*
    * Unregister receivers
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the app is not activated, or the phone has no Bluetooth LE, no receiver was
        // registered. The resulting exception is absorbed here.
        try{
        unregisterReceiver(mReceiver);
            unregisterReceiver(bluetoothOffReceiver);
            unregisterReceiver(unlockReceiverSuccess);
        }catch (Exception e){
            // receiver was not registered
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // Relabels the four language items in the stored language. A null code gets the English
       // labels. An unknown code leaves the titles from the menu resource.
       getMenuInflater().inflate(R.menu.menu, menu);
        String language = SettingsManager.getLanguage(this);
        if(language == null) {
            menu.findItem(R.id.english).setTitle("English");
            menu.findItem(R.id.srpski).setTitle("Serbian");
            menu.findItem(R.id.hrvatski).setTitle("Croatian");
            menu.findItem(R.id.montenegro).setTitle("Montenegrian");

        }
        else if(language.equals("english")) {
            menu.findItem(R.id.english).setTitle("English");
            menu.findItem(R.id.srpski).setTitle("Serbian");
            menu.findItem(R.id.hrvatski).setTitle("Croatian");
            menu.findItem(R.id.montenegro).setTitle("Montenegrian");

        }
        else if(language.equals("serbian")) {
            menu.findItem(R.id.english).setTitle("Енглески");
            menu.findItem(R.id.srpski).setTitle("Српски");
            menu.findItem(R.id.hrvatski).setTitle("Хрватски");
            menu.findItem(R.id.montenegro).setTitle("Црногорски");
        }
        else if(language.equals("croatian"))
        {
            menu.findItem(R.id.english).setTitle("Engleski");
            menu.findItem(R.id.srpski).setTitle("Srpski");
            menu.findItem(R.id.hrvatski).setTitle("Hrvatski");
            menu.findItem(R.id.montenegro).setTitle("Crnogorski");
        }
        // Returning true makes the menu show.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each language item stores its code and recreates the activity, so onCreate runs again
        // and setStringValues loads the matching texts. The Montenegrin item stores serbian, so it
        // shows the Serbian set.
        switch (item.getItemId()){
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
            default:
                break;
        }
        // The superclass still sees every item, including the language items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unless the user has dismissed it, shows a dialog asking to add the app to protected apps (Huawei)
     * or to allowed background apps (other manufacturers), so automatic unlocking keeps working
     * when the screen goes off. Bluetooth is then turned on.
     */
    private void checkManufacturerAndStartService()
    {
        // There are three cases, chosen by manufacturer and the stored dismissal flag. A matching
        // manufacturer with the flag unset gets a dialog that can open the system protection
        // screen. Any other manufacturer with the flag unset gets an information dialog. With the
        // flag set, Bluetooth is turned on with no dialog.
        if("huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER) && !SettingsManager.getAppProtection(this))
        {
            View tittleView = View.inflate(this, R.layout.dialog_tittle, null);
            TextView dialogTittle = tittleView.findViewById(R.id.textView);
            dialogTittle.setText(headline);
            View checkBoxView = View.inflate(this, R.layout.dialog_body, null);
            TextView messageText = checkBoxView.findViewById(R.id.textView);
            messageText.setText(huawei_text);

            CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
            checkBox.setText(checkboxText);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Any change of the box, checking or unchecking, stores true. So the dialog
                    // does not appear on later runs once the box has been touched, whichever
                    // button is then pressed.
                    SettingsManager.setAppProtection(MainActivity.this,true);
                }
            } );

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCustomTitle(tittleView);
            builder.setView(checkBoxView)
            .setCancelable(false)
                    .setPositiveButton(go_to_protected, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id) {
                            //Start activity to white list app
                            Intent intent = new Intent();
                            // An explicit component for the manufacturer's system manager screen,
                            // started directly.
                            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                            startActivity(intent);

                            dialog.cancel();
                            // Bluetooth is turned on right after the protection screen is started,
                            // without waiting for the user to come back.
                            BluetoothHelper.setBluetooth(true);

                        }
                    })
                    .setNegativeButton(no_protected, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Refusing unchecks the switch, so the chain stops and Bluetooth is
                            // not turned on.
                            cbAutoUnlock.setChecked(false);
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }else if(!"huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER) && !SettingsManager.getAppProtection(this))
        {
            // This dialog has only a positive button and cannot be cancelled, so closing it always
            // goes on to turn Bluetooth on.
            View tittleView = View.inflate(this, R.layout.dialog_tittle, null);
            TextView dialogTittle = tittleView.findViewById(R.id.textView);
            dialogTittle.setText(headline);
            View dialogDefaultView = View.inflate(this, R.layout.dialog_body, null);
            TextView dialogText = dialogDefaultView.findViewById(R.id.textView);
            dialogText.setText(default_text);

            CheckBox checkBox = dialogDefaultView.findViewById(R.id.checkbox);
            checkBox.setText(checkboxText);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SettingsManager.setAppProtection(MainActivity.this,true);
                }
            } );


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCustomTitle(tittleView);
            builder.setView(dialogDefaultView)
            .setCancelable(false)
            .setPositiveButton(close_dialog, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    BluetoothHelper.setBluetooth(true);
                    dialog.cancel();

                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }else{
            // The dismissal flag is already set, so Bluetooth is turned on without any dialog.
            BluetoothHelper.setBluetooth(true);
        }
    }
}
