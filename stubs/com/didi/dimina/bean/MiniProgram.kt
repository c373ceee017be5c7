// Stand-in for the Dimina engine's MiniProgram bean (not served on Maven Central): what DiminaActivity is started with.
package com.didi.dimina.bean

import java.io.Serializable

data class MiniProgram(
    val appId: String,
    val name: String,
    val installed: Boolean,
    val root: String,
    val versionCode: Int,
    val versionName: String,
    val path: String
) : Serializable
