/*
 * Shows a dialog that scans for Bluetooth pianos, lists them, connects to the one chosen, and then
 * passes light and readout commands to the connected PianoDevice. onCreate sets up the device
 * finder and connect proxy, builds the views and starts a scan. The finder callbacks fill
 * beanArrayList and switch between the loading, list and empty panes. A tapped row or connectMac
 * asks the proxy to connect. The connection callbacks create or clear mDevice, save or clear the
 * stored address, and report to the ConnectorListener with deviceNum and an ErrorType ordinal.
 * While mDevice is null, every command method does nothing.
 */
package com.jalritec.blepiano;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalritec.sdk.BluetoothConnectProxy;
import com.jalritec.sdk.BluetoothDeviceFinder;
import com.jalritec.sdk.BluetoothListenerInterface;
import com.zennerel.pianopk.R;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class BluetoothDeviceDialog extends Dialog implements BluetoothListenerInterface.BluetoothConnectListener,PianoDevice.PianoDeviceAttrListener{



    /**
     * Request code passed to startActivityForResult in onStart when Bluetooth is off, so the
     * hosting activity receives the enable result under this code.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 2;
    public static final int MESSAGE_TOAST = 3;
    private BluetoothDeviceFinder mBluetoothFinder;
    private BaseAdapter mAdapter;
    /**
     * Stays null until the first device is found and is created lazily then, so the adapter and
     * the scan click listener both check for null; it holds at most one entry per MAC address.
     */
    private ArrayList<Bean> beanArrayList;

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    private Activity mActivity;


    private View view_info;
    private View view_scan;
    private View view_empty;
    private View view_loading;
    private BluetoothConnectProxy mBtConnectManager ;
    /**
     * Non-null only from onDeviceConnected until a loss, a failure or disconnect clears it;
     * isConnected just tests this field.
     */
    private PianoDevice mDevice=null;
    public ConnectorListener mListener;
    /**
     * Player slot echoed back in every ConnectorListener call; PianoConnector may overwrite it
     * before showing the dialog again.
     */
    public int deviceNum;
    @Override
    public void onKeyNum(int KeyNum){
        TextView numText = (TextView) findViewById(R.id.device_info_num);
        numText.setText(String.format("琴键:%d个八度",KeyNum / 12));
        findViewById(R.id.device_info_loading_layout).setVisibility(View.GONE);
    }
    /**
     * With true it shows the info pane, resets the key text and shows the spinner, then fills in
     * the name and octaves at once if keyNum is already above zero; otherwise onKeyNum fills them
     * in later. With false it goes back to the device list.
     */
    private void showInfo(boolean on)
    {
        if(on)
        {
            TextView numText = (TextView) findViewById(R.id.device_info_num);
            numText.setText("琴键:");
            findViewById(R.id.device_info_loading_layout).setVisibility(View.VISIBLE);

            view_info.setVisibility(View.VISIBLE);
            view_scan.setVisibility(View.GONE);
            view_empty.setVisibility(View.GONE);
            if(mDevice!=null)
            {
                String name=mDevice.name;
                TextView nameText = (TextView) findViewById(R.id.device_info_name);
                nameText.setText(name);
                int num = mDevice.keyNum;
                if(num>0)
                {
                    numText.setText(String.format("琴键:%d个八度",mDevice.keyNum / 12));
                    findViewById(R.id.device_info_loading_layout).setVisibility(View.GONE);
                }
            }
        }else
        {
            view_info.setVisibility(View.GONE);
            view_scan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The activity is kept for toasts and the enable-Bluetooth request; no views exist until
     * onCreate runs on the first show.
     */
    public BluetoothDeviceDialog(Context context,Activity activity,ConnectorListener listener,int deviceNum)
    {
        super(context,R.style.MyAlertDialog);
        mActivity = activity;
        mListener= listener;
        this.deviceNum = deviceNum;

    }

    /**
     * Marks the device as not alive and turns every key light off; resume only restores the alive
     * flag, so the lights stay off.
     */
    public void pause()
    {
        if(mDevice!=null) {
            mDevice.setAlive(false);
            mDevice.onAllKeyAdded(false);
        }
    }
    public void resume()
    {
        if(mDevice!=null)
            mDevice.setAlive(true);
    }
    /**
     * Falls back to 0.025 when no device is connected, otherwise returns the device's
     * waterFlowTime.
     */
    public float standardWaterflowLightOnTime()
    {
        float fN = 0.025F;
        if(mDevice!=null)
            fN = mDevice.waterFlowTime;
        else
            return  fN;
        return fN;
    }
    /**
     * Asks the device to read its key count, then returns whatever keyNum holds at that moment;
     * returns -1 with no device.
     */
    public int getTotalKeyNum()
    {
        int num = -1;
        if(mDevice!=null)
        {
            mDevice.readKeyNum();
            num = mDevice.keyNum;
        }
        return num;
    }
    public void readPitchValue()
    {
        if(mDevice!=null)
        {
            mDevice.readPitchValue();
        }
    }
    public void readModValue()
    {
        if(mDevice!=null)
        {
            mDevice.readModValue();
        }
    }

    public void writeAllLightOn(boolean on)
    {
        if(mDevice!=null)
        {
            mDevice.onAllKeyAdded(on);
        }
    }

    /**
     * Synchronized on the dialog, so light writes from different threads reach the device one at a
     * time.
     */
    public synchronized void writeLightOn(int tag,boolean on)
    {
        if(mDevice!=null)
        {
            if(on)
                mDevice.onKeyAdded(tag);
            else
                mDevice.onKeyRemoved(tag);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bluetoothdevice);

        // The managers must exist before initView and doDiscovery, because both use
        // mBluetoothFinder.
        initBtManagers();
        initView();
        doDiscovery();
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // When Bluetooth is off, the system enable prompt is launched through the activity; the
        // scan in onCreate only starts when Bluetooth is already on.
        if (!mBluetoothFinder.isBluetoothEnabled()) {
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(enableIntent,
                    REQUEST_ENABLE_BT);
        }
        // The loading animations are started again each time the dialog starts, for the scan
        // spinner, the list spinner and the info spinner.
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);
        anim2 = AnimationUtils
                .loadAnimation(getContext(), R.anim.anim_loading);
        findViewById(R.id.loading_icon).startAnimation(anim);
        findViewById(R.id.loading_icon_scan).startAnimation(anim2);
        Animation anim = AnimationUtils
                .loadAnimation(getContext(), R.anim.anim_loading);
        findViewById(R.id.device_info_loading).startAnimation(anim);
    }
    /**
     * The listeners are cleared before disconnecting and stopping the scan, so neither teardown
     * calls back into this dialog; PianoConnector calls this directly.
     */
    public void onDestroy(){
        if(mBtConnectManager!=null)
        {
            mBtConnectManager.setConnectListener(null);
            mBtConnectManager.disconnect();
        }
        if(mBluetoothFinder!=null)
        {
            mBluetoothFinder.setDeviceFindListener(null);
            mBluetoothFinder.stopDiscovery();
        }
    }

    private void initBtManagers()
    {
        mBluetoothFinder = BluetoothDeviceFinder.getInstance(mActivity);
        // Without Bluetooth the dialog closes and reports MidiPianoErrorNotSupported (ordinal 1);
        // mBtConnectManager is then never created.
        if (!mBluetoothFinder.isBluetoothAvailable()) {
            Toast.makeText(mActivity, "蓝牙不可用", Toast.LENGTH_LONG)
                    .show();
            dismiss();
            mDevice=null;
            if(mListener!=null)
                mListener.onJDisconnected(ErrorType.MidiPianoErrorNotSupported.ordinal(),deviceNum);
		}else{
            mBluetoothFinder.setDeviceFindListener(mDeviceFinderListener);
            mBtConnectManager = new BluetoothConnectProxy(getContext());
            mBtConnectManager.setConnectListener(this);
        }

    }

    private void initView()
    {

        // Initialize the button to perform device discovery
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId()==R.id.button_scan) {
                    v.setEnabled(false);
                    v.setVisibility(View.GONE);
                }
                if(beanArrayList!=null)
                    beanArrayList.clear();
                mAdapter.notifyDataSetChanged();
                doDiscovery();
            }
        };
        Button btn = (Button) findViewById(R.id.button_scan);
        btn.setOnClickListener(listener);
        btn.setEnabled(false);
        btn.setVisibility(View.GONE);
        btn = (Button) findViewById(R.id.button_scan_empty);
        btn.setOnClickListener(listener);

        findViewById(R.id.btn_disconnect).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                disconnect();
                PianoMacKeeper.clear(getContext());
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
        // Find and set up the ListView for newly discovered device
        view_info =  findViewById(R.id.device_info);
        view_scan = findViewById(R.id.device_scan);
        view_empty=findViewById(R.id.empty_layout);
        view_loading=findViewById(R.id.loading_layout);
        findViewById(R.id.loading_icon_scan_layout).setVisibility(View.VISIBLE);
        view_loading.setVisibility(View.GONE);
        view_info.setVisibility(View.GONE);
        view_scan.setVisibility(View.GONE);
        mAdapter = new DeviceAdapter();
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mAdapter);
        // The scan is stopped before connecting; the tapped row shows its own connect spinner, and
        // the name is put into the info pane ahead of the connected callback.
        newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                Bean bean = beanArrayList.get(i);
                mBluetoothFinder.stopDiscovery();
                mBtConnectManager.setConnectListener(BluetoothDeviceDialog.this);
                mBtConnectManager.connectDevice(bean.mac);

                view.findViewById(R.id.loading_icon_connect_layout).setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getContext(),
                        R.anim.anim_loading);
                view.findViewById(R.id.loading_icon_connect).startAnimation(anim);
                TextView nameText = (TextView) findViewById(R.id.device_info_name);
                nameText.setText(bean.name);
            }
        });
    }
    /**
     * Connects straight to a known address without scanning; PianoConnector uses it with the saved
     * MAC and name, and the name is only shown when it is not empty.
     */
    public void connectMac(String mac,String name){
        if(mBluetoothFinder!=null)
            mBluetoothFinder.stopDiscovery();

        mBtConnectManager.setConnectListener(this);
        mBtConnectManager
                .connectDevice(mac);
        if(!TextUtils.isEmpty(name))
        {
            TextView nameText = (TextView) findViewById(R.id.device_info_name);
            nameText.setText(name);
        }
    }

    /**
     * This dialog stays the listener (unlike onDestroy), and mDevice is cleared at once, so
     * isConnected returns false right away.
     */
    public void disconnect(){
        if(mBtConnectManager!=null)
        {
            mBtConnectManager.setConnectListener(this);
            mBtConnectManager.disconnect();
            mDevice=null;
        }
    }
    /**
     * Does nothing while Bluetooth is disabled.
     */
    private void doDiscovery()
    {
        if (mBluetoothFinder.isBluetoothEnabled()) {

            findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
            mBluetoothFinder.startDiscovery();
        }
    }
    public void stopDiscovery(){
        if(mBluetoothFinder!=null)
        {
            mBluetoothFinder.stopDiscovery();
        }
    }
    /**
     * Shows the text as a short toast; setStatus_left writes into the list title instead.
     */
    private final  void setStatus(CharSequence subTitle)
    {
        Toast.makeText(mActivity, subTitle, Toast.LENGTH_SHORT).show();
    }
    private final  void setStatus_left(CharSequence subTitle)
    {
        TextView txt = (TextView) findViewById(R.id.title_new_devices);
        txt.setText(subTitle);
    }
    public boolean isConnected()
    {
        return mDevice!=null;
    }



    /**
     * One found device, holding its name and the MAC address used to connect and to skip
     * duplicates.
     */
    class Bean{
        String name;
        String mac;
        private CardView cardView;

        public Bean(String name, String mac) {
            super();
            this.name = name;
            this.mac = mac;
        }

    }


    @Override
    public void onDeviceConnecting(String name, String address) {
        setStatus("正在连接"+name);
        TextView nameText = (TextView) findViewById(R.id.device_info_name);
        nameText.setText(name);
    }

    @Override
    public void onDeviceConnected(String name, String address) {
        // The attribute listener is set before readKeyNum, so the key count reply can reach
        // onKeyNum; the name and MAC are then saved for autoConnect.
        mDevice = new PianoDevice(getContext(), name, address, mBtConnectManager, deviceNum);
        mDevice.attrListener = this;
        if(mListener!=null)
            mListener.onJConnected(deviceNum);
        mDevice.readKeyNum();
        setStatus("已连接到"+name);
        PianoMacKeeper.savePianoName(getContext(),name);
        PianoMacKeeper.savePianoMac(getContext(),address);
        mAdapter.notifyDataSetChanged();
        showInfo(true);

    }

    @Override
    public void onDeviceConnectLost(String name, String address) {
        setStatus("断开连接"+name);
        showInfo(false);
        mDevice=null;
        if(mListener!=null)
            mListener.onJDisconnected(ErrorType.MidiPianoErrorDisconnect.ordinal(),deviceNum);
    }

    @Override
    public void onDeviceConnectFailed(String name, String address) {
        // A failed connection also clears the saved address, so autoConnect will not retry it.
        setStatus("连接失败"+name);
        mAdapter.notifyDataSetChanged();
        showInfo(false);
        mDevice=null;
        PianoMacKeeper.clear(getContext());
        if(mListener!=null)
            mListener.onJDisconnected(ErrorType.MidiPianoErrorConnectFail.ordinal(),deviceNum);
    }

    private Animation anim;
    private Animation anim2;
    /**
     * Only ordinal() is sent to listeners, so the order of constants is the numeric error code:
     * NotSupported is 1, ConnectFail 5, Disconnect 6 and DisconnectInitiative 7. Reordering them
     * changes the codes.
     */
    enum ErrorType {
        MidiPianoErrorUnknown,
        MidiPianoErrorNotSupported,
        MidiPianoErrorBLEState,
        MidiPianoErrorNotFound,
        MidiPianoErrorTimeOut,
        MidiPianoErrorConnectFail,
        MidiPianoErrorDisconnect,
        MidiPianoErrorDisconnectInitiative,
        MidiPianoErrorCancelConnect,
    }
    private BluetoothListenerInterface.DeviceFinderListener mDeviceFinderListener =new BluetoothListenerInterface.DeviceFinderListener() {
    @Override
    public void onDeviceFindStarted() {
        // Hides the list and empty panes and shows the loading pane while scanning.
        view_empty.setVisibility(View.GONE);
        view_scan.setVisibility(View.GONE);
        view_loading.setVisibility(View.VISIBLE);
        findViewById(R.id.loading_icon_scan_layout).setVisibility(View.VISIBLE);
    }
    @Override
    public void onNewDeviceFound(String name, String address) {
    Log.i("Bluetooth", "onNewDeviceFound");
    if (beanArrayList == null) {
    beanArrayList = new ArrayList<Bean>();
    }
    // The first result switches from the loading pane to the list.
    view_loading.setVisibility(View.GONE);
    view_scan.setVisibility(View.VISIBLE);
    	Bean bean= new Bean(name,address);
        // skip devices already listed (MAC compared case-insensitively)
        boolean find=false;
        for(int i=0;i<beanArrayList.size();i++)
        {
            Bean temp= beanArrayList.get(i);
            if(bean.mac.equalsIgnoreCase(temp.mac))find=true;
        }
        if(!find) beanArrayList.add(bean);

    mAdapter.notifyDataSetChanged();
    // The count shown is the list size, so a device reported twice still counts once.
    setStatus_left("搜索到"+beanArrayList.size()+"个设备");
    }
    @Override
    public void onDeviceFindFinished() {
        // Enables and shows both scan buttons again, then shows the list pane if anything was
        // found, else the empty pane.
        Button btn = (Button) findViewById(R.id.button_scan);
        btn.setVisibility(View.VISIBLE);
        btn.setEnabled(true);
        findViewById(R.id.button_scan_empty).setEnabled(true);
        findViewById(R.id.button_scan_empty).setVisibility(View.VISIBLE);
    	setStatus("扫描结束");
    	findViewById(R.id.loading_icon_scan_layout).setVisibility(View.GONE);
        if(beanArrayList!=null&&beanArrayList.size()!=0) {
            view_scan.setVisibility(View.VISIBLE);
        }	else {
        	view_empty.setVisibility(View.VISIBLE);
        }

    	view_loading.setVisibility(View.GONE);
    }
    };
    /**
     * Reads beanArrayList directly and reports 0 rows while it is null.
     */
    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return beanArrayList == null ? 0 : beanArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertview, ViewGroup viewGroup) {
            ViewHolder holder;
            // A row is only reused when it carries a ViewHolder tag; otherwise a new one is
            // inflated and tagged.
            if (convertview == null || convertview.getTag()==null) {
                convertview = View.inflate(getContext(), R.layout.device_name, null);
                holder = new ViewHolder();
                holder.mac = (TextView) convertview.findViewById(R.id.mac);
                holder.name = (TextView) convertview.findViewById(R.id.name);
                convertview.setTag(holder);
            } else {
                holder = (ViewHolder) convertview.getTag();
            }
            Bean bean = beanArrayList.get(i);
            holder.mac.setText(bean.mac);
            holder.name.setText(bean.name);

            // The connect spinner is hidden on every bind, because a reused row may still show the
            // spinner from an earlier tap.
            convertview.findViewById(R.id.loading_icon_connect_layout).setVisibility(
                    View.GONE);

            return convertview;
        }

    }

    private static class ViewHolder {
        TextView name;
        TextView mac;
    }
}
