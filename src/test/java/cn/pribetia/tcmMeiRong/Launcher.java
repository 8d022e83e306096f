/*
 * Runs the app's start-up from end to end as a single Robolectric test, and prints what each
 * screen shows instead of asserting on it. It starts the stub server and builds GuideActivity. It
 * then advances the main looper in 200 ms steps until GuideActivity has started another activity.
 * From that intent it builds MainActivity, waits for the category list adapter, and writes the
 * visible texts and the category names to standard output.
 */
package cn.pribetia.tcmMeiRong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.pribetia.tcmMeiRong.activity.GuideActivity;
import cn.pribetia.tcmMeiRong.activity.MainActivity;

// 启动器：在Robolectric中充当手机的角色，启动桩服务器，打开GuideActivity，随后打开它启动的MainActivity，并打印每个界面显示的文字
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		Screens.startServer();
		Activity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
		Intent next = null;
		// The loop runs at most 100 steps of 200 ms, which is up to 20 s of looper time. It stops
		// as soon as GuideActivity has started an intent.
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// On the sixth step, after 1.2 s of looper time, the guide screen's texts are printed
			// once.
			if (i == 5) {
				print(activity);
			}
			next = shadowOf(activity).getNextStartedActivity();
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView labels = (ListView) main.findViewById(R.id.lv_parentLabel);
		Screens.await(() -> labels.getAdapter() != null);
		print(main);
		// Each adapter item is a map, and only its labelName entry is printed.
		for (int i = 0; i < labels.getAdapter().getCount(); i++) {
			System.out.println("  分类: " + ((java.util.Map<?, ?>) labels.getAdapter().getItem(i)).get("labelName"));
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first. A shown TextView with non-empty text is printed and not
	 * descended into. A ListView is never descended into, so list rows appear only through the
	 * adapter loop in start.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
