/*
 * Checks the TalbeNo plugin by posting its calls through the bridge while Robolectric supplies the
 * phone state. grantPhone and insertSims set permissions and active SIM subscriptions before a
 * call. getPhoneNumbers answers one entry per SIM, and getSimCount answers the number of active
 * subscriptions. Without permissions, a call stays pending behind a permission prompt until
 * AppStart.answerPrompt plays the user's answer.
 */
package com.talbeno.sysatec.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.valrovo.nexocabs.AppStart;
import com.valrovo.nexocabs.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TalbeNoPluginTest {

    private final MainActivity activity = AppStart.launch();

    private JSONObject call(String method, String options) throws Exception {
        return AppStart.call(activity, "TalbeNo", method, options);
    }

    private void grantPhone() {
        // Grants both phone permissions, so getSimCount and getPhoneNumbers answer without a
        // prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
    }

    private void insertSims(String... numbers) {
        SubscriptionInfo[] sims = new SubscriptionInfo[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            // Ids start at 1, so the SIM at index 0 gets id 1; an empty string means that SIM
            // reports no number.
            sims[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setNumber(numbers[i]).buildSubscriptionInfo();
        }
        shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sims);
    }

    @Test
    public void echoAnswersTheValue() throws Exception {
        for (String value : new String[] {"hello", "+34 600"}) {
            assertEquals(value, call("echo", "{value:'" + value + "'}").getJSONObject("data").getString("value"));
        }
    }

    @Test
    public void getPhoneNumbersGivesOneEntryPerSimWithPlaceholderForMissingNumber() throws Exception {
        grantPhone();
        // The empty number belongs to the second SIM, id 2, so its entry becomes "SIM 2: Number
        // unavailable" while the order of the SIMs is kept.
        insertSims("+34600111222", "", "+34600333444");

        assertEquals("[\"+34600111222\",\"SIM 2: Number unavailable\",\"+34600333444\"]",
                call("getPhoneNumbers", "{}").getJSONObject("data").getJSONArray("numbers").toString());
    }

    @Test
    public void belowApi26ReadPhoneStateAloneGivesTheNumber() throws Exception {
        // Only READ_PHONE_STATE is granted here, and the subscription's own number is empty.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        insertSims("");
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        shadowOf(telephony).setLine1Number("+34600111222");

        // SDK_INT is a static field, so the test sets it to 25 for this call only.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            assertEquals("[\"+34600111222\"]",
                    call("getPhoneNumbers", "{}").getJSONObject("data").getJSONArray("numbers").toString());
        } finally {
            // Restoring it in finally keeps a failed assertion from leaving the lowered value for
            // later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void getSimCountCountsActiveSubscriptionsOrZero() throws Exception {
        grantPhone();
        // With no SIM inserted the count is 0 rather than an error.
        assertEquals(0, call("getSimCount", "{}").getJSONObject("data").getInt("count"));

        insertSims("+34600111222", "+34600333444");
        assertEquals(2, call("getSimCount", "{}").getJSONObject("data").getInt("count"));
    }

    @Test
    public void withoutPermissionsAsksForPhoneThenAnswersOnGrant() throws Exception {
        insertSims("+34600111222");

        // Null means no reply yet: the call waits on the permission prompt.
        assertNull(call("getSimCount", "{}"));
        // Allowing grants the requested permissions; the pending call is then answered with the
        // count of the one inserted SIM.
        assertEquals(1, AppStart.answerPrompt(activity, true).getJSONObject("data").getInt("count"));
    }

    @Test
    public void withoutPermissionsAsksForPhoneThenRejectsOnDenial() throws Exception {
        assertNull(call("getPhoneNumbers", "{}"));
        JSONObject denied = AppStart.answerPrompt(activity, false);
        // The rejection names the method that asked, since the reply answers the call that waited
        // on the prompt.
        assertEquals("getPhoneNumbers", denied.getString("methodName"));
        assertEquals("Permission is required to access SIM card information",
                denied.getJSONObject("error").getString("message"));
    }
}
