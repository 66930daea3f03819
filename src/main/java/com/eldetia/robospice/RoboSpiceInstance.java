/*
 * Starts one HTTP call through the shared RoboSpice manager as soon as it is constructed, and
 * reports the outcome to native code on the Cocos2d-x GL thread. The post constructor always goes
 * to the network. The get constructor picks a cache mode from bit flags and keys the cache by the
 * url. A failure can fall back to the cached copy. The fallBackToCacheWhenFail flag is shared by
 * the HTTP failure handler and both listeners, and getDataFromCache clears it, so the flag
 * triggers at most one cache read. Every native callback carries curtime as the request id,
 * together with the address and tag.
 */
package com.eldetia.robospice;

import android.util.Log;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.eldetia.jni.NativeHelper;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class RoboSpiceInstance {

	private static final String TAG = "RoboSpiceManager";
	private SpiceRequest m_request;
	private int m_cacheTimeout;
	private String m_url;
	private String m_tag;
	private String m_address;
	private String keyString;
	private boolean fallBackToCacheWhenFail = false;
	/**
	 * The int cast keeps only the low 32 bits of the millisecond clock at construction. It is the
	 * id passed to every NativeHelper callback, so two instances created in the same millisecond
	 * share it.
	 */
	public int curtime = (int)System.currentTimeMillis();
	
	/**
	 * The Google HTTP client calls this for a non-success status. Returning false leaves the
	 * response unhandled, so no retry comes from here. Reading the cache also clears the flag, so
	 * a later failure callback on this instance reports the failure instead of reading the cache
	 * again.
	 */
	private class UnsuccessfulHandler implements HttpUnsuccessfulResponseHandler {
		
		public String tagString = "";
		
		public UnsuccessfulHandler(String tag) {
			tagString = tag;
		}

		@Override
		public boolean handleResponse(final HttpRequest request, HttpResponse response, boolean supportsRetry) throws IOException {
			Log.i(TAG,"handleResponse");
			Log.i(TAG,request.getUrl().toString());
			if (fallBackToCacheWhenFail) {
				getDataFromCache(keyString);
			} else {
				Log.i("RoboSpice","curtime = " + curtime + " url = "+ request.getUrl().toString()+ " m_address = " + m_address + " tagString = " + tagString);
				Cocos2dxHelper.runOnGLThread(new Runnable(){
					public void run() {
						NativeHelper.getInstance().onRequestFailed(curtime,request.getUrl().toString(), m_address, tagString);
					}
				});
			}
			return false;
		}

	}

	public RoboSpiceInstance(String url, String data, String tag,String userId, String userToken, String apiVersion, String appId, String address) {
		this.m_url = url;
		this.m_tag = tag;
		this.m_address = address;
		RoboSpicePostRequest request = new RoboSpicePostRequest(url, data, tag, new UnsuccessfulHandler(tag),userId, userToken, apiVersion,appId);
		// Gives one RoboSpice retry with no delay and no back-off, on top of the HTTP-level
		// retries set inside the request.
		request.setRetryPolicy(new DefaultRetryPolicy(1, 0, 0));
		m_request = request;
		MLOG("RoboSpice PostRequest address = " + m_address);
		RoboSpiceManager.spiceManager.execute(m_request, new SampleRequestListener(this));

	}

	public RoboSpiceInstance(String url, boolean useCache, int cachePolicy,String tag,String userId, String userToken, String apiVersion, String appId, int cacheTimeout, String address) {
		
		this.m_url = url;
		this.m_tag = tag;
		// Cache key for get requests, with every slash turned into a bar, so a/b/c is stored as
		// a|b|c. Post requests leave it null.
		this.keyString = url.replace("/","|");
		this.m_cacheTimeout = cacheTimeout;
		this.m_address = address;
		MLOG("RoboSpice GetRequest address = " + m_address);
		RoboSpiceGetRequest request = new RoboSpiceGetRequest(url, tag, new UnsuccessfulHandler(tag),userId, userToken, apiVersion,appId);
		request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		m_request = request;
		
		// Bit 0x40 only arms the cache fallback. The other bits below choose how the request is
		// executed.
		if ((cachePolicy & 0x40) != 0) {
			MLOG("请求失败时读取缓存数据，缓存数据存在时请求不会失败。通常和其他缓存方式配合使用");
			fallBackToCacheWhenFail = true;
		}
		
		// Bits are tested in the order 1, 4, 8 and the first set one wins, so a policy of 5 takes
		// this branch. With useCache true and none of the three bits set, nothing is executed.
		if ((cachePolicy & 1) != 0 || useCache == false) {
			MLOG("不读取缓存");
			RoboSpiceManager.spiceManager.execute(m_request, keyString, -1L, new SampleRequestListener(this));
		} else if ((cachePolicy & 4) != 0) {
			MLOG("只当缓存数据过期时访问服务器是否存在更新数据（GET）");
			// Converts seconds to milliseconds: a cacheTimeout of 30 gives 30000, while zero or a
			// negative value gives -1.
			int timeout = cacheTimeout > 0 ? cacheTimeout * 1000 : -1;
			RoboSpiceManager.spiceManager.execute(m_request, keyString, timeout, new SampleRequestListener(this));
		} else if ((cachePolicy & 8) != 0) {
			MLOG("始终访问服务器是否存在更新数据（GET）");
			int timeout = cacheTimeout > 0 ? cacheTimeout * 1000 : -1;
			RoboSpiceManager.spiceManager.execute(m_request, keyString, timeout, new SampleRequestListener(this));
		}

	}
	private  static void MLOG(String str){
	    Log.i(TAG, str);
	}
	
	public void cancel() {
		if (m_request != null) {
			m_request.cancel();
		}
	}

	/**
	 * Clears the flag before reading, so a failing cache read, which tests the same flag, reports
	 * failure instead of starting another read.
	 */
	public void getDataFromCache(String keyString) {
		MLOG("getDataFromCache -> " + keyString);
        fallBackToCacheWhenFail = false;//防止死循环请求
        RoboSpiceManager.spiceManager.getFromCache(String[].class, keyString, 0L, new SampleCacheListener(this));
	}

	/**
	 * Handles the read started by getDataFromCache. A null array means nothing was found and is
	 * reported as a failure. A found entry is written back under the same key, and its first two
	 * entries go to native code.
	 */
	private class SampleCacheListener implements RequestListener<String[]> {
		 RoboSpiceInstance instance;
		
		public SampleCacheListener(RoboSpiceInstance instance) {
			this.instance = instance;
		}
		@Override
		public void onRequestFailure(SpiceException exception) {
			 exception.printStackTrace();
			 Log.i(TAG,"Request Failed");
			 // Only the constructor ever sets the flag, and getDataFromCache cleared it before
			 // this read, so this test is false here and the failure is reported.
			 if (fallBackToCacheWhenFail) {
				 getDataFromCache(keyString);
			 } else {
				 Log.i("RoboSpice","curtime = " + curtime +" url = "+ m_url + " m_address = " + m_address + " tagString = " + m_tag);
	             Cocos2dxHelper.runOnGLThread(new Runnable(){
					public void run() {
						NativeHelper.getInstance().onRequestFailed(instance.curtime, m_url, m_address ,m_tag);
					}
	             });
			 }
		}

		@Override
		public void onRequestSuccess(final String[] response) {
			if (response == null) {
				Log.i("RoboSpice","curtime = " + curtime+" url = " + m_url + " m_address = " + m_address + " tagString = " + m_tag);
	            Cocos2dxHelper.runOnGLThread(new Runnable(){
					public void run() {
						NativeHelper.getInstance().onRequestFailed(instance.curtime, m_url, m_address ,m_tag);
					}
	            });
				return;
			}
			for (int i = 0; i < response.length; i++) {
				Log.i(TAG,"Cache Request Success -> " + response[i]);
			}
			MLOG("keyString = "+keyString+", data = "+response[0]);
            RoboSpiceManager.spiceManager.putInCache(keyString, response);
            Cocos2dxHelper.runOnGLThread(new Runnable(){
				public void run() {
					NativeHelper.getInstance().onRequestSuccess(instance.curtime, response[0], response[1], m_address, m_tag);
				}
            });
		}
	}

	private class SampleRequestListener implements RequestListener<String[]> {
		RoboSpiceInstance instance ;
		public SampleRequestListener(RoboSpiceInstance instance) {
			this.instance = instance;
		}
		@Override
		public void onRequestFailure(SpiceException exception) {
			 exception.printStackTrace();
			 Log.i(TAG,"Request Failed");
			 Log.i(TAG,"Exception Printed");
			 if (exception != null) {
				 if (exception.getCause() != null) {
					 Log.i(TAG,"Exception -> " + exception.getCause().toString());
					 // A 304 means the server copy is unchanged, so the cached copy is read
					 // whatever the flag says.
					 if (exception.getCause().toString().contains("304 Not Modified")) {
						 //缓存未更新，则从缓存读取结果
						 getDataFromCache(keyString);
						 return;
					 }
				 }
				 
				 if (fallBackToCacheWhenFail) {
		                getDataFromCache(keyString);
		                 return;
		         }
			 }

             Log.i("RoboSpice","curtime = " + curtime +" url = "+ m_url + " m_address = " + m_address + " tagString = " + m_tag);
             Cocos2dxHelper.runOnGLThread(new Runnable(){
            	 
				public void run() {
					NativeHelper.getInstance().onRequestFailed( instance.curtime,m_url, m_address ,m_tag);
				}
             });
		}

		@Override
		public void onRequestSuccess(final String[] response) {
			// Assumes at least three entries. For post requests these are body, url and status
			// code, as built in RoboSpicePostRequest.
			Log.i(TAG,"Request Success -> " + response[0]);
			Log.i(TAG,"Request Success -> " + response[1]);
			Log.i(TAG,"Request Success -> " + response[2]);
			Log.i(TAG,"Request Success -> " + m_address);
			Log.i(TAG,"Request Success -> " + m_tag);
			Log.i(TAG,"request.curtime -> " + instance.curtime);
			
			MLOG("keyString = "+keyString+", data = "+response[0]);
            // Every successful get response is cached under keyString; post requests have none and
            // are not cached.
            if (keyString != null) {
                RoboSpiceManager.spiceManager.putInCache(keyString, response);
            }
            Cocos2dxHelper.runOnGLThread(new Runnable(){
				public void run() {
					// Only entries 0 and 1 are passed on, alongside the request id, address and
					// tag.
					NativeHelper.getInstance().onRequestSuccess(instance.curtime, response[0], response[1], m_address, m_tag);
				}
            });
		}

	}

}
