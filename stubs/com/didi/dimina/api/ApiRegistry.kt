// Stand-in for the Dimina engine's ApiRegistry (not served on Maven Central): API name to handler.
package com.didi.dimina.api

import java.util.concurrent.ConcurrentHashMap

class ApiRegistry {
    private val handlers = ConcurrentHashMap<String, ApiHandler>()

    fun register(apiName: String, handler: ApiHandler) {
        handlers[apiName] = handler
    }

    fun get(apiName: String): ApiHandler? = handlers[apiName]
}
