/*
 * Checks once whether a LAN printer service (Moonraker, OctoPrint or PrusaLink) answers with a
 * readable status, over a hand-written HTTP/1.0 GET on a socket bound to the matching local
 * network. verify validates the input, picks a Wi-Fi or Ethernet network through localNetwork and
 * sameSubnet, and sends the request; request parses the reply with readJson, and summary reduces
 * the JSON to state, percent, nozzle and bed. For PrusaLink a first unauthenticated request may
 * end in a 401 Digest challenge, raised as DigestChallenge, answered by authorization and one
 * second request. Every member is static and no state is shared between calls.
 */
package com.miretia.nativev3.printing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 严格的一次性 LAN HTTP/JSON 检查。
 */
public final class LanApiPrinter {
  /**
   * Each constant holds a default port and the status path; the path is used both as the request
   * target and as the digest uri, so the two always match.
   */
  public enum Protocol {
    MOONRAKER(7125, "/printer/objects/query?webhooks&print_stats&virtual_sdcard&extruder&heater_bed"),
    OCTOPRINT(80, "/api/printer"),
    PRUSALINK(80, "/api/v1/status");

    public final int defaultPort;
    private final String path;

    Protocol(int port, String path) {
      defaultPort = port;
      this.path = path;
    }
  }

  private LanApiPrinter() {
  }

  @SuppressWarnings("deprecation")
  public static JSONObject verify(Context context, Protocol protocol, String host, int port,
                                  String username, String credential) throws Exception {
    if (!LanPrinter.privateAddress(host)) throw new IOException("请输入打印机或连接端的局域网 IPv4 地址。");
    if (port < 1 || port > 65535) throw new IOException("请输入有效的设备端口。");
    boolean prusa = protocol == Protocol.PRUSALINK;
    // PrusaLink needs a username of 1 to 64 unreserved characters and a password of printable
    // ASCII without spaces (0x21 to 0x7e).
    if (prusa && (!username.matches("[A-Za-z0-9._~-]{1,64}")
        || !credential.matches("[\\x21-\\x7e]{1,128}"))) {
      throw new IOException("请填写打印机显示的 PrusaLink 用户名和密码。");
    }
    // The key may be empty, in which case no X-Api-Key header is sent; its character set keeps CR
    // and LF out of the header line.
    if (!prusa && !credential.matches("[A-Za-z0-9._~-]{0,256}")) {
      throw new IOException("接口密钥格式不正确。");
    }
    // The host must lie inside the IPv4 subnet of a Wi-Fi or Ethernet link, otherwise no network
    // is returned and verification stops.
    Network network = localNetwork((ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE), host);
    if (network == null) throw new IOException("手机和设备不在同一可用局域网。请核对 Wi-Fi、IP 或访客网络设置。");
    if (!prusa) {
      String key = credential.isEmpty() ? "" : "X-Api-Key: " + credential;
      return summary(protocol, request(network, protocol, host, port, key));
    }
    // PrusaLink: first request unauthenticated, then answer the digest challenge.
    try {
      return summary(protocol, request(network, protocol, host, port, ""));
    } catch (DigestChallenge challenge) {
      // The cnonce is a random UUID without dashes, 32 hex characters.
      String auth = authorization(challenge.value, protocol.path, username, credential,
          UUID.randomUUID().toString().replace("-", ""));
      return summary(protocol, request(network, protocol, host, port, "Authorization: " + auth));
    }
  }

  private static JSONObject request(Network network, Protocol protocol, String host, int port,
                                    String header) throws Exception {
    // The socket comes from the chosen network's factory, so traffic is bound to that network
    // rather than the default route.
    try (Socket socket = network.getSocketFactory().createSocket()) {
      // 3.5 s to connect, and 3.5 s per blocking read.
      socket.connect(new InetSocketAddress(host, port), 3500);
      socket.setSoTimeout(3500);
      // Connection: close makes the server end the stream after the response, which is what lets
      // readJson read to end of stream when no Content-Length is sent.
      String request = "GET " + protocol.path + " HTTP/1.0\r\nHost: " + host + ":" + port + "\r\n"
          + "Accept: application/json\r\nConnection: close\r\n"
          + (header.isEmpty() ? "" : header + "\r\n") + "\r\n";
      socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
      // Overall deadline for the whole response, on top of the per-read socket timeout.
      final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
      // Each read first checks the 5 s deadline, so a server sending a few bytes at a time cannot
      // stretch the response beyond roughly 5 s plus one read timeout. The buffer on top keeps
      // line's single-byte reads from each going to the socket.
      InputStream bounded = new BufferedInputStream(new FilterInputStream(socket.getInputStream()) {
        private void check() throws IOException {
          if (System.nanoTime() > deadline) throw new SocketTimeoutException("LAN response timeout");
        }

        @Override
        public int read() throws IOException {
          check();
          return super.read();
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
          check();
          return super.read(target, offset, length);
        }
      });
      // A DigestChallenge thrown here leaves through try-with-resources, so the socket is closed
      // before verify retries.
      return readJson(bounded);
    }
  }

