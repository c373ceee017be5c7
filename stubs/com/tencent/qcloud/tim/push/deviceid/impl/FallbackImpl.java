// Stand-in for the Tencent push SDK's fallback OAID adapter (not served on Maven Central): reads the android id.
package com.tencent.qcloud.tim.push.deviceid.impl;

import android.content.Context;
import android.provider.Settings;

public class FallbackImpl implements IOAIDImpl {
    @Override
    public boolean a(Context context) {
        return true;
    }

    @Override
    public String b(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
