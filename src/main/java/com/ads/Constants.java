package com.ads;

/**
 * Holds no state; the private constructor keeps it from being instantiated.
 */
public final class Constants {

    // The app's preferences file.
    public static final String PREFS_NAME = "language_prefs";

    // Run through su to gain the permission that LocaleHelper.hasRootAccess checks.
    public static final String ROOT_COMMAND =
            "pm grant com.welnofen.language android.permission.CHANGE_CONFIGURATION";

    private Constants() {
    }
}
