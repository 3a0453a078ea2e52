/*
 * Stand-in for the ad API (POST /check/api/sdk) and for the monitor and video URLs of its ads, on
 * MockWebServer on this machine. It answers with the ads that ads.json holds for the requested
 * spaces ("{server}" in that file becomes this server's address), {"error":"204"} when it has none,
 * answers the monitor URLs with 200 and records them, and the video URLs with a few bytes.
 */
package adserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class AdServer extends Dispatcher {
	public static final String API_PATH = "/check/api/sdk";
	public static final byte[] VIDEO = "not really an mp4".getBytes(StandardCharsets.UTF_8);

	private final MockWebServer server = new MockWebServer();
	private final List<String> adRequests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> monitored = Collections.synchronizedList(new ArrayList<String>());
	private JsonObject ads;

	/** Starts the server and gives the ad API's address. */
	public String start() throws IOException {
		server.setDispatcher(this);
		server.start();
		try (InputStream in = AdServer.class.getResourceAsStream("/ads.json")) {
			String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			ads = JsonParser.parseString(json.replace("{server}", url(""))).getAsJsonObject();
		}
		return url(API_PATH);
	}

	public void stop() throws IOException {
		server.shutdown();
	}

	public String url(String path) {
		return "http://" + server.getHostName() + ":" + server.getPort() + path;
	}

	/** The bodies of the ad requests received, oldest first. */
	public List<String> adRequests() {
		return adRequests;
	}

	/** The paths of the monitor URLs called, oldest first. */
	public List<String> monitored() {
		return monitored;
	}

	/** Waits up to five seconds for a monitor path to be called. */
	public boolean awaitMonitored(String path) throws InterruptedException {
		for (int i = 0; i < 100 && !monitored.contains(path); i++) {
			Thread.sleep(50);
		}
		return monitored.contains(path);
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		String path = request.getPath();
		if ("POST".equals(request.getMethod()) && API_PATH.equals(path)) {
			String body = request.getBody().readUtf8();
			adRequests.add(body);
			return answer(body);
		}
		if (path.startsWith("/monitor/")) {
			monitored.add(path);
			return new MockResponse();
		}
		if (path.startsWith("/video/")) {
			return new MockResponse().setBody(new Buffer().write(VIDEO));
		}
		return new MockResponse().setResponseCode(404);
	}

	private MockResponse answer(String body) {
		JsonArray spaces = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("adunit")
				.getAsJsonArray("space_info");
		JsonArray found = new JsonArray();
		for (JsonElement space : spaces) {
			JsonElement held = ads.get(space.getAsJsonObject().get("space_id").getAsString());
			if (held != null) {
				found.addAll(held.getAsJsonArray());
			}
		}
		JsonObject answer = new JsonObject();
		if (found.size() == 0) {
			answer.addProperty("error", "204");
		} else {
			answer.add("ads", found);
		}
		return new MockResponse().setBody(answer.toString());
	}
}
