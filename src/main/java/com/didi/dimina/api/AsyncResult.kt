package com.didi.dimina.api

import org.json.JSONObject

data class AsyncResult @JvmOverloads constructor(
    val value: JSONObject,
    val afterComplete: (() -> Unit)? = null,
    // Whether the request's `complete` carries this result.
    val completeCarriesResult: Boolean = true
) : APIResult()
