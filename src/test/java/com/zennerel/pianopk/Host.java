package com.zennerel.pianopk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Android host's part: binds the RoboSpice service as the system would, then starts the
 * launcher activity.
 */
public class Host {

    public static ActivityController<AppActivity> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.setupService(JacksonGoogleHttpClientSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JacksonGoogleHttpClientSpiceService.class),
                service.onBind(new Intent(app, JacksonGoogleHttpClientSpiceService.class)));
        return Robolectric.buildActivity(AppActivity.class).setup();
    }
}
