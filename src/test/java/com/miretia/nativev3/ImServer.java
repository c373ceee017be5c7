package com.miretia.nativev3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The IM socket's server for tests: TestServer hands the app's socket upgrade here; frames go both ways. */
public final class ImServer extends WebSocketListener implements AutoCloseable {
	private final MockWebServer server = new MockWebServer();
	public final List<String> received = new CopyOnWriteArrayList<>();
	public volatile WebSocket socket;
	/** The close code of the last socket the app closed; 0 while the current one is open. */
	public volatile int closedWith;

	public ImServer() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setHeader("Sec-WebSocket-Protocol", "miretia-newim-v1").withWebSocketUpgrade(ImServer.this);
			}
		});
		server.start();
		TestServer.INSTANCE.sockets.put("newim-ws", server.url("/newim-ws"));
	}

	private final List<WebSocket> opened = new CopyOnWriteArrayList<>();

	@Override public void onOpen(WebSocket webSocket, Response response) { closedWith = 0; socket = webSocket; opened.add(webSocket); }

	@Override public void onClosing(WebSocket webSocket, int code, String reason) { if (webSocket == socket) { socket = null; closedWith = code; } }

	@Override public void onMessage(WebSocket webSocket, String text) { received.add(text); }

	/** Sends the server's ready for uid once the app's socket is open; frames after it reach the app. */
	public void ready(ScreenDriver screen, String uid) {
		screen.until(() -> socket != null);
		send("{\"type\":\"ready\",\"uid\":\"" + uid + "\",\"provider\":\"miretia-newim-v1\"}");
		screen.until(() -> received.stream().anyMatch(frame -> frame.contains("subscribe")));
	}

	public void send(String frame) { socket.send(frame); }

	@Override public void close() throws Exception {
		for (WebSocket webSocket : opened) webSocket.close(1001, null);
		server.shutdown();
	}
}
