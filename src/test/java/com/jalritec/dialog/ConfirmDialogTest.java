/*
 * Checks ConfirmDialog's texts, single-button handling and cancelable behaviour on a plain
 * Activity. Taps are built as down, move and up touch events, so a press can be abandoned by
 * moving far off the button, and idling the main looper runs the click that the view posts on
 * release. JUnit makes a new instance per test, so each test gets a fresh activity and an empty
 * taps list.
 */
package com.jalritec.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zennerel.pianopk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every view the button listener receives, so tests can count listener calls.
     */
    private final List<View> taps = new ArrayList<View>();

    private static String text(ConfirmDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A finger down at x 1 and up at releaseX; far off the button, the press is abandoned. */
    private static void tap(View view, float releaseX) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; every event
        // is at y 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // At releaseX -1000 the finger leaves the button, which drops its pressed state, so the up
        // that follows clicks nothing.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, releaseX, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, releaseX, 1, 0));
        // The click from a touch is posted rather than run at once, so the looper must idle before
        // taps is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ConfirmDialog showOkDialog() {
        ConfirmDialog dialog = new ConfirmDialog.Builder(activity).setTitle("Title").setContent("Content")
                .setSingleButton("OK", new CustomDialogInterface() {
                    public void onClick(View v) {
                        taps.add(v);
                    }
                }).create();
        dialog.show();
        return dialog;
    }

    @Test
    public void showsItsTextsAndATapRunsTheListenerOnceThenCloses() {
        ConfirmDialog dialog = showOkDialog();
        assertEquals("Title", text(dialog, R.id.tvTitle));
        assertEquals("Content", text(dialog, R.id.tvContent));
        assertEquals("OK", text(dialog, R.id.btnSingle));

        tap(dialog.findViewById(R.id.btnSingle), 1);
        // One tap gives exactly one listener call and also dismisses the dialog.
        assertEquals(1, taps.size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anAbandonedPressIsIgnoredAndAKeyboardClickCounts() {
        ConfirmDialog dialog = showOkDialog();
        View button = dialog.findViewById(R.id.btnSingle);
        tap(button, -1000);
        assertEquals(0, taps.size());
        assertTrue(dialog.isShowing());

        // performClick takes the same path as a keyboard click and runs the listener once.
        button.performClick();
        assertEquals(1, taps.size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notCancelableIgnoresBackAndOutsideTaps() {
        // No button text is set, yet btnSingle still exists, and tapping it dismisses the dialog
        // even though back does not.
        ConfirmDialog dialog = new ConfirmDialog.Builder(activity).setTitle("Title").setCancelAble(false).create();
        dialog.show();
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        tap(dialog.findViewById(R.id.btnSingle), 1);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelableClosesOnBack() {
        // A dialog built with no options is cancelable, so back dismisses it.
        ConfirmDialog dialog = new ConfirmDialog.Builder(activity).create();
        dialog.show();
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }
}
