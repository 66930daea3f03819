/*
 * Checks PFHeader built three ways: in an activity with a translucent status bar, from an
 * attribute set, and from the application context. The tests read its title and subtitle views by
 * id and click its buttons, with the listener recording "left" and "right" into clicks. They also
 * compare the button layout sizes with a drawable's intrinsic size.
 */
package com.jalritec.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennerel.pianopk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PFHeaderTest {
    private final List<String> clicks = new ArrayList<String>();

    private PFHeader listened(PFHeader header) {
        header.setListener(new PFHeader.PFHeaderListener() {
            public void onLeftClicked() {
                clicks.add("left");
            }

            public void onRightClicked() {
                clicks.add("right");
            }
        });
        return header;
    }

    private static String text(PFHeader header, int id) {
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    @Test
    public void headerInAnActivityShowsTitlesTintsTheStatusBarAndRoutesItsButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The translucent-status flag is set before the header exists. Building the header must
        // then add exactly one child to the decor view, counted against decorChildren.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int decorChildren = decor.getChildCount();

        PFHeader header = listened(new PFHeader(activity));
        assertEquals(decorChildren + 1, decor.getChildCount());
        assertNotNull(header.segmentText);
        header.setDefaultTitle("Songs", "42 songs");
        assertEquals("Songs", text(header, R.id.header_stv_title));
        assertEquals("42 songs", text(header, R.id.header_htv_subtitle));

        header.getmLeftBtn().performClick();
        header.getmRightBtn().performClick();
        header.getmLeftBtn().performClick();
        // Clicks must arrive one per press and in order, with left and right never swapped.
        assertEquals(List.of("left", "right", "left"), clicks);
    }

    @Test
    public void headerFromALayoutHidesANullTitleOrSubtitle() {
        // An empty Robolectric attribute set stands for a layout with no custom attributes, built
        // without an activity.
        PFHeader header = new PFHeader(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // A null title hides the title view while the non-null subtitle stays visible. The next
        // call checks the reverse case for the subtitle.
        header.setDefaultTitle(null, "sub");
        assertEquals(View.GONE, header.findViewById(R.id.header_stv_title).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.header_htv_subtitle).getVisibility());

        header.setDefaultTitle("title", null);
        assertEquals(View.GONE, header.findViewById(R.id.header_htv_subtitle).getVisibility());
    }

    @Test
    public void buttonImageSizesTheButtonToTheDrawable() {
        PFHeader header = new PFHeader(RuntimeEnvironment.getApplication());
        Drawable drawable = header.getResources().getDrawable(R.drawable.ic_loading);
        // Setting an image resizes the button, so for both buttons the layout width and height
        // must equal the drawable's intrinsic size.
        header.setLeftButtonSrc(R.drawable.ic_loading);
        header.setRightButtonSrc(R.drawable.ic_loading);

        for (View button : new View[]{header.getmLeftBtn(), header.getmRightBtn()}) {
            assertEquals(drawable.getIntrinsicWidth(), button.getLayoutParams().width);
            assertEquals(drawable.getIntrinsicHeight(), button.getLayoutParams().height);
        }
    }
}
