/*
 * Keeps the session token in memory and an encrypted Base64 copy in persistence. The constructor
 * restores that copy and discards it when reading, decrypting or validating it fails. Tokens have
 * the form "uid|secret", and each install or clear replaces the epoch UID, so earlier Capture
 * objects stop being current. Install, clear and the conditional methods must run on the main
 * looper. Flags record restore failure, session expiry and failed revocation, and listeners are
 * notified after each change.
 */
package com.miretia.nativev3.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.miretia.nativev3.crypto.SecretBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.CopyOnWriteArrayList;

/** Owns the in-memory session token and its encrypted persisted copy. */
public final class SessionManager {
    /**
     * read returns empty when nothing is stored, save reports success, and a RuntimeException from
     * clear is recorded as a logout persistence failure.
     */
    public interface Persistence { String read(); boolean save(String encoded); void clear(); }
    private static final class PreferencesPersistence implements Persistence {
        private final SharedPreferences values;
        private final File revoked;
        PreferencesPersistence(Context context) {
            values = context.getSharedPreferences("native_v3_session", Context.MODE_PRIVATE);
            revoked = new File(context.getFilesDir(), "native_v3_session.revoked");
        }
        /**
         * An existing revocation marker hides the stored preference, so a session whose removal
         * commit failed still reads as absent.
         */
        @Override public String read() { return revoked.exists() ? "" : values.getString("encrypted", ""); }
        @Override public boolean save(String encoded) {
            // Fails unless any marker is also deleted, since a remaining marker would hide the new
            // token on the next read.
            return values.edit().putString("encrypted", encoded).commit()
                    && (!revoked.exists() || revoked.delete());
        }
        @Override public void clear() {
            boolean durablyRevoked = false;
            // The marker is written and fsynced before the preference is removed. The method
            // throws only if both fail, because either one alone makes read return empty.
            try (FileOutputStream stream = new FileOutputStream(revoked)) {
                stream.write(1);
                stream.getFD().sync();
                durablyRevoked = true;
            } catch (IOException ignored) {
                // A later preference commit is the fallback if fsync fails.
            }
            boolean committed = values.edit().remove("encrypted").commit();
            if (!durablyRevoked && !committed) {
                throw new IllegalStateException("Session revocation could not be persisted");
            }
        }
    }
    public static final class Capture {
        public final AccountEpoch.Stamp stamp;
        private final String token;

        private Capture(AccountEpoch.Stamp stamp, String token) {
            this.stamp = stamp;
            this.token = token;
        }

        public String tokenForRequest() { return token; }

        /**
         * Keeps the token out of toString output.
         */
        @Override public String toString() { return "SessionCapture[redacted]"; }
    }

    public interface Listener { void changed(); }
    private final AccountEpoch epoch = new AccountEpoch();
    private final SecretBox box;
    private final Persistence persistence;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final byte[] aad = "native-v3-session-v1".getBytes(StandardCharsets.UTF_8);
    private String token = "";
    private boolean secureRestoreFailed;
    private boolean expiredSession;
    private boolean logoutPersistenceFailed;

    public SessionManager(Context context, SecretBox box) { this(box, new PreferencesPersistence(context)); }
    public SessionManager(SecretBox box, Persistence persistence) {
        this.box = box;
        this.persistence = persistence;
        String encoded;
        try {
            encoded = persistence.read();
        } catch (RuntimeException exception) {
            secureRestoreFailed = true;
            logoutPersistenceFailed = true;
            return;
        }
        if (encoded.isEmpty()) return;
        try {
            token = new String(box.decrypt(Base64.decode(encoded, Base64.NO_WRAP), aad), StandardCharsets.UTF_8);
            // uid validates the decrypted text, so a malformed token ends in the same catch as a
            // decryption failure.
            epoch.replace(uid(token));
        } catch (Exception ignored) {
            token = "";
            secureRestoreFailed = true;
            // Removes the unusable stored copy so it is not read again.
            try { persistence.clear(); } catch (RuntimeException clearFailure) { logoutPersistenceFailed = true; }
        }
    }

    public static String uid(String token) {
        // The length cap is checked before the pattern. For example, "42|abc" passes and yields
        // "42", while "042|abc", "42|" and "42|a b" fail.
        if (token == null || token.length() > 4096 || !token.matches("[1-9][0-9]{0,18}\\|[^\\s|]+")) {
            throw new IllegalArgumentException("Invalid session token");
        }
        return token.substring(0, token.indexOf('|'));
    }

    public void install(String replacement) throws GeneralSecurityException {
        requireMain();
        String replacementUid = uid(replacement);
        String encoded = Base64.encodeToString(
                box.encrypt(replacement.getBytes(StandardCharsets.UTF_8), aad), Base64.NO_WRAP);
        // Encryption and saving come before any state change, so a failed save throws and leaves
        // the previous session intact.
        if (!persistence.save(encoded)) {
            throw new GeneralSecurityException("Secure session save failed");
        }
        synchronized (this) {
            token = replacement;
            epoch.replace(replacementUid);
            secureRestoreFailed = false;
            expiredSession = false;
            logoutPersistenceFailed = false;
        }
        notifyChanged();
    }

    public synchronized Capture capture() {
        return token.isEmpty() ? null : new Capture(epoch.capture(), token);
    }
    public synchronized boolean current(Capture captured) {
        return captured != null && epoch.current(captured.stamp);
    }
    /**
     * The check and the action both run on the main looper, and install and clear require it too,
     * so the session cannot change between them.
     */
    public boolean runIfCurrent(Capture captured, Runnable action) {
        requireMain();
        if (!current(captured)) return false;
        action.run();
        return true;
    }
    public void clearIfCurrent(Capture captured) {
        requireMain();
        // Passing true marks the session as expired, unlike an explicit clear.
        if (current(captured)) clearWithReason(true);
    }
    public void clear() { clearWithReason(false); }
    private void clearWithReason(boolean invokedBySession) {
        requireMain();
        synchronized (this) {
            token = "";
            // The empty UID makes every earlier capture fail the epoch check.
            epoch.replace("");
            expiredSession = invokedBySession;
            try {
                persistence.clear();
                // Only a successful clear resets this flag, so an earlier failure stays visible
                // until revocation persists.
                logoutPersistenceFailed = false;
            } catch (RuntimeException exception) {
                logoutPersistenceFailed = true;
            }
        }
        notifyChanged();
    }
    public synchronized boolean logoutPersistenceFailed() { return logoutPersistenceFailed; }
    public synchronized boolean expiredSession() { return expiredSession; }
    public synchronized void acknowledgeExpiration() { requireMain(); expiredSession = false; }
    public synchronized boolean secureRestoreFailed() { return secureRestoreFailed; }

    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }
    /**
     * Iterates a snapshot of the copy-on-write list, so listeners may add or remove listeners
     * during notification.
     */
    private void notifyChanged() { for (Listener listener : listeners) listener.changed(); }
    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Account transitions must run on the UI executor");
        }
    }
}
