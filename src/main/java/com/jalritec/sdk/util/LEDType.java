/*
 * Maps each LED command to a fixed integer code from 0 to 5.
 */
package com.jalritec.sdk.util;

/**
 * LED灯控制命令
 */
public enum LEDType {
	/**
	 * 所有LED关闭
	 */
	TYPE_ALL_CLOSE(0),
	/**
	 * 所有LED开启
	 */
	TYPE_ALL_OPEN(1),
	/**
	 * 所有黑键LED关闭
	 */
	TYPE_ALL_BLACK_CLOSE(2),
	/**
	 * 所有黑健LED开启
	 */
	TYPE_ALL_BLACK_OPEN(3),
	/**
	 * 所有白键LED关闭
	 */
	TYPE_ALL_WHITE_CLOSE(4),
	/**
	 * 所有白健LED开启
	 */
	TYPE_ALL_WHITE_OPEN(5);

	private int mValue = 0;

	private LEDType(int value) {
		mValue = value;
	}

	/**
	 * Returns the numeric code, not the constant name, so concatenating TYPE_ALL_OPEN into a
	 * string yields "1".
	 */
	public String toString() {
		return String.valueOf(mValue);
	}

	public int getValue() {
		return mValue;
	}
}
