/*
 * Exercises the piano SDK in two halves. BluetoothDataDecoder is fed raw three-byte messages, and
 * its listener calls become readable strings in events. BluetoothConnectProxy is connected over
 * Robolectric's Bluetooth shadows to a Piano whose received bytes can be inspected. Each proxy
 * test calls connectProxy first to fill piano and proxy, and tearDown disconnects what it opened.
 */
package com.jalritec.sdk;

import static com.zennerel.pianopk.Host.await;
import static com.zennerel.pianopk.Host.holds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.jalritec.sdk.util.LEDType;
import com.zennerel.pianopk.Host;
import com.zennerel.pianopk.stubs.Piano;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Piano.Link.class)
public class PianoSdkTest {

    /**
     * Both decoder callbacks and connection callbacks append here, so assertions see them in
     * arrival order.
     */
    private final List<String> events = new ArrayList<String>();

    private BluetoothDataDecoder decoder() {
        BluetoothDataDecoder decoder = new BluetoothDataDecoder();
        decoder.setDataDecoderListener(new BluetoothDataDecoder.OnDataParsedListener() {
            public void onKeyeventReceived(int key, int value, boolean isPress) {
                events.add("key " + key + " " + value + " " + isPress);
            }

            public void onPitchReceived(int value) {
                events.add("pitch " + value);
            }

            public void onModulationWheelReceived(int value) {
                events.add("wheel " + value);
            }

            public void onModeStatusChanged(boolean isOn) {
                events.add("mode " + isOn);
            }

            public void onSelectStatusChanged(boolean isOn) {
                events.add("select " + isOn);
            }

            public void onPianoAttributeReceived(int value) {
                events.add("keys " + value);
            }

            public void onBATTReceived(int value) {
                events.add("battery " + value);
            }
        });
        return decoder;
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void decoderReadsEachMessageKind() {
        BluetoothDataDecoder decoder = decoder();
        // Nine messages give eight events, because the last one, starting 0x90, must produce no
        // callback. Pitch is read low 7 bits first: 0x46 * 128 + 0x28 = 8960 + 40 = 9000.
        int[][] messages = {
                {60, 100, 1}, {60, 0, 0}, {0xF5, 1, 1}, {0xF5, 2, 0}, {0xB0, 1, 64},
                {0xE0, 0x28, 0x46}, {0x82, 0, 5}, {0x82, 1, 80}, {0x90, 1, 1}};
        for (int[] message : messages) {
            decoder.parseKeyEvent(bytes(message), 3);
        }
        assertEquals(Arrays.asList("key 60 100 true", "key 60 0 false", "mode true", "select false",
                "wheel 64", "pitch 9000", "keys 5", "battery 80"), events);
    }

    @Test
    public void decoderSplitsAChunkIntoMessagesAndDropsTrailingBytes() {
        BluetoothDataDecoder decoder = decoder();
        // The 7-byte chunk holds two whole messages and a stray 0xF5 that must be dropped, not
        // carried into the next call. The 2-byte chunk yields nothing, and the last chunk is then
        // read from its own first byte.
        decoder.parseKeyEvent(bytes(60, 100, 1, 0xB0, 1, 7, 0xF5), 7);
        decoder.parseKeyEvent(bytes(61, 90), 2);
        decoder.parseKeyEvent(bytes(62, 80, 1), 3);
        assertEquals(Arrays.asList("key 60 100 true", "wheel 7", "key 62 80 true"), events);
    }

    private Piano piano;
    private BluetoothConnectProxy proxy;

    /**
     * Logging is switched off because Logger reads a fixed stack frame, which on this JVM is one
     * frame short for a thread that logs from its own run(). The Piano registered under this MAC
     * is the one the Piano.Link socket connects to. The method returns only after
     * onDeviceConnected, and fails after 5 s.
     */
    private void connectProxy(Context host) {
        Host.quietSdkLog();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        piano = new Piano("Piano-1", "00:11:22:33:44:55", 4);
        proxy = new BluetoothConnectProxy(host);
        proxy.setConnectListener(new BluetoothListenerInterface.BluetoothConnectListener() {
            public void onDeviceConnecting(String name, String address) {
            }

            public void onDeviceConnected(String name, String address) {
                events.add("connected " + address);
            }

            public void onDeviceConnectLost(String name, String address) {
                events.add("lost " + address);
            }

            public void onDeviceConnectFailed(String name, String address) {
            }
        });
        proxy.connectDevice(piano.mac);
        await("connected", () -> events.contains("connected " + piano.mac));
    }

    @After
    public void tearDown() {
        if (proxy != null) {
            proxy.disconnect();
        }
    }

    /**
     * Polls until the three bytes appear at some three-byte boundary among everything received so
     * far, so an earlier identical send also satisfies it.
     */
    private void awaitSent(final int... message) {
        await("bytes at the piano", () -> holds(piano.received(), message));
    }

    @Test
    public void commandsAreEncodedAsThePianoExpects() {
        connectProxy(RuntimeEnvironment.getApplication());
        // Key 300 does not fit a byte, and the expected 0x2C is its low byte (300 − 256 = 44).
        proxy.sendKeyevent(300, 127, true);
        awaitSent(0x2C, 0x7F, 0x01);

        proxy.sendGeneralDataToLED(3, "1010");
        awaitSent(0x81, 0x3A, 0x00);
        proxy.sendGeneralDataToLED(3, "101011110000111");
        awaitSent(0x81, 0x3A, 0xF0);
        // Marks where the empty-pattern send begins, so the final check looks only at later bytes
        // and proves that an empty pattern sends no 0x81 0x3A message.
        int sent = piano.received().length;
        proxy.sendGeneralDataToLED(3, "");

        for (LEDType type : LEDType.values()) {
            proxy.sendDataToLED(type);
            awaitSent(0x81, 0x00, type.getValue());
        }
        byte[] all = piano.received();
        assertFalse(holds(Arrays.copyOfRange(all, sent, all.length), 0x81, 0x3A));
    }

    @Test
    public void aHostWithoutMetaDataConnects() {
        // The installed package has an ApplicationInfo without meta-data, and the wrapper context
        // reports that package's name. Reaching onDeviceConnected inside connectProxy is the whole
        // assertion.
        final PackageInfo host = new PackageInfo();
        host.packageName = "com.example.host";
        host.applicationInfo = new ApplicationInfo();
        host.applicationInfo.packageName = host.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(host);
        connectProxy(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return host.packageName;
            }
        });
    }

    @Test
    public void resetStopsTheKeepAliveAndDropsTheLink() throws InterruptedException {
        connectProxy(RuntimeEnvironment.getApplication());
        // Waits for a 0 0 0 message the proxy sends on its own after connecting, so the keep-alive
        // is known to run before reset.
        awaitSent(0, 0, 0);
        proxy.reset();
        await("link closed", () -> !piano.isLinked());
        int sent = piano.received().length;

        // Four seconds of main-looper time plus a real sleep give posted tasks and background
        // threads a chance to send, and the byte count must not grow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(100);
        assertEquals(sent, piano.received().length);
    }
}
