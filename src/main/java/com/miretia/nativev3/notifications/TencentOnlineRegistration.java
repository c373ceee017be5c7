/*
 * Registers the device with Tencent push and then looks up its registration ID, reporting the
 * outcome to one callback supplied by the caller. Success and the three tolerated error codes both
 * go on to the ID lookup. Any other registration error goes straight back to the caller.
 */
package com.miretia.nativev3.notifications;

import android.content.Context;

import com.tencent.qcloud.tim.push.TIMPushCallback;
import com.tencent.qcloud.tim.push.TIMPushManager;

/**
 * Registers with Tencent push and reports the registration ID. The error codes 800005 to 800007
 * still lead to a registration ID lookup.
 */
public final class TencentOnlineRegistration {
    private TencentOnlineRegistration() { }

    public static void register(Context context, int sdkAppId,
                                String clientKey, TIMPushCallback<Object> callback) {
        TIMPushManager.getInstance().registerPush(context, sdkAppId, clientKey,
                new TIMPushCallback<Object>() {
                    // Both registration outcomes call this, so the ID lookup runs the same way
                    // after success and after the tolerated error codes.
                    private void registration() {
                        TIMPushManager.getInstance().getRegistrationID(
                                new TIMPushCallback<Object>() {
                                    @Override
                                    public void onSuccess(Object value) {
                                        // A value counts as an ID only if it is a String of at
                                        // least 16 characters. For example, a 15-character string
                                        // or a non-String value becomes error 800009, so the
                                        // caller's onSuccess always receives such a String.
                                        if (value instanceof String && ((String) value).length() >= 16) {
                                            callback.onSuccess(value);
                                        } else {
                                            callback.onError(800009,
                                                    "Online registration ID missing", null);
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String description, Object data) {
                                        // Lookup failures reach the caller with the SDK's own
                                        // code, description and data unchanged.
                                        callback.onError(code, description, data);
                                    }
                                });
                    }

                    @Override
                    public void onSuccess(Object value) {
                        registration();
                    }

                    @Override
                    public void onError(int code, String description, Object data) {
                        if (code == 800005 || code == 800006 || code == 800007) {
                            registration();
                        } else {
                            callback.onError(code, description, data);
                        }
                    }
                });
    }
}
