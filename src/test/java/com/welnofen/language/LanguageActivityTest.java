/*
 * Drives the language activity under Robolectric through its launch, permission and root-check
 * paths, reading back the dialogs, started intents and toasts it produces. Helpers launch it from
 * the package's launcher intent, grant CHANGE_CONFIGURATION, or make the WRITE_SETTINGS app-op
 * fail. Root-check tests rely on AsyncTask's serial executor: holdTasks blocks it so the check
 * stays pending, and LocaleHelperTest.finishTasks later drains it and runs what the tasks posted
 * to the main looper. Each test sets permissions before launching, since the dialogs are expected
 * right after launch.
 */
package com.welnofen.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.CheckBox;

import com.ads.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    /**
     * Resolves a string resource through the application, for tests that hold no activity
     * reference.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Going through the launcher intent also checks that LanguageActivity is the package's entry
     * point; setup() then takes it through create, start and resume.
     */
    static LanguageActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LanguageActivity.class.getName(), launcher.getComponent().getClassName());
        return (LanguageActivity) Robolectric.buildActivity(LanguageActivity.class, launcher)
                .setup().get();
    }

    @Test
    public void startsFromTheLauncherAndShowsTheEnglishNumbersCheckbox() {
        LanguageActivity activity = launch();
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertSame(activity.getApplicationContext(), MainApplication.getAppContext());

        CheckBox cb = activity.findViewById(R.id.cbNumber);
        assertEquals(activity.getString(R.string.english_numbers), cb.getText().toString());
        assertFalse(cb.isChecked());

        // commit() writes synchronously, so the second launch below reads english_numbers_enabled
        // as true and must restore the checked box from it.
        activity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("english_numbers_enabled", true).commit();
        cb = launch().findViewById(R.id.cbNumber);
        assertTrue(cb.isChecked());
    }

    static void grantChangeConfiguration() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CHANGE_CONFIGURATION);
    }

    /**
     * MODE_ERRORED on the write-settings op for this uid and package makes the app read as lacking
     * that grant.
     */
    static void denyWriteSettings() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
    }

    static String message(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void withoutWriteSettingsAsksAtStartAndOnApply() {
        grantChangeConfiguration();
        denyWriteSettings();
        LanguageActivity activity = launch();
        // The dialog is read with no looper idling, so the write-settings check must have run
        // during launch itself.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.writing_system_perm_required), message(alert));

        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Dialog button handling is posted to the main looper; idling it runs that before the
        // started activity is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals(Uri.parse("package:com.welnofen.language"), started.intent.getData());
        // The neutral button must open the system write-settings screen for this package with
        // request code 1900, the same code fed to onRequestPermissionsResult in the next test.
        assertEquals(1900, started.requestCode);

        activity.findViewById(R.id.btnApply).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing Apply while the grant is still missing must build a new dialog instead of
        // reshowing the first one.
        assertNotSame(alert, again);
        assertEquals(activity.getString(R.string.writing_system_perm_required), message(again));
    }

    @Test
    public void deniedWriteSettingsResultAsksAgain() {
        grantChangeConfiguration();
        LanguageActivity activity = launch();
        String[] permissions = {Manifest.permission.WRITE_SETTINGS};
        // onRequestPermissionsResult is called directly: a granted result for 1900 must show
        // nothing, while a denied one must show the write_sys_settings_perm prompt.
        activity.onRequestPermissionsResult(1900, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onRequestPermissionsResult(1900, permissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_sys_settings_perm), message(alert));
        // The negative button must dismiss the prompt.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());

        activity.onRequestPermissionsResult(1900, permissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        alert = ShadowAlertDialog.getLatestAlertDialog();
        // The app-op is made to fail only after the second denial prompt is up, so the positive
        // button's recheck finds the grant missing and must lead to the
        // writing_system_perm_required dialog.
        denyWriteSettings();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertEquals(activity.getString(R.string.writing_system_perm_required),
                message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** Holds AsyncTasks back until the latch is counted down. */
    static CountDownLatch holdTasks() {
        // The serial executor runs one task at a time, so a task waiting on the latch holds back
        // every AsyncTask started after it until countDown is called.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> {
            hold.await();
            return null;
        }));
        return hold;
    }

    @Test
    public void checksRootAtStartOnlyWithoutThePermission() throws Exception {
        grantChangeConfiguration();
        launch();
        // With CHANGE_CONFIGURATION granted, launch must open no dialog at all, so no root check
        // is shown.
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.CHANGE_CONFIGURATION);
        // Blocking the executor before launch keeps the root check pending, so its progress dialog
        // can be seen while still showing.
        CountDownLatch hold = holdTasks();
        launch();
        ProgressDialog dialog = LanguageActivity.getRootProgressDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.checking_root_access_),
                shadowOf(dialog).getMessage().toString());

        // Releasing the latch lets the check run; finishTasks waits for it and delivers its
        // result, which must close the dialog.
        hold.countDown();
        LocaleHelperTest.finishTasks();
        assertFalse(dialog.isShowing());
        // Idling past the 20 seconds at which the other test sees the timeout toast shows that no
        // timeout fires once the check has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void rootCheckToastsWhenTimedOutOrNoRoot() throws Exception {
        CountDownLatch hold = holdTasks();
        LanguageActivity activity = launch();
        // With the permission missing and the check held, 20 seconds on the main looper must close
        // the dialog with the timeout toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(LanguageActivity.getRootProgressDialog().isShowing());
        assertEquals(text(R.string.timeout_reached_while_asking_for_root_access),
                ShadowToast.getTextOfLatestToast());
        // Releasing and draining the held task leaves AsyncTask's executor empty before the direct
        // call below.
        hold.countDown();
        LocaleHelperTest.finishTasks();

        // onPostExecute is called directly with a null result, which must produce the root_info
        // toast.
        activity.new RootCheckTask().onPostExecute(null);
        assertEquals(text(R.string.root_info), ShadowToast.getTextOfLatestToast());
    }
}
