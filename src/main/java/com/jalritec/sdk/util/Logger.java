/*
 * Wraps android.util.Log so that every message goes out under one fixed tag, with the calling
 * class, method and line prepended. Each public method first checks its level flag. Only when the
 * flag is set does it walk the stack with getCallerStackTraceElement, format the caller frame
 * through generateTag and write "[tag]->message". The level flags are public static fields shared
 * by all callers, and any caller may switch one off at run time.
 */
package com.jalritec.sdk.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * Logging helper that prefixes each message with the calling class, method and line.
 */
public class Logger {
	private static final String TAG = "InnoPlayPiano";
	public static String customTagPrefix = "";

	private Logger() {
	}

	/**
	 * Seeds the level flags below at class load; setDebugEnable sets it and all the flags.
	 */
	private static boolean DEBUG = BuildConfig.DEBUG;

	public static void setDebugEnable(boolean DEBUG) {
		Logger.DEBUG = DEBUG;
		d = e = i = v = w = wtf = DEBUG;
	}

	/**
	 * Each flag is tested before any stack walk, so a disabled level costs only the boolean check.
	 */
	public static boolean d = DEBUG;// 调试信息

	public static boolean e = DEBUG;// 错误信息

	public static boolean i = DEBUG;// 输出提示

	public static boolean v = DEBUG;// 输出一般信息

	public static boolean w = DEBUG;// 警告

	public static boolean wtf = DEBUG;// 什么错误

	private static String generateTag(StackTraceElement caller) {
		String tag = "%s.%s(Line:%d)"; // 占位符
		String callerClazzName = caller.getClassName(); // 获取到调用类的名称
		// Keeps only the text after the last dot; a class name with no dot gives index -1 + 1 = 0
		// and so stays whole.
		callerClazzName = callerClazzName.substring(callerClazzName
				.lastIndexOf(".") + 1);
		tag = String.format(tag, callerClazzName, caller.getMethodName(),
				caller.getLineNumber()); // 替换
		// An empty or null prefix adds nothing, so no leading colon appears.
		tag = TextUtils.isEmpty(customTagPrefix) ? tag : customTagPrefix + ":"
				+ tag;
		return tag;
	}

	/**
	 * Send a debug log message
	 * 
	 * @param msg
	 */
	public static void d(String msg) {
		if (d) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.d(TAG, "[" + tag + "]->" + msg);
		}
	}

	/**
	 * Send a debug log message and log the exception.
	 * 
	 * @param msg
	 * @param thr
	 */
	public static void d(String msg, Throwable thr) {
		if (d) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.d(TAG, "[" + tag + "]->" + msg, thr);
		}
	}

	/**
	 * Send an error log message.
	 * 
	 * @param msg
	 */
	public static void e(String msg) {
		if (e) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.e(TAG, "[" + tag + "]->" + msg);
		}
	}

	/**
	 * Send a error log message and log the exception.
	 * 
	 * @param msg
	 * @param thr
	 */
	public static void e(String msg, Throwable thr) {
		if (e) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.e(TAG, "[" + tag + "]->" + msg, thr);
		}
	}

	/**
	 * Log the message, then each element of the given stack trace, as errors.
	 * 
	 * @param msg
	 * @param stackElements
	 */
	public static void e(String msg, StackTraceElement[] stackElements) {
		if (e) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.e(TAG, "[" + tag + "]->" + msg);
			for (StackTraceElement st : stackElements) {
				Log.e(TAG, "[" + tag + "]->" + st.toString());
			}
		}
	}

	/**
	 * Send an information log message.
	 * 
	 * @param msg
	 */
	public static void i(String msg) {
		if (i) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.i(TAG, "[" + tag + "]->" + msg);
		}
	}

	/**
	 * Send a information log message and log the exception.
	 * 
	 * @param msg
	 * @param thr
	 */
	public static void i(String msg, Throwable thr) {
		if (i) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.i(TAG, "[" + tag + "]->" + msg, thr);
		}
	}

	/**
	 * Send a verbose log message.
	 * 
	 * @param msg
	 */
	public static void v(String msg) {
		if (v) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.v(TAG, "[" + tag + "]->" + msg);
		}
	}

	/**
	 * Send a verbose log message and log the exception.
	 * 
	 * @param msg
	 * @param thr
	 */
	public static void v(String msg, Throwable thr) {
		if (v) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.v(TAG, "[" + tag + "]->" + msg, thr);
		}
	}

	/**
	 * Send a warning log message and log the exception.
	 * 
	 * @param msg
	 * @param thr
	 */
	public static void w(String msg, Throwable thr) {
		if (w) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.w(TAG, "[" + tag + "]->" + msg, thr);
		}
	}

	/**
	 * Send a warning log message.
	 * 
	 * @param msg
	 */
	public static void w(String msg) {
		if (w) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.w(TAG, "[" + tag + "]->" + msg);
		}
	}

	/**
	 * Send a warning log message containing the exception.
	 * 
	 * @param tr
	 */
	public static void w(Throwable tr) {
		if (w) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.w(TAG, "[" + tag + "]->" + tr);
		}
	}

	/**
	 * Send a what a terrible failure log message.
	 * 
	 * @param msg
	 */
	public static void wtf(String msg) {
		if (wtf) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.wtf(TAG, "[" + tag + "]->" + msg);
		}
	}

	/**
	 * Send a what a terrible failure log message and log the exception.
	 * 
	 * @param msg
	 * @param thr
	 */
	public static void wtf(String msg, Throwable thr) {
		if (wtf) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.wtf(TAG, "[" + tag + "]->" + msg, thr);
		}
	}

	/**
	 * Send a what a terrible failure log message containing the exception.
	 * 
	 * @param tr
	 */
	public static void wtf(Throwable tr) {
		if (wtf) {
			StackTraceElement caller = getCallerStackTraceElement();
			String tag = generateTag(caller);
			Log.wtf(TAG, "[" + tag + "]->" + tr);
		}
	}

	/**
	 * @return the caller stack trace element
	 */
	public static StackTraceElement getCallerStackTraceElement() {
		return Thread.currentThread().getStackTrace()[4];
	}

}
