/*
 * Checks and stores per-user settings for a printer on the local network, and proves them by
 * logging in to that printer. privateAddress and validate gate every value before it is used. save
 * and load keep the settings as encrypted Base64 JSON in private preferences, one entry per
 * username. verify opens TLS to port 8883, speaks a minimal MQTT 3.1.1 exchange by hand (CONNECT,
 * SUBSCRIBE, PUBLISH, then reading frames) through packet and frame, and returns a copy of the
 * settings with the certificate fingerprint and the first reported print state added.
 */
package com.miretia.nativev3.printing;

import android.util.Base64;

import com.miretia.nativev3.crypto.SecretBox;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/** Validation, encrypted storage and LAN verification of printer settings. */
public final class LanPrinter {
  private LanPrinter() {}

  public static boolean privateAddress(String value) {
    // The regex guarantees exactly four dot-separated groups of one to three digits, so the split
    // below yields four parts and parseInt cannot overflow.
    if (value == null || !value.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) return false;
    String[] parts = value.split("\\.");
    int[] octet = new int[4];
    for (int i = 0; i < 4; i += 1) {
      if (parts[i].length() > 1 && parts[i].startsWith("0")) return false;
      octet[i] = Integer.parseInt(parts[i]);
      if (octet[i] > 255) return false;
    }
    boolean usable = (octet[0] == 10 || (octet[0] == 172 && octet[1] >= 16 && octet[1] <= 31)
        || (octet[0] == 192 && octet[1] == 168)) && octet[3] > 0 && octet[3] < 255;
    return usable;
  }

  public static void validate(String ip, String serial, String accessCode) {
    if (!privateAddress(ip)) throw new IllegalArgumentException("请填写打印机的局域网 IPv4 地址");
    // The serial becomes part of the MQTT topic names, so it is limited to 8–32 ASCII letters and
    // digits.
    if (serial == null || !serial.matches("[A-Za-z0-9]{8,32}")) {
      throw new IllegalArgumentException("请填写打印机的完整序列号");
    }
    if (accessCode == null || !accessCode.matches("[A-Za-z0-9]{8}")) {
      throw new IllegalArgumentException("请填写打印机屏幕上的8位 LAN 访问码");
    }
  }

  private static byte[] aad(String username) {
    // The username must be a decimal number of 1–19 digits with no leading zero, and this is
    // checked before any storage access that uses it. The returned bytes are the second argument
    // to both SecretBox calls, so load must pass the same username that save did.
    if (username == null || !username.matches("[1-9][0-9]{0,18}")) {
      throw new IllegalArgumentException("登录状态已变化");
    }
    return ("printer-lan:" + username).getBytes(StandardCharsets.UTF_8);
  }

  public static JSONObject load(android.content.Context context, String username) throws Exception {
    String encoded = context.getSharedPreferences("native_v3_printer_lan", android.content.Context.MODE_PRIVATE)
        .getString(username, "");
    // A missing entry reads as "", which yields an empty object rather than an error.
    if (encoded.isEmpty()) return new JSONObject();
    byte[] clear = new SecretBox("com.miretia.reai3").decrypt(Base64.decode(encoded, Base64.NO_WRAP), aad(username));
    return new JSONObject(new String(clear, StandardCharsets.UTF_8));
  }

  public static void save(android.content.Context context, String username, JSONObject config)
      throws Exception {
    byte[] clear = config.toString().getBytes(StandardCharsets.UTF_8);
    try {
      String encoded = Base64.encodeToString(
          new SecretBox("com.miretia.reai3").encrypt(clear, aad(username)), Base64.NO_WRAP);
      if (!context.getSharedPreferences("native_v3_printer_lan", android.content.Context.MODE_PRIVATE)
          .edit().putString(username, encoded).commit()) {
        throw new IOException("无法保存本机设置");
      }
    } finally {
      // The plaintext bytes are zeroed whether encryption or the commit succeeded or threw.
      Arrays.fill(clear, (byte) 0);
    }
  }

