package com.miretia.nativev3.ui;

/** Types the chat file picker offers: the images, m4a voice and mp4 video that the chat media probes accept. */
public final class ChatAttachmentMimeTypes {
    private ChatAttachmentMimeTypes() {}

    /** A fresh array each call, so a caller cannot change the list for the next one. */
    public static String[] files() {
        return new String[]{"image/jpeg", "image/png", "image/webp", "audio/mp4", "audio/m4a",
                "audio/x-m4a", "audio/aac", "video/mp4"};
    }
}
