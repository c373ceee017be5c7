/*
 * classifyTransportFailure maps InterruptedIOException to TIMEOUT and every other error to
 * UNKNOWN.
 */
package com.didi.dimina.api.network

enum class TransportFailureKind {
    TIMEOUT,
    UNKNOWN
}
