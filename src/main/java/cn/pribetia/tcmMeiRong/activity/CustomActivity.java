package cn.pribetia.tcmMeiRong.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomActivity extends Activity implements OnClickListener {

	private EditText feedback;
	private String result = "";

	private Handler feedbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String errorCode = "";
			try {
				errorCode = new JSONObject(result).getString("errorCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = "";
			if ("success".equals(errorCode)) {
				Toast.makeText(CustomActivity.this, "感谢您的反馈！", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(CustomActivity.this, "提交失败，请检查网络或重试！", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_custom);
		findViewById(R.id.backButton).setOnClickListener(this);
		findViewById(R.id.submitButton).setOnClickListener(this);
		feedback = (EditText) findViewById(R.id.feedback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.submitButton:
			final String content = feedback.getText().toString().trim();
			if (content.length() == 0) {
				Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
				break;
			}
			new Thread(new Runnable() {
				public void run() {
					String json = "{\"content\":" + JSONObject.quote(content) + "}";
					for (int i = 0; i < 3 && ("".equals(result) || "error".equals(result)); i++) {
						result = Webservice.getRemoteInfo("addFeedback", json);
					}
					feedbackHandler.sendEmptyMessage(0);
				}
			}).start();
			break;
		}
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
