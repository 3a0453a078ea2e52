/*
 * Holds an integer type code paired with a URL, both public and mutable.
 */
package com.obrobex.videoView;

public class AdMonitorValue {
	public int type;
	public String url;
	public AdMonitorValue(int type, String url) {
		this.type=type;
		this.url=url;
	}
}
