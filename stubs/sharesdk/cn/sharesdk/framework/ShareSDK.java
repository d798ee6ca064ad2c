// Stand-in for ShareSDK's ShareSDK: the SDK set-up, which the stand-in does not need.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}
