/*
 * Gives the app one shared link to the playback service's media session and republishes its state
 * as RxJava streams. getInstance creates the single object lazily. Its constructor seeds both
 * subjects with placeholder values and starts a MediaBrowserCompat connection. When the browser
 * connects, the inner connection callback builds a MediaControllerCompat from the session token
 * and registers a controller callback. That callback pushes every metadata and playback-state
 * change into nowPlaying and playbackState, using the placeholders in place of null. Until the
 * connection completes, or after the session is destroyed, the controller is null and
 * getTransportControls returns null, so callers must check.
 */
package net.gartavel.audio.media;

import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import io.reactivex.subjects.BehaviorSubject;

public class MediaSessionConnection {

    private final String TAG = "MediaSessionConnection";

    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully built object
     * published by another thread.
     */
    private static volatile MediaSessionConnection instance = null;
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    private MediaBrowserConnectionCallback mediaBrowserConnectionCallback;

    /**
     * BehaviorSubject replays the latest value to each new subscriber, so observers get the
     * current state at once rather than waiting for the next change.
     */
    public BehaviorSubject<PlaybackStateCompat> playbackState = BehaviorSubject.create();
    public BehaviorSubject<MediaMetadataCompat> nowPlaying = BehaviorSubject.create();

    /**
     * Placeholder published before a session connects and whenever the controller reports a null
     * state: STATE_NONE at position 0 with speed 0.
     */
    public static PlaybackStateCompat EMPTY_PLAYBACK_STATE =
            new PlaybackStateCompat.Builder().setState(
                    PlaybackStateCompat.STATE_NONE,
                    0,
                    0.0f
            ).build();

    /**
     * Placeholder metadata with an empty media id and zero duration, published in nowPlaying
     * instead of null.
     */
    public static MediaMetadataCompat NOTHING_PLAYING =
            new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                    .build();

    /**
     * Double-checked locking: once the object exists the fast path skips the lock, and the second
     * check inside the lock stops two threads that both saw null from creating two connections.
     * The arguments of any call after the first are ignored.
     */
    public static MediaSessionConnection getInstance(Context context, ComponentName componentName) {
        if(instance != null) {
            return instance;
        }
        else {
            synchronized (MediaSessionConnection.class) {
                if (instance == null) {
                    instance = new MediaSessionConnection(context, componentName);
                    return instance;
                }
                else {
                    return instance;
                }
            }
        }
    }

    private MediaSessionConnection(Context context, ComponentName componentName) {

        // Seeding before connecting guarantees that subscribers never find an empty subject.
        playbackState.onNext(EMPTY_PLAYBACK_STATE);
        nowPlaying.onNext(NOTHING_PLAYING);

        mediaBrowserConnectionCallback = new MediaBrowserConnectionCallback(context);
        mediaBrowser = new MediaBrowserCompat(context, componentName, mediaBrowserConnectionCallback, null);
        // Connecting is asynchronous; mediaController is only set later, in onConnected.
        mediaBrowser.connect();
    }

    public MediaControllerCompat.TransportControls getTransportControls() {
        if (mediaController != null) {
            return mediaController.getTransportControls();
        }
        return null;
    }

    private class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {

        private Context context;

        public MediaBrowserConnectionCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onConnected() {
            try {
                // The session token is only available once the browser has connected, which is why
                // the controller is built here and not in the constructor.
                mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
                mediaController.registerCallback(new MediaControllerCallback());
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionSuspended() {
            // Dropping the controller makes getTransportControls return null until the next
            // onConnected.
            mediaController = null;
        }

    }

    private class MediaControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d(TAG, "onMetadataChanged;");
            if(metadata != null) {
                nowPlaying.onNext(metadata);
            }
            else {
                nowPlaying.onNext(NOTHING_PLAYING);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if(state != null) {
                Log.d(TAG, "onPlaybackStateChanged; state = " + state.toString());
                playbackState.onNext(state);
            }
            else {
                Log.d(TAG, "onPlaybackStateChanged; state = EMPTY_PLAYBACK_STATE" );
                playbackState.onNext(EMPTY_PLAYBACK_STATE);
            }
        }

        @Override
        public void onSessionDestroyed() {
            // Reuses the suspension handling so that a destroyed session leaves no stale
            // controller behind.
            mediaBrowserConnectionCallback.onConnectionSuspended();
        }
    }

}
