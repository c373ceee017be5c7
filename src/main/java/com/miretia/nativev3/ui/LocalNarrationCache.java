/*
 * Turns a narration script into offline Chinese speech files with the device TextToSpeech engine,
 * and reports the result once through Reply. start splits the script into captions of at most 100
 * code points and creates the engine. Its init callback, reposted to the main looper, picks an
 * offline zh voice and queues one synthesizeToFile per caption. Each onDone goes to complete,
 * which checks file sizes and, after the last one, builds the JSON asset list. finish delivers at
 * most once and deletes the files on failure, and close abandons the run and deletes them. The
 * current supplier is rechecked at each step, and when it returns false the work is dropped with
 * no reply.
 */
package com.miretia.nativev3.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalNarrationCache implements AutoCloseable {
    /**
     * Called either with the asset array and an empty error, or with null and a message.
     */
    public interface Reply { void done(JSONArray items, String error); }

    /**
     * Engine callbacks are reposted here, so the maps and flags below are updated on the main
     * looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final BooleanSupplier current;
    private final Reply reply;
    private final File root;
    private final Map<String, String> captions = new HashMap<>();
    /**
     * Keyed by utterance id, which is also the file name; insertion order is caption order and
     * sets the asset numbering.
     */
    private final Map<String, File> files = new LinkedHashMap<>();
    /**
     * Ids whose output passed the checks in complete; the run is done when its size equals
     * files.size().
     */
    private final Set<String> completed = new HashSet<>();
    private TextToSpeech engine;
    private String sourceDigest = "";
    private volatile boolean closed;
    /**
     * Ensures reply.done runs at most once.
     */
    private boolean delivered;

    public LocalNarrationCache(Context context, String owner, String live,
                        BooleanSupplier current, Reply reply) throws IOException {
        this.context = context.getApplicationContext();
        this.current = current;
        this.reply = reply;
        // Each id must be 1 to 19 decimal digits without a leading zero, so "42" passes while
        // "042" or "a/b" throws.
        if (owner == null || live == null
                || !owner.matches("[1-9][0-9]{0,18}")
                || !live.matches("[1-9][0-9]{0,18}")) throw new IOException();
        root = new File(context.getFilesDir(), "workbench_media/" + owner + "/" + live);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException();
    }

    /**
     * Gives 64 lowercase hex characters: the SHA-256 of the trimmed text as UTF-8.
     */
    public static String scriptHash(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(text.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte value : bytes) out.append(String.format(
                    Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public void start(String script) {
        // One run per instance: finish and close set closed, so a second start is ignored.
        if (closed || engine != null) return;
        String text = script == null ? "" : script.trim();
        sourceDigest = scriptHash(text);
        // The limit counts UTF-16 chars, while the split below counts code points.
        if (text.isEmpty() || text.length() > 12000) {
            finish(null, "请填写不超过12000字的讲解文稿");
            return;
        }
        ArrayList<String> captions = new ArrayList<>();
        // A 250-code-point script gives chunks of 100, 100 and 50, and a surrogate pair is never
        // cut in half.
        for (int index = 0; index < text.length();) {
            int end = text.offsetByCodePoints(index,
                    Math.min(100, text.codePointCount(index, text.length())));
            captions.add(text.substring(index, end));
            index = end;
        }
        try {
            engine = new TextToSpeech(context, status -> main.post(() -> {
                try {
                    // If the cache is closed or the session is stale, close deletes everything and
                    // no reply is sent.
                    if (closed || !current.getAsBoolean()) { close(); return; }
                    if (status != TextToSpeech.SUCCESS || engine == null) {
                        finish(null, "本机语音引擎不可用");
                        return;
                    }
                    Voice selected = null;
                    Set<Voice> voices = engine.getVoices();
                    if (voices != null) {
                        // Keeps the last offline zh voice seen and stops at the first one with
                        // country CN; zh-TW followed by zh-CN gives zh-CN, and zh-TW alone gives
                        // zh-TW.
                        for (Voice voice : voices) {
                            if (voice != null && voice.getLocale() != null
                                    && !voice.isNetworkConnectionRequired()
                                    && "zh".equals(voice.getLocale().getLanguage())) {
                                selected = voice;
                                if ("CN".equals(voice.getLocale().getCountry())) break;
                            }
                        }
                    }
                    if (selected == null) {
                        finish(null, "请先在系统安装离线中文语音");
                        return;
                    }
                    if (engine.setVoice(selected) == TextToSpeech.ERROR) {
                        finish(null, "离线语音未能启用");
                        return;
                    }
                    engine.setSpeechRate(1f);
                    // The listener is set before anything is queued, so every onDone and onError
                    // is routed.
                    engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) { }
                        @Override public void onDone(String id) {
                            main.post(() -> complete(id));
                        }
                        @Override public void onError(String id) {
                            main.post(() -> finish(null, "离线语音生成失败"));
                        }
                    });
                    for (String caption : captions) {
                        String id = UUID.randomUUID().toString();
                        File output = new File(root, id);
                        // The id is registered before queueing, so complete can look up its file.
                        files.put(id, output);
                        this.captions.put(id, caption);
                        // ERROR here only means queueing failed; the written file itself is
                        // checked in complete.
                        if (engine.synthesizeToFile(caption, new Bundle(), output, id)
                                == TextToSpeech.ERROR) {
                            finish(null, "离线语音未能生成");
                            return;
                        }
                    }
                } catch (RuntimeException error) {
                    finish(null, "本机语音引擎不可用");
                }
            }));
        } catch (RuntimeException error) {
            finish(null, "本机语音引擎不可用");
        }
    }

    private void complete(String id) {
        if (closed) return;
        if (!current.getAsBoolean()) { close(); return; }
        File output = files.get(id);
        // A file of 44 bytes or fewer is rejected because that is the size of a canonical WAV
        // header alone; each file is also capped at 8 MiB.
        if (output == null || !output.isFile() || output.length() <= 44
                || output.length() > 8 * 1048576) {
            finish(null, "离线语音文件不完整");
            return;
        }
        long total = 0;
        // Sums every file that exists so far, including ones still being written, against a 128
        // MiB total.
        for (File item : files.values()) if (item.isFile()) total += item.length();
        if (total > 128 * 1048576L) {
            finish(null, "语音缓存较大，请缩短文稿后重试");
            return;
        }
        completed.add(id);
        // With 3 captions, the first two calls return here and the third builds the list.
        if (completed.size() != files.size()) return;
        try {
            JSONArray assets = new JSONArray();
            int index = 0;
            for (Map.Entry<String, File> entry : files.entrySet()) {
                assets.put(new JSONObject()
                        .put("id", entry.getKey())
                        .put("mime", "audio/wav")
                        .put("name", "讲解语音 " + (++index))
                        .put("bytes", entry.getValue().length())
                        .put("generated", true)
                        .put("script_digest", sourceDigest)
                        .put("caption", captions.get(entry.getKey())));
            }
            finish(assets, "");
        } catch (Exception error) {
            finish(null, "语音索引未能生成");
        }
    }

    private void finish(JSONArray assets, String error) {
        // The first call wins; a later error from another utterance is dropped.
        if (closed || delivered) return;
        delivered = true;
        releaseEngine();
        // Failure deletes the files; on success they are kept for the receiver of reply.
        if (assets == null) cleanup();
        closed = true;
        // If the session is no longer current, even successful files are deleted and nothing is
        // reported.
        if (!current.getAsBoolean()) {
            if (assets != null) cleanup();
            return;
        }
        reply.done(assets, error);
    }

    private void releaseEngine() {
        TextToSpeech value = engine;
        engine = null;
        if (value == null) return;
        // Errors are ignored so that shutdown is always attempted after stop.
        try {
            value.stop();
        } catch (RuntimeException ignored) {
        } finally {
            try { value.shutdown(); } catch (RuntimeException ignored) { }
        }
    }

    private void cleanup() {
        for (File file : files.values()) if (file.isFile()) file.delete();
    }

    @Override public void close() {
        // After finish this returns at once, so delivered files survive; otherwise it stops the
        // engine and deletes all outputs.
        if (closed) return;
        closed = true;
        releaseEngine();
        cleanup();
    }
}