  @SuppressWarnings("deprecation")
  private static Network localNetwork(ConnectivityManager manager, String host) {
    if (manager == null) return null;
    for (Network network : manager.getAllNetworks()) {
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
      if (capabilities == null || !(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
          || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
      LinkProperties properties = manager.getLinkProperties(network);
      if (properties == null) continue;
      for (LinkAddress address : properties.getLinkAddresses()) {
        if (address.getAddress() instanceof Inet4Address
            && sameSubnet(address.getAddress().getHostAddress(), host, address.getPrefixLength())) {
          return network;
        }
      }
    }
    return null;
  }

  static boolean sameSubnet(String localAddress, String targetAddress, int prefix) {
    if (prefix < 8 || prefix > 31 || !LanPrinter.privateAddress(targetAddress)
        || localAddress == null || !localAddress.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) {
      return false;
    }
    int local = address(localAddress);
    int target = address(targetAddress);
    // Host-bit mask, 0xFF for /24; the variable named network holds the target's host bits.
    int mask = 0xFFFFFFFF >>> prefix;
    int network = target & mask;
    return (local ^ target) >>> (32 - prefix) == 0
        && local != target && (prefix == 31 || (network != 0 && network != mask));
  }

  private static int address(String value) {
    int result = 0;
    for (String part : value.split("\\.")) result = (result << 8) | Integer.parseInt(part);
    return result;
  }

  private static final int HEADER_LIMIT = 8192;
  private static final int BODY_LIMIT = 96 * 1024;

  /**
   * Accepts only status 200, or 401 for the digest path; 403 and every other status are errors.
   * Headers are read up to the blank line, and the body is read either to the exact Content-Length
   * or, if none is sent, to end of stream, capped at BODY_LIMIT.
   */
  static JSONObject readJson(InputStream stream) throws Exception {
    String status = line(stream);
    boolean auth = status.matches("HTTP/1\\.[01] 401( .*)?");
    if (status.matches("HTTP/1\\.[01] 403( .*)?")) {
      throw new IOException("设备要求授权，请核对接口密钥和设备端访问权限。");
    }
    if (!auth && !status.matches("HTTP/1\\.[01] 200( .*)?")) {
      throw new IOException("设备接口没有返回可验证的打印状态，请检查服务和端口。");
    }
    // The running header size adds 2 bytes per header line for its CRLF.
    int consumed = status.length();
    int contentLength = -1;
    boolean encoded = false;
    String digest = null;
    while (true) {
      String header = line(stream);
      if (header.isEmpty()) break;
      consumed += header.length() + 2;
      if (consumed > HEADER_LIMIT) throw new IOException("设备响应头过大。");
      String name = header.toLowerCase(Locale.ROOT);
      if (name.startsWith("content-length:")) {
        // A second Content-Length is rejected instead of choosing one of the two.
        if (contentLength >= 0) throw new IOException("设备响应不完整。");
        try {
          // Offset 15 skips the prefix "content-length:".
          contentLength = Integer.parseInt(header.substring(15).trim());
        } catch (NumberFormatException exception) {
          throw new IOException("设备响应不完整。");
        }
        if (contentLength < 0 || contentLength > BODY_LIMIT) throw new IOException("设备响应长度不受支持。");
      }
      // Bodies with any transfer or content encoding are refused, because no chunked or compressed
      // decoding is done.
      if (name.startsWith("transfer-encoding:") || name.startsWith("content-encoding:")) encoded = true;
      // Offset 17 skips "www-authenticate:"; only Digest challenges are kept, and a later one
      // replaces an earlier one.
      if (name.startsWith("www-authenticate:") && header.substring(17).trim().startsWith("Digest ")) {
        digest = header.substring(17).trim();
      }
    }
    if (auth) {
      if (digest != null) throw new DigestChallenge(digest);
      throw new IOException("设备要求授权，请核对接口密钥和设备端访问权限。");
    }
    if (encoded) throw new IOException("设备响应编码不受支持。");
    // A length of -1 means the header was absent; an explicit 0 means an empty status.
    if (contentLength == 0) throw new IOException("设备未返回打印状态。");
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] block = new byte[2048];
    while (contentLength < 0 || output.size() < contentLength) {
      // Never asks for more than the remaining declared bytes: a length of 5000 is read as 2048,
      // 2048 and 904.
      int read = stream.read(block, 0, contentLength < 0 ? block.length
          : Math.min(block.length, contentLength - output.size()));
      if (read < 0) break;
      if (output.size() + read > BODY_LIMIT) throw new IOException("设备响应过大。");
      output.write(block, 0, read);
    }
    // End of stream before the declared length counts as truncation; without a declared length
    // whatever arrived is parsed.
    if (contentLength > 0 && contentLength != output.size()) throw new IOException("设备响应被截断。");
    return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
  }

  /**
   * Returns one line without its CRLF. A CR not followed by LF, a byte above 127, a control byte
   * other than tab, end of stream or HEADER_LIMIT bytes without CRLF all raise an error.
   */
  private static String line(InputStream stream) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    for (int index = 0; index < HEADER_LIMIT; index += 1) {
      int value = stream.read();
      if (value == -1) break;
      if (value == '\r' && stream.read() == '\n') return output.toString("US-ASCII");
      if (value > 127 || (value < 32 && value != '\t')) break;
      output.write(value);
    }
    throw new IOException("设备 HTTP 响应无效。");
  }

