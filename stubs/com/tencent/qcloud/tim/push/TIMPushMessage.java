// Stand-in for the Tencent push SDK's TIMPushMessage (not served on Maven Central): a message carrying its extension string.
package com.tencent.qcloud.tim.push;

public class TIMPushMessage {
    private final String ext;

    public TIMPushMessage(String ext) {
        this.ext = ext;
    }

    public String getExt() {
        return ext;
    }
}
