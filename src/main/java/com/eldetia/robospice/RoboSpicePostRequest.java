/*
 * Sends a JSON POST through the Google HTTP client and packs the reply into a five-entry string
 * array, which RoboSpice hands to the listeners. Identity headers are attached only when their
 * values are non-empty. The body is returned with every U+FEFF character removed.
 */
package com.eldetia.robospice;

import android.util.Log;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;

import roboguice.util.temp.Ln;

public class RoboSpicePostRequest extends GoogleHttpClientSpiceRequest<String[]> {

    private static final String TAG = "RoboSpicePostRequest";
    private String baseUrl;
	private String postData;
	private String tag;
	private String m_userId = "";
    private String m_userToken = "";
    private String m_apiVersion = "";
    private String m_appId = "";
    
    /**
     * postData must be non-null, because its length is logged here and a null value throws
     * NullPointerException.
     */
    public RoboSpicePostRequest(String url, String postData, String tag, HttpUnsuccessfulResponseHandler handler, String userId,String userToken, String apiVersion,String appId) {
        // set Java class to retrieve from request
        super(String[].class);
        this.baseUrl = url;
        this.postData = postData;
        this.tag = tag;
		Log.i(TAG, baseUrl);
		Log.i(TAG, postData + " length -> " + postData.length());
		m_userId  = userId;
        m_userToken = userToken;
        m_apiVersion = apiVersion;
        m_appId = appId;
    }

    
    @Override
    public String[] loadDataFromNetwork() throws IOException {
        Ln.i("Call web service " + baseUrl);
        HttpRequest request = getHttpRequestFactory().buildPostRequest(new GenericUrl(baseUrl), ByteArrayContent.fromString("application/json", postData));
        // The HTTP client retries up to two more times on I/O errors during execute. This is
        // separate from the RoboSpice retry policy set by the caller.
        request.setRetryOnExecuteIOException(true);
        request.setNumberOfRetries(2);
        
        HttpHeaders headers=new HttpHeaders();

        if(!isEmpty(m_userId)){
            headers.put("X-MEET-USER-ID", m_userId);
            Log.i("X-MEET-USER-ID", m_userId);
        }
        if(!isEmpty(m_userToken)){
            headers.set("X-MEET-USER-TOKEN", m_userToken);
            Log.i("X-MEET-USER-TOKEN", "<hidden>");
        }
        if(!isEmpty(m_apiVersion)){
            headers.set("X-MEET-API-VERSION", m_apiVersion);
            Log.i("X-MEET-API-VERSION", m_apiVersion);
        }
        if(!isEmpty(m_appId)){
            headers.set("X-MEET-APP-ID", m_appId);
            Log.i("X-MEET-APP-ID", m_appId);
        }

        // Computed from the same url and identity values, and added only when the result is
        // non-empty.
        String api_token= RoboSpiceConsts.getApiToken(baseUrl, m_userId, m_userToken, m_appId, m_apiVersion);
        if(!isEmpty(api_token)){
            headers.set("X-MEET-API-TOKEN", api_token);
            Log.i("X-MEET-API-TOKEN", "<hidden>");
        }

        request.setHeaders(headers);
        
        HttpResponse response = request.execute();
        String resultString = response.parseAsString();
        response.disconnect();
        // Removes every byte order mark character, not only a leading one, before the text reaches
        // the listeners.
        resultString = resultString.replace("\ufeff", "");
        Log.i("Status Code" , String.valueOf(response.getStatusCode()));
        // The listeners read this layout: 0 body, 1 url, 2 status code as text, 3 empty, 4 tag.
        // For a 200 reply, index 2 is "200".
        String [] stringArray = { resultString, baseUrl , String.valueOf(response.getStatusCode()),"",  tag};
        
        Log.i("stringArray" , stringArray.toString());
        return stringArray;
    }

	/**
	 * Treats null and a zero-length string alike, while a string of spaces counts as non-empty.
	 */
	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
}
