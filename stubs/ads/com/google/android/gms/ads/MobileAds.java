/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds, which no registry here serves. It loads
 * nothing and reaches no network; it only logs what the SDK would do.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context) {
        Log.i("MobileAds", "initialize: " + context.getPackageName());
    }
}
