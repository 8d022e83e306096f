/*
 * Tests the article screen and the favourites list against a real SQLite file. Before each test
 * the knowledge table is created in knowledge.db, and the handle is closed afterwards. Favourites
 * saved by ViewActivity are read back with plain SQL, and rows inserted here drive MyFavActivity.
 * The fav button becoming enabled is used as the sign that the article has loaded.
 */
package cn.pribetia.tcmMeiRong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.Screens;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {
	/**
	 * Handle on the same database file the activities open. It is created for each test.
	 */
	private SQLiteDatabase db;

	@BeforeClass
	public static void server() {
		Screens.startServer();
	}

	@Before
	public void table() {
		db = RuntimeEnvironment.getApplication().openOrCreateDatabase("knowledge.db", 0, null);
		// The schema holds the columns these tests read and write: knowId, title and addTime.
		db.execSQL("CREATE TABLE knowledge (_id INTEGER PRIMARY KEY AUTOINCREMENT, knowId varchar(75), title nvarchar(75), addTime timestamp )");
	}

	@After
	public void close() {
		db.close();
	}

	private static ViewActivity open(String knowId, String messagetype) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class)
				.putExtra("knowId", knowId).putExtra("messagetype", messagetype);
		return Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
	}

	private static String text(ViewActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsArticleAndSavesItOnce() {
		ViewActivity a = open("k07", "app");
		// An enabled favButton means the article has been fetched and shown.
		Screens.await(() -> a.findViewById(R.id.favButton).isEnabled());
		assertEquals("雀斑的中医调理", text(a, R.id.title));
		assertEquals("2015-03-07 08:00:00", text(a, R.id.createTime));
		assertEquals("雀斑多因肾水不足，宜滋阴补肾。", text(a, R.id.content));
		a.findViewById(R.id.favButton).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The second press finds the existing row and inserts nothing, so the table keeps one row.
		a.findViewById(R.id.favButton).performClick();
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
		Cursor c = db.rawQuery("SELECT knowId, title FROM knowledge", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("k07", c.getString(0));
		assertEquals("雀斑的中医调理", c.getString(1));
		c.close();
		// With messagetype app, back only finishes the screen.
		a.findViewById(R.id.backButton).performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void backFromOutsideTheAppReopensMainActivity() {
		// A null messagetype, as when the screen is opened from outside the app, makes back start
		// MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
		ViewActivity a = open("k01", null);
		Screens.await(() -> a.findViewById(R.id.favButton).isEnabled());
		a.onBackPressed();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		assertTrue(a.isFinishing());
	}

	@Test
	public void networkErrorShowsFailureToast() throws Exception {
		// Binding to port 0 and then closing the socket leaves a local port with nothing
		// listening, so the connection is refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		String url = System.getProperty("webservice.url");
		System.setProperty("webservice.url", "http://127.0.0.1:" + socket.getLocalPort() + "/webservice/");
		try {
			ViewActivity a = open("k01", "app");
			Screens.await(() -> "拉取失败，请检查网络或重试！".equals(ShadowToast.getTextOfLatestToast()));
			// The fav button stays disabled after a failed load.
			assertFalse(a.findViewById(R.id.favButton).isEnabled());
		} finally {
			System.setProperty("webservice.url", url);
		}
	}

	@Test
	public void favouritesNewestFirstAndOpenArticle() {
		// k01 and k03 share the same addTime. The expected order k02 k03 k01 puts the newest first
		// and breaks the tie in favour of the later-inserted k03.
		db.execSQL("INSERT INTO knowledge (knowId, title, addTime) VALUES ('k01', '白芷淡斑方', '2015-05-01 10:00:00'),"
				+ " ('k02', '珍珠粉祛斑法', '2015-05-02 10:00:00'), ('k03', '当归调气血淡斑', '2015-05-01 10:00:00')");
		ActivityController<MyFavActivity> controller = Robolectric.buildActivity(MyFavActivity.class).setup();
		MyFavActivity a = controller.get();
		ListView list = a.findViewById(R.id.favList);
		assertEquals("k02 k03 k01", ids(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("珍珠粉祛斑法", ((TextView) row.findViewById(R.id.favTitle)).getText().toString());
		assertEquals("2015-05-02 10:00:00", ((TextView) row.findViewById(R.id.favTime)).getText().toString());
		// Position 1 is k03 because this list has no header row. Favourites open with messagetype
		// app.
		list.performItemClick(null, 1, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("k03", next.getStringExtra("knowId"));
		assertEquals("app", next.getStringExtra("messagetype"));
		db.execSQL("INSERT INTO knowledge (knowId, title, addTime) VALUES ('k04', '白茯苓祛黄褐斑', '2015-05-03 10:00:00')");
		// Pausing and resuming reloads the list, so the newly inserted k04 appears at the top.
		controller.pause().resume();
		assertEquals("k04 k02 k03 k01", ids(list));
	}

	/**
	 * Joins the knowId of each item with single spaces, so the whole order can be compared as one
	 * string.
	 */
	private static String ids(ListView list) {
		String ids = "";
		for (int i = 0; i < list.getCount(); i++) {
			ids += (ids.isEmpty() ? "" : " ") + ((Map<?, ?>) list.getItemAtPosition(i)).get("knowId");
		}
		return ids;
	}
}
