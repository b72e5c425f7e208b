package com.galvetro.easymemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalvetroMemoActivityTest {

	private static String tabLabel(TabHost tabs, int index) {
		TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(Integer.toString(index));
		return ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabsText2)).getText().toString();
	}

	@Test
	public void startShowsTabsAddButtonAndEmptyList() {
		GalvetroMemoActivity activity = Robolectric.buildActivity(GalvetroMemoActivity.class).setup().get();
		TabHost tabs = activity.findViewById(android.R.id.tabhost);
		assertEquals("Memo", tabLabel(tabs, 0));
		assertEquals("Schedule", tabLabel(tabs, 3));
		assertEquals("Setup", tabLabel(tabs, 4));
		assertNotNull(shadowOf(tabs).getSpecByTag("1"));
		assertNotNull(shadowOf(tabs).getSpecByTag("2"));
		Button add = activity.findViewById(R.id.addItemBtn);
		assertEquals("Add", add.getText().toString());
		ListView list = activity.findViewById(R.id.list);
		assertEquals(0, list.getAdapter().getCount());
	}
}
