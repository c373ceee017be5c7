/*
 * Holds a UDP MulticastSocket with volatile receiving and closed flags.
 */
package com.didi.dimina.api.network

import java.net.MulticastSocket

internal class UdpState(
    val appId: String,
    val socketId: String
) {
    /**
     * The socket is created unbound so that reuseAddress is set before any later bind.
     */
    val socket: MulticastSocket = MulticastSocket(null).apply {
        reuseAddress = true
    }

    @Volatile
    var receiving = false

    @Volatile
    var closed = false
}
