// Stand-in for ML Kit's MlKit (not served on Maven Central).
package com.google.mlkit.common;

import android.content.Context;

public final class MlKit {
    private MlKit() {
    }

    public static void initialize(Context context) {
    }
}
