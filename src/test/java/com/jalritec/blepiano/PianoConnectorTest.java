/*
 * Exercises PianoConnector end to end under Robolectric. A scan shows a BluetoothDeviceDialog
 * whose list is filled from discovery broadcasts, a row tap connects over the Piano link, and each
 * native callback is recorded by NativeSide as a string. Connecting and reading happen off the
 * test thread, so tests poll with await for a recorded call or for bytes the piano received, and
 * they idle the main looper to deliver broadcasts and posted work. setUp enables the adapter and
 * builds one piano; tearDown disconnects before destroying the app.
 */
package com.jalritec.blepiano;

import static com.zennerel.pianopk.Host.await;
import static com.zennerel.pianopk.Host.holds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerel.pianopk.AppActivity;
import com.zennerel.pianopk.Host;
import com.zennerel.pianopk.R;
import com.zennerel.pianopk.stubs.NativeSide;
import com.zennerel.pianopk.stubs.Piano;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Piano.Link.class, NativeSide.Connector.class, NativeSide.Device.class})
public class PianoConnectorTest {
    // The address the piano announces, checked later in the list row and in PianoMacKeeper.
    private static final String MAC = "00:11:22:33:44:55";

    private ActivityController<AppActivity> app;
    private AppActivity activity;
    private BluetoothAdapter adapter;
    private Piano piano;
    private PianoConnector connector;

    @Before
    public void setUp() {
        NativeSide.clear();
        app = Host.startApp();
        activity = app.get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        piano = new Piano("Piano-1", MAC, 5);
        // The 1 given here comes back as the last argument of every expected callback, as in
        // onConnected(1) and onDisconnected(5, 1).
        connector = new PianoConnector(1);
    }

    @After
    public void tearDown() {
        connector.disconnecte();
        app.pause().stop().destroy();
    }

