/*
 * Runs one request on an OkHttp client and hands the outcome to the caller's Callback, keeping
 * each in-flight Call in a caller-supplied set. enqueue() picks the first client, attempt() starts
 * one call, and that call's failure handler may start exactly one more attempt. The valid supplier
 * is checked before each call and again in each callback, so once it turns false no new call
 * starts and result hears nothing more. The static helpers decide from a form body's action field
 * whether a request counts as a read.
 */
package com.miretia.nativev3.net;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/** Enqueues read calls, retrying a failed first attempt once over HTTP/1.1 when fallback is allowed. */
public final class ReadTransport {
    private ReadTransport() {}

    public static void enqueue(
            OkHttpClient base,
            Request request,
            Set<Call> owned,
            boolean fallback,
            BooleanSupplier valid,
            Callback result
    ) {
        // With fallback, the first attempt is capped by a 10-second whole-call timeout, and the
        // retry client is later derived from this capped client. Without fallback, the caller's
        // client is used unchanged.
        attempt(
                fallback
                        ? base.newBuilder().callTimeout(10, TimeUnit.SECONDS).build()
                        : base,
                request,
                owned,
                fallback,
                valid,
                result,
                0
        );
    }

    private static void attempt(
            OkHttpClient client,
            Request request,
            Set<Call> owned,
            boolean fallback,
            BooleanSupplier valid,
            Callback result,
            int number
    ) {
        if (!valid.getAsBoolean()) return;
        Call call = client.newCall(request);
        // The call joins owned before it is enqueued, so it is already tracked when either
        // callback runs and removes it.
        owned.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call finished, Response response) throws IOException {
                // Once validity lapses, the response is closed here because result will never see
                // it. On the valid path, result receives the response and, under OkHttp's callback
                // contract, must close it.
                if (!valid.getAsBoolean()) {
                    owned.remove(finished);
                    response.close();
                    return;
                }
                result.onResponse(finished, response);
            }

            @Override
            public void onFailure(Call finished, IOException error) {
                owned.remove(finished);
                // Cancelled calls and lapsed validity end silently, without calling result.
                if (!valid.getAsBoolean() || finished.isCanceled()) return;
                // number stops a second retry: the retry runs with fallback false and number 1, so
                // at most two attempts are made and the second failure reaches result. Only the
                // encoded path and the exception class name are logged.
                if (fallback && number == 0) {
                    Log.i("MireTiaReadTransport", "read_fallback=" +
                            request.url().encodedPath() + " cause=" +
                            error.getClass().getSimpleName());
                    // The retry client is built from the first client, so it keeps that client's
                    // settings. It narrows to HTTP/1.1 and replaces the 10-second cap with 8
                    // seconds.
                    attempt(
                            client.newBuilder()
                                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                                    .callTimeout(8, TimeUnit.SECONDS)
                                    .build(),
                            request,
                            owned,
                            false,
                            valid,
                            result,
                            1
                    );
                    return;
                }
                result.onFailure(finished, error);
            }
        });
    }

    public static boolean printingRead(String action) {
        return Arrays.asList(
                "list",
                "project",
                "devices",
                "worker_status",
                "library",
                "receipt"
        ).contains(action);
    }

    public static boolean dramaRead(String action) {
        return Arrays.asList(
                "config",
                "jobs",
                "job",
                "receipt"
        ).contains(action);
    }

    /**
     * Returns true only for a FormBody whose first action field is in the list chosen by printing.
     * A null or non-form body, or a form without an action field, gives false. For example,
     * action=receipt is a read for both lists, while action=project is a read only when printing
     * is true.
     */
    public static boolean readBody(Request request, boolean printing) {
        if (!(request.body() instanceof FormBody)) return false;
        FormBody body = (FormBody) request.body();
        for (int i = 0; i < body.size(); i++) {
            if ("action".equals(body.name(i))) {
                String action = body.value(i);
                return printing ? printingRead(action) : dramaRead(action);
            }
        }
        return false;
    }
}
