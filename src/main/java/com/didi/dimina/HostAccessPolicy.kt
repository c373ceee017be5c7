/*
 * Declares the host's allow checks for API calls and resource URLs, along with a default policy
 * that permits everything.
 */
package com.didi.dimina

import org.json.JSONObject

/** Optional host-owned filter for resource access and API-name policy. */
interface HostAccessPolicy {
    fun allowApi(appId: String, apiName: String, params: JSONObject): Boolean
    fun allowResource(appId: String, url: String): Boolean
    /**
     * HostWebStorage compares against this exact instance to decide whether storage is restricted.
     */
    companion object { @JvmField val ALLOW_ALL = object : HostAccessPolicy {
        override fun allowApi(appId: String, apiName: String, params: JSONObject) = true
        override fun allowResource(appId: String, url: String) = true
    } }
}
