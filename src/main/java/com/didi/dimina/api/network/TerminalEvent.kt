/*
 * Pairs a JSON payload with an ordered, duplicate-free set of callback ids.
 */
package com.didi.dimina.api.network

import org.json.JSONObject

internal class TerminalEvent(
    val payload: JSONObject
) {
    val deliveredCallbackIds = linkedSetOf<String>()
}
