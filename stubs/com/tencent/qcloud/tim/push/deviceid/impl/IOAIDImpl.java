// Stand-in for the Tencent push SDK's OAID adapter interface (not served on Maven Central): a() tells whether the
// source is available, b() reads the identifier.
package com.tencent.qcloud.tim.push.deviceid.impl;

import android.content.Context;

public interface IOAIDImpl {
    boolean a(Context context);

    String b(Context context) throws Exception;
}
