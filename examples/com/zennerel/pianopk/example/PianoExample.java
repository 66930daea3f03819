/*
 * Runs the whole native-facing flow once under Robolectric and prints what happens, asserting
 * nothing. It starts AppActivity, taps the found piano in the scan dialog, drives keys and the
 * wheel, writes lights and disconnects, then fires one GET and one POST through RoboSpiceInstance.
 * Each step waits on the running total of callbacks NativeSide has recorded, which this run never
 * clears, so every threshold also counts the calls of the steps before it.
 */
package com.zennerel.pianopk.example;

import static com.zennerel.pianopk.Host.await;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListView;

import com.eldetia.robospice.RoboSpiceInstance;
import com.jalritec.blepiano.PianoConnector;
import com.zennerel.pianopk.AppActivity;
import com.zennerel.pianopk.Host;
import com.zennerel.pianopk.R;
import com.zennerel.pianopk.stubs.ApiServer;
import com.zennerel.pianopk.stubs.NativeSide;
import com.zennerel.pianopk.stubs.Piano;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the game's native side under Robolectric: starts the app, finds and connects to the piano
 * stand-in, plays it, lights keys, disconnects, then makes a GET and a POST to the API server
 * stand-in. NativeSide prints each native callback it receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Piano.Link.class, NativeSide.Connector.class, NativeSide.Device.class, NativeSide.Requests.class})
public class PianoExample {

    // Polls until at least count callbacks are recorded in total; using >= rather than == keeps
    // one extra late callback from stalling the wait.
    private static void awaitCalls(final int count) {
        await(count + " native callbacks", () -> NativeSide.calls().size() >= count);
    }

    @Test
    public void run() throws Exception {
        NativeSide.print = true;
        ActivityController<AppActivity> app = Host.startApp();
        AppActivity activity = app.get();
        // With the adapter on, scan goes straight to discovery instead of starting the
        // enable-Bluetooth request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Piano piano = new Piano("Piano-1", "00:11:22:33:44:55", 5);

        System.out.println("-- scan, tap the piano");
        PianoConnector connector = new PianoConnector(1);
        connector.scan();
        piano.announce(activity);
        // Delivers the discovery broadcast sent by announce, so the dialog's list gets its row.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.new_devices);
        // Robolectric builds no row views without a layout pass, so this creates them and
        // getChildAt(0) then returns the piano's row.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        awaitCalls(5); // onConnected, then the answers to the wheel, key count, pitch and key count reads

        System.out.println("-- the piano plays key 60 and turns the wheel");
        piano.press(60, 100);
        piano.release(60);
        piano.turnWheel(64);
        awaitCalls(8);

        System.out.println("-- light key 60, then all keys; read the key count");
        connector.writeLightOn(60, true);
        connector.writeAllLightOn(true);
        System.out.println("getTotalKeyNum() = " + connector.getTotalKeyNum());
        awaitCalls(9);
        StringBuilder received = new StringBuilder();
        for (byte b : piano.received()) {
            // Masking with 0xFF prints a byte such as (byte) 0x81 as 81 rather than FFFFFF81.
            received.append(String.format("%02X ", b & 0xFF));
        }
        System.out.println("piano received: " + received.toString().trim());

        System.out.println("-- disconnect");
        connector.disconnecte();
        // Closing may finish after disconnecte returns, so this polls instead of checking once.
        await("link closed", () -> !piano.isLinked());

        System.out.println("-- GET and POST to the API server");
        ApiServer server = new ApiServer();
        // Answers are registered before the requests, because each RoboSpiceInstance sends its
        // request from its constructor.
        server.answer("/api/songs", 200, "[\"song-1\"]");
        server.answer("/api/score", 200, "");
        new RoboSpiceInstance(server.url("/api/songs"), true, 1, "songs", "u1", "t1", "2", "a1", 60, "main");
        awaitCalls(11);
        new RoboSpiceInstance(server.url("/api/score"), "{\"score\":42}", "score", "u1", "t1", "2", "a1", "main");
        awaitCalls(12);

        server.stop();
        // Stopping the activity runs its onStop, which asks the shared SpiceManager to stop.
        app.pause().stop().destroy();
    }
}