  public static void clear(android.content.Context context, String username) throws IOException {
    // Called only for its validation, so an invalid username throws before any preference is
    // removed.
    aad(username);
    if (!context.getSharedPreferences("native_v3_printer_lan", android.content.Context.MODE_PRIVATE)
        .edit().remove(username).commit()) {
      throw new IOException("无法删除本机设置");
    }
  }

  private static void utf(DataOutputStream output, String value) throws IOException {
    byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
    // This is an MQTT length-prefixed string: a two-byte big-endian length, then the UTF-8 bytes.
    output.writeShort(encoded.length);
    output.write(encoded);
  }

  /**
   * Writes one MQTT packet: the first byte is the packet type and flags (here named footer), then
   * the remaining length in 7-bit groups, low group first, with the high bit marking continuation.
   * For example, a 200-byte body gives 0xC8 then 0x01.
   */
  private static void packet(OutputStream output, int footer, byte[] body) throws IOException {
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    header.write(footer);
    int length = body.length;
    do {
      int encoded = length % 128;
      length /= 128;
      if (length > 0) encoded |= 0x80;
      header.write(encoded);
    } while (length > 0);
    header.write(body);
    output.write(header.toByteArray());
    output.flush();
  }

  /**
   * Reads one packet and returns its body, handing the first byte back through footer[0]. At most
   * four length bytes are read. For example, 0xC8 0x01 decodes to 72 + 1×128 = 200. A length over
   * 262,144, or a fifth continuation byte, throws instead of allocating.
   */
  private static byte[] frame(InputStream input, int[] footer) throws IOException {
    int first = input.read();
    footer[0] = first;
    if (first < 0) throw new java.io.EOFException();
    int length = 0;
    int multiplier = 1;
    for (int i = 0; i < 4; i += 1) {
      int value = input.read();
      if (value < 0) throw new java.io.EOFException();
      length += (value & 0x7F) * multiplier;
      if (length > 262_144) {
        throw new IOException("设备响应过大");
      }
      if ((value & 0x80) == 0) {
        byte[] out = new byte[length];
        new DataInputStream(input).readFully(out);
        return out;
      }
      multiplier *= 128;
    }
    throw new IOException("设备响应格式异常");
  }

