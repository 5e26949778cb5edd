/*
 * Reads active SIM subscriptions to list one phone-number string per subscription, or to count
 * them. Both public queries follow the same gate: a permission check, then SubscriptionManager,
 * then the active subscription list. A failure at any step gives an empty list or 0 rather than
 * null. The list can mix real numbers with "SIM n: …" placeholder strings. hasPhonePermissions is
 * package-visible so the plugin applies the same rule.
 */
package com.talbeno.sysatec.capacitor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads SIM subscription data. Every method needs both phone permissions (only READ_PHONE_STATE
 * below API 26) and returns an empty result without them.
 */
public class TalbeNo {
    private static final String TAG = "TalbeNo";

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }

    public List<String> getPhoneNumbers(Context context) {
        // Every early return hands back this same empty list, so callers never receive null.
        List<String> phoneNumbers = new ArrayList<String>();
        
        if (!hasPhonePermissions(context)) {
            Log.e(TAG, "Missing required permissions for phone state access");
            return phoneNumbers;
        }

        SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
        if (subscriptionManager == null) {
            return phoneNumbers;
        }

        // The list can be null, for example when no subscription is active. It then yields an
        // empty result like the checks above.
        List<SubscriptionInfo> activeSubscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        if (activeSubscriptions == null) {
            return phoneNumbers;
        }
        
        for (SubscriptionInfo subscriptionInfo : activeSubscriptions) {
            // From API 29 the number is read from SubscriptionInfo. Earlier versions query a
            // TelephonyManager scoped to the subscription ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // For Android 10+ (API level 29+)
                String phoneNumber = subscriptionInfo.getNumber();
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    phoneNumbers.add(phoneNumber);
                } else {
                    // The label number is the entry's 1-based position in the list. With two SIMs
                    // where only the first has a number, the result is [first number, "SIM 2:
                    // Number unavailable"].
                    phoneNumbers.add("SIM " + (phoneNumbers.size() + 1) + ": Number unavailable");
                }
            } else {
                // For older Android versions
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Below API 24 this branch is skipped, so such a subscription adds no entry at
                    // all.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        TelephonyManager simSpecificManager = telephonyManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId());
                        String phoneNumber = simSpecificManager.getLine1Number();
                        
                        if (phoneNumber != null && !phoneNumber.isEmpty()) {
                            phoneNumbers.add(phoneNumber);
                        } else {
                            phoneNumbers.add("SIM " + (phoneNumbers.size() + 1) + ": Number unavailable");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error getting phone number: " + e.getMessage());
                    phoneNumbers.add("SIM " + (phoneNumbers.size() + 1) + ": Error getting number");
                }
            }
        }
        
        return phoneNumbers;
    }

    // Get the count of active SIM cards
    public int getSimCount(Context context) {
        if (!hasPhonePermissions(context)) {
            Log.e(TAG, "Missing required permissions for phone state access");
            return 0;
        }

        SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
        if (subscriptionManager == null) {
            return 0;
        }

        List<SubscriptionInfo> activeSubscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        // Missing permission, no manager and no active subscriptions all give 0, and the caller
        // cannot tell them apart.
        return (activeSubscriptions != null) ? activeSubscriptions.size() : 0;
    }
    
    // Helper method to check if we have the required permissions
    boolean hasPhonePermissions(Context context) {
        // Both permissions must be granted. Having only one counts as missing. Below API 26, where
        // READ_PHONE_NUMBERS does not exist, READ_PHONE_STATE alone is enough.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
               (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED);
    }
}
