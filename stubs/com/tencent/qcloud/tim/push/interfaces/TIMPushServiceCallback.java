// Stand-in for the Tencent push SDK's TIMPushServiceCallback (not served on Maven Central).
package com.tencent.qcloud.tim.push.interfaces;

import android.os.Bundle;

public abstract class TIMPushServiceCallback {
    public abstract void onServiceCallback(int type, String jsonString, Bundle extras);
}
