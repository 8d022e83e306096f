/*
 * Drives the WebView home screen. After the page-finished callback, the activity pushes data into
 * the page through javascript: URLs. The JavaScript interface named demo serves ads and rankings
 * and opens articles, and outside links are passed to a view intent. The test then checks the
 * bottom menu, keyword search from the keyboard action and the dialog shown on back.
 */
package cn.pribetia.tcmMeiRong.activity;

import static cn.pribetia.tcmMeiRong.activity.OtherScreensTest.menuOpensScreens;
import static cn.pribetia.tcmMeiRong.activity.OtherScreensTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.Screens;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainOtherPageActivityTest {

	@BeforeClass
	public static void server() {
		Screens.startServer();
	}

	@Test
	public void homePageFillsAndOpensScreens() throws Exception {
		MainOtherPageActivity a = Robolectric.buildActivity(MainOtherPageActivity.class).setup().get();
		WebView web = a.findViewById(R.id.main_page);
		ShadowWebView shadow = shadowOf(web);
		// Robolectric does not render the HTML, so onPageFinished is called by hand to start the
		// data push.
		shadow.getWebViewClient().onPageFinished(web, "file:///android_asset/html/mainPage/MainPage.html");
		// The first javascript: URL comes after the background load. It must call showZxzs with
		// the stub article titles.
		Screens.await(() -> shadow.getLastLoadedUrl().startsWith("javascript:"));
		assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:showZxzs("));
		assertTrue(shadow.getLastLoadedUrl().contains("红枣枸杞养颜茶"));
		// The interface methods are invoked by reflection, in the same way the page script would
		// call them.
		Object demo = shadow.getJavascriptInterface("demo");
		call(demo, "showAdver");
		assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:showImage("));
		assertTrue(shadow.getLastLoadedUrl().contains("ad3.jpg"));
		call(demo, "showDjph");
		assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:showDjph("));
		// The ranking data must include a knowTitle entry followed by a view-count text.
		assertTrue(shadow.getLastLoadedUrl().matches(".*knowTitle.*浏览\\d+次.*"));
		Method show = demo.getClass().getDeclaredMethod("showKnowInfo", String.class);
		show.setAccessible(true);
		show.invoke(demo, "k05");
		assertEquals("k05", next(a, ViewActivity.class).getStringExtra("knowId"));
		String link = "http://www.herb-beauty.example/bushui.html";
		// Returning true means the WebView does not navigate by itself. The link goes out as a
		// view intent, and a javascript: call is issued as well.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link, view.getDataString());

		menuOpensScreens(a);
		EditText etSearch = a.findViewById(R.id.etSearch);
		etSearch.setText("面膜");
		etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent intent = next(a, SearchKnowListActivity.class);
		// Home-screen search is limited to the same ROOT label id that MainPageActivityTest uses.
		assertEquals("1aae135a-c7f7-4994-b02e-546e86d08f1d", intent.getStringExtra("labelId"));
		assertEquals("面膜", intent.getStringExtra("keywords"));
		a.onBackPressed();
		// Back must bring up an AlertDialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * Invokes a no-argument interface method, then drains the main looper so the loadUrl calls it
	 * posted show up in getLastLoadedUrl.
	 */
	private static void call(Object demo, String name) throws Exception {
		Method m = demo.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(demo);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
