package com.didi.dimina.api

/** Result returned by an [ApiHandler]. */
sealed class APIResult
