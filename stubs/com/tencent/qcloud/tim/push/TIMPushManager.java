// Stand-in for the Tencent cloud push service's TIMPushManager (not served on Maven Central; the cloud is not rebuilt).
// Registration works locally and yields a per-process registration ID; messages handed in through TIMPushEntry
// reach the added listeners.
package com.tencent.qcloud.tim.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMPushManager {
    private static final TIMPushManager INSTANCE = new TIMPushManager();
    private final Handler main = new Handler(Looper.getMainLooper());
    final List<TIMPushListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String registrationId;

    public static TIMPushManager getInstance() {
        return INSTANCE;
    }

    public void registerPush(Context context, int sdkAppId, String appKey, TIMPushCallback<Object> callback) {
        if (registrationId == null) registrationId = UUID.randomUUID().toString();
        main.post(() -> callback.onSuccess(null));
    }

    public void getRegistrationID(TIMPushCallback<Object> callback) {
        String id = registrationId;
        main.post(() -> {
            if (id != null) callback.onSuccess(id);
            else callback.onError(800001, "not registered", null);
        });
    }

    public void unRegisterPush(TIMPushCallback<Object> callback) {
        registrationId = null;
        main.post(() -> callback.onSuccess(null));
    }

    public void addPushListener(TIMPushListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void disablePostNotificationInForeground(boolean disable) {
        // This stand-in posts no notifications of its own.
    }
}