  /** Connects directly to the private-LAN printer and returns the accepted device state. */
  public static JSONObject verify(JSONObject config) throws Exception {
    String ip = config.optString("ip");
    String serial = config.optString("serial");
    String accessCode = config.optString("access_code");
    validate(ip, serial, accessCode);
    SSLContext ssl = SSLContext.getInstance("TLS");
    // The printer's certificate is self-signed; it is pinned by fingerprint below instead.
    ssl.init(null, new TrustManager[] {new X509TrustManager() {
      @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
      @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
    }}, new SecureRandom());
    try (Socket raw = new Socket()) {
      raw.connect(new java.net.InetSocketAddress(ip, 8883), 5000); raw.setSoTimeout(5000);
      try (SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket(
          raw, ip, 8883, true)) {
        socket.setSoTimeout(5000); socket.startHandshake();
        // The fingerprint is lowercase hex of the SHA-256 of the leaf certificate's DER encoding,
        // 64 characters in all.
        byte[] der = socket.getSession().getPeerCertificates()[0].getEncoded();
        StringBuilder fp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) {
          fp.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        // The comparison happens only when the settings already hold a fingerprint. Either way,
        // the value computed here is what the returned object records.
        if (!config.optString("fingerprint").isEmpty()
            && !fp.toString().equals(config.optString("fingerprint"))) {
          throw new SecurityException("打印机证书已变化，请先核对设备后删除旧设置重新连接");
        }
        InputStream input = socket.getInputStream(); OutputStream output = socket.getOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream(); DataOutputStream out =
            new DataOutputStream(body);
        // CONNECT variable header: protocol name, level 4 (3.1.1), flags 0xC2 (username, password,
        // clean session) and a 20-second keep-alive. The client id, fixed username and access code
        // as password follow.
        utf(out, "MQTT"); out.writeByte(4); out.writeByte(0xC2); out.writeShort(20);
        utf(out, "miretia-" + java.util.UUID.randomUUID().toString().substring(0, 16));
        utf(out, "bblp"); utf(out, accessCode); packet(output, 0x10, body.toByteArray());
        int[] footer = new int[] {0}; byte[] ack = frame(input, footer);
        // A valid CONNACK is type 0x20 with a two-byte body whose second byte, the return code, is
        // 0.
        if (footer[0] != 0x20 || ack.length != 2 || ack[1] != 0) {
          throw new VerificationFailure("打印机未接受访问码，请核对设备屏幕上的 8 位 LAN 访问码和 LAN 模式。");
        }
        body.reset(); DataOutputStream subscribe = new DataOutputStream(body);
        // SUBSCRIBE uses packet identifier 1 and a single topic filter at QoS 0.
        subscribe.writeShort(1); utf(subscribe, "device/" + serial + "/report");
        subscribe.writeByte(0); packet(output, 0x82, body.toByteArray());
        body.reset(); DataOutputStream request = new DataOutputStream(body);
        utf(request, "device/" + serial + "/request");
        // A QoS 0 PUBLISH (0x30) carries no packet identifier, so the JSON payload follows the
        // topic directly.
        request.write("{\"pushing\":{\"sequence_id\":\"0\",\"command\":\"pushall\"}}".getBytes(StandardCharsets.UTF_8));
        packet(output, 0x30, body.toByteArray());
        // The whole wait is capped at 12 seconds. Each read timeout is the time left, clamped to
        // 1–5000 ms: 3.2 s left gives 3200, and under 1 ms gives 1.
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(12);
        while (System.nanoTime() < deadline) {
          socket.setSoTimeout((int) Math.max(1, Math.min(5000,
              java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()))));
          byte[] packet; try { packet = frame(input, footer); }
          catch (java.net.SocketTimeoutException timeout) {
            throw new VerificationFailure("已连接设备，但未收到打印状态。请核对序列号及打印机 LAN 模式。"); }
          // Only PUBLISH packets are examined; SUBACK and anything else are read and skipped.
          if ((footer[0] >> 4) == 3 && packet.length >= 2) {
            int topic = ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF);
            // The payload starts after the two-byte topic length and the topic. When the QoS bits
            // (bits 1–2 of the first byte) are non-zero, the two-byte packet identifier is skipped
            // as well.
            int payload = 2 + topic + (((footer[0] >> 1) & 3) == 0 ? 0 : 2);
            if (payload <= packet.length && ("device/" + serial + "/report").equals(
                new String(packet, 2, topic, StandardCharsets.UTF_8))) {
              JSONObject message = new JSONObject(new String(packet, payload,
                  packet.length - payload, StandardCharsets.UTF_8));
              JSONObject state = message.optJSONObject("print");
              if (state != null) {
                // Round-tripping through toString gives a copy, so the caller's config is not
                // modified.
                JSONObject accepted = new JSONObject(config.toString());
                accepted.put("fingerprint", fp.toString());
                accepted.put("state", state);
                accepted.put("verified_at", System.currentTimeMillis());
                // DISCONNECT with zero remaining length is sent before returning; both sockets are
                // then closed by the try-with-resources blocks.
                byte[] disconnect = new byte[] {(byte) 0xE0, 0};
                output.write(disconnect); output.flush(); return accepted;
              }
            }
          }
        }
        throw new VerificationFailure("已连接设备，但未收到打印状态。请核对序列号及打印机 LAN 模式。");
      }
    }
  }

  /** The printer was reached, but rejected the LAN code or sent no print state. */
  public static final class VerificationFailure extends IOException {
    VerificationFailure(String message) { super(message); }
  }
}
