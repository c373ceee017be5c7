// Stand-in for the Tencent IM SDK's IMContext (not served on Maven Central): only the main-thread runner DeviceID uses.
package com.tencent.imsdk.common;

import android.os.Handler;
import android.os.Looper;

public final class IMContext {
    private static final IMContext INSTANCE = new IMContext();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static IMContext getInstance() {
        return INSTANCE;
    }

    public void runOnMainThread(Runnable task) {
        main.post(task);
    }
}
