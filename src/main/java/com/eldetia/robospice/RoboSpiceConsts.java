package com.eldetia.robospice;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RoboSpiceConsts {

	/**
	 * MD5 hex digest of the url and the user and app values; empty when there is no user token,
	 * so the header is then left out.
	 */
	public static String getApiToken(String url, String userId, String userToken, String appId, String apiVersion) {
		if (RoboSpicePostRequest.isEmpty(userToken)) {
			return "";
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest((url + userId + userToken + appId + apiVersion).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
