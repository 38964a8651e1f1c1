// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the windows of the prepared source against the clock (android.os.SystemClock) and decodes
 * no sound. Listeners are called on the thread that created the player.
 */
public class SimpleExoPlayer implements ExoPlayer, Player.AudioComponent {

    private interface Event {
        void send(Player.EventListener listener);
    }

    private static final class WindowTimeline extends Timeline {
        private final List<Window> windows;

        WindowTimeline(List<Window> windows) {
            this.windows = windows;
        }

        @Override
        public int getWindowCount() {
            return windows.size();
        }

        @Override
        public Window getWindow(int windowIndex, Window window, boolean setTag) {
            window.tag = setTag ? windows.get(windowIndex).tag : null;
            window.durationUs = windows.get(windowIndex).durationUs;
            return window;
        }
    }

    private final Handler handler = new Handler(Util.getLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final TrackSelectionArray trackSelections = new TrackSelectionArray();
    private final Runnable ready = this::onBuffered;
    private final Runnable windowEnd = this::onWindowEnd;

    private MediaSource mediaSource;
    private Timeline timeline = new WindowTimeline(Collections.<Timeline.Window>emptyList());
    private Timeline.Window window = new Timeline.Window();
    private int windowIndex;
    private long positionMs;
    private long positionTime;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffleModeEnabled;
    private float volume = 1f;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private SeekParameters seekParameters = SeekParameters.DEFAULT;

    SimpleExoPlayer() {
    }

    private void notifyListeners(Event event) {
        for (Player.EventListener listener : listeners) {
            event.send(listener);
        }
    }

    private boolean isAdvancing() {
        return playWhenReady && playbackState == STATE_READY;
    }

    private void setPosition(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = Math.max(0, positionMs);
        positionTime = SystemClock.elapsedRealtime();
    }

    /** Schedules the end of the current window while the position advances. */
    private void scheduleWindowEnd() {
        handler.removeCallbacks(windowEnd);
        long durationMs = getDuration();
        if (isAdvancing() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(windowEnd, durationMs - getCurrentPosition());
        }
    }

    private void setState(int state) {
        if (playbackState == state) return;
        setPosition(windowIndex, getCurrentPosition());
        playbackState = state;
        scheduleWindowEnd();
        notifyListeners(listener -> listener.onPlayerStateChanged(playWhenReady, state));
    }

    private void buffer() {
        setState(STATE_BUFFERING);
        handler.removeCallbacks(ready);
        handler.post(ready);
    }

    private void onBuffered() {
        if (playbackState == STATE_BUFFERING) setState(STATE_READY);
    }

    private void moveTo(int windowIndex, long positionMs, int reason) {
        setPosition(windowIndex, positionMs == C.TIME_UNSET ? 0 : positionMs);
        scheduleWindowEnd();
        notifyListeners(listener -> listener.onPositionDiscontinuity(reason));
    }

    private void onWindowEnd() {
        if (getCurrentPosition() < getDuration()) {
            scheduleWindowEnd();
            return;
        }
        int next = repeatMode == REPEAT_MODE_ONE ? windowIndex : getNextWindowIndex();
        if (next == C.INDEX_UNSET) {
            setState(STATE_ENDED);
        } else {
            moveTo(next, 0, DISCONTINUITY_REASON_PERIOD_TRANSITION);
        }
    }

    public void setVolume(float audioVolume) {
        volume = audioVolume;
    }

    public float getVolume() {
        return volume;
    }

    public AudioComponent getAudioComponent() {
        return this;
    }

    public VideoComponent getVideoComponent() {
        // Gives null for both this and the text component, whereas the library's SimpleExoPlayer
        // returns itself as its video and text component.
        return null;
    }

    public TextComponent getTextComponent() {
        return null;
    }

    public Looper getApplicationLooper() {
        return handler.getLooper();
    }

    /**
     * Gives the application looper, while the library runs playback on its own internal thread
     * with a separate looper.
     */
    public Looper getPlaybackLooper() {
        return handler.getLooper();
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Always null, since this stub never fails; the library returns the error that stopped
     * playback.
     */
    public ExoPlaybackException getPlaybackError() {
        return null;
    }

    public void retry() {
        if (mediaSource != null && playbackState == STATE_IDLE) prepare(mediaSource, false, false);
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        this.mediaSource = mediaSource;
        List<Timeline.Window> windows = new ArrayList<>();
        mediaSource.addWindows(windows);
        timeline = new WindowTimeline(windows);
        if (resetPosition || windowIndex >= windows.size()) {
            setPosition(0, 0);
        }
        notifyListeners(listener -> listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_PREPARED));
        if (windows.isEmpty()) {
            setState(STATE_ENDED);
        } else {
            buffer();
        }
    }

    public PlayerMessage createMessage(PlayerMessage.Target target) {
        return new PlayerMessage(target);
    }

    @Deprecated
    public void sendMessages(ExoPlayerMessage... messages) {
        for (ExoPlayerMessage message : messages) {
            try {
                message.target.handleMessage(message.messageType, message.message);
            } catch (ExoPlaybackException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Deprecated
    public void blockingSendMessages(ExoPlayerMessage... messages) {
        sendMessages(messages);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        setPosition(windowIndex, getCurrentPosition());
        this.playWhenReady = playWhenReady;
        scheduleWindowEnd();
        notifyListeners(listener -> listener.onPlayerStateChanged(playWhenReady, playbackState));
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setRepeatMode(int repeatMode) {
        if (this.repeatMode == repeatMode) return;
        this.repeatMode = repeatMode;
        notifyListeners(listener -> listener.onRepeatModeChanged(repeatMode));
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        if (this.shuffleModeEnabled == shuffleModeEnabled) return;
        this.shuffleModeEnabled = shuffleModeEnabled;
        notifyListeners(listener -> listener.onShuffleModeEnabledChanged(shuffleModeEnabled));
    }

    public boolean getShuffleModeEnabled() {
        return shuffleModeEnabled;
    }

    /**
     * Always false, as nothing is loaded; the library reports whether its source is loading.
     */
    public boolean isLoading() {
        return false;
    }

    public void seekToDefaultPosition() {
        seekTo(windowIndex, C.TIME_UNSET);
    }

    public void seekToDefaultPosition(int windowIndex) {
        seekTo(windowIndex, C.TIME_UNSET);
    }

    public void seekTo(long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    public void seekTo(int windowIndex, long positionMs) {
        // An out-of-range index is silently ignored here; the library throws
        // IllegalSeekPositionException for it when the timeline is not empty.
        if (windowIndex < 0 || windowIndex >= timeline.getWindowCount()) return;
        moveTo(windowIndex, positionMs, DISCONTINUITY_REASON_SEEK);
        if (playbackState == STATE_ENDED) buffer();
        notifyListeners(listener -> listener.onSeekProcessed());
    }

    public boolean hasPrevious() {
        return getPreviousWindowIndex() != C.INDEX_UNSET;
    }

    public void previous() {
        if (hasPrevious()) seekToDefaultPosition(getPreviousWindowIndex());
    }

    public boolean hasNext() {
        return getNextWindowIndex() != C.INDEX_UNSET;
    }

    public void next() {
        if (hasNext()) seekToDefaultPosition(getNextWindowIndex());
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        playbackParameters = parameters != null ? parameters : PlaybackParameters.DEFAULT;
        notifyListeners(listener -> listener.onPlaybackParametersChanged(playbackParameters));
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    public void setSeekParameters(SeekParameters seekParameters) {
        this.seekParameters = seekParameters != null ? seekParameters : SeekParameters.DEFAULT;
    }

    public SeekParameters getSeekParameters() {
        return seekParameters;
    }

    public void stop() {
        stop(false);
    }

    public void stop(boolean reset) {
        handler.removeCallbacks(ready);
        setState(STATE_IDLE);
        if (reset) {
            mediaSource = null;
            timeline = new WindowTimeline(Collections.<Timeline.Window>emptyList());
            setPosition(0, 0);
            notifyListeners(listener -> listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_RESET));
        }
    }

    public void release() {
        listeners.clear();
        stop(true);
    }

    public int getRendererCount() {
        // Fixed at one audio renderer for any index; the library reports each renderer the
        // renderers factory built.
        return 1;
    }

    public int getRendererType(int index) {
        return C.TRACK_TYPE_AUDIO;
    }

    public TrackGroupArray getCurrentTrackGroups() {
        // Always empty; the library lists the tracks of the current source.
        return TrackGroupArray.EMPTY;
    }

    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    public Object getCurrentManifest() {
        return null;
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public int getCurrentPeriodIndex() {
        return windowIndex;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    /**
     * Steps through windows in list order and ignores shuffleModeEnabled, while the library
     * follows the timeline's shuffle order when shuffle is on.
     */
    public int getNextWindowIndex() {
        int count = timeline.getWindowCount();
        if (windowIndex + 1 < count) return windowIndex + 1;
        return repeatMode == REPEAT_MODE_ALL && count > 0 ? 0 : C.INDEX_UNSET;
    }

    public int getPreviousWindowIndex() {
        int count = timeline.getWindowCount();
        if (windowIndex > 0 && windowIndex <= count) return windowIndex - 1;
        return repeatMode == REPEAT_MODE_ALL && count > 0 ? count - 1 : C.INDEX_UNSET;
    }

    public Object getCurrentTag() {
        return timeline.isEmpty() ? null : timeline.getWindow(windowIndex, window, true).tag;
    }

    public long getDuration() {
        if (timeline.isEmpty()) return C.TIME_UNSET;
        long durationUs = timeline.getWindow(windowIndex, window, false).durationUs;
        return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
    }

    public long getCurrentPosition() {
        // Advances at real-time rate whatever playbackParameters.speed is, unlike the library,
        // which scales position progress by the set speed.
        long position = positionMs + (isAdvancing() ? SystemClock.elapsedRealtime() - positionTime : 0);
        long durationMs = getDuration();
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public long getBufferedPosition() {
        // Reports the whole window as buffered; the library reports how far data has actually been
        // loaded.
        long durationMs = getDuration();
        return durationMs == C.TIME_UNSET ? getCurrentPosition() : durationMs;
    }

    public int getBufferedPercentage() {
        return getDuration() == C.TIME_UNSET ? 0 : 100;
    }

    public long getTotalBufferedDuration() {
        return getBufferedPosition() - getCurrentPosition();
    }

    public boolean isCurrentWindowDynamic() {
        return false;
    }

    public boolean isCurrentWindowSeekable() {
        return !timeline.isEmpty();
    }

    public boolean isPlayingAd() {
        return false;
    }

    public int getCurrentAdGroupIndex() {
        return C.INDEX_UNSET;
    }

    public int getCurrentAdIndexInAdGroup() {
        return C.INDEX_UNSET;
    }

    public long getContentDuration() {
        return getDuration();
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    public long getContentBufferedPosition() {
        return getBufferedPosition();
    }
}
