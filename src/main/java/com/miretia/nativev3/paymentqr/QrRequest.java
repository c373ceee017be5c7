/*
 * Holds one validated request to show a payment QR code (owner uid, epoch, channel and revision),
 * and toString hides all of them.
 */
package com.miretia.nativev3.paymentqr;

import java.util.Arrays;

public final class QrRequest {
  public static final String PUBLIC_NOTICE = "\u6536\u6b3e\u7801\u7528\u4e8e\u5411\u4ea4\u6613\u5bf9\u624b\u5c55\u793a\uff1b"
      + "\u56fe\u7247\u94fe\u63a5\u6301\u6709\u4eba\u53ef\u67e5\u770b\uff0c\u8bf7\u52ff\u4e0a\u4f20\u5176\u4ed6\u79c1\u4eba\u8d44\u6599";
  public final String uid;
  public final String epoch;
  public final String channel;
  public final String revision;

  public QrRequest(String uid, String epoch, String channel, String revision) {
    // The regex allows at most ten digits with no leading zero, so parseLong cannot overflow;
    // "2147483648" passes the regex but exceeds Integer.MAX_VALUE and is rejected. contains(null)
    // is false, so a null channel is rejected too.
    if (uid == null || !uid.matches("[1-9][0-9]{0,9}")
        || Long.parseLong(uid) > Integer.MAX_VALUE
        || epoch == null || epoch.isEmpty()
        || !Arrays.asList("alipay", "wechat").contains(channel)
        || revision == null || !revision.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("\u6536\u6b3e\u7801\u8bf7\u6c42\u65e0\u6548");
    }
    this.uid = uid;
    this.epoch = epoch;
    this.channel = channel;
    this.revision = revision;
  }

  public boolean matches(String uid, String epoch, String channel, String revision) {
    return this.uid.equals(uid) && this.epoch.equals(epoch)
        && this.channel.equals(channel) && this.revision.equals(revision);
  }

  /**
   * Unlike matches, this ignores epoch, so requests from different epochs with the same uid,
   * channel and revision count as the same account state.
   */
  public boolean sameAccountState(QrRequest other) {
    return other != null && uid.equals(other.uid) && channel.equals(other.channel)
        && revision.equals(other.revision);
  }

  @Override public String toString() { return "QrRequest[redacted]"; }
}
