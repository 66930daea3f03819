/*
 * Manages a single Bluetooth RFCOMM connection to a device identified by its address, and exposes
 * three-byte commands for it plus callbacks for decoded input. connectDevice starts a
 * ConnectThread, which retries a few times and then calls connected() on success. connected()
 * builds the I/O pipeline: write() posts to WriteThread, WriteThread fills a shared
 * ReadWriterBuffer, and WriteRunnable drains that buffer to the socket every 20 ms. ReadThread
 * copies incoming chunks to the main-thread handler, which passes them to BluetoothDataDecoder;
 * the decoder's callbacks are forwarded to the registered listener. mState, the thread references
 * and the retry counter are shared across these threads and mostly guarded by this object's
 * monitor.
 */
package com.jalritec.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jalritec.sdk.util.Logger;
import com.jalritec.sdk.util.ReadWriterBuffer;
import com.jalritec.sdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Registers itself as the decoder's listener, so every parsed event reaches mConnectClientListener
 * through the override methods further down.
 */
class BluetoothConnectClient implements BluetoothDataDecoder.OnDataParsedListener {

    /**
     * The "what" codes for messages posted to mMainHandler; MESSAGE_DATA_WRITE is only used on
     * the WriteThread's own handler.
     */
    private static final int MESSAGE_CONNECTING = 1;
    private static final int MESSAGE_CONNECT_SUCCESS = 2;
    private static final int MESSAGE_CONNECT_FAILED = 3;
    private static final int MESSAGE_CONNECT_LOST = 4;
    private static final int MESSAGE_DATA_RECEIVED = 5;
    private static final int MESSAGE_DATA_WRITE = 6;

    /**
     * The standard Bluetooth Serial Port Profile service UUID, used for both secure and insecure
     * RFCOMM sockets.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9b34FB");

    /**
     * Only STATE_CONNECTED lets write() forward data; every other state drops outgoing commands.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private int mState;
    /**
     * Because this is false, ConnectThread always builds an insecure RFCOMM socket.
     */
    private static final boolean SECURE = false;
    private String TAG = "BluetoothConnectClient";

    private BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

    private ConnectThread mConnectThread;
    private ReadThread mReadThread;
    private WriteThread mWriteThread;

    private BluetoothConnectClientListener mConnectClientListener;
    private BluetoothDataDecoder mDataDecoder = new BluetoothDataDecoder();

    interface BluetoothConnectClientListener {
        void onDeviceConnecting(String name, String address);

        void onDeviceConnected(String name, String address);

        void onDeviceConnectFailed(String name, String address);

        void onDeviceConnectLost(String name, String address);

        void onKeyeventReceived(int key, int strength, boolean pressed);

        void onPitchReceived(int value);

        void onModulationWheelReceived(int value);

        void onModeStatusChanged(boolean keyPressed);

        void onSelectStatusChanged(boolean keyPressed);

        void onPianoAmountReceived(int value);

        void onBATTReceived(int value);
    }

    BluetoothConnectClient() {
        mDataDecoder.setDataDecoderListener(this);
    }

    void setConnectListener(BluetoothConnectClientListener listener) {
        mConnectClientListener = listener;
    }

    /**
     * Stores the address and bumps mCount so that ConnectThread can call this method again to
     * retry the same device. Each call, including each retry, counts as one attempt. Discovery is
     * cancelled first because an active scan slows down RFCOMM connects on Android.
     */
    synchronized void connectDevice(String address) {

        mAddress = address;
        mCount++;
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        if (device != null) {
            mBtAdapter.cancelDiscovery();
            connectDevice(device, SECURE);
        }
    }


    /**
     * Tears down any existing connect, write and read threads first, so at most one connection
     * attempt or live link exists at a time.
     */
    private void connectDevice(BluetoothDevice device, boolean secure) {
        disconnectInternal();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        sendConnectStateMessage(MESSAGE_CONNECTING, device);
        setState(STATE_CONNECTING);
    }

    synchronized void disconnect() {
        disconnectInternal();
        setState(STATE_NONE);
    }

    /**
     * Back to the state of a new client: no link, no connect attempt under way, no retries
     * counted.
     */
    synchronized void reset() {
        mCount = 0;
        disconnect();
    }

    /**
     * Like the other read* commands, sends 0x82 0x00 followed by a selector byte (here 3); any
     * reply comes back through ReadThread and the decoder.
     */
    void readBattData() {
        byte[] readCMD = {(byte) 0x82, 0x00, 0x03};
        write(readCMD);
    }

