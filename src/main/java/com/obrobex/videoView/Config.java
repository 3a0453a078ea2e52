/*
 * Constants for the ad SDK; AdVideoView caches peacock and information-flow videos in the two
 * external-storage directories and names each file with FILE_FORMAT.
 */
package com.obrobex.videoView;

import android.os.Environment;

public class Config {

	/**
	 * 测试版本
	 */
	protected static final boolean IS_TEST = false;
	
	/**
	 * 系统类型
	 */
	protected static final String ANDROID = "android";
	
	/**
	 * 发行渠道
	 */
	protected static final String CHANNEL = "SDK";
	
	
	/**
	 * 接口版本
	 */
	protected static final String VERSION = "2.0.1";
	
	/**
	 * 计划缓存视频的文件目录
	 */
	protected static final String DOWNLOAD_DIRECTORY_NAME = "jzhvideo";
	
	/**
	 * 孔雀计划缓存视频的文件目录
	 */
	protected static final String DOWNLOAD_DIRECTORY_NAME_PEACOCK =Environment.getExternalStorageDirectory()+"/SWOpeacock";
	
	/**
	 * 信息流缓存视频的文件目录
	 */
	protected static final String DOWNLOAD_DIRECTORY_NAME_INFORMATIONFLOW =Environment.getExternalStorageDirectory()+"/SWOflow";
	
	/**
	 * 接口地址
	 */
	public static String url = "https://ads.example/check/api/sdk";

	
	/**
	 * Appended to AdResValue.getFileName() to name each cached video.
	 */
	protected static final String FILE_FORMAT=".mp4";

}
