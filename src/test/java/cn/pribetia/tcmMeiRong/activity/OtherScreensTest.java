/*
 * Covers the smaller screens: search page, about, feedback and the found list. It also provides
 * two helpers that other test classes import. next consumes the next started intent and asserts
 * its target class, and menuOpensScreens presses the three shared bottom-menu entries in turn and
 * checks where each one leads.
 */
package cn.pribetia.tcmMeiRong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.Screens;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@BeforeClass
	public static void server() {
		Screens.startServer();
	}

	/**
	 * Each call removes one intent from the activity's started queue, so calls must follow the
	 * order in which the intents were started.
	 */
	static Intent next(Activity a, Class<?> cls) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** 底部菜单：分类、发现、更多各自打开的画面 */
	static void menuOpensScreens(Activity a) {
		a.findViewById(R.id.menu_category).performClick();
		next(a, MainActivity.class);
		a.findViewById(R.id.menu_faxian).performClick();
		next(a, MyFoundActivity.class);
		a.findViewById(R.id.menu_more).performClick();
		next(a, SettingActivity.class);
	}

	@Test
	public void searchOpensResultsUnderRootLabel() {
		// The keyboard search action and searchButton both submit the same text, scoped to the
		// ROOT label id.
		SearchPageActivity a = Robolectric.buildActivity(SearchPageActivity.class).setup().get();
		EditText etSearch = a.findViewById(R.id.etSearch);
		etSearch.setText("祛斑");
		etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent intent = next(a, SearchKnowListActivity.class);
		assertEquals("1aae135a-c7f7-4994-b02e-546e86d08f1d", intent.getStringExtra("labelId"));
		assertEquals("祛斑", intent.getStringExtra("keywords"));
		a.findViewById(R.id.searchButton).performClick();
		assertEquals("祛斑", next(a, SearchKnowListActivity.class).getStringExtra("keywords"));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("中药美容", ((TextView) a.findViewById(R.id.appName)).getText().toString());
		assertEquals("版本 1.0", ((TextView) a.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void feedbackNeedsTextThenThanks() throws Exception {
		CustomActivity a = Robolectric.buildActivity(CustomActivity.class).setup().get();
		// Empty feedback is refused with a prompt toast, which counts as the first of the two
		// toasts checked below.
		a.findViewById(R.id.submitButton).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.feedback)).setText("很好用\"谢谢\"");
		a.findViewById(R.id.submitButton).performClick();
		Screens.await(() -> a.isFinishing());
		assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
		// Waits past any delayed post and drains the looper to show that no further toast appears,
		// leaving exactly two.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void foundListsEntriesAndOpensLink() {
		MyFoundActivity a = Robolectric.buildActivity(MyFoundActivity.class).setup().get();
		ListView list = a.findViewById(R.id.foundList);
		Screens.await(() -> list.getAdapter() != null);
		// The stub server supplies two found entries, each a map with a title.
		assertEquals(2, list.getCount());
		assertEquals("中药面膜大全", ((Map<?, ?>) list.getItemAtPosition(0)).get("title"));
		assertEquals("四季养颜食谱", ((Map<?, ?>) list.getItemAtPosition(1)).get("title"));
		// Clicking the second entry opens its link through a view intent.
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.herb-beauty.example/shipu.html", intent.getDataString());
	}
}
