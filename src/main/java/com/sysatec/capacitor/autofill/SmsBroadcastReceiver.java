/*
 * Turns SMS retriever broadcasts into a success callback carrying the consent intent, or a failure
 * callback. It reads the Status object from the intent extras and forwards the outcome to the
 * single listener field. The field must be set before registration because onReceive calls it
 * directly.
 */
package com.sysatec.capacitor.autofill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    public SmsBroadcastReceiverListner smsBroadcastReceiverListner;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored, and no callback runs.
        if(SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())){
            Bundle bundle = intent.getExtras();
            Status smsRetrieverStatus = (Status)bundle.get(SmsRetriever.EXTRA_STATUS);
            int statusCode = smsRetrieverStatus.getStatusCode();
            // SUCCESS reaches onSuccess. TIMEOUT and any other status code reach onFailure.
            switch (statusCode){
                case CommonStatusCodes.SUCCESS:
                    // On success, this extra holds the intent that opens the system consent prompt
                    // for the matched message.
                    Intent consentIntent = bundle.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                    smsBroadcastReceiverListner.onSuccess(consentIntent);
                    break;
                case CommonStatusCodes.TIMEOUT:
                default:
                    smsBroadcastReceiverListner.onFailure();
                    break;
            }
        }
    }

    public interface SmsBroadcastReceiverListner{
        void onSuccess(Intent intent);
        void onFailure();
    }
}
