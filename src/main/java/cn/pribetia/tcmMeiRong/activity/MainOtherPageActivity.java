/*
 * Shows a full-screen page that hosts a local HTML page in a WebView and fills it with three
 * server-fed lists, with a bottom menu, a search bar and an exit dialog. When the local page
 * finishes loading, a background thread fetches three JSON strings into fields. A message to the
 * UI handler then asks the page script to render each one as HTML built from that JSON. The page
 * calls back through a JavaScript bridge to open a knowledge item, and search keywords are passed
 * to another activity.
 */
package cn.pribetia.tcmMeiRong.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainOtherPageActivity extends Activity implements OnClickListener {
	private Button mainPageButton, categoryButton, faxianButton, moreButton,searchBtn;
	private TextView cancleBtn;
	private EditText etSearch;
	private WebView mWebFlash;
	private AlertDialog dlg;
	
	/**
	 * Used to post bridge callbacks onto the thread that created the activity, because WebView
	 * calls to loadUrl must run there while bridge methods are invoked from WebView's own thread.
	 */
	private Handler mHandler = new Handler();

	private ProgressDialog progressDialog;
	private Thread dataThread;
	private KnowledgeJavascript thisKnowledgeJs;

	/**
	 * Raw responses cached across page reloads; an empty string means not fetched yet, and the
	 * read loops treat both "" and "error" as needing another request.
	 */
	private String adverStr = "", djphStr = "",zxzsStr = "";
	private String knowId = "";

	/**
	 * Gets one empty message after readdata finishes on the background thread, then pushes all
	 * three lists into the page in order; an exception in one call skips the ones after it.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				thisKnowledgeJs.showAdver();
				thisKnowledgeJs.showDjph();
				thisKnowledgeJs.showZxzs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_other_page_main);

		loadFlash();

		mainPageButton = (Button) findViewById(R.id.menu_main_page);
		categoryButton = (Button) findViewById(R.id.menu_category);
		faxianButton = (Button) findViewById(R.id.menu_faxian);
		moreButton = (Button) findViewById(R.id.menu_more);

		mainPageButton.setOnClickListener(this);
		categoryButton.setOnClickListener(this);
		faxianButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		
		searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);

		cancleBtn = (TextView) findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);
		
		etSearch = (EditText) findViewById(R.id.etSearch);
		// Pressing the keyboard's search action hides the keyboard, swaps the search bar back to
		// the title bar and opens the results screen with the typed text, which may be empty.
		etSearch.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
				boolean flag = false;
				
				if(keyCode == EditorInfo.IME_ACTION_SEARCH){
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm.isActive()) {    
					    imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);   
					}
					// Starts one full own height above and ends in place, so the title bar slides
					// down over 500 ms.
					TranslateAnimation mShowAction = new TranslateAnimation(
	    					Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f,
	    	                Animation.RELATIVE_TO_SELF, 0.0f);
					mShowAction.setDuration(500);
					findViewById(R.id.searchLayout).setVisibility(View.GONE);
					View titleView = findViewById(R.id.titleLayout);
					titleView.startAnimation(mShowAction);
					titleView.setVisibility(View.VISIBLE);
					
					viewSearchKnowListactivity(etSearch.getText().toString());
					
					flag = true;
				}
				// Returning false for other editor actions leaves them to the default handling.
				return flag;
			}
			
		});
	}

	/**
	 * 根据关键词查询知识
	 * 
	 * @param keywords
	 */
	public void viewSearchKnowListactivity(String keywords) {
		Intent intent = new Intent();
		intent.setClass(MainOtherPageActivity.this, SearchKnowListActivity.class);
		Bundle bundle = new Bundle();
		// Same label id that readZxzs and readDjph send, so the search is scoped to the label
		// whose lists this page shows.
		bundle.putString("labelId", "1aae135a-c7f7-4994-b02e-546e86d08f1d");
		bundle.putString("keywords", keywords);
		
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 加载Flash
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" }) 
	@SuppressWarnings("deprecation")
	public void loadFlash() {
		// The bridge object must exist before it is registered under the name "demo", so page
		// scripts reach its annotated methods as demo.showAdver and the others.
		thisKnowledgeJs = new KnowledgeJavascript();
		mWebFlash = (WebView) findViewById(R.id.main_page);
		WebSettings settings = mWebFlash.getSettings();

		settings.setPluginState(PluginState.ON);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDefaultTextEncodingName("UTF-8");

		mWebFlash.requestFocus();
		mWebFlash.setBackgroundColor(55);
		// The client keeps local asset pages inside this view and starts the data fetch once they
		// finish loading.
		mWebFlash.setWebViewClient(new MyWebViewClient());
		mWebFlash.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebFlash.addJavascriptInterface(thisKnowledgeJs, "demo");
		mWebFlash.loadUrl("file:///android_asset/html/mainPage/MainPage.html");
		mWebFlash.setBackgroundColor(0);
	}

	/**
	 * 查看知识
	 * 
	 * @param knowId
	 */
	public void viewactivity(String knowId) {
		Intent intent = new Intent();
		intent.setClass(MainOtherPageActivity.this, ViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("knowId", knowId);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 获取广告位HTML
	 * 
	 * @param adverStr
	 * @return
	 */
	private String getAdverHtml(String adverStr) {
		// Returns "" for the literal "error" input or any parse failure, because result is set
		// only after the loop completes; for {"total":2,"data":[...]} it yields two anchor-wrapped
		// images, with link and src HTML-encoded before they go into attributes.
		StringBuffer adverhtml = new StringBuffer();
		String result = "";
		if (!"error".equals(adverStr)) {
			try {
				JSONObject adver = new JSONObject(adverStr);
				int count = adver.getInt("total");
				
				if (count > 0) {
					JSONArray data = adver.getJSONArray("data");
					JSONObject thisData;
					for (int index = 0; index < data.length(); index++) {
						thisData = data.getJSONObject(index);
						adverhtml.append("<a target=\"_blank\" class=\"borderImage\" href=\""+TextUtils.htmlEncode(thisData.getString("link"))+"\" class=\"imgItem\">");
						adverhtml.append("<img style=\"width:100%;\" src=\"http://www.mediasite.example" + TextUtils.htmlEncode(thisData.getString("src")) + "\"></img>");
						adverhtml.append("</a>");
					}
				}
				result = adverhtml.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 转化知识数据
	 * @param knowStr
	 * @return
	 */
	private String getKnowHtml(String knowStr) {
		StringBuffer knowHtml = new StringBuffer();
		String result = "";
		if (!"error".equals(knowStr)) {
			try {
				JSONObject know = new JSONObject(knowStr);
				int count = know.getInt("count");
				if(count > 0){
					JSONArray data = know.getJSONArray("data");
					JSONObject thisData;
					// index and i both advance once per pass, so index equals i and only the first
					// item gets the extra noLine class.
					for (int index = 0, i = 0; i < data.length(); i++) {
						thisData = data.getJSONObject(i);
						if(index == 0){
							knowHtml.append("<a class=\"borderImage\" href=\"javascript:void(0)\" onclick=\"showKnowInfo("+knowIdArgument(thisData.getString("knowId"))+")\"><div class=\"knowItem noLine\">");
						}else{
							knowHtml.append("<a class=\"borderImage\" href=\"javascript:void(0)\" onclick=\"showKnowInfo("+knowIdArgument(thisData.getString("knowId"))+")\"><div class=\"knowItem\">");
						}
						knowHtml.append("<p class=\"knowTitle\">" + TextUtils.htmlEncode(thisData.getString("title")) + "</p>");
						knowHtml.append("<p class=\"knowTime\">" + TextUtils.htmlEncode(thisData.getString("createTime")) + "</p>");
						knowHtml.append("<p class=\"knowJiantou\"><img src=\"jiantou.png\" width=\"20px\"/></p>");
						knowHtml.append("</div></a>");
						index++;
					}
				}
				// A JSON error partway through leaves result as "", so the page gets no list
				// rather than a partial one.
				result = knowHtml.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 转化点击排行数据
	 * @param knowStr
	 * @return
	 */
	private String getDjphKnowHtml(String knowStr) {
		// Builds the same markup as getKnowHtml but shows viewTimes in place of createTime; it
		// also reads the count field and returns "" on "error" or any parse failure.
		StringBuffer knowHtml = new StringBuffer();
		String result = "";
		if (!"error".equals(knowStr)) {
			try {
				JSONObject know = new JSONObject(knowStr);
				int count = know.getInt("count");
				if(count > 0){
					JSONArray data = know.getJSONArray("data");
					JSONObject thisData;
					for (int index = 0, i = 0; i < data.length(); i++) {
						thisData = data.getJSONObject(i);
						if(index == 0){
							knowHtml.append("<a class=\"borderImage\" href=\"javascript:void(0)\" onclick=\"showKnowInfo("+knowIdArgument(thisData.getString("knowId"))+")\"><div class=\"knowItem noLine\">");
						}else{
							knowHtml.append("<a class=\"borderImage\" href=\"javascript:void(0)\" onclick=\"showKnowInfo("+knowIdArgument(thisData.getString("knowId"))+")\"><div class=\"knowItem\">");
						}
						knowHtml.append("<p class=\"knowTitle\">" + TextUtils.htmlEncode(thisData.getString("title")) + "</p>");
						knowHtml.append("<p class=\"knowTime\">浏览"+TextUtils.htmlEncode(thisData.getString("viewTimes"))+"次</p>");
						knowHtml.append("<p class=\"knowJiantou\"><img src=\"jiantou.png\" width=\"20px\"/></p>");
						knowHtml.append("</div></a>");
						index++;
					}
				}
				result = knowHtml.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 知识ID作为onclick中的脚本字符串参数
	 * @param knowId
	 * @return
	 */
	private static String knowIdArgument(String knowId) {
		// Quoting first gives a JavaScript string literal, and HTML-encoding then lets it sit
		// inside a double-quoted onclick attribute; for example ab"c becomes "ab\"c" and then
		// &quot;ab\&quot;c&quot;, which the browser decodes back before running the script.
		return TextUtils.htmlEncode(JSONObject.quote(knowId));
	}

	/**
	 * 实现Javascript
	 */
	private final class KnowledgeJavascript {
		public KnowledgeJavascript() {
		}

		@JavascriptInterface
		public void showAdver() {
			// Posts to the activity's thread and reads adverStr only when the runnable runs; the
			// HTML is quoted with JSONObject.quote so it reaches showImage as one string argument.
			mHandler.post(new Runnable() {
				public void run() {
					mWebFlash.loadUrl("javascript:showImage("+ JSONObject.quote(getAdverHtml(adverStr)) + ")");
				}
			});
		}

		@JavascriptInterface
		public void showDjph() {
			mHandler.post(new Runnable() {
				public void run() {
					mWebFlash.loadUrl("javascript:showDjph("+ JSONObject.quote(getDjphKnowHtml(djphStr)) + ")");
				}
			});
		}

		@JavascriptInterface
		public void showZxzs() {
			mHandler.post(new Runnable() {
				public void run() {
					mWebFlash.loadUrl("javascript:showZxzs("+ JSONObject.quote(getKnowHtml(zxzsStr)) + ")");
				}
			});
		}

		@JavascriptInterface
		public void showKnowInfo(String viewknowId) {
			// Starts ViewActivity with whatever id the page passes, on the bridge thread.
			viewactivity(viewknowId);
		}

	}

	/**
	 * 页面加载处理：只有本地页面在页面内打开，网页和tel等链接交给系统打开，本地页面加载完成后请求数据
	 */
	private final class MyWebViewClient extends WebViewClient {
		public MyWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only bundled asset pages load in place; every other URL, including web and tel
			// links, goes to an ACTION_VIEW intent, and returning true stops the WebView loading
			// it itself.
			if (url.startsWith("file:///android_asset/")) {
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Any file URL counts, so each return to the local main page starts a new fetch
			// thread.
			if(url.indexOf("file:///")>=0){
				threadstart();
			}
			super.onPageFinished(view, url);
		}
	}

	private void threadstart() {
		// The network calls run off the main thread; the empty message is sent only after all
		// three reads return, so the page is filled once with whatever each read ended with.
		dataThread = new Thread(new Runnable() {
			public void run() {
				readdata();
				uiHandler.sendEmptyMessage(0);
			}
		});
		dataThread.start();
	}

	/**
	 * 请求数据
	 */
	public void readdata() {
		// Runs sequentially on the background thread; each read stops early if its field already
		// holds a good result.
		readAdver(); // 广告位
		readZxzs();  // 最新知识
		readDjph();  // 点击排行
	}

	/**
	 * 获取广告
	 */
	public void readAdver() {
		// Makes at most three requests and checks before each one, so a field already filled from
		// an earlier load makes no request; for example "error" then a JSON reply ends after two
		// calls, and three failures leave the last failed value in the field.
		int count = 3;
		while (count > 0 ) {
			if(!"".equals(adverStr) && !"error".equals(adverStr)){
				break;
			}
			String json = "{\"groupId\":\"10447\"}";
			adverStr = Webservice.getRemoteInfo("getAppAdverTisement",json);
			count--;
		}
	}

	/**
	 * 最新知识
	 */
	public void readZxzs() {
		int count = 3;
		while (count > 0 ) {
			if(!"".equals(zxzsStr) && !"error".equals(zxzsStr)){
				break;
			}
			// Uses the same label id as the search screen so this list and search results share
			// one label.
			String json = "{\"labelId\":\"1aae135a-c7f7-4994-b02e-546e86d08f1d\"}";
			zxzsStr = Webservice.getRemoteInfo(
					"getZxKnowledgesByLabel", json);
			count--;
		}
	}

	/**
	 * 点击排行
	 */
	public void readDjph() {
		int count = 3;
		while (count > 0 ) {
			if(!"".equals(djphStr) && !"error".equals(djphStr)){
				break;
			}
			String json = "{\"labelId\":\"1aae135a-c7f7-4994-b02e-546e86d08f1d\"}";
			// After three failed attempts djphStr keeps the last reply, and getDjphKnowHtml turns
			// "error" or unparsable text into an empty list.
			djphStr = Webservice.getRemoteInfo(
					"getDjphKnowledgesByLabel", json);
			count--;
		}
	}

	@Override
	public void onClick(View v) {

		TranslateAnimation mShowAction;
		View searchView;
		switch (v.getId()) {
		case R.id.searchBtn:
			// Hides the title bar and slides the search bar down from one own height above over
			// 500 ms; the cancel case below mirrors this in reverse.
			mShowAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f);
			mShowAction.setDuration(500);
			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			searchView = findViewById(R.id.searchLayout);
			searchView.startAnimation(mShowAction);
			searchView.setVisibility(View.VISIBLE);
			
			break;

		case R.id.cancleBtn:
			
			mShowAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f);
			mShowAction.setDuration(500);
			findViewById(R.id.searchLayout).setVisibility(View.GONE);
			View titleView = findViewById(R.id.titleLayout);
			titleView.startAnimation(mShowAction);
			titleView.setVisibility(View.VISIBLE);
			
			// peekDecorView can return null before the window has a decor view, so the keyboard is
			// hidden only when a window token is available.
			View view = getWindow().peekDecorView();  
		    if (view != null) {  
		        InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);  
		    }
		    
			break;

		case R.id.menu_main_page:
			// Reloading the local page fires onPageFinished again, which refills the lists from
			// the cached strings without new requests once they hold good results.
			mWebFlash
					.loadUrl("file:///android_asset/html/mainPage/MainPage.html");
			break;
		case R.id.menu_category:
			Intent categoryIntent = new Intent();
			categoryIntent.setClass(MainOtherPageActivity.this, MainActivity.class);
			startActivity(categoryIntent);
			break;
		case R.id.menu_faxian:
			Intent faxianIntent = new Intent(MainOtherPageActivity.this,
					MyFoundActivity.class);
			startActivity(faxianIntent);
			break;
		case R.id.menu_more:
			Intent moreIntent = new Intent();
			moreIntent.setClass(MainOtherPageActivity.this, SettingActivity.class);
			startActivity(moreIntent);
			break;

		}
	}

	@Override
	public void onBackPressed() {
		// Does not call the default back handling, so Back shows the exit dialog and the activity
		// closes only through its OK button.
		dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window localWindow = dlg.getWindow();
		// The custom layout is set on the dialog's window after show(), so the button lookups
		// below search that layout.
		localWindow.setContentView(R.layout.exit_window);

		localWindow.findViewById(R.id.btn_ok)
				.setOnClickListener(new OnClickListener() {
					public void onClick(View paramView) {
						if (dlg != null)
							dlg.dismiss();
						// Finishes the activity even when the dialog reference is null.
						finish();
					}
				});

		localWindow.findViewById(R.id.btn_cancel)
				.setOnClickListener(new OnClickListener() {
					public void onClick(View paramView) {
						dlg.cancel();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// （#）S友盟统计
		MobclickAgent.onResume(this);
		// （#）E友盟统计
	}

	@Override
	public void onPause() {
		super.onPause();
		// （#）S友盟统计
		MobclickAgent.onPause(this);
		// （#）E友盟统计
	}

}
