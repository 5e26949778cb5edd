package com.sysatec.capacitor.autofill;

public final class R {
    private R() {
    }
}
