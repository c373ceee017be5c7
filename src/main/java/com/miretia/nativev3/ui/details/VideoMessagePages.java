package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;

/** Routes a video message ticket to the streaming player page. */
public final class VideoMessagePages {
    private VideoMessagePages() {}

    public static Fragment create(String route, Bundle args) {
        if (!"message-video-player".equals(route)) return null;
        Fragment page = new StreamingVideoPage();
        page.setArguments(args == null ? new Bundle() : new Bundle(args));
        return page;
    }
}
