/*
 * Listens to the fingerprint sensor only while the dialog is resumed: onResume starts
 * authentication with a new CancellationSignal around the cipher given to setCipher, and onPause
 * cancels it. A match runs onFingerprintAccepted, which either hands the password to the hosting
 * activation screen or asks the hosting login screen to decrypt and log in, and then the dialog
 * closes. A finger that doesn't match, or an error, only updates the status text. setCipher, and
 * setPassword for activation, must be called before the dialog resumes.
 */
package com.valrotia.android.stock.fingerprint;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.valrotia.android.stock.activity.ActivateTouchIDActivity;
import com.valrotia.android.stock.activity.LoginActivity;

import javax.crypto.Cipher;

import ph.com.utrade.stock.R;

/**
 * Asks for a fingerprint to unlock the cipher. With a password set (Touch ID activation) the
 * unlocked cipher encrypts and stores it; without one (Touch ID login) it decrypts the stored
 * password and logs in with it. The title comes from the FINGERPRINT_DIALOG_TITLE argument.
 */
public class FingerprintDialogFragment extends DialogFragment {

    /**
     * Wrapped in the CryptoObject so that the sensor unlocks this cipher for use after a match.
     */
    private Cipher cipher;
    /**
     * Null selects the login path in onFingerprintAccepted.
     */
    private String password;
    private CancellationSignal cancellationSignal;
    private TextView statusView;

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.fingerprintTitle);
        // Without the argument, the title from the layout stays.
        if (getArguments() != null && getArguments().getString("FINGERPRINT_DIALOG_TITLE") != null) {
            titleView.setText(getArguments().getString("FINGERPRINT_DIALOG_TITLE"));
        }
        statusView = (TextView) view.findViewById(R.id.fingerprintStatus);
        ((Button) view.findViewById(R.id.fingerprintCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh signal on each resume, because onPause cancels the previous one and a cancelled
        // signal stays cancelled.
        cancellationSignal = new CancellationSignal();
        FingerprintManagerCompat.from(getActivity()).authenticate(new FingerprintManagerCompat.CryptoObject(cipher), 0,
                cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        // The host acts on the match before the dialog closes.
                        onFingerprintAccepted();
                        dismiss();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A finger that doesn't match leaves the sensor listening for another try.
                        statusView.setText(R.string.fingerprint_not_recognized);
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // An error ends this authentication; the sensor listens again only after
                        // the dialog pauses and resumes.
                        statusView.setText(errString);
                    }
                }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening to the sensor while the dialog is away, and for good once dismissed.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private void onFingerprintAccepted() {
        if (password != null) {
            // The host must be an ActivateTouchIDActivity when a password is set and a
            // LoginActivity otherwise, or these casts throw ClassCastException.
            ActivateTouchIDActivity activity = (ActivateTouchIDActivity) getActivity();
            activity.onFingerprintEncrypted(activity.encryptAndStore(password));
        } else {
            LoginActivity activity = (LoginActivity) getActivity();
            String storedPassword = activity.decryptStoredValue("EncryptedPassword");
            // If nothing was decrypted, no login starts, though the dialog still closes.
            if (storedPassword != null) {
                activity.loginWithTouchId(storedPassword);
            }
        }
    }
}
