// Stand-in for ML Kit's InputImage (not served on Maven Central).
package com.google.mlkit.vision.common;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    private InputImage() {
    }

    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        return new InputImage();
    }
}
