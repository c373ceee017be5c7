// Stand-in for ML Kit's Face (not served on Maven Central); the stand-in detector never reports one.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect boundingBox = new Rect();

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
