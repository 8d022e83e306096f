/*
 * Shows a paged list of knowledge entries for one label, taken from the launch extras and fetched
 * through the "getKnowledgesByLabel" remote call on worker threads. The first load goes
 * threadstart → getKnowledge, stores the raw JSON in knowledgeJsonStr and signals
 * webserviceKnowledgeHandler on the main thread, which parses it and installs a new Dingadapter.
 * Pull-down and load-more instead run Refreshload and signal mHandler, which passes the same
 * shared string to the adapter's bindlist. knowledgeJsonStr and pagerNumber are the state these
 * paths share, and the value "error" marks a failed fetch in every handler. Tapping a row opens
 * ViewActivity, the search bar opens SearchKnowListActivity, and leaving depends on "messagetype".
 */
package cn.pribetia.tcmMeiRong.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.adapter.Dingadapter;
import cn.pribetia.tcmMeiRong.util.CustomUtil;
import cn.pribetia.tcmMeiRong.view.XListView;
import cn.pribetia.tcmMeiRong.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowListActivity extends BaseKnowListActivity implements View.OnClickListener, XListView.IXListViewListener {

	private TextView title;
	private Button searchBtnB;
	private Dingadapter adapter;
	private TextView tvSearchBtn;
	private Toast toast;
	private ImageButton backButton;
	private RelativeLayout searchBtn;
	private Thread loadThread;
	private Thread refreshThread;
	private Bundle bundle;
	private String labelId;
	private String labelName;
	/**
	 * Written by worker threads and read by the handlers; "" means nothing fetched yet and "error"
	 * a failed fetch, and getKnowledge only calls the service while it holds one of those two
	 * values.
	 */
	String knowledgeJsonStr = "";
	private Thread pageThread;
	private ProgressDialog progressDialog;
	private XListView listView;
	/**
	 * Replaced by the "count" field of the first page's JSON.
	 */
	private int count = 15;
	private int totalPage = 0;
	/**
	 * Last page number asked for by Refreshload; it starts at 1 because the first load always
	 * fetches page 1.
	 */
	private int pagerNumber = 1;
	private EditText etSearch;
	private TextView cancleBtn;
	/**
	 * "app" means the screen was opened from inside the app; any other value, null included, makes
	 * back navigation go to MainActivity.
	 */
	private String messagetype;
	Handler webserviceKnowledgeHandler;
	Map<Integer, String> map = new HashMap<>();
	private Handler mHandler;
	/**
	 * Built when the activity is constructed on the main thread, so handleMessage runs there; if a
	 * message arrives before the first load has set adapter, the resulting exception is caught and
	 * printed.
	 */
	private Handler adapterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog's window from outliving the activity when it is
		// destroyed while loading.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_know_listview);
		// The spacer view is sized to the status bar height so the layout starts below the bar
		// that initSystemBar colours.
		View v = findViewById(R.id.top_space);
		ViewGroup.LayoutParams lp1 = v.getLayoutParams();
		lp1.height = CustomUtil.getStatusBarHeight(this);
		v.setLayoutParams(lp1);
		CustomUtil.initSystemBar(this, R.color.status_color);
		// The launch extras are expected to carry messagetype, labelId and labelName.
		bundle = getIntent().getExtras();
		messagetype = bundle.getString("messagetype");
		labelId = bundle.getString("labelId");
		labelName = bundle.getString("labelName");
		title = (TextView) findViewById(R.id.mainTitle);
		title.setText(labelName);
		backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		searchBtn = (RelativeLayout) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		cancleBtn = (TextView) findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);
		tvSearchBtn = (TextView) findViewById(R.id.tvSearchBtn);
		tvSearchBtn.setOnClickListener(this);
		etSearch = (EditText) findViewById(R.id.etSearch);
		searchBtnB = (Button) findViewById(R.id.searchBtnB);
		searchBtnB.setOnClickListener(this);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int keyCode, KeyEvent arg2) {
				boolean flag = false;
				// Only the search action is handled and returns true; other editor actions return
				// false and keep their default handling.
				if (keyCode == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputMethodManager.isActive()) {
						inputMethodManager.hideSoftInputFromWindow( v.getApplicationWindowToken(), 0);
					}
					// Slides the view in from one of its own heights above its place (y from -1.0
					// to 0) over 500 ms.
					TranslateAnimation mShowTitleAction = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					mShowTitleAction.setDuration(500);
					findViewById(R.id.searchLayout).setVisibility(View.GONE);
					View titleView = findViewById(R.id.titleLayout);
					titleView.startAnimation(mShowTitleAction);
					titleView.setVisibility(View.VISIBLE);
					viewSearchKnowListactivity(etSearch.getText().toString());
					flag = true;
				}
				return flag;
			}
		});
		listView = (XListView) findViewById(R.id.activity_main_listView1);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter is flagged busy only while the list flings; when scrolling stops the
				// flag clears and reloadadapter asks for a redraw.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					adapter.setFlagBusy(false);
					reloadadapter();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					adapter.setFlagBusy(false);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					adapter.setFlagBusy(true);
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		webserviceKnowledgeHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// On "error" or a parse failure the list stays empty, but an adapter is still
				// installed so that later scroll and load-more calls have one. If parsing stops
				// part-way, the items read before the failure are kept, and the failure counts as
				// "error".
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				try {
					// An empty string here is not skipped, so new JSONObject("") throws and the
					// catch turns it into "error".
					if (!"error".equals(knowledgeJsonStr)) {
						JSONObject labels = new JSONObject(knowledgeJsonStr);
						count = labels.getInt("count");
						JSONArray data = labels.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject knowledgeJson = data.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("knowId", knowledgeJson.getString("knowId"));
							map.put("title", knowledgeJson.getString("title"));
							map.put("createTime",
									knowledgeJson.getString("createTime"));
							list.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					knowledgeJsonStr = "error";
				}
				adapter = new Dingadapter(KnowListActivity.this, list,
						R.layout.activity_know_listview_items, new String[] {},
						new int[] {});
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Rows are the HashMaps built above; getItemAtPosition takes the position
						// as the list reports it, header included, so no offset is needed.
						HashMap<String, String> map = (HashMap<String, String>) listView
								.getItemAtPosition(arg2);
						String knowId = map.get("knowId");
						viewactivity(knowId);
					}
				});
				adapter.notifyDataSetChanged();
				// This handler serves both the first load and refresh, and each of them shows the
				// dialog before starting its thread.
				progressDialog.dismiss();
				// The toast is shown for "error", which a parse failure above has become too.
				if ("error".equals(knowledgeJsonStr)) {
					toast = Toast.makeText(KnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// mHandler runs on the main thread after Refreshload has finished, so the adapter
				// is changed only there; bindlist also receives "error" when the fetch failed.
				adapter.bindlist(knowledgeJsonStr);
				adapter.notifyDataSetChanged();
				// Stops both the pull-down and load-more indicators, since either gesture may have
				// started this round.
				onLoad();
				if ("error".equals(knowledgeJsonStr)) {
					toast = Toast.makeText(KnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};
		// Loading starts once the list view and the handlers above are assigned, since the worker
		// thread sends to webserviceKnowledgeHandler.
		threadstart();
	}

	public void viewSearchKnowListactivity(String keywords) {
		Intent intent = new Intent();
		intent.setClass(KnowListActivity.this, SearchKnowListActivity.class);
		Bundle extras = new Bundle();
		extras.putString("labelId", labelId);
		extras.putString("keywords", keywords);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * The stored result and pagerNumber are reset here, so the new label is requested and the next
	 * load-more fetches its page 2.
	 */
	protected void refresh(String id) {
		labelId = id;
		knowledgeJsonStr = "";
		pagerNumber = 1;
		progressDialog.show();
		refreshThread = new Thread(new Runnable() {
			public void run() {
				getKnowledge(labelId, 1);
			}
		});
		refreshThread.start();
	}

	protected void getKnowledge(String lId, int num) {
		// Both values are sent as strings; for labelId "7" and page 1 the body is
		// {"labelId":"7","pageNumber":"1"}.
		String labelJson = "{\"labelId\":\"" + lId + "\",\"pageNumber\":\"" + num + "\"}";
		// Up to three attempts while there is no usable result yet
		int index = 3;
		while (index > 0) {
			index--;
			// If the first call returns "error" a second is made, and if that returns JSON the
			// third pass breaks. A result already stored by an earlier fetch skips the call
			// entirely.
			if ("".equals(knowledgeJsonStr) || "error".equals(knowledgeJsonStr)) {
				knowledgeJsonStr = Webservice.getRemoteInfo("getKnowledgesByLabel", labelJson);

			} else {
				break;
			}
		}
		// Sent even after three failed attempts, so the dialog is always dismissed and the failure
		// toast is shown.
		webserviceKnowledgeHandler.sendEmptyMessage(0);
	}

	private void threadstart() {
		// The dialog is created only here, so threadstart has to run before refresh or
		// webserviceKnowledgeHandler use it.
		progressDialog = new ProgressDialog(KnowListActivity.this);
		progressDialog.setMessage("加载中，请稍后...");// 设置ProgressDialog的内容
		progressDialog.show();
		loadThread = new Thread(new Runnable() {
			public void run() {
				getKnowledge(labelId, 1);
			}
		});
		loadThread.start();
	}

	@Override
	public void onRefresh() {
		// Pull-down reloads: the list is emptied and Refreshload fetches page 1.
		pagerNumber = 0;
		// The rows are cleared at once on the main thread, before the new page 1 arrives.
		adapter.clearList();
		adapter.notifyDataSetChanged();
		pageThread = new Thread(new Runnable() {
			public void run() {
				Refreshload();
				mHandler.sendEmptyMessage(0);
			}
		});
		pageThread.start();
	}

	@Override
	public void onLoadMore() {
		// pagerNumber is left as is, so Refreshload raises it and asks for the page after the last
		// one fetched; there is no check against a last page.
		pageThread = new Thread(new Runnable() {
			public void run() {
				Refreshload();
				mHandler.sendEmptyMessage(0);
			}
		});
		pageThread.start();
	}

	public void onLoad() {
		Date now = new Date();
		// The refresh label uses the device's default date-time format.
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(dateFormat.format(now));
	}

	public void Refreshload() {
		// The first load fetches page 1, so the first load-more fetches page 2 and the third
		// fetches page 4. There is a single attempt with no retry; a failed page is not counted,
		// so the next call asks for it again. The result overwrites knowledgeJsonStr, which
		// getKnowledge also reads.
		pagerNumber = pagerNumber + 1;
		String labelJson = "{\"labelId\":\"" + labelId + "\",\"pageNumber\":\"" + pagerNumber + "\"}";
		knowledgeJsonStr = Webservice.getRemoteInfo("getKnowledgesByLabel", labelJson);
		if ("error".equals(knowledgeJsonStr)) {
			pagerNumber = pagerNumber - 1;
		}
	}

	/**
	 * The worker thread only posts a message, so notifyDataSetChanged runs on the main thread
	 * through adapterHandler.
	 */
	public void reloadadapter() {
		// The thread only posts an empty message; loadThread is reused for it, since the
		// first-load thread has already been started.
		loadThread = new Thread(new Runnable() {
			public void run() {
				adapterHandler.sendEmptyMessage(0);
			}
		});
		loadThread.start();
	}

	@Override
	public void viewactivity(String id) {
		Intent intent = new Intent();
		intent.setClass(KnowListActivity.this, ViewActivity.class);
		Bundle extras = new Bundle();
		extras.putString("messagetype", "app");
		extras.putString("knowId", id);
		intent.putExtras(extras);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			// Handled the same way as onBackPressed.
			if ("app".equals(messagetype)) {
				Log.e("test", "app");
				finish();
			} else {
				Log.e("test", "tuisong");
				Intent intent = new Intent();
				intent.setClass(KnowListActivity.this, MainActivity.class);
				// With CLEAR_TOP an existing MainActivity in the task is brought forward and the
				// activities above it are closed.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			break;
		case R.id.searchBtn:
			// Both search buttons swap the title bar for the search bar with the same slide-in
			// from above.
			TranslateAnimation mShowAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mShowAction.setDuration(500);
			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			View searchView = findViewById(R.id.searchLayout);
			searchView.startAnimation(mShowAction);
			searchView.setVisibility(View.VISIBLE);
			break;
		case R.id.searchBtnB:
			TranslateAnimation mShowActionB = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mShowActionB.setDuration(500);
			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			View searchViewB = findViewById(R.id.searchLayout);
			searchViewB.startAnimation(mShowActionB);
			searchViewB.setVisibility(View.VISIBLE);
			break;
		case R.id.tvSearchBtn:
			// The search opens with whatever text is in the field, which may be empty.
			viewSearchKnowListactivity(etSearch.getText().toString());
			break;
		case R.id.cancleBtn:
			TranslateAnimation mShowTitleAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mShowTitleAction.setDuration(500);
			findViewById(R.id.searchLayout).setVisibility(View.GONE);
			View titleView = findViewById(R.id.titleLayout);
			titleView.startAnimation(mShowTitleAction);
			titleView.setVisibility(View.VISIBLE);
			// peekDecorView returns null if the window has no decor view yet, so the keyboard is
			// hidden only when there is a window token to pass.
			View view = getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The Umeng analytics session is tracked by pairing this call with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// messagetype decides whether back simply closes this screen or returns to MainActivity
		// with the screens above it cleared.
		if ("app".equals(messagetype)) {
			finish();
		} else {
			Intent intent = new Intent();
			intent.setClass(KnowListActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
}
