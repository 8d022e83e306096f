/*
 * Runs the app's home screen: a two-level label browser, a rotating advertisement banner, an
 * update check with a signed-APK download, and the handling of extras from a notification tap.
 * Each network call runs on a worker thread that tries Webservice.getRemoteInfo up to three times.
 * The thread writes the raw reply into a shared String field and then posts to a Handler on the
 * main looper. That handler parses the JSON, updates the views and resets the field to empty, so
 * the next fetch retries. checkUpdate creates the single ProgressDialog that refresh and
 * showSubLabel reuse, so it must run first in onCreate.
 */
package cn.pribetia.tcmMeiRong.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.cycleView.CycleViewPager;
import cn.pribetia.tcmMeiRong.entity.ADInfo;
import cn.pribetia.tcmMeiRong.inter.MyImageClickListener;
import cn.pribetia.tcmMeiRong.util.CustomUtil;
import cn.pribetia.tcmMeiRong.util.ViewFactory;
import cn.pribetia.tcmMeiRong.webservice.Webservice;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements OnClickListener {

	/**
	 * Banner fragment looked up by initADInfo; onCreate calls initADInfo before loadADInfos, so it
	 * is set before adHandler can fill it.
	 */
	private CycleViewPager cycleViewPager;
    /**
     * Banner pages built by adHandler, with one extra copy of an ad at each end so the pager can
     * wrap around.
     */
    private List<ImageView> views = new ArrayList<ImageView>();
	/**
	 * Ads parsed from the last banner reply, in server order; tongjiAD also reads this list.
	 */
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	private ImageLoader imageLoader;
	
	private ListView parentListView;
    private SimpleAdapter labelAdapter;
    
    private ListView subListView;
    private SimpleAdapter subLabelAdapter;
    /**
     * Raw checkUpdate reply, or "error" on failure; the worker thread writes it and
     * checkUpdateHandler reads it and resets it to empty.
     */
    private String checkUpdateStr="";
    
    String adverStr="";
	/**
	 * Raw top-level label reply shared by getLabel and webserviceLabelHandler; getLabel only
	 * fetches again while it is empty or "error".
	 */
	private String result ="";
	
	private Toast toast;
	private Handler checkUpdateHandler;
	private String downUrl;
	
	private List<Map<String, String>> labelList = new ArrayList<Map<String,String>>();
	private List<Map<String, String>> subLabelList = new ArrayList<Map<String,String>>();
	
	private ProgressDialog progressDialog;
	private Thread thredStart;

	/**
	 * Position of the highlighted top-level row, -1 before any click; the next click compares
	 * against it to decide whether the highlight moves.
	 */
	private Integer subPosition=-1;
	private String subResult ="";
	private Handler subLabelHandler;
	
    RelativeLayout layoutYjfk,layoutAboutUs,layoutFav,layoutSearch;
    private Thread subLabelThread;
    /**
     * Row view currently highlighted; MySimpleAdapter keeps one view per position, so this
     * reference stays the view shown for that row.
     */
    private View  lastSelectView;
	private Handler addDownCountHandler;
	private String downCountResult;

	/**
	 * Makes sure the notification extras in the launching intent are acted on only once per
	 * activity instance.
	 */
	private boolean firstAdJumb=true;
	ImageView tvhelp;
	private Thread checkUpdateThead;
	private Handler webserviceLabelHandler;
	private AlertDialog dlg;

	private ProgressDialog pd;


	private Handler updateSuccessHandler;

	private PushAgent mPushAgent;

	private SharedPreferences preferences;

	private Editor editor;

	/**
	 * Label chosen in the top-level list, kept so subLabelHandler can open it directly when it has
	 * no children.
	 */
	private String subLabelId;

	private String subLabelName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdCycleViewListener=new MyImageClickListener(this);
		mPushAgent = PushAgent.getInstance(this);
			 //开启推送并设置注册的回调处理
		mPushAgent.onAppStart();
		mPushAgent.enable(new IUmengCallback() {	
			@Override
			public void onSuccess() {
				//注册成功会进入这里
		}
		
			@Override
			public void onFailure(String s, String s1) {	
			}
		 });
        // Must come before setContentView, because window features cannot be requested once the
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_main);
		layoutYjfk=(RelativeLayout)findViewById(R.id.layoutYjfk);
		layoutYjfk.setOnClickListener(this);
		layoutAboutUs=(RelativeLayout)findViewById(R.id.layoutAboutUs);
		layoutAboutUs.setOnClickListener(this);
		layoutFav=(RelativeLayout)findViewById(R.id.layoutFav);
		layoutFav.setOnClickListener(this);
		layoutSearch=(RelativeLayout)findViewById(R.id.layoutSearch);
		layoutSearch.setOnClickListener(this);
		preferences=this.getSharedPreferences("phone", MODE_PRIVATE);
        // Clears the firststart flag only when the server answers with errorCode "success", so an
        // install whose count was not registered reports again at the next launch.
        addDownCountHandler =new Handler(getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				if(!"error".equals(downCountResult)){
	        		try {
						JSONObject jsonObjet=new JSONObject(downCountResult);
						String errorCode=jsonObjet.getString("errorCode");
						if("success".equals(errorCode)){
							editor = preferences.edit(); 
							editor.putBoolean("firststart", false); 
							editor.commit();						
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	}
			}
        	
        };
		if(preferences.getBoolean("firststart", true)){
			addDowncount();
		}
        // initDb clears this flag only after the table is rebuilt, so a failed rebuild is tried
        // again on the next start.
        if(preferences.getBoolean("initDb", true)){
        	initDb();
        }
       //沉式状态栏(即不用出现白色状态栏)
       View v = findViewById(R.id.top_space);
       ViewGroup.LayoutParams lp1 = v.getLayoutParams();
       // Sizes a spacer to the status bar height so the layout below is not covered when the
       // system bar is made immersive.
       lp1.height=CustomUtil.getStatusBarHeight(this);
       v.setLayoutParams(lp1);
       CustomUtil.initSystemBar(this,R.color.status_color);
      	
		// Configures the global ImageLoader before any row icon or banner image is requested.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		tvhelp=(ImageView)findViewById(R.id.tvhelp);
		tvhelp.setImageDrawable(getResources().getDrawable(R.drawable.label_list_zymr));
     
		// Built without a looper argument while onCreate runs on the main thread, so it binds to
		// the main looper.
		checkUpdateHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(!"error".equals(checkUpdateStr)){
					try {
						JSONObject result=new JSONObject(checkUpdateStr);
						Boolean isUpdate=result.getBoolean("isUpdate");
						// Only an isUpdate of true shows the dialog; the url is stored for
						// downLoadApk, which prefixes it with the site host.
						if(isUpdate){
							progressDialog.dismiss();
							downUrl=result.getString("url");
							showUpdataDialog();		
						}else{
							progressDialog.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					progressDialog.dismiss();
					Toast toast = Toast.makeText(MainActivity.this, "版本检测失败，请检查网络或者重试！",
							Toast.LENGTH_SHORT);
					toast.show();
				}
				// Reset so a later checkUpdate starts its retry loop again; that loop does not
				// fetch while the field holds a real reply.
				checkUpdateStr = "";
			}
		};
     	
		updateSuccessHandler =new Handler(getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				// pd is only set once downLoadApk has run; this handler is reached from that
				// download thread after a signature mismatch or an exception.
				if(null!=pd){
					pd.dismiss();
				}
				Toast toast = Toast
						.makeText(MainActivity.this, "下载失败，请检查网络或者去官网www.herb-beauty.example手动下载！", Toast.LENGTH_SHORT);
				toast.show();
			}
		};
		// Creates progressDialog, which refresh below shows, so checkUpdate has to come first.
		checkUpdate();     	
     	parentListView=(ListView)findViewById(R.id.lv_parentLabel);
     	// A quarter of the screen width, e.g. 1080 px gives 270 px; the label list and both arrow
     	// views get the same width so they line up.
     	int width=getWindowManager().getDefaultDisplay().getWidth()/4;
     	ViewGroup.LayoutParams lp = parentListView.getLayoutParams();
        lp.width = width;
        parentListView.setLayoutParams(lp);
        View arrowUpView=findViewById(R.id.arrow_up);
 		ViewGroup.LayoutParams arrowUpParams = arrowUpView.getLayoutParams();
 		arrowUpParams.width=width;
 		arrowUpView.setLayoutParams(arrowUpParams);
 		
 		View arrowDownView=(View)findViewById(R.id.arrow_down);
 		ViewGroup.LayoutParams arrowDownParams = arrowDownView.getLayoutParams();
 		arrowDownParams.width=width;
 		arrowDownView.setLayoutParams(arrowDownParams);
 		
        subListView=(ListView)findViewById(R.id.lv_subLabel);
        webserviceLabelHandler =new Handler(getMainLooper()){
        	@SuppressLint("ResourceAsColor") @Override
        	public void handleMessage(Message msg) {
  
        		try {
        			if(!"error".equals(result)){
        				JSONObject labels=new JSONObject(result);
        				// The loop count comes from the "totla" key rather than the array length;
        				// if that count is larger than data, a JSONException is raised and caught
        				// below, where the dialog is dismissed.
        				int total=labels.getInt("totla");
        				JSONArray data=labels.getJSONArray("data");
        				labelList.clear();
        				for (int i = 0; i < total; i++) {
        					Map<String, String> map=new HashMap<String, String>();
        					JSONObject labelJson=data.getJSONObject(i);
        					map.put("labelId",labelJson.getString("labelId"));
        					map.put("labelName", labelJson.getString("labelName"));
        					map.put("imageUrl", labelJson.getString("iconUrl"));
        					labelList.add(map);
        				}
        				// MySimpleAdapter builds each row itself from labelList, so the from/to
        				// arrays passed here do not decide what a row shows.
        				labelAdapter=new MySimpleAdapter(MainActivity.this, labelList, R.layout.labellist_parent_items, new String[]{"labelName"}, new int[]{R.id.labelName});
        				parentListView.setAdapter(labelAdapter);
        				parentListView.setOnItemClickListener(new OnItemClickListener() {
        					@SuppressLint("NewApi") @Override
        					public void onItemClick(AdapterView<?> arg0, View paramView,
        							int paramInt, long arg3) {
        						@SuppressWarnings("unchecked")	
        							HashMap<String, String> map = (HashMap<String, String>) parentListView.getItemAtPosition(paramInt);
        						String labelId=map.get("labelId");
        						String labelName=map.get("labelName");
        						// Re-clicking the highlighted row keeps its colors but still
        						// refetches its children below.
        						if(subPosition!=paramInt){
        							if(lastSelectView!=null){
        								((TextView)lastSelectView.findViewById(R.id.labelName)).setTextColor(Color.parseColor("#FEF6EB"));
        								lastSelectView.setBackground(getResources().getDrawable(R.color.label_list_defalut));
        							}
        							paramView.setBackground(getResources().getDrawable(R.color.label_list_selected));
        							((TextView)paramView.findViewById(R.id.labelName)).setTextColor(Color.parseColor("#EB4F67"));	
        						}
        						// Saved before showSubLabel because its worker thread and
        						// subLabelHandler read these fields.
        						subLabelId=labelId;
        						subLabelName=labelName;
        						subPosition=paramInt;
        						lastSelectView=paramView;
        						showSubLabel();
        					}
        				});
        				labelAdapter.notifyDataSetChanged();
        				progressDialog.dismiss();	
        			}else{
        				progressDialog.dismiss();
        				toast = Toast.makeText(MainActivity.this, "分类获取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
                		toast.show();
        			}
        		} catch (JSONException e) {
        			progressDialog.dismiss();
        			e.printStackTrace();
        		}
        		// Reset so the next refresh makes getLabel fetch again.
        		result = "";
        	}
        };
        subLabelHandler = new Handler(getMainLooper()) {
        	@SuppressLint("ResourceAsColor") @Override
        	public void handleMessage(Message msg) {
        		try {
        			System.out.println(subResult);
        			if(!"error".equals(subResult)){
        				JSONObject labels=new JSONObject(subResult);
        				int total=labels.getInt("totla");
        				// A label with children shows them in the second list. A label with none
        				// hides the list, shows the help image and opens KnowListActivity for the
        				// clicked label itself; e.g. total 0 for label X opens the knowledge list
        				// of X.
        				if(total>0){
        					tvhelp.setVisibility(View.GONE);
        					subListView.setVisibility(View.VISIBLE);
        					JSONArray data=labels.getJSONArray("data");
        					subLabelList.clear();
        					for (int i = 0; i < total; i++) {
        						Map<String, String> map=new HashMap<String, String>();
        						JSONObject labelJson=data.getJSONObject(i);
        						map.put("labelId",labelJson.getString("labelId"));
        						map.put("labelName", labelJson.getString("labelName"));
        						subLabelList.add(map);
        					}
        					subLabelAdapter = new SimpleAdapter(MainActivity.this, subLabelList,R.layout.labellist_child_items,new String[] { "labelName" }, new int[] { R.id.subLabelName });
        					subListView.setAdapter(subLabelAdapter);
        					subListView.setOnItemClickListener(new OnItemClickListener() {
        						@Override
        						public void onItemClick(AdapterView<?> arg0, View paramView,
        								int paramInt, long arg3) {
        							@SuppressWarnings("unchecked")
        								HashMap<String, String> map = (HashMap<String, String>) subListView.getItemAtPosition(paramInt);
        							String labelId=map.get("labelId");
        							String labelName=map.get("labelName");
        							viewKnowListactivity(labelId,labelName);
        						}
        					});
        					labelAdapter.notifyDataSetChanged();
        					progressDialog.dismiss();
        				}else{
        					tvhelp.setVisibility(View.VISIBLE);
        					subListView.setVisibility(View.GONE);
        					progressDialog.dismiss();
        					viewKnowListactivity(subLabelId,subLabelName);
        				}
        			}else{
        				progressDialog.dismiss();
        				toast = Toast.makeText(MainActivity.this, "分类获取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
                		toast.show();
        			}
        		} catch (JSONException e) {
        			e.printStackTrace();
        			progressDialog.dismiss();
        		}
        		// Reset so the next showSubLabel performs a fresh request instead of reusing this
        		// reply.
        		subResult = "";	
        	}
        };
        // These three calls start work that ends in the handlers created above, so the handlers
        // must be assigned first.
        refresh();
        initADInfo();
        loadADInfos();
        //通知栏点击进入时，处理携带的参数（仅处理一次）
        if(null!=getIntent().getExtras()&&firstAdJumb){
        	firstAdJumb=false;
        	// A non-empty url is opened with ACTION_VIEW, so the system picks the app that handles
        	// that URI.
        	String url=getIntent().getExtras().getString("url");
        	if(null!=url&&!"".equals(url)){
        		Intent intent = new Intent();        
     		    intent.setAction("android.intent.action.VIEW");  
     		    Uri content_url = Uri.parse(url);  
     		    intent.setData(content_url);
     		    startActivity(intent);
        	}
        	//如果任务栏或者消息栏还携带了其他参数值，就做出相应的处理（例如跳转其他页面）。
        	String jsonStr=getIntent().getExtras().getString("json");
        	if(null!=jsonStr&&!"".equals(jsonStr)){
        		JSONObject json;
				try {
					json = new JSONObject(jsonStr);
					// The named class is resolved by Class.forName and each key of param is copied
					// as a string extra; e.g. {"activityName":"a.B","param":{"id":"7"}} starts a.B
					// with extra id="7". If param is missing, getJSONObject throws and nothing is
					// started.
					if(json.has("activityName")){
						Intent intent=new Intent();
						intent.setClass(this, Class.forName(json.getString("activityName")));
						JSONObject param=json.getJSONObject("param");
						Bundle bundle = new Bundle();
						Iterator<String> iterator=param.keys();
						while (iterator.hasNext()) {
							String key=iterator.next();
							String value=param.getString(key);
							bundle.putString(key, value);
						}
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
        	}
        	//通知栏携带appJson时启动其他app
        	String appJsonStr=getIntent().getExtras().getString("appJson");
        	if(null!=appJsonStr&&!"".equals(appJsonStr)){
        		JSONObject json;
				try {
					json = new JSONObject(appJsonStr);
					// All four keys are read with getString, so a missing key throws before any
					// launch or dialog and is only logged.
					String pakeageName = json.getString("pakeageName");
					String launcherClass = json.getString("launcherClass");
					final String downloadUrl = json.getString("downloadUrl");
					String appName= json.getString("appName");
					//判断app是否安装
					if(isAvilible(this,pakeageName)){
						//安装了，直接打开
						Intent appIntent = new Intent();
						ComponentName component = new ComponentName(pakeageName,launcherClass);
						appIntent.setComponent(component);
						startActivity(appIntent);
					}else{
						//未安装，展示下载dialog
						final AlertDialog dlg = new AlertDialog.Builder(this).create();
				        dlg.show();
				        Window localWindow = dlg.getWindow();
				        localWindow.setContentView(R.layout.down_app_window);
				        TextView tv=(TextView)localWindow.findViewById(R.id.querentuichu);
				        tv.setText(new StringBuilder("未安装“").append(appName).append("”APP，点击确定将跳转至下载链接下载！点击关注公众号将复制微信公众号“示例网”，并打开微信，请在添加公众号处粘贴关注！").toString());
				        Button btnOk=(Button)localWindow.findViewById(R.id.btn_ok);
				        btnOk.setOnClickListener(new OnClickListener() {		
				        	@Override
				        	public void onClick(View paramView) {
				        		if (dlg != null) {
				        			dlg.dismiss();
				        		}
				        		Intent intent = new Intent();  
						        intent.setAction("android.intent.action.VIEW");  
						        Uri content_url = Uri.parse(downloadUrl);  
						        intent.setData(content_url);
						        startActivity(intent);
						    }
				        });
				        Button btnWechat=(Button)localWindow.findViewById(R.id.btn_wechat);
				        btnWechat.setOnClickListener(new OnClickListener() {
				        	@Override
				        	public void onClick(View paramView) {
				        		if (dlg != null) {
		        					dlg.dismiss();
		        				}
				        		// Puts a fixed text on the clipboard, then starts the launcher
				        		// activity of a hard-coded package in a new task.
				        		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  
				                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, "示例网"));  
				                Intent superIntent = new Intent(); 
				                ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"); 
                        	    superIntent.setAction(Intent.ACTION_MAIN);  
                        	    superIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
                        	    superIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        	    superIntent.setComponent(cmp);
 		        				startActivity(superIntent);
				        	}
				        });
				        Button btnCancel=(Button)localWindow.findViewById(R.id.btn_cancel);
				        btnCancel.setOnClickListener(new OnClickListener() {	
							@Override
							public void onClick(View paramView) {
								dlg.cancel();
							}
						});
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
        	}
        }
	}

	// 判断app是否安装
	private boolean isAvilible(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		// Scans every installed package and compares names ignoring case; an empty list gives
		// false.
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName.equalsIgnoreCase(packageName))
				return true;
		}
		return false;
	}

	/**
	 * Shows the shared progressDialog; webserviceLabelHandler dismisses it on success, on "error"
	 * and on a JSONException.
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
	
	private void showSubLabel(){
		progressDialog.show();
        // subLabelId is read inside run, so the request uses the value stored by the click that
        // started this thread.
        subLabelThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	System.out.println(subLabelId);
            	int i=3;
        		String labelId="{\"labelId\":\""+subLabelId+"\"}";
            	// Up to three attempts; e.g. "error" followed by a JSON reply stops after two
            	// calls. The loop only starts while subResult is empty or "error", which
            	// subLabelHandler keeps true by resetting the field.
            	while(i>0&&("".equals(subResult)||"error".equals(subResult))){
            		subResult=Webservice.getRemoteInfo("getChildrenLabels", labelId);
            		i--;
            	}
            	Message message=new Message();
            	message.what=subPosition;
            	subLabelHandler.sendMessage(message);
            }
        });
        subLabelThread.start();
	}
	
	
	
	/*获取一级分类*/
	protected void getLabel() {
		// Asks for the children of a fixed root label id; the reply reaches webserviceLabelHandler
		// through the shared result field, not through the message.
		int i=3;
		String labelId="{\"labelId\":\"1aae135a-c7f7-4994-b02e-546e86d08f1d\"}";
		while(i>0&&("".equals(result)||"error".equals(result))){
    		result=Webservice.getRemoteInfo("getChildrenLabels", labelId);
    		i--;
    	}
		webserviceLabelHandler.sendEmptyMessage(0);
    	
	}
	
	
	
	
	/**
	 * Sends one ad_view analytics event per ad in infos, with its id and name as attributes;
	 * adHandler runs it on a background thread.
	 */
	public void tongjiAD(){
		for(int i=0;i<infos.size();i++){
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("广告Id", infos.get(i).getId());
			map.put("广告名称", infos.get(i).getName());
			MobclickAgent.onEvent(this, "ad_view", map);
		}
		
		
	}
	
	
	
	/**
	 * Clears adverStr first so the retry loop in readAdver makes at least one request.
	 */
	public void loadADInfos(){
		adverStr="";
		System.out.println("loadADInfos");
    	new Thread(new Runnable() {			
			@Override
			public void run() {
				readAdver();
				adHandler.sendEmptyMessage(0);
			}
		}).start();
        
    }
    public void readAdver(){
    	/*获取首页广告*/
    	int i=3;
    	// Sends the same request on each attempt; stops after three calls or at the first reply
    	// that is neither empty nor "error".
    	while(i>0&&("".equals(adverStr)||"error".equals(adverStr))){
    		String adverJson="{\"groupId\":\"10447\",\"type\":\"mainPage\",\"app\":\"tcm-meirong\",\"terminalCategory\":\"android\"}";
    		adverStr=Webservice.getRemoteInfo("getAppAdverTisement", adverJson);
    		i--;
    	}
    	System.out.println("asver:"+adverStr);	
    }
    
    /**
     * Created as a field while the activity is constructed on the main thread, so it uses the main
     * looper.
     */
    private Handler adHandler=new Handler(){
  	  @Override
  	  public void handleMessage(Message msg) {
  		  try {
  			  Thread.sleep(500);
  			  if(!"error".equals(adverStr)){
					
					infos.clear();
					views.clear();
					JSONObject json = new JSONObject(adverStr);
					// The loop below walks data.length(); total only decides whether data is read
					// at all.
					int total=json.getInt("total");
					if(total>0){
						JSONArray data=json.getJSONArray("data");
						for(int i=0;i<data.length();i++){
							JSONObject o=data.getJSONObject(i);
							ADInfo ad=new ADInfo();
							ad.setId(o.getString("id"));
							ad.setName(o.getString("title"));
							ad.setUrl(o.getString("link"));
							// Ad image paths come back relative and get the site host prepended.
							ad.setImageSrc("http://www.herb-beauty.example"+o.getString("src"));
							ad.setContent("图片-->" + i );
							ad.setType(o.getString("action"));
							infos.add(ad);
						}
					}
					// Wrap-around padding: ads A, B, C give views C, A, B, C, A, so the pager can
					// slide from the last page to the first and back. With no ads, views stays
					// empty.
					if(infos.size()>0){
						views.add(ViewFactory.getImageView(MainActivity.this, infos.get(infos.size() - 1).getImageSrc()));
					}
					for (int i = 0; i < infos.size(); i++) {
						views.add(ViewFactory.getImageView( MainActivity.this,infos.get(i).getImageSrc()));
					}
					if(infos.size()>0){
						views.add(ViewFactory.getImageView(MainActivity.this, infos.get(0).getImageSrc()));
					}
					// Turns on looping and auto-advance every 3000 ms, with the page indicators
					// centered.
					cycleViewPager.setCycle(true);
					cycleViewPager.setData(views, infos, mAdCycleViewListener);
					cycleViewPager.setWheel(true);
					cycleViewPager.setTime(3000);
					cycleViewPager.setIndicatorCenter();
					new Thread(new Runnable() {		
		  				
		  				@Override
		  				public void run() {
		  					tongjiAD();
		  				}
		  			}).start();
  			  }
  		  } catch (Exception e) {
  			  e.printStackTrace();
  		  }
  		  }
  		
  	  };
  	/**
  	 * Click listener for banner images, assigned at the start of onCreate, before the banner can
  	 * receive data.
  	 */
  	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener ;
  	@SuppressLint("NewApi")
	private void initADInfo(){
		cycleViewPager = (CycleViewPager)getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
	}
	
	  protected void showUpdataDialog() {
	    	// Stored in the shared dlg field, which onBackPressed also overwrites; the confirm
	    	// button starts downLoadApk without dismissing this dialog.
	    	dlg = new AlertDialog.Builder(this).create();
	        dlg.show();
	        Window localWindow = dlg.getWindow();
	        localWindow.setContentView(R.layout.exit_window);
	        TextView tv=(TextView)localWindow.findViewById(R.id.querentuichu);
	        tv.setText("中药美容存在新版本，是否更新？建议在wifi环境下下载！");
	        Button btnOk=(Button)localWindow.findViewById(R.id.btn_ok);
	        btnOk.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View paramView) {
					downLoadApk();
				}
			});
	        Button btnCancel=(Button)localWindow.findViewById(R.id.btn_cancel);
	        btnCancel.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View paramView) {
					dlg.cancel();
				}
			});		
	 }
	  /**
	   * Creates and shows the shared progressDialog, then asks the server whether a newer build
	   * than the current version code exists; checkUpdateHandler dismisses the dialog after a
	   * parsed reply or after "error".
	   */
	  public void checkUpdate(){
	  	progressDialog = new ProgressDialog(this);  
	  	progressDialog.setMessage("正在检测版本..."); 
	        progressDialog.show(); 
		    checkUpdateThead=new Thread(new Runnable() {	
		  		@Override
		  		public void run() {
		  			int i=3;
		  	      	String type="{\"type\":\"tcmMeirong\",\"versionCode\":\""+CustomUtil.getVersionCode(MainActivity.this)+"\"}";
		  	      	while(i>0&&("".equals(checkUpdateStr)||"error".equals(checkUpdateStr))){
		  	      		checkUpdateStr=Webservice.getRemoteInfo("checkUpdate", type);
		  	      		i--;
		  	      	}	
		  	      	checkUpdateHandler.sendEmptyMessage(0);
		  		}
		  	});
	      	checkUpdateThead.start();
	    }

