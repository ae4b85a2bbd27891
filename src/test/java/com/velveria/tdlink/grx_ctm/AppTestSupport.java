package com.velveria.tdlink.grx_ctm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.velveria.tdlink.grx_ctm.service.AnalysisService;
import com.velveria.tdlink.grx_ctm.service.DataService;
import com.velveria.tdlink.grx_ctm.service.SettingService;
import com.velveria.tdlink.grx_ctm.util.DbHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What a phone gives the app before it starts: touch mode, Bluetooth on, the BLE feature, and its
 * own services answering binds (Robolectric binds nothing by itself).
 */
public class AppTestSupport {

    public static void setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        resetSingletons();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // As on a phone, unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        register(app, MonitorMeterConnectionService.class);
        register(app, AlertService.class);
        register(app, ImportMeterRecordService.class);
        register(app, UploadRecordService.class);
    }

    /** The app's singletons hold the database of the test before. */
    public static void resetSingletons() {
        try {
            for (Class<?> c : new Class<?>[]{DbHelper.class, DataService.class, AnalysisService.class, SettingService.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A new instance answers the next binds, as after Android destroyed an unbound service. */
    public static <T extends Service> void register(Application app, Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service.onBind(intent));
    }

    /** Starts MainActivity as the launcher does and lets its first screen settle. */
    public static ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    /** Until the loading dialog of the chart has come and gone. */
    public static void settle(MainActivity activity) {
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOADING") != null, 2000);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOADING") == null, 10000);
        idleUntil(() -> false, 300);
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(20);
            }
            return condition.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
