/*
 * Checks that Logger writes each level under the InnoPlayPiano tag with the matching Android
 * priority. It also checks that the message is prefixed with the calling class, method and line,
 * and that a level whose public switch is off writes nothing.
 */
package com.jalritec.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * The pattern for one log line is "[", the prefix, Class.method(Line:n), "]->" and the
     * message. The characters $ and <> admit inner classes and constructors, and the line number
     * may be negative.
     */
    private static final String CALLER = "\\[%s[\\w$]+\\.[\\w$<>]+\\(Line:-?\\d+\\)\\]->%s";

    private static List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag("InnoPlayPiano");
    }

    @Test
    public void eachLevelWritesTheCallerAndMessageUnderOneTag() {
        Logger.d = Logger.e = Logger.i = Logger.v = Logger.w = Logger.wtf = true;
        Logger.customTagPrefix = "";
        Logger.d("d");
        Logger.e("e");
        Logger.i("i");
        Logger.v("v");
        Logger.w("w");
        Logger.wtf("wtf");

        int[] levels = {Log.DEBUG, Log.ERROR, Log.INFO, Log.VERBOSE, Log.WARN, Log.ASSERT};
        String[] messages = {"d", "e", "i", "v", "w", "wtf"};
        assertEquals(6, logs().size());
        for (int n = 0; n < 6; n++) {
            assertEquals(levels[n], logs().get(n).type);
            assertTrue(logs().get(n).msg, logs().get(n).msg.matches(String.format(CALLER, "", messages[n])));
        }
    }

    @Test
    public void levelSwitchedOffWritesNothingAndThePrefixLeadsTheCaller() {
        Logger.d = false;
        Logger.i = true;
        // With the prefix "piano", the line must start "[piano:", which the second format argument
        // checks.
        Logger.customTagPrefix = "piano";
        Logger.d("hidden");
        Logger.i("shown");

        assertEquals(1, logs().size());
        assertTrue(logs().get(0).msg, logs().get(0).msg.matches(String.format(CALLER, "piano:", "shown")));
    }
}
