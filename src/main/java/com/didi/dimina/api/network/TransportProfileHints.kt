/*
 * Optional connection timing points, each null unless supplied.
 */
package com.didi.dimina.api.network

data class TransportProfileHints(
    val domainLookUpStart: Long? = null,
    val domainLookUpEnd: Long? = null,
    val connectStart: Long? = null,
    val connectEnd: Long? = null
)
