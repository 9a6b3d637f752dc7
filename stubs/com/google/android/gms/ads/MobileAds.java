package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for AdMob's SDK entry point, which is not served here: there is nothing to start. */
public class MobileAds {
    public static void initialize(Context context) {
    }
}
