// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
