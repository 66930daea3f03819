package com.zennerel.pianopk;

import com.eldetia.robospice.RoboSpiceManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: the game runs in it, and the requests' SpiceManager lives as long as it
 * is started.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onStart() {
        super.onStart();
        RoboSpiceManager.spiceManager.start(this);
    }

    @Override
    protected void onStop() {
        RoboSpiceManager.spiceManager.shouldStop();
        super.onStop();
    }
}
