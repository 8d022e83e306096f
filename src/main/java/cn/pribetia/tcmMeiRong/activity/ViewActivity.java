package cn.pribetia.tcmMeiRong.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewActivity extends Activity implements OnClickListener {

	private String knowId, messagetype, title;
	private String knowStr = "";
	private Button favButton;

	private Handler knowHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject know = new JSONObject(knowStr);
				title = know.getString("title");
				((TextView) findViewById(R.id.title)).setText(title);
				((TextView) findViewById(R.id.createTime)).setText(know.getString("createTime"));
				((TextView) findViewById(R.id.content)).setText(know.getString("content"));
				favButton.setEnabled(true);
			} catch (JSONException e) {
				Toast.makeText(ViewActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view);
		Bundle bundle = getIntent().getExtras();
		knowId = bundle.getString("knowId");
		messagetype = bundle.getString("messagetype");
		findViewById(R.id.backButton).setOnClickListener(this);
		favButton = (Button) findViewById(R.id.favButton);
		favButton.setOnClickListener(this);
		new Thread(new Runnable() {
			public void run() {
				String json = "{\"knowId\":" + JSONObject.quote(knowId) + "}";
				for (int i = 0; i < 3 && ("".equals(knowStr) || "error".equals(knowStr)); i++) {
					knowStr = Webservice.getRemoteInfo("getKnowledgeById", json);
				}
				knowHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;
		case R.id.favButton:
			SQLiteDatabase db = openOrCreateDatabase("knowledge.db", MODE_PRIVATE, null);
			Cursor cursor = db.rawQuery("SELECT _id FROM knowledge WHERE knowId=?", new String[] { knowId });
			if (cursor.getCount() > 0) {
				Toast.makeText(this, "已收藏", Toast.LENGTH_SHORT).show();
			} else {
				db.execSQL("INSERT INTO knowledge (knowId, title, addTime) VALUES (?, ?, ?)", new Object[] { knowId, title,
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) });
				Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
			}
			cursor.close();
			db.close();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (!"app".equals(messagetype)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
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