/**
 * Downloads the APK on a worker thread and installs it only if the package name and signatures
 * match this app. A mismatch deletes the file and, like any exception, posts to
 * updateSuccessHandler, which shows the download-failed toast.
 */
protected void downLoadApk() {
	pd = new ProgressDialog(this);  
	pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	pd.setMessage("正在下载更新");  
	pd.show(); 
	new Thread(){  
	    @Override  
	    public void run() {  
	        try { 
	            File file=getFileFromServer("http://www.herb-beauty.example"+downUrl, pd);  
	            sleep(1000);  
	            // A null file, returned when storage is not mounted, skips the signature check.
	            if(file!=null&&!isSignedLikeThisApp(file)){
	            	file.delete();
	            	updateSuccessHandler.sendEmptyMessage(0);
	            	return;
	            }
	            installApk(file);  
	            pd.dismiss();
	        } catch (Exception e) {  
	        	updateSuccessHandler.sendEmptyMessage(0);
	            e.printStackTrace();  
	        }  
	    }}.start();  
	}

	@Override
	public void onClick(View v) {
		// Routes the four header buttons to their screens; any other view does nothing.
		switch (v.getId()) {
		case R.id.layoutSearch:
			Intent searchIntent=new Intent();
			searchIntent.setClass(this, SearchPageActivity.class);
			startActivity(searchIntent);
			break;
		case R.id.layoutFav:
			Intent favIntent=new Intent();
			favIntent.setClass(this, MyFavActivity.class);
			startActivity(favIntent);
			break;
		case R.id.layoutAboutUs:
			Intent aboutIntent=new Intent();
			aboutIntent.setClass(this, SettingActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.layoutYjfk://意见反馈
			Intent feedbackIntent=new Intent();
			feedbackIntent.setClass(this, CustomActivity.class);
			startActivity(feedbackIntent);
			break;
		default:
			break;
		}	
	}
 
/** 下载的安装包须与当前应用包名相同且签名一致 */
private boolean isSignedLikeThisApp(File file) {
	// Arrays.equals needs the same signatures in the same order; an unreadable archive, missing
	// signatures or a different package name all give false.
	try {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
	} catch (PackageManager.NameNotFoundException e) {
		return false;
	}
}

/*** 安装新版本 * @param file */  
protected void installApk(File file) {  
    Intent intent = new Intent();  
    //执行动作  
    intent.setAction(Intent.ACTION_VIEW);  
    //执行的数据类型  
    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");  
    startActivity(intent);
}  
    
    /** * 下载新版本 * @param path 服务器地址 * @param pd 进度条 * @return 下载的文件，sdcard不可用时为null * @throws Exception */  
public static File getFileFromServer(String path, ProgressDialog pd) throws Exception{        
	//如果相等的话表示当前的sdcard挂载在手机上并且是可用的  
	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
	    URL url = new URL(path);  
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
	    conn.setConnectTimeout(5000);  
	    //获取到文件的大小   
	    pd.setMax(conn.getContentLength());  
	    InputStream is = conn.getInputStream();  
	    // Always the same file name on external storage, so each download overwrites the previous
	    // one.
	    File file = new File(Environment.getExternalStorageDirectory(), "updata.apk");  
	    FileOutputStream fos = new FileOutputStream(file);  
	    BufferedInputStream bis = new BufferedInputStream(is);  
	    byte[] buffer = new byte[1024];  
	    int len ;  
	    int total=0;
	    // Sizes in megabytes for the progress text; e.g. 5242880 bytes gives 5.00, and after
	    // 1048576 bytes have been read the dialog shows 1.00M/5.00M.
	    float all=conn.getContentLength()/1024f/1024f;
	    while((len =bis.read(buffer))!=-1){  
	        fos.write(buffer, 0, len);  
	        total+= len;  
	        float percent=total/1024f/1024f;
	        pd.setProgressNumberFormat(String.format("%.2fM/%.2fM", percent,all)); 
	    }
	    fos.close();  
	    bis.close();  
	    is.close();  
	    return file;  
	}  
	else{  
		return null;  
	}  
}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics library can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}
	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Builds JSON with the Wi-Fi MAC and a device_id that falls back from the telephony device id
	 * to the MAC, then to ANDROID_ID, whenever the previous one is empty. Any exception, such as a
	 * missing permission, makes it return null.
	 */
	public static String getDeviceInfo(Context context) {  
	    try{  
	      JSONObject json = new JSONObject();  
	      TelephonyManager tm = (TelephonyManager) context  
	          .getSystemService(Context.TELEPHONY_SERVICE);  
	      String device_id = tm.getDeviceId();    
	      WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
	        
	      String mac = wifi.getConnectionInfo().getMacAddress();  
	      json.put("mac", mac);  
	        
	      if( TextUtils.isEmpty(device_id) ){  
	        device_id = mac;  
	      }  
	        
	      if( TextUtils.isEmpty(device_id) ){  
	        device_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);    
	      }  
	        
	      json.put("device_id", device_id);  
	        
	      return json.toString();  
	    }catch(Exception e){  
	      e.printStackTrace();  
	    }  
	    return null;  
	}

	/*初始化数据库*/
	  private void initDb(){
	    	// Drops and recreates the knowledge table, so any rows already in it are lost. The
	    	// initDb flag is cleared only after both statements succeed, and errors are swallowed,
	    	// so the next launch tries again.
	    	SQLiteDatabase db = this.openOrCreateDatabase("knowledge.db", MODE_PRIVATE, null);
	  		try {
	  			db.execSQL("DROP TABLE IF EXISTS knowledge");
	    		db.execSQL("CREATE TABLE knowledge (_id INTEGER PRIMARY KEY AUTOINCREMENT, knowId varchar(75), title nvarchar(75), addTime timestamp )");
	    		editor = preferences.edit(); 
				editor.putBoolean("initDb", false); 
				editor.commit();
			} catch (Exception e) {			
			} finally{
				if(db!=null){
					db.close();
				}
			}	
	  }
		
		
		/*向服务器添加下载量*/
		protected void addDowncount() {
	    	// The reply lands in downCountResult for addDownCountHandler; this call is made once,
	    	// with no retry loop.
	    	new Thread(new Runnable() {
	    		@Override
	    		public void run() {
	        		String type="{\"type\":\"tcm_Meirong\"}";
	        		downCountResult=Webservice.getRemoteInfo("addDownloadCount", type);
	        		addDownCountHandler.sendEmptyMessage(0);
	    		}
	    	}).start();	
		}
		
		/**
		 * Caches one inflated row per position in lmap and never uses convertView, so each row
		 * keeps its view, and any highlight set on it, for as long as the adapter lives.
		 */
		@SuppressLint("NewApi") class MySimpleAdapter extends SimpleAdapter{
		    
			HashMap<Integer, View> lmap=new HashMap<Integer, View>();
			public MySimpleAdapter(Context context,
					List<? extends Map<String, ?>> data, int resource,
					String[] from, int[] to) {
				super(context, data, resource, from, to);
				
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
			    if(lmap.get(position)==null){
			    	v=View.inflate(MainActivity.this, R.layout.labellist_parent_items, null);
		            Map<String,String> m = labelList.get(position);
		            String imageUrl=m.get("imageUrl");
		            System.out.println(imageUrl);
		            ImageView labelIcon=(ImageView)v.findViewById(R.id.labelIcon);
		            TextView labelName=(TextView) v.findViewById(R.id.labelName);
		            // A row with an empty imageUrl gets its label name as text; any other row
		            // makes its icon visible and loads it through ImageLoader, leaving the name
		            // unset.
		            if(imageUrl.equals("")){
		            	labelName.setText(m.get("labelName"));
		            }else{
		            	if(labelIcon.getVisibility()==View.GONE){
			            	ImageLoader imageLoader=ImageLoader.getInstance();
			            	imageLoader.displayImage(imageUrl, labelIcon);
		            	}
	            		labelIcon.setVisibility(View.VISIBLE);
		            }
		            lmap.put(position, v);
			    }else{
			    	v=lmap.get(position);
			    }
		            return v;
			}
		}
		
		/**
		 * Opens KnowListActivity with messagetype "app" plus the label id and name as string
		 * extras.
		 */
		public void viewKnowListactivity(String labelId,String labelName){
			Intent intent=new Intent();
			intent.setClass(MainActivity.this, KnowListActivity.class);
        	Bundle bundle = new Bundle();
        	bundle.putString("messagetype", "app");
        	bundle.putString("labelId", labelId);
        	bundle.putString("labelName", labelName);
        	intent.putExtras(bundle);
			startActivity(intent);	
		}
		@Override
	    public void onBackPressed() {
			dlg = new AlertDialog.Builder(this).create();
	        dlg.show();
	        Window localWindow = dlg.getWindow();
	        localWindow.setContentView(R.layout.exit_window);
	        Button btnOk=(Button)localWindow.findViewById(R.id.btn_ok);
	        btnOk.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View paramView) {
					if (dlg != null) {
	        			dlg.dismiss();
	        		}
					finish();
				}
			});
	        Button btnCancel=(Button)localWindow.findViewById(R.id.btn_cancel);
	        btnCancel.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View paramView) {
					dlg.cancel();
				}
			});		
	    }
  
    
    
}
