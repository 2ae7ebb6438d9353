package com.welnofen.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.ads.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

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

        activity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("english_numbers_enabled", true).commit();
        cb = launch().findViewById(R.id.cbNumber);
        assertTrue(cb.isChecked());
    }
}
