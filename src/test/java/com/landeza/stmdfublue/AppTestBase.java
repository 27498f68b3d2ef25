package com.landeza.stmdfublue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric keeps the app's static singletons between tests in one JVM: each test starts from a
 * clean state, with the user's yes to the manifest's permissions, and opens MainActivity from its
 * launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final Class<?>[] STATIC_HOLDERS = {
        CAppInfo.class, CBillingManager.class, CBluetoothDeviceManager.class, CCouponManager.class,
        CDatabaseHelper.class, CDfuUartLoader.class, CDownloadSettings.class, CGeneral.class,
        CPermissionChecker.class, CUpdateChecker.class, CWriteFlashSettings.class,
        CWriteProtectionInfo.class, DeviceListActivity.class, MainActivity.class
    };

    /** Here every static field but a name is state; elsewhere only the singleton instance is. */
    private static final List<Class<?>> ALL_FIELDS_RESET =
        Arrays.asList(CGeneral.class, DeviceListActivity.class, MainActivity.class);

    @Before
    public void resetStaticState() throws Exception {
        for (Class<?> holder : STATIC_HOLDERS) {
            for (Field field : holder.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)
                        || field.getType() != holder && !(ALL_FIELDS_RESET.contains(holder)
                            && field.getType() != String.class))
                    continue;
                field.setAccessible(true);
                Class<?> type = field.getType();
                field.set(null, type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null);
            }
        }
        Field mode = CGeneral.class.getDeclaredField("mCurrentBluetoothMode");
        mode.setAccessible(true);
        mode.set(null, CGeneral.BLUETOOTH_MODE_CLASSIC);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected MainActivity startMain() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an options-menu item as a tap on it does. */
    protected static void selectMenu(Activity activity, int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        idle();
    }

    /** The activity started for a result by the given one, brought up as the system would. */
    protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
