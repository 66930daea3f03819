/*
 * Holds the app-facing callback interfaces for connection state, scan results and decoded piano
 * input, with each device identified by a name and a MAC address string.
 */
package com.jalritec.sdk;

public class BluetoothListenerInterface {

    public interface BluetoothConnectListener {

        void onDeviceConnecting(String name, String address);

        void onDeviceConnected(String name, String address);

        void onDeviceConnectLost(String name, String address);

        void onDeviceConnectFailed(String name, String address);
    }

    public interface DeviceFinderListener {

        void onNewDeviceFound(String name, String address);

        void onDeviceFindStarted();

        void onDeviceFindFinished();
    }

    /**
     * Values arrive already decoded: key numbers 1 to 127 with velocity 0 to 255, and pitch built
     * from two 7-bit bytes.
     */
    public interface OnPianoEventListener {

        void onKeyeventReceived(int key, int value, boolean isPress);

        void onPitchChanged(int value);

        void onModulationWheelChanged(int value);

        void onModeStatusChanged(boolean isOn);

        void onSelectStatusChanged(boolean isOn);

        void onPianoAmountReceived(int value);

        void onBATTChanged(int value);
    }
}
