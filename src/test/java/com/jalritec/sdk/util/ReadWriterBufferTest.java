/*
 * Checks ReadWriterBuffer under concurrent reads and after a read that overflows. Bytes go in
 * through read(bytes, length) and come out through write(stream).
 */
package com.jalritec.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

public class ReadWriterBufferTest {

    @Test
    public void readsFromTwoThreadsKeepEveryByte() throws InterruptedException {
        // Repeating 500 rounds makes a byte-losing interleaving likely to show at least once, and
        // the latch releases both threads together.
        for (int round = 0; round < 500; round++) {
            final ReadWriterBuffer buffer = new ReadWriterBuffer();
            final CountDownLatch start = new CountDownLatch(1);
            Thread[] threads = new Thread[2];
            for (int t = 0; t < threads.length; t++) {
                final byte[] command = {(byte) (t + 1), (byte) (t + 1), (byte) (t + 1)};
                threads[t] = new Thread(() -> {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (int i = 0; i < 170; i++) {
                        buffer.read(command, 3);
                    }
                });
                threads[t].start();
            }
            start.countDown();
            for (Thread thread : threads) {
                thread.join();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            buffer.write(out);
            // 2 threads × 170 reads × 3 bytes = 1020, so anything less means concurrent reads lost
            // data.
            assertEquals(1020, out.size());
        }
    }

    @Test
    public void aReadThatOverflowsLeavesTheBufferDrainable() throws InterruptedException {
        final ReadWriterBuffer buffer = new ReadWriterBuffer();
        buffer.read(new byte[1000], 1000);
        try {
            // 1000 + 100 = 1100 bytes exceed the capacity, so this read must throw
            // IndexOutOfBoundsException.
            buffer.read(new byte[100], 100);
            fail("1100 bytes do not fit");
        } catch (IndexOutOfBoundsException expected) {
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write runs on a daemon thread joined for at most 2 s, so a buffer left stuck fails the
        // count instead of hanging the test. Exactly the first 1000 bytes must come out.
        Thread drain = new Thread(() -> buffer.write(out));
        drain.setDaemon(true);
        drain.start();
        drain.join(2000);
        assertEquals(1000, out.size());
    }
}
