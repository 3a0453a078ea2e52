/*
 * Holds fixed integer result codes as constants; the no-ad and rejected-request values reuse the
 * HTTP status numbers 204 and 400.
 */
package com.obrobex.videoView;

public class Parameter {

	/**
	 * 成功了
	 */
	public static final int OK = 0;

	/**
	 * 失败后的错误
	 */
	public static final int ERROR = 1;
	
	/**
	 * 暂时没有广告
	 */
	public static final int NO_ADVER = 204;

	/**
	 * 请求没有被执行，接口鉴权没有通过
	 */
	public static final int NOT_PASS = 400;
	
}
