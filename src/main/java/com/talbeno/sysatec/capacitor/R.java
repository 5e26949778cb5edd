package com.talbeno.sysatec.capacitor;

public final class R {
    private R() {
    }
}
