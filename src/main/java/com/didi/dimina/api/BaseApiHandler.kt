/*
 * Base class for handlers that declare the API names they serve and register themselves under each
 * one. Unless overridden, handleAction answers every call with an unsupported-API error response.
 */
package com.didi.dimina.api

import com.didi.dimina.common.ApiUtils
import com.didi.dimina.ui.container.DiminaActivity

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

abstract class BaseApiHandler : ApiHandler {
    /**
     * This set is empty by default, so registerWith registers nothing unless a subclass overrides
     * it.
     */
    protected open val apiNames: Set<String> = setOf()

    @Throws(IOException::class, JSONException::class)
    override fun handleAction(
        activity: DiminaActivity,
        appId: String,
        apiName: String,
        params: JSONObject,
        responseCallback: (String) -> Unit
    ): APIResult {
        // Default implementation; subclasses can override
        return ApiUtils.createUnsupportedErrorResponse(apiName)
    }

    /**
     * Register this handler for its supported APIs
     */
    fun registerWith(registry: ApiRegistry) {
        apiNames.forEach { apiName ->
            registry.register(apiName, this)
        }
    }
}
