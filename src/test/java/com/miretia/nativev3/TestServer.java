package com.miretia.nativev3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The backend for tests: the runtime's injected OkHttpClient hands each request here. A test
 * answers "path action" (or "path" alone) with a function of the request's form fields;
 * anything unanswered gets a 503. Every request is kept in order.
 */
public final class TestServer implements Interceptor {
	public static final TestServer INSTANCE = new TestServer();
	public final List<Map<String, String>> requests = new ArrayList<>();
	private final Map<String, Function<Map<String, String>, String>> answers = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();

	public synchronized void reset() { requests.clear(); answers.clear(); files.clear(); }

	public synchronized void on(String key, Function<Map<String, String>, String> answer) { answers.put(key, answer); }

	public synchronized void on(String key, String json) { on(key, fields -> json); }

	/** Serves bytes (an image, say) at "path action" or path, typed by the path's extension. */
	public synchronized void file(String path, byte[] bytes) { files.put(path, bytes); }

	/** The first request made with action, or null. */
	public synchronized Map<String, String> request(String action) {
		for (Map<String, String> fields : requests) if (action.equals(fields.get("action"))) return fields;
		return null;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Map<String, String> fields = new HashMap<>();
		for (String name : request.url().queryParameterNames()) fields.put(name, request.url().queryParameter(name));
		if (request.body() instanceof FormBody) {
			FormBody form = (FormBody) request.body();
			for (int i = 0; i < form.size(); i++) fields.put(form.name(i), form.value(i));
		}
		if (request.body() instanceof MultipartBody) {
			// text parts by value, file parts by their size (and their SHA-256 under name.sha256)
			for (MultipartBody.Part part : ((MultipartBody) request.body()).parts()) {
				String disposition = part.headers().get("Content-Disposition");
				okio.Buffer value = new okio.Buffer();
				part.body().writeTo(value);
				String name = disposition.replaceFirst("form-data; name=\"([^\"]*)\".*", "$1");
				if (disposition.contains("filename=")) fields.put(name + ".sha256", value.sha256().hex());
				fields.put(name, disposition.contains("filename=") ? "<" + value.size() + " bytes>" : value.readUtf8());
			}
		}
		String path = request.url().encodedPath().replaceFirst("^/(api/)?", "");
		fields.put("_path", path);
		Function<Map<String, String>, String> answer;
		synchronized (this) {
			requests.add(fields);
			String file = files.containsKey(path + " " + fields.get("action")) ? path + " " + fields.get("action") : path;
			if (files.containsKey(file)) return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(files.get(file),
					MediaType.get(Objects.requireNonNullElse(java.net.URLConnection.guessContentTypeFromName(path), "application/octet-stream")))).build();
			answer = answers.get(path + " " + fields.get("action"));
			if (answer == null) answer = answers.get(path);
		}
		String body = answer == null ? null : answer.apply(fields);
		return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
				.code(body == null ? 503 : 200).message(body == null ? "Unavailable" : "OK").header("Content-Type", "application/json")
				.body(ResponseBody.create(body == null ? "" : body, MediaType.get("application/json")))
				.build();
	}
}
