/*
 * Controls an open transport: text and byte sends that return a Boolean, close with a code, and
 * cancel.
 */
package com.didi.dimina.api.network

import java.io.EOFException

interface TransportHandle {
    fun sendText(text: String): Boolean
    @Throws(EOFException::class)
    fun sendBytes(bytes: ByteArray): Boolean
    fun close(code: Int, reason: String)
    fun cancel()
}
