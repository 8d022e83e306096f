// Stand-in for the app's backend: answers the methods that cn.pribetia.tcmMeiRong.webservice.Webservice calls, computed from data.json beside it.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
	private static final String DATA = "stubs/server/data.json";
	private static final String PATH = "/webservice/";
	private static final int PAGE_SIZE = 15;
	private static final Object lock = new Object();

	private static String url;
	private static JSONObject data;
	private static Map<String, List<JSONObject>> children = new HashMap<String, List<JSONObject>>();
	private static List<JSONObject> knowledges = new ArrayList<JSONObject>();
	// state kept in memory only
	private static Map<String, Integer> views = new HashMap<String, Integer>();
	private static List<String> feedbacks = new ArrayList<String>();
	private static int downloadCount;

	public static synchronized String start() {
		if (url != null) {
			return url;
		}
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), "UTF-8"));
			JSONArray labels = data.getJSONArray("labels");
			for (int i = 0; i < labels.length(); i++) {
				JSONObject label = labels.getJSONObject(i);
				String parent = label.optString("parentId");
				if (!children.containsKey(parent)) {
					children.put(parent, new ArrayList<JSONObject>());
				}
				children.get(parent).add(label);
			}
			JSONArray ks = data.getJSONArray("knowledges");
			for (int i = 0; i < ks.length(); i++) {
				JSONObject k = ks.getJSONObject(i);
				knowledges.add(k);
				views.put(k.optString("knowId"), k.optInt("viewTimes"));
			}
			final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext(PATH, new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					reply(exchange);
				}
			});
			server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}
			}));
			// started from a daemon thread, so that its dispatcher thread is a daemon too
			Thread starter = new Thread() {
				public void run() {
					server.start();
				}
			};
			starter.setDaemon(true);
			starter.start();
			starter.join();
			url = "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
			System.setProperty("webservice.url", url);
			return url;
		} catch (Exception e) {
			throw new RuntimeException("stub server: " + e, e);
		}
	}

	private static void reply(HttpExchange exchange) throws IOException {
		int code = 200;
		String text;
		try {
			String method = exchange.getRequestURI().getPath().substring(PATH.length());
			String body = read(exchange.getRequestBody()).trim();
			JSONObject request = null;
			try {
				request = new JSONObject(body.length() == 0 ? "{}" : body);
			} catch (JSONException e) {
				code = 400;
			}
			if (request == null) {
				text = "{\"errorCode\":\"fail\",\"message\":\"bad json\"}";
			} else {
				synchronized (lock) {
					text = answer(method, request);
				}
				if (text == null) {
					code = 404;
					text = "{\"errorCode\":\"fail\",\"message\":" + JSONObject.quote("unknown method " + method) + "}";
				}
			}
		} catch (Exception e) {
			code = 500;
			text = "{\"errorCode\":\"fail\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		byte[] out = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String answer(String method, JSONObject q) throws JSONException {
		JSONObject r = new JSONObject();
		if (method.equals("getAppAdverTisement")) {
			String group = q.optString("groupId");
			String type = q.optString("type");
			JSONArray ads = data.getJSONArray("ads");
			JSONArray list = new JSONArray();
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				if (!ad.optString("groupId").equals(group)
						|| (type.length() > 0 && !type.equals(ad.optString("type")))) {
					continue;
				}
				JSONObject o = new JSONObject();
				for (String f : new String[] { "id", "title", "link", "src", "action" }) {
					o.put(f, ad.optString(f));
				}
				list.put(o);
			}
			r.put("total", list.length()).put("data", list);
		} else if (method.equals("getChildrenLabels")) {
			JSONArray list = new JSONArray();
			List<JSONObject> labels = children.get(q.optString("labelId"));
			if (labels != null) {
				for (JSONObject label : labels) {
					list.put(new JSONObject().put("labelId", label.optString("labelId"))
							.put("labelName", label.optString("labelName"))
							.put("iconUrl", label.optString("iconUrl")));
				}
			}
			r.put("totla", list.length()).put("data", list);
		} else if (method.equals("getKnowledgesByLabel") || method.equals("getKnowlistByLabelIdAndKeywords")) {
			int page = Math.max(1, toInt(q.optString("pageNumber"), 1));
			r = list(under(q.optString("labelId"), q.optString("keywords").trim()), (page - 1) * PAGE_SIZE, PAGE_SIZE, false);
		} else if (method.equals("getZxKnowledgesByLabel")) {
			r = list(under(q.optString("labelId"), ""), 0, 10, false);
		} else if (method.equals("getDjphKnowledgesByLabel")) {
			List<JSONObject> ks = under(q.optString("labelId"), "");
			Collections.sort(ks, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return views.get(b.optString("knowId")) - views.get(a.optString("knowId"));
				}
			});
			r = list(ks, 0, 10, true);
		} else if (method.equals("checkUpdate")) {
			JSONObject app = data.getJSONObject("app");
			r.put("isUpdate", app.optInt("versionCode") > toInt(q.optString("versionCode"), 0));
			r.put("url", app.optString("url"));
		} else if (method.equals("addDownloadCount")) {
			downloadCount++;
			r.put("errorCode", "success");
		} else if (method.equals("getKnowledgeById")) {
			String id = q.optString("knowId");
			r.put("errorCode", "fail");
			for (JSONObject k : knowledges) {
				if (k.optString("knowId").equals(id)) {
					views.put(id, views.get(id) + 1);
					r = new JSONObject().put("knowId", id).put("title", k.optString("title"))
							.put("createTime", k.optString("createTime")).put("content", k.optString("content"));
				}
			}
		} else if (method.equals("addFeedback")) {
			feedbacks.add(q.optString("content"));
			r.put("errorCode", "success");
		} else {
			return null;
		}
		return r.toString();
	}

	// articles of the label and all its descendants that contain the keywords, newest first
	private static List<JSONObject> under(String labelId, String keywords) {
		List<String> ids = new ArrayList<String>();
		ids.add(labelId);
		for (int i = 0; i < ids.size(); i++) {
			List<JSONObject> labels = children.get(ids.get(i));
			if (labels != null) {
				for (JSONObject label : labels) {
					ids.add(label.optString("labelId"));
				}
			}
		}
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject k : knowledges) {
			if (ids.contains(k.optString("labelId"))
					&& (k.optString("title").contains(keywords) || k.optString("content").contains(keywords))) {
				result.add(k);
			}
		}
		Collections.sort(result, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optString("createTime").compareTo(a.optString("createTime"));
			}
		});
		return result;
	}

	private static JSONObject list(List<JSONObject> ks, int from, int size, boolean viewTimes) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = from; i < ks.size() && i < from + size; i++) {
			JSONObject k = ks.get(i);
			JSONObject o = new JSONObject().put("knowId", k.optString("knowId")).put("title", k.optString("title"));
			if (viewTimes) {
				o.put("viewTimes", views.get(k.optString("knowId")).intValue());
			} else {
				o.put("createTime", k.optString("createTime"));
			}
			list.put(o);
		}
		return new JSONObject().put("count", ks.size()).put("data", list);
	}

	private static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), "UTF-8");
	}
}
