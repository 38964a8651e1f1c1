// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** Local files are read directly by the media sources of this stand-in. */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
    }
}
