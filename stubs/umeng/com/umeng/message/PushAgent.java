// Stand-in for the Umeng push SDK, which no registry serves: there is no push service here, so enable reports a failure.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {

	private static PushAgent instance;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void onAppStart() {
		Log.i("PushAgent", "onAppStart");
	}

	public void enable(IUmengCallback callback) {
		callback.onFailure("-1", "no push service");
	}
}
