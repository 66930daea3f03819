package com.zennerel.pianopk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.jalritec.sdk.util.Logger;
import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The Android host's part: binds the RoboSpice service as the system would, then starts the
 * launcher activity.
 */
public class Host {

    public static ActivityController<AppActivity> startApp() {
        quietSdkLog();
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.setupService(JacksonGoogleHttpClientSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JacksonGoogleHttpClientSpiceService.class),
                service.onBind(new Intent(app, JacksonGoogleHttpClientSpiceService.class)));
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * Logger reads stack frame [4]: right on Android's runtime, one frame short on this JVM for a
     * thread that logs from its own run(), which then dies. Its levels are public switches.
     */
    public static void quietSdkLog() {
        Logger.d = Logger.e = Logger.i = Logger.v = Logger.w = Logger.wtf = false;
    }

    /** Runs the main looper until the condition holds, as the UI thread would; fails after 5 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the bytes hold the given sequence anywhere at a message boundary. */
    public static boolean holds(byte[] bytes, int... message) {
        for (int i = 0; i + message.length <= bytes.length; i += 3) {
            boolean same = true;
            for (int j = 0; j < message.length && same; j++) {
                same = bytes[i + j] == (byte) message[j];
            }
            if (same) {
                return true;
            }
        }
        return false;
    }
}
