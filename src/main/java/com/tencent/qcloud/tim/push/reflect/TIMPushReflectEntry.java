/*
 * Exposes a static, reflection-friendly entry point that forwards a method name, a parameter map
 * and an arbitrary callback object to the TIMPushEntry singleton's onCall. Any non-null callback
 * is wrapped in ReflectServiceCallback, which on each service callback looks up the target's
 * public onServiceCallback(int, String, Bundle) by reflection and invokes it, retrying with
 * setAccessible if access is refused. Lookup, access and target failures are logged by class name
 * only and swallowed, except Errors other than LinkageError thrown by the target, which are
 * rethrown.
 */
package com.tencent.qcloud.tim.push.reflect;

import android.os.Bundle;

import com.tencent.qcloud.tim.push.TIMPushEntry;
import com.tencent.qcloud.tim.push.interfaces.TIMPushServiceCallback;
import com.tencent.qcloud.tim.push.utils.TIMPushLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public final class TIMPushReflectEntry {
    private static final String TAG = "TIMPushReflectEntry";
    /**
     * Resolved with getMethod, so the target must have a public method of this name taking (int,
     * String, Bundle), declared or inherited.
     */
    private static final String CALLBACK_METHOD_NAME = "onServiceCallback";

    private TIMPushReflectEntry() {
    }

    /**
     * Returns Boolean.FALSE when no TIMPushEntry instance exists, otherwise whatever onCall
     * returns; a null callback is passed as null rather than wrapped.
     */
    public static Object call(String method, Map<String, Object> params, Object callback) {
        TIMPushEntry instance = TIMPushEntry.getInstance();
        if (instance == null) {
            TIMPushLog.e(TAG, "TIMPushEntry is null, method = " + method);
            return Boolean.FALSE;
        }
        return instance.onCall(method, params, callback == null ? null : new ReflectServiceCallback(callback));
    }

    public static final class ReflectServiceCallback extends TIMPushServiceCallback {
        public final Object target;

        public ReflectServiceCallback(Object target) {
            this.target = target;
        }


        @Override
        public void onServiceCallback(int type, String jsonString, Bundle extras) {
            try {
                // The lookup runs again on every callback and is not cached.
                Method m = target.getClass().getMethod(CALLBACK_METHOD_NAME, int.class, String.class, Bundle.class);
                invokeCallbackMethod(m, type, jsonString, extras);
            } catch (InvocationTargetException e) {
                reportTargetFailure(e.getCause());
            } catch (NoSuchMethodException | IllegalAccessException | SecurityException e) {
                TIMPushLog.e(TAG, "callback contract invalid, error = " + e.getClass().getSimpleName());
            } catch (LinkageError e) {
                TIMPushLog.e(TAG, "callback linkage failed, error = " + e.getClass().getSimpleName());
            } catch (RuntimeException e) {
                // Also covers a NullPointerException from a null target and an
                // IllegalArgumentException from invoke.
                TIMPushLog.e(TAG, "callback invoke failed, error = " + e.getClass().getSimpleName());
            }
        }

        /**
         * Tries a plain invoke first; on IllegalAccessException it calls setAccessible(true) and
         * retries once. A SecurityException from that retry is attached as suppressed to the first
         * access error, which is rethrown; an IllegalAccessException from the retry itself
         * propagates unchanged.
         */
        public final void invokeCallbackMethod(Method method, int type, String jsonString, Bundle extras)
                throws InvocationTargetException, IllegalAccessException {
            try {
                method.invoke(target, type, jsonString, extras);
            } catch (IllegalAccessException accessError) {
                try {
                    method.setAccessible(true);
                    method.invoke(target, type, jsonString, extras);
                } catch (SecurityException securityError) {
                    accessError.addSuppressed(securityError);
                    throw accessError;
                }
            }
        }

        /**
         * The parameter shadows the target field. A null cause is logged as "unknown".
         */
        public final void reportTargetFailure(Throwable target) {
            if (target instanceof Error && !(target instanceof LinkageError)) {
                throw (Error) target;
            }
            String reason = target == null ? "unknown" : target.getClass().getSimpleName();
            TIMPushLog.e(TAG, "callback target failed, error = " + reason);
        }
    }
}
