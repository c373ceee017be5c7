/*
 * Keeps an unresolved media intent per uid and stream in a row store, with its kind, course and
 * fields sealed through a codec whose associated data binds uid, stream, key and hash. claim
 * writes a "persisted" row, beforeDispatch moves it to "dispatching", and resolve marks it
 * "resolved" with no sealed data; each step re-reads the row to confirm the write. On a failure
 * the store calls rows.restore and rethrows, and if that restore also fails, the next call retries
 * it before any work. All public methods are synchronized on the store.
 */
package com.miretia.nativev3.learning;

import android.content.Context;

import com.miretia.nativev3.crypto.SecretBox;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public final class LearningMediaPendingStore {
	/**
	 * The package-private constructor accepts any implementation in place of AndroidCodec.
	 */
	interface Codec { byte[] seal(LearningMediaIntent intent) throws Exception;
		LearningMediaIntent open(LearningOperationStore.Row row) throws Exception; }
	static final class AndroidCodec implements Codec {
		private final SecretBox box = new SecretBox("com.miretia.reai3");
		@Override
		public byte[] seal(LearningMediaIntent intent) throws Exception {
			// The sealed payload holds only kind, course_id and fields; uid, key, stream and hash
			// travel in the row and the associated data. The plaintext buffer is zeroed in
			// finally.
			byte[] data = new JSONObject().put("kind", intent.kind).put(
				"course_id", intent.courseId).put("fields", new JSONObject(
				intent.fields)).toString().getBytes(StandardCharsets.UTF_8);
			try { return box.encrypt(data, aad(intent.uid, intent.stream,
				intent.key, intent.hash)); } finally { Arrays.fill(data, (byte) 0); }
		}
		@Override
		public LearningMediaIntent open(LearningOperationStore.Row row) throws Exception {
			// The associated data is rebuilt from the row's own columns, and the intent
			// constructor then reruns all validation and recomputes the hash.
			byte[] data = box.decrypt(row.sealed, aad(row.uid, row.stream,
				row.key, row.hash));
			try {
				JSONObject value = new JSONObject(new String(data,
					StandardCharsets.UTF_8));
				JSONObject child = value.getJSONObject("fields");
				Map<String, String> fields = new TreeMap<>();
				Iterator<String> names = child.keys();
				while (names.hasNext()) { String name = names.next();
					fields.put(name, LearningMediaIntent.s(child, name)); }
				return new LearningMediaIntent(row.uid, row.key,
					LearningMediaIntent.s(value, "kind"),
					LearningMediaIntent.s(value, "course_id"), fields);
			} finally { Arrays.fill(data, (byte) 0); }
		}
	}
	private final LearningOperationStore.Rows rows;
	private final Codec codec;
	/**
	 * Stays true only when a restore after a failure also failed.
	 */
	private boolean poisoned;
	private boolean closed;
	public LearningMediaPendingStore(Context context) {
		this(new LearningOperationStore.SqliteRows(context,
			"native_v31_learning_pending.db"), new AndroidCodec());
	}
	LearningMediaPendingStore(LearningOperationStore.Rows rows, Codec codec) {
		this.rows = rows;
		this.codec = codec;
	}
	/**
	 * For example, uid "u1", stream "media", key K and hash H give
	 * "learning31-media:u1:media:K:H".
	 */
	private static byte[] aad(String uid, String stream, String key, String hash) {
		return ("learning31-media:" + uid + ":" + stream + ":" + key + ":" +
			hash).getBytes(StandardCharsets.UTF_8);
	}
	private void healthy() throws Exception {
		if (closed) throw new IllegalStateException("Media store disposed");
		if (poisoned) { rows.restore(); poisoned = false; }
	}
	/**
	 * Always rethrows the original error, with any restore error attached as suppressed.
	 */
	private void failure(Exception error) throws Exception {
		poisoned = true;
		try { rows.restore(); poisoned = false; } catch (Exception restore) {
			error.addSuppressed(restore); }
		throw error;
	}
	private LearningMediaIntent open(LearningOperationStore.Row row) throws Exception {
		// A missing or resolved row means nothing is pending; any other state must be persisted or
		// dispatching with sealed data.
		if (row == null || row.state.equals("resolved")) return null;
		if (row.sealed == null || !Arrays.asList("persisted", "dispatching").
			contains(row.state)) throw new IllegalStateException("Media row not confirmed");
		LearningMediaIntent value = codec.open(row);
		// The hash is recomputed from the decoded fields, so changed fields appear here as a hash
		// mismatch.
		if (!value.uid.equals(row.uid) || !value.key.equals(row.key) ||
			!value.stream.equals(row.stream) || !value.hash.equals(row.hash))
			throw new IllegalStateException("Owned media identity changed");
		return value;
	}
	/**
	 * Confirms that the stored row still holds exactly this intent's key, hash, fields and course.
	 */
	private LearningOperationStore.Row original(LearningMediaIntent intent)
		throws Exception {
		LearningOperationStore.Row row = rows.read(intent.uid, intent.stream);
		LearningMediaIntent value = open(row);
		if (value == null || !value.key.equals(intent.key) || !value.hash.equals(
			intent.hash) || !value.fields.equals(intent.fields) ||
			!value.courseId.equals(intent.courseId))
			throw new IllegalStateException("Original durable media intent required");
		return row;
	}
	public synchronized LearningMediaIntent pending(String uid, String stream)
		throws Exception {
		Learning.id(uid, false);
		if (!Arrays.asList("upload", "media").contains(stream))
			throw new IllegalArgumentException("Owned media stream required");
		healthy();
		try { return open(rows.read(uid, stream)); } catch (Exception error) {
			failure(error); return null; }
	}
	public synchronized void claim(LearningMediaIntent intent) throws Exception {
		healthy();
		try {
			// A new intent is refused while an earlier one for the same uid and stream is
			// unresolved.
			if (open(rows.read(intent.uid, intent.stream)) != null)
				throw new IllegalStateException("原文件或资料提交结果待核对");
			byte[] sealed = codec.seal(intent);
			rows.claim(new LearningOperationStore.Row(intent.uid, intent.stream,
				intent.key, intent.hash, "persisted", sealed));
			// Reads the row back to confirm the write holds this intent.
			original(intent);
		} catch (Exception error) { failure(error); }
	}
	public synchronized void beforeDispatch(LearningMediaIntent intent)
		throws Exception {
		healthy();
		try { rows.dispatch(original(intent));
			// A second read confirms the state change was stored.
			if (!original(intent).state.equals("dispatching"))
				throw new IllegalStateException("Media dispatch not durable"); }
		catch (Exception error) { failure(error); }
	}
	public synchronized void resolve(LearningMediaIntent intent) throws Exception {
		healthy();
		try { rows.resolve(original(intent));
			LearningOperationStore.Row value = rows.read(intent.uid, intent.stream);
			// original cannot be used here because open returns null for resolved rows, so the row
			// is checked field by field, including that the sealed data is gone.
			if (value == null || !value.key.equals(intent.key) || !value.hash.
				equals(intent.hash) || !value.state.equals("resolved") ||
				value.sealed != null)
				throw new IllegalStateException("Media resolution not durable"); }
		catch (Exception error) { failure(error); }
	}
	public synchronized void close() throws Exception {
		// Repeat calls do nothing; the first calls rows.restore.
		if (closed) return; closed = true; rows.restore();
	}
}
