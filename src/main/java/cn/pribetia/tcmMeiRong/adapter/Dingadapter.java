package cn.pribetia.tcmMeiRong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.pribetia.tcmMeiRong.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dingadapter extends SimpleAdapter {

	private Context context;
	private List<Map<String, String>> list;
	private int resource;
	private boolean flagBusy;

	public Dingadapter(Context context, List<Map<String, String>> list, int resource, String[] from, int[] to) {
		super(context, list, resource, from, to);
		this.context = context;
		this.list = list;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resource, parent, false);
		}
		Map<String, String> map = list.get(position);
		((TextView) convertView.findViewById(R.id.itemTitle)).setText(map.get("title"));
		((TextView) convertView.findViewById(R.id.itemTime)).setText(map.get("createTime"));
		return convertView;
	}

	public void bindlist(String json) {
		try {
			JSONArray data = new JSONObject(json).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject knowledgeJson = data.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("knowId", knowledgeJson.getString("knowId"));
				map.put("title", knowledgeJson.getString("title"));
				map.put("createTime", knowledgeJson.getString("createTime"));
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void clearList() {
		list.clear();
	}

	public void setFlagBusy(boolean flagBusy) {
		this.flagBusy = flagBusy;
	}
}
