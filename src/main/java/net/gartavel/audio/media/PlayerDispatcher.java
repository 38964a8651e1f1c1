/*
 * Activities use this class to reach the MediaSessionConnection and the AudioDataSource. State
 * queries read the connection's current playback-state and now-playing values. Each command
 * fetches the transport controls again at call time. The data source is public so callers such as
 * MyApp.setPlayIx can register a track before asking the session to play it.
 */
package net.gartavel.audio.media;

import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * The activities' handle on playback: state from the session connection, commands through its
 * transport controls (which stay null until the connection is made, so commands do nothing).
 */
public class PlayerDispatcher {
    public MediaSessionConnection mediaSessionConnection;
    public AudioDataSource dataSource;

    public PlayerDispatcher(AudioDataSource dataSource, MediaSessionConnection mediaSessionConnection) {
        this.dataSource = dataSource;
        this.mediaSessionConnection = mediaSessionConnection;
    }

    public boolean isPlaying() {
        return MediaUtils.isPlaying(mediaSessionConnection.playbackState.getValue());
    }

    public boolean isPlayEnabled() {
        return MediaUtils.isPlayEnabled(mediaSessionConnection.playbackState.getValue());
    }

    public void play() {
        MediaControllerCompat.TransportControls controls = mediaSessionConnection.getTransportControls();
        if (controls != null) controls.play();
    }

    public void pause() {
        MediaControllerCompat.TransportControls controls = mediaSessionConnection.getTransportControls();
        if (controls != null) controls.pause();
    }

    public void stop() {
        MediaControllerCompat.TransportControls controls = mediaSessionConnection.getTransportControls();
        if (controls != null) controls.stop();
    }

    public void seekTo(int ms) {
        MediaControllerCompat.TransportControls controls = mediaSessionConnection.getTransportControls();
        if (controls != null) controls.seekTo(ms);
    }

    public int getCurrentPlayingPosition() {
        PlaybackStateCompat state = mediaSessionConnection.playbackState.getValue();
        // Before any state has arrived, the position reads as 0.
        if (state == null) return 0;
        long position = state.getPosition();
        // The session stores the position only as of its last update, so outside the paused state
        // the elapsed time times the speed is added. For example, a state at 10000 ms updated 1500
        // ms ago at speed 1.0 gives 11500.
        if (state.getState() != PlaybackStateCompat.STATE_PAUSED) {
            long timeDelta = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
            position += timeDelta * state.getPlaybackSpeed();
        }
        // Narrowed to int milliseconds, which covers about 24 days.
        return (int) position;
    }

    public int getCurrentPlayingDuration() {
        return MediaUtils.getDuration(mediaSessionConnection.nowPlaying.getValue());
    }
}
