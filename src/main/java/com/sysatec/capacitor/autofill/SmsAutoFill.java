/*
 * Declares a callback interface for consent-intent, OTP and error events, and a request-code
 * constant.
 */
package com.sysatec.capacitor.autofill;

import android.content.Intent;

public class SmsAutoFill {
    public interface OtpListener {
        void onConsentIntent(Intent consentIntent);
        void onOtpReceived(String otp);
        void onError(String error);
    }

    public static final int SMS_CONSENT_REQUEST = 200;
}
