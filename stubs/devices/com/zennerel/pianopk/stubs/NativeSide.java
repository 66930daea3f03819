/*
 * Stand-in for the game's native (C++) side, which can't be had here: Robolectric shadows of the
 * project's native methods. Each call is recorded as one line, "name(arg, ...) on <thread>", and
 * printed when printing is on.
 */
package com.zennerel.pianopk.stubs;

import com.eldetia.jni.NativeHelper;
import com.jalritec.blepiano.PianoConnector;
import com.jalritec.blepiano.PianoDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

public class NativeSide {
    private static final List<String> CALLS = new ArrayList<String>();
    public static volatile boolean print = false;

    private static void record(String call) {
        String line = call + " on " + Thread.currentThread().getName();
        synchronized (CALLS) {
            CALLS.add(line);
        }
        if (print) {
            System.out.println(line);
        }
    }

    public static List<String> calls() {
        synchronized (CALLS) {
            return new ArrayList<String>(CALLS);
        }
    }

    public static void clear() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }

    @Implements(PianoConnector.class)
    public static class Connector {
        @Implementation
        protected void onConnected(int deviceNum) {
            record("onConnected(" + deviceNum + ")");
        }

        @Implementation
        protected void onDisconnected(int error, int deviceNum) {
            record("onDisconnected(" + error + ", " + deviceNum + ")");
        }
    }

    @Implements(PianoDevice.class)
    public static class Device {
        @Implementation
        protected void onCommand(int tag, int volume, int press, int deviceNum) {
            record("onCommand(" + tag + ", " + volume + ", " + press + ", " + deviceNum + ")");
        }
    }

    @Implements(NativeHelper.class)
    public static class Requests {
        @Implementation
        protected void onRequestSuccess(int requestId, String response, String url, String address, String tag) {
            record("onRequestSuccess(" + requestId + ", " + response + ", " + url + ", " + address + ", " + tag + ")");
        }

        @Implementation
        protected void onRequestFailed(int requestId, String url, String address, String tag) {
            record("onRequestFailed(" + requestId + ", " + url + ", " + address + ", " + tag + ")");
        }
    }
}
