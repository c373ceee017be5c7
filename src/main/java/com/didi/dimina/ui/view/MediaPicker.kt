/*
 * Runs one system media flow per request with no UI of its own and reports the outcome once
 * through onSelected. A LaunchedEffect keyed on type and options chooses the flow: gallery types
 * go through a photo-picker launcher, and camera types check the CAMERA permission and pass
 * callbacks to cameraRequest. When granted, a cache-directory temp file is exposed as a
 * FileProvider URI, stored in pending state and handed to a capture launcher, whose result returns
 * that URI on success. Cancelling or failing a flow sends an empty list.
 */
package com.didi.dimina.ui.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Root picker coordinator:
 * - Manages permission bridging
 * - Provides a single callback with selected URIs (images or a video)
 * @param type Media request type
 * @param maxItems Maximum number of items when [type] is media picker (default 1)
 * @param onSelected Receives a non-empty list of URIs or empty list when canceled
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
fun MediaPickerRoot(
    type: MediaType,
    context: Context,
    maxItems: Int = 1,
    options: VideoCaptureOptions = VideoCaptureOptions(),
    onSelected: (List<Uri>) -> Unit = {}
) {
    // Holds the photo output URI between the launch and the camera result, because the TakePicture
    // result gives only a success flag, not the URI.
    val cameraPendingUri = remember { mutableStateOf<Uri?>(null) }
    // Same role as cameraPendingUri for video capture; kept separate so each result callback reads
    // only its own URI.
    val videoCameraPendingUri = remember { mutableStateOf<Uri?>(null) }
    val cameraRequest = remember { CameraCaptureRequest() }
    // Clears cameraRequest when this composable leaves composition.
    DisposableEffect(cameraRequest) { onDispose { cameraRequest.clear() } }

    // Forwards the permission dialog result to cameraRequest, which was started with the grant and
    // missing callbacks below.
    val requestPermissionLauncher =
        rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        ) { isGranted -> cameraRequest.onPermissionResult(isGranted) }

    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.TakePicture()
    ) { success ->
        // If success, return the URI that we provided to the camera
        onSelected(if (success) listOfNotNull(cameraPendingUri.value) else emptyList())
        // Reset after reporting so a later result cannot return a stale URI.
        cameraPendingUri.value = null
    }

    val videoCaptureLauncher =
        rememberLauncherForActivityResult(contract = CaptureVideoWithOptions()) { success ->
            onSelected(if (success) listOfNotNull(videoCameraPendingUri.value) else emptyList())
            // Reset after reporting, as for photos.
            videoCameraPendingUri.value = null
        }

    // A single pick returns a nullable URI, converted here to an empty or one-element list.
    // PickMultipleVisualMedia rejects limits below 2, so maxItems must be 1 or at least 2.
    val pickVisualMediaLauncher = if (maxItems == 1) {
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.PickVisualMedia()
        ) { uri -> onSelected(if (uri == null) emptyList() else listOf(uri)) }
    } else {
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems)
        ) { uris -> onSelected(uris) }
    }

    // Relaunches whenever type or options change; a change to maxItems alone does not relaunch.
    LaunchedEffect(type, options) {
        when (type) {
            MediaType.IMAGE -> pickVisualMediaLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )

            MediaType.VIDEO -> pickVisualMediaLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
            )

            MediaType.IMAGE_AND_VIDEO -> pickVisualMediaLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
            )

            // Both camera types share the permission check and differ only inside
            // onPermissionGranted.
            MediaType.CAMERA, MediaType.CAMERA_VIDEO -> {
                val hasCameraPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED

                cameraRequest.start(
                    hasPermission = hasCameraPermission,
                    requestPermission = { requestPermissionLauncher.launch(Manifest.permission.CAMERA) },
                    onPermissionGranted = {
                        if (type == MediaType.CAMERA) {
                            // The timestamp prefix plus the random suffix from createTempFile
                            // gives each capture a new file in cacheDir.
                            val file = File.createTempFile(
                                "IMG_${System.currentTimeMillis()}",
                                ".jpg",
                                context.cacheDir
                            )
                            // The authority must match a FileProvider declared in the manifest
                            // whose paths cover cacheDir, or getUriForFile throws.
                            val uri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                file
                            )
                            // Stored before launching so the result callback finds it.
                            cameraPendingUri.value = uri
                            takePictureLauncher.launch(uri)
                        } else {
                            val file = File.createTempFile(
                                "VID_${System.currentTimeMillis()}",
                                ".mp4",
                                context.cacheDir
                            )
                            val uri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                file
                            )
                            // Stored before launching so videoCaptureLauncher's callback can
                            // return it.
                            videoCameraPendingUri.value = uri
                            videoCaptureLauncher.launch(
                                VideoCaptureRequest(
                                    outputUri = uri,
                                    options = options
                                )
                            )
                        }
                    },
                    onPermissionMissing = {
                        cameraPendingUri.value = null
                        videoCameraPendingUri.value = null
                        onSelected(emptyList())
                    }
                )
            }

            // Launches nothing, so onSelected is never called.
            MediaType.NONE -> {}
        }
    }
    // UI-less controller
}
