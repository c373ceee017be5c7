// Stand-in for the Tencent push SDK's Vivo OAID adapter (not served on Maven Central): the vendor's OAID service
// cannot be reached here, so it reports itself unavailable.
package com.tencent.qcloud.tim.push.deviceid.impl;

import android.content.Context;

public class VivoImpl implements IOAIDImpl {
    @Override
    public boolean a(Context context) {
        return false;
    }

    @Override
    public String b(Context context) {
        return "";
    }
}
