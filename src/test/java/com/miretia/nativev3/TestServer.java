package com.miretia.nativev3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The backend for tests: the runtime's injected OkHttpClient hands each request here. A test
 * answers "path action" (or "path" alone) with a function of the request's form (or JSON object) fields;
 * anything unanswered gets a 503. Every request is kept in order.
 */
public final class TestServer implements Interceptor {
	public static final TestServer INSTANCE = new TestServer();
	public final List<Map<String, String>> requests = new ArrayList<>();
	private final Map<String, Function<Map<String, String>, String>> answers = new HashMap<>();
	/** Where the IM socket's upgrade goes when a test runs a socket server (MockWebServer); else it gets a 503. */
	public volatile okhttp3.HttpUrl socket;

	private volatile int generation;

	public synchronized void reset() { generation++; requests.clear(); answers.clear(); socket = null; }

	/** The interceptor for this test's runtime: an earlier test's runtime (its timers live on) gets 503s, unrecorded. */
	public Interceptor current() {
		int mine = generation;
		return chain -> mine == generation ? intercept(chain) : reply(chain.request(), null);
	}

	public synchronized void on(String key, Function<Map<String, String>, String> answer) { answers.put(key, answer); }

	public synchronized void on(String key, String json) { on(key, fields -> json); }

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Map<String, String> fields = new HashMap<>();
		for (String name : request.url().queryParameterNames()) fields.put(name, request.url().queryParameter(name));
		if (request.body() instanceof FormBody) {
			FormBody form = (FormBody) request.body();
			for (int i = 0; i < form.size(); i++) fields.put(form.name(i), form.value(i));
		} else if (request.body() != null && String.valueOf(request.body().contentType()).startsWith("application/json")) {
			okio.Buffer json = new okio.Buffer();
			request.body().writeTo(json);
			try {
				org.json.JSONObject object = new org.json.JSONObject(json.readUtf8());
				for (java.util.Iterator<String> names = object.keys(); names.hasNext(); ) { String name = names.next(); fields.put(name, String.valueOf(object.get(name))); }
			} catch (org.json.JSONException notAnObject) { }
		}
		String path = request.url().encodedPath().replaceFirst("^/(api/)?", "");
		fields.put("_path", path);
		Function<Map<String, String>, String> answer;
		synchronized (this) {
			requests.add(fields);
			answer = answers.get(path + " " + fields.get("action"));
			if (answer == null) answer = answers.get(path);
		}
		if (socket != null && path.equals("newim-ws")) return chain.proceed(request.newBuilder().url(socket).build());
		return reply(request, answer == null ? null : answer.apply(fields));
	}

	private static Response reply(Request request, String body) {
		return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
				.code(body == null ? 503 : 200).message(body == null ? "Unavailable" : "OK")
				.body(ResponseBody.create(body == null ? "" : body, MediaType.get("application/json")))
				.build();
	}
}
