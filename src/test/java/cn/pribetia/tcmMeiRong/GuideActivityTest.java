package cn.pribetia.tcmMeiRong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.pribetia.tcmMeiRong.activity.GuideActivity;
import cn.pribetia.tcmMeiRong.activity.MainActivity;
import cn.pribetia.tcmMeiRong.activity.MainPageActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@BeforeClass
	public static void server() {
		Screens.startServer();
	}

	static ViewFlipper flipper(Activity a) {
		View root = a.getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content).getView();
		return (ViewFlipper) ((ViewGroup) root).getChildAt(0);
	}

	static Intent started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	private GuideActivity loaded() {
		GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
		Screens.await(() -> a.findViewById(R.id.tv_show).getVisibility() == View.VISIBLE);
		return a;
	}

	@Test
	public void showsGuideAdsThenOpensMain() {
		GuideActivity a = loaded();
		assertEquals(2, flipper(a).getChildCount());
		Button skip = a.findViewById(R.id.tv_show);
		assertTrue(skip.getText().toString().matches("\\d 跳过"));
		skip.performClick();
		assertEquals("", started(a).getStringExtra("url"));
		assertTrue(a.isFinishing());
		GuideActivity b = loaded();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		started(b);
	}

	@Test
	public void noGuideAdOpensMainOnce() throws Exception {
		CountDownLatch[] hold = { new CountDownLatch(0) };
		AtomicBoolean answered = new AtomicBoolean();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				hold[0].await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] b = "{\"total\":0,\"data\":[]}".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			answered.set(true);
		});
		server.start();
		String old = System.getProperty("webservice.url");
		System.setProperty("webservice.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
			Screens.await(a::isFinishing);
			started(a);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertNull(shadowOf(a).getNextStartedActivity());
			// the reply comes only after the countdown has opened MainActivity
			hold[0] = new CountDownLatch(1);
			answered.set(false);
			GuideActivity late = Robolectric.buildActivity(GuideActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			started(late);
			hold[0].countDown();
			long end = System.currentTimeMillis() + 10000;
			while ((!answered.get() || shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(late).getNextStartedActivity());
		} finally {
			System.setProperty("webservice.url", old);
			server.stop(0);
		}
	}

	@Test
	public void adsStayAfterPauseAndResume() {
		ActivityController<GuideActivity> c = Robolectric.buildActivity(GuideActivity.class).setup();
		Screens.await(() -> count("ad1", "草本美容指南") == 1);
		c.pause().resume();
		Screens.await(() -> count("ad1", "草本美容指南") == 2);
		assertEquals(2, flipper(c.get()).getChildCount());
	}

	@Test
	public void tappedAdGoesWithMain() {
		GuideActivity a = loaded();
		ViewFlipper f = flipper(a);
		f.getCurrentView().performClick();
		assertEquals("http://www.herb-beauty.example/guide.html", started(a).getStringExtra("url"));
		View v = f.getCurrentView();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 50, 0));
		assertEquals(1, f.getDisplayedChild());
		f.getCurrentView().performClick();
		MainActivity main = Screens.next(a, MainActivity.class);
		Activity page = Screens.next(main, MainPageActivity.class);
		assertEquals("lb-meibai", page.getIntent().getStringExtra("bundleLabelId"));
		assertEquals("美白祛斑", ((TextView) page.findViewById(R.id.mainTitle)).getText().toString());
	}

	@Test
	public void eachShownAdIsCountedOnce() {
		loaded();
		Screens.await(() -> count("ad2", "美白祛斑专题") > 0);
		assertEquals(1, count("ad1", "草本美容指南"));
		assertEquals(1, count("ad2", "美白祛斑专题"));
	}

	private static long count(String id, String name) {
		return ShadowLog.getLogsForTag("MobclickAgent").stream().filter(l -> l.msg.startsWith("onEvent ad_view")
				&& l.msg.contains("广告Id=" + id) && l.msg.contains("广告名称=" + name)).count();
	}
}