    /**
     * Only the low 8 bits of key and strength survive; for example, key 300 becomes 300 & 0xff =
     * 44.
     */
    void sendKeyevent(int key, int strength, boolean pressed) {

        byte rangeBit = (byte) (key & 0xff);
        byte velocity = (byte) (strength & 0xff);
        byte status = (byte) (pressed ? 0x01 : 0x00);

        byte[] data = {
                rangeBit,
                velocity,
                status
        };

        write(data);
    }

    /**
     * The cast keeps only the low 8 bits of value.
     */
    void sendDataToLED(int value) {
        byte[] buffer = new byte[]{(byte) 0x81, 0x00, (byte) value};
        write(buffer);
    }

    void sendGeneralDataToLED(int type, String bitstring) {

        // byte 1: type in the high nibble, first 4 bits of bitstring in the low nibble;
        // byte 2: the next 8 bits of bitstring
        byte[] buffer = new byte[]{(byte) 0x81, 0x00, 0x00};
        // bitstring must hold at least 12 characters, or substring throws
        // StringIndexOutOfBoundsException before anything is sent.
        String buffer_h = bitstring.substring(0, 4);
        String buffer_l = bitstring.substring(4, 12);
        // Only the low 4 bits of type survive: type 3 gives 0x30, while type 0x1F gives 0x1F0 &
        // 0xF0 = 0xF0.
        int array_h = ((0xf0) & (((byte) type) << 4));// 1111 0000
        int array_l = 0x0f & Utils.BitToByte(buffer_h);
        // array_h uses only bits 4–7 and array_l only bits 0–3, so adding them gives the same
        // result as OR-ing them.
        buffer[1] = (byte) (array_h + array_l);
        buffer[2] = Utils.BitToByte(buffer_l);

        write(buffer);
    }

    void readAudioAttributes() {
        byte[] readCMD = {(byte) 0x82, 0x00, 0x00};
        write(readCMD);
    }

    void readModAttributes() {
        byte[] readCMD = {(byte) 0x82, 0x00, 0x01};
        write(readCMD);
    }

    void readPianoAmount() {
        byte[] readCMD = {(byte) 0x82, 0x00, 0x02};
        write(readCMD);
    }

    /**
     * mCount counts connection attempts since the last success and is reset by connected() or when
     * retries give up; mAddress is the target those retries reconnect to.
     */
    private int mCount = 0;
    private String mAddress = "";

