/*
 * Stand-in for the app's ad service. It loads and shows no ad and reaches no network; it only
 * logs what an ad service would do.
 */
package com.ads;

import android.app.Activity;
import android.util.Log;

public class AdManager {

    public static void prepare() {
        Log.i("AdManager", "prepare: an interstitial ad would be loaded");
    }

    public static void show(Activity activity) {
        Log.i("AdManager", "show: an interstitial ad would be shown over "
                + activity.getLocalClassName());
    }
}
