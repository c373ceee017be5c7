package com.didi.dimina.api.ext

import org.json.JSONObject

/**
 * Callback for extension API responses.
 */
interface ExtCallback {
    /** Reports a successful result. Defaults to an empty JSON object. */
    fun onSuccess(result: JSONObject = JSONObject())

    /** Reports a failure. */
    fun onFail(error: JSONObject)
}
