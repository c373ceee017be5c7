/*
 * Starts a system picker for images or video from a fragment and reports whether any picker could
 * be launched. It tries the photo picker first, then the get-content and open-document intents.
 * The chosen items come back through the fragment's activity result under the caller's request
 * code.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;

public final class MediaPicker {
    private MediaPicker() { }

    public static boolean open(Fragment fragment, String contentType, int request) {
        return launch(fragment, contentType, request, 1);
    }

    public static boolean openImages(Fragment fragment, int request, int maximum) {
        // Accepts 1 to 9 images. Any other count throws instead of returning false.
        if (maximum < 1 || maximum > 9) throw new IllegalArgumentException("Invalid image selection count");
        return launch(fragment, "image/*", request, maximum);
    }

    private static boolean launch(Fragment fragment, String contentType, int request, int maximum) {
        if (!"image/*".equals(contentType) && !"video/*".equals(contentType)) {
            throw new IllegalArgumentException("An image or video MIME type is required");
        }
        // The first action that starts without ActivityNotFoundException or SecurityException
        // wins, and later ones are not tried.
        String[] actions = {MediaStore.ACTION_PICK_IMAGES,
                Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT};
        for (String action : actions) {
            Intent intent = new Intent(action).setType(contentType);
            if (MediaStore.ACTION_PICK_IMAGES.equals(action)) {
                // A maximum is set only when more than one image is allowed, so a maximum of 1
                // keeps the photo picker in single-select mode.
                if (maximum > 1) intent.putExtra(
                        MediaStore.EXTRA_PICK_IMAGES_MAX, maximum);
            } else {
                // The fallback actions ask for openable content and accept only a
                // multiple-selection flag, not a count.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (maximum > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            try {
                fragment.startActivityForResult(intent, request);
                return true;
            } catch (ActivityNotFoundException ignored) {
            } catch (SecurityException ignored) {
            }
        }
        // Reached only when none of the three intents could be started.
        return false;
    }
}
