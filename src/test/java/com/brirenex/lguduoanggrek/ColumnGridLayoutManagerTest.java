/*
 * Checks that ColumnGridLayoutManager sets its column count from the RecyclerView's width, and
 * that attaching the list again starts from the requested count rather than the last one chosen.
 */
package com.brirenex.lguduoanggrek;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void aGridFitsItsColumnsToItsWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // 2 is the requested column count that the width calculation starts from.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layout);
        ViewGroup.LayoutParams width = new ViewGroup.LayoutParams(1080,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // 1080 px shared by columns near 600 / 2 px wide: 4 columns of 270 px
        activity.setContentView(list, width);
        // Runs the layout pass that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layout.getSpanCount());

        // Attached again, it fits from the 2 columns asked for, not from the 4 it chose
        activity.setContentView(new View(activity));
        activity.setContentView(list, width);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layout.getSpanCount());
    }
}
