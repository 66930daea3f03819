/*
 * Java side of a bridge for a Cocos2d-x game: the game calls these methods for one player number,
 * and they create and drive a single BluetoothDeviceDialog on the UI thread. Connection results
 * come back through ConnectorListener and are passed on the GL thread to the native onConnected
 * and onDisconnected. The dialog is created lazily; until it exists, the command methods do
 * nothing or return fixed defaults.
 */
package com.jalritec.blepiano;

import android.text.TextUtils;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PianoConnector implements ConnectorListener {
    static String TAG="PianoConnector";
    private BluetoothDeviceDialog mDialog;
    Cocos2dxActivity mContext;
    /**
     * Player slot sent with every callback; it defaults to 0 with the no-argument constructor.
     */
    private int playerNum=0;
    public PianoConnector(){
        Log.i(TAG,"init in java");
        mContext=(Cocos2dxActivity) Cocos2dxActivity.getContext();
    }

    public PianoConnector(int num) {
        Log.i(TAG,"init in java");
        playerNum = num;
        mContext=(Cocos2dxActivity) Cocos2dxActivity.getContext();
    }

    public void test(){
        Log.i(TAG,"test in java");
    }
    public void scan(){
        Log.i(TAG,"start in java");
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Log.i(TAG,"run in java");
            	// An existing dialog is reused and only gets the current player number.
            	if(mDialog!=null){
            		mDialog.deviceNum = playerNum;
            		mDialog.show();
            	}else{
                     mDialog =new BluetoothDeviceDialog(mContext, mContext,PianoConnector.this, playerNum);
                     mDialog.show();
                     mDialog.setCanceledOnTouchOutside(false);
                }                
            }
        });
    }
    public void autoConnect(){
    	final String MAC=PianoMacKeeper.getPianoMac(mContext);
    	final String NAME=PianoMacKeeper.getPianoName(mContext);
    	if(!TextUtils.isEmpty(MAC)){
	         mContext.runOnUiThread(new Runnable() {
	             @Override
	             public void run() {
	            	 if(mDialog!=null)
	            	 {
	            		 mDialog.mListener = PianoConnector.this;
	            	 }else
	            	 {
	            		  mDialog =new BluetoothDeviceDialog(mContext, mContext,PianoConnector.this, playerNum);
	                      mDialog.setCanceledOnTouchOutside(false);
	                      // Showing and then dismissing forces the dialog's onCreate, so the views
	                      // and Bluetooth managers exist before connectMac uses them, without
	                      // leaving the dialog on screen.
	                      mDialog.show();
	                      mDialog.dismiss();
	            	 }
	                 mDialog.connectMac(MAC, NAME);
	             }
	         });
    	}
    	
    }
    
    /**
     * Mirrors autoConnect, but disconnects; it only acts when a MAC has been saved.
     */
    public void autoDisconnect(){
    	final String MAC=PianoMacKeeper.getPianoMac(mContext);
    	if(!TextUtils.isEmpty(MAC)){
	         mContext.runOnUiThread(new Runnable() {
	             @Override
	             public void run() {
	            	 if(mDialog!=null)
	            	 {
	            		 mDialog.mListener = PianoConnector.this;
	            	 }else
	            	 {
	            		  mDialog =new BluetoothDeviceDialog(mContext, mContext,PianoConnector.this, playerNum);
	                      mDialog.setCanceledOnTouchOutside(false);
	                      mDialog.show();
	                      mDialog.dismiss();
	            	 }
	            	 mDialog.disconnect();
	             }
	         });
    	}
    	
    }
    
    /**
     * Tears down the dialog, so the next scan builds a new one, and reports
     * MidiPianoErrorDisconnectInitiative (ordinal 7) directly on the calling thread.
     */
    public void disconnecte() {
        Log.i(TAG, "stop in java");
        if (mDialog != null) {
            mDialog.onDestroy();
            mDialog = null;
        }
        onDisconnected(BluetoothDeviceDialog.ErrorType.MidiPianoErrorDisconnectInitiative.ordinal(),playerNum);
    }
    public void pause(){
        Log.i(TAG,"pause in java");
        if(mDialog!=null) mDialog.pause();
    }
    public void resume(){
        Log.i(TAG, "resume in java");
        if(mDialog!=null) mDialog.resume();
    }
    boolean isConnected(){
         return mDialog!=null&&mDialog.isConnected();
    }
    public float standardWaterflowLightOnTime()
    {
    	// Returns 1 with no dialog, while a dialog without a device returns 0.025.
    	return mDialog!=null?mDialog.standardWaterflowLightOnTime():1;
    }
    
    public int getTotalKeyNum()
    {
    	// Returns -1 when there is no dialog.
    	return mDialog!=null?mDialog.getTotalKeyNum():-1;
    }
    public void getPitchValue()
    {
    	if(mDialog!=null) mDialog.readPitchValue();
    }
    public void getModValue()
    {
    	if(mDialog!=null) mDialog.readModValue();
    }
    public void writeAllLightOn(boolean on)
    {
    	if(mDialog!=null) mDialog.writeAllLightOn(on);
    }
    public void writeLightOn(int tag,boolean on)
    {
    	if(mDialog!=null) mDialog.writeLightOn(tag,on);
    }
    //native 方法实现在cpp
    public native  void onDisconnected(int error,int deviceNum);

    public native void onConnected(int deviceNum);

    /**
     * Moves the report onto the GL thread, so the native code receives it on the game thread.
     */
    @Override
    public void onJConnected(final int deviceNum) {
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                PianoConnector.this.onConnected(deviceNum);
            }
        });
    }

    @Override
    public void onJDisconnected(final int error, final int deviceNum) {
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                PianoConnector.this.onDisconnected(error, deviceNum);
            }
        });
    }

}
