/*
 * Lets the user switch push alerts on or off with one toggle, and keeps that toggle in step with
 * the device's registration on the broker's server. On each resume the activity reads the saved
 * registration flags. If the device is registered for the current user it checks the status on the
 * server; otherwise it shows the toggle off. Turning the toggle on runs a chain of steps:
 * permission check, Play Services check, registration ID request, JWT built from the broker's
 * public key, then the register request. Turning it off runs an unregister request and then
 * deletes the Firebase instance ID. The tasks share the progress dialog, the jwtToken field and
 * the toggle's tag, which decides whether a change prompts the user.
 */
package com.valrotia.android.stock.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.push.AlertPublicKey;
import com.valrotia.android.stock.push.JwtHelper;

import java.io.IOException;

import org.json.JSONObject;

import ph.com.utrade.stock.R;

public class SettingsPushNotiActivity extends MainActivity {

    /**
     * One dialog shared by every network task. The register, unregister and status tasks apply
     * their result only while it is still showing.
     */
    private ProgressDialog progressDialog;
    private ToggleButton notificationToggle;
    /**
     * Read from GCM_INFO in onCreate and again in each onResume. The toggle starts on only when
     * this flag is true and gcmUsername equals userName.
     */
    private boolean hasDeviceRegistered;
    private String gcmUsername;
    /**
     * Read from APP_DATA with an empty default. It is compared with gcmUsername, so a registration
     * saved under another user name shows the toggle off.
     */
    private String userName;
    private String senderCode;
    private String brokerCode;
    private String deviceId;
    /**
     * Written on background threads by GetPublicKeyTask, UnRegisterDeviceTask and
     * CheckDeviceStatusTask. RegisterDeviceTask sends whatever value is here, so it must start
     * only after GetPublicKeyTask has stored a fresh token.
     */
    private String jwtToken;
    private String registrationId;

    /**
     * Starts registration: Play Services must be available, then a registration ID is requested
     * asynchronously. On success GetPublicKeyTask runs, and it in turn starts RegisterDeviceTask.
     */
    private void registerGcmDevice() {
        if (!checkPlayServices())
        {
            AppLogger.log("No valid Google Play Services APK found.");
            return;
        }
        try
        {
            // The callback either receives an error, which turns the toggle back off quietly and
            // shows the error text, or receives the new ID.
            JwtHelper.requestRegistrationId((registrationId, error) ->
            {
                if (error != null){
                    setToggleQuietly(false);
                    showMessage(error.getMessage());
                    return;
                }
                SettingsPushNotiActivity.this.registrationId = registrationId;
                AppLogger.log("debugGCM==QuoteActivity: Device registered, registration ID=" + SettingsPushNotiActivity.this.registrationId);
                // Set as soon as the ID arrives, before the server registration in the later tasks
                // has run.
                AppConfig.deviceRegistered = true;

                // Persist the registration ID.
                userName = prefs.getString("USER_NAME", null);
                JwtHelper.saveRegistration(this, userName, SettingsPushNotiActivity.this.registrationId);
                // Builds the JWT for the register request. The request itself is sent only if this
                // task succeeds.
                new GetPublicKeyTask().execute();
            });
        }catch (IOException e)
        {
            // A failure to start the request reverts the toggle and shows a message.
            e.printStackTrace();
            setToggleQuietly(false);
            showMessage(getResources().getString(R.string.quote_stock_alert_register_failed));
        }
    }

    /** Sets the toggle with its tag cleared, so the listener raises no prompt for the change. */
    private void setToggleQuietly(boolean checked)
    {
        // The listener returns early while the tag is null. Restoring the tag afterwards makes the
        // user's own taps prompt again.
        notificationToggle.setTag(null);
        notificationToggle.setChecked(checked);
        notificationToggle.setTag("toggleTAG");
    }

