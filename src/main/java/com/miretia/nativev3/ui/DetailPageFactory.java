/*
 * Builds a detail page fragment from an id and argument bundle.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;

public interface DetailPageFactory {
    Fragment create(String id, Bundle args);
}
