package cn.pribetia.tcmMeiRong.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFoundActivity extends Activity implements OnClickListener {

	private ListView foundList;
	private String foundStr = "";

	private Handler foundHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			try {
				JSONArray data = new JSONObject(foundStr).getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject found = data.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("title", found.getString("title"));
					map.put("link", found.getString("link"));
					list.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			foundList.setAdapter(new SimpleAdapter(MyFoundActivity.this, list, android.R.layout.simple_list_item_1,
					new String[] { "title" }, new int[] { android.R.id.text1 }));
			if ("error".equals(foundStr)) {
				Toast.makeText(MyFoundActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_found);
		findViewById(R.id.backButton).setOnClickListener(this);
		foundList = (ListView) findViewById(R.id.foundList);
		foundList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) foundList.getItemAtPosition(position);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(map.get("link"))));
			}
		});
		new Thread(new Runnable() {
			public void run() {
				String json = "{\"groupId\":\"10447\",\"type\":\"found\",\"app\":\"tcm-meirong\",\"terminalCategory\":\"android\"}";
				for (int i = 0; i < 3 && ("".equals(foundStr) || "error".equals(foundStr)); i++) {
					foundStr = Webservice.getRemoteInfo("getAppAdverTisement", json);
				}
				foundHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
