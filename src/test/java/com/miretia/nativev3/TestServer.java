package com.miretia.nativev3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * The backend for tests: the runtime's injected OkHttpClient hands each request here. A test
 * answers "path action" (or "path" alone) with a function of the request's form (or JSON object) fields;
 * anything unanswered gets a 503, and a bare three-digit answer ("401") is sent as that status with no body.
 * Every request is kept in order, with its host as "_host"; a multipart part counts as a field named as its
 * Content-Disposition names it; any other body also stands whole under "_body". file() answers with bytes of a given type.
 */
public final class TestServer implements Interceptor {
	public static final TestServer INSTANCE = new TestServer();
	public final List<Map<String, String>> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
	private final Map<String, Answer> answers = new HashMap<>();
	private final Map<String, Supplier<ResponseBody>> files = new HashMap<>();

	/** A reply (null: none) to a request's fields; it may throw, e.g. while building JSON. */
	public interface Answer { String apply(Map<String, String> fields) throws Exception; }
	/** Socket servers (MockWebServer) by path: a web socket upgrade to that path goes there instead of getting a 503. */
	public final Map<String, okhttp3.HttpUrl> sockets = new java.util.concurrent.ConcurrentHashMap<>();

	public synchronized void file(String key, byte[] bytes, String type) { files.put(key, () -> ResponseBody.create(bytes, MediaType.get(type))); }

	/** Serves bytes at a path (or "path action"), typed by the path's file extension. */
	public void file(String key, byte[] bytes) {
		file(key, bytes, Objects.requireNonNullElse(java.net.URLConnection.guessContentTypeFromName(key), "application/octet-stream"));
	}

	private volatile int generation;

	public synchronized void reset() { requests.clear(); answers.clear(); files.clear(); sockets.clear(); }

	/** The interceptor for this test's runtime: an earlier test's runtime (its timers live on) gets 503s, unrecorded. */
	public Interceptor current() {
		int mine = ++generation;
		return chain -> mine == generation ? intercept(chain) : reply(chain.request(), null, null);
	}

	public synchronized void on(String key, Answer answer) { answers.put(key, answer); }

	public synchronized void on(String key, String json) { on(key, fields -> json); }

	/** The first request made with action; null when none has come within a second (on the main thread, its looper running). */
	public Map<String, String> request(String action) {
		return arriving(() -> {
			synchronized (this) {
				for (Map<String, String> fields : requests) if (action.equals(fields.get("action"))) return fields;
				return null;
			}
		});
	}

	/** What lookup finds, giving a request still on its way up to a second when asked on the main thread. */
	static Map<String, String> arriving(Supplier<Map<String, String>> lookup) {
		Map<String, String> found = lookup.get();
		boolean main = Looper.getMainLooper() != null && Looper.myLooper() == Looper.getMainLooper();
		for (long end = System.currentTimeMillis() + 1000; found == null && main && System.currentTimeMillis() < end; found = lookup.get()) {
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
			shadowOf(Looper.getMainLooper()).idle();
		}
		return found;
	}

	/** The requests sent with this action, or to this path, oldest first. */
	public synchronized List<Map<String, String>> sent(String actionOrPath) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> request : requests)
			if (actionOrPath.equals(request.get("action")) || actionOrPath.equals(request.get("_path"))) out.add(request);
		return out;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Map<String, String> fields = new HashMap<>();
		for (String name : request.url().queryParameterNames()) fields.put(name, request.url().queryParameter(name));
		if (request.body() instanceof FormBody) {
			FormBody form = (FormBody) request.body();
			for (int i = 0; i < form.size(); i++) fields.put(form.name(i), form.value(i));
		} else if (request.body() != null && !(request.body() instanceof MultipartBody)) {
			okio.Buffer raw = new okio.Buffer();
			request.body().writeTo(raw);
			String text = raw.readUtf8();
			fields.put("_body", text);
			if (String.valueOf(request.body().contentType()).startsWith("application/json")) try {
				org.json.JSONObject object = new org.json.JSONObject(text);
				for (java.util.Iterator<String> names = object.keys(); names.hasNext(); ) { String name = names.next(); fields.put(name, String.valueOf(object.get(name))); }
			} catch (org.json.JSONException notAnObject) { }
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
		fields.put("_host", request.url().host());
		Answer answer;
		Supplier<ResponseBody> file;
		synchronized (this) {
			requests.add(fields);
			answer = answers.get(path + " " + fields.get("action"));
			if (answer == null) answer = answers.get(path);
			file = files.getOrDefault(path + " " + fields.get("action"), files.get(path));
		}
		if (sockets.containsKey(path)) return chain.proceed(request.newBuilder().url(sockets.get(path)).build());
		try {
			return reply(request, answer == null ? null : answer.apply(fields), file);
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Response reply(Request request, String body, Supplier<ResponseBody> file) {
		int code = file != null ? 200 : body == null ? 503 : body.matches("\\d{3}") ? Integer.parseInt(body) : 200;
		return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
				.code(code).message(code == 200 ? "OK" : "Unavailable")
				.header("Content-Type", file != null ? String.valueOf(file.get().contentType()) : "application/json")
				.body(file != null ? file.get() : ResponseBody.create(code != 200 ? "" : body, MediaType.get("application/json")))
				.build();
	}
}
