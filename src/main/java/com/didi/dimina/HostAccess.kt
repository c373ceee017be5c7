/*
 * Routes API and resource checks through the current host policy, and any exception thrown by the
 * policy counts as a denial.
 */
package com.didi.dimina

import org.json.JSONObject

internal object HostAccess {
    /**
     * This is volatile so that a policy set on one thread is seen by checks running on other
     * threads.
     */
    @Volatile
    var policy: HostAccessPolicy = HostAccessPolicy.ALLOW_ALL

    // A policy that throws denies the request.
    fun api(appId: String, name: String, params: JSONObject): Boolean =
        try { policy.allowApi(appId, name, params) } catch (e: Exception) { false }

    fun resource(appId: String, url: String): Boolean =
        try { policy.allowResource(appId, url) } catch (e: Exception) { false }
}
