/*
 * Checks SwoCleanManager against the local ad server. clearCache asks the API for the current ads
 * of the given spaces and deletes videos in that style's folder not named after one of them,
 * leaving the other style's folder alone. A failed API call deletes nothing, and clearAll removes
 * both style folders with their contents. The manager is a singleton, while each test starts its
 * own server and points Config.url at it.
 */
package com.obrobex.videoView;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;

import java.io.File;
import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwoCleanManagerTest {
	private final AdServer server = new AdServer();
	private final SwoCleanManager manager = SwoCleanManager.getInstance();
	private final File peacock = new File(Config.DOWNLOAD_DIRECTORY_NAME_PEACOCK);
	private final File flow = new File(Config.DOWNLOAD_DIRECTORY_NAME_INFORMATIONFLOW);

	@Before
	public void startServer() throws Exception {
		Config.url = server.start();
		peacock.mkdirs();
		flow.mkdirs();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Makes an empty file, creating missing folders first.
	 */
	private static File video(File folder, String name) throws Exception {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	private void clearCache(int style, String spaceId) {
		ArrayList<SwoRequstClient.space_info> spaces = new ArrayList<>();
		spaces.add(new SwoRequstClient.space_info(style, spaceId, "1"));
		manager.clearCache(spaces, "app-1", "news", "1", "1990", "sport", "5");
	}

	@Test
	public void clearCacheKeepsTheVideosOfCurrentAdsInTheStylesFolder() throws Exception {
		File current = video(peacock, SwoRequstClientTest.md5("creative-30-1") + ".mp4");
		File old = video(peacock, "old.mp4");
		File otherStyle = video(flow, "old.mp4");
		clearCache(Style.PEACOCK, "1001");
		assertTrue(current.exists());
		assertFalse(old.exists());
		assertTrue(otherStyle.exists());

		File currentFlow = video(flow, SwoRequstClientTest.md5("creative-40-1") + ".mp4");
		// Clearing the in-feed space keeps its current video and now removes the stale one left in
		// the flow folder.
		clearCache(Style.INFORMATION_FLOW, "1002");
		assertTrue(currentFlow.exists());
		assertFalse(otherStyle.exists());
	}

	@Test
	public void clearCacheDeletesNothingWhenTheApiFails() throws Exception {
		clearCache(Style.PEACOCK, "1001");
		File cached = video(flow, "cached.mp4");
		MockWebServer api = new MockWebServer();
		// A 500 from the API must leave the flow folder untouched.
		api.enqueue(new MockResponse().setResponseCode(500));
		api.start();
		Config.url = api.url(AdServer.API_PATH).toString();
		try {
			clearCache(Style.INFORMATION_FLOW, "1002");
		} finally {
			api.shutdown();
		}
		assertTrue(cached.exists());
	}

	@Test
	public void clearAllDeletesTheCachedVideosOfBothStyles() throws Exception {
		File peacockVideo = video(peacock, "a.mp4");
		// A nested folder checks that clearAll removes subfolders and the style folder itself.
		File flowVideo = video(new File(flow, "nested"), "b.mp4");
		manager.clearAll();
		assertFalse(peacockVideo.exists());
		assertFalse(flowVideo.exists());
		assertFalse(flow.exists());
	}
}
