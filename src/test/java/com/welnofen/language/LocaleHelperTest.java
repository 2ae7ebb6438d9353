/*
 * Checks LocaleHelper through the activity's Apply button and through its string decryption.
 * Applying is observed through ActivityManagerNative.getDefault(), whose configuration here
 * changes only when CHANGE_CONFIGURATION is held, so one test checks the new locale and another
 * that it stays unchanged behind an error dialog. finishTasks and applyAndWait are shared with
 * LanguageActivityTest to drain AsyncTask work and then main-looper messages, in that order.
 */
package com.welnofen.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManagerNative;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.ads.Constants;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    /** Waits for the AsyncTasks queued so far, then runs what they posted to the main looper. */
    static void finishTasks() throws Exception {
        // A no-op task on the serial executor can only run after every earlier AsyncTask finishes,
        // so waiting on it (up to 60 seconds) waits for them; idling the main looper then delivers
        // their onPostExecute and other posts.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks Apply, drains background work, then advances the main looper 250 ms before reading
     * the system configuration; the tests below expect the new locale to be in place by then.
     */
    static Configuration applyAndWait(LanguageActivity activity) throws Exception {
        activity.findViewById(R.id.btnApply).performClick();
        finishTasks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return ActivityManagerNative.getDefault().getConfiguration();
    }

    @Test
    public void applySetsArabicAndEnglishNumbersFromTheCheckbox() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CHANGE_CONFIGURATION);
        LanguageActivity activity = LanguageActivityTest.launch();

        Configuration cfg = applyAndWait(activity);
        // The apply progress dialog is still up at 250 ms and must be closed by 5000 ms, the 250
        // here plus the 4750 idled below.
        assertTrue(LanguageActivity.getApplyProgressDialog().isShowing());
        assertEquals(activity.getString(R.string.applying_arabic_language),
                shadowOf(LanguageActivity.getApplyProgressDialog()).getMessage().toString());
        // An unchecked English-numbers box yields plain ar, right-to-left layout and userSetLocale
        // set.
        assertEquals("ar", cfg.getLocales().get(0).toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, cfg.getLayoutDirection());
        assertTrue(cfg.userSetLocale);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4750));
        assertFalse(LanguageActivity.getApplyProgressDialog().isShowing());

        ((CheckBox) activity.findViewById(R.id.cbNumber)).setChecked(true);
        // Checking the box must itself persist english_numbers_enabled, and the next apply must
        // then use ar_MA instead of ar.
        assertTrue(activity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("english_numbers_enabled", false));
        assertEquals("ar_MA", applyAndWait(activity).getLocales().get(0).toString());
    }

    @Test
    public void applyWithoutThePermissionSaysSoAndKeepsTheLocale() throws Exception {
        LanguageActivity activity = LanguageActivityTest.launch();
        // Draining first lets the root check started by a launch without the permission finish
        // before the configuration is sampled.
        finishTasks();
        Configuration before = ActivityManagerNative.getDefault().getConfiguration();

        Configuration after = applyAndWait(activity);
        // Without CHANGE_CONFIGURATION the locale list is unchanged and the latest dialog must be
        // the showing sorry_no_perms_granted alert.
        assertEquals(before.getLocales(), after.getLocales());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.sorry_no_perms_granted),
                shadowOf(alert).getMessage().toString());
    }

    @Test
    public void decryptStringReadsAesCbcWithTheCipherKey() throws Exception {
        // Encrypts with AES/CBC/PKCS5Padding, the UTF-8 bytes of getCipherKey as the key and an IV
        // of sixteen zero bytes, which decryptString must reverse; three bytes are not a whole
        // 16-byte AES block, so decryptString must return null for them.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                LocaleHelper.getCipherKey().getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new byte[16]));
        byte[] encrypted = cipher.doFinal("ar_MA".getBytes(StandardCharsets.UTF_8));

        assertEquals("ar_MA", LocaleHelper.decryptString(encrypted));
        assertNull(LocaleHelper.decryptString(new byte[]{1, 2, 3}));
    }
}
