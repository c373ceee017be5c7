package com.miretia.nativev3.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

/** Per-user playback positions of programmes, keyed by a hash of the media URL so no URL is stored. */
final class ProgramResumeStore {
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final SharedPreferences preferences;

    ProgramResumeStore(Context context, String uid) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("native_program_resume_" + uid, Context.MODE_PRIVATE);
    }

    /** The SHA-256 hex of the URL. */
    static String key(String url) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8)))
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Position 0 removes the entry, so a finished programme starts from the beginning. */
    void save(String key, int position) {
        if (key.isEmpty()) return;
        if (position > 0) preferences.edit().putInt(key, position).apply();
        else preferences.edit().remove(key).apply();
    }

    /** Reads off the main thread and answers on it; a missing entry answers 0. */
    void read(String key, IntConsumer reply) {
        DISK.execute(() -> {
            int saved = Math.max(0, preferences.getInt(key, 0));
            MAIN.post(() -> reply.accept(saved));
        });
    }
}
