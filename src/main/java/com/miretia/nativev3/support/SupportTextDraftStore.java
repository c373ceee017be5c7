package com.miretia.nativev3.support;

import android.content.Context;

import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.domain.ImageMessageSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;

/** One account's JSON record under a name, sealed with SecretBox in the app's private files. */
public final class SupportTextDraftStore {
    public interface Update { JSONObject apply(JSONObject current) throws Exception; }

    /** 1 MiB of UTF-8 plaintext; the sealed file adds at most 29 bytes. */
    private static final int MAX_BYTES = 1 << 20;
    private final File directory, file;
    private final byte[] aad;
    private final SecretBox box = new SecretBox("com.miretia.reai3");

    public SupportTextDraftStore(Context context, String uid, String name) {
        if (uid == null || !uid.matches("[1-9][0-9]{0,18}") || name == null || name.isEmpty() || name.length() > 200) {
            throw new IllegalArgumentException("Draft owner/name invalid");
        }
        // The name is hashed into the file name, so any name stays one file inside the owner's directory.
        directory = new File(new File(context.getFilesDir(), "support_text"), uid);
        file = new File(directory, ImageMessageSource.sha(name) + ".enc");
        // Binds the record to owner and name, so a file moved to another owner or name fails to open.
        aad = ("support-text:" + uid + ":" + name).getBytes(StandardCharsets.UTF_8);
    }

    /** A missing record reads as an empty object; an unreadable one throws. */
    public JSONObject load() throws Exception {
        synchronized (SupportTextDraftStore.class) {
            if (!file.isFile()) return new JSONObject();
            if (file.length() > MAX_BYTES + 64) throw new IOException("Draft oversized");
            byte[] plain = box.decrypt(Files.readAllBytes(file.toPath()), aad);
            try {
                return new JSONObject(new String(plain, StandardCharsets.UTF_8));
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    public void save(JSONObject value) throws Exception {
        byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
        try {
            if (plain.length > MAX_BYTES) throw new IOException("Draft oversized");
            synchronized (SupportTextDraftStore.class) {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Draft directory unavailable");
                // Written to a synced temporary file and renamed, so a record is either the old or the new one.
                File temporary = new File(directory, file.getName() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(box.encrypt(plain, aad));
                    out.getFD().sync();
                }
                if (!temporary.renameTo(file)) {
                    temporary.delete();
                    throw new IOException("Draft not saved");
                }
            }
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    public void clear() throws IOException {
        synchronized (SupportTextDraftStore.class) {
            if (file.exists() && !file.delete()) throw new IOException("Draft not cleared");
        }
    }

    /** Reads, changes and writes under one lock, so concurrent updates of any store never interleave. */
    public void update(Update change) throws Exception {
        synchronized (SupportTextDraftStore.class) {
            save(change.apply(load()));
        }
    }
}
