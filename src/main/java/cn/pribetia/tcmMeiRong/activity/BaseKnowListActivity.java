/*
 * An empty Activity base whose viewactivity hook takes an id and does nothing here.
 */
package cn.pribetia.tcmMeiRong.activity;

import android.app.Activity;

public class BaseKnowListActivity extends Activity{

	public void viewactivity(String id) {
	}

}
