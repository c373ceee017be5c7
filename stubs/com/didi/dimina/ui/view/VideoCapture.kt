// Stand-in for the Dimina engine's video capture contract and its options (not served on Maven Central): asks the
// camera app to record into outputUri and reports whether it did.
package com.didi.dimina.ui.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract

/** A positive maxDurationSeconds limits the recording. */
data class VideoCaptureOptions(val maxDurationSeconds: Int = 0)

data class VideoCaptureRequest(val outputUri: Uri, val options: VideoCaptureOptions)

class CaptureVideoWithOptions : ActivityResultContract<VideoCaptureRequest, Boolean>() {
    override fun createIntent(context: Context, input: VideoCaptureRequest): Intent {
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, input.outputUri)
        if (input.options.maxDurationSeconds > 0) intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, input.options.maxDurationSeconds)
        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK
}
