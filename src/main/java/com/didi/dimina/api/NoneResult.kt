package com.didi.dimina.api

/** Completed result carrying an optional value. */
data class NoneResult(val value: Any? = null) : APIResult()
