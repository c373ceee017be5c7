/*
 * Keeps each account's unsent chat attachments for one conversation as encrypted files on disk,
 * listed in an encrypted index stored in shared preferences. An add writes the ciphertext and then
 * an encrypted pending marker, and only after both are flushed does it commit the index row and
 * remove the marker. Any marker left behind by an interrupted add blocks new adds until it is
 * resumed, or removed through compareAndRemove. Instances for the same owner and conversation
 * share one lock object, so their index reloads and writes are serialized. The in-memory rows are
 * reloaded from preferences at the start of each locked operation.
 */
package com.miretia.nativev3.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;

import com.miretia.nativev3.crypto.SecretBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatMediaDraftStore {

  /**
   * Upper bound on a plaintext attachment (52,428,800 bytes); ciphertext reads allow up to 64
   * bytes beyond it.
   */
  public static final int MAX_BYTES = 50 * 1024 * 1024;
  public static final int MAX_ITEMS = 32;
  private static final int OPEN_CLOEXEC_API24 = 0x00080000;
  /**
   * Maps each index key to one monitor object, shared by every instance of this class in the
   * process, so separate stores for the same scope still exclude one another.
   */
  private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

  private final Object scopeLock;
  private final File directory;
  private final SecretBox box;
  private final SharedPreferences prefs;
  private final String owner;
  private final String scope;
  private final String indexKey;
  private Runnable fixtureBeforeIndexWrite;
  /**
   * Holds the last index loaded from preferences; reloadIndex clears and refills this array in
   * place.
   */
  private final JSONArray rows;

  public ChatMediaDraftStore(
      Context context, String ownerUid, String conversationType, String conversationId)
      throws Exception {
    // Both ids must be positive decimal numbers of up to 19 digits with no leading zero, so they
    // cannot contain path separators or the ':' and '_' joiners used below.
    if (ownerUid == null
        || !ownerUid.matches("[1-9][0-9]{0,18}")
        || !Arrays.asList("private", "group").contains(conversationType)
        || conversationId == null
        || !conversationId.matches("[1-9][0-9]{0,18}")) {
      throw new IllegalArgumentException("Local conversation scope invalid");
    }
    owner = ownerUid;
    // For owner "42" and private conversation "7", this gives scope "private_7", index key
    // "42:private_7" and directory files/native_chat_media/42/private_7.
    scope = conversationType + "_" + conversationId;
    indexKey = ownerUid + ":" + scope;
    scopeLock = LOCKS.computeIfAbsent(indexKey, key -> new Object());
    directory =
        new File(
            new File(new File(context.getFilesDir(), "native_chat_media"), ownerUid), scope);
    box = new SecretBox("com.miretia.reai3");
    prefs = context.getSharedPreferences("native_v3_chat_media_drafts", Context.MODE_PRIVATE);
    String protected_ = prefs.getString(indexKey, "");
    rows =
        protected_.isEmpty()
            ? new JSONArray()
            : new JSONArray(
                new String(
                    box.decrypt(Base64.decode(protected_, Base64.NO_WRAP), aad("index")),
                    StandardCharsets.UTF_8));
    // The constructor rejects an index that is oversized or malformed instead of trimming it, so a
    // bad record surfaces as an exception when the store is opened.
    if (rows.length() > MAX_ITEMS) throw new IOException("Local media index too large");
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < rows.length(); i++) {
      Draft value = new Draft(rows.getJSONObject(i));
      // Called only for its check: a key that does not match the draft key pattern throws
      // IllegalArgumentException.
      file(value.key);
      if (!seen.add(value.key)
          || !value.sha.matches("[a-f0-9]{64}")
          || value.size < 1
          || value.size > MAX_BYTES
          || !Arrays.asList("image", "voice", "video").contains(value.type)) {
        throw new IOException("Local media index invalid");
      }
    }
  }

  /**
   * Builds the purpose bytes handed to every encrypt and decrypt call, such as
   * "42:private_7:index". A blob written under one scope or purpose must be read back with the
   * same bytes.
   */
  private byte[] aad(String purpose) {
    return (indexKey + ":" + purpose).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Draft keys are "native3_chat_" followed by 32 lowercase hex digits. Anything else throws,
   * which keeps file names inside this directory.
   */
  private File file(String key) {
    if (key == null || !key.matches("native3_chat_[a-f0-9]{32}")) {
      throw new IllegalArgumentException("Local draft key invalid");
    }
    return new File(directory, key + ".enc");
  }

  /**
   * Builds a new Draft for each row, so callers get a fixed snapshot. It does not reload from
   * preferences.
   */
  public synchronized List<Draft> drafts() throws JSONException {
    List<Draft> values = new ArrayList<>();
    for (int i = 0; i < rows.length(); i++) values.add(new Draft(rows.getJSONObject(i)));
    return Collections.unmodifiableList(values);
  }

  public String ownerUid() {
    return owner;
  }

  /**
   * Field order here fixes the JSON text that confirmedAdd and resumePendingExact compare as
   * strings, so changing it changes what counts as a match.
   */
  private JSONObject draftJson(Draft draft) throws Exception {
    return new JSONObject()
        .put("key", draft.key)
        .put("type", draft.type)
        .put("mime", draft.mime)
        .put("sha256", draft.sha)
        .put("size", draft.size)
        .put("duration_ms", draft.durationMillis);
  }

  private File pendingFile(String key) {
    file(key);
    return new File(directory, key + ".pending");
  }

  /**
   * Opens the directory itself without following a symlink, confirms that it is a directory, and
   * fsyncs it so that file creations and renames inside it persist.
   */
  private void syncDirectory() throws Exception {
    FileDescriptor descriptor =
        Os.open(
            directory.getAbsolutePath(),
            OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OPEN_CLOEXEC_API24,
            0);
    try {
      if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)) {
        throw new IOException("Own draft directory required");
      }
      Os.fsync(descriptor);
    } finally {
      Os.close(descriptor);
    }
  }

  /**
   * Returns the decrypted descriptions from every pending marker. An absent directory yields an
   * empty list, while an unreadable listing, more than 32 markers or any bad marker throws instead
   * of skipping.
   */
  private List<Draft> pendingAdds() throws Exception {
    List<Draft> values = new ArrayList<>();
    if (!directory.exists()) return values;
    File[] files = directory.listFiles((p, name) -> name.endsWith(".pending"));
    if (files == null) throw new IOException("本机附件保存记录暂不能读取。");
    if (files.length > MAX_ITEMS) throw new IOException("本机待核附件过多，请保留资料。");
    for (File pending : files) {
      String key = pending.getName();
      if (!key.matches("native3_chat_[a-f0-9]{32}\\.pending")
          || !OsConstants.S_ISREG(Os.lstat(pending.getAbsolutePath()).st_mode)
          || pending.length() > 8 * 1024) {
        throw new IOException("本机原保存记录需核对。");
      }
      key = key.substring(0, key.length() - ".pending".length());
      byte[] marker = readBounded(new FileInputStream(pending), 8 * 1024);
      byte[] plain = null;
      try {
        plain = box.decrypt(marker, aad(key + ":add"));
        Draft draft = new Draft(new JSONObject(new String(plain, StandardCharsets.UTF_8)));
        // The key inside the marker must equal the key taken from its file name, so a marker
        // copied under another name is rejected.
        if (!key.equals(draft.key)
            || !draft.sha.matches("[a-f0-9]{64}")
            || draft.size < 1
            || draft.size > MAX_BYTES) {
          throw new IOException("本机原保存编号不符。");
        }
        values.add(draft);
      } finally {
        Arrays.fill(marker, (byte) 0);
        if (plain != null) Arrays.fill(plain, (byte) 0);
      }
    }
    return values;
  }

  /**
   * Loads the whole ciphertext for a draft, decrypts it and checks that the plaintext length and
   * SHA-256 hex match the recorded size and hash. Both buffers are zeroed afterwards.
   */
  private void verifyCipher(Draft draft) throws Exception {
    File cipher = file(draft.key);
    if (!OsConstants.S_ISREG(Os.lstat(cipher.getAbsolutePath()).st_mode)
        || cipher.length() > MAX_BYTES + 64L) {
      throw new IOException("原附件密文需核对。");
    }
    byte[] encrypted = readBounded(new FileInputStream(cipher), MAX_BYTES + 64);
    byte[] plain = null;
    try {
      plain = box.decrypt(encrypted, aad(draft.key));
      if (plain.length != draft.size || !sha(plain).equals(draft.sha)) {
        throw new IOException("原附件内容校验不符。");
      }
    } finally {
      Arrays.fill(encrypted, (byte) 0);
      if (plain != null) Arrays.fill(plain, (byte) 0);
    }
  }

  /**
   * After a commit, rereads the index from preferences. The stored row must serialize identically
   * to the expected draft, and its file must still decrypt to the recorded content.
   */
  private Draft confirmedAdd(Draft expected) throws Exception {
    reloadIndex();
    Draft current = find(expected.key);
    if (!draftJson(current).toString().equals(draftJson(expected).toString())) {
      throw new IOException("原附件保存描述已变化。");
    }
    verifyCipher(current);
    return current;
  }

  private void clearPending(String key) {
    File pending = pendingFile(key);
    try {
      // When the marker cannot be deleted, the method returns without a directory sync. The marker
      // then keeps blocking adds until recovery removes it.
      if (pending.exists() && !pending.delete()) return;
      syncDirectory();
    } catch (Exception ignored) {
      // A verified original remains committed; residual markers stay blocked before add.
    }
  }

  /**
   * Completes an interrupted add. The ciphertext is checked first; the row is added only if the
   * index lacks it, so a retry after a successful write does not duplicate it.
   */
  private Draft resumePending(Draft recovered) throws Exception {
    verifyCipher(recovered);
    boolean present = false;
    for (int index = 0; index < rows.length(); index++) {
      if (rows.getJSONObject(index).getString("key").equals(recovered.key)) present = true;
    }
    // A recovered draft that is not yet indexed still needs a free slot. With 32 rows already
    // present, the marker is left in place.
    if (!present && rows.length() >= MAX_ITEMS) {
      throw new IOException("本机原附件仍待核对。");
    }
    // Works on a copy because save does not touch rows; rows is refreshed only by the reloadIndex
    // inside confirmedAdd.
    JSONArray candidate = new JSONArray(rows.toString());
    if (!present) candidate.put(draftJson(recovered));
    try {
      save(candidate);
      verifyIndex(candidate);
    } catch (Exception indexWriteException) {
      // The pending marker is kept so the index write can be retried.
      throw new AddOutcomeUnknown(recovered.key);
    }
    Draft committed = confirmedAdd(recovered);
    clearPending(recovered.key);
    return committed;
  }

  /**
   * Allows an existing match: a matching pending marker is resumed, or an indexed draft with the
   * same hash and type is returned without writing again.
   */
  public Draft add(String type, String mime, int durationMillis, byte[] data)
      throws Exception {
    return add(type, mime, durationMillis, data, true);
  }

  /**
   * Always stores a new copy, even when identical content is already indexed. Any pending marker
   * still makes it throw.
   */
  public Draft addDistinct(
      String type, String mime, int durationMillis, byte[] data) throws Exception {
    return add(type, mime, durationMillis, data, false);
  }

  private synchronized Draft add(
      String type,
      String mime,
      int durationMillis,
      byte[] data,
      boolean allowExisting)
      throws Exception {
    // The instance monitor orders calls on this object; scopeLock also orders calls across other
    // instances for the same scope.
    synchronized (scopeLock) {
    reloadIndex();
    // Image MIME must be JPEG, PNG or WebP with zero duration. Voice must be audio/mp4 up to
    // 120,000 ms, and video must be video/mp4 up to 1,800,000 ms.
    if (data == null
        || data.length < 1
        || data.length > MAX_BYTES
        || !(type.equals("image") || type.equals("voice") || type.equals("video"))
        || (type.equals("image")
                && !Arrays.asList("image/jpeg", "image/png", "image/webp").contains(mime))
            || (type.equals("voice") && !mime.equals("audio/mp4"))
            || (type.equals("video") && !mime.equals("video/mp4"))
            || durationMillis < 0
            || durationMillis > (type.equals("video") ? 1_800_000 : 120_000)
            || (type.equals("image") && durationMillis != 0)) {
      throw new IllegalArgumentException("Local selected media metadata invalid");
    }
    // For voice and video, the probed duration replaces the caller's value when it is within 1,500
    // ms. For example, a declared 10,000 and a probed 11,200 is accepted and stored as 11,200,
    // while a probed 11,600 is rejected.
    int canonicalDurationMillis = durationMillis;
    if (type.equals("image")) {
      if (!mime.equals(LocalChatMediaProbe.image(data))) {
        throw new IOException("图片格式与内容不符");
      }
    } else if (type.equals("video")) {
      canonicalDurationMillis = LocalChatMediaProbe.video(data).durationMillis;
      if (Math.abs(canonicalDurationMillis - durationMillis) > 1_500) {
        throw new IOException("录音时长与原文件不符");
      }
    } else {
      canonicalDurationMillis = LocalChatMediaProbe.voice(data);
      if (Math.abs(canonicalDurationMillis - durationMillis) > 1_500) {
        throw new IOException("录音时长与原文件不符");
      }
    }
    String requestedSha = sha(data);
    List<Draft> pending = pendingAdds();
    if (allowExisting) {
      // A pending marker is resumed only when hash, type, MIME, size and canonical duration all
      // match. Any other marker stops the add below.
      for (Draft draft : pending) {
        if (draft.sha.equals(requestedSha)
            && draft.type.equals(type)
            && draft.mime.equals(mime)
            && draft.size == data.length
            && draft.durationMillis == canonicalDurationMillis) {
          return resumePending(draft);
        }
      }
    }
    if (!pending.isEmpty()) {
      throw new IOException("还有本机附件保存待核对，请先选择原附件核对。");
    }
    if (allowExisting) {
      // Reuse here compares only hash and type, so the returned draft may carry a different MIME
      // or duration than requested.
      for (Draft draft : drafts()) {
        if (draft.sha.equals(requestedSha) && draft.type.equals(type)) return draft;
      }
    }
    if (rows.length() >= MAX_ITEMS) throw new IOException("每个会话最多保留32份待发附件");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Local draft directory unavailable");
    }
    // UUID text without dashes is 32 lowercase hex digits, which matches the pattern checked in
    // file().
    String key = "native3_chat_" + UUID.randomUUID().toString().replace("-", "");
    Draft draft =
        new Draft(
            new JSONObject()
                .put("key", key)
                .put("type", type)
                .put("mime", mime)
                .put("sha256", requestedSha)
                .put("size", data.length)
                .put("duration_ms", canonicalDurationMillis));
    File tmp = new File(directory, key + ".tmp");
    File enc = file(key);
    File recoveryMarker = pendingFile(key);
    // The flags record how far the write got so the catch block undoes exactly that. Once the
    // index write starts, nothing is undone, because the commit may already have landed.
    boolean retainOutcomeUnknownOnFailure = false;
    boolean removeTmpOnFailure = false;
    boolean removeIndexedOriginalOnFailure = false;
    boolean removePendingOnFailure = false;
    try {
      // createNewFile fails if the temp name exists, so two writers cannot share one temp file.
      if (enc.exists() || recoveryMarker.exists() || !tmp.createNewFile()) {
        throw new IOException("Local original filename already exists");
      }
      removeTmpOnFailure = true;
      byte[] encrypted = null;
      try {
        encrypted = box.encrypt(data, aad(key));
        // The data is fsynced into the temp file before the rename, so the .enc name never points
        // at partly written ciphertext.
        try (FileOutputStream out = new FileOutputStream(tmp)) {
          out.write(encrypted);
          out.getFD().sync();
        }
      } finally {
        if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
      }
      if (!tmp.renameTo(enc)) throw new IOException("Local media could not be retained");
      removeTmpOnFailure = false;
      removeIndexedOriginalOnFailure = true;
      // The marker is written only after the ciphertext sits under its final name. A surviving
      // marker therefore always has a complete file that recovery can check.
      if (!recoveryMarker.createNewFile()) throw new IOException("Original pending filename exists");
      removePendingOnFailure = true;
      byte[] pendingMarker = null;
      byte[] pendingJson = null;
      try {
        pendingJson = draftJson(draft).toString().getBytes(StandardCharsets.UTF_8);
        pendingMarker = box.encrypt(pendingJson, aad(key + ":add"));
        try (FileOutputStream out = new FileOutputStream(recoveryMarker)) {
          out.write(pendingMarker);
          out.getFD().sync();
        }
      } finally {
        if (pendingJson != null) Arrays.fill(pendingJson, (byte) 0);
        if (pendingMarker != null) Arrays.fill(pendingMarker, (byte) 0);
      }
      syncDirectory();
      // When this hook is set, it runs while the ciphertext and marker are durable but the index
      // is not yet written. That is the state pendingAdds recovers from.
      Runnable beforeIndex = fixtureBeforeIndexWrite;
      if (beforeIndex != null) beforeIndex.run();
      JSONArray next = new JSONArray(rows.toString());
      next.put(draftJson(draft));
      retainOutcomeUnknownOnFailure = true;
      save(next);
      verifyIndex(next);
      Draft committed = confirmedAdd(draft);
      clearPending(key);
      return committed;
    } catch (Exception saveException) {
      // From here on the index may or may not hold the row. The ciphertext and marker are kept,
      // and the caller gets the key to resume with.
      if (retainOutcomeUnknownOnFailure) throw new AddOutcomeUnknown(key);
      // Before the index write, rollback removes only the files this call created, in the reverse
      // order of their creation.
      if (removeTmpOnFailure && tmp.exists()) tmp.delete();
      if (removePendingOnFailure && recoveryMarker.exists()) recoveryMarker.delete();
      if (removeIndexedOriginalOnFailure && enc.exists()) enc.delete();
      throw saveException;
    }
    }
  }

  /**
   * Thrown when the index may or may not have committed. originalKey identifies the pending marker
   * whose draft can be passed to resumePendingExact.
   */
  public static final class AddOutcomeUnknown extends IOException {
    public final String originalKey;

    AddOutcomeUnknown(String key) {
      super("本机附件保存结果待核对，请保留应用数据。");
      this.originalKey = key;
    }
  }

  /**
   * Only keys listed in this scope's index are readable. The returned plaintext passed its size
   * and hash checks and is not zeroed here; on a mismatch it is zeroed before the throw.
   */
  public synchronized byte[] read(String key) throws Exception {
    Draft draft = find(key);
    File file = file(key);
    if (!file.isFile() || file.length() > MAX_BYTES + 64L) {
      throw new IOException("Local media unavailable");
    }
    byte[] encrypted = null;
    byte[] plain;
    try {
      encrypted = readBounded(new FileInputStream(file), MAX_BYTES + 64);
      plain = box.decrypt(encrypted, aad(key));
    } finally {
      if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
    }
    if (plain.length != draft.size || !sha(plain).equals(draft.sha)) {
      Arrays.fill(plain, (byte) 0);
      throw new IOException("Local draft checksum mismatch");
    }
    return plain;
  }

  /**
   * Recovers one pending add chosen by the caller. Exactly one marker must carry the key, and its
   * description must equal expected field for field.
   */
  synchronized Draft resumePendingExact(Draft expected) throws Exception {
    synchronized (scopeLock) {
      reloadIndex();
      Draft recovered = null;
      for (Draft draft : pendingAdds()) {
        if (!draft.key.equals(expected.key)) continue;
        if (recovered != null) throw new IOException("本机原附件编号重复。");
        recovered = draft;
      }
      if (recovered == null || !draftJson(recovered).toString().equals(draftJson(expected).toString())) {
        throw new IOException("待核附件已变化，请重新打开列表。");
      }
      // Rechecks the metadata rules from add against the marker, because a marker's contents are
      // only checked for key, hash and size when read.
      boolean imagePending = recovered.type.equals("image")
          && Arrays.asList("image/jpeg", "image/png", "image/webp").contains(recovered.mime)
          && recovered.durationMillis == 0;
      boolean voicePending = (recovered.type.equals("voice") && recovered.mime.equals("audio/mp4")
          || recovered.type.equals("video") && recovered.mime.equals("video/mp4"))
          && recovered.durationMillis >= 0
          && recovered.durationMillis
              <= (recovered.type.equals("video") ? 1_800_000 : 120_000);
      if (!imagePending && !voicePending) throw new IOException("本机原附件格式待核对。");
      verifyCipher(recovered);
      // Decrypts the file a second time so that the content probes run on the recovered plaintext.
      // resumePending then verifies the ciphertext again before indexing.
      byte[] encrypted = readBounded(new FileInputStream(file(recovered.key)), MAX_BYTES + 64);
      byte[] plain = null;
      try {
        plain = box.decrypt(encrypted, aad(recovered.key));
        if (plain.length != recovered.size || !sha(plain).equals(recovered.sha)) {
          throw new IOException("原附件内容校验不符。");
        }
        if (recovered.type.equals("image")) {
          if (!recovered.mime.equals(LocalChatMediaProbe.image(plain))) {
            throw new IOException("原图片格式需核对。");
          }
        } else {
          int actual =
              recovered.type.equals("video")
                  ? LocalChatMediaProbe.video(plain).durationMillis
                  : LocalChatMediaProbe.voice(plain);
          if (Math.abs(actual - recovered.durationMillis) > 1_500) {
            throw new IOException("原录音时长需核对。");
          }
        }
      } finally {
        Arrays.fill(encrypted, (byte) 0);
        if (plain != null) Arrays.fill(plain, (byte) 0);
      }
      return resumePending(recovered);
    }
  }

  /**
   * Lists the marker descriptions for recovery. It reloads the index first but does not compare
   * markers against it.
   */
  public synchronized List<Draft> pendingDraftsForRecovery() throws Exception {
    synchronized (scopeLock) {
      reloadIndex();
      return Collections.unmodifiableList(pendingAdds());
    }
  }

  /**
   * Falls back to a pending marker so that an add which never reached the index can still be
   * removed.
   */
  private Draft findForRemoval(String key) throws Exception {
    try {
      return find(key);
    } catch (IOException missingFromIndex) {
      for (Draft draft : pendingAdds()) {
        if (draft.key.equals(key)) return draft;
      }
      throw missingFromIndex;
    }
  }

  public boolean sameScope(String ownerUid, String conversationType, String conversationId) {
    // True only when the owner matches and the type and id join into this store's scope, for
    // example ("42", "private", "7") against "private_7".
    return owner.equals(ownerUid) && scope.equals(conversationType + "_" + conversationId);
  }

  /**
   * Removes a draft only if the caller's view of type, MIME, hash and size still matches. A
   * mismatch throws before any file or index change.
   */
  public synchronized void compareAndRemove(
      String key, String expectedType, String expectedMime, String expectedSha, int expectedSize)
      throws Exception {
    synchronized (scopeLock) {
      reloadIndex();
      Draft draft = findForRemoval(key);
      if (!draft.type.equals(expectedType)
          || !draft.mime.equals(expectedMime)
          || !draft.sha.equals(expectedSha)
          || draft.size != expectedSize) {
        throw new IOException("原附件已变化，未删除任何文件。");
      }
      // For a draft known only from a marker, next equals the current rows, and the save simply
      // rewrites the same index.
      JSONArray next = new JSONArray();
      for (int index = 0; index < rows.length(); index++) {
        if (!key.equals(rows.getJSONObject(index).getString("key"))) {
          next.put(rows.getJSONObject(index));
        }
      }
      // The index is committed and read back before the ciphertext is deleted. A failed delete
      // then leaves an unlisted file, never a row pointing at a missing file.
      save(next);
      verifyIndex(next);
      // save does not update rows, so the removed row is dropped from memory here, walking
      // backwards so that removals do not shift unvisited indices.
      for (int index = rows.length() - 1; index >= 0; index--) {
        if (key.equals(rows.getJSONObject(index).getString("key"))) rows.remove(index);
      }
      File cipher = file(key);
      if (cipher.exists() && !cipher.delete()) {
        throw new IOException("本机附件密文待清理，原发送编号已归档。");
      }
      clearPending(key);
    }
  }

  /**
   * Like compareAndRemove but without the metadata check or the pending fallback. The key must be
   * indexed, and any marker for it is left as is.
   */
  public synchronized void remove(String key) throws Exception {
    synchronized (scopeLock) {
    reloadIndex();
    find(key);
    JSONArray next = new JSONArray();
    for (int index = 0; index < rows.length(); index++) {
      if (!key.equals(rows.getJSONObject(index).getString("key"))) next.put(rows.getJSONObject(index));
    }
    save(next);
    verifyIndex(next);
    for (int index = rows.length() - 1; index >= 0; index--) {
      if (key.equals(rows.getJSONObject(index).getString("key"))) rows.remove(index);
    }
    File cipher = file(key);
    if (cipher.exists() && !cipher.delete()) {
      throw new IOException("本机附件已移除，临时密文待清理");
    }
    }
  }

  /**
   * Checks the key format before searching the current rows, so malformed keys fail with
   * IllegalArgumentException rather than the not-found IOException.
   */
  private Draft find(String key) throws Exception {
    file(key);
    for (Draft draft : drafts()) if (draft.key.equals(key)) return draft;
    throw new IOException("Local media does not belong to this account and conversation");
  }

  /**
   * Rejects stored Base64 longer than 32,768 characters before decoding, then validates every row
   * before touching rows, so a bad index leaves the previous rows in place.
   */
  private void reloadIndex() throws Exception {
    String protected_ = prefs.getString(indexKey, "");
    if (protected_.length() > 32_768) throw new IOException("Local draft index too large");
    JSONArray next =
        protected_.isEmpty()
            ? new JSONArray()
            : new JSONArray(
                new String(
                    box.decrypt(Base64.decode(protected_, Base64.NO_WRAP), aad("index")),
                    StandardCharsets.UTF_8));
    if (next.length() > MAX_ITEMS) throw new IOException("Local draft index too large");
    Set<String> seen = new HashSet<>();
    for (int index = 0; index < next.length(); index++) {
      Draft draft = new Draft(next.getJSONObject(index));
      file(draft.key);
      if (!seen.add(draft.key)
          || !draft.sha.matches("[a-f0-9]{64}")
          || draft.size < 1
          || draft.size > MAX_BYTES) {
        throw new IOException("Local draft index invalid");
      }
    }
    for (int index = rows.length() - 1; index >= 0; index--) rows.remove(index);
    for (int index = 0; index < next.length(); index++) rows.put(next.getJSONObject(index));
  }

  /**
   * Reads back what preferences now hold and requires its JSON text to equal what was written. Any
   * difference is reported as an unknown outcome, not as a failure.
   */
  private void verifyIndex(JSONArray expected) throws Exception {
    String protected_ = prefs.getString(indexKey, "");
    if (protected_.length() > 32_768) {
      throw new IOException("Local draft commit outcome unknown");
    }
    byte[] plain = box.decrypt(Base64.decode(protected_, Base64.NO_WRAP), aad("index"));
    try {
      JSONArray actual = new JSONArray(new String(plain, StandardCharsets.UTF_8));
      if (!actual.toString().equals(expected.toString())) {
        throw new IOException("Local draft commit outcome unknown; encrypted source preserved");
      }
    } finally {
      Arrays.fill(plain, (byte) 0);
    }
  }

  private void save(JSONArray next) throws Exception {
    byte[] json = next.toString().getBytes(StandardCharsets.UTF_8);
    byte[] encrypted = box.encrypt(json, aad("index"));
    try {
      // commit() writes synchronously and returns false when the write fails, which is turned into
      // an exception here.
      if (!prefs.edit()
          .putString(indexKey, Base64.encodeToString(encrypted, Base64.NO_WRAP))
          .commit()) {
        throw new IOException("Local draft index not retained");
      }
    } finally {
      Arrays.fill(json, (byte) 0);
      Arrays.fill(encrypted, (byte) 0);
    }
  }

  /**
   * Reads the stream to the end into memory and closes it in every case. The limit must lie from 1
   * to MAX_BYTES + 64; for example, a limit of 8,192 fails as soon as the total read reaches 8,193
   * bytes.
   */
  public static byte[] readBounded(InputStream input, int limit) throws IOException {
    if (limit < 1 || limit > MAX_BYTES + 64) {
      throw new IOException("Local media limit invalid");
    }
    try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = source.read(buffer)) != -1) {
        if (output.size() + read > limit) throw new IOException("文件超过本机附件大小限制");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Produces 64 lowercase hex characters, the same form that the index and marker checks match
   * against.
   */
  private static String sha(byte[] bytes) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return out.toString();
  }

  /**
   * Immutable view of one index row or marker. JSON "sha256" and "duration_ms" map to sha and
   * durationMillis, and a missing field makes the constructor throw JSONException.
   */
  public static final class Draft {
    public final String key;
    public final String type;
    public final String mime;
    public final String sha;
    public final int size;
    public final int durationMillis;

    Draft(JSONObject value) throws JSONException {
      key = value.getString("key");
      type = value.getString("type");
      mime = value.getString("mime");
      sha = value.getString("sha256");
      size = value.getInt("size");
      durationMillis = value.getInt("duration_ms");
    }
  }
}
