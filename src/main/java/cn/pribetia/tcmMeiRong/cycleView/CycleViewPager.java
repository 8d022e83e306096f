package cn.pribetia.tcmMeiRong.cycleView;

import android.app.Fragment;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import cn.pribetia.tcmMeiRong.entity.ADInfo;

import java.util.List;

// 轮播广告：左右滑动切换，可自动轮播，圆点指示当前广告，点击回调
public class CycleViewPager extends Fragment implements OnTouchListener, OnClickListener, Runnable {

	public interface ImageCycleViewListener {
		void onImageClick(ADInfo info, int position, View imageView);
	}

	private ViewFlipper flipper;
	private LinearLayout indicator;
	private List<ADInfo> infos;
	private ImageCycleViewListener listener;
	private boolean cycle, wheel;
	private int time = 3000;
	private float downX;
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		flipper = new ViewFlipper(getActivity());
		root.addView(flipper);
		indicator = new LinearLayout(getActivity());
		indicator.setGravity(Gravity.RIGHT);
		int d = dp(8);
		indicator.setPadding(d, d, d, d);
		root.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		return root;
	}

	private int dp(int v) {
		return (int) (v * getResources().getDisplayMetrics().density);
	}

	// 循环时views首尾是补位的副本，不显示
	public void setCycle(boolean cycle) {
		this.cycle = cycle;
	}

	public void setData(List<ImageView> views, List<ADInfo> infos, ImageCycleViewListener listener) {
		this.infos = infos;
		this.listener = listener;
		flipper.removeAllViews();
		indicator.removeAllViews();
		int skip = cycle ? 1 : 0;
		for (int i = skip; i < views.size() - skip; i++) {
			ImageView v = views.get(i);
			v.setOnTouchListener(this);
			v.setOnClickListener(this);
			flipper.addView(v);
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setStroke(1, 0x80000000);
			View dotView = new View(getActivity());
			dotView.setBackground(dot);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
			lp.leftMargin = dp(6);
			indicator.addView(dotView, lp);
		}
		show(0);
	}

	public void setWheel(boolean wheel) {
		this.wheel = wheel;
		show(flipper.getDisplayedChild());
	}

	public void setTime(int time) {
		this.time = time;
		setWheel(wheel);
	}

	public void setIndicatorCenter() {
		indicator.setGravity(Gravity.CENTER);
	}

	// 显示第i个广告（超出范围时循环），并重新计时
	private void show(int i) {
		flipper.setDisplayedChild(i);
		for (int k = 0; k < indicator.getChildCount(); k++) {
			((GradientDrawable) indicator.getChildAt(k).getBackground())
					.setColor(k == flipper.getDisplayedChild() ? 0xFFEB4F67 : 0xFFFFFFFF);
		}
		handler.removeCallbacks(this);
		if (wheel) {
			handler.postDelayed(this, time);
		}
	}

	@Override
	public void run() {
		show(flipper.getDisplayedChild() + 1);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			if (Math.abs(dx) > dp(30)) {
				show(flipper.getDisplayedChild() + (dx < 0 ? 1 : -1));
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		int position = flipper.indexOfChild(v);
		listener.onImageClick(infos.get(position), position, v);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		handler.removeCallbacks(this);
	}
}
