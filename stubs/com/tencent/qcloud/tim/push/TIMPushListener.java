// Stand-in for the Tencent push SDK's TIMPushListener (not served on Maven Central).
package com.tencent.qcloud.tim.push;

public interface TIMPushListener {
    void onRecvPushMessage(TIMPushMessage message);

    void onNotificationClicked(String ext);
}
