/*
 * Holds an unconnected TCP Socket with volatile receiving and closed flags shared across threads.
 */
package com.didi.dimina.api.network

import java.net.Socket

internal class TcpState(
    val appId: String,
    val socketId: String
) {
    val socket: Socket = Socket()

    @Volatile
    var receiving = false

    @Volatile
    var closed = false
}
