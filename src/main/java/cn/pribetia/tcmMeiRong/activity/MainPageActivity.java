/*
 * Shows the child categories of the label passed in through the intent, lets the user expand one
 * row inline to see its children, and opens a knowledge list or a keyword search from there. Each
 * network call runs on a plain Thread that stores its raw reply in a field and then posts to a
 * main-looper Handler, which parses the JSON and updates views. The reply fields are reset to ""
 * after each handler runs, so the next fetch starts its retry loop again. The subView map is
 * shared between the click listener and the handler and holds the open/closed state of each
 * expanded row.
 */
package cn.pribetia.tcmMeiRong.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.entity.SubLabelItem;
import cn.pribetia.tcmMeiRong.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPageActivity extends Activity implements OnClickListener {

	/**
	 * Raw reply for the top-level labels: filled by getLabel on a worker thread, read by
	 * webserviceLabelHandler, and put back to "" once handled.
	 */
	private String result = "";
	private SimpleAdapter labelAdapter;
	/**
	 * Backs the top-level adapter; each map holds "labelId" and "labelName", and only "labelName"
	 * is bound to a view.
	 */
	private List<Map<String, String>> labelList = new ArrayList<Map<String, String>>();
	private ListView listView;
	private Toast toast;
	private TextView mainTitle;
	private ImageButton backButton;
	private EditText etSearch;
	private LinearLayout searchBtn;
	private TextView cancleBtn;
	private ProgressDialog progressDialog;
	private Thread thredStart, subLabelThread,firstThead;
	private String subLabelId,subLabelName;
	private String subResult = "";
	/**
	 * Keyed by list position, so one entry per top-level row the user has tapped; it outlives
	 * single taps and so keeps each row's open flag between clicks.
	 */
	private Map<Integer, SubLabelItem> subView = new HashMap<Integer, SubLabelItem>();
	/**
	 * Position of the last tapped top-level row, read later by the worker thread and by the
	 * child-list click listener.
	 */
	private Integer subPosition;
	private Handler webserviceLabelHandler;
	private Handler subLabelHandler;
	private Handler addDownCountHandler;
	/**
	 * downCountResult receives the download-count reply on firstThead and is read by
	 * addDownCountHandler.
	 */
	private String bundleLabelId = "", bundleName = "",downCountResult;
	private SharedPreferences preferences;
	private Editor editor;
	private AlertDialog dlg;
	private Button searchBtnB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Push agent start-up call, made before any window setup.
		PushAgent.getInstance(this).onAppStart();

		// 设置全屏无标题显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_page_main);

		// The caller must supply "bundleLabelId" and "bundleName"; the id is the parent label
		// whose children are fetched and the search scope, and the name becomes the title.
		Bundle bundle = this.getIntent().getExtras();

		bundleLabelId = bundle.getString("bundleLabelId");
		bundleName = bundle.getString("bundleName");

		mainTitle = (TextView) findViewById(R.id.mainTitle);

		mainTitle.setText(bundleName);

		
		//搜索按钮启动动画
		searchBtn = (LinearLayout) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		searchBtnB = (Button) findViewById(R.id.searchBtnB);
		searchBtnB.setOnClickListener(this);
		

		cancleBtn = (TextView) findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);

		backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);

		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Hides the keyboard before leaving for the search screen, only if the input
					// method is active.
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
					if(inputMethodManager.isActive()){   
				       inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);   
				    }
					
		
					// Slides the title bar down from one full height above its own position (Y
					// from -1 to 0 of self) while the search bar is hidden.
					TranslateAnimation mShowAction = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1,
							Animation.RELATIVE_TO_SELF, 0.0f);
					mShowAction.setDuration(500);

					findViewById(R.id.searchLayout).setVisibility(View.GONE);
					View view = findViewById(R.id.titleLayout);
					view.startAnimation(mShowAction);
					view.setVisibility(View.VISIBLE);

					// The typed text is passed as is, so an empty query still opens the search
					// screen.
					viewSearchKnowListactivity(etSearch.getText().toString());

					flag = true;
				} else {
					flag = false;
				}
				// True consumes the IME search action; for any other action false lets the default
				// editor handling run.
				return flag;
			}
		});

		listView = (ListView) findViewById(R.id.activity_main_listView);
		progressDialog = new ProgressDialog(MainPageActivity.this);
		progressDialog.setMessage("分类加载中，请稍后...");

		// Private "phone" preferences hold the "firststart" and "initDb" flags that gate one-time
		// work in onCreate.
		preferences = getSharedPreferences("phone", MODE_PRIVATE);
		
		
		
		// Created before addDowncount runs, since the worker thread posts to this handler when it
		// finishes.
		addDownCountHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The flag is cleared only when the reply parses and errorCode is "success"; on
				// "error" or bad JSON "firststart" stays true, so the count is sent again on the
				// next onCreate.
				if (!"error".equals(downCountResult)) {
					try {
						JSONObject json = new JSONObject(downCountResult);
						String errorCode = json.getString("errorCode");
						if ("success".equals(errorCode)) {
							editor = preferences.edit();   //获取编辑器
					        editor.putBoolean("firststart", false);
					        editor.commit();          //提交修改
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};

		// Defaults to true, so a fresh install reports one download.
		if(preferences.getBoolean("firststart", true)){
			addDowncount();
		}
		
		// Also defaults to true, so the local table is built on first run and skipped afterwards
		// once initDb commits false.
		if(preferences.getBoolean("initDb", true)){
			initDb();
		}
		
		// Must exist before refresh() at the end of onCreate starts the worker that posts to it.
		webserviceLabelHandler = new Handler(getMainLooper()) {
			@SuppressLint("ResourceAsColor")
			@Override
			public void handleMessage(Message msg) {
				try {
					if (!"error".equals(result)) {
						JSONObject json = new JSONObject(result);
						// The count comes from the "totla" key and drives the loop; if "data"
						// holds fewer entries, getJSONObject throws, the catch dismisses the
						// dialog, and the list is left cleared.
						int total = json.getInt("totla");
						JSONArray data = json.getJSONArray("data");
						// Clearing both the rows and the per-row state stops a repeated refresh
						// from duplicating rows or keeping open flags for old positions.
						labelList.clear();
						subView.clear();
						for (int i = 0; i < total; i++) {
							Map<String, String> lm = new HashMap<String, String>();
							JSONObject item = data.getJSONObject(i);
							lm.put("labelId", item.getString("labelId"));
							lm.put("labelName", item.getString("labelName"));
							labelList.add(lm);
						}
						labelAdapter = new SimpleAdapter(
								MainPageActivity.this,
								labelList,
								R.layout.activity_main_listview_items,
								new String[] { "labelName" },
								new int[] { R.id.activity_main_listView_items_textView });

						listView.setAdapter(labelAdapter);

						// The listener reads subView and subPosition, which the sub-label handler
						// later uses for the same row.
						listView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View paramView, int paramInt, long arg3) {

								// SimpleAdapter returns the HashMap built above, so the cast
								// matches the maps stored in labelList.
								HashMap<String, String> item = (HashMap<String, String>) listView
										.getItemAtPosition(paramInt);
								String labelId = item.get("labelId");
								String labelName = item.get("labelName");

								// Each row layout carries its own nested ListView for children;
								// its height is set to 0 to hide it and to a measured value to
								// show it.
								ListView localListView = (ListView) paramView
										.findViewById(R.id.activity_sub_label);
								SubLabelItem localSubLabelItem = new SubLabelItem();
								localSubLabelItem.setV(localListView);
								localSubLabelItem.setParentView(paramView);
								// Only the first SubLabelItem seen for a position is kept, so
								// later taps reuse the stored entry and its open flag instead of
								// resetting it.
								if (subView.get(paramInt) == null) {
									subView.put(paramInt, localSubLabelItem);
								}
								subLabelId = labelId;
								subLabelName = labelName;
								// These three fields are written on the main thread just before
								// showSubLabel starts its worker, which reads them.
								subPosition = paramInt;
								showSubLabel();
							}
						});
						labelAdapter.notifyDataSetChanged();
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						toast = Toast.makeText(MainPageActivity.this,
								"分类获取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (JSONException ex) {
					progressDialog.dismiss();
					ex.printStackTrace();
				}
				// Reset so that a later getLabel call enters its retry loop again.
				result = "";
			}
		};

		// Toggles one row: if the tapped row is closed it collapses all rows and expands this one
		// with the fetched children, and if it is open it collapses it.
		subLabelHandler = new Handler(getMainLooper()) {
			@SuppressLint("ResourceAsColor")
			@Override
			public void handleMessage(Message msg) {
				// The row position travels in msg.what, set by showSubLabel from subPosition.
				int position = msg.what;
				try {
					if (!"error".equals(subResult)) {

						ListView localListView = subView.get(position).getV();
						View parentView = subView.get(position)
								.getParentView();
						// Before one row is expanded, every known row is collapsed: arrow reset,
						// child list emptied, height set to 0, marked closed. At most one row is open
						// at a time.
						if (!subView.get(position).isOpen()) {
							Set<Integer> key = subView.keySet();
							Iterator<Integer> it = key.iterator();
							while (it.hasNext()) {
								Integer s = it.next();

								SubLabelItem si = subView.get(s);
								Button b= (Button) si.getParentView().findViewById(R.id.sub_moreButton);
								b.setBackgroundResource(R.drawable.downjiantou);
								
								if (si.getSubLabelList() != null) {
									si.getSubLabelList().clear();
								}
								
								if (si.getSubAdapter() != null) {
									si.getSubAdapter().notifyDataSetChanged();
								}
								LayoutParams localLayoutParams2 = si.getV()
										.getLayoutParams();
								localLayoutParams2.height = 0;
								si.getV().setLayoutParams(localLayoutParams2);
								si.setOpen(false);
							}

							// Parsing happens after the collapse loop, so a bad reply still leaves
							// all rows closed.
							JSONObject json = new JSONObject(subResult);
							int total = json.getInt("totla");
							// Zero children means the label is a leaf, so the else branch opens
							// its knowledge list directly instead of expanding.
							if (total > 0) {
								JSONArray data = json.getJSONArray("data");
								List<Map<String, String>> localArrayList = new ArrayList<Map<String, String>>();
								for (int i = 0; i < total; i++) {
									Map<String, String> lm = new HashMap<String, String>();
									JSONObject item = data.getJSONObject(i);
									lm.put("labelId", item.getString("labelId"));
									lm.put("labelName",
											item.getString("labelName"));
									localArrayList.add(lm);
								}
								SimpleAdapter localSimpleAdapter = new SimpleAdapter(
										MainPageActivity.this, localArrayList,
										R.layout.activity_main_sublabel_listview_items, 
										new String[] { "labelName" },
										new int[] { R.id.activity_main_sublabel_listView_items_textView });
								localListView.setAdapter(localSimpleAdapter);
								// Sums measured row heights so the nested list can be given an
								// explicit height. Example: divider 2 and three rows measuring 40
								// each give 2 + 3 × 41 = 125, then 125 - 2 = 123 pixels.
								int height = localListView.getDividerHeight();
								for (int i = 0; i < localSimpleAdapter
										.getCount(); i++) {
									View localView = localSimpleAdapter
											.getView(i, null, localListView);
									localView.measure(0, 0);
									height += localView.getMeasuredHeight() + 1;
								}

								LayoutParams localLayoutParams1 = localListView
										.getLayoutParams();
								// measure(0, 0) asks each row for its unconstrained size, and the
								// sum becomes a fixed height for the nested list.
								localLayoutParams1.height = height - 2;
								localListView
										.setLayoutParams(localLayoutParams1);
								
								subView.get(position).setOpen(true);
								subView.get(position).setSubLabelList(
										localArrayList);
								subView.get(position).setSubAdapter(
										localSimpleAdapter);

								// The listener looks the item up through subPosition, the
								// top-level row tapped most recently, not through the local
								// position.
								localListView
										.setOnItemClickListener(new OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> paramAdapterView,
													View paramView,
													int paramInt, long paramLong) {

												HashMap<String, String> localHashMap = (HashMap<String, String>) subView
														.get(subPosition)
														.getV()
														.getItemAtPosition(
																paramInt);
												String labelId = localHashMap
														.get("labelId");
												String labelName = localHashMap
														.get("labelName");
												viewKnowListactivity(labelId, labelName);
											}
										});
								localSimpleAdapter.notifyDataSetChanged();

								// Same slide-down-from-above motion as the title bar, but 300 ms.
								TranslateAnimation mShowAction = new TranslateAnimation(
										Animation.RELATIVE_TO_SELF,
										0.0f,
										Animation.RELATIVE_TO_SELF,
										0.0f,
										Animation.RELATIVE_TO_SELF, -1,
										Animation.RELATIVE_TO_SELF,
										0.0f);
								mShowAction.setDuration(300);
								localListView.startAnimation(mShowAction);
								progressDialog.dismiss();
								
								Button b= (Button) parentView.findViewById(R.id.sub_moreButton);
								b.setBackgroundResource(R.drawable.rightjiantou);
							} else {
								// The leaf case uses subLabelId and subLabelName, the label the
								// user tapped.
								progressDialog.dismiss();
								viewKnowListactivity(subLabelId,subLabelName);
							}

						} else {

							// This branch runs when the row is already open; showSubLabel made no
							// request then, so subResult is "" and passes the "error" check above.
							subView.get(position).getSubLabelList().clear();
							LayoutParams localLayoutParams2 = localListView
									.getLayoutParams();
							localLayoutParams2.height = 0;
							localListView.setLayoutParams(localLayoutParams2);

							subView.get(position).getSubAdapter()
									.notifyDataSetChanged();
							subView.get(position).setOpen(false);
							Button b= (Button) parentView.findViewById(R.id.sub_moreButton);
							b.setBackgroundResource(R.drawable.downjiantou);
						}
					} else {
						progressDialog.dismiss();
						toast = Toast.makeText(MainPageActivity.this,
								"分类获取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
						toast.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					progressDialog.dismiss();
				}
				// Reset so that the next showSubLabel call fetches again instead of reusing this
				// reply.
				subResult = "";
			}
		};
		refresh();
	}
	
	//重建本地知识库表
		private void initDb(){
			// Drops and recreates the local "knowledge" table, losing any saved rows, and then
			// marks the work done in preferences.
			SQLiteDatabase db = this.openOrCreateDatabase("knowledge.db",
					Context.MODE_PRIVATE, null);

			try {
				db.execSQL("DROP TABLE IF EXISTS knowledge");
				db.execSQL(
						"CREATE TABLE knowledge (_id INTEGER PRIMARY KEY AUTOINCREMENT, knowId varchar(75), title nvarchar(75), addTime timestamp )");
				// Reached only if both statements succeed, so a failure leaves "initDb" true and
				// the rebuild runs again next launch.
				editor = preferences.edit();   //获取编辑器
		        editor.putBoolean("initDb", false);
		        editor.commit();          //提交修改
			} catch (Exception e) {
				// The finally block still closes the database on this early return.
				return;
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		
	/**
	 * Reports one download on a worker thread and posts the raw reply (or "error") to
	 * addDownCountHandler.
	 */
	protected void addDowncount() {

		firstThead = new Thread(new Runnable() {

			@Override
			public void run() {
				String requestContent = "{\"type\":\"tcm_meirong\"}";
				downCountResult = Webservice.getRemoteInfo(
						"addDownloadCount", requestContent);
				addDownCountHandler.sendEmptyMessage(0);
			}
		});
		firstThead.start();
		
	}

	/**
	 * Shows the progress dialog, then fetches the top-level labels off the main thread;
	 * webserviceLabelHandler dismisses the dialog on every path.
	 */
	protected void refresh() {

		progressDialog.show();
		thredStart = new Thread(new Runnable() {

			@Override
			public void run() {
				getLabel();
			}
		});
		thredStart.start();
	}

	/**
	 * Only a closed row triggers a network request; an open row just posts its position so the
	 * handler collapses it.
	 */
	private void showSubLabel() {
		if (!subView.get(subPosition).isOpen()) {
			progressDialog.show();
			subLabelThread = new Thread(new Runnable() {

				@Override
				public void run() {
					String param = "{\"labelId\":\"" + subLabelId + "\"}";

					// Up to three attempts, stopping at the first reply that is neither "" nor
					// "error"; this relies on subResult having been reset to "" by the previous
					// handler run.
					for(int i=3; i>0 && ("".equals(subResult) || "error".equals(subResult)); i--){
						subResult = Webservice.getRemoteInfo("getChildrenLabels",
								param);
					}
					Message localMessage = new Message();
					// subPosition is read here on the worker thread, after the main thread set it
					// in the click listener.
					localMessage.what = subPosition;
					subLabelHandler.sendMessage(localMessage);
				}
			});
		} else {
			// No progress dialog on this path because nothing is fetched.
			subLabelThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Message localMessage = new Message();
					localMessage.what = subPosition;
					subLabelHandler.sendMessage(localMessage);
				}
			});
		}
		subLabelThread.start();
	}

	

	/**
	 * Runs on thredStart; uses the same three-attempt retry as showSubLabel, then always posts,
	 * even if the last attempt still failed.
	 */
	protected void getLabel() {
		String param = "{\"labelId\":\"" + bundleLabelId + "\"}";
		// Sends the label id from the intent as a hand-built JSON string.
		for(int i=3; i>0 && ("".equals(result) || "error".equals(result)); i--){
			result = Webservice.getRemoteInfo("getChildrenLabels",
					param);
		}
		webserviceLabelHandler.sendEmptyMessage(0);
	}

	/**
	 * "messagetype" is fixed to "app" for launches from this screen.
	 */
	public void viewKnowListactivity(String labelId, String labelName) {
		Intent intent = new Intent();
		intent.setClass(MainPageActivity.this, KnowListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("messagetype", "app");
		bundle.putString("labelId", labelId);
		bundle.putString("labelName", labelName);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Search is scoped by the parent label id from the intent, not by any expanded row.
	 */
	public void viewSearchKnowListactivity(String keywords) {

		Intent intent = new Intent();
		intent.setClass(MainPageActivity.this, SearchKnowListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("labelId", bundleLabelId);
		bundle.putString("keywords", keywords);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View paramView) {
		// searchBtn and searchBtnB behave the same: both hide the title bar and slide the search
		// bar in.
		switch (paramView.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.searchBtn:
			TranslateAnimation mShowAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mShowAction.setDuration(500);

			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			View view = findViewById(R.id.searchLayout);
			view.startAnimation(mShowAction);
			view.setVisibility(View.VISIBLE);
			break;
			
		case R.id.searchBtnB:
			TranslateAnimation mShowActionB = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mShowActionB.setDuration(500);

			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			View searchViewB = findViewById(R.id.searchLayout);
			searchViewB.startAnimation(mShowActionB);
			searchViewB.setVisibility(View.VISIBLE);
			break;
			
		// Reverses the search toggle and closes the keyboard.
		case R.id.cancleBtn:

			TranslateAnimation mShowTitleAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mShowTitleAction.setDuration(500);

			findViewById(R.id.searchLayout).setVisibility(View.GONE);
			View titleView = findViewById(R.id.titleLayout);
			titleView.startAnimation(mShowTitleAction);
			titleView.setVisibility(View.VISIBLE);
			//关闭软件盘
			View v = getWindow().peekDecorView();  
	        if(v != null) {  
	            InputMethodManager inputmanger = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
	            inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);  
	        }  
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking is paired with onPause so each visible period is recorded.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
