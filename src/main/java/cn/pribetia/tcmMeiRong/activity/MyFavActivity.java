package cn.pribetia.tcmMeiRong.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.pribetia.tcmMeiRong.R;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFavActivity extends Activity implements OnClickListener {

	private ListView favList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_fav);
		findViewById(R.id.backButton).setOnClickListener(this);
		favList = (ListView) findViewById(R.id.favList);
		favList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) favList.getItemAtPosition(position);
				Intent intent = new Intent(MyFavActivity.this, ViewActivity.class);
				intent.putExtra("knowId", map.get("knowId"));
				intent.putExtra("messagetype", "app");
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		SQLiteDatabase db = openOrCreateDatabase("knowledge.db", MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("SELECT knowId, title, addTime FROM knowledge ORDER BY addTime DESC, _id DESC", null);
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("knowId", cursor.getString(0));
			map.put("title", cursor.getString(1));
			map.put("addTime", cursor.getString(2));
			list.add(map);
		}
		cursor.close();
		db.close();
		favList.setAdapter(new SimpleAdapter(this, list, R.layout.my_fav_items, new String[] { "title", "addTime" },
				new int[] { R.id.favTitle, R.id.favTime }));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
