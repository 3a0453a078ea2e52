/*
 * The library's example: a host app's splash screen that asks the ad-server stand-in for a splash
 * (peacock) ad off the main thread and plays it, run under Robolectric, which plays the device.
 * Run it with: mvn -B test -Dtest=SplashExample
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.obrobex.videoView.AdResValue;
import com.obrobex.videoView.AdVideoView;
import com.obrobex.videoView.Config;
import com.obrobex.videoView.Parameter;
import com.obrobex.videoView.Style;
import com.obrobex.videoView.SwoAdVideo;
import com.obrobex.videoView.SwoRequstClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

/**
 * RobolectricTestRunner supplies shadows of the Android framework, so the activities, views and
 * main looper run on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashExample {

	/** The host app's splash screen. */
	public static class SplashActivity extends Activity {
		/**
		 * The test reaches this view through its ShadowVideoView to read the video URI and fire
		 * the player listeners.
		 */
		AdVideoView adVideoView;
		/**
		 * Stays null until the UI-thread runnable stores an OK response, and the test polls this
		 * field to know playback has begun.
		 */
		AdResValue ad;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout layout = new FrameLayout(this);
			adVideoView = new AdVideoView(this);
			layout.addView(adVideoView);
			setContentView(layout);
			// init runs on the main thread before the request thread is started, so the static
			// device and network fields are filled before the request begins.
			SwoAdVideo.init(this);
			// The request runs on its own thread; only a Parameter.OK return leads to playback,
			// and any other return leaves ad null.
			new Thread() {
				public void run() {
					final AdResValue result = new AdResValue();
					if (SwoRequstClient.post(result, Style.PEACOCK, "1001", "example-app", "news", "1", "1", "1990",
							"sport", "5") == Parameter.OK) {
						// View calls are posted back to the main thread; under Robolectric this
						// runnable runs only when the test idles the main looper.
						runOnUiThread(new Runnable() {
							public void run() {
								// Set before play, so MainActivity is the screen the test later
								// finds as the next started activity.
								adVideoView.setIntentActivity(SplashActivity.this, MainActivity.class);
								adVideoView.play(result, AdVideoView.JUMP_INSIDE, true);
								// Assigned last, after play, so a non-null ad tells the polling
								// test that play has already been called.
								ad = result;
							}
						});
					}
				}
			}.start();
		}
	}

	/** The host app's next screen. */
	public static class MainActivity extends Activity {
	}

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer();
		// Config.url is static, so every later request in the process goes to the address that the
		// local server's start returned.
		Config.url = server.start();
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is registered before the activity is built, so SwoAdVideo.init
		// records its type name and isWeakNetwork returns false.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Polls for up to 100 × 50 ms = 5 s, idling the main looper on each pass so the posted
		// runnable can run; if ad is still null afterwards, the next line throws
		// NullPointerException.
		for (int i = 0; i < 100 && splash.ad == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("ad: " + splash.ad.getMainTitle() + " (" + splash.ad.getSubTitle() + ")");
		ShadowVideoView device = shadowOf(splash.adVideoView);
		System.out.println("playing: " + device.getVideoURIString());

		MediaPlayer player = new MediaPlayer();
		// Robolectric plays no media, so the test fires the prepared and completion listeners by
		// hand with a bare MediaPlayer.
		device.getOnPreparedListener().onPrepared(player);
		// Advances the main looper clock by the ad's duration in seconds, e.g. 5 gives 5 s, so
		// delayed main-thread tasks posted during playback run before completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(splash.ad.getVideoDuration()));
		device.getOnCompletionListener().onCompletion(player);
		// Blocks until the server has received a request on this path.
		server.awaitMonitored("/monitor/peacock/end");
		System.out.println("monitors called: " + server.monitored());
		System.out.println("then started: " + shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		server.stop();
	}
}