  /**
   * Parses the key=value pairs after "Digest " (7 characters), taking quoted values that contain
   * no quote or backslash, or bare tokens, with keys lowercased. The algorithm defaults to MD5 and
   * only MD5 or SHA-256 is accepted; realm and nonce are required, and if qop is offered it must
   * list auth.
   */
  static String authorization(String challenge, String uri, String username, String password,
                              String cnonce) throws Exception {
    Map<String, String> values = new HashMap<>();
    Matcher matcher = Pattern.compile("([A-Za-z]+)\\s*=\\s*(?:\"([^\"\\\\]*)\"|([^,\\s]+))")
        .matcher(challenge.substring(7));
    while (matcher.find()) {
      values.put(matcher.group(1).toLowerCase(Locale.ROOT),
          matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
    }
    String realm = values.get("realm");
    String nonce = values.get("nonce");
    String opaque = values.get("opaque");
    String algorithm = values.containsKey("algorithm") ? values.get("algorithm") : "MD5";
    String rawQop = values.get("qop");
    if (realm == null || nonce == null || !realm.matches("[A-Za-z0-9 ._:@/-]{1,120}")
        || !nonce.matches("[A-Za-z0-9._=+/~-]{1,256}")
        || opaque != null && !opaque.matches("[A-Za-z0-9._=+/~-]{1,256}")
        || (!"MD5".equalsIgnoreCase(algorithm) && !"SHA-256".equalsIgnoreCase(algorithm))) {
      throw new IOException("当前 PrusaLink 固件的认证方式暂不支持，请使用厂商界面。");
    }
    if (rawQop != null && !Arrays.asList(rawQop.replace(" ", "").split(",")).contains("auth")) {
      throw new IOException("当前 PrusaLink 固件的认证方式暂不支持，请使用厂商界面。");
    }
    // With qop the response hashes HA1:nonce:00000001:cnonce:auth:HA2, without it HA1:nonce:HA2;
    // the nonce count stays 00000001 because each challenge is answered once.
    String ha1 = hash(algorithm, username + ":" + realm + ":" + password);
    String ha2 = hash(algorithm, "GET:" + uri);
    String response = hash(algorithm, ha1 + ":" + nonce
        + (rawQop != null ? ":00000001:" + cnonce + ":auth:" : ":") + ha2);
    return "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce
        + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=" + algorithm
        + (rawQop == null ? "" : ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"")
        + (opaque != null ? ", opaque=\"" + opaque + "\"" : "");
  }

  private static String hash(String algorithm, String value) throws Exception {
    byte[] bytes = MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder output = new StringBuilder(bytes.length * 2);
    for (byte item : bytes) {
      // Two lowercase hex digits per byte, keeping leading zeros: 0x0A becomes "0a".
      output.append(Character.forDigit((item & 0xF0) >>> 4, 16)).append(Character.forDigit(item & 0x0F, 16));
    }
    return output.toString();
  }

  /**
   * A missing required object or key throws a JSON exception that leaves verify unchanged.
   * Moonraker progress is a fraction from 0 to 1 (0.426 becomes percent 43); PrusaLink progress is
   * already from 0 to 100 and is only rounded.
   */
  static JSONObject summary(Protocol protocol, JSONObject response) throws Exception {
    JSONObject result = new JSONObject();
    if (protocol == Protocol.MOONRAKER) {
      JSONObject status = response.getJSONObject("result").getJSONObject("status");
      String webhook = status.getJSONObject("webhooks").optString("state");
      JSONObject stats = status.getJSONObject("print_stats");
      if (!"ready".equals(webhook) || stats.optString("state").isEmpty()) {
        throw new IOException("已找到 Moonraker，打印机固件尚未就绪。");
      }
      result.put("state", stats.optString("state"));
      JSONObject media = status.optJSONObject("virtual_sdcard");
      if (media != null && media.has("progress")) {
        double progress = media.optDouble("progress", -1);
        if (progress >= 0 && progress <= 1) result.put("percent", Math.round(progress * 100));
      }
      copyTemperature(status.optJSONObject("extruder"), "temperature", result, "nozzle");
      copyTemperature(status.optJSONObject("heater_bed"), "temperature", result, "bed");
    } else if (protocol == Protocol.PRUSALINK) {
      JSONObject printer = response.getJSONObject("printer");
      String state = printer.getString("state");
      if (!state.matches("IDLE|BUSY|PRINTING|PAUSED|FINISHED|STOPPED|ERROR|ATTENTION|READY")) {
        throw new IOException("设备返回了无法确认的 PrusaLink 状态。");
      }
      result.put("state", state);
      JSONObject job = response.optJSONObject("job");
      if (job != null && job.has("progress")) {
        double progress = job.optDouble("progress", -1);
        if (progress >= 0 && progress <= 100) result.put("percent", Math.round(progress));
      }
      copyTemperature(printer, "temp_nozzle", result, "nozzle");
      copyTemperature(printer, "temp_bed", result, "bed");
    } else {
      JSONObject state = response.getJSONObject("state");
      JSONObject flags = state.getJSONObject("flags");
      if (!flags.optBoolean("operational") && !flags.optBoolean("printing")
          && !flags.optBoolean("paused")) {
        throw new IOException("已找到 OctoPrint，实际打印机尚未连接。");
      }
      // printing takes precedence over paused; an operational but idle printer is reported as
      // standby.
      result.put("state", flags.optBoolean("printing") ? "printing"
          : flags.optBoolean("paused") ? "paused" : "standby");
      JSONObject temperatures = response.optJSONObject("temperature");
      if (temperatures != null) {
        copyTemperature(temperatures.optJSONObject("tool0"), "actual", result, "nozzle");
        copyTemperature(temperatures.optJSONObject("bed"), "actual", result, "bed");
      }
    }
    return result;
  }

  private static void copyTemperature(JSONObject source, String sourceKey, JSONObject target,
                                      String targetKey) throws Exception {
    // A missing object or key leaves the target unchanged; a non-numeric value reads as NaN and,
    // like infinity, is not copied.
    if (source == null || !source.has(sourceKey)) return;
    double value = source.optDouble(sourceKey, Double.NaN);
    if (!Double.isNaN(value) && !Double.isInfinite(value)) target.put(targetKey, value);
  }

  /**
   * Carries the raw WWW-Authenticate value, starting with "Digest ". verify catches it only for
   * PrusaLink; for other protocols it reaches the caller as an IOException with this message.
   */
  private static final class DigestChallenge extends IOException {
    final String value;

    DigestChallenge(String value) {
      super("设备要求授权，请核对设备上显示的登录凭证。");
      this.value = value;
    }
  }
}
