/*
 * Shows knowledge-list search results for a label id and keyword string taken from the launching
 * Intent, fetched page by page through Webservice's getKnowlistByLabelIdAndKeywords call. Network
 * calls run on short-lived worker threads. Each thread stores the raw reply in the shared field
 * knowledgeJsonStr and then signals a main-thread Handler: webserviceKnowledgeHandler for the
 * first page of a search, mHandler for pull-to-refresh and load-more. In that field "" means
 * nothing is pending and "error" means the request failed; each handler shows a toast on "error"
 * and resets the field to "". A search typed in the slide-in search bar replaces the keywords and
 * reloads page 1 for the same label.
 */
package cn.pribetia.tcmMeiRong.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class SearchKnowListActivity extends BaseKnowListActivity implements View.OnClickListener,XListView.IXListViewListener{
	private ImageButton backButton;
	private Handler mHandler;
	private Toast toast;
	private XListView listView;
	private Dingadapter adapter = null;
	private Button searchBtn;
	private TextView cancleBtn,tvSearchBtn; 
	private Thread loadThread, refreshThread, pageThread;
	private TextView title;
	private Bundle bundle;
	/**
	 * Both come from the launching Intent. keywords is replaced on every submitted search, and
	 * each request reads the current values.
	 */
	private String labelId, keywords;
	private EditText etSearch;
	private ProgressDialog progressDialog;
	/**
	 * Holds the latest raw reply. getKnowledge only fetches while it is "" or "error", so the
	 * handlers must reset it to "" or the next search would reuse the old reply.
	 */
	String knowledgeJsonStr = "";
	private int count = 15; 
	private int totalPage = 0;
	/**
	 * Last page asked for successfully; Refreshload increments it before a request and undoes that
	 * on "error".
	 */
	private int pagerNumber = 1;
	Map<Integer,String> map = new HashMap<Integer, String>();
	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog's window does not outlive the activity when it is closed
		// during a load.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_know_listview);
		// top_space is given the status bar height so the rest of the layout starts below the
		// status bar.
		View v = findViewById(R.id.top_space);
        ViewGroup.LayoutParams lp1 = v.getLayoutParams();
        lp1.height = CustomUtil.getStatusBarHeight(this);
        v.setLayoutParams(lp1);
        CustomUtil.initSystemBar(this, R.color.status_color);
        // 获取传过来的标签ID
  		bundle = getIntent().getExtras();
  		labelId = bundle.getString("labelId");
  		keywords = bundle.getString("keywords");
  		title = (TextView) findViewById(R.id.title);
  		title.setText("\""+keywords+"\"的搜索结果");
  		searchBtn = (Button) findViewById(R.id.searchBtn);
  		searchBtn.setOnClickListener(this);
  		cancleBtn = (TextView) findViewById(R.id.cancleBtn);
  		cancleBtn.setOnClickListener(this);
  		tvSearchBtn = (TextView) findViewById(R.id.tvSearchBtn);
  		tvSearchBtn.setOnClickListener(this);
  		backButton = (ImageButton) findViewById(R.id.backButton);
  		backButton.setOnClickListener(this);
  		etSearch = (EditText) findViewById(R.id.etSearch);
  		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				// Only the IME search action is consumed (returns true). The steps match the
				// tvSearchBtn branch of onClick: hide the keyboard, take the new keywords, slide
				// the title bar back in and reload page 1.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm.isActive()){
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					keywords = etSearch.getText().toString();
					title.setText("\""+keywords+"\"的搜索结果");
					// Slides the view from one of its own heights above (-1.0) down to its place
					// (0) over 500 ms.
					TranslateAnimation mShowTitleAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
	                        Animation.RELATIVE_TO_SELF, 0.0f);
					mShowTitleAction.setDuration(500);
					findViewById(R.id.searchLayout).setVisibility(View.GONE);
					View titleView = findViewById(R.id.titleLayout);
					titleView.startAnimation(mShowTitleAction); 
					titleView.setVisibility(View.VISIBLE);
					refresh(labelId);
					flag = true;
				}
				return flag;
			}
		});
		// Starts the first page load and creates the progress dialog that refresh later reuses.
		threadstart();
		listView = (XListView) findViewById(R.id.activity_main_listView1);
		// Enables the load-more footer. This activity is the listener for both pull gestures,
		// through onRefresh and onLoadMore.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					// Idle and touch scrolling clear the busy flag, and only flinging sets it. On
					// idle the list is also redrawn through adapterHandler.
					case SCROLL_STATE_IDLE:
						adapter.setFlagBusy(false);
						reloadadapter();
						break;
					case SCROLL_STATE_TOUCH_SCROLL:
						adapter.setFlagBusy(false);
						break;
					case SCROLL_STATE_FLING:
						adapter.setFlagBusy(true);
						break;
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
	    });
		// Handles first-page replies. On the first call the reply is parsed here into maps with
		// knowId, title and createTime, and a new adapter is built. Later calls, from a new
		// search, clear the adapter and hand it the raw string through bindlist.
		webserviceKnowledgeHandler = new Handler(){
			public void handleMessage(Message msg) {   
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();  
				if(adapter == null){
					try {
						// An "error" reply is skipped, leaving an empty adapter. A reply that
						// fails to parse is marked "error" so the toast below reports it.
						if(!"error".equals(knowledgeJsonStr)){
							JSONObject labels = new JSONObject(knowledgeJsonStr);
							count = labels.getInt("count");
							JSONArray data = labels.getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								JSONObject knowledgeJson = data.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("knowId", knowledgeJson.getString("knowId"));
								map.put("title", knowledgeJson.getString("title"));
								map.put("createTime", knowledgeJson.getString("createTime"));
								list.add(map);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						knowledgeJsonStr = "error";
					}
					adapter = new Dingadapter(SearchKnowListActivity.this, list, R.layout.activity_know_listview_items, new String[]{}, new int[]{}); 
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
							@SuppressWarnings("unchecked")
							String knowId = (String)((HashMap<String, Object>)listView.getItemAtPosition(position)).get("knowId");
							viewactivity(knowId);
						}
					});
				}else{
					adapter.clearList();
					adapter.bindlist(knowledgeJsonStr);
					adapter.notifyDataSetChanged();
				}
				// Dismisses the dialog shown by threadstart or refresh, whether or not the fetch
				// succeeded.
				progressDialog.dismiss();
				if("error".equals(knowledgeJsonStr)){
					toast = Toast.makeText(SearchKnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
				knowledgeJsonStr = "";
			}
		};
		// Handles refresh and load-more replies. The page is appended through bindlist without
		// clearing, because onRefresh has already cleared the list. onLoad then stops both list
		// indicators.
		mHandler = new Handler(){
			public void handleMessage(Message msg) {  
				adapter.bindlist(knowledgeJsonStr);
				adapter.notifyDataSetChanged();
				onLoad();
				if("error".equals(knowledgeJsonStr)){
					toast = Toast.makeText(SearchKnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
				knowledgeJsonStr = "";
			}
		};
	}
	/**
	 * Runs on the main thread. It shows the dialog and fetches page 1 for the current keywords on
	 * a new thread, whose reply goes to webserviceKnowledgeHandler to clear and refill the
	 * adapter.
	 */
	protected void refresh(final String id) {
		labelId = id;
		// A new search pages from its own start.
		pagerNumber = 1;
		progressDialog.show();
		refreshThread = new Thread(new Runnable() {
			public void run() {
				getKnowledge(labelId, 1, keywords);
			}
		});
		refreshThread.start();
	}
	Handler webserviceKnowledgeHandler;
	protected void getKnowledge(String lId, int num, String keywords) {
		// Builds the request body by hand. Only keywords is escaped, with JSONObject.quote (a null
		// becomes "null"), and the page number is sent as a string. For lId "7", num 1 and
		// keywords ab this gives {"labelId":"7","pageNumber":"1","keywords":"ab"}.
		String labelJson = "{\"labelId\":\""+lId+"\",\"pageNumber\":\""+num+"\",\"keywords\":"+JSONObject.quote(String.valueOf(keywords))+"}";
		// retry up to three times while the result is empty or an error
		int i = 3;
		while(i>0){
			// Example: if the first reply is "error" and the second is JSON, two calls are made
			// and the third pass breaks at once. After three errors the handler receives "error".
			if("".equals(knowledgeJsonStr)||"error".equals(knowledgeJsonStr)){
				knowledgeJsonStr = Webservice.getRemoteInfo("getKnowlistByLabelIdAndKeywords", labelJson);
			}else{
				break;
			}
			i--;
		}
		// Sent in every case, even after three failures, so the dialog is dismissed and the error
		// toast shown.
		webserviceKnowledgeHandler.sendEmptyMessage(0);
	}
	private void threadstart(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中，请稍后...");
		progressDialog.show();
		loadThread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getKnowledge(labelId, 1, keywords);
			}
		});
		loadThread.start();
	}
	public void onRefresh() {
		// Pull-down reloads: the list is emptied and Refreshload fetches page 1.
		pagerNumber = 0;
		// adapter is created by the first-page handler, so this path needs that first load to have
		// finished.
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
	/**
	 * Each call asks for pagerNumber + 1, and mHandler appends whatever that reply holds.
	 */
	public void onLoadMore() {
		pageThread = new Thread(new Runnable() {  
			public void run() {
				Refreshload();
				mHandler.sendEmptyMessage(0);
			}
		});
		pageThread.start();
	}
	/**
	 * Called from mHandler on the main thread. It stops whichever indicator is active and stamps
	 * the refresh time in the default locale's date-time format.
	 */
	public void onLoad() {
		Date now = new Date();
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(dateFormat.format(now));  
	}
	/**
	 * Built as a field initializer, so it belongs to the main thread that constructs the activity.
	 * Exceptions from the redraw are printed and swallowed.
	 */
	private Handler adapterHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public void Refreshload() {
		// The page is incremented before the request. Page 1 comes from the initial load, so the
		// first load-more fetches page 2; pull-to-refresh resets the count first and fetches page
		// 1. A failed page is not counted, so the next call asks for it again.
		pagerNumber++;
		String labelJson = "{\"labelId\":\""+labelId+"\",\"pageNumber\":\""+pagerNumber+"\",\"keywords\":"+JSONObject.quote(String.valueOf(keywords))+"}";
		// Runs on a worker thread and writes knowledgeJsonStr directly, making one attempt where
		// getKnowledge makes up to three.
		knowledgeJsonStr = Webservice.getRemoteInfo("getKnowlistByLabelIdAndKeywords", labelJson);
		if("error".equals(knowledgeJsonStr)){
			pagerNumber--;
		}
	}
	public void reloadadapter() {
		// The worker thread only posts to adapterHandler. adapterHandler was created on the main
		// thread, so notifyDataSetChanged runs there.
		loadThread = new Thread(new Runnable() {
			public void run() {
				adapterHandler.sendEmptyMessage(0);
			}
		});
		loadThread.start();
	}
	/**
	 * Opens ViewActivity for one item, passing its knowId and messagetype "app".
	 */
	public void viewactivity(String id) {
		Intent intent = new Intent();
		intent.setClass(this,ViewActivity.class);
		Bundle extras = new Bundle();
		extras.putString("knowId", id);
		extras.putString("messagetype", "app");
		intent.putExtras(extras);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		// Handles the title-bar, search-bar and bottom-menu buttons. Each menu target other than
		// the main page starts its activity and then finishes this one.
		switch (v.getId()) {
			case R.id.backButton:
				finish();
				break;
			// Hides the title bar and slides the search bar down into its place.
			case R.id.searchBtn:
				TranslateAnimation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
				mShowAction.setDuration(500);
				findViewById(R.id.titleLayout).setVisibility(View.GONE);
				View searchView = findViewById(R.id.searchLayout);
				searchView.startAnimation(mShowAction); 
				searchView.setVisibility(View.VISIBLE);
				break;
			case R.id.tvSearchBtn:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm.isActive()){
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				keywords = etSearch.getText().toString();
				title.setText("\""+keywords+"\"的搜索结果");
				TranslateAnimation mShowTitleAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
				mShowTitleAction.setDuration(500);
				findViewById(R.id.searchLayout).setVisibility(View.GONE);
				View titleView = findViewById(R.id.titleLayout);
				titleView.startAnimation(mShowTitleAction); 
				titleView.setVisibility(View.VISIBLE);
				refresh(labelId);
				break;
			// Closes the search bar without searching. The keyboard is hidden only if the window
			// already has a decor view.
			case R.id.cancleBtn:
				TranslateAnimation mCancelAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
				mCancelAction.setDuration(500);
				findViewById(R.id.searchLayout).setVisibility(View.GONE);
				View cancelTitleView = findViewById(R.id.titleLayout);
				cancelTitleView.startAnimation(mCancelAction); 
				cancelTitleView.setVisibility(View.VISIBLE);
				View view = getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				break;
			case R.id.menu_main_page:
				finish();
				break;
			case R.id.menu_category:
			{
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			case R.id.menu_faxian:
			{
				Intent intent = new Intent(this, MyFoundActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			case R.id.menu_more:
				Intent intent = new Intent();
				intent.setClass(this,SettingActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
		}
		
	}
	public void onResume() {
	    super.onResume();
	    // Paired with MobclickAgent.onPause below so the analytics library records when this page
	    // is visible.
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
