// Stands in for the Dimina engine's own FileProvider component: the provider behind "<package>.fileprovider" (@xml/file_paths) that MediaPicker's camera capture uses.
package com.didi.dimina;

import androidx.core.content.FileProvider;

public final class DiminaFileProvider extends FileProvider {}
