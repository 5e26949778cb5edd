/*
 * Exposes to JavaScript an echo and an SMS user-consent flow that returns an incoming message.
 * startOtpListener asks Play services to start listening for a consent-eligible SMS, then
 * registers an SmsBroadcastReceiver for the retriever broadcast. On success the receiver's
 * listener unregisters itself and launches the consent screen bound to the same PluginCall.
 * onSmsConsentResult then resolves or rejects that call. The call stays pending from
 * startOtpListener until one of these paths settles it.
 */
package com.sysatec.capacitor.autofill;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;

@CapacitorPlugin(name = "SmsAutoFill")
public class SmsAutoFillPlugin extends Plugin {

    private static final String TAG = "SmsAutoFillPlugin";
    /**
     * Replaced on every startOtpListener call. The listener uses a local copy, so it always
     * unregisters the receiver it was attached to.
     */
    SmsBroadcastReceiver smsBroadcastReceiver;
    private static final int SMS_CONSENT_REQUEST = 200;

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void startOtpListener(PluginCall call) {
        // A null sender lets a message from any number trigger the consent prompt.
        startSmsUserConsent();
        // Nothing resolves the call here. It is settled later by onFailure, or by
        // onSmsConsentResult once the consent screen closes.
        registerBroadCastReceiver(call);
    }

    /**
     * Capacitor finds this method by the name string passed to startActivityForResult below, so
     * renaming it breaks the flow.
     */
    @ActivityCallback
    private void onSmsConsentResult(PluginCall call, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The whole SMS text is returned under "message". No OTP is extracted from it here.
            String message = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            JSObject data = new JSObject();
            data.put("message", message);
            call.resolve(data);
        } else {
            // A user cancel and a result without data both land here with the same message.
            call.reject("User denied consent or SMS retrieval failed");
        }
    }

    private void startSmsUserConsent(){
        SmsRetrieverClient client = SmsRetriever.getClient(getActivity());
        client.startSmsUserConsent(null);
    }

    private void registerBroadCastReceiver(PluginCall call){
        smsBroadcastReceiver = new SmsBroadcastReceiver();
        SmsBroadcastReceiver receiver = smsBroadcastReceiver;
        smsBroadcastReceiver.smsBroadcastReceiverListner = new SmsBroadcastReceiver.SmsBroadcastReceiverListner() {
            @Override
            public void onSuccess(Intent consentIntent) {
                Log.d(TAG, "onSuccess: starting activity result");
                // Unregistering before the consent screen opens makes the receiver one-shot, so
                // later broadcasts cannot settle this call again.
                getContext().unregisterReceiver(receiver);
                startActivityForResult(call, consentIntent, "onSmsConsentResult");
            }

            @Override
            public void onFailure() {
                Log.e(TAG, "SMS retrieval failed");
                getContext().unregisterReceiver(receiver);
                call.reject("Failed to retrieve SMS.");
            }
        };

        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Only senders holding SmsRetriever.SEND_PERMISSION can deliver. The receiver is exported
        // because the broadcast comes from Play services. The null handler runs onReceive on the
        // main thread.
        ContextCompat.registerReceiver(
                getContext(),
                smsBroadcastReceiver,
                intentFilter,
                SmsRetriever.SEND_PERMISSION,
                null,
                ContextCompat.RECEIVER_EXPORTED
        );
    }

}
