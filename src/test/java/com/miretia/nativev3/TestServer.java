package com.miretia.nativev3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The backend for tests: the runtime's injected OkHttpClient hands each request here. A test
 * answers "path action" (or "path" alone) with a function of the request's form fields;
 * anything unanswered gets a 503, and a bare three-digit answer ("401") is sent as that status with no body.
 * Every request is kept in order, with its host as "_host".
 */
public final class TestServer implements Interceptor {
	public static final TestServer INSTANCE = new TestServer();
	public final List<Map<String, String>> requests = new ArrayList<>();
	private final Map<String, Answer> answers = new HashMap<>();

	/** A reply (null: none) to a request's fields; it may throw, e.g. while building JSON. */
	public interface Answer { String apply(Map<String, String> fields) throws Exception; }

	public synchronized void reset() { requests.clear(); answers.clear(); }

	public synchronized void on(String key, Answer answer) { answers.put(key, answer); }

	public synchronized void on(String key, String json) { on(key, fields -> json); }

	/** The first request made with action, or null. */
	public synchronized Map<String, String> request(String action) {
		for (Map<String, String> fields : requests) if (action.equals(fields.get("action"))) return fields;
		return null;
	}

	/** Every request made with action, in order. */
	public synchronized List<Map<String, String>> all(String action) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> fields : requests) if (action.equals(fields.get("action"))) found.add(fields);
		return found;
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
		String path = request.url().encodedPath().replaceFirst("^/(api/)?", "");
		fields.put("_path", path);
		fields.put("_host", request.url().host());
		Answer answer;
		synchronized (this) {
			requests.add(fields);
			answer = answers.get(path + " " + fields.get("action"));
			if (answer == null) answer = answers.get(path);
		}
		String body;
		try {
			body = answer == null ? null : answer.apply(fields);
		} catch (Exception e) {
			throw new IOException(e);
		}
		int code = body == null ? 503 : body.matches("\\d{3}") ? Integer.parseInt(body) : 200;
		return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
				.code(code).message(code == 200 ? "OK" : "Unavailable").header("Content-Type", "application/json")
				.body(ResponseBody.create(code != 200 ? "" : body, MediaType.get("application/json")))
				.build();
	}
}
