/*
 * Plays ads in an AdVideoView inside a Robolectric activity, with each ad fetched through
 * SwoRequstClient from the local AdServer. It then drives the shadow VideoView's listeners and the
 * main looper's clock to check caching, monitor calls, badges and the hand-off to NextScreen.
 * setUp points Config.url at the new server before any request, and builds the activity before the
 * view, which needs it. Downloads and monitor calls finish off the test thread, so tests poll for
 * them instead of asserting at once.
 */
package com.obrobex.videoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AdVideoViewTest {
	public static class NextScreen extends Activity {
	}

	private final AdServer server = new AdServer();
	/**
	 * Passed to the shadow's listeners in place of the view's own player, so tests can read the
	 * volume and looping set on it.
	 */
	private final MediaPlayer player = new MediaPlayer();
	private ActivityController<Activity> controller;
	private Activity splash;
	private AdVideoView view;

	@Before
	public void setUp() throws Exception {
		Config.url = server.start();
		new File(Config.DOWNLOAD_DIRECTORY_NAME_PEACOCK).getParentFile().mkdirs();
		controller = Robolectric.buildActivity(Activity.class).setup();
		splash = controller.get();
		view = newVideoView();
		SwoAdVideo.init(splash);
		setNetwork(ConnectivityManager.TYPE_WIFI, 0);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * Putting the view in a FrameLayout set as the content gives the badges a parent. A second
	 * call replaces it with a fresh view.
	 */
	private AdVideoView newVideoView() {
		FrameLayout layout = new FrameLayout(splash);
		AdVideoView videoView = new AdVideoView(splash);
		layout.addView(videoView);
		splash.setContentView(layout);
		videoView.setIntentActivity(splash, NextScreen.class);
		return videoView;
	}

	/**
	 * Installs a connected active network of the given type and subtype on the shadow
	 * ConnectivityManager.
	 */
	private void setNetwork(int type, int subtype) {
		ConnectivityManager manager = (ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	/** An ad from the stand-in, with no video of it cached. */
	private AdResValue ad(int style, String spaceId) {
		AdResValue ad = new AdResValue();
		assertEquals(Parameter.OK,
				SwoRequstClient.post(ad, style, spaceId, "app-1", "news", "1", "1", "1990", "sport", "5"));
		// Deletes any copy an earlier test cached, so play takes the uncached path.
		cached(ad).delete();
		return ad;
	}

	/**
	 * Gives the view's cache location: the folder of the ad's style, under getFileName plus .mp4.
	 */
	private static File cached(AdResValue ad) {
		String folder = ad.isPeacock() ? Config.DOWNLOAD_DIRECTORY_NAME_PEACOCK
				: Config.DOWNLOAD_DIRECTORY_NAME_INFORMATIONFLOW;
		return new File(folder, ad.getFileName() + ".mp4");
	}

	/**
	 * Polls every 50 ms for about five seconds, and passes only when the file holds exactly the
	 * bytes the server sends for a video.
	 */
	private static boolean awaitDownload(File file) throws InterruptedException {
		for (int i = 0; i < 100 && file.length() < AdServer.VIDEO.length; i++) {
			Thread.sleep(50);
		}
		return file.length() == AdServer.VIDEO.length;
	}

	/**
	 * Runs the tasks posted or delayed on the main looper up to the given time, such as the
	 * countdown and monitor timers.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private ShadowVideoView device() {
		return shadowOf(view);
	}

	/**
	 * BadgeView.show wraps the video view in a container FrameLayout, so the view's parent holds
	 * the badges.
	 */
	private ViewGroup badges() {
		return (ViewGroup) view.getParent();
	}

	/**
	 * A down and then an up at the same spot make a tap, and the idle second lets posted work run.
	 */
	private void tap() {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		idle(1000);
	}

	private int timesMonitored(String path) {
		return Collections.frequency(server.monitored(), path);
	}

	@Test
	public void playStreamsAnUncachedAdIntoTheCacheThenPlaysTheCache() throws Exception {
		AdResValue ad = ad(Style.PEACOCK, "1001");
		File file = new File(Config.DOWNLOAD_DIRECTORY_NAME_PEACOCK,
				SwoRequstClientTest.md5("creative-30-1") + ".mp4");

		// Uncached, the ad streams from its remote URL while the download fills the cache. A fresh
		// view must then play the file by its path.
		assertTrue(view.play(ad, AdVideoView.JUMP_INSIDE, true));
		assertEquals(ad.getVideoUrl(), device().getVideoURIString());
		assertTrue(awaitDownload(file));

		view = newVideoView();
		assertTrue(view.play(ad, AdVideoView.JUMP_INSIDE, true));
		assertEquals(file.getPath(), device().getVideoPath());
	}

	@Test
	public void playCachesAnInFeedAdInTheInformationFlowFolder() throws Exception {
		AdResValue ad = ad(Style.INFORMATION_FLOW, "1002");
		assertTrue(view.play(ad, AdVideoView.JUMP_INSIDE, true));
		assertTrue(awaitDownload(new File(Config.DOWNLOAD_DIRECTORY_NAME_INFORMATIONFLOW,
				SwoRequstClientTest.md5("creative-40-1") + ".mp4")));
	}

	@Test
	public void playRefusesANullAdAndAWeakNetworkWithNothingCached() {
		assertFalse(view.play(null, AdVideoView.JUMP_INSIDE, true));
		AdResValue ad = ad(Style.PEACOCK, "1001");
		setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		assertFalse(view.play(ad, AdVideoView.JUMP_INSIDE, true));
	}

	@Test
	public void monitorsAreCalledOnceWhenPreparedHalfwayAndAtTheEnd() throws Exception {
		view.play(ad(Style.PEACOCK, "1001"), AdVideoView.JUMP_INSIDE, true);
		device().getOnPreparedListener().onPrepared(player);
		assertTrue(server.awaitMonitored("/monitor/peacock/show"));
		assertTrue(server.awaitMonitored("/monitor/peacock/start"));
		// The halfway monitor must fire between 2900 and 3100 ms after preparation, half of this
		// ad's six-second duration.
		idle(2900);
		assertFalse(server.monitored().contains("/monitor/peacock/mid"));
		idle(200);
		assertTrue(server.awaitMonitored("/monitor/peacock/mid"));
		device().getOnCompletionListener().onCompletion(player);
		assertTrue(server.awaitMonitored("/monitor/peacock/end"));
		// Ten more seconds would expose a timer that fires again.
		idle(10000);
		for (String path : new String[] { "show", "start", "mid", "end" }) {
			assertEquals(path, 1, timesMonitored("/monitor/peacock/" + path));
		}
	}

	@Test
	public void skipBadgeCountsDownAndLeadsToTheNextScreen() {
		view.play(ad(Style.PEACOCK, "1001"), AdVideoView.JUMP_INSIDE, true);
		// The skip badge shows the 6000 ms duration minus the position, in seconds. It reads 6 at
		// first and 4 after seeking to 2000 ms, since idling does not move the shadow's position.
		device().setDuration(6000);
		idle(1000);
		// The skip badge has id 0 and the mute badge id 1.
		TextView skip = badges().findViewById(0);
		assertEquals("跳过\n（6s）", skip.getText().toString());
		view.seekTo(2000);
		idle(1000);
		assertEquals("跳过\n（4s）", skip.getText().toString());

		skip.performClick();
		assertEquals(NextScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// Destroying the activity must leave no task scheduled on the main looper.
		controller.destroy();
		idle(0);
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void muteBadgeTogglesTheSoundAndItsPicture() {
		view.play(ad(Style.PEACOCK, "1001"), AdVideoView.JUMP_INSIDE, true);
		TextView quiet = badges().findViewById(1);
		// Two clicks before the player exists cancel out and take effect on preparation, which
		// leaves the ad muted.
		quiet.performClick(); // before the player is prepared
		quiet.performClick();
		device().getOnPreparedListener().onPrepared(player);
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
		assertEquals(R.drawable.ic_quiet_background_inside, shadowOf(quiet.getBackground()).getCreatedFromResId());
		assertEquals("静音", quiet.getText().toString());

		quiet.performClick();
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
		assertEquals(R.drawable.ic_volume_background_inside, shadowOf(quiet.getBackground()).getCreatedFromResId());
		assertEquals("声音", quiet.getText().toString());
		quiet.performClick();
		assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
	}

	@Test
	public void splashLeadsToTheNextScreenOnErrorAndAtTheEnd() {
		view.play(ad(Style.PEACOCK, "1001"), AdVideoView.JUMP_INSIDE, false);
		// The error listener must return true and start NextScreen, and a later completion starts
		// it again.
		assertTrue(device().getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertEquals(NextScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		device().getOnCompletionListener().onCompletion(player);
		assertEquals(NextScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void inFeedAdShowsItsLabelLoopsAndReportsTheEndAfterOneDuration() throws Exception {
		view.play(ad(Style.INFORMATION_FLOW, "1002"), AdVideoView.JUMP_INSIDE, true);
		assertEquals(2, badges().getChildCount());
		assertEquals("obrobex 广告", ((TextView) badges().getChildAt(1)).getText().toString());
		assertNull(badges().findViewById(0));

		device().getOnPreparedListener().onPrepared(player);
		// In-feed ads loop, so the end monitor is timed instead: it fires between 9900 and 10100
		// ms after preparation, and no next screen starts.
		assertTrue(player.isLooping());
		idle(9900);
		assertTrue(server.awaitMonitored("/monitor/flow/mid"));
		assertFalse(server.monitored().contains("/monitor/flow/end"));
		idle(200);
		assertTrue(server.awaitMonitored("/monitor/flow/end"));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void tapCallsTheClickMonitorAndOpensTheLinkInsideOrOutside() throws Exception {
		AdResValue ad = ad(Style.PEACOCK, "1001");
		view.play(ad, AdVideoView.JUMP_INSIDE, true);
		tap();
		// JUMP_INSIDE opens AdWebView with the link and hands it NextScreen through the static
		// toActivity field.
		assertTrue(server.awaitMonitored("/monitor/peacock/click"));
		Intent inside = shadowOf(splash).getNextStartedActivity();
		assertEquals(AdWebView.class.getName(), inside.getComponent().getClassName());
		assertEquals(ad.getLinkUrl(), inside.getStringExtra("linkUrl"));
		assertEquals(NextScreen.class, AdWebView.toActivity);
		assertTrue(splash.isFinishing());

		view.setJumpStyle(AdVideoView.JUMP_OUTSIDE);
		tap();
		Intent outside = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(ad.getLinkUrl(), outside.getDataString());
	}

	@Test
	public void tapOnAnAdWithoutLinkOpensNothing() {
		AdResValue ad = ad(Style.PEACOCK, "1001");
		// An empty link makes the tap do nothing.
		ad.setLinkUrl("");
		view.play(ad, AdVideoView.JUMP_INSIDE, true);
		tap();
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}
}
