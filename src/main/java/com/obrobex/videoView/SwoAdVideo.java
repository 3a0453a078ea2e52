/*
 * Holds device and network details in static fields for ad requests and reports connection
 * quality. init must run first: it keeps the application context that activeNetwork, and so
 * isWeakNetwork, reads, and it fills udid, udid_enc and network_status. The other string fields
 * keep their empty defaults until the app sets them. getUUID and getTime give a fresh request id
 * and the current Unix time in seconds.
 */
package com.obrobex.videoView;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 设备信息与网络状态, 请求广告时使用
 */
public class SwoAdVideo {
	public static String imei = "";
	public static String imei_enc = "";
	public static String mac = "";
	public static String mac_enc = "";
	public static String udid = "";
	public static String udid_enc = "";
	public static String network_status = "";
	public static String ip = "";
	/**
	 * Null until the app assigns them.
	 */
	public static Double latitude;
	public static Double longitude;

	private static Context appContext;

	/**
	 * 应用启动时调用一次: 填写系统提供的设备信息 (imei, mac, ip 和位置由应用自己设置)
	 */
	public static void init(Context context) {
		// Keeping the application context rather than the caller means this static field never
		// holds an activity.
		appContext = context.getApplicationContext();
		udid = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		udid_enc = SwoRequstClient.EncoderByMd5(udid, "", "");
		NetworkInfo info = activeNetwork();
		// Empty when there is no active network, otherwise the type name, such as WIFI.
		network_status = info == null ? "" : info.getTypeName();
	}

	/**
	 * 请求的唯一标识
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 当前时间, Unix 秒
	 */
	public static String getTime() {
		// Integer division truncates, e.g. 12345999 ms gives "12345".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * 没有网络或 2G 网络
	 */
	public static boolean isWeakNetwork() {
		NetworkInfo info = activeNetwork();
		// No active network, or one that isn't connected, counts as weak.
		if (info == null || !info.isConnected()) {
			return true;
		}
		// A connection that isn't mobile, such as Wi-Fi, is never weak; only the mobile subtypes
		// listed below return true.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Throws NullPointerException when init hasn't run, because appContext is still null.
	 */
	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
