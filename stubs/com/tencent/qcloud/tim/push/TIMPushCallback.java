// Stand-in for the Tencent push SDK's TIMPushCallback (not served on Maven Central).
package com.tencent.qcloud.tim.push;

public interface TIMPushCallback<T> {
    void onSuccess(T data);

    void onError(int code, String desc, T data);
}
