/*
 * Shows a startup screen of image ads in a looping pager, then opens MainActivity in one of three
 * cases: a five-second countdown ends, the skip button is tapped, or the server reports no ads.
 * Each resume looks up the pager fragment and fetches the ad list on a background thread. That
 * thread then posts to adHandler, which parses the JSON on the main thread and fills the pager.
 * The countdown, the skip button and adHandler share the timer mc and the button tv, and each way
 * out cancels mc before finishing.
 */
package cn.pribetia.tcmMeiRong.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import cn.pribetia.tcmMeiRong.R;
import cn.pribetia.tcmMeiRong.cycleView.CycleViewPager;
import cn.pribetia.tcmMeiRong.entity.ADInfo;
import cn.pribetia.tcmMeiRong.inter.MyImageClickListener;
import cn.pribetia.tcmMeiRong.util.ViewFactory;
import cn.pribetia.tcmMeiRong.webservice.Webservice;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 引导页
public class GuideActivity extends Activity {

	/**
	 * Pager pages, built from infos with the last ad copied in front and the first ad copied at
	 * the end.
	 */
	private List<ImageView> views = new ArrayList<ImageView>();
	/**
	 * Parsed ad entries, refilled by adHandler on each load and read by tongjiAD for statistics.
	 */
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	private CycleViewPager cycleViewPager;
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener;
	private MyCountDownTimer mc;
	private Button tv;
	private PushAgent mPushAgent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 友盟消息推送
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		
		// Must run before setContentView, since Android rejects window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题
		setContentView(R.layout.activity_yindao_page);
		tv = (Button) findViewById(R.id.tv_show);
		// Stays hidden until adHandler gets a positive total, so the countdown text is seen only
		// when ads are shown, though the timer runs either way.
		tv.setVisibility(Button.GONE);
		// 5000 ms in all with a tick every 1000 ms; onTick writes the seconds left on tv and
		// onFinish enters MainActivity.
		mc = new MyCountDownTimer(5000, 1000);
		//图片显示框架加载
		configImageLoader();
		mc.start();
		imageLoader = ImageLoader.getInstance();
		mAdCycleViewListener = new MyImageClickListener(this);

	}

	// 广告展示统计
	public void tongjiAD(){
		// Sends one "ad_view" event per ad, with its id and name; it is called on a worker thread
		// after the pager is filled.
		for(int i=0;i<infos.size();i++){
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("广告Id", infos.get(i).getId());
			map.put("广告名称", infos.get(i).getName());
			MobclickAgent.onEvent(GuideActivity.this, "ad_view", map);
		}
	}	
	
	// 网络获取广告信息集合
	String adverStr = "";

	public void loadADInfos() {
		// Reset so that readAdver's loop, which runs only while the string is empty or "error",
		// fetches again on every resume.
		adverStr = "";
		//多线程获取远程广告信息
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 获取远程广告信息
				readAdver();
				// Delivered to adHandler on the main thread, because that Handler was created
				// during activity construction without an explicit Looper.
				adHandler.sendEmptyMessage(0);
			}
		}).start();

	}

	// 解析广告信息并加载轮播图片
	private Handler adHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Blocks the main thread for half a second before parsing.
				Thread.sleep(500);
				// If every try came back "error", nothing is shown and only the countdown leads on
				// to MainActivity.
				if (!"error".equals(adverStr)) {
					infos.clear();
					views.clear();
					// 添加imageView
					JSONObject json = new JSONObject(adverStr);
					// Expects {"total":n,"data":[{id,title,link,src,action},...]}; a missing key
					// throws, is caught below and leaves the guide to its timer.
					int total = json.getInt("total");
					// A total of zero or less skips the guide at once and stops the timer so
					// MainActivity is not started twice; if the countdown or a tap has already
					// opened it, nothing more is done.
					if (total > 0) {
						JSONArray array = json.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = array.getJSONObject(i);
							ADInfo adInfo = new ADInfo();
							adInfo.setId(o.getString("id"));
							adInfo.setName(o.getString("title"));
							adInfo.setUrl(o.getString("link"));
							// Only the path comes from the server; the fixed host is put in front
							// of it here.
							adInfo.setImageSrc("http://www.images.example"+ o.getString("src"));
							adInfo.setContent("图片-->" + i);
							adInfo.setType(o.getString("action"));
							infos.add(adInfo);
						}
						tv.setVisibility(Button.VISIBLE);
						// 将最后一个ImageView添加到最前
						if (infos.size() > 0) {
							views.add(ViewFactory.getImageView(
									GuideActivity.this,
									infos.get(infos.size() - 1).getImageSrc()));
						}
						for (int i = 0; i < infos.size(); i++) {
							views.add(ViewFactory.getImageView(
									GuideActivity.this, infos.get(i)
											.getImageSrc()));
						}
						// 将第一个ImageView添加到最后
						if (infos.size() > 0) {
							views.add(ViewFactory.getImageView(
									GuideActivity.this, infos.get(0)
											.getImageSrc()));
						}

						// 设置循环，在调用setData方法前调用
						cycleViewPager.setCycle(true);

						// 加载数据
						cycleViewPager.setData(views, infos,
								mAdCycleViewListener);
						// 设置轮播
						cycleViewPager.setWheel(false);
						// 设置轮播时间
						cycleViewPager.setTime(3000);
						// 设置圆点指示图标组居中显示
						cycleViewPager.setIndicatorCenter();
						
						//广告信息统计
						new Thread(new Runnable(){
							public void run(){
								tongjiAD();
							}
						}).start();
					
					} else if (!isFinishing()) {

						try {
							mc.cancel();
						} catch (Exception e) {

						}
						Intent intent = new Intent();
						intent.setClass(GuideActivity.this, MainActivity.class);
						startActivity(intent);
						GuideActivity.this.finish();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * 远程获取广告信息，最多尝试3次
	 */
	public void readAdver() {
		// At most three calls; for example, "error" followed by valid JSON stops after the second
		// call with count at 1.
		int count = 3;
		while (count > 0 && ("".equals(adverStr) || "error".equals(adverStr))) {
			// 读取系统信息json
			String carouselsJson = "{\"groupId\":\"10447\",\"type\":\"guide\",\"app\":\"tcm-meirong\",\"terminalCategory\":\"android\"}";
			adverStr = Webservice.getRemoteInfo("getAppAdverTisement", carouselsJson);
			count--;
		}

	}

	// 轮播广告加载
	@SuppressLint("NewApi")
	private void initADInfo() {
		// The fragment comes from the layout set in onCreate, and adHandler needs it non-null
		// before it calls setData.
		cycleViewPager = (CycleViewPager) getFragmentManager()
				.findFragmentById(R.id.fragment_cycle_viewpager_content);
	}

	// 直接进入系统
	public void goInMain(View v) {
		// Stops the countdown so its onFinish cannot start MainActivity a second time.
		mc.cancel();
		Intent intent = new Intent();
		intent.setClass(GuideActivity.this, MainActivity.class);
		// Sends an empty url, the same one the countdown sends when it ends through this method.
		intent.putExtra("url", "");
		startActivity(intent);
		GuideActivity.this.finish();
	}

	// 直接进入系统--app
	public void goInMainByAppJson(String appJson) {
		// The goInMain variants differ only in the single extra they put: "url", "appJson" or
		// "json".
		mc.cancel();
		Intent intent = new Intent();
		intent.setClass(GuideActivity.this, MainActivity.class);
		intent.putExtra("appJson", appJson);
		startActivity(intent);
		GuideActivity.this.finish();
	}

	// 直接进入系统--應用
	public void goInMainByJson(String json) {
		mc.cancel();
		Intent intent = new Intent();
		intent.setClass(GuideActivity.this, MainActivity.class);
		intent.putExtra("json", json);
		startActivity(intent);
		GuideActivity.this.finish();
	}

	public void goInMain(String url) {
		mc.cancel();
		Intent intent = new Intent();
		intent.setClass(GuideActivity.this, MainActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
		GuideActivity.this.finish();
	}

	@Override
	public void onResume() {
		// Runs on every resume, so the ads are read again each time the screen comes back. The
		// pager must be looked up before the ads load, since the handler uses it.
		super.onResume();

		// 广告加载
		initADInfo();

		// 在展示广告前先读取配置信息
		loadADInfos();
		MobclickAgent.onResume(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		// The pager fragment is removed only when the guide is leaving, so a resume finds it again.
		if (cycleViewPager != null && isFinishing()) {
			getFragmentManager().beginTransaction().remove(cycleViewPager)
					.commit();
		}

		MobclickAgent.onPause(this);
	}

	class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Passes tv only to select the View overload, which sends an empty url.
			goInMain(tv);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 4999 ms left shows "4 跳过".
			tv.setText(millisUntilFinished / 1000 + " 跳过");
		}

	}

	// 图片显示框架
	private ImageLoader imageLoader;

	private void configImageLoader() {

		// Images are cached in memory only, not on disc, and scaled exactly to their target;
		// placeholders cover an empty URI and a failed load.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.icon_empty).showImageOnFail(R.drawable.icon_error).cacheInMemory(true).cacheOnDisc(false)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		// Uses three loader threads at priority NORM_PRIORITY - 2 (3). LIFO makes the newest
		// requests load first, and only one size of each image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(options)
				.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

}
