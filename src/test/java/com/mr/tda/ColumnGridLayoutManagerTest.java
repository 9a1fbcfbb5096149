/*
 * Checks that ColumnGridLayoutManager changes its starting count of two columns once a
 * RecyclerView is laid out, depending on the screen qualifiers.
 */
package com.mr.tda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/** Shows a RecyclerView across a screen with a grid that starts at two columns. */
	private static ColumnGridLayoutManager showGrid() {

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		recyclerView.setLayoutManager(layoutManager);
		activity.setContentView(recyclerView);
		// There is no width until the main looper idles and layout runs; then 1200dp at xhdpi
		// (scale 2) gives 2400 pixels.
		assertEquals(0, recyclerView.getWidth());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2400, recyclerView.getWidth());
		return layoutManager;
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-large-land-xhdpi")
	public void onALargeScreenColumnsKeepTheirWidth() {

		// On a large screen the two starting columns become four, so that each column keeps its
		// width.
		assertEquals(4, showGrid().getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-normal-land-xhdpi")
	public void elsewhereTheCountStays() {

		// On a normal-size screen of the same width the count stays at two.
		assertEquals(2, showGrid().getSpanCount());
	}
}