    /**
     * Installs the prompt listener. A CompoundButton holds only one checked-change listener, so
     * calling this on every resume replaces the earlier one rather than adding another.
     */
    private void setupToggleListener()
    {
        notificationToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // A null tag marks a programmatic change that must not prompt the user.
                if(notificationToggle.getTag() != null){
                        // A change to checked asks whether to enable alerts; a change to unchecked
                        // asks whether to disable them. Both dialogs are non-cancelable, so the
                        // toggle is always either acted on or reverted.
                        if(isChecked) {
                            AlertDialog alertDialog = new AlertDialog.Builder(SettingsPushNotiActivity.this)
                                .setTitle(getResources().getString(R.string.settings_push_noti_alert_title))
                                    .setMessage(getResources().getString(R.string.settings_push_noti_alert_msg))
                                    .setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // The toggle stays checked while
                                            // enablePushNotification runs. Its failure paths turn
                                            // it back off quietly.
                                            enablePushNotification();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Cancel moves the toggle back with the tag cleared,
                                            // so this revert does not open the disable dialog.
                                            notificationToggle.setTag(null);
                                            notificationToggle.setChecked(false);
                                            dialog.dismiss();
                                            notificationToggle.setTag("toggleTAG");
                                        }
                                    }).setCancelable(false).create();
                                alertDialog.show();
                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(SettingsPushNotiActivity.this)
                                .setTitle(getResources().getString(R.string.settings_push_noti_disable_alert_title))
                                    .setMessage(getResources().getString(R.string.settings_push_noti_disable_alert_msg))
                                    .setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // The toggle stays off here. UnRegisterDeviceTask
                                            // turns it back on if the server request fails.
                                            new UnRegisterDeviceTask().execute();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Same quiet revert as the enable dialog, in the other
                                            // direction: the toggle goes back on without opening
                                            // the enable dialog.
                                            notificationToggle.setTag(null);
                                            notificationToggle.setChecked(true);
                                            dialog.dismiss();
                                            notificationToggle.setTag("toggleTAG");
                                        }
                                    }).setCancelable(false).create();
                                alertDialog.show();
                        }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView.setText(getResources().getString(R.string.settings_module_title));
        iconView.setImageResource(AppConfig.settings.getIconResource());
        setContentView(R.layout.activity_push_noti_setting);

        notificationToggle = findViewById(R.id.toggle_notification);
        // A non-null tag arms the listener for user changes. setToggleQuietly and the task
        // callbacks clear it only briefly.
        notificationToggle.setTag("toggleTAG");

        // Created once and reused by every task. Each task replaces the message before showing it.
        progressDialog = new ProgressDialog(SettingsPushNotiActivity.this);

        // Get stored user and broker info.
        final SharedPreferences mPrefs = getSharedPreferences("APP_DATA", MODE_PRIVATE);
        userName = mPrefs.getString("USER_NAME", "");
        senderCode = mPrefs.getString("SENDER_CODE", null);
        brokerCode = mPrefs.getString("BROKER_CODE", "");
        // Used as the device identifier in the register, unregister and status JSON bodies.
        deviceId = DeviceUtil.getDeviceId(this);

        final SharedPreferences gcmPrefs = getSharedPreferences("GCM_INFO", MODE_PRIVATE);
        gcmUsername = gcmPrefs.getString("GCM_USERNAME", "");
        // onResume reads these two values again, so registering or unregistering while this
        // activity lives is seen on the next resume.
        hasDeviceRegistered = gcmPrefs.getBoolean("HAS_DEVICE_REGISTERED", false);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1 is the request code used by every permission request in this activity.
        if( requestCode == 1 )
        {
            // Index 0 is always READ_PHONE_STATE, because it comes first in every request array.
            // For example, with {READ_PHONE_STATE, POST_NOTIFICATIONS} results {GRANTED, DENIED},
            // registration still goes ahead.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                registerGcmDevice();
            else
                showMessage("Unable to register push notification without granting permission");
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        final SharedPreferences gcmPrefs = getSharedPreferences("GCM_INFO", MODE_PRIVATE);
        gcmUsername = gcmPrefs.getString("GCM_USERNAME", "");
        hasDeviceRegistered = gcmPrefs.getBoolean("HAS_DEVICE_REGISTERED", false);

        // The server is queried only when a saved registration exists for the signed-in user. The
        // toggle and its listener are then set in CheckDeviceStatusTask.onPostExecute rather than
        // here.
        if(hasDeviceRegistered && userName.equals(gcmUsername)) {
            new CheckDeviceStatusTask().execute();
        } else {
            // The tag is cleared while the state is set, so this change raises no prompt.
            setToggleQuietly(false);
            // On the first resume no listener exists yet when the toggle is set, so installing it
            // afterwards also avoids a prompt.
            setupToggleListener();
        }

    }

    private boolean checkPlayServices() {
        // Returns true only for SUCCESS. Every other code stops registration, either with Google's
        // own resolution dialog for errors the user can fix or with a plain message.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                showMessage("This device is not supported for Push Notification.");
            }
            return false;
        }
        return true;
    }

    /**
     * Shows a one-button alert whose OK handler is empty; the button press alone closes the
     * dialog.
     */
    public void showMessage(String msg){
        try{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(msg).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog alert = alertDialog.create();

            // Showing a dialog for a finishing activity can throw a window token error. The check
            // and the catch keep a late task result from crashing the app.
            if(!isFinishing())
                alert.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * First network step of enabling. It fetches the broker's public key, builds the register JSON
     * and signs it into jwtToken. It returns the failure instead of throwing, so onPostExecute on
     * the main thread decides what happens next.
     */
    private class GetPublicKeyTask extends AsyncTask<Void, Void, Exception>
    {
        /**
         * Held as a field so the key fetched in doInBackground stays with the task.
         */
        AlertPublicKey apk;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if( progressDialog != null )
                progressDialog.setMessage(getResources().getString(R.string.stock_alert_progress_get_public_key));

            if( !progressDialog.isShowing() )
                progressDialog.show();
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            // Null means success. A null key or a null token is turned into an exception, so every
            // failure takes the same path.
            Exception error = null;
            try
            {
                apk = JwtHelper.fetchPublicKey(brokerCode);
                if(apk == null)
                    throw new Exception("Error getting public key for stock alert.");
                else
                {
                    // Get the json
                    JSONObject registerJson = JwtHelper.buildRegisterJson(SettingsPushNotiActivity.this, senderCode,brokerCode, deviceId);
                    // Stored in the shared field for the RegisterDeviceTask that onPostExecute
                    // starts.
                    jwtToken = JwtHelper.generateJwtToken(apk, SettingsPushNotiActivity.this, brokerCode, registerJson);
                    if(jwtToken == null)
                        throw new Exception("Failed to generate JWT Token");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                error = e;
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception error)
        {
            super.onPostExecute(error);
            if( progressDialog != null && progressDialog.isShowing() )
                progressDialog.dismiss();
            // Any failure here ends the chain: the toggle goes back off quietly and a generic
            // registration-failed message is shown.
            if( error != null )
            {
                AppLogger.log("GetPublicKeyTask, Exception:" + error.getMessage() );
                setToggleQuietly(false);
                showMessage(getResources().getString(R.string.quote_stock_alert_register_failed));
            }
            else
            {
                // The dialog was just dismissed above, and the new task's onPreExecute shows it
                // again. That keeps RegisterDeviceTask's "still showing" check true.
                new RegisterDeviceTask().execute();
            }
        }

    }

    /**
     * Sends the register JWT built by GetPublicKeyTask and saves the registered state only when
     * the server answers "200".
     */
    private class RegisterDeviceTask extends AsyncTask<Void, Void, Exception>
    {
        private Exception error = null;
        private String response;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if( progressDialog != null )
                progressDialog.setMessage(getResources().getString(R.string.stock_alert_progress_register));

            if( !progressDialog.isShowing() )
                progressDialog.show();
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            Log.i("StockAlert", "SettingsPushNotiActivity.RegisterDeviceTask");
            try
            {
                response = JwtHelper.sendRequest(jwtToken, brokerCode);
                // The response is compared as a string. A null, "201" or "500" all become a
                // failure.
                if(response == null || !response.equals("200"))
                    throw new Exception("Failed register device");
            }
            catch (Exception e)
            {
                error = e;
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception error)
        {
            super.onPostExecute(error);

            // If the dialog has already gone, for example after the activity was left, the result
            // is dropped: neither the toggle nor the saved state changes.
            if( progressDialog != null && progressDialog.isShowing() )
            {
                progressDialog.dismiss();
                if( error != null )
                {
                    setToggleQuietly(false);
                    showMessage(error.getMessage());
                }
                else
                {
                    // The success state is saved here, after the server accepted the device. The
                    // next onResume reads that saved state.
                    JwtHelper.saveDeviceRegistered(SettingsPushNotiActivity.this);
                    showMessage(getResources().getString(R.string.stock_alert_enabled_msg));
                }
            }
        }

    }

    /**
     * Signs an unregister request with a freshly fetched public key and sends it. It clears the
     * local registration only after a "200" answer.
     */
    private class UnRegisterDeviceTask extends AsyncTask<Void, Void, Exception>
    {
        private Exception error = null;
        private String response;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if( progressDialog != null )
                progressDialog.setMessage(getResources().getString(R.string.stock_alert_progress_deactivate));

            if( !progressDialog.isShowing() )
                progressDialog.show();
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            Log.i("StockAlert", "SettingsPushNotiActivity.UnRegisterDeviceTask");
            try
            {
                AlertPublicKey apk = JwtHelper.fetchPublicKey(brokerCode);
                if(apk == null)
                    throw new Exception("Error getting public key for stock alert.");
                else
                {
                    JSONObject statusJson = JwtHelper.buildUnregisterJson(SettingsPushNotiActivity.this, brokerCode, senderCode, userName, deviceId);
                    AppLogger.log("Unregister JSON:" + statusJson );
                    jwtToken = JwtHelper.generateJwtToken(apk, SettingsPushNotiActivity.this, brokerCode, statusJson);
                    if(jwtToken == null)
                        throw new Exception("Failed to generate JWT Token");
                    response = JwtHelper.sendRequest(jwtToken, brokerCode);
                    if(response == null || !response.equals("200"))
                        throw new Exception("Failed to unregister device");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                error = e;
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception error)
        {
            super.onPostExecute(error);

            if( progressDialog != null && progressDialog.isShowing() )
            {
                progressDialog.dismiss();
                if( error != null )
                {
                    // On failure the device is treated as still registered, so the toggle goes
                    // back on without a prompt.
                    setToggleQuietly(true);
                    showMessage(error.getMessage());
                }
                else
                {
                    // Local data is cleared first. On the next resume the saved flag is false, so
                    // the toggle stays off without a server check.
                    JwtHelper.clearGcmInfo(SettingsPushNotiActivity.this);
                    JwtHelper.clearDeviceRegistration(SettingsPushNotiActivity.this);
                    showMessage(getResources().getString(R.string.stock_alert_deactivated_msg));
                    // Started only after the server accepted the unregister. Its own failure is
                    // only logged.
                    new DeleteInstanceIdTask().execute();
                }
            }
        }
    }

    /**
     * Deletes the Firebase instance ID off the main thread, because that call blocks on network
     * I/O.
     */
    private class DeleteInstanceIdTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Asks the server for this device's status on resume. Its only effect is the toggle's starting
     * state, and it installs the prompt listener once that state is set.
     */
    private class CheckDeviceStatusTask extends AsyncTask<Void, Void, Exception>
    {
        private Exception error = null;
        private String response;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if( progressDialog != null )
                progressDialog.setMessage(getResources().getString(R.string.stock_alert_check_device_status));

            if( !progressDialog.isShowing() )
                progressDialog.show();
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            Log.i("StockAlert", "SettingsPushNotiActivity.CheckDeviceStatusTask");
            try
            {
                AlertPublicKey apk = JwtHelper.fetchPublicKey(brokerCode);
                if(apk == null)
                    throw new Exception("Error getting public key for stock alert.");
                else
                {
                    JSONObject statusJson = JwtHelper.buildStatusJson(SettingsPushNotiActivity.this, brokerCode, senderCode, userName, deviceId);
                    AppLogger.log("Unregister JSON:" + statusJson );
                    jwtToken = JwtHelper.generateJwtToken(apk, SettingsPushNotiActivity.this, brokerCode, statusJson);
                    if(jwtToken == null)
                        throw new Exception("Failed to generate JWT Token");
                    response = JwtHelper.sendRequest(jwtToken, brokerCode);
                    // Any answer other than "200", including a failed key or token step, is
                    // treated as not registered.
                    if(response == null || !response.equals("200"))
                        throw new Exception("Failed to unregister device");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                error = e;
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception error)
        {
            super.onPostExecute(error);

            if( progressDialog != null && progressDialog.isShowing() )
            {
                progressDialog.dismiss();
                // Cleared before either setChecked call, so neither the error branch nor the
                // success branch opens a dialog.
                notificationToggle.setTag(null);
                if( error != null )
                {
                    notificationToggle.setChecked(false);
                }
                else
                {
                    // Rechecks the saved values read in onResume. For example, flag true with
                    // gcmUsername equal to userName gives on; a different saved user gives off.
                    if(hasDeviceRegistered && userName.equals(gcmUsername))
                        notificationToggle.setChecked(true);
                    else
                        notificationToggle.setChecked(false);
                }

                // The tag is cleared while the state is set, so restoring the toggle raises
                // no prompt. This runs only if the progress dialog was still showing.
                notificationToggle.setTag("toggleTAG");
                // Installed only after the starting state is set, so the listener never sees that
                // change.
                setupToggleListener();
            }
        }

    }

    /**
     * Rationale dialog shown when the system says the phone-state request should be explained. OK
     * sends the same request that requestPhoneStatePermission would.
     */
    private void showPhoneStatePermissionDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Read phone state")
                .setMessage("This app requires the permission to read phone state to continue")
                .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface p1, int p2)
                {
                    // On API 33 and above the notification permission is requested alongside phone
                    // state when it is not yet granted. Otherwise only phone state is requested,
                    // and the result still lands in onRequestPermissionsResult under code 1.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            ActivityCompat.requestPermissions(SettingsPushNotiActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS}, 1);
                        } else {
                            ActivityCompat.requestPermissions(SettingsPushNotiActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                        }
                    } else {
                        ActivityCompat.requestPermissions(SettingsPushNotiActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                    }
                }
            }).create();
        alertDialog.show();
    }

    /**
     * Registration goes ahead only for a signed-in, non-guest user. Without the phone-state
     * permission it first asks for it, and registration then continues from
     * onRequestPermissionsResult.
     */
    private void enablePushNotification()
    {
        if(!AppConfig.isGuestMode && AppConfig.loggedIn)
        {
            if( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED )
            {
                registerGcmDevice();
            }else {
                requestPhoneStatePermission();
            }
        }
    }

    /**
     * Below API 23 it does nothing. From API 23 it either explains the request first or asks
     * straight away, and in both cases the answer comes back under request code 1.
     */
    private void requestPhoneStatePermission()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            if( ContextCompat.checkSelfPermission( this, Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED )
            {
                if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.READ_PHONE_STATE ) )
                {
                    showPhoneStatePermissionDialog();
                }
                else
                {
                    // Same permission array choice as the rationale dialog's OK handler.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS}, 1);
                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                        }
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                    }
                }
            }
        }
    }
}
