/*
 * Turns raw bytes from the device into listener callbacks, treating each message as three bytes.
 * parseKeyEvent hands an exact three-byte read straight to parseData. For any longer read it
 * copies the whole triples into a work buffer and decodes them one at a time. parseData picks the
 * event from the first byte: 1 to 127 is a key, F5 is mode or select, B0 is modulation, E0 is
 * pitch, and 82 is a piano attribute or battery.
 */
package com.jalritec.sdk;

import com.jalritec.sdk.util.Logger;
import com.jalritec.sdk.util.Utils;

class BluetoothDataDecoder {

    private String TAG = "BluetoothDataDecoder";
    private OnDataParsedListener mDataParsedListener;

    interface OnDataParsedListener {

        void onKeyeventReceived(int key, int value, boolean isPress);

        void onPitchReceived(int value);

        void onModulationWheelReceived(int value);

        void onModeStatusChanged(boolean isOn);

        void onSelectStatusChanged(boolean isOn);

        void onPianoAttributeReceived(int value);

        void onBATTReceived(int value);
    }

    /**
     * pos bytes at the start of buffer are placed before each new read; the decoding loop sets pos
     * to the count it left unparsed.
     */
    byte[] buffer = new byte[1024];
    int pos = 0;

    void parseKeyEvent(byte[] data, int len) {
        if (data == null) {
            return;
        }
        // Clamps len so a length larger than the array cannot index past it; reads shorter than
        // three bytes are ignored entirely.
        len = Math.min(len, data.length);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            sb.append(data[i] + "|");
        }
        Logger.d(TAG + "zxz:len data.length" + pos);
        if (len >= 3 && mDataParsedListener != null) {
            if (len == 3) {
                parseData(data, len);
            } else {
                // Trailing bytes that do not fill a triple are dropped. For example, len 8 gives
                // remain 2, so 6 bytes are copied and decoded as two messages and the last 2 bytes
                // are lost.
                int remain = len % 3;
                byte[] work = buffer;
                // When carried and new bytes exceed 1024, a larger array is used for this call
                // only; buffer itself keeps its size.
                if (pos + len - remain > work.length) {
                    work = new byte[pos + len - remain];
                    System.arraycopy(buffer, 0, work, 0, pos);
                }
                System.arraycopy(data, 0, work, pos, len - remain);
                int size = len - remain + pos;
                if (size >= 1024) {
                    Logger.d(TAG + "size" + size);
                }
                int offset = 0;
                while (offset < size) {
                    byte[] temp = new byte[3];
                    int l = temp.length;
                    if (offset + l <= size) {
                        System.arraycopy(work, offset, temp, 0, temp.length);
                        parseData(temp, l);
                        offset += temp.length;
                    } else {
                        pos = 0;
                        return;
                    }
                }
                pos = size - offset;
            }
        }
    }

    void parseData(byte[] data, int len) {
        Logger.d(TAG + "data " + data + "len " + len);
        if (len >= 3 && mDataParsedListener != null) {
            String data1 = Utils.toHexString(data[0]);
            String data2 = Utils.toHexString(data[1]);
            String data3 = Utils.toHexString(data[2]);
            Logger.d(TAG + "data0:" + data[0] + " data1:" + data[1] + " data2:" + data[2] + " data.len:" + len);
            if (len == 3) {
                // Bytes are signed, so status bytes of 0x80 and above are negative and skip this
                // branch. The velocity is read from hex text as 0 to 255, and any nonzero third
                // byte means pressed.
                if (data[0] > 0 && data[0] < 128) {
                    Logger.d(TAG + "key:" + data[0] + " strength" + data[1] + " isPress" + data[2]);
                    mDataParsedListener.onKeyeventReceived(data[0], Integer.parseInt(data2, 16), data[2] != 0);
                } else {
                    if (data1.equalsIgnoreCase("f5")) {
                        if (data2.equalsIgnoreCase("01")) {
                            mDataParsedListener.onModeStatusChanged(data3.equalsIgnoreCase("01"));
                        } else if (data2.equalsIgnoreCase("02")) {
                            mDataParsedListener.onSelectStatusChanged(data3.equalsIgnoreCase("01"));
                        }
                    } else if (data1.equalsIgnoreCase("B0")) {//调制轮
                        mDataParsedListener.onModulationWheelReceived(data[2]);
                    } else if (data1.equalsIgnoreCase("E0")) {//弯音
                        // Combines a low and a high 7-bit byte; for example 0x10 and 0x20 give 16
                        // + 32 * 128 = 4112.
                        int value = data[1] + data[2] * 128;
                        Logger.d(TAG + "e0 data[1]" + data[1] + "data2]" + data[2] + "value:" + value);
                        mDataParsedListener.onPitchReceived(value);
                    } else if (data1.equalsIgnoreCase("82")) {
                        Logger.d(TAG + "e0 data[1]" + data[1] + "data2]" + data[2]);
                        // A second byte of 00 means piano attribute and 01 means battery; any
                        // other value is ignored.
                        if (data2.equalsIgnoreCase("00")) {
                            mDataParsedListener.onPianoAttributeReceived(data[2]);
                        } else if (data2.equalsIgnoreCase("01")){
                            mDataParsedListener.onBATTReceived(data[2]);
                        }
                    }
                }
            }
        }
    }

    void setDataDecoderListener(OnDataParsedListener listener) {
        mDataParsedListener = listener;
    }
}
