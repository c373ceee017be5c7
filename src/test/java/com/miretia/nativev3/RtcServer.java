package com.miretia.nativev3;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rtc signaling server for tests: TestServer hands the app's rtc-v3 socket upgrade here. It
 * answers the auth frame with a ready for uid (every capability but hybrid) and each command by
 * the reply a test set for its type, the command's request_id put in.
 */
public final class RtcServer extends WebSocketListener implements AutoCloseable {
	/** A room id or epoch as the server writes them (32 lowercase hex). */
	public static final String ROOM = "0123456789abcdef0123456789abcdef", EPOCH = "fedcba9876543210fedcba9876543210";
	private final MockWebServer server = new MockWebServer();
	private final Map<String, Reply> replies = new ConcurrentHashMap<>();
	public final List<JSONObject> received = new CopyOnWriteArrayList<>();
	private final String uid;
	private volatile WebSocket socket;

	/** Serves uid and lets the runtime's controller connect, as the runtime's verification does. */
	public RtcServer(String uid) throws Exception {
		this.uid = uid;
		server.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setHeader("Sec-WebSocket-Protocol", "miretia-rtc-v3.1").withWebSocketUpgrade(RtcServer.this);
			}
		});
		server.start();
		TestServer.INSTANCE.sockets.put("rtc-v3/", server.url("/rtc-v3/"));
		Screens.runtime().rtc.enableAfterVerification();
	}

	/** An active live room of group 5 owned by owner, as list_rooms and room frames carry it. */
	public static JSONObject live(String owner, boolean audio) throws JSONException {
		return new JSONObject().put("id", ROOM).put("epoch", EPOCH).put("group_id", 5).put("mode", "live").put("status", "active")
				.put("owner_uid", owner).put("revision", 1).put("created_at", 1_700_000_000L).put("viewer_count", 3)
				.put("title", "周末歌会").put("live_media", audio ? "audio" : "video")
				.put("members", new org.json.JSONArray().put(new JSONObject().put("uid", owner)));
	}

	public interface Reply { JSONObject to(JSONObject command) throws JSONException; }

	public void on(String type, Reply reply) { replies.put(type, reply); }

	/** Answers list_rooms for group 5 with these rooms, on one page. */
	public void lists(JSONObject... rooms) {
		on("list_rooms", command -> new JSONObject().put("type", "rooms").put("group_id", 5).put("has_more", false)
				.put("next_before", JSONObject.NULL).put("items", new org.json.JSONArray(java.util.Arrays.asList(rooms))));
	}

	/** The last command of type the app sent, or null. */
	public JSONObject command(String type) {
		JSONObject last = null;
		for (JSONObject frame : received) if (type.equals(frame.optString("type"))) last = frame;
		return last;
	}

	@Override public void onOpen(WebSocket webSocket, Response response) { socket = webSocket; }

	@Override public void onMessage(WebSocket webSocket, String text) {
		try {
			JSONObject frame = new JSONObject(text);
			received.add(frame);
			JSONObject out = "auth".equals(frame.optString("type"))
					? new JSONObject("{\"type\":\"ready\",\"connection_id\":\"c1\",\"service_epoch\":\"s1\",\"ice_servers\":[],"
							+ "\"live_badges_version\":1,\"live_sfu_version\":1,\"group_audio_live_version\":1,\"ktv_version\":1,\"ktv_independent_version\":1}")
							.put("uid", uid).put("server_time", System.currentTimeMillis())
					: replies.containsKey(frame.optString("type")) ? replies.get(frame.optString("type")).to(frame) : null;
			if (out != null) webSocket.send(out.put("request_id", frame.optString("request_id")).toString());
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends the app's controller too, so its reconnect timer cannot reach a later test's server. */
	@Override public void close() throws Exception {
		Screens.runtime().rtc.close();
		if (socket != null) socket.close(1001, null);
		server.shutdown();
	}
}
