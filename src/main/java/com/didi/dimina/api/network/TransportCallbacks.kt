/*
 * Listener that a transport reports to: open with response headers and timing hints, then text or
 * binary messages, closing, closed, or a failure.
 */
package com.didi.dimina.api.network

interface TransportCallbacks {
    fun onOpen(headers: Map<String, String>, profileHints: TransportProfileHints)
    fun onMessageText(text: String)
    fun onMessageBinary(bytes: ByteArray)
    fun onClosing(code: Int, reason: String)
    fun onClosed(code: Int, reason: String)
    fun onFailure(message: String, kind: TransportFailureKind = TransportFailureKind.UNKNOWN)
}
