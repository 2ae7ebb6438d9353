/*
 * Stand-in for the device's activity manager service, which Robolectric (the host here) answers
 * with a null proxy. It keeps the system Configuration and, as the device does, refuses to change
 * it when the app lacks android.permission.CHANGE_CONFIGURATION. The two shadows below serve it
 * from ActivityManager.getService() and ActivityManagerNative.getDefault(); they are listed in
 * src/test/resources/robolectric.properties.
 */
package host;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManagerNative;

public class ActivityManagerService extends IActivityManager.Default {

    private static ActivityManagerService service;

    private Configuration configuration = new Configuration(Resources.getSystem().getConfiguration());

    static synchronized ActivityManagerService get() {
        if (service == null) {
            service = new ActivityManagerService();
        }
        return service;
    }

    @Override
    public synchronized Configuration getConfiguration() {
        return new Configuration(configuration);
    }

    @Override
    public synchronized boolean updateConfiguration(Configuration values) {
        RuntimeEnvironment.getApplication().enforceCallingOrSelfPermission(
                Manifest.permission.CHANGE_CONFIGURATION, "updateConfiguration()");
        // The stub stores values whole; the device's service merges only the fields set in values
        // into its current configuration.
        configuration = new Configuration(values);
        return true;
    }

    @Override
    public void updatePersistentConfiguration(Configuration values) {
        updateConfiguration(values);
    }

    @Implements(ActivityManager.class)
    public static class ShadowService extends ShadowActivityManager {

        @Implementation(minSdk = Build.VERSION_CODES.O)
        protected static IActivityManager getService() {
            return get();
        }

        @Resetter
        public static void reset() {
            ShadowActivityManager.reset();
            synchronized (ActivityManagerService.class) {
                service = null;
            }
        }
    }

    @Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
    public static class ShadowNative extends ShadowActivityManagerNative {

        @Implementation
        public static IActivityManager getDefault() {
            return get();
        }
    }
}
