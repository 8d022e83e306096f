/*
 * Shared helpers for the Robolectric tests. They start the stub server, poll the paused main
 * looper until a condition set by background work holds, and follow the next started intent to
 * build the screen it targets.
 */
package cn.pribetia.tcmMeiRong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stub.StubServer;

// 测试辅助：启动桩服务器，等待后台线程的结果到达主线程，按启动的Intent打开下一个界面
public class Screens {

	public static void startServer() {
		StubServer.start();
	}

	/** 反复执行主线程消息，直到条件成立（最多10秒） */
	public static void await(BooleanSupplier condition) {
		// The deadline uses wall-clock time because the awaited work runs on real threads, outside
		// the looper's simulated clock.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Queued main-thread messages are drained first, so results posted from background
			// threads are applied before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The test fails with "timed out" once 10 s pass without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The short sleep gives background threads time to post their results between
				// polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** from启动的下一个Intent必须指向cls，由它建立并显示该界面 */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
