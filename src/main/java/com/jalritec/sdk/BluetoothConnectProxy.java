/*
 * Relays a BluetoothConnectClient's callbacks to the app's connect and piano-event listeners,
 * forwarding most unchanged and mapping the client's pitch, modulation, battery and piano-amount
 * callbacks onto the app's names. getConnectProxyInstance keeps one cached instance. When a device
 * connects, a main-thread Handler starts sending a zero key event every mTime milliseconds. A
 * background HTTPS request then activates that device's MAC once, recording success in default
 * SharedPreferences. A lost connection or reset stops the repeating send, while LED commands and
 * attribute reads pass straight through to the client.
 */
package com.jalritec.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jalritec.sdk.util.LEDType;
import com.jalritec.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothConnectProxy {

    private String TAG = "BluetoothConnectProxy";

    private static BluetoothConnectProxy sProxy;
    private Context mContext;
    private BluetoothConnectClient mConnectClient;
    private BluetoothListenerInterface.BluetoothConnectListener mConnectListener;
    private BluetoothListenerInterface.OnPianoEventListener mPianoEventListener;

    /**
     * Creates the instance on the first call only, so the context given on any later call is
     * ignored and the first one is kept for activation and preferences.
     */
    public static BluetoothConnectProxy getConnectProxyInstance(Context context) {
        if (sProxy == null) {
            sProxy = new BluetoothConnectProxy(context);
        }

        return sProxy;
    }

    /**
     * Installs a single relay listener on the client; each relay checks the app listener for null
     * at call time, so listeners may be set, replaced or cleared at any point.
     */
    public BluetoothConnectProxy(Context context) {
        mContext = context;
        mConnectClient = new BluetoothConnectClient();
        mConnectClient.setConnectListener(new BluetoothConnectClient.BluetoothConnectClientListener() {
            @Override
            public void onDeviceConnecting(String name, String mac) {
                if (mConnectListener != null) {
                    mConnectListener.onDeviceConnecting(name, mac);
                }
            }

            @Override
            public void onDeviceConnected(String name, String mac) {
                // The repeating zero key event starts before the app hears of the connection.
                // Activation gets a null model, so no model length check applies and Android's
                // JSONObject drops the piano_model entry.
                init();
                activatePiano(mContext, mac, null);
                if (mConnectListener != null) {
                    mConnectListener.onDeviceConnected(name, mac);
                }
            }

            @Override
            public void onDeviceConnectLost(String name, String mac) {
                // The repeating send is stopped first, so no further key events are sent through a
                // lost connection.
                stop();
                if (mConnectListener != null) {
                    mConnectListener.onDeviceConnectLost(name, mac);
                }
            }

            @Override
            public void onDeviceConnectFailed(String name, String mac) {
                if (mConnectListener != null) {
                    mConnectListener.onDeviceConnectFailed(name, mac);
                }
            }

            @Override
            public void onKeyeventReceived(int key, int value, boolean isPress) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onKeyeventReceived(key, value, isPress);
                }
            }

            // From here the client's callback names differ from the app's, for example
            // onPitchReceived reaches onPitchChanged and onBATTReceived reaches onBATTChanged,
            // with the value passed unchanged.
            @Override
            public void onPitchReceived(int value) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onPitchChanged(value);
                }
            }

            @Override
            public void onModulationWheelReceived(int value) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onModulationWheelChanged(value);
                }
            }

            @Override
            public void onModeStatusChanged(boolean isOn) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onModeStatusChanged(isOn);
                }
            }

            @Override
            public void onSelectStatusChanged(boolean isOn) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onSelectStatusChanged(isOn);
                }
            }

            @Override
            public void onPianoAmountReceived(int value) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onPianoAmountReceived(value);
                }
            }

            @Override
            public void onBATTReceived(int value) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onBATTChanged(value);
                }
            }
        });
    }

    /**
     * Identifies the self-reposting message; mTime is the repeat delay in milliseconds.
     */
    private static final int MESSAGE_SEND_KEY = 0x1234;
    private int mTime = 2000;
    /**
     * Runs on the main looper, so each sendKeyevent from here happens on the main thread. Every
     * MESSAGE_SEND_KEY sends key 0, value 0, released, then posts itself again after mTime. With
     * 2000 that is one send at once on connect and then one about every two seconds, until
     * removeMessages breaks the chain.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SEND_KEY:
                    sendKeyevent(0, 0, false);
                    sendEmptyMessageDelayed(MESSAGE_SEND_KEY, mTime);
                    break;
            }
        }
    };

    /**
     * Pending messages are cleared before posting so only one chain runs; without this a second
     * connect would start a second chain and double the send rate.
     */
    private void init() {
        if (mHandler.hasMessages(MESSAGE_SEND_KEY)) {
            mHandler.removeMessages(MESSAGE_SEND_KEY);
        }
        mHandler.sendEmptyMessage(MESSAGE_SEND_KEY);
    }

    /**
     * The client is reset only while a connect listener is set, but the repeating send is stopped
     * in every case.
     */
    public void reset() {
        if (mConnectListener != null) {
            mConnectClient.reset();
        }
        stop();
    }

    private void stop() {
        mHandler.removeMessages(MESSAGE_SEND_KEY);
    }

    public void setConnectListener(BluetoothListenerInterface.BluetoothConnectListener listener) {
        mConnectListener = listener;
    }

    public void setOnPianoEventListener(BluetoothListenerInterface.OnPianoEventListener listener) {
        mPianoEventListener = listener;
    }

    public void connectDevice(String address) {
        mConnectClient.connectDevice(address);
    }

    public void disconnect() {
        mConnectClient.disconnect();
    }

    public void sendKeyevent(int key, int value, boolean isPress) {
        mConnectClient.sendKeyevent(key, value, isPress);
    }

    public void sendDataToLED(LEDType type) {
        mConnectClient.sendDataToLED(type.getValue());
    }

    /**
     * Forces the command to exactly 12 characters before sending: "ABC" becomes "ABC000000000",
     * and a 15-character command keeps only its first 12. A null or empty command sends nothing.
     */
    public void sendGeneralDataToLED(int type, String command) {
        if (!TextUtils.isEmpty(command)) {
            int subtract = command.length() - 12;
            if (subtract > 0) {
                command = command.substring(0, 12);
            } else if (subtract < 0) {
                subtract = Math.abs(subtract);
                StringBuffer sb = new StringBuffer(command);
                for (int i = 0; i < subtract; i++) {
                    sb.append("0");
                }
                command = sb.toString();
            }

            mConnectClient.sendGeneralDataToLED(type, command);
        }
    }

    private void readBATTDataFromDevice() {
        mConnectClient.readBattData();
    }

    public void readPitchAttrsFromDevice() {
        mConnectClient.readAudioAttributes();
    }

    public void readModAttributesFromDevice() {
        mConnectClient.readModAttributes();
    }

    public void readPianoAmountFromDevice() {
        mConnectClient.readPianoAmount();
    }

    /**
     * Activates a device at most once per MAC. It returns early if the MAC is already marked, or
     * if the manifest app key or any length limit fails. Either way nothing is retried until the
     * next connect calls this again.
     */
    private void activatePiano(final Context context, final String mac, final String type) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference key is the raw MAC string, stored in the app's default preferences file
        // alongside any other entries there.
        boolean activated = sharedPreferences.getBoolean(mac, false);
        if (activated) {
            Logger.d(TAG + mac + " has activated yet!!!");
            return;
        }

        String appKey = null;
        String desc = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data; the key then stays null.
            if (appInfo.metaData != null) {
                appKey = appInfo.metaData.getString("INNOMUSIC_APPKEY");
                desc = appInfo.metaData.getString("INNOMUSIC_APPDESC");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Requires an app key of 1 to 32 characters and a MAC of 1 to 128; type and description
        // are optional but limited to 128 characters when present.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(mac) || appKey.length() > 32
                || mac.length() > 128 || (!TextUtils.isEmpty(type) && type.length() > 128)
                || (!TextUtils.isEmpty(desc) && desc.length() > 128)) {
            return;
        }

        // A JSONException from put is only logged, and whatever entries were added before it are
        // still sent.
        final JSONObject param = new JSONObject();
        try {
            param.put("app_id", appKey);
            param.put("piano_id", mac);
            param.put("piano_model", type);
            param.put("description", desc);
            Logger.d(TAG + "request params: " + param.toString());
        } catch (JSONException e) {
            Logger.e(TAG + "request params: " + param.toString(), e);
        }

        // The request runs on a new thread because Android rejects network calls on the main
        // thread; context and mac are captured for the success write.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection conn = null;
                try {
                    URL url = new URL("https://activation.example/sdk/activate");
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes(param.toString());
                    dos.flush();
                    dos.close();

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String temp = null;
                    StringBuffer sb = new StringBuffer();
                    // Only a 200 response is read, with its lines joined without separators. Only
                    // a statusCode of 0 marks the MAC, so any other result leaves it unmarked and
                    // the next connect tries again.
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        while ((temp = br.readLine()) != null) {
                            sb.append(temp);
                        }
                        String str = sb.toString();
                        Logger.d(TAG + "response string: " + str);
                        JSONObject object = new JSONObject(str);
                        int code1 = object.getInt("statusCode");
                        if (code1 == 0) {//激活成功
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean(mac, true).apply();
                        }
                    }
                    br.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The connection is released whether the request succeeded or threw.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            }
        }).start();
    }

}
