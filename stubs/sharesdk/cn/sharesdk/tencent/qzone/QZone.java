// Stand-in for ShareSDK's QZone platform: only its name, used to hide the platform.
package cn.sharesdk.tencent.qzone;

public class QZone {
	public static final String NAME = "QZone";
}
