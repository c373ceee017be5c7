// Stand-in for the Dimina engine's MiniApp (not served on Maven Central): holds the API handlers the host registers.
package com.didi.dimina.core

import com.didi.dimina.api.ApiRegistry
import com.didi.dimina.api.BaseApiHandler

class MiniApp private constructor() {
    val apiRegistry = ApiRegistry()

    fun registerApi(handler: BaseApiHandler) = handler.registerWith(apiRegistry)

    companion object {
        private val instance = MiniApp()
        fun getInstance() = instance
    }
}
