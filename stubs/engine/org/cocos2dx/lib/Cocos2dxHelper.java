/*
 * Stand-in for the Cocos2d-x engine's helper (the engine can't be had here): only
 * runOnGLThread, which hands the work to the running Cocos2dxActivity's GL thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    public static void runOnGLThread(Runnable runnable) {
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(runnable);
    }
}
