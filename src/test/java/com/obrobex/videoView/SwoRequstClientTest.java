/*
 * Checks the two HTTP clients against the local AdServer and MockWebServer. SwoRequstClient.post
 * fills an AdResValue from the API answer and sends a signed request. It maps an empty answer, a
 * refusal and a server failure to distinct Parameter codes. get must give its connection back to
 * the pool, a download cut off mid-body must leave no file, and the older RequstClient must fill
 * an in-feed ad the same way.
 */
package com.obrobex.videoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwoRequstClientTest {
	private final AdServer server = new AdServer();

	/**
	 * Gives the MD5 of the UTF-8 text as 32 upper-case hex digits, padded with zeros because
	 * BigInteger drops leading zero digits. Cache names and the request signature are checked
	 * against it.
	 */
	static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032X", new BigInteger(1, digest));
	}

	@Before
	public void startServer() throws Exception {
		Config.url = server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private static int post(AdResValue ad, String spaceId) {
		return SwoRequstClient.post(ad, Style.PEACOCK, spaceId, "app-1", "news", "1", "1", "1990", "sport", "5");
	}

	@Test
	public void postFillsTheAdAndSignsTheRequest() throws Exception {
		AdResValue ad = new AdResValue();
		assertEquals(Parameter.OK, post(ad, "1001"));

		assertEquals("孔雀屏视频", ad.getMainTitle());
		assertEquals(server.url("/video/peacock.mp4"), ad.getVideoUrl());
		assertEquals(server.url("/landing/peacock"), ad.getLinkUrl());
		assertEquals(server.url("/monitor/peacock/show"), ad.getShowMonitorUrl());
		assertEquals(server.url("/monitor/peacock/click"), ad.getClickMonitorUrl());
		assertEquals(3, ad.getAdMonitorValues().size());
		assertEquals(1, ad.getAdMonitorValues().get(1).type);
		assertEquals(server.url("/monitor/peacock/mid"), ad.getAdMonitorValues().get(1).url);
		assertTrue(ad.isPeacock());
		assertEquals(6, ad.getVideoDuration());
		assertEquals(server.url("/image/peacock.png"), ad.getBackground_image());
		assertEquals(md5("creative-30-1"), ad.getFileName());

		// The body the server recorded shows what was sent: style 30 for this peacock space and
		// the app id. auth_signature is the MD5 of the request id, the app and refresh_time,
		// joined in that order.
		JSONObject sent = new JSONObject(server.adRequests().get(0));
		JSONObject adunit = sent.getJSONObject("adunit");
		JSONObject space = adunit.getJSONArray("space_info").getJSONObject(0);
		assertEquals("1001", space.getString("space_id"));
		assertEquals("30", space.getString("style"));
		assertEquals("app-1", adunit.getString("app"));
		assertEquals(md5(sent.getString("id") + "app-1" + adunit.getString("refresh_time")),
				sent.getString("auth_signature"));
		assertEquals("SDK", sent.getString("channel"));
		assertEquals("2.0.1", sent.getString("version"));
	}

	@Test
	public void postReportsASpaceWithoutAds() {
		// The server holds no ads for space 9999 and answers error 204, which post reports as
		// NO_ADVER.
		assertEquals(Parameter.NO_ADVER, post(new AdResValue(), "9999"));
	}

	@Test
	public void postReportsARefusedOrFailedRequest() throws Exception {
		MockWebServer api = new MockWebServer();
		// MockWebServer serves these in order. The first post meets the error 400 body and gets
		// NOT_PASS, and the second meets the 500 and gets ERROR.
		api.enqueue(new MockResponse().setBody("{\"error\":\"400\"}"));
		api.enqueue(new MockResponse().setResponseCode(500));
		api.start();
		Config.url = api.url(AdServer.API_PATH).toString();
		try {
			assertEquals(Parameter.NOT_PASS, post(new AdResValue(), "1001"));
			assertEquals(Parameter.ERROR, post(new AdResValue(), "1001"));
		} finally {
			api.shutdown();
		}
	}

	@Test
	public void getReleasesItsConnection() {
		String answeredWithABody = server.url("/video/peacock.mp4");
		SwoRequstClient.get(answeredWithABody);
		RequstClient.get(answeredWithABody);
		// A connection still in use, such as one whose response body stayed open, would make the
		// two counts differ.
		for (OkHttpClient client : new OkHttpClient[] { SwoRequstClient.mClient, RequstClient.mClient }) {
			assertEquals(client.connectionPool().connectionCount(), client.connectionPool().idleConnectionCount());
		}
	}

	@Test
	public void downloadThatBreaksOffLeavesNoCachedVideo() throws Exception {
		MockWebServer videos = new MockWebServer();
		// There is one cut-off response for each client, and each downLoadVideo must return false
		// and remove the partial file.
		for (int i = 0; i < 2; i++) {
			videos.enqueue(new MockResponse().setBody(new Buffer().write(new byte[8192]))
					.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
		}
		videos.start();
		File file = new File(System.getProperty("java.io.tmpdir"), "broken.mp4");
		try {
			assertFalse(SwoRequstClient.downLoadVideo(videos.url("/video.mp4").toString(), file));
			assertFalse(file.exists());
			assertFalse(RequstClient.downLoadVideo(videos.url("/video.mp4").toString(), file));
			assertFalse(file.exists());
		} finally {
			videos.shutdown();
		}
	}

	@Test
	public void olderClientFillsTheAd() {
		AdResValue ad = new AdResValue();
		// The older client reports success as 0 here.
		assertEquals(0, RequstClient.post(ad, Style.INFORMATION_FLOW, "1002", "app-1", "news", "1", "1", "1990",
				"sport", "5"));
		assertEquals("信息流视频", ad.getMainTitle());
		assertTrue(ad.isInformationFlow());
		assertEquals(server.url("/monitor/flow/end"), ad.getAdMonitorValues().get(2).url);
		assertEquals(server.url("/image/flow.png"), ad.getBackground_image());
	}
}