    /**
     * The writer reference is captured under the lock but used outside it, so enqueuing never
     * blocks other synchronized calls. Data sent while not connected is discarded without notice.
     */
    private void write(byte[] out) {
        WriteThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mWriteThread;
        }
        r.write(out);
    }

    /**
     * Callers hold this object's monitor. Cancelling closes the sockets or quits the looper, which
     * makes any blocked connect() or read() in those threads throw.
     */
    private void disconnectInternal() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mWriteThread != null) {
            mWriteThread.cancel();
            mWriteThread = null;
        }

        if (mReadThread != null) {
            mReadThread.cancel();
            mReadThread = null;
        }
    }

    /**
     * All connection-state and data callbacks run on the main looper. Because parseKeyEvent is
     * also called here, the decoder's listener callbacks run on the main thread too.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mConnectClientListener != null) {
                switch (msg.what) {
                    case MESSAGE_CONNECTING:
                        BluetoothDevice deviceC = (BluetoothDevice) msg.obj;
                        mConnectClientListener.onDeviceConnecting(deviceC.getName(), deviceC.getAddress());
                        break;
                    case MESSAGE_CONNECT_SUCCESS:
                        BluetoothDevice deviceS = (BluetoothDevice) msg.obj;
                        mConnectClientListener.onDeviceConnected(deviceS.getName(), deviceS.getAddress());
                        break;
                    case MESSAGE_CONNECT_FAILED:
                        BluetoothDevice deviceF = (BluetoothDevice) msg.obj;
                        mConnectClientListener.onDeviceConnectFailed(deviceF.getName(), deviceF.getAddress());
                        break;
                    case MESSAGE_CONNECT_LOST:
                        BluetoothDevice deviceL = (BluetoothDevice) msg.obj;
                        mConnectClientListener.onDeviceConnectLost(deviceL.getName(), deviceL.getAddress());
                        break;
                    case MESSAGE_DATA_RECEIVED:
                        byte[] buffer = (byte[]) msg.obj;
                        mDataDecoder.parseKeyEvent(buffer, buffer.length);
                        break;
                }
            }
        }
    };

    private void sendConnectStateMessage(int message, BluetoothDevice device) {
        if (mMainHandler != null) {
            Message msg = mMainHandler.obtainMessage(message);
            msg.obj = device;
            mMainHandler.sendMessage(msg);
        }
    }

    private void sendDataReceivedMessage(byte[] buffer) {
        if (mMainHandler != null) {
            Message msg = mMainHandler.obtainMessage(MESSAGE_DATA_RECEIVED);
            msg.obj = buffer;
            mMainHandler.sendMessage(msg);
        }
    }

    /**
     * Synchronized so that write(), which checks mState under the same lock, sees the latest
     * value.
     */
    private synchronized void setState(int state) {
        this.mState = state;
    }

    /**
     * Resets the retry counter and replaces any previous threads. The state becomes CONNECTED only
     * at the end, while the lock is still held, so a write() racing with this call either sees the
     * old state or sees the new threads fully started.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType) {

        mCount = 0;

        disconnectInternal();

        // WriteThread queues outgoing data into the buffer, WriteRunnable drains it to the socket
        ReadWriterBuffer readwriterBuffer = new ReadWriterBuffer();

        // WriteThread.start() returns only after its handler exists, so writes can be enqueued as
        // soon as this line finishes.
        mWriteThread = new WriteThread(device, socket, socketType, readwriterBuffer);
        mWriteThread.start();

        OutputStream tmpOut = null;
        try {
            tmpOut = socket.getOutputStream();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // A separate thread that drains readwriterBuffer into the socket's output stream,
        // decoupling callers from blocking socket writes.
        WriteRunnable writeRunnable = new WriteRunnable(device, readwriterBuffer,tmpOut);
        writeRunnable.start();

        mReadThread = new ReadThread(device, socket, socketType);
        mReadThread.start();

        // The listener learns of the success on the main thread; any write() it issues from there
        // waits on the lock until mState is set.
        sendConnectStateMessage(MESSAGE_CONNECT_SUCCESS, device);
        setState(STATE_CONNECTED);
    }

    private void connectionFailed(BluetoothDevice device) {
        sendConnectStateMessage(MESSAGE_CONNECT_FAILED, device);
        setState(STATE_NONE);
    }

    private void connectionLost(BluetoothDevice device) {
        sendConnectStateMessage(MESSAGE_CONNECT_LOST, device);
        setState(STATE_NONE);
    }

    /**
     * Copies the bytes because ReadThread reuses its 1024-byte array on the next read, which could
     * overwrite the data before the main thread parses it.
     */
    private void dataReceived(byte[] buffer, int bytes) {
        byte[] data = new byte[bytes];
        System.arraycopy(buffer, 0, data, 0, bytes);
        sendDataReceivedMessage(data);
    }

    @Override
    public void onKeyeventReceived(int key, int strength, boolean pressed) {
        if (mConnectClientListener != null) {
            mConnectClientListener.onKeyeventReceived(key, strength, pressed);
        }
    }

    @Override
    public void onPitchReceived(int value) {
        if (mConnectClientListener != null) {
            mConnectClientListener.onPitchReceived(value);
        }
    }

    @Override
    public void onModulationWheelReceived(int value) {
        if (mConnectClientListener != null) {
            mConnectClientListener.onModulationWheelReceived(value);
        }
    }

    @Override
    public void onModeStatusChanged(boolean keyPressed) {
        if (mConnectClientListener != null) {
            mConnectClientListener.onModeStatusChanged(keyPressed);
        }
    }

    @Override
    public void onSelectStatusChanged(boolean keyPressed) {
        if (mConnectClientListener != null) {
            mConnectClientListener.onSelectStatusChanged(keyPressed);
        }
    }

    /**
     * Scales the decoder's value by 12 before passing it on; for example, 3 is reported as 36.
     */
    @Override
    public synchronized void onPianoAttributeReceived(int value) {
        if (mConnectClientListener != null) {
            mConnectClientListener.onPianoAmountReceived(12 * value);
        }
    }

    @Override
    public void onBATTReceived(int value) {
        if (mConnectClientListener != null) {
            mConnectClientListener.onBATTReceived(value);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private String mSocketType;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            BluetoothSocket tmp = null;

            // Only used to label the thread and passed through to connected(); with SECURE false
            // it is always "Insecure".
            mSocketType = secure ? "Secure" : "Insecure";

            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(
                            SPP_UUID);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(
                            SPP_UUID);
                }
            } catch (IOException e) {
                Logger.e(TAG + ":connect", e);
            }
            mmSocket = tmp;
        }

        /**
         * connect() blocks until the link is up or fails. After a failure, retries go through
         * connectDevice(mAddress), which increments mCount. The first call sets mCount to 1, so
         * attempts 1 and 2 retry and attempt 3 (mCount 3 > 2) reports failure: three tries in
         * total. When socket creation itself failed, the < 2 check allows only two tries. An
         * attempt cancelled by disconnect() or by a connect to another device is no longer
         * mConnectThread, and ends without a retry or a failure report.
         */
        @Override
        public void run() {
            setName("ConnectThread" + mSocketType);
            if (mmSocket != null) {

                try {
                    mmSocket.connect();
                } catch (IOException e1) {
                    try {
                        Logger.e(TAG + "connect error...mCount:" + mCount, e1);
                        mmSocket.close();
                    } catch (IOException e2) {
                        Logger.e(TAG + "connect e2:" + mCount, e2);
                    }
                    synchronized (BluetoothConnectClient.this) {
                        if (mConnectThread != this) return;
                    }
                    if (mCount <= 2) {
                        connectDevice(mAddress);
                        return;
                    } else {
                        mCount = 0;
                        connectionFailed(mmDevice);
                        return;
                    }
                }

                // Cleared before connected() so that its disconnectInternal() does not cancel this
                // thread and close the socket that just connected.
                synchronized (BluetoothConnectClient.this) {
                    mConnectThread = null;
                }

                connected(mmSocket, mmDevice, mSocketType);
            } else {
                if (mCount < 2) {
                    connectDevice(mAddress);
                } else {
                    mCount = 0;
                    connectionFailed(mmDevice);
                }
            }
        }

        /**
         * Closing the socket makes a blocked connect() throw, which sends run() into its failure
         * branch; the caller has already replaced or cleared mConnectThread, so that branch ends.
         */
        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                Logger.e(TAG + "connect cancle:", e);
            }
        }
    }

    /**
     * A looper thread that only moves outgoing byte arrays into the shared ReadWriterBuffer, so
     * all writes to the buffer happen one at a time on this thread.
     */
    private class WriteThread extends HandlerThread {

        private Handler mmWriteHandler;
        private ReadWriterBuffer mBuffer;

        public WriteThread(BluetoothDevice device, BluetoothSocket socket, final String socketType, ReadWriterBuffer buffer) {
            super("WriteThread");
            mBuffer = buffer;
        }

        /**
         * HandlerThread.getLooper() waits until the looper is prepared, so the handler is ready
         * when start() returns; calls to write() before that are ignored by its null check.
         */
        @Override
        public void start() {
            super.start();
            mmWriteHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MESSAGE_DATA_WRITE) {
                        byte[] buffer = (byte[]) msg.obj;
                        mBuffer.read(buffer, buffer.length);
                    }
                }
            };
        }

        public void write(byte[] buffer) {
            if (mmWriteHandler != null) {
                Message.obtain(mmWriteHandler, MESSAGE_DATA_WRITE, buffer)
                        .sendToTarget();
            }
        }

        /**
         * quit() stops the looper and discards messages still waiting, so commands queued but not
         * yet buffered are lost.
         */
        public void cancel() {
            quit();
        }
    }

    /**
     * Polls the shared buffer every 20 ms and writes whatever it holds to the socket's output
     * stream.
     */
    class WriteRunnable extends Thread {
        private final BluetoothDevice mmDevice;
        private ReadWriterBuffer mBuffer;
        private OutputStream mOut;

        private WriteRunnable(BluetoothDevice device,ReadWriterBuffer buffer, OutputStream out) {
            mmDevice = device;
            mBuffer = buffer;
            mOut = out;
        }

        @Override
        public void run() {
            while (true) {
                mBuffer.write(mOut);
                Logger.v(TAG + ":IO");
                try {
                    sleep(20);
                } catch (InterruptedException e) {
                    Logger.e(TAG + ":WriteRunnable", e);
                }
            }
        }
    }

    /**
     * Owns the socket's input stream and turns every chunk read into a MESSAGE_DATA_RECEIVED post.
     */
    private class ReadThread extends Thread {

        private final InputStream mmInStream;
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ReadThread(BluetoothDevice device, BluetoothSocket socket, String socketType) {
            mmDevice = device;
            mmSocket = socket;
            InputStream tmpIn = null;

            try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) {
                Logger.e(TAG + ":read", e);
            }

            mmInStream = tmpIn;
        }

        /**
         * Each blocking read can return any number of bytes, up to 1024; the decoder receives them
         * as separate chunks. Any IOException, including one caused by cancel() closing the
         * socket, posts MESSAGE_CONNECT_LOST and ends the thread.
         */
        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;

            while (true) {
                try {
                    bytes = mmInStream.read(buffer);
                    dataReceived(buffer, bytes);
                } catch (IOException e) {
                    Logger.e(TAG + ":read run", e);
                    connectionLost(mmDevice);
                    return;
                }
            }
        }

        /**
         * Closing the socket unblocks the pending read() in run(), which then reports the
         * connection as lost.
         */
        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                Logger.e(TAG + ":read cancle", e);
            }
        }


    }

}
