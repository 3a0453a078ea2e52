/*
 * Plays one ad video stretched to fill its view, either from a cached file on external storage or
 * by streaming its URL while a background thread downloads it into that file. play picks the file
 * and calls init, which draws badge overlays and registers this view as its own prepared,
 * completion, error and touch listener. One Handler ticks the skip countdown, saves the position
 * on pause and fires the mid and end monitors at delays set in onPrepared. Each monitor fires once
 * until stopPlayback rearms it, and skipping, finishing or failing a peacock ad, or tapping a
 * linked ad, moves to another activity.
 */
package com.obrobex.videoView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.io.IOException;

@SuppressLint("HandlerLeak")
public class AdVideoView extends VideoView implements View.OnClickListener,
		View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	/**
	 * One-shot flags for the start, end and mid monitors; each is cleared by its background thread
	 * after sending and set again only by resetStatus.
	 */
	private boolean isMonitorS = true;
	private boolean isMonitorE = true;
	private boolean isMonitorM = true;
	/**
	 * Latest mid-monitor thread, kept so a PAUSE message can interrupt it.
	 */
	private Thread threadM = null;
	public final static int JUMP_INSIDE = 0;
	public final static int JUMP_OUTSIDE = 1;
	private static final int DELAY_TIME = 1000;
	private static final int REFRESH = 0x000;
	private static final int PAUSE = 0x001;
	private static final int MID = 0x002;
	private static final int COMPLETION = 0x003;
	private int jumpStyle = JUMP_INSIDE;
	private BadgeView skipView, advertisementView, quietView;
	/**
	 * Ids set on the skip and mute badges so onClick can tell them apart.
	 */
	private static final int ID_SKIP_VIEW = 0x000;
	private static final int ID_QUIET_VIEW = 0x001;
	private static final int REMAINING_TIME_TEXT_SIZE = 8;
	private static final int VOLUME_TEXT_SIZE = 8;
	private static final int ADVERTISEMENT_TEXT_SIZE = 8;
	/**
	 * Starts muted; play overwrites it and a tap on the mute badge toggles it.
	 */
	private boolean isQuiet = true;
	/**
	 * Lets makeBadgeView create overlays once per instance, however often init or playOnlineFile
	 * call it.
	 */
	private boolean isFirst = true;
	private Context context;
	private AdResValue mAdResValue;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Updates the countdown and reposts itself, so it ticks every second until
			// onDetachedFromWindow removes it; it is only posted once skipView exists.
			case REFRESH:
				refreshSkipView();
				sendEmptyMessageDelayed(REFRESH, DELAY_TIME);
				break;
			// Saves the position into msec so the next onPrepared seeks back to it; an
			// IllegalStateException from a player in the wrong state leaves msec unchanged.
			case PAUSE:
				if (mediaPlayer != null) {
					try {
						msec = mediaPlayer.getCurrentPosition();
					} catch (IllegalStateException e) {
					}
				}
				if (threadM != null) {
					threadM.interrupt();
				}
				break;
			case MID:
				setAdMonitorMid();
				break;
			case COMPLETION:
				setAdMonitorEnd();
				break;
			}
		}
	};

	public AdVideoView(Context context) {
		this(context, null);
	}

	public AdVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public AdVideoView(Context context, AttributeSet attrs, int defStyle,
			String url) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void setVideoPath(String path) {
		super.setVideoPath(path);
	}

	public void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
	}

	/**
	 * Must run before playback, because it registers the listeners that schedule the monitors;
	 * with a null value it still creates the skip and mute badges but registers no listeners.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void init(AdResValue adResValue) {
		setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		mAdResValue = adResValue;
		makeBadgeView();
		if (mAdResValue == null) {
			return;
		}
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setOnTouchListener(this);
	}

	private void setVolume(MediaPlayer mp, float leftVolume, float rightVolume) {
		if (mp != null) {
			mp.setVolume(leftVolume, rightVolume);
		}
	}

	/**
	 * videoDuration is in seconds, so * 500 gives the halfway point in ms; e.g. a 30 s ad at
	 * position 4000 ms gets a delay of 15000 - 4000 = 11000 ms.
	 */
	private void setOnMidListener(int currentPosition) {
		handler.sendEmptyMessageDelayed(MID, mAdResValue.getVideoDuration() * 500
				- currentPosition);
	}

	/**
	 * Same scheme for the end: a 30 s ad at 4000 ms fires COMPLETION after 26000 ms; only
	 * information-flow ads use it, since they loop and never reach onCompletion.
	 */
	private void setOnEndListener(int currentPosition) {
		handler.sendEmptyMessageDelayed(COMPLETION, mAdResValue.getVideoDuration() * 1000
				- currentPosition);
	}

	@Override
	public void pause() {
		super.pause();
		handler.sendEmptyMessage(PAUSE);
		handler.removeMessages(MID);
		handler.removeMessages(COMPLETION);
	}

	private void setAdClickMonitor() {
		if (mAdResValue == null
				|| TextUtils.isEmpty(mAdResValue.getClickMonitorUrl())) {
			return;
		}
		// The request runs on a new thread so the tap handler does not wait for it; its result is
		// not read.
		new Thread() {
			public void run() {
				SwoRequstClient.get(mAdResValue.getClickMonitorUrl());
			}
		}.start();
	}

	/**
	 * 调用广告开始监测
	 */
	private void setAdMonitorStart() {
		// Sends the show URL, then every type 0 entry; isMonitorS is cleared only after the loop,
		// so an exception is printed and leaves the flag set.
		if (!isMonitorS || mAdResValue == null
				|| mAdResValue.getAdMonitorValues() == null) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					if (!TextUtils.isEmpty(mAdResValue.getShowMonitorUrl())) {
						SwoRequstClient.get(mAdResValue.getShowMonitorUrl());
					}
					AdMonitorValue adMonitorValue = null;
					for (int i = 0; i < mAdResValue.getAdMonitorValues().size(); i++) {
						adMonitorValue = mAdResValue.getAdMonitorValues().get(i);
						if (isMonitorS && adMonitorValue != null
								&& adMonitorValue.type == 0) {
							
							System.out.println("视频准备播放！！！");
							
							SwoRequstClient.get(adMonitorValue.url);
						}
					}
					isMonitorS = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 调用广告中间监测
	 */
	private void setAdMonitorMid() {
		// Same pattern for type 1 entries, triggered by the MID message scheduled in onPrepared.
		if (!isMonitorM || mAdResValue == null
				|| mAdResValue.getAdMonitorValues() == null) {
			return;
		}
		threadM = new Thread() {
			public void run() {
				try {
					AdMonitorValue adMonitorValue = null;
					for (int i = 0; i < mAdResValue.getAdMonitorValues().size(); i++) {
						adMonitorValue = mAdResValue.getAdMonitorValues().get(i);
						if (isMonitorM && adMonitorValue != null
								&& adMonitorValue.type == 1) {
							System.out.println("播放一半！！！");
							SwoRequstClient.get(adMonitorValue.url);
						}
					}
					isMonitorM = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		threadM.start();
	}

	/**
	 * 调用广告结束监测
	 */
	private void setAdMonitorEnd() {
		// Sends type 2 entries once; reached from onCompletion or, for looping information-flow
		// ads, from the COMPLETION message.
		if (!isMonitorE || mAdResValue == null
				|| mAdResValue.getAdMonitorValues() == null) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					AdMonitorValue adMonitorValue = null;
					for (int i = 0; i < mAdResValue.getAdMonitorValues().size(); i++) {
						adMonitorValue = mAdResValue.getAdMonitorValues().get(i);
						if (isMonitorE && adMonitorValue != null
								&& adMonitorValue.type == 2) {
							System.out.println("视频播放完成！！！");
							SwoRequstClient.get(adMonitorValue.url);
						}
					}
					isMonitorE = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Player handed over in onPrepared and used for volume and position; null before the first
	 * prepare.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Position in ms saved on pause; zero tells onPrepared this is a fresh start.
	 */
	private int msec;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Takes the full size offered by the parent instead of the aspect-ratio size VideoView
		// measured, so the video is stretched.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Activity to finish and class to open on skip, completion or error; jump2NextActivity needs
	 * both set through setIntentActivity.
	 */
	public Activity mActivity;
	public Class<?> toActivity;

	public void setIntentActivity(Activity activity, Class<?> toactivity) {
		mActivity = activity;
		toActivity = toactivity;
	}

	@Override
	public int getCurrentPosition() {
		return super.getCurrentPosition();
	}

	public int getJumpStyle() {
		return jumpStyle;
	}

	public void setJumpStyle(int jumpStyle) {
		this.jumpStyle = jumpStyle;
	}

	public Activity getMActivity() {
		return mActivity;
	}

	public Class<?> get2Activity() {
		return toActivity;
	}

	private void jump2NextActivity() {
		context.startActivity(new Intent(mActivity, toActivity));
		mActivity.finish();
	}

	/**
	 * Applies isQuiet to the player (nothing happens before onPrepared stores one) and updates the
	 * mute badge to match.
	 */
	private void configVolume() {
		if (isQuiet) {
			setVolume(mediaPlayer, 0, 0);
		} else {
			setVolume(mediaPlayer, 1, 1);
		}
		refreshQuietView();
	}

	/*
	 * 
	 * 生成提示视图
	 */
	private void makeBadgeView() {
		if (isFirst) {
			// Non-peacock ads with data get only a translucent ad label; peacock ads, or a call
			// without ad data, get the skip countdown and the mute toggle.
			if (mAdResValue!=null &&  !mAdResValue.isPeacock()) {
				advertisementView = new BadgeView(context, this);
				advertisementView.setText("obrobex 广告");
				advertisementView.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				// Builds #70ffffff: toHexString(Color.WHITE) is ffffffff, its two alpha digits are
				// dropped and 70 is put in front, giving white at about 44% opacity.
				int advertisement_text_color = Color.parseColor("#70"
						+ Integer.toHexString(Color.WHITE).substring(2,
								Integer.toHexString(Color.WHITE).length()));
				advertisementView.setTextColor(advertisement_text_color);
				advertisementView.setTextSize(ADVERTISEMENT_TEXT_SIZE);
				advertisementView.setGravity(Gravity.CENTER);
				advertisementView
						.setBadgePosition(3);
				advertisementView.show();
			} else {
				skipView = new BadgeView(context, this);
				skipView.setId(ID_SKIP_VIEW);
				handler.sendEmptyMessageDelayed(REFRESH, DELAY_TIME);
				skipView.setBackgroundResource(R.drawable.ic_skip_background_inside);
				skipView.setTextColor(Color.WHITE);
				skipView.setTextSize(REMAINING_TIME_TEXT_SIZE);
				skipView.setGravity(Gravity.CENTER);
				skipView.show();
				skipView.setOnClickListener(this);

				quietView = new BadgeView(context, this);
				quietView.setId(ID_QUIET_VIEW);
				quietView.setTextColor(Color.WHITE);
				quietView.setTextSize(VOLUME_TEXT_SIZE);
				quietView.setGravity(Gravity.CENTER);
				quietView.setBadgePosition(1);
				quietView.show();
				quietView.setOnClickListener(this);
			}
			isFirst = false;
		}
	}

	private String calculateRemainingTime() {
		// Integer division truncates, e.g. duration 15000 ms and position 3500 ms give 11500 /
		// 1000 = 11, shown as 11s under the skip label.
		return "跳过" + "\n" + "（"
				+ (getDuration() - getCurrentPosition()) / 1000 + "s" + "）";
	}

	private void refreshSkipView() {
		skipView.setText(calculateRemainingTime());
	}

	private void refreshQuietView() {
		if (quietView != null) {
			if (isQuiet) {
				quietView.setBackgroundResource(R.drawable.ic_quiet_background_inside);
				quietView.setText("静音");
			} else {
				quietView.setBackgroundResource(R.drawable.ic_volume_background_inside);
				quietView.setText("声音");
			}
		}
	}

	/**
	 * Returns false when there is no ad data, the cache file name escapes its directory or
	 * streaming is not possible; otherwise playback starts and it returns true.
	 */
	public boolean play(final AdResValue adResValue, int jumpStyle,
			boolean isQuiet) {
		if (adResValue == null) {
			return false;
		}
		File appDir;
		if(adResValue.isPeacock()){
			appDir=new File(Config.DOWNLOAD_DIRECTORY_NAME_PEACOCK);
		}else{
			appDir=new File(Config.DOWNLOAD_DIRECTORY_NAME_INFORMATIONFLOW);
		}
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		final File file = new File(appDir, adResValue.getFileName()+Config.FILE_FORMAT);
		// Refuses file names such as ../x that would resolve outside the cache directory.
		if (!isInsideDirectory(appDir, file)) {
			return false;
		}
		this.isQuiet = isQuiet;
		// A cached copy is played from disk; otherwise the URL is streamed and downloaded into
		// this same file for next time.
		if (file.exists()) {
			return playLocalFile(file, adResValue, jumpStyle);
		} else {
			return playOnlineFile(file, adResValue, jumpStyle);
		}
	}

	private static boolean isInsideDirectory(File dir, File file) {
		try {
			// The trailing separator keeps a sibling sharing the prefix out, e.g.
			// /sdcard/SWOflow2/a.mp4 does not start with /sdcard/SWOflow/; an IOException while
			// resolving counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean playLocalFile(final File file,
			final AdResValue adResValue, int jumpStyle) {
		init(adResValue);
		setVideoPath(file.getPath());
		start();
		setJumpStyle(jumpStyle);
		return true;
	}

	private boolean playOnlineFile(final File file,
			final AdResValue adResValue, int jumpStyle) {
		// On a weak network or without a video URL nothing plays, but makeBadgeView still runs
		// with whatever ad data an earlier init left.
		if (SwoAdVideo.isWeakNetwork()
				|| TextUtils.isEmpty(adResValue.getVideoUrl())) {
			makeBadgeView();
			return false;
		}
		init(adResValue);
		setVideoURI(Uri.parse(adResValue.getVideoUrl()));
		start();
		setJumpStyle(jumpStyle);
		// The download runs alongside streaming and writes to the file play checked, so a later
		// play takes the local path.
		new Thread() {
			public void run() {
				
				SwoRequstClient.downLoadVideo(adResValue.getVideoUrl(), file);
				
			}
		}.start();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case ID_SKIP_VIEW:
			jump2NextActivity();
			break;
		case ID_QUIET_VIEW:
			isQuiet = !isQuiet;
			configVolume();
			break;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer = mp;
		if(mAdResValue.isInformationFlow()){
			mp.setLooping(true);
		}
		configVolume();
		// Zero is a fresh start: send the start monitor and schedule mid. After a pause, seek back
		// and schedule mid only at or before halfway, e.g. for 30 s, 12000 reschedules and 20000
		// does not.
		if (msec == 0) {
			setAdMonitorStart();
			setOnMidListener(mediaPlayer.getCurrentPosition());
		} else {
			mediaPlayer.seekTo(msec);
			if (msec <= mAdResValue.getVideoDuration() * 500) {
				setOnMidListener(mediaPlayer.getCurrentPosition());
			}
		}
		if(mAdResValue.isInformationFlow()){
			setOnEndListener(mediaPlayer.getCurrentPosition());
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Peacock ads end by moving to the next activity; other styles stay on screen.
		setAdMonitorEnd();
		if(mAdResValue.isPeacock()){
			jump2NextActivity();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(mAdResValue.isPeacock()){
			jump2NextActivity();
		}
		// Returning true marks the error handled, so VideoView shows no error dialog and does not
		// call onCompletion.
		return true;
	}

	private GestureDetector mGesture;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Built lazily on first touch; onDown returns true so the rest of the gesture, and with it
		// single-tap confirmation, reaches the detector.
		if (mGesture == null) {
			mGesture = new GestureDetector(context,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onDown(MotionEvent e) { // 表示轻按屏幕未抬起
							return true; // 返回值必须要为true
						}
					});
			mGesture.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) { // 双击手势过程中
					return false;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) { // 表示双击发生
					return false;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					// Taps on ads without a link are consumed and do nothing.
					if (mAdResValue == null
							|| TextUtils.isEmpty(mAdResValue.getLinkUrl())) {
						return true;
					}
					setAdClickMonitor();
					// pause saves the position and cancels pending mid and end monitors before the
					// link opens.
					pause();
					switch (jumpStyle) {
					case JUMP_INSIDE:
						Intent intent1 = new Intent(context, AdWebView.class);
						intent1.putExtra("linkUrl", mAdResValue.getLinkUrl());
						if (mActivity != null && toActivity != null) {
							AdWebView.mActivity=mActivity;
							AdWebView.toActivity=toActivity;
						}
						context.startActivity(intent1);
						break;
					case JUMP_OUTSIDE:
						Uri uri = Uri.parse(mAdResValue.getLinkUrl());
						Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent2);
						break;
					}
					// The host activity is finished after either jump style.
					if (mActivity != null) {
						mActivity.finish();
					}
					return true;
				}
			});
		}
		return mGesture.onTouchEvent(event);
	}

	@Override
	public void start() {
		super.start();
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the countdown after reattaching; hasMessages keeps a second REFRESH loop from
		// starting.
		if (skipView != null && !handler.hasMessages(REFRESH)) {
			handler.sendEmptyMessageDelayed(REFRESH, DELAY_TIME);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeMessages(REFRESH);
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		// resetStatus rearms all three monitors and clears msec, so the next play starts from zero
		// and reports again.
		resetStatus();
	}

	private void resetStatus() {
		isMonitorS = true;
		isMonitorE = true;
		isMonitorM = true;
		msec = 0;
	}

}
