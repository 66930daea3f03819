package com.eldetia.robospice;

import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;
import com.octo.android.robospice.SpiceManager;

/**
 * Holds the one SpiceManager that every RoboSpiceInstance executes on. The launcher activity
 * starts it in onStart and stops it in onStop.
 */
public class RoboSpiceManager {
	public static SpiceManager spiceManager = new SpiceManager(JacksonGoogleHttpClientSpiceService.class);
}
