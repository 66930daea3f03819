/*
 * Holds fixed values for the piano device: its type code, its advertised and MIDI names, the
 * reconnect target and retry count, and an interval value.
 */
package com.jalritec.sdk.util;

public class Constants {

	/**
	 * 设备类型
	 */
	public static final int DEVICE_TYPE = 3;

	public static final int PINAO_NUM = 12;
	/**
	 * 指定重连MAC地址
	 */
	public static final String RECONNECT_MACC = "78:A5:04:8E:3A:37";
	/**
	 * 重连次数(此处设置为2次)
	 */
	public static final int RECONNECT_COUNT = 2;

	/**
	 * 设备名字
	 */
	public static final String DEVICE_NAME = "LeXueQin";

	/**
	 * 设备蓝牙midi设备名字
	 */
	public static final String DEVICE_MIDI = "midi player";

	/**
	 * 间隔时间
	 */
	public static final int INTERVEL_TIME = 20;

}
