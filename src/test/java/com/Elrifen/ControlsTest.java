/*
 * Robolectric tests for two UI pieces: the span count of ColumnGridLayoutManager and the row that
 * CustomCheckboxPreference binds. The first test expects the column count given to the constructor
 * to stay as the span count until the RecyclerView is laid out, and 6 after layout for 3 columns
 * on a view twice the screen's width. The second test binds a preference row and checks its title
 * text, that the title may use more than one line, and the checkbox state.
 */
package com.Elrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void spanCountKeepsTheFallbackUntilLayoutThenMatchesTheScreenColumns() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Runs the work that setContentView queued, so that the idle below runs only the
        // RecyclerView's layout.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        root.addView(recyclerView, new FrameLayout.LayoutParams(2 * DisplayUtils.getScreenWidth(activity),
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The looper has not been idled since addView, so no layout has run and the count is still
        // the 3 passed to the constructor.
        assertEquals(3, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the layout pass, and a view two screen widths wide with 3 columns is
        // expected to give 2 × 3 = 6.
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    public void checkboxRowTitleWrapsOntoSeveralLines() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title");
        preference.setChecked(true);
        // getView builds the row inside the given parent, and the bind that follows fills in the
        // title and checkbox.
        View row = preference.getView(null, new FrameLayout(activity));
        preference.onBindViewHolder(new PreferenceViewHolder(row));
        TextView title = row.findViewById(android.R.id.title);
        assertEquals("A long title", title.getText().toString());
        // The test only checks that the title is not held to a single line, not any particular
        // limit.
        assertNotEquals(1, title.getMaxLines());
        assertTrue(((CheckBox) row.findViewById(android.R.id.checkbox)).isChecked());
    }
}
