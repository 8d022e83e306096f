/*
 * Exercises the article list screen and the search-results screen against the stub server. Each
 * screen is opened with string extras, and the test waits until its XListView has an adapter.
 * Position 0 is the pull-to-refresh header and the last position is the load-more footer, so n
 * data rows give a count of n + 2 and rows are read with an offset of one. Paging is checked by
 * clicking the footer and waiting for the count to grow. A failure is provoked by appending none/
 * to the webservice.url system property.
 */
package cn.pribetia.tcmMeiRong.activity;

import static cn.pribetia.tcmMeiRong.activity.OtherScreensTest.menuOpensScreens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.Screens;
import cn.pribetia.tcmMeiRong.view.XListView;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// 文章列表与搜索结果：分页加载、下拉刷新、加载失败、换分类、打开文章、搜索、返回、底部菜单
@RunWith(RobolectricTestRunner.class)
public class KnowListActivityTest {

	@BeforeClass
	public static void server() {
		Screens.startServer();
	}

	private static <T extends Activity> T open(Class<T> c, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), c);
		// Extras alternate key and value, so their length must be even: the key sits at an even
		// index and its value at the next one.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		T a = Robolectric.buildActivity(c, intent).setup().get();
		// The adapter is awaited because it is set only after the first page has arrived.
		Screens.await(() -> list(a).getAdapter() != null);
		return a;
	}

	private static KnowListActivity open(String messagetype) {
		return open(KnowListActivity.class, "messagetype", messagetype, "labelId", "lb-quban", "labelName", "祛斑淡斑");
	}

	private static SearchKnowListActivity search() {
		return open(SearchKnowListActivity.class, "labelId", "lb-quban", "keywords", "斑");
	}

	private static XListView list(Activity a) {
		return (XListView) a.findViewById(R.id.activity_main_listView1);
	}

	/** 数据第row行（不计表头）的knowId */
	private static Object knowId(Activity a, int row) {
		// Adds 1 to skip the header, so data row 14 is read from list position 15.
		return ((Map<?, ?>) list(a).getItemAtPosition(row + 1)).get("knowId");
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static Intent next(Activity a, Class<?> c) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static View footer(Activity a) {
		XListView list = list(a);
		// The footer is the last adapter position, count - 1; with 15 rows plus the header it is
		// position 16 of 17.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	/**
	 * rows is the expected data-row total after the page arrives, and last is the knowId expected
	 * in the final data row. The footer text switches to the loading message while the request
	 * runs and returns to "加载更多" when it ends.
	 */
	private static void loadMore(Activity a, int rows, String last) {
		XListView list = list(a);
		View footer = footer(a);
		footer.performClick();
		assertEquals("正在加载...", text(footer));
		// rows + 2 counts the header and footer, so growing from 15 to 17 rows waits for a count
		// of 19.
		Screens.await(() -> list.getCount() == rows + 2);
		assertEquals(last, knowId(a, rows - 1));
		assertEquals("加载更多", text(footer));
	}

	private static void tapOpensArticle(Activity a) {
		XListView list = list(a);
		// The header and footer are not enabled items, so position 1 is the first article.
		assertFalse(list.getAdapter().isEnabled(0));
		assertFalse(list.getAdapter().isEnabled(list.getCount() - 1));
		// The first data row is expected to be k17 in both the label list and the search results.
		list.performItemClick(null, 1, 0);
		Intent intent = next(a, ViewActivity.class);
		assertEquals("k17", intent.getStringExtra("knowId"));
		assertEquals("app", intent.getStringExtra("messagetype"));
	}

	@Test
	public void showsFirstPageUnderLabelName() {
		KnowListActivity a = open("app");
		assertEquals("祛斑淡斑", text(a.findViewById(R.id.mainTitle)));
		// A count of 17 means 15 articles plus the header and footer. Row 0 is k17 and row 14 is
		// k03, so the first page runs downward from k17 to k03.
		assertEquals(17, list(a).getCount());
		assertEquals("k03", knowId(a, 14));
		View row = list(a).getAdapter().getView(1, null, list(a));
		assertEquals("按摩穴位淡斑", text(row.findViewById(R.id.itemTitle)));
		assertEquals("2015-03-17 08:00:00", text(row.findViewById(R.id.itemTime)));
	}

	@Test
	public void loadMoreAppendsNextPage() {
		// The second page adds the remaining two rows, going from 15 to 17 and ending at k01.
		loadMore(open("app"), 17, "k01");
	}

	@Test
	public void pullDownReloadsFirstPage() {
		KnowListActivity a = open("app");
		loadMore(a, 17, "k01");
		XListView list = list(a);
		View header = list.getAdapter().getView(0, null, list);
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			// Simulates a drag at 100 ms intervals: down at y=5, move to y=300, then up. This
			// pulls the header far enough to start a refresh.
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 100, actions[i], 50, i == 0 ? 5 : 300, 0));
		}
		assertEquals("正在刷新...", text(header));
		Screens.await(() -> !"正在刷新...".equals(text(header)));
		// After the refresh the list holds only the first page again, and the next load-more must
		// fetch page two rather than page three.
		assertEquals(17, list.getCount());
		assertEquals("k03", knowId(a, 14));
		assertTrue(text(header).startsWith("下拉刷新\n最近更新："));
		loadMore(a, 17, "k01");
	}

	@Test
	public void failedLoadMoreKeepsItsPage() {
		KnowListActivity a = open("app");
		String url = System.getProperty("webservice.url");
		// The broken URL makes the request fail. The finally block restores the property so later
		// requests reach the stub server again.
		System.setProperty("webservice.url", url + "none/");
		try {
			View footer = footer(a);
			footer.performClick();
			// The footer returning to its idle text marks the end of the failed request.
			Screens.await(() -> "加载更多".equals(text(footer)));
			assertEquals("拉取失败，请检查网络或重试！", ShadowToast.getTextOfLatestToast());
		} finally {
			System.setProperty("webservice.url", url);
		}
		// The failed request must not advance the paging, so loading more afterwards still brings
		// the second page.
		loadMore(a, 17, "k01");
	}

	@Test
	public void refreshLoadsNewLabelFromFirstPage() {
		KnowListActivity a = open("app");
		loadMore(a, 17, "k01");
		// Switching to the ROOT label restarts paging. Its first page starts at k22, and the next
		// page brings the list to 22 rows ending at k01.
		a.refresh(MainPageActivityTest.ROOT);
		Screens.await(() -> list(a).getCount() == 17);
		assertEquals("k22", knowId(a, 0));
		loadMore(a, 22, "k01");
	}

	@Test
	public void tapOpensArticle() {
		tapOpensArticle(open("app"));
	}

	@Test
	public void searchOpensResultsWithinLabel() {
		KnowListActivity a = open("app");
		a.findViewById(R.id.searchBtnB).performClick();
		// The search bar becomes visible once searchBtnB is pressed.
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchLayout).getVisibility());
		((EditText) a.findViewById(R.id.etSearch)).setText("珍珠");
		a.findViewById(R.id.tvSearchBtn).performClick();
		Intent intent = next(a, SearchKnowListActivity.class);
		// The search keeps the current label id, so its results are limited to that label.
		assertEquals("lb-quban", intent.getStringExtra("labelId"));
		assertEquals("珍珠", intent.getStringExtra("keywords"));
	}

	@Test
	public void backFinishesOrReturnsToMain() {
		KnowListActivity a = open("app");
		// With messagetype app, back only finishes the screen. With tuisong, back also starts
		// MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
		a.findViewById(R.id.backButton).performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		KnowListActivity pushed = open("tuisong");
		pushed.findViewById(R.id.backButton).performClick();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next(pushed, MainActivity.class).getFlags());
		assertTrue(pushed.isFinishing());
	}

	@Test
	public void searchShowsResultsForKeywords() {
		SearchKnowListActivity a = search();
		assertEquals("\"斑\"的搜索结果", text(a.findViewById(R.id.title)));
		// Search results also show 15 rows plus the header and footer. Row 14 is k02, one step
		// further than the label list's k03.
		assertEquals(17, list(a).getCount());
		assertEquals("k02", knowId(a, 14));
	}

	/**
	 * Reopens the search bar on the results screen and submits. The title changes at once, before
	 * the new results arrive.
	 */
	private static void newSearch(SearchKnowListActivity a, String keywords) {
		a.findViewById(R.id.searchBtn).performClick();
		((EditText) a.findViewById(R.id.etSearch)).setText(keywords);
		a.findViewById(R.id.tvSearchBtn).performClick();
		assertEquals("\"" + keywords + "\"的搜索结果", text(a.findViewById(R.id.title)));
	}

	@Test
	public void newSearchReplacesResults() {
		SearchKnowListActivity a = search();
		newSearch(a, "珍珠");
		// A count of 5 is three results plus the header and footer.
		Screens.await(() -> list(a).getCount() == 5);
		assertEquals("k16", knowId(a, 0));
		assertEquals("k02", knowId(a, 2));
	}

	@Test
	public void newSearchPagesFromFirstPage() {
		SearchKnowListActivity a = search();
		// Search pages hold 15 rows and the second page adds one more, ending at k01 at 16 rows in
		// total.
		loadMore(a, 16, "k01");
		// A new search must reset paging to page one, so loading more afterwards again ends at 16
		// rows.
		newSearch(a, "斑");
		Screens.await(() -> list(a).getCount() == 17);
		loadMore(a, 16, "k01");
	}

	@Test
	public void searchLoadMoreAppends() {
		loadMore(search(), 16, "k01");
	}

	@Test
	public void searchTapOpensArticle() {
		tapOpensArticle(search());
	}

	@Test
	public void searchMenuOpensScreens() {
		SearchKnowListActivity a = search();
		// On the search screen the home-page menu entry finishes the screen and starts no new
		// activity.
		a.findViewById(R.id.menu_main_page).performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		menuOpensScreens(a);
	}
}
