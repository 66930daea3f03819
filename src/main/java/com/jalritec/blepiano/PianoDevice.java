/*
 * Bridges one Bluetooth piano to native game code. Key, pitch, modulation, mode, select and
 * key-count events from the proxy are mapped to integer tags and passed through onJCommand to the
 * native onCommand on the Cocos2d-x GL thread, together with this device's player number. The
 * constructor registers a listener and requests the modulation, key-count and pitch values from
 * the piano. The alive flag gates all forwarding, and keyNum holds the last reported key count for
 * attrListener. Key presses and LED on/off commands travel the other way, from the app to the
 * piano through the proxy.
 */
package com.jalritec.blepiano;

import android.content.Context;
import android.util.Log;

import com.jalritec.sdk.BluetoothConnectProxy;
import com.jalritec.sdk.BluetoothListenerInterface;
import com.jalritec.sdk.util.LEDType;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PianoDevice implements BluetoothListenerInterface.OnPianoEventListener {
	/**
	 * Keys use tags MIN..MAX (1..132), the controls use 133..136 and the key count uses 150, so
	 * every tag passed to native code falls in a separate range.
	 */
	public static int MIDI_PIANO_KEY_TAG_TOTAL_NUM = 150;
	public static int MIDI_PIANO_KEY_TAG_PITCH = 133;
	public static int MIDI_PIANO_KEY_TAG_MODULATION = 134;
	public static int MIDI_PIANO_KEY_TAG_SOUND_LEFT = 135;
	public static int MIDI_PIANO_KEY_TAG_SOUND_RIGHT = 136;
	public static int MIDI_PIANO_KEY_TAG_MIN = 1;
	public static int MIDI_PIANO_KEY_TAG_MAX = 132;
	private static final String TAG = PianoDevice.class.getName();
	public String name;
	public String mac;
	public int deviceNum;

	private BluetoothConnectProxy mConnectManager = null;
	public PianoDeviceAttrListener attrListener;
	/**
	 * Starts true. When false, onJCommand returns at once, so no event reaches native code, but
	 * keyNum and attrListener are still updated.
	 */
	public boolean alive = true;
	float waterFlowTime = 0.025f;

	public PianoDevice(Context ctx, String name, String mac,
			BluetoothConnectProxy proxy, int playerNum) {
		this.name = name;
		this.mac = mac;
		this.deviceNum = playerNum;

		mConnectManager = proxy;
		mConnectManager.setOnPianoEventListener(this);
		// This replaces the listener set just above, so proxy events reach eventListener rather
		// than this object's own callbacks; onJCommand drops them while the device is not alive.
		mConnectManager.setOnPianoEventListener(eventListener);
		// These requests ask the piano for its current values; the handlers below forward each
		// reply, once it comes back, to native code.
		mConnectManager.readModAttributesFromDevice();
		mConnectManager.readPianoAmountFromDevice();
		mConnectManager.readPitchAttrsFromDevice();
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	/**
	 * Clears the proxy's listener so that later piano events no longer reach this device.
	 */
	public void destroyed() {
		if (mConnectManager != null) {
			mConnectManager.setOnPianoEventListener(null);
		}
	}

	public interface PianoDeviceAttrListener {
		void onKeyNum(int num);
	}

	/**
	 * Last key count, taken from a tag-150 key event or from onPianoAmountReceived; the callbacks
	 * write it without locking.
	 */
	int keyNum = 0;

	/**
	 * Sends the key as pressed at full velocity 127; onKeyRemoved sends velocity 0 with press
	 * false. The synchronized methods lock on this object, so sends from different threads run one
	 * at a time.
	 */
	synchronized public void onKeyAdded(int key) {
		mConnectManager.sendKeyevent(key, 127, true);
	}

	synchronized public void onKeyRemoved(int key) {
		mConnectManager.sendKeyevent(key, 0, false);
	}

	private void turnOffLights() {
		mConnectManager.sendDataToLED(LEDType.TYPE_ALL_CLOSE);
	}

	private void turnOnLights() {
		mConnectManager.sendDataToLED(LEDType.TYPE_ALL_OPEN);
	}

	public void readKeyNum() {
		mConnectManager.readPianoAmountFromDevice();
	}

	public void readPitchValue() {
		mConnectManager.readPitchAttrsFromDevice();
	}

	public void readModValue() {
		mConnectManager.readModAttributesFromDevice();
	}
	
	synchronized public void onAllKeyAdded(boolean isOpenLight) {
		if(isOpenLight){
			turnOnLights();
		}else{
			turnOffLights();
		}
	}
	
	/**
	 * Each callback maps its event to a tag. Pitch and modulation always pass press 1, while mode
	 * and select pass value 127 with press 1 or 0 for on or off.
	 */
	BluetoothListenerInterface.OnPianoEventListener eventListener = new BluetoothListenerInterface.OnPianoEventListener() {
		
		@Override
		public void onKeyeventReceived(int tag, int volume, boolean press) {
			// A tag-150 key event also reports the key count. For example, (150, 88, true) sets
			// keyNum to 88, calls onKeyNum(88) and is still forwarded as (150, 88, 1).
			if (tag == MIDI_PIANO_KEY_TAG_TOTAL_NUM) {
				keyNum = volume;
				if (attrListener != null) {
					attrListener.onKeyNum(keyNum);
				}
			}
			onJCommand(tag, volume, press ? 1 : 0);
			Log.d(TAG, tag + "s:" + volume + "press:" + press);
		}
		
		@Override
		public void onPitchChanged(int pitchNum) {
			Log.d(TAG, "pitch:" + pitchNum);
			onJCommand(MIDI_PIANO_KEY_TAG_PITCH, pitchNum, 1);
		}
		
		@Override
		public void onModulationWheelChanged(int wheelLevel) {
			Log.d(TAG, "mod:" + wheelLevel);
			onJCommand(MIDI_PIANO_KEY_TAG_MODULATION, wheelLevel, 1);
		}
		
		@Override
		public void onModeStatusChanged(boolean isOn) {
			Log.d(TAG, "mode" + isOn);
			onJCommand(MIDI_PIANO_KEY_TAG_SOUND_LEFT, 127, isOn ? 1 : 0);
		}
		
		@Override
		public void onSelectStatusChanged(boolean isOn) {
			Log.d(TAG, "onSelectStatusChanged:" + isOn);
			onJCommand(MIDI_PIANO_KEY_TAG_SOUND_RIGHT, 127, isOn ? 1 : 0);
		}

		@Override
		public void onPianoAmountReceived(int pianoAmount) {
			// For example, an amount of 61 sets keyNum to 61, calls onKeyNum(61) and sends (150,
			// 61, 1) to native code.
			keyNum = pianoAmount;
			if (attrListener !=null) {
				attrListener.onKeyNum(keyNum);
			}
			onJCommand(MIDI_PIANO_KEY_TAG_TOTAL_NUM,pianoAmount,1);
		}

		@Override
		public void onBATTChanged(int battery) {}
		
	};
		
	@Override
	public void onKeyeventReceived(int tag, int volume, boolean press) {
		// Unlike eventListener's version, this one updates keyNum but does not notify
		// attrListener.
		if (tag == MIDI_PIANO_KEY_TAG_TOTAL_NUM) {
			keyNum = volume;
		}
		if (alive) {
			Log.d(TAG,"onJCommand" + tag + "s:" + volume + "press:" + press);
			onJCommand(tag, volume, press ? 1 : 0);
		} else {
			Log.d(TAG, "onJCommand not alive");
		}
		Log.d(TAG, tag + "s:" + volume + "press:" + press);
	}

	// Forwards the event to native code on the GL thread
	private void onJCommand(final int tag, final int value, final int press) {
		// Every event path goes through this check, so a device that is not alive sends nothing to
		// native code.
		if(!alive){
			return;
		}
		Log.i(TAG,"onJCommand");
		// The cast needs the app context to be a Cocos2dxActivity. The final parameters are
		// captured by the Runnable, and deviceNum is read only when it runs on the GL thread.
		Cocos2dxActivity mainContext = ((Cocos2dxActivity) Cocos2dxActivity.getContext());
		mainContext.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				onCommand(tag, value, press, deviceNum);
			}
		});
	}

	// native method
	public native void onCommand(int tag, int volume, int press, int deviceNum);

	@Override
	public void onModeStatusChanged(boolean isOn) {
		Log.d(TAG, "mode" + isOn);
		onJCommand(MIDI_PIANO_KEY_TAG_SOUND_LEFT, 127, isOn ? 1 : 0);
	}

	@Override
	public void onModulationWheelChanged(int wheelLevel) {
		Log.d(TAG, "onModulationWheelChanged:" + wheelLevel);
		onJCommand(MIDI_PIANO_KEY_TAG_MODULATION, wheelLevel, 1);
	}

	@Override
	public void onPitchChanged(int pitchNum) {
		Log.d(TAG, "onPitchChanged:" + pitchNum);
		onJCommand(MIDI_PIANO_KEY_TAG_PITCH, pitchNum, 1);
	}

	@Override
	public void onSelectStatusChanged(boolean isOn) {
		Log.d(TAG, "onSelectStatusChanged:" + isOn);
		onJCommand(MIDI_PIANO_KEY_TAG_SOUND_RIGHT, 127, isOn ? 1 : 0);
	}

	@Override
	public void onPianoAmountReceived(int pianoAmount) {
		// Only forwards the count; it leaves keyNum and attrListener untouched.
		onJCommand(MIDI_PIANO_KEY_TAG_TOTAL_NUM, pianoAmount, 1);
	}

	@Override
	public void onBATTChanged(int battery) {
	}

}
