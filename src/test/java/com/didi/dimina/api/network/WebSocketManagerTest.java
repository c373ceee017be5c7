/*
 * Checks three transport helpers: merging response headers by case-insensitive name under the
 * first spelling, the connect timeout passed to OkHttp, and how failures are classified.
 */
package com.didi.dimina.api.network;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import okhttp3.Headers;

import org.junit.Test;

public class WebSocketManagerTest {
	@Test
	public void transportRules() {
		Map<String, String> merged = WebSocketManagerKt.mergeResponseHeaders(
				Headers.of("Set-Cookie", "a=1", "Server", "x", "set-cookie", "b=2"));
		// Both Set-Cookie spellings merge under the first one, their values joined by a comma and
		// space.
		assertEquals("{Set-Cookie=a=1, b=2, Server=x}", merged.toString());
		// A 5,000 ms timeout becomes 6,000 ms, while Integer.MAX_VALUE comes back unchanged
		// instead of overflowing.
		assertEquals(6_000L, WebSocketManagerKt.okHttpConnectTimeoutMs(5_000));
		assertEquals(Integer.MAX_VALUE, WebSocketManagerKt.okHttpConnectTimeoutMs(Integer.MAX_VALUE));
		assertEquals(TransportFailureKind.TIMEOUT, WebSocketManagerKt.classifyTransportFailure(new SocketTimeoutException()));
		// A socket timeout is classed as TIMEOUT, while a plain IOException stays UNKNOWN.
		assertEquals(TransportFailureKind.UNKNOWN, WebSocketManagerKt.classifyTransportFailure(new IOException()));
	}
}