    private BluetoothDeviceDialog dialog() {
        // The connector's device dialog is the most recently created dialog.
        return (BluetoothDeviceDialog) ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private boolean called(String call) {
        // NativeSide appends the delivering thread's name, so this also checks that the call
        // arrived on the GL thread.
        return NativeSide.calls().contains(call + " on GLThread");
    }

    private void awaitCall(final String call) {
        await(call, () -> called(call));
    }

    private void awaitSent(final int... message) {
        await("bytes at the piano", () -> holds(piano.received(), message));
    }

    private void tapFirstPiano() {
        connector.scan();
        piano.announce(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The row exists only once the announce broadcast has been handled by the idled looper.
        ListView list = (ListView) dialog().findViewById(R.id.new_devices);
        // Builds the row views, which Robolectric does not create without a layout pass, so
        // getChildAt(0) returns the piano's row.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    private void connect() {
        tapFirstPiano();
        awaitCall("onConnected(1)");
        // Its 60 is the key count getTotalKeyNum returns after connecting, so once this call
        // arrives the connector has the piano's answer.
        awaitCall("onCommand(150, 60, 1, 1)");
    }

    @Test
    public void scanListsEachPianoOnceThenOffersARescan() {
        connector.scan();
        assertTrue(dialog().isShowing());
        assertTrue(adapter.isDiscovering());

        piano.announce(activity);
        new Piano("Piano-2", "00:11:22:33:44:66", 4).announce(activity);
        // Announcing the same piano twice still leaves two rows, so a repeated device is not
        // listed again.
        piano.announce(activity);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) dialog().findViewById(R.id.new_devices);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals("Piano-1", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(MAC, ((TextView) list.getChildAt(0).findViewById(R.id.mac)).getText().toString());
        // The title reflects the row count, here 2.
        assertEquals("搜索到2个设备", text(R.id.title_new_devices));

        // Finishing discovery is what reveals the rescan button.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        View rescan = dialog().findViewById(R.id.button_scan);
        assertEquals(View.VISIBLE, rescan.getVisibility());

        rescan.performClick();
        // A rescan empties the list and starts discovery again, so the re-announced piano is its
        // only row.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(adapter.isDiscovering());
        piano.announce(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void rescanAfterBluetoothWasTurnedOffLeavesNoStaleRows() {
        connector.scan();
        piano.announce(activity);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // Turned off after discovery ends, so the rescan below runs with Bluetooth off while one
        // row is still shown.
        shadowOf(adapter).setEnabled(false);

        ListView list = (ListView) dialog().findViewById(R.id.new_devices);
        assertEquals(1, list.getChildCount());

        dialog().findViewById(R.id.button_scan).performClick();
        // The stale row is gone once a second of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void scanThatFindsNothingShowsTheEmptyViewWithItsRescan() {
        connector.scan();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        // With nothing found, the empty layout is shown and carries its own rescan button.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.empty_layout).getVisibility());
        dialog().findViewById(R.id.button_scan_empty).performClick();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void scanWithBluetoothOffAsksTheActivityToEnableIt() {
        shadowOf(adapter).setEnabled(false);
        connector.scan();

        // With the adapter off, scan starts the enable request for a result instead of
        // discovering.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(BluetoothDeviceDialog.REQUEST_ENABLE_BT, request.requestCode);
    }

    @Test
    public void tapConnectsShowsThePianoSavesItAndKeepsTheLinkAlive() {
        connect();

        assertEquals("Piano-1", text(R.id.device_info_name));
        // The key count is filled in after the piano answers, so it is polled rather than read
        // once.
        await("key count shown", () -> "琴键:5个八度".equals(text(R.id.device_info_num)));
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.device_info).getVisibility());
        assertEquals(MAC, PianoMacKeeper.getPianoMac(activity));
        assertEquals("Piano-1", PianoMacKeeper.getPianoName(activity));

        // Keep-alives are three zero bytes; the first one is waited for before counting.
        awaitSent(0, 0, 0);
        int before = keepAlives();
        // Two seconds of main-looper time give exactly one more keep-alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await("a keep-alive 2 s later", () -> keepAlives() == before + 1);
    }

    // Counts all-zero three-byte groups aligned from the first byte; a short tail is ignored.
    // Example: 00 00 00 3C 7F 01 00 00 00 gives 2.
    private int keepAlives() {
        byte[] bytes = piano.received();
        int n = 0;
        for (int i = 0; i + 3 <= bytes.length; i += 3) {
            if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 0) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void refusedConnectIsTriedThreeTimesThenReportedAndForgotten() {
        // The saved MAC lets the test see that a refused connect forgets it.
        PianoMacKeeper.savePianoMac(activity, MAC);
        piano.setOn(false);
        tapFirstPiano();

        awaitCall("onDisconnected(5, 1)");
        // Three attempts are made before the failure is reported.
        assertEquals(3, piano.connectAttempts());
        assertNull(PianoMacKeeper.getPianoMac(activity));
        assertFalse(connector.isConnected());
    }

    @Test
    public void disconnecteWhileAPianoIsSlowToAnswerStopsConnecting() {
        // An asleep piano leaves the first connect attempt hanging, so disconnecte arrives
        // mid-attempt.
        piano.setAsleep(true);
        tapFirstPiano();
        await("a connect under way", () -> piano.connectAttempts() == 1);
        connector.disconnecte();

        // Waits until no thread whose name contains ConnectThread is left; one attempt and no
        // failure report means disconnecte ended the retries.
        await("the attempt ended", () -> !Thread.getAllStackTraces().keySet().toString().contains("ConnectThread"));
        assertEquals(1, piano.connectAttempts());
        assertFalse(called("onDisconnected(5, 1)"));
    }

    @Test
    public void droppedLinkIsReported() throws Exception {
        connect();
        // A drop from the piano's side is reported with 6 instead of the 5 of a refused connect.
        piano.dropLink();

        awaitCall("onDisconnected(6, 1)");
        assertFalse(connector.isConnected());
    }

    @Test
    public void autoConnectReconnectsTheSavedPianoWithoutTheDialog() {
        // Both name and MAC are saved, as a connect through the dialog would do.
        PianoMacKeeper.savePianoMac(activity, MAC);
        PianoMacKeeper.savePianoName(activity, "Piano-1");
        connector.autoConnect();

        awaitCall("onConnected(1)");
        assertTrue(piano.isLinked());
        assertFalse(dialog().isShowing());
        assertTrue(connector.isConnected());
    }

    @Test
    public void autoConnectWithNothingSavedDoesNothing() {
        // With nothing saved, autoConnect creates no dialog and makes no attempt.
        connector.autoConnect();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, piano.connectAttempts());
    }

    @Test
    public void disconnectButtonClosesTheLinkAndForgetsThePiano() {
        connect();
        dialog().findViewById(R.id.btn_disconnect).performClick();

        await("link closed", () -> !piano.isLinked());
        assertFalse(connector.isConnected());
        // The button also clears the saved piano, unlike autoDisconnect below, which keeps the
        // MAC.
        assertNull(PianoMacKeeper.getPianoMac(activity));
    }

    @Test
    public void autoDisconnectClosesTheLinkAndKeepsThePiano() {
        connect();
        connector.autoDisconnect();

        await("link closed", () -> !piano.isLinked());
        assertEquals(MAC, PianoMacKeeper.getPianoMac(activity));
    }

    @Test
    public void disconnecteDropsTheDialogAndReportsAnInitiativeDisconnect() {
        connect();
        connector.disconnecte();

        // Checked at once without await, so this report is made synchronously on the calling
        // thread, not on the GL thread.
        assertTrue(NativeSide.calls().contains("onDisconnected(7, 1) on " + Thread.currentThread().getName()));
        await("link closed", () -> !piano.isLinked());
        // The key count goes back to -1, as before any connect.
        assertEquals(-1, connector.getTotalKeyNum());
    }

    @Test
    public void pianoEventsReachNativeCodeOnTheGLThread() {
        connect();
        piano.press(60, 100);
        piano.release(60);
        piano.bend(9000);
        piano.turnWheel(64);
        piano.modeSwitch(true);
        piano.selectSwitch(false);

        // Each event arrives as its own call: press and release of key 60, bend 9000 as 133, wheel
        // 64 as 134, and the two switches as 135 and 136 with 127, their third value following the
        // switch state.
        awaitCall("onCommand(60, 100, 1, 1)");
        awaitCall("onCommand(60, 0, 0, 1)");
        awaitCall("onCommand(133, 9000, 1, 1)");
        awaitCall("onCommand(134, 64, 1, 1)");
        awaitCall("onCommand(135, 127, 1, 1)");
        awaitCall("onCommand(136, 127, 0, 1)");
    }

    @Test
    public void keyLightsReachThePiano() {
        connect();
        connector.writeLightOn(60, true);
        // 0x3C is key 60; the light is sent as key, 0x7F, 0x01 and turned off with two zero bytes.
        awaitSent(0x3C, 0x7F, 0x01);
        connector.writeLightOn(60, false);
        awaitSent(0x3C, 0x00, 0x00);
        connector.writeAllLightOn(true);
        awaitSent(0x81, 0x00, 0x01);
        connector.pause();
        // pause sends the same message as writeAllLightOn but with 0x00 last.
        awaitSent(0x81, 0x00, 0x00);
        connector.resume();
    }

    @Test
    public void readsAskThePianoAndItsAnswersComeBack() {
        assertEquals(-1, connector.getTotalKeyNum());
        // Before connecting, the reads give -1 and 1f; after connecting they give 60 and 0.025f.
        assertEquals(1f, connector.standardWaterflowLightOnTime(), 0f);
        connect();

        assertTrue(connector.isConnected());
        assertEquals(60, connector.getTotalKeyNum());
        assertEquals(0.025f, connector.standardWaterflowLightOnTime(), 0f);
        // Clearing here means the pitch and wheel calls awaited below come from these reads, not
        // from the ones made while connecting.
        NativeSide.clear();
        connector.getPitchValue();
        awaitCall("onCommand(133, 8192, 1, 1)");
        connector.getModValue();
        awaitCall("onCommand(134, 0, 1, 1)");
        awaitSent(0x82, 0x00, 0x00);
        awaitSent(0x82, 0x00, 0x01);
        awaitSent(0x82, 0x00, 0x02);
    }
}
