/*
 * Checks the SmsAutoFill plugin through the same bridge messages the page posts, with the test
 * acting as both Play services and the consent screen. startOtpListener leaves the call pending
 * and registers a receiver for the SMS_RETRIEVED action. A SUCCESS broadcast opens the consent
 * intent it carries. The user's answer to that screen then resolves the pending call with the SMS,
 * or rejects it. A TIMEOUT broadcast rejects the call at once, and the tests check that no
 * receiver is left afterwards.
 */
package com.sysatec.capacitor.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.valrovo.nexocabs.AppStart;
import com.valrovo.nexocabs.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SmsAutoFillPluginTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own freshly
     * launched activity and bridge.
     */
    private final MainActivity activity = AppStart.launch();
    /**
     * Never sent as is: it serves as the match key for hasReceiverForIntent and as the template
     * that retrieve copies before adding extras.
     */
    private final Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);

    private JSONObject call(String method, String options) throws Exception {
        return AppStart.call(activity, "SmsAutoFill", method, options);
    }

    /** Plays Play services: the SMS_RETRIEVED broadcast, sent with its permission. */
    private JSONObject retrieve(int status, Intent consent) throws Exception {
        // Copying keeps the shared retrieved intent free of extras, so later receiver checks and
        // broadcasts start from a bare action.
        Intent broadcast = new Intent(retrieved).putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        return AppStart.reply(activity, () -> activity.sendBroadcast(broadcast, SmsRetriever.SEND_PERMISSION));
    }

    /** Plays the consent screen: takes the intent the plugin opened and returns the user's answer. */
    private JSONObject consent(int resultCode, Intent data) throws Exception {
        // Takes the next activity started for a result; its action must be "consent", which shows
        // the plugin opened the consent intent from the broadcast.
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("consent", screen.intent.getAction());
        // receiveResult hands the result to the activity as if that screen had finished, and reply
        // returns what the plugin sends to the page.
        return AppStart.reply(activity, () -> shadowOf(activity).receiveResult(screen.intent, resultCode, data));
    }

    /** After the SUCCESS broadcast: no receiver is left, and the user's consent resolves the SMS. */
    private void assertReceiverGoneAndConsentGivesTheSms() throws Exception {
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(retrieved));
        String sms = "Your NexoCabs code is 482913";
        JSONObject reply = consent(Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        assertEquals(sms, reply.getJSONObject("data").getString("message"));
    }

    @Test
    public void echoAnswersTheValue() throws Exception {
        for (String value : new String[] {"hello", "123456"}) {
            assertEquals(value, call("echo", "{value:'" + value + "'}").getJSONObject("data").getString("value"));
        }
    }

    @Test
    public void startOtpListenerResolvesMessageAfterConsent() throws Exception {
        // Null means the bridge sent nothing back yet: the call stays pending until the SMS
        // arrives.
        assertNull(call("startOtpListener", "{}"));
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(retrieved));

        // The SUCCESS broadcast only opens the consent screen, so nothing is sent to the page yet.
        assertNull(retrieve(CommonStatusCodes.SUCCESS, new Intent("consent")));
        assertReceiverGoneAndConsentGivesTheSms();
    }

    @Test
    public void startOtpListenerAgainBeforeTheSmsRemovesBothReceivers() throws Exception {
        call("startOtpListener", "{}");
        call("startOtpListener", "{}");

        retrieve(CommonStatusCodes.SUCCESS, new Intent("consent"));
        assertReceiverGoneAndConsentGivesTheSms();
    }

    @Test
    public void startOtpListenerRejectsWhenConsentDeniedOrTimedOut() throws Exception {
        call("startOtpListener", "{}");
        retrieve(CommonStatusCodes.SUCCESS, new Intent("consent"));
        // A canceled consent with no data rejects the pending call with this message.
        assertEquals("User denied consent or SMS retrieval failed",
                consent(Activity.RESULT_CANCELED, null).getJSONObject("error").getString("message"));

        // A new listener after the rejection; the TIMEOUT broadcast carries no consent intent and
        // is answered straight away.
        call("startOtpListener", "{}");
        JSONObject timeout = retrieve(CommonStatusCodes.TIMEOUT, null);
        assertEquals("Failed to retrieve SMS.", timeout.getJSONObject("error").getString("message"));
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(retrieved));
    }
}
