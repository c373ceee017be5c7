// Stand-in for the Tencent push SDK's TIMPushEntry (not served on Maven Central): the entry that TIMPushReflectEntry
// forwards to. "onRecvPushMessage" and "onNotificationClicked" with an "ext" param reach TIMPushManager's listeners.
package com.tencent.qcloud.tim.push;

import com.tencent.qcloud.tim.push.interfaces.TIMPushServiceCallback;

import java.util.Map;

public class TIMPushEntry {
    private static final TIMPushEntry INSTANCE = new TIMPushEntry();

    public static TIMPushEntry getInstance() {
        return INSTANCE;
    }

    public Object onCall(String method, Map<String, Object> params, TIMPushServiceCallback callback) {
        Object ext = params == null ? null : params.get("ext");
        String value = ext == null ? null : String.valueOf(ext);
        if ("onRecvPushMessage".equals(method)) {
            for (TIMPushListener l : TIMPushManager.getInstance().listeners) l.onRecvPushMessage(new TIMPushMessage(value));
        } else if ("onNotificationClicked".equals(method)) {
            for (TIMPushListener l : TIMPushManager.getInstance().listeners) l.onNotificationClicked(value);
        } else {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
