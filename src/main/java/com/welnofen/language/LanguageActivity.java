/*
 * Hosts a screen that switches the device locale to Arabic. A checkbox stores whether English
 * digits should be used, and the apply button starts LocaleHelper.LocaleApplyTask with that flag
 * and this activity. When CHANGE_CONFIGURATION is not granted at start, a RootCheckTask runs
 * behind a non-cancelable progress dialog, racing a 20-second timeout runnable on the shared main
 * handler, and whichever finishes first closes the dialog. The apply flow likewise shows a dialog
 * that a 5-second dismiss runnable closes. Dialogs and the context sit in static fields so the
 * static runnables can reach them, and write-settings permission is checked on create and on every
 * apply.
 */
package com.welnofen.language;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.ads.AdManager;
import com.ads.Constants;
import com.ads.PermissionHelper;
import com.ads.PermissionRequester;
import com.ads.RootShell;
import com.google.android.gms.ads.MobileAds;

public class LanguageActivity extends Activity {

    /**
     * Set to this activity in onCreate. The static runnables and RootCheckTask use it for toasts,
     * and the apply flow uses it to build dialogs.
     */
    public static Context appContext = null;

    public static ProgressDialog rootProgressDialog = null;
    /**
     * Opened in onCreate from Constants.PREFS_NAME and read through getPrefs, so reading it before
     * onCreate gives null.
     */
    public SharedPreferences prefs = null;

    public static ProgressDialog applyProgressDialog = null;

    /**
     * Posted 20000 ms after the root check starts. If RootCheckTask.onPostExecute has not removed
     * it by then, it closes the root dialog and shows a timeout toast. Exceptions are only
     * printed, so a failure here does not crash the main thread.
     */
    public static Runnable rootTimeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (getRootProgressDialog() != null && getRootProgressDialog().isShowing()) {
                    getRootProgressDialog().dismiss();
                }

                Toast.makeText(appContext,
                        R.string.timeout_reached_while_asking_for_root_access,
                        Toast.LENGTH_LONG).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    // Dismisses the progress dialog shown while the language is applied.
    public static Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (getApplyProgressDialog() != null && getApplyProgressDialog().isShowing()) {
                    getApplyProgressDialog().dismiss();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    public static ProgressDialog getRootProgressDialog() {
        return rootProgressDialog;
    }

    public static SharedPreferences getPrefs(LanguageActivity activity) {
        return activity.prefs;
    }

    public static ProgressDialog getApplyProgressDialog() {
        return applyProgressDialog;
    }

    /**
     * Returns the same dialog it stores, so the caller can set and then use it through
     * getApplyProgressDialog.
     */
    public static ProgressDialog setApplyProgressDialog(ProgressDialog dialog) {
        applyProgressDialog = dialog;
        return dialog;
    }

    public static Runnable getDismissTask() {
        return dismissTask;
    }

    public static Runnable getRootTimeoutTask() {
        return rootTimeoutTask;
    }

    /**
     * On API 23 and above, WRITE_SETTINGS is a special permission that only
     * Settings.System.canWrite reports. Below that level it is checked as an ordinary permission.
     * When it is missing, the user is prompted through showPermissionDialog; when it is granted,
     * nothing happens.
     */
    public void checkWriteSettings(Activity activity) {
        boolean hasWriteSettingPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettingPermission = Settings.System.canWrite(activity);
        } else {
            hasWriteSettingPermission = PermissionHelper.checkSelfPermission(activity, "android.permission.WRITE_SETTINGS") ==
                    PackageManager.PERMISSION_GRANTED;
        }
        if (!hasWriteSettingPermission) {
            showPermissionDialog(getString(R.string.writing_system_perm_required));
        }
    }

