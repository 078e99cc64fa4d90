// Stand-in for the in-app billing helper's Base64 (com.android.vending.billing), which no registry
// serves: standard Base64 without line breaks, handed on to Android's own encoder.
package com.android.vending.billing;

public class Base64 {
    private Base64() {
    }

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
