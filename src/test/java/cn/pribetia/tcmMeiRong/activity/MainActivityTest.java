/*
 * Covers the category screen: its two levels of labels, its start-up side effects, the bottom bar,
 * the exit confirmation and the actions driven by its launch extras. Network results arrive
 * asynchronously, so checks go through Screens.await. The app's own dialogs are located by the
 * text of their querentuichu view. Private members are reached by reflection: the StubServer
 * counter downloadCount and MainActivity's isSignedLikeThisApp.
 */
package cn.pribetia.tcmMeiRong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.Screens;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@BeforeClass
	public static void server() {
		Screens.startServer();
	}

	private static MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * Returns the first showing dialog whose querentuichu text starts with the given prefix. It
	 * returns null when none matches, which keeps Screens.await polling.
	 */
	private static Dialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView tv = d.findViewById(R.id.querentuichu);
			if (d.isShowing() && tv != null && tv.getText().toString().startsWith(text)) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void categoriesShowChildrenAndLeavesOpenArticles() {
		MainActivity a = start(new Intent());
		ListView parents = a.findViewById(R.id.lv_parentLabel);
		ListView subs = a.findViewById(R.id.lv_subLabel);
		// Four top-level labels are expected, and the first of them has three children.
		Screens.await(() -> parents.getChildCount() == 4);
		assertEquals("美白祛斑", ((TextView) parents.getChildAt(0).findViewById(R.id.labelName)).getText().toString());
		// A label with children opens the sub list instead of starting a screen. A leaf label,
		// such as the third one, starts KnowListActivity directly and leaves the sub list hidden.
		parents.performItemClick(parents.getChildAt(0), 0, 0);
		Screens.await(() -> subs.getVisibility() == View.VISIBLE && subs.getChildCount() == 3);
		subs.performItemClick(subs.getChildAt(0), 0, 0);
		MainPageActivityTest.assertKnowList(a, "lb-quban", "祛斑淡斑");
		parents.performItemClick(parents.getChildAt(2), 2, 0);
		// peek leaves the intent queued, so assertKnowList can consume it.
		Screens.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		MainPageActivityTest.assertKnowList(a, "lb-kangshuai", "抗衰老");
		assertEquals(View.GONE, subs.getVisibility());
	}

	@Test
	public void startReportsOnceCreatesTableOffersUpdateAndChecksSignature() throws Exception {
		Field count = StubServer.class.getDeclaredField("downloadCount");
		count.setAccessible(true);
		// The counter is read before the first start so the test can show that two starts raise it
		// by exactly one.
		int before = count.getInt(null);
		MainActivity a = start(new Intent());
		SharedPreferences phone = a.getSharedPreferences("phone", 0);
		// Both the cleared firststart preference and the update dialog appear only after
		// background work, so the test waits for both.
		Screens.await(() -> !phone.getBoolean("firststart", true) && dialog("中药美容存在新版本，是否更新？") != null);
		// A second launch, with firststart already false, must leave downloadCount just one above
		// its earlier value.
		ListView again = start(new Intent()).findViewById(R.id.lv_parentLabel);
		Screens.await(() -> again.getAdapter() != null);
		assertEquals(before + 1, count.getInt(null));
		// The knowledge table must exist after start-up and be empty; queryNumEntries throws if
		// the table is absent.
		assertEquals(0, DatabaseUtils.queryNumEntries(a.openOrCreateDatabase("knowledge.db", 0, null), "knowledge"));
		Method signed = MainActivity.class.getDeclaredMethod("isSignedLikeThisApp", File.class);
		signed.setAccessible(true);
		// A file holding a few plain bytes is not a package, and the check must reject it.
		File junk = new File(a.getCacheDir(), "updata.apk");
		Files.write(junk.toPath(), "junk".getBytes());
		assertFalse((Boolean) signed.invoke(a, junk));
		// aapt生成的资源包：包名相同但没有签名
		assertFalse((Boolean) signed.invoke(a, new File("target/resources.ap_")));
	}

	@Test
	public void bottomBarOpensScreensAndBackAsksFirst() {
		MainActivity a = start(new Intent());
		// Each bottom-bar view is paired by index with the activity name it must start.
		int[] ids = { R.id.layoutSearch, R.id.layoutFav, R.id.layoutAboutUs, R.id.layoutYjfk };
		String[] names = { "SearchPageActivity", "MyFavActivity", "SettingActivity", "CustomActivity" };
		for (int i = 0; i < 4; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals("cn.pribetia.tcmMeiRong.activity." + names[i],
					shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// Back only shows the confirmation dialog. The activity finishes once btn_ok is pressed.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		dialog("确定要退出吗？").findViewById(R.id.btn_ok).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void extrasOpenLinkScreenOrApp() throws Exception {
		// App description passed as the appJson extra. The package is not installed in the first
		// launch.
		String app = new JSONObject().put("pakeageName", "com.example.herbshop")
				.put("launcherClass", "com.example.herbshop.MainActivity")
				.put("downloadUrl", "http://www.herb-beauty.example/herbshop.apk").put("appName", "草本商城").toString();
		// All three extras at once: json names an activity with its string params, url is opened
		// with a view intent, and appJson launches or offers another app. The resulting intents
		// are consumed in order, the page intent first and then the view intent.
		MainActivity a = start(new Intent().putExtra("url", "http://www.herb-beauty.example/a.html")
				.putExtra("json", "{\"activityName\":\"" + MainPageActivity.class.getName()
						+ "\",\"param\":{\"bundleLabelId\":\"lb-meibai\",\"bundleName\":\"美白祛斑\"}}")
				.putExtra("appJson", app));
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(MainPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("lb-meibai", page.getStringExtra("bundleLabelId"));
		assertEquals("美白祛斑", page.getStringExtra("bundleName"));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://www.herb-beauty.example/a.html"), view.getData());
		// Because the app is not installed, a dialog appears. Its btn_wechat button puts a text on
		// the clipboard and starts an activity in another package.
		dialog("未安装“草本商城”").findViewById(R.id.btn_wechat).performClick();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("示例网", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("com.tencent.mm", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

		// Registering the package with the shadow package manager makes it count as installed. The
		// second start then launches its launcherClass component directly.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.herbshop";
		shadowOf(a.getPackageManager()).installPackage(info);
		MainActivity b = start(new Intent().putExtra("appJson", app));
		assertEquals(new ComponentName("com.example.herbshop", "com.example.herbshop.MainActivity"),
				shadowOf(b).getNextStartedActivity().getComponent());
	}

	@Test
	public void deviceInfoHasDeviceId() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The phone-state permission is granted before the call, and the returned JSON must
		// contain device_id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertTrue(new JSONObject(MainActivity.getDeviceInfo(app)).has("device_id"));
	}
}
