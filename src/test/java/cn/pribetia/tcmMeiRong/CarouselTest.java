package cn.pribetia.tcmMeiRong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ViewFlipper;

import cn.pribetia.tcmMeiRong.activity.MainActivity;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {

	@BeforeClass
	public static void server() {
		Screens.startServer();
	}

	@Test
	public void mainCarouselTurnsAndOpensTappedAd() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewFlipper f = GuideActivityTest.flipper(a);
		Screens.await(() -> f.getChildCount() == 2);
		assertEquals(0, f.getDisplayedChild());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, f.getDisplayedChild());
		f.getCurrentView().performClick();
		Intent i = GuideActivityTest.started(a);
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());
		assertTrue(i.getStringExtra("appJson").contains("com.example.herbshop"));
	}
}
