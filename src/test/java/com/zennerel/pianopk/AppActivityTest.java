/*
 * Checks that AppActivity, started through Host.startApp with the RoboSpice service already bound,
 * becomes the Cocos2dx context and starts the shared spice manager. It also checks that pausing
 * and stopping the activity stops that manager again.
 */
package com.zennerel.pianopk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.eldetia.robospice.RoboSpiceManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void launcherActivityStartsAndStopsTheSpiceManager() {
        ActivityController<AppActivity> app = Host.startApp();
        assertSame(app.get(), Cocos2dxActivity.getContext());
        assertTrue(RoboSpiceManager.spiceManager.isStarted());

        app.pause().stop();
        assertFalse(RoboSpiceManager.spiceManager.isStarted());
    }
}
