package cn.pribetia.tcmMeiRong.inter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.pribetia.tcmMeiRong.activity.GuideActivity;
import cn.pribetia.tcmMeiRong.activity.MainActivity;
import cn.pribetia.tcmMeiRong.cycleView.CycleViewPager;
import cn.pribetia.tcmMeiRong.entity.ADInfo;

// 广告点击：按广告的action（url、json、appJson）进入首页处理
public class MyImageClickListener implements CycleViewPager.ImageCycleViewListener {

	private Activity activity;

	public MyImageClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onImageClick(ADInfo info, int position, View imageView) {
		String type = info.getType();
		if (activity instanceof GuideActivity) {
			GuideActivity guide = (GuideActivity) activity;
			if ("url".equals(type)) {
				guide.goInMain(info.getUrl());
			} else if ("json".equals(type)) {
				guide.goInMainByJson(info.getUrl());
			} else if ("appJson".equals(type)) {
				guide.goInMainByAppJson(info.getUrl());
			}
		} else {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra(type, info.getUrl());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}
	}
}
