// Stand-in for ML Kit's FaceDetector (not served on Maven Central): its model is not available, so it finds no
// face and callers take their no-face path.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class FaceDetector {
    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(Collections.emptyList());
    }

    public void close() {
    }
}
