/*
 * Serves a remote video or voice file to the Android media framework as a MediaDataSource,
 * fetching it in 256 KiB blocks through HTTP range requests. A caller builds it with video or
 * voice, may bind a disk cache with cached, and must call prepare before getSize or readAt,
 * because prepare sets the length that every later range and bound depends on. readAt takes blocks
 * from a small in-memory LRU map, then from the optional disk cache, then from the network through
 * fetch, and zeroes the buffers it discards. warm fills the disk cache ahead of playback, and
 * close cancels the live request and clears memory on a background thread.
 */
package com.miretia.nativev3.im;

import android.media.MediaDataSource;
import android.os.Looper;

import com.miretia.nativev3.domain.ImageMessageSource;
import com.miretia.nativev3.domain.VideoMessageSource;
import com.miretia.nativev3.domain.VoiceMessageSource;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.LocalMediaCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class RangeMediaSource extends MediaDataSource {
  /**
   * 262,144 bytes; a byte at position p lives in block p / BLOCK at offset p % BLOCK, and both the
   * memory map and the disk keys use this index.
   */
  private static final int BLOCK = 256 * 1024;
  private final String url;
  /**
   * Size announced for the media; zero means unknown, otherwise every discovered or cached length
   * must equal it exactly.
   */
  private final long expected;
  /**
   * Ceiling on the media length, 50 MiB for video and 8 MiB for voice, enforced in prepare and
   * passed to the range validation.
   */
  private final long maximum;
  private final Set<String> types;
  /**
   * Polled by check and register; once it returns false, every pending or later network step fails
   * with an IOException.
   */
  private final BooleanSupplier current;
  /**
   * No HTTP cache, cookies, authenticators, redirects or retries, with connect, read and
   * whole-call timeouts of 8, 12 and 20 seconds.
   */
  private final OkHttpClient http =
      new OkHttpClient.Builder()
          .cache(null)
          .cookieJar(CookieJar.NO_COOKIES)
          .authenticator(Authenticator.NONE)
          .proxyAuthenticator(Authenticator.NONE)
          .followRedirects(false)
          .followSslRedirects(false)
          .retryOnConnectionFailure(false)
          .connectTimeout(8, TimeUnit.SECONDS)
          .readTimeout(12, TimeUnit.SECONDS)
          .callTimeout(20, TimeUnit.SECONDS)
          .build();
  /**
   * Access-ordered, so get moves a block to the tail and readAt evicts from the head, keeping at
   * most eight blocks (2 MiB) in memory.
   */
  private final LinkedHashMap<Long, byte[]> blocks = new LinkedHashMap<>(8, 0.75f, true);
  private final AtomicBoolean closing = new AtomicBoolean();
  /**
   * Published by register so close can cancel it from another thread without taking the monitor.
   */
  private volatile Call call;
  private volatile boolean closed;
  private LocalMediaCache disk;
  private SessionManager.Capture cacheOwner;
  private String cachePrefix;
  /**
   * Stays -1 until prepare succeeds; prepare resets it to -1 when a discovered size fails
   * validation.
   */
  private long length = -1;

  private RangeMediaSource(
      String url, long expected, long maximum, Set<String> types, BooleanSupplier current) {
    this.url = url;
    this.expected = expected;
    this.maximum = maximum;
    this.types = types;
    this.current = current;
  }

  public RangeMediaSource cached(LocalMediaCache disk, SessionManager.Capture owner, String sha) {
    // Binding is accepted only before prepare has set a length, and the digest must be 64
    // lowercase hex characters; bad arguments also raise IllegalStateException.
    if (length != -1 || disk == null || owner == null || sha == null || !sha.matches("[a-f0-9]{64}")) {
      throw new IllegalStateException("Cache binding must precede media preparation");
    }
    this.disk = disk;
    this.cacheOwner = owner;
    // The key mixes url, expected size and digest, so a different source or size maps to different
    // cache entries.
    this.cachePrefix = "media-range-v1:" + ImageMessageSource.sha(url + "|" + expected + "|" + sha);
    return this;
  }

  public static RangeMediaSource video(VideoMessageSource source, BooleanSupplier current) {
    return new RangeMediaSource(
        source.url,
        source.expectedBytes,
        50L << 20,
        new HashSet<>(Arrays.asList("video/mp4", "video/quicktime", "video/webm", "application/mp4", "application/octet-stream")),
        current);
  }

  public static RangeMediaSource voice(VoiceMessageSource source, BooleanSupplier current) {
    return new RangeMediaSource(
        source.url,
        source.expectedBytes,
        8L << 20,
        new HashSet<>(Arrays.asList("audio/mp4", "audio/x-m4a", "audio/mpeg", "audio/mp3", "audio/wav", "audio/x-wav", "audio/wave", "audio/aac", "audio/amr", "audio/ogg", "audio/opus", "application/ogg", "application/octet-stream")),
        current);
  }

  private void check() throws IOException {
    // Retirement is tested first, so a closed source reports retired even when called on the main
    // thread.
    if (closed || !current.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new IOException("Media source retired");
    if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("Media network on UI thread");
  }

  private void register(Call active) throws IOException {
    // Set before the re-check so that a close racing between check and register still sees and
    // cancels this call.
    call = active;
    if (closed || !current.getAsBoolean()) {
      active.cancel();
      call = null;
      throw new IOException("Media source retired");
    }
  }

  private void mime(Response response) throws IOException {
    MediaType type = response.body() == null ? null : response.body().contentType();
    if (type == null || !types.contains(type.type() + "/" + type.subtype())) throw new IOException("Unexpected media type");
  }

  /**
   * Tries, in order, the cached eight-byte length, a HEAD Content-Length, and a one-byte range
   * probe whose Content-Range total is used.
   */
  public synchronized void prepare() throws IOException {
    check();
    if (length > 0) return;
    LocalMediaCache store = disk;
    if (store != null) {
      byte[] value = store.get(cacheOwner, cachePrefix + ":length");
      if (value != null) {
        try {
          if (value.length == 8) {
            long cached = ByteBuffer.wrap(value).getLong();
            // A cached length is reused only if it is positive, within maximum, and equal to
            // expected when expected is known; otherwise the network path runs.
            if (cached > 0 && cached <= maximum && (expected == 0 || cached == expected)) {
              length = cached;
              check();
              return;
            }
          }
        } finally {
          Arrays.fill(value, (byte) 0);
        }
      }
    }
    Call head =
        http.newCall(
            new Request.Builder()
                .url(url)
                .head()
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-store")
                .build());
    register(head);
    try (Response response = head.execute()) {
      // A non-200 HEAD, or one without Content-Length, leaves length at -1 and falls through to
      // the range probe.
      if (response.code() == 200) {
        String value = response.header("Content-Length");
        if (value != null) {
          try {
            length = Long.parseLong(value);
          } catch (NumberFormatException error) {
            throw new IOException("Invalid media length");
          }
        }
      }
    } finally {
      call = null;
    }
    // Also reached when Content-Length parsed to zero or a negative number.
    if (length <= 0) {
      Call range =
          http.newCall(
              new Request.Builder()
                  .url(url)
                  .header("Range", "bytes=0-0")
                  .header("Accept-Encoding", "identity")
                  .header("Cache-Control", "no-store")
                  .build());
      register(range);
      try (Response response = range.execute()) {
        if (response.code() != 206) throw new IOException("Media length unavailable");
        mime(response);
        length =
            RangeMediaProtocol.total(response.header("Content-Range"), 0, 0, expected, maximum);
        if (response.body() == null || response.body().byteStream().read() < 0) throw new IOException("Empty media");
      } finally {
        call = null;
      }
    }
    // For example, with expected 1,000,000 and a reported 999,999 the size is rejected, and length
    // is reset so a later prepare starts over.
    if (length < 1 || length > maximum || (expected > 0 && length != expected)) {
      length = -1;
      throw new IOException("Changed media size");
    }
    check();
    LocalMediaCache latest = disk;
    if (latest != null) {
      latest.put(cacheOwner, cachePrefix + ":length", ByteBuffer.allocate(8).putLong(length).array());
    }
  }

  /**
   * Does work only with a disk cache; upTo is clamped to 0..length. For length 1,000,000 and upTo
   * 600,000, blocks is (600,000 + 262,143) / 262,144 = 3; if none are stored, one request fetches
   * bytes 0 to 786,431 and is split into three block entries.
   */
  public synchronized void warm(long upTo) throws IOException {
    prepare();
    LocalMediaCache store = disk;
    if (store == null) return;
    long clamped = Math.max(0, upTo);
    long bytes = Math.min(length, clamped);
    long blocks = (bytes + BLOCK - 1) / BLOCK;
    long index = 0;
    while (index < blocks) {
      check();
      if (store.contains(cacheOwner, cachePrefix + ":block:" + index)) {
        index++;
        continue;
      }
      // Batch up to four consecutive missing blocks into one request.
      long next = index + 1;
      while (next < blocks && next < index + 4 && !store.contains(cacheOwner, cachePrefix + ":block:" + next)) next++;
      byte[] downloaded = fetch(index * BLOCK, Math.min(length, next * BLOCK) - 1);
      try {
        for (int offset = 0; offset < downloaded.length; offset += BLOCK) {
          check();
          byte[] part = Arrays.copyOfRange(downloaded, offset, Math.min(downloaded.length, offset + BLOCK));
          try {
            // offset / BLOCK is the block's place within the batch, so its key is index plus that.
            store.put(cacheOwner, cachePrefix + ":block:" + (index + offset / BLOCK), part);
          } finally {
            Arrays.fill(part, (byte) 0);
          }
        }
      } finally {
        Arrays.fill(downloaded, (byte) 0);
      }
      index = next;
    }
  }

  @Override
  public synchronized long getSize() throws IOException {
    // Needs a successful prepare and never touches the network.
    if (closed || length < 1) throw new IOException("Media source not prepared");
    return length;
  }

  @Override
  public synchronized int readAt(long position, byte[] target, int offset, int wanted)
      throws IOException {
    check();
    // A non-positive count from RangeMediaProtocol.requested is returned to the caller as is.
    int count = RangeMediaProtocol.requested(position, offset, wanted, target.length, length);
    if (count <= 0) return count;
    int copied = 0;
    while (copied < count) {
      // For example, position 300,000 falls in block 1 at inside offset 37,856, and run copies up
      // to the end of that block before moving on to block 2.
      long absolute = position + copied;
      long blockIndex = absolute / BLOCK;
      byte[] block = blocks.get(blockIndex);
      if (block == null) {
        block = load(blockIndex);
        blocks.put(blockIndex, block);
        // Drops and zeroes the least recently used block once a new one pushes the map past eight.
        while (blocks.size() > 8) {
          Iterator<byte[]> iterator = blocks.values().iterator();
          byte[] evicted = iterator.next();
          iterator.remove();
          Arrays.fill(evicted, (byte) 0);
        }
      }
      int inside = (int) (absolute % BLOCK);
      int run = Math.min(count - copied, block.length - inside);
      // Stops a block that ends before the needed offset from looping forever with zero progress.
      if (run < 1) throw new IOException("Incomplete media block");
      System.arraycopy(block, inside, target, offset + copied, run);
      copied += run;
    }
    return copied;
  }

  private byte[] load(long index) throws IOException {
    check();
    long first = index * BLOCK;
    // The final block is cut at length - 1, so it may be shorter than BLOCK.
    long last = Math.min(length - 1, first + BLOCK - 1);
    LocalMediaCache store = disk;
    if (store != null) {
      byte[] cached = store.get(cacheOwner, cachePrefix + ":block:" + index);
      if (cached != null) {
        // A stored block of the wrong size is zeroed and fetched again rather than used.
        if (cached.length == last - first + 1) return cached;
        Arrays.fill(cached, (byte) 0);
      }
    }
    byte[] result = fetch(first, last);
    LocalMediaCache latest = disk;
    if (latest != null) latest.put(cacheOwner, cachePrefix + ":block:" + index, result);
    return result;
  }

  private byte[] fetch(long first, long last) throws IOException {
    Call active =
        http.newCall(
            new Request.Builder()
                .url(url)
                .header("Range", "bytes=" + first + "-" + last)
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-store")
                .build());
    register(active);
    byte[] target = null;
    boolean done = false;
    try (Response response = active.execute()) {
      mime(response);
      if (response.body() == null) throw new IOException("Empty media");
      // A 206 has its Content-Range checked against the requested span, the known length and
      // maximum.
      if (response.code() == 206) {
        RangeMediaProtocol.total(
            response.header("Content-Range"), first, last, length, maximum);
      } else if (response.code() != 200 || first != 0 || last != length - 1 || length > BLOCK) {
        // A plain 200 is only accepted when the whole media fits in the single requested block.
        throw new IOException("Byte range not supported");
      }
      // warm asks for at most four blocks (1 MiB) and load for one, so the int cast cannot
      // overflow.
      int expected = (int) (last - first + 1);
      target = new byte[expected];
      InputStream input = response.body().byteStream();
      int total = 0;
      int stalled = 0;
      while (total < expected) {
        check();
        int read = input.read(target, total, expected - total);
        if (read < 0) throw new IOException("Short media block");
        // Up to sixteen zero-length reads in a row are tolerated before the block is abandoned.
        if (read == 0) {
          if (++stalled > 16) throw new IOException("Media stalled");
          continue;
        }
        total += read;
        stalled = 0;
      }
      // Any byte past the requested span means the server sent more than was asked for.
      if (input.read() != -1) throw new IOException("Oversized media block");
      check();
      done = true;
      return target;
    } finally {
      call = null;
      // A partly filled buffer is zeroed on any failure; a complete one is handed to the caller.
      if (!done && target != null) Arrays.fill(target, (byte) 0);
    }
  }

  @Override
  public void close() {
    // compareAndSet lets only the first close act.
    if (!closing.compareAndSet(false, true)) return;
    closed = true;
    Call active = call;
    // Cancels without the lock, because readAt may hold it while blocked on this very call.
    if (active != null) active.cancel();
    new Thread(
            () -> {
              // Waits for any running synchronized method to leave before zeroing the cached
              // blocks.
              synchronized (RangeMediaSource.this) {
                for (byte[] block : blocks.values()) Arrays.fill(block, (byte) 0);
                blocks.clear();
              }
              new OwnedTransportClose(http.dispatcher(), http.connectionPool()).run();
            },
            "miretia-media-close")
        .start();
  }
}
