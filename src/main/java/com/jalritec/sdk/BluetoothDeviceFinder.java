/*
 * Runs classic Bluetooth discovery on the default adapter and reports results to one listener.
 * startDiscovery cancels any scan in progress, registers a receiver for found, discovery-finished
 * and name-changed broadcasts, then starts a new scan. stopDiscovery cancels the scan and
 * unregisters the receiver, with a flag keeping the two paired. Both found and renamed devices are
 * reported through onNewDeviceFound, so the same address can arrive more than once.
 */
package com.jalritec.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalritec.sdk.util.Logger;

public class BluetoothDeviceFinder {

    private String TAG = "BluetoothDeviceFinder";
    private static BluetoothDeviceFinder sInstance;
    private Context mContext;
    private BluetoothAdapter mBtAdapter;

    private BluetoothListenerInterface.DeviceFinderListener mFindListener;

    private boolean mReceiverRegistered = false;

    private BluetoothDeviceFinder(Context context) {
        mContext = context;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Every call builds a new finder and overwrites sInstance, so each caller holds its own
     * adapter reference, listener and receiver registration.
     */
    public static BluetoothDeviceFinder getInstance(Context context) {
        sInstance = new BluetoothDeviceFinder(context);
        return sInstance;
    }

    /**
     * A null adapter means the device has no Bluetooth; the other methods use mBtAdapter without
     * checking, so call this first.
     */
    public boolean isBluetoothAvailable() {
        if (mBtAdapter == null) {
            return false;
        }
        return true;
    }

    public boolean isBluetoothEnabled() {
        return mBtAdapter.isEnabled();
    }

    public void setDeviceFindListener(BluetoothListenerInterface.DeviceFinderListener listener) {
        mFindListener = listener;
    }

    public void startDiscovery() {
        // Restarting while a scan runs first sends onDeviceFindFinished and then
        // onDeviceFindStarted.
        stopDiscovery();
        registerReceiver();
        mBtAdapter.startDiscovery();
        if (mFindListener != null) {
            mFindListener.onDeviceFindStarted();
        }
    }

    public void stopDiscovery() {
        // onDeviceFindFinished fires here only if a scan was actually running.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
            if (mFindListener != null) {
                mFindListener.onDeviceFindFinished();
            }
        }
        unregisterReceiver();
    }

    private void registerReceiver() {
        // The flag stops double registration and guards unregisterReceiver, which throws
        // IllegalArgumentException for a receiver that is not registered.
        if (!mReceiverRegistered && mContext != null) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (mReceiverRegistered && mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // A device's name can be null before it has been resolved; ACTION_NAME_CHANGED
                // reports the device again once its name is known.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String macAddress = device.getAddress();

                if (mFindListener != null) {
                    mFindListener.onNewDeviceFound(deviceName, macAddress);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (mFindListener != null) {
                    mFindListener.onDeviceFindFinished();
                }
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String macAddress = device.getAddress();

                Logger.d(TAG + "wsd name changed bluetooth: "+deviceName);
                if (mFindListener != null) {
                    mFindListener.onNewDeviceFound(deviceName, macAddress);
                }
            }
        }
    };
}
