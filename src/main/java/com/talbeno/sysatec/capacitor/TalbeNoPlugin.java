/*
 * Exposes echo, getPhoneNumbers and getSimCount to JavaScript over a single TalbeNo instance. The
 * two data methods check permissions with the TalbeNo rule. Without them, the call is saved and
 * Capacitor requests the "phone" alias. phonePermsCallback then re-checks and routes by the
 * original method name to the same internal methods used when permission was already present.
 * Results are {"numbers": [...]} and {"count": n}.
 */
package com.talbeno.sysatec.capacitor;

import android.Manifest;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

/**
 * The alias groups both permissions into one request, and its name must match the string given to
 * requestPermissionForAlias.
 */
@CapacitorPlugin(
    name = "TalbeNo",
    permissions = @Permission(
        alias = "phone",
        strings = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS
        }
    )
)
public class TalbeNoPlugin extends Plugin {

    // TalbeNo has no instance fields, so one shared instance serves every call.
    private TalbeNo implementation = new TalbeNo();

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }
    
    // The same rule as TalbeNo: READ_PHONE_NUMBERS is needed only from API 26, where it exists.
    @Override
    public boolean hasRequiredPermissions() {
        return implementation.hasPhonePermissions(getContext());
    }

    @PluginMethod
    public void getPhoneNumbers(PluginCall call) {
        if (!hasRequiredPermissions()) {
            // Not authorized. Request permissions.
            saveCall(call);
            // The last argument must equal the @PermissionCallback method name, or the result
            // never reaches phonePermsCallback.
            requestPermissionForAlias("phone", call, "phonePermsCallback");
            return;
        }
        
        getPhoneNumbersInternal(call);
    }
    
    @PluginMethod
    public void getSimCount(PluginCall call) {
        if (!hasRequiredPermissions()) {
            // Not authorized. Request permissions.
            saveCall(call);
            requestPermissionForAlias("phone", call, "phonePermsCallback");
            return;
        }
        
        getSimCountInternal(call);
    }
    
    @PermissionCallback
    private void phonePermsCallback(PluginCall call) {
        // If either needed permission is denied, the call is rejected.
        if (!hasRequiredPermissions()) {
            // A partial grant also lands here, because hasRequiredPermissions needs both
            // permissions from API 26 on.
            call.reject("Permission is required to access SIM card information");
            return;
        }
        
        // This callback is only requested from the two methods below, and it routes by their
        // JavaScript names.
        String method = call.getMethodName();
        if ("getPhoneNumbers".equals(method)) {
            getPhoneNumbersInternal(call);
        } else if ("getSimCount".equals(method)) {
            getSimCountInternal(call);
        }
    }
    
    // Placeholder and error strings from TalbeNo pass through unchanged as entries of
    // "numbers".
    private void getPhoneNumbersInternal(PluginCall call) {
        try {
            // TalbeNo checks permissions again and returns an empty list without them, so
            // "numbers" may be an empty array.
            List<String> phoneNumbers = implementation.getPhoneNumbers(getContext());
            
            JSArray jsArray = new JSArray();
            for (String number : phoneNumbers) {
                jsArray.put(number);
            }
            
            JSObject ret = new JSObject();
            ret.put("numbers", jsArray);
            call.resolve(ret);
        } catch (Exception e) {
            // The original exception goes with the rejection, and its message is appended to the
            // text.
            call.reject("Error retrieving phone numbers: " + e.getMessage(), e);
        }
    }
    
    private void getSimCountInternal(PluginCall call) {
        try {
            // A count of 0 can mean no permission, no SubscriptionManager, or no active SIM.
            int count = implementation.getSimCount(getContext());
            
            JSObject ret = new JSObject();
            ret.put("count", count);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Error retrieving SIM count: " + e.getMessage(), e);
        }
    }
}
