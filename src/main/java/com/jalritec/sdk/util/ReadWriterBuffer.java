/*
 * Collects incoming bytes in a 1024-byte array at a running position through read, and drains them
 * to an output stream through write. Draining always resets the position to zero.
 */
package com.jalritec.sdk.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriterBuffer {

	private String TAG = "ReadWriterBuffer";
	private byte[] mBuffer = new byte[1024];
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Next free index in mBuffer; it grows by each read length and returns to 0 after write.
	 */
	private int mPos; // 记录读到的数据下标
	private StringBuffer sb = new StringBuffer();

	/**
	 * 读数据
	 */
	public void read(byte[] res, int len) {
		lock.writeLock().lock(); // 上写锁：追加也改动 mBuffer 和 mPos
		try {
			System.arraycopy(res, 0, mBuffer, mPos, len);
			mPos += len;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * 写数据
	 */
	public void write(OutputStream outStream) {
		lock.writeLock().lock(); // 上写锁
		if (mPos != 0) {
			try {
				outStream.write(mBuffer, 0, mPos);
				outStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The reset runs whether the stream write succeeded or threw, so bytes from a failed write
		// are dropped rather than retried.
		mPos = 0;
		lock.writeLock().unlock();
	}

	private void log(byte[] buffer) {
		final int len = buffer.length;

		for (int i = 0; i < len; i++) {
			sb.append(buffer[i]);
		}
		Logger.d(TAG + "dbzhuanlen:" + len);
		// 每三个为一组
		for (int i = 0; i < len; i = i + 3) {
			Logger.d(buffer[i] + "|" + buffer[i + 1] + "|" + buffer[i + 2]);
		}
	}

}
