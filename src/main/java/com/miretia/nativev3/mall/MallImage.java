/*
 * An artwork view for shop images that loads a URL through a caller-supplied OkHttp client, with
 * an affinity of 512 when none is given.
 */
package com.miretia.nativev3.mall;

import android.content.Context;

import com.miretia.nativev3.ui.PublicArtworkView;

import okhttp3.OkHttpClient;

public final class MallImage extends PublicArtworkView {
    public MallImage(Context context) {
        super(context);
    }

    public void load(OkHttpClient client, String url) {
        load(client, url, 512);
    }

    public void load(OkHttpClient client, String url, int affinity) {
        reusePublicConnection(client);
        artwork(url, affinity, true, () -> true);
    }
}
