package cn.pribetia.tcmMeiRong.entity;

import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class SubLabelItem {

	private ListView v;
	private View parentView;
	private boolean open;
	private List<Map<String, String>> subLabelList;
	private SimpleAdapter subAdapter;

	public ListView getV() {
		return v;
	}

	public void setV(ListView v) {
		this.v = v;
	}

	public View getParentView() {
		return parentView;
	}

	public void setParentView(View parentView) {
		this.parentView = parentView;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public List<Map<String, String>> getSubLabelList() {
		return subLabelList;
	}

	public void setSubLabelList(List<Map<String, String>> subLabelList) {
		this.subLabelList = subLabelList;
	}

	public SimpleAdapter getSubAdapter() {
		return subAdapter;
	}

	public void setSubAdapter(SimpleAdapter subAdapter) {
		this.subAdapter = subAdapter;
	}
}
