/*
 * Stateless helpers for JSON reads, OkHttp timeouts, failure classification and response-header
 * merging.
 */
package com.didi.dimina.api.network

import java.io.InterruptedIOException
import java.util.HashMap
import java.util.Locale

import okhttp3.Headers

import org.json.JSONObject

/**
 * Returns null for both a missing key and an explicit JSON null, and otherwise the stored value.
 */
internal fun JSONObject.optRawOrNull(key: String): Any? {
    if (!has(key)) {
        return null
    }
    val value = opt(key)
    return if (value == JSONObject.NULL) null else value
}

fun okHttpConnectTimeoutMs(requestedMs: Int): Long {
    // Adds one second of slack and caps the result at Int.MAX_VALUE; the sum is done in Long so it
    // cannot overflow. For example, 5000 gives 6000 and Int.MAX_VALUE stays Int.MAX_VALUE.
    return minOf(requestedMs.toLong() + 1_000L, Int.MAX_VALUE.toLong())
}

fun classifyTransportFailure(error: Throwable): TransportFailureKind {
    // SocketTimeoutException is a subclass of InterruptedIOException, so socket timeouts also
    // count as TIMEOUT.
    return if (error is InterruptedIOException) {
        TransportFailureKind.TIMEOUT
    } else {
        TransportFailureKind.UNKNOWN
    }
}

// Joins repeated headers with ", ", keyed by the first spelling seen for each case-insensitive name.
fun mergeResponseHeaders(headers: Headers): Map<String, String> {
    val result = linkedMapOf<String, String>()
    val canonicalKeys = HashMap<String, String>()

    for (index in 0 until headers.size) {
        val rawKey = headers.name(index)
        val value = headers.value(index)
        val normalizedKey = rawKey.lowercase(Locale.ROOT)
        // For example, "Set-Cookie: a" followed by "set-cookie: b" yields a single entry,
        // Set-Cookie = "a, b".
        val outputKey = canonicalKeys.getOrPut(normalizedKey) { rawKey }
        val previous = result[outputKey]
        result[outputKey] = if (previous == null) value else "$previous, $value"
    }

    return result
}