    /**
     * The single neutral button opens the system write-settings screen for this package on API 23
     * and above, and its return reaches onActivityResult. Otherwise it asks at runtime, and the
     * answer reaches onRequestPermissionsResult. Both paths use request code 1900.
     */
    public final void showPermissionDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 1900);
                        } else {
                            PermissionRequester.requestPermissions(LanguageActivity.this,
                                    new String[]{"android.permission.WRITE_SETTINGS"},
                                    1900);
                        }
                    }
                }).show();
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1900 is only used with startActivityForResult on API 23 and above, so
        // canWrite is reached only where it exists. The result code is ignored and the real
        // permission state decides. Success only logs.
        if (requestCode == 1900 && Settings.System.canWrite(this)) {
            Log.d("TAG", "onActivityResult: MainActivity.CODE_WRITE_SETTINGS_PERMISSION success");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        // Must be set before the progress dialogs below are built with it and before RootCheckTask
        // can run.
        appContext = this;

        // Initialize the MobileAds SDK
        try {
            // Ad SDK failures are logged and ignored so the screen still loads.
            MobileAds.initialize(this);
        } catch (Throwable e) {
            Log.e(getPackageName(), e.toString());
        }

        // Load preferences
        prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        // Without the configuration permission, check whether root access is available
        if (PermissionHelper.checkSelfPermission(appContext, Manifest.permission.CHANGE_CONFIGURATION) != PackageManager.PERMISSION_GRANTED) {
            rootProgressDialog = new ProgressDialog(appContext);
            rootProgressDialog.setMessage(getString(R.string.checking_root_access_));
            // Non-cancelable, so only RootCheckTask.onPostExecute, the timeout runnable or
            // onDestroy closes it.
            rootProgressDialog.setCancelable(false);
            rootProgressDialog.show();

            new RootCheckTask().execute();
            // Acts as a guard in case the su check hangs. onPostExecute removes this runnable when
            // the check ends first.
            LocaleHelper.getMainHandler().postDelayed(getRootTimeoutTask(), 20000);
        }

        AdManager.prepare();

        // Button
        Button applyButton = findViewById(R.id.btnApply);

        // Checkbox "use english numbers"
        CheckBox cb = findViewById(R.id.cbNumber);
        // Restores the saved choice, defaulting to false. The listener is attached afterwards, so
        // restoring the state does not write it back.
        cb.setChecked(getPrefs(this).getBoolean("english_numbers_enabled", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the apply button, which reads the same key, sees
                // the new value at once.
                getPrefs(LanguageActivity.this).edit().putBoolean(
                        "english_numbers_enabled",
                        isChecked).commit();
            }
        });
        cb.setText(R.string.english_numbers);

        // Apply Button
        applyButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                try {
                    AdManager.show(LanguageActivity.this);

                    // Cancels a dismiss pending from an earlier click so it cannot close the new
                    // dialog early. Each click then schedules its own 5-second dismissal.
                    LocaleHelper.getMainHandler().removeCallbacks(getDismissTask());

                    setApplyProgressDialog(new ProgressDialog(appContext));
                    getApplyProgressDialog().setMessage(
                            getString(R.string.applying_arabic_language));
                    getApplyProgressDialog().setCancelable(false);
                    getApplyProgressDialog().show();

                    // Prompts for write-settings permission if needed. The locale task below
                    // starts regardless of the user's answer.
                    checkWriteSettings(LanguageActivity.this);

                    // Arguments are positional: index 0 is the Boolean flag and index 1 is the
                    // Context. LocaleApplyTask casts them in that order.
                    new LocaleHelper.LocaleApplyTask().execute(getPrefs(LanguageActivity.this).
                                    getBoolean("english_numbers_enabled", false),
                            LanguageActivity.this);

                    // Closes the dialog after 5000 ms whether or not the change is done.
                    // LocaleHelper applies the configuration 250 ms after the task's
                    // onPostExecute.
                    LocaleHelper.getMainHandler().postDelayed(getDismissTask(), 5000);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        checkWriteSettings(this);
    }

    @Override
    public void onDestroy() {
        // Dismiss the progress dialogs
        if (rootProgressDialog != null && rootProgressDialog.isShowing()) {
            rootProgressDialog.dismiss();
        }

        if (applyProgressDialog != null && applyProgressDialog.isShowing()) {
            applyProgressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dialog appears for any other request code, or when the first result is not granted.
        // An empty grantResults array would throw here.
        if (requestCode != 1900 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.write_sys_settings_perm))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // Yes re-runs the write-settings check, which shows the prompt again only
                        // if the permission is still missing.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            checkWriteSettings(LanguageActivity.this);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * Runs the su availability check off the main thread. Back on the main thread, it closes the
     * root dialog, cancels the timeout, and then either tells the user root is missing or starts a
     * root request.
     */
    public class RootCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
         * It stays false when the check throws.
         */
        public boolean rootAvailable = false;

        @Override
        public Void doInBackground(Void... params) {
            try {
                rootAvailable = RootShell.SU.isAvailable();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Dismiss the progress dialog
            try {
                if (getRootProgressDialog() != null) {
                    getRootProgressDialog().dismiss();
                }
                // Removes the timeout runnable from the shared main handler so it cannot fire
                // after the check has finished.
                LocaleHelper.getMainHandler().removeCallbacks(getRootTimeoutTask());
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Request root access (if root was detected)
            try {
                if (!rootAvailable) {
                    if (appContext != null) {
                        Toast.makeText(appContext, R.string.root_info, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // requestRootAccess does nothing when CHANGE_CONFIGURATION is already held.
                    LocaleHelper.requestRootAccess(appContext);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
