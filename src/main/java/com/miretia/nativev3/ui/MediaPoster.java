/*
 * Poster view that sets an accessibility description and loads artwork by identity at size 640,
 * passing the caller's current check straight through.
 */
package com.miretia.nativev3.ui;

import android.content.Context;

import java.util.function.BooleanSupplier;

public final class MediaPoster extends PublicArtworkView {
    public MediaPoster(Context context) {
        super(context);
        setContentDescription("影片海报");
    }

    public void load(String identity, BooleanSupplier current) {
        artwork(identity, 640, false, current);
    }
}
