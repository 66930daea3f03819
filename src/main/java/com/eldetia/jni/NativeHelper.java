package com.eldetia.jni;

/**
 * Java side of the request callbacks; the native methods are implemented in the game's C++ code.
 */
public class NativeHelper {
    private static NativeHelper sInstance;

    public static synchronized NativeHelper getInstance() {
        if (sInstance == null) {
            sInstance = new NativeHelper();
        }
        return sInstance;
    }

    public native void onRequestSuccess(int requestId, String response, String url, String address, String tag);

    public native void onRequestFailed(int requestId, String url, String address, String tag);
}
