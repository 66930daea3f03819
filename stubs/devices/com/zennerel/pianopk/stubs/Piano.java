/*
 * Stand-in for the Bluetooth piano (a device that can't be had here), over Robolectric's Bluetooth
 * shadows. It is found by discovery with its name and MAC, accepts the RFCOMM link, refuses it
 * while off or leaves it unanswered while asleep, answers the read commands (82 00 02 key count,
 * 82 00 00 pitch, 82 00 01 wheel), sends key, pitch bend, wheel and switch messages, and records
 * every byte it receives. Tests and the example install its socket shadow with
 * @Config(shadows = Piano.Link.class).
 */
package com.zennerel.pianopk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Piano {
    private static final Map<String, Piano> PIANOS = new ConcurrentHashMap<String, Piano>();

    public final String name;
    public final String mac;
    private final int octaves;
    private volatile boolean on = true;
    private volatile boolean asleep = false;
    private volatile int pitch = 8192;
    private volatile int wheel = 0;
    private volatile int connectAttempts = 0;
    private volatile OutputStream toPhone;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public Piano(String name, String mac, int octaves) {
        this.name = name;
        this.mac = mac;
        this.octaves = octaves;
        PIANOS.put(mac, this);
    }

    /** Off: every connect is refused. */
    public void setOn(boolean on) {
        this.on = on;
    }

    /** Asleep: a connect gets no answer until its socket is closed, or times out after 2 s. */
    public void setAsleep(boolean asleep) {
        this.asleep = asleep;
    }

    public int connectAttempts() {
        return connectAttempts;
    }

    public boolean isLinked() {
        return toPhone != null;
    }

    /** Makes discovery report this piano to the receivers registered in context. */
    public void announce(Context context) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    public void press(int key, int velocity) {
        send(key, velocity, 1);
    }

    public void release(int key) {
        send(key, 0, 0);
    }

    /** 14-bit pitch bend, low 7 bits first; 8192 is the centre. */
    public void bend(int value) {
        pitch = value;
        send(0xE0, value & 0x7F, value >> 7);
    }

    public void turnWheel(int level) {
        wheel = level;
        send(0xB0, 0x01, level);
    }

    public void modeSwitch(boolean isOn) {
        send(0xF5, 0x01, isOn ? 1 : 0);
    }

    public void selectSwitch(boolean isOn) {
        send(0xF5, 0x02, isOn ? 1 : 0);
    }

    private void send(int b0, int b1, int b2) {
        OutputStream out = toPhone;
        if (out == null) {
            throw new IllegalStateException("piano not linked");
        }
        try {
            write(out, b0, b1, b2);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(OutputStream out, int b0, int b1, int b2) throws IOException {
        synchronized (out) {
            out.write(new byte[]{(byte) b0, (byte) b1, (byte) b2});
            out.flush();
        }
    }

    /** The link drops as if the piano went out of range. */
    public void dropLink() throws IOException {
        OutputStream out = toPhone;
        toPhone = null;
        if (out != null) {
            out.close();
        }
    }

    /** Every byte received so far, in order. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    private void linked(ShadowBluetoothSocket socket) {
        toPhone = socket.getInputStreamFeeder();
        final InputStream fromPhone = socket.getOutputStreamSink();
        final OutputStream out = toPhone;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] message = new byte[3];
                int filled = 0;
                try {
                    int b;
                    while ((b = fromPhone.read()) >= 0) {
                        synchronized (received) {
                            received.write(b);
                        }
                        message[filled++] = (byte) b;
                        if (filled == 3) {
                            filled = 0;
                            answer(out, message);
                        }
                    }
                } catch (IOException e) {
                    // the link is gone
                }
            }
        }, "Piano " + mac);
        reader.setDaemon(true);
        reader.start();
    }

    private void answer(OutputStream out, byte[] command) throws IOException {
        if ((command[0] & 0xFF) != 0x82 || command[1] != 0) {
            return;
        }
        if (command[2] == 2) {
            write(out, 0x82, 0x00, octaves);
        } else if (command[2] == 0) {
            write(out, 0xE0, pitch & 0x7F, pitch >> 7);
        } else if (command[2] == 1) {
            write(out, 0xB0, 0x01, wheel);
        }
    }

    /**
     * The RFCOMM socket the code creates: its connect reaches the piano with that MAC, and, as on
     * Android, a read on a closed link throws instead of returning -1.
     */
    @Implements(BluetoothSocket.class)
    public static class Link extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket socket;
        private volatile boolean closed;

        @Implementation
        protected void connect() throws IOException {
            Piano piano = PIANOS.get(socket.getRemoteDevice().getAddress());
            if (piano != null) {
                piano.connectAttempts++;
            }
            for (int waited = 0; piano != null && piano.asleep && !closed && waited < 2000; waited += 10) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (piano == null || !piano.on || piano.asleep) {
                throw new IOException("read failed, socket might closed or timeout");
            }
            super.connect();
            piano.linked(this);
        }

        @Implementation
        protected InputStream getInputStream() {
            return new FilterInputStream(super.getInputStream()) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n < 0) {
                        throw new IOException("bt socket closed, read return: " + n);
                    }
                    return n;
                }
            };
        }

        @Implementation
        protected void close() throws IOException {
            closed = true;
            super.close();
            Piano piano = PIANOS.get(socket.getRemoteDevice().getAddress());
            if (piano != null && piano.toPhone == getInputStreamFeeder()) {
                piano.toPhone = null;
            }
            getInputStreamFeeder().close();
        }
    }
}
