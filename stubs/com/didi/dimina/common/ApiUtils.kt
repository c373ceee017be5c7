// Stand-in for the Dimina engine's ApiUtils (not served on Maven Central). A call's params name its success, fail
// and complete callback ids; each answer goes to the response callback as {"id": <callback id>, "args": <result>}.
package com.didi.dimina.common

import com.didi.dimina.api.APIResult
import com.didi.dimina.api.AsyncResult
import org.json.JSONObject

object ApiUtils {
    fun createUnsupportedErrorResponse(apiName: String): APIResult = AsyncResult(JSONObject().put("errMsg", "$apiName:fail not supported"))

    fun invokeSuccess(params: JSONObject, result: JSONObject, callback: (String) -> Unit) = invoke(params, "success", result, callback)

    fun invokeFail(params: JSONObject, result: JSONObject, callback: (String) -> Unit) = invoke(params, "fail", result, callback)

    fun invokeComplete(params: JSONObject, callback: (String) -> Unit, result: JSONObject) = invoke(params, "complete", result, callback)

    private fun invoke(params: JSONObject, key: String, result: JSONObject, callback: (String) -> Unit) {
        val id = params.optString(key)
        if (id.isNotEmpty()) callback(JSONObject().put("id", id).put("args", result).toString())
    }
}
