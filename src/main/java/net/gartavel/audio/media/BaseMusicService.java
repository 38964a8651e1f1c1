package net.gartavel.audio.media;

import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;

import java.util.List;

public abstract class BaseMusicService extends MediaBrowserServiceCompat {
    /**
     * The default answers null, as for a parent id the service does not know. Subclasses that
     * serve children override this method.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(null);
    }
}
