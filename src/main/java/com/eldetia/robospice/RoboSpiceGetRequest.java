/*
 * Sends a GET to the stored URL through the Google HTTP client and returns the body with its
 * context as a String array. The constructor only records the URL, tag and the four caller values.
 * The RoboSpice service later calls loadDataFromNetwork, which adds one header per non-empty value
 * plus a token derived from all of them, executes the request, and packs body, URL, status and tag
 * into the array.
 */
package com.eldetia.robospice;

import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;

import roboguice.util.temp.Ln;

/**
 * The GET twin of RoboSpicePostRequest: the same headers and the same result array, without a
 * body.
 */
public class RoboSpiceGetRequest extends GoogleHttpClientSpiceRequest<String[]> {

    private static final String TAG = "RoboSpiceGetRequest";
    /**
     * The constructor overwrites these empty defaults with its arguments, so a null argument is
     * kept as null.
     */
    private String baseUrl;
    private String tag;
    private String m_userId = "";
    private String m_userToken = "";
    private String m_apiVersion = "";
    private String m_appId = "";

    public RoboSpiceGetRequest(String url, String tag, HttpUnsuccessfulResponseHandler handler, String userId, String userToken, String apiVersion, String appId) {
        super(String[].class);
        this.baseUrl = url;
        this.tag = tag;
        Log.i(TAG, baseUrl);
        m_userId = userId;
        m_userToken = userToken;
        m_apiVersion = apiVersion;
        m_appId = appId;
    }

    @Override
    public String[] loadDataFromNetwork() throws IOException {
        Ln.i("Call web service " + baseUrl);
        HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(baseUrl));
        // An IOException during execute is retried up to two more times, so one request makes at
        // most three attempts.
        request.setRetryOnExecuteIOException(true);
        request.setNumberOfRetries(2);

        HttpHeaders headers = new HttpHeaders();
        if (!RoboSpicePostRequest.isEmpty(m_userId)) {
            headers.put("X-MEET-USER-ID", m_userId);
        }
        if (!RoboSpicePostRequest.isEmpty(m_userToken)) {
            headers.set("X-MEET-USER-TOKEN", m_userToken);
        }
        if (!RoboSpicePostRequest.isEmpty(m_apiVersion)) {
            headers.set("X-MEET-API-VERSION", m_apiVersion);
        }
        if (!RoboSpicePostRequest.isEmpty(m_appId)) {
            headers.set("X-MEET-APP-ID", m_appId);
        }
        // The token hashes the URL with the values, appId before apiVersion; getApiToken returns
        // an empty string when there is no user token, so the header is then left out.
        String api_token = RoboSpiceConsts.getApiToken(baseUrl, m_userId, m_userToken, m_appId, m_apiVersion);
        if (!RoboSpicePostRequest.isEmpty(api_token)) {
            headers.set("X-MEET-API-TOKEN", api_token);
        }
        request.setHeaders(headers);

        HttpResponse response = request.execute();
        String resultString = response.parseAsString();
        response.disconnect();
        // Removes every U+FEFF byte-order-mark character, so a body read as U+FEFF followed by [1]
        // comes back as [1].
        resultString = resultString.replace("\ufeff", "");
        // Same layout as the post result: 0 body, 1 request URL, 2 status code, 3 empty, 4 tag.
        return new String[]{resultString, baseUrl, String.valueOf(response.getStatusCode()), "", tag};
    }
}
