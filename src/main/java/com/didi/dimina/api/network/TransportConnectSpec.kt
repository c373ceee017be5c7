/*
 * Immutable connect parameters: URL, headers, subprotocols, no-delay, per-message deflate and
 * millisecond timeout.
 */
package com.didi.dimina.api.network

data class TransportConnectSpec(
    val url: String,
    val headers: Map<String, String>,
    val protocols: List<String>,
    val tcpNoDelay: Boolean,
    val perMessageDeflate: Boolean,
    val connectTimeoutMs: Int
)
