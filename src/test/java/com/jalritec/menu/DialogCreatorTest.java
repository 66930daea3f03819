/*
 * Checks that DialogCreator shows a dialog with the given title, content and button labels, and
 * that each button reports its choice to the OnEnsureListener and closes the dialog. The helper
 * show() builds a fresh activity, sets up a creator, records each listener call into choices and
 * returns the dialog Robolectric saw shown last. Each test then clicks one button found by id.
 */
package com.jalritec.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.zennerel.pianopk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogCreatorTest {
    /**
     * Listener results in call order. Each test expects exactly one entry, so a click that
     * reported twice or not at all fails the equality check.
     */
    private final List<Boolean> choices = new ArrayList<Boolean>();

    private Dialog show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogCreator creator = new DialogCreator(activity, "Title", "Content");
        creator.setEnsureButtonText("Yes");
        creator.setCanelButtonText("No");
        creator.setOnEnsureListener(new OnEnsureListener() {
            public void ensure(boolean isEnsure) {
                choices.add(isEnsure);
            }
        });
        creator.showDialog();
        // ShadowDialog keeps the most recently shown dialog, so this is the one showDialog just
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void ensureGivesTrueAndCloses() {
        Dialog dialog = show();
        assertEquals("Title", text(dialog, R.id.dialog_title));
        assertEquals("Content", text(dialog, R.id.dialog_content));
        assertEquals("Yes", text(dialog, R.id.dialog_ensure));
        assertEquals("No", text(dialog, R.id.dialog_cancel));

        dialog.findViewById(R.id.dialog_ensure).performClick();
        assertEquals(List.of(true), choices);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelGivesFalseAndCloses() {
        Dialog dialog = show();
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertEquals(List.of(false), choices);
        assertFalse(dialog.isShowing());
    }
}
