/*
 * Changes the system-wide locale to Arabic, or to Arabic (Morocco) when English numbers are
 * wanted, through the hidden activity manager service. LocaleApplyTask first runs
 * Constants.ROOT_COMMAND through su in the background if CHANGE_CONFIGURATION is not held. On the
 * main thread it then calls applyLocale, which posts the real configuration update 250 ms later on
 * the shared main-looper handler. Root access counts as granted exactly when that permission is
 * held, so hasRootAccess and requestRootAccess both rest on hasChangePermission. An AES/CBC
 * decryption helper with a zero IV sits alongside.
 */
package com.welnofen.language;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.AlertDialog;
import android.app.IActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.ads.Constants;
import com.ads.RootShell;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LocaleHelper {

    /**
     * Created on the first getMainHandler call and bound to the main looper, so posted runnables
     * run on the UI thread whatever thread posts them.
     */
    public static Handler mainHandler = null;

    public static void applyLocale(Context context, final boolean useEnglishNumbers) {
        // Update the system locale
        updateSystemLocale(context, useEnglishNumbers);
    }

    /**
     * checkCallingOrSelfPermission also counts this process's own grant, so the answer reflects
     * whether this app holds CHANGE_CONFIGURATION.
     */
    public static boolean hasChangePermission(Context context) {
        return (context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_CONFIGURATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    public static class LocaleApplyTask extends AsyncTask<Object, Void, Void> {

        /**
         * Kept so onPostExecute can reach the execute arguments: index 0 is a Boolean and index 1
         * is a Context.
         */
        public Object[] args = null;

        public boolean rootAvailable = false;

        @Override
        public Void doInBackground(Object... params) {
            args = params;

            rootAvailable = RootShell.SU.isAvailable();

            // Runs the su command only while the permission is missing.
            if (!LocaleHelper.hasRootAccess((Context) args[1])) {
                RootShell.SU.runCommand(Constants.ROOT_COMMAND);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs on the main thread, only after doInBackground, and with it any su command, has
            // returned.
            LocaleHelper.applyLocale((Context) args[1], (Boolean) args[0]);
        }
    }

    /**
     * The AES key is the UTF-8 bytes of getCipherKey, so their length must be 16, 24 or 32 or init
     * throws. The IV is all zeros. Any failure, including bad padding, is printed and null is
     * returned.
     */
    public static String decryptString(byte[] toDecrypt) {
        try {
            byte[] keyBytes = getCipherKey().getBytes(Charset.forName("UTF-8"));
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));
            byte[] decrypted = cipher.doFinal(toDecrypt);
            return new String(decrypted, Charset.forName("UTF-8"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static class RootRequestTask extends AsyncTask<String, Void, Void> {

        @Override
        public Void doInBackground(String... params) {
            try {
                // Runs every string passed to execute as a su command. Failures are only printed.
                RootShell.SU.runCommands(params);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static String getCipherKey() {
        return "REPLACE_WITH_KEY";
    }

    /**
     * Skips the request when CHANGE_CONFIGURATION is held. Otherwise it runs
     * Constants.ROOT_COMMAND on a background task and returns at once.
     */
    public static void requestRootAccess(Context context) {
        if (!hasRootAccess(context)) {
            new RootRequestTask().execute(Constants.ROOT_COMMAND);
        }
    }

    public static boolean hasRootAccess(Context context) {
        return hasChangePermission(context);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // updateSystemLocale
    //////////////////////////////////////////////////////////////////////////////////////////////
    @SuppressLint("NewApi")
    public static void updateSystemLocale(final Context context, final boolean useEnglishNumbers) {
        // Does not wait for the root request; the 250 ms delay below only gives it a head start.
        requestRootAccess(context);
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // YOU NEED TO ADD THE PERMISSION android.permission.CHANGE_CONFIGURATION TO YOUR
                // MANIFEST!!!
                try {
                    IActivityManager iActMng;
                    // Before API 26 the service comes from ActivityManagerNative. From API 26 on
                    // it is read reflectively through the hidden static
                    // ActivityManager.getService.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        iActMng = ActivityManagerNative.getDefault();
                    } else {
                        Method getServiceMethod = ActivityManager.class.getDeclaredMethod(
                                "getService");
                        iActMng = (IActivityManager) getServiceMethod.invoke(null);
                    }

                    // Apply the locale through the activity manager and mark it as user-set.
                    Configuration actCfg = iActMng.getConfiguration();
                    // English numbers pick ar-MA and plain Arabic is used otherwise. The layout
                    // direction follows the locale, which gives right-to-left.
                    Locale locale = useEnglishNumbers ? new Locale("ar", "MA") : new Locale("ar");
                    actCfg.setLocale(locale);
                    actCfg.setLayoutDirection(locale);
                    try {
                        // userSetLocale is a hidden field. If it is absent or inaccessible, the
                        // update goes ahead without it.
                        actCfg.getClass().getField("userSetLocale").set(actCfg, true);
                    } catch (Throwable e) {
                    }
                    // Uses updatePersistentConfiguration from API 26 and updateConfiguration
                    // before that.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        iActMng.updateConfiguration(actCfg);
                    } else {
                        iActMng.updatePersistentConfiguration(actCfg);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    // A SecurityException means the permission is missing. The alert is built on
                    // the context passed in, which from the apply flow is the activity.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.app_name)
                            .setMessage(context.getString(R.string.sorry_no_perms_granted))
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }

                // Retry through ActivityManagerNative; request root access again on failure
                try {
                    // Runs after the first attempt whatever its outcome, repeating the change
                    // through ActivityManagerNative and the public locale field. Any failure here
                    // requests root again.
                    IActivityManager iActMng = ActivityManagerNative.getDefault();
                    Configuration actCfg = iActMng.getConfiguration();
                    if (useEnglishNumbers) {
                        actCfg.locale = new Locale("ar", "MA");
                    } else {
                        actCfg.locale = new Locale("ar");
                    }
                    actCfg.setLayoutDirection(actCfg.locale);
                    try {
                        actCfg.getClass().getField("userSetLocale").set(actCfg, true);
                    } catch (Throwable ex) {
                    }
                    iActMng.updateConfiguration(actCfg);
                } catch (Throwable e) {
                    requestRootAccess(context);
                    e.printStackTrace();
                }
            }
        }, 250);
    }
}
