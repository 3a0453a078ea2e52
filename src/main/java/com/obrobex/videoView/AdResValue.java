/*
 * Holds one ad's data: monitor and link URLs, video source, titles, style, timing and cache file
 * name, all kept in plain fields behind getters and setters. Every String field starts non-null,
 * and adMonitorValues stays null until set. AdVideoView reads it to pick a cache directory through
 * isPeacock, to schedule monitors from videoDuration and to name the cached file from fileName,
 * while isExpired compares valid_time with the clock.
 */
package com.obrobex.videoView;

import java.util.ArrayList;

public class AdResValue {
	private String showMonitorUrl = "";
	private String clickMonitorUrl = "";
	private String linkUrl = "";
	private String videoUrl = ""; // 广告视频的资源下载地址
	/**
	 * Null until set, in which case AdVideoView skips its start, mid and end monitors; otherwise
	 * those monitors send the entries whose type is 0, 1 and 2 respectively.
	 */
	private ArrayList<AdMonitorValue> adMonitorValues;
	/**
	 * Read by isExpired as a decimal count of seconds since the epoch.
	 */
	private String valid_time = "";
	private String mainTitle = "极智汇";
	private String subTitle = "";
	private String location = "1";
	private String resource_url = "";
	private String style = "";
	private String content = "";
	private String downloadUrl = "";
	/**
	 * In seconds: AdVideoView schedules the mid monitor after videoDuration * 500 ms and the end
	 * monitor after videoDuration * 1000 ms, less the current position.
	 */
	private int videoDuration = 0;
	private String background_image = "";
	private String deep_link_url = "";
	private String gifUrl = "";
	private String bid = "";
	private String space_id = "";
	private String creative_id = "";
	/**
	 * Base name of the cached video; AdVideoView.play appends Config.FILE_FORMAT and refuses names
	 * that resolve outside the cache directory.
	 */
	private String fileName = "";

	public String getResource_url() {
		return resource_url;
	}

	public void setResource_url(String resource_url) {
		this.resource_url = resource_url;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getShowMonitorUrl() {
		return showMonitorUrl;
	}

	public void setShowMonitorUrl(String showMonitorUrl) {
		this.showMonitorUrl = showMonitorUrl;
	}

	public String getClickMonitorUrl() {
		return clickMonitorUrl;
	}

	public void setClickMonitorUrl(String clickMonitorUrl) {
		this.clickMonitorUrl = clickMonitorUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public ArrayList<AdMonitorValue> getAdMonitorValues() {
		return adMonitorValues;
	}

	public void setAdMonitorValues(ArrayList<AdMonitorValue> adMonitorValues) {
		this.adMonitorValues = adMonitorValues;
	}

	public String getValid_time() {
		return valid_time;
	}

	public void setValid_time(String valid_time) {
		this.valid_time = valid_time;
	}

	public String getMainTitle() {
		return mainTitle;
	}

	public void setMainTitle(String mainTitle) {
		this.mainTitle = mainTitle;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getVideoDuration() {
		return videoDuration;
	}

	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}

	public String getBackground_image() {
		return background_image;
	}

	public void setBackground_image(String background_image) {
		this.background_image = background_image;
	}

	public String getDeep_link_url() {
		return deep_link_url;
	}

	public void setDeep_link_url(String deep_link_url) {
		this.deep_link_url = deep_link_url;
	}

	public String getGifUrl() {
		return gifUrl;
	}

	public void setGifUrl(String gifUrl) {
		this.gifUrl = gifUrl;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getSpace_id() {
		return space_id;
	}

	public void setSpace_id(String space_id) {
		this.space_id = space_id;
	}

	public String getCreative_id() {
		return creative_id;
	}

	public void setCreative_id(String creative_id) {
		this.creative_id = creative_id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * valid_time must parse as a long, or parseLong throws NumberFormatException; seconds are
	 * compared, e.g. valid_time 1000 against a clock of 1500000 ms (1500 s) gives true.
	 */
	public boolean isExpired() {
		return Long.parseLong(getValid_time()) < (System.currentTimeMillis() / 1000);
	}

	/**
	 * Compares style with the string form of Style.PEACOCK; AdVideoView uses it to choose the
	 * cache directory and badges and to leave the activity on completion or error.
	 */
	public boolean isPeacock() {
		return this.style.equals(String.valueOf(Style.PEACOCK));
	}

	public boolean isInformationFlow() {
		return this.style.equals(String.valueOf(Style.INFORMATION_FLOW));
	}

}
