package com.didi.dimina.ui.view

/**
 * Media request type.
 */
enum class MediaType {
    /** No-op when none provided */
    NONE,
    /** Capture a single photo from camera */
    CAMERA,
    /** Capture a single video from camera */
    CAMERA_VIDEO,
    /** Pick image(s) from gallery */
    IMAGE,
    /** Pick video(s) from gallery */
    VIDEO,
    /** Pick image(s) and/or video(s) from gallery */
    IMAGE_AND_VIDEO
}
