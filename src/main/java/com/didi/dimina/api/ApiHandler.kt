/*
 * Defines the contract for native API handlers: given the activity, app id, API name, JSON params
 * and a string callback, the handler returns an APIResult.
 */
package com.didi.dimina.api

import com.didi.dimina.ui.container.DiminaActivity

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

interface ApiHandler {
    /**
     * Handles any native API.
     */
    @Throws(IOException::class, JSONException::class)
    fun handleAction(
        activity: DiminaActivity,
        appId: String,
        apiName: String,
        params: JSONObject,
        responseCallback: (String) -> Unit
    ): APIResult
}
