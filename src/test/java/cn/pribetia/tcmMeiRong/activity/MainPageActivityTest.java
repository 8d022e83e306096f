/*
 * Tests the screen that lists the children of the label given by bundleLabelId and bundleName.
 * Each row holds an inner activity_sub_label ListView, and that list's layout height shows its
 * state: above zero when expanded, zero when collapsed. At most one row is open at a time, and a
 * row without children opens KnowListActivity. Each test starts from a freshly built page whose
 * four rows have loaded.
 */
package cn.pribetia.tcmMeiRong.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.Screens;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {

	/**
	 * Top-level label id, which other tests reuse as the expected search scope and refresh target.
	 */
	static final String ROOT = "1aae135a-c7f7-4994-b02e-546e86d08f1d";
	private MainPageActivity page;
	private ListView list;

	@BeforeClass
	public static void server() {
		Screens.startServer();
	}

	/**
	 * Consumes the next started intent and checks that it opens KnowListActivity for the given
	 * label with messagetype app. MainActivityTest shares this check.
	 */
	static void assertKnowList(Activity from, String labelId, String labelName) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(KnowListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(labelId, i.getStringExtra("labelId"));
		assertEquals(labelName, i.getStringExtra("labelName"));
		assertEquals("app", i.getStringExtra("messagetype"));
	}

	@Before
	public void open() {
		page = Robolectric.buildActivity(MainPageActivity.class, new Intent()
				.putExtra("bundleLabelId", ROOT).putExtra("bundleName", "中药美容")).setup().get();
		list = page.findViewById(R.id.activity_main_listView);
		// The four child rows of ROOT must be laid out before any test clicks them.
		Screens.await(() -> list.getChildCount() == 4);
	}

	@Test
	public void rowsExpandCollapseAndLeafOpensArticles() {
		assertEquals("中药美容", ((TextView) page.findViewById(R.id.mainTitle)).getText().toString());
		View row = list.getChildAt(0);
		ListView sub = row.findViewById(R.id.activity_sub_label);
		// The first click loads three children into the inner list and gives it a height.
		list.performItemClick(row, 0, 0);
		Screens.await(() -> sub.getAdapter() != null && sub.getLayoutParams().height > 0);
		assertEquals(3, sub.getAdapter().getCount());
		// A second click on the same row collapses it and empties the inner adapter.
		list.performItemClick(row, 0, 0);
		Screens.await(() -> sub.getLayoutParams().height == 0);
		assertEquals(0, sub.getAdapter().getCount());
		// The third row is a leaf, so clicking it starts a screen instead of expanding.
		list.performItemClick(list.getChildAt(2), 2, 0);
		Screens.await(() -> shadowOf(page).peekNextStartedActivity() != null);
		assertKnowList(page, "lb-kangshuai", "抗衰老");
	}

	@Test
	public void expandingAnotherRowClosesTheFirst() {
		ListView first = list.getChildAt(0).findViewById(R.id.activity_sub_label);
		ListView second = list.getChildAt(1).findViewById(R.id.activity_sub_label);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Screens.await(() -> first.getLayoutParams().height > 0);
		// Opening the second row must collapse the first. Reopening the first then collapses the
		// second and reloads its three children.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Screens.await(() -> second.getLayoutParams().height > 0);
		assertEquals(0, first.getLayoutParams().height);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Screens.await(() -> first.getLayoutParams().height > 0);
		assertEquals(3, first.getAdapter().getCount());
		assertEquals(0, second.getLayoutParams().height);
	}

	@Test
	public void searchOpensResultsWithinThisLabel() {
		page.findViewById(R.id.searchBtnB).performClick();
		EditText et = page.findViewById(R.id.etSearch);
		et.setText("白芷");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Submitting from the keyboard hides the search bar and searches within ROOT.
		assertEquals(View.GONE, page.findViewById(R.id.searchLayout).getVisibility());
		Intent i = shadowOf(page).getNextStartedActivity();
		assertEquals(SearchKnowListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(ROOT, i.getStringExtra("labelId"));
		assertEquals("白芷", i.getStringExtra("keywords"));
	}
}
