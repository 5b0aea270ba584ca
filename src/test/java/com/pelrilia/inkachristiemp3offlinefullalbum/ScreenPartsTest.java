/*
 * Checks that the column grid layout manager sets its span count from its laid-out width only on
 * large screens, and that the checkbox preference lets a long title wrap.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    /** The span counts of grids of these widths on a screen, once laid out. */
    private static int[] spans(int... widths) {
        // Puts one grid per width into one frame, each starting at 2 spans. It returns their
        // counts after layout plus, in an extra last slot, the last grid's count from before
        // layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        ColumnGridLayoutManager[] managers = new ColumnGridLayoutManager[widths.length];
        for (int i = 0; i < widths.length; i++) {
            RecyclerView grid = new RecyclerView(activity);
            managers[i] = new ColumnGridLayoutManager(activity, 2);
            grid.setLayoutManager(managers[i]);
            frame.addView(grid, new FrameLayout.LayoutParams(widths[i], 100));
        }
        activity.setContentView(frame);
        int[] spans = new int[widths.length + 1];
        // Read before idle, while nothing has been measured yet.
        spans[widths.length] = managers[widths.length - 1].getSpanCount();
        // Running the main looper lets the activity measure and lay out the grids.
        Host.idle();
        for (int i = 0; i < widths.length; i++) {
            spans[i] = managers[i].getSpanCount();
        }
        return spans;
    }

    @Test
    @Config(qualifiers = "w1200dp-large")
    public void largeScreenGridFitsColumnsToItsWidthOnceLaidOut() {
        // The last count is the widest grid's before layout.
        assertArrayEquals(new int[] {2, 4, 2}, spans(1000, 2400));
    }

    @Test
    public void gridKeepsItsDefaultOnOtherScreens() {
        // Without those qualifiers even a 2400 px grid stays at 2, before and after layout.
        assertArrayEquals(new int[] {2, 2}, spans(2400));
    }

    @Test
    public void checkboxTitleWrapsAndALayoutWithoutTitleBinds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Set to a single line first, so a max line count of Integer.MAX_VALUE after binding shows
        // the preference lifted the limit.
        title.setSingleLine(true);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setId(android.R.id.checkbox);
        row.addView(title);
        row.addView(checkBox);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());

        // A row with neither a title view nor a checkbox view; the test only needs this bind not
        // to throw.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(activity)));
    }
}
