package com.didi.dimina.api.ext

import org.json.JSONObject

/**
 * Handles extension API calls.
 */
interface ExtModuleHandler {
    /**
     * Handles one extension API call.
     */
    fun handle(event: String, data: JSONObject, callback: ExtCallback): Runnable?
}
