/*
 * Handler that, on a GO_HOME message, starts HomeActivity and finishes the activity given at
 * construction; it holds that activity only weakly, so messages still queued do not keep it alive.
 */
package com.cyromex.ct.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.cyromex.ct.HomeActivity;

import java.lang.ref.WeakReference;

public class GoHandler extends Handler {
	public static final int GO_HOME = 1001;
	
	WeakReference<Activity> mainActivity;
	
	public GoHandler(Activity activity) {
		this.mainActivity = new WeakReference<Activity>(activity);
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case GO_HOME:
			goHome();
			break;
		}
		
		// Every message, handled or not, is also passed on to the base Handler.
		super.handleMessage(msg);
	}
	
	private void goHome() {
		Activity activity = mainActivity.get();
		// the activity may already have been collected
		if (activity == null) {
			return;
		}
		activity.startActivity(new Intent(activity, HomeActivity.class));
		activity.finish();
	}

}
