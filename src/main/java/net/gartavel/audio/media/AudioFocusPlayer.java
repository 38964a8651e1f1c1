/*
 * Wraps a SimpleExoPlayer as an ExoPlayer whose start of playback goes through Android audio
 * focus. setPlayWhenReady(true) only requests focus; the wrapped player starts from the GAIN
 * branch of the focus listener, which also handles ducking, pausing and resuming. An internal
 * listener on the wrapped player forwards every event to this object's own listener list and
 * reports the decorator's playWhenReady, which includes a pending resume. Most other methods pass
 * straight through, and release gives up focus before releasing the player.
 */
package net.gartavel.audio.media;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.media.AudioAttributesCompat;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioFocusPlayer implements ExoPlayer {
    /**
     * Full volume, restored whenever focus is regained.
     */
    private final float MEDIA_VOLUME_DEFAULT = 1.0f;
    /**
     * Volume used while another app holds focus that allows ducking.
     */
    private final float MEDIA_VOLUME_DUCK = 0.2f;


    private AudioAttributesCompat audioAttributes;
    /**
     * Remembers that playback is wanted while the wrapped player is paused for focus. It is set on
     * a transient loss or on a granted request, and cleared on GAIN and on
     * setPlayWhenReady(false).
     */
    private boolean shouldPlayWhenReady = false;
    private SimpleExoPlayer player;
    /**
     * Kept as a field so that setPlayWhenReady can call onPlayerStateChanged on it directly.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Player.EventListener playerEventListener;

    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private AudioManager audioManager;
    /**
     * Built once on first use, so abandoning focus on Android O and later passes the same request
     * object that was used to request it.
     */
    private AudioFocusRequest audioFocusRequest;

    /**
     * Listeners of this decorator, separate from the wrapped player's own listeners; the internal
     * listener is their only source of events.
     */
    private List<Player.EventListener> eventListeners = new ArrayList<>();

    public AudioFocusPlayer(AudioAttributesCompat audioAttributes,AudioManager audioManager, SimpleExoPlayer player) {

        this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

            public void onAudioFocusChange(int focusChange) {
                switch(focusChange) {
                    // Ducking lowers the volume only while playing; the GAIN branch restores it.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (player.getPlayWhenReady()) {
                            player.setVolume(MEDIA_VOLUME_DUCK);
                        }

                        return;
                    // Pauses the wrapped player directly rather than through setPlayWhenReady, so
                    // focus is kept and the remembered intent lets GAIN resume playback.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        shouldPlayWhenReady = player.getPlayWhenReady();
                        player.setPlayWhenReady(false);
                        return;
                    // A permanent loss goes through this class's setPlayWhenReady(false), which
                    // clears the intent, tells listeners, pauses and abandons focus.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        setPlayWhenReady(false);
                        return;
                    case AudioManager.AUDIOFOCUS_NONE:
                    default:
                        return;
                    // Resumes if playback was wanted or is already on. For example, while playing,
                    // a transient loss sets the intent to true and pauses; GAIN then plays at
                    // volume 1.0 and clears the intent.
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if(shouldPlayWhenReady || player.getPlayWhenReady()) {
                            player.setPlayWhenReady(true);
                            player.setVolume(MEDIA_VOLUME_DEFAULT);
                        }

                        shouldPlayWhenReady = false;
                }
            }
        };
        this.playerEventListener = new Player.EventListener() {
            public void onLoadingChanged(boolean isLoading) {
                Iterator<Player.EventListener> iterator = eventListeners.iterator();

                while(iterator.hasNext()) {
                    Player.EventListener listener = iterator.next();
                    listener.onLoadingChanged(isLoading);
                }

            }

            public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
                Iterator<Player.EventListener> iterator = eventListeners.iterator();

                while(iterator.hasNext()) {
                    Player.EventListener listener = iterator.next();
                    listener.onPlaybackParametersChanged(playbackParameters);
                }

            }

            public void onPlayerError(@NonNull ExoPlaybackException error) {
                Iterator<Player.EventListener> iterator = eventListeners.iterator();

                while(iterator.hasNext()) {
                    Player.EventListener listener = iterator.next();
                    listener.onPlayerError(error);
                }

            }

            // Reports the decorator's value instead of the argument, so during a transient loss
            // listeners still see playWhenReady as true.
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                boolean pwr = getPlayWhenReady();
                Iterator<Player.EventListener> iterator = eventListeners.iterator();

                while(iterator.hasNext()) {
                    Player.EventListener listener = iterator.next();
                    listener.onPlayerStateChanged(pwr, playbackState);
                }

            }

            public void onPositionDiscontinuity(int reason) {
                Iterator<Player.EventListener> iterator = eventListeners.iterator();

                while(iterator.hasNext()) {
                    Player.EventListener listener = iterator.next();
                    listener.onPositionDiscontinuity(reason);
                }

            }

            public void onRepeatModeChanged(int repeatMode) {
                Iterator<Player.EventListener> iterator = eventListeners.iterator();

                while(iterator.hasNext()) {
                    Player.EventListener listener = iterator.next();
                    listener.onRepeatModeChanged(repeatMode);
                }

            }

            public void onSeekProcessed() {
                Iterator<Player.EventListener> iterator = eventListeners.iterator();

                while(iterator.hasNext()) {
                    Player.EventListener listener = iterator.next();
                    listener.onSeekProcessed();
                }

            }

            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Iterator<Player.EventListener> iterator = eventListeners.iterator();

                while(iterator.hasNext()) {
                    Player.EventListener listener = iterator.next();
                    listener.onShuffleModeEnabledChanged(shuffleModeEnabled);
                }

            }

            public void onTimelineChanged(@NonNull Timeline timeline, Object manifest, int reason) {
                Iterator<Player.EventListener> iterator = eventListeners.iterator();

                while(iterator.hasNext()) {
                    Player.EventListener listener = iterator.next();
                    listener.onTimelineChanged(timeline, manifest, reason);
                }

            }

            public void onTracksChanged(@NonNull TrackGroupArray trackGroups, @NonNull TrackSelectionArray trackSelections) {
                Iterator<Player.EventListener> iterator = eventListeners.iterator();

                while(iterator.hasNext()) {
                    Player.EventListener listener = iterator.next();
                    listener.onTracksChanged(trackGroups, trackSelections);
                }

            }
        };

        this.player = player;
        this.audioAttributes = audioAttributes;
        this.audioManager = audioManager;
        // Registered last, after all fields are set; from then on, every event of the wrapped
        // player reaches eventListeners.
        this.player.addListener(this.playerEventListener);

    }

    /**
     * Only a GRANTED answer starts playback. Since the system does not call the listener for the
     * grant itself, GAIN is fed to it by hand, and the intent set just before makes that branch
     * start the player. Any other answer only logs.
     */
    private void requestAudioFocus() {
        // Asks for AUDIOFOCUS_GAIN on the stream type from the attributes.
        int focus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.requestAudioFocusOreo() : this.audioManager.requestAudioFocus(this.audioFocusListener, this.audioAttributes.getLegacyStreamType(), AudioManager.AUDIOFOCUS_GAIN);
        if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == focus) {
            this.shouldPlayWhenReady = true;
            this.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        } else {
            Log.i("AFExoPlayerDecorator", "Playback not started: Audio focus request denied");
        }

    }

    /**
     * Uses the same API path as requestAudioFocus, so the release matches how focus was taken.
     */
    private void abandonAudioFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.abandonAudioFocusOreo();
        } else {
            this.audioManager.abandonAudioFocus(this.audioFocusListener);
        }

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private int abandonAudioFocusOreo() {
        return this.audioManager.abandonAudioFocusRequest(this.getAudioFocusRequest());
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private int requestAudioFocusOreo() {
        return this.audioManager.requestAudioFocus(this.getAudioFocusRequest());
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private AudioFocusRequest buildFocusRequest() {
            // The compat attributes are unwrapped to the platform AudioAttributes that the builder
            // requires, and the same listener as the pre-O path is attached.
            return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes((AudioAttributes)this.audioAttributes.unwrap()).setOnAudioFocusChangeListener(this.audioFocusListener).build();
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private AudioFocusRequest getAudioFocusRequest() {
        if(this.audioFocusRequest == null) this.audioFocusRequest = this.buildFocusRequest();
        return this.audioFocusRequest;
    }

    /**
     * True also while paused for a transient focus loss, so callers see the requested state rather
     * than the wrapped player's momentary one.
     */
    public boolean getPlayWhenReady() {
        return this.player.getPlayWhenReady() || this.shouldPlayWhenReady;
    }

    /**
     * true never touches the wrapped player directly; playback begins only if focus is granted. On
     * false, a pending intent means the wrapped player is already paused and will emit no state
     * change, so listeners are told by hand before pausing and abandoning focus.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        if(playWhenReady) {
            this.requestAudioFocus();
        } else {
            if(this.shouldPlayWhenReady) {
                this.shouldPlayWhenReady = false;
                this.playerEventListener.onPlayerStateChanged(false, this.player.getPlaybackState());
            }
            this.player.setPlayWhenReady(false);
            this.abandonAudioFocus();
        }

    }

    /**
     * Ignores null and duplicates; the order of the list is the order in which listeners are
     * notified.
     */
    public void addListener(Player.EventListener listener) {
        if(listener != null && !this.eventListeners.contains(listener)) this.eventListeners.add(listener);
    }

    /**
     * From here on, each method hands its call to the wrapped player unchanged, except release and
     * removeListener.
     */
    @Deprecated
    public void blockingSendMessages(ExoPlayerMessage... messages)
    {
        this.player.blockingSendMessages(messages);
    }

    public PlayerMessage createMessage(PlayerMessage.Target target)
    {
        return this.player.createMessage(target);
    }

    public Looper getApplicationLooper()
    {
        return this.player.getApplicationLooper();
    }

    public AudioComponent getAudioComponent()
    {
        return this.player.getAudioComponent();
    }

    public int getBufferedPercentage()
    {
        return this.player.getBufferedPercentage();
    }

    public long getBufferedPosition()
    {
        return this.player.getBufferedPosition();
    }

    public long getContentBufferedPosition()
    {
        return this.player.getContentBufferedPosition();
    }

    public long getContentDuration()
    {
        return this.player.getContentDuration();
    }

    public long getContentPosition()
    {
        return this.player.getContentPosition();
    }

    public int getCurrentAdGroupIndex()
    {
        return this.player.getCurrentAdGroupIndex();
    }

    public int getCurrentAdIndexInAdGroup()
    {
        return this.player.getCurrentAdIndexInAdGroup();
    }

    public Object getCurrentManifest()
    {
        return this.player.getCurrentManifest();
    }

    public int getCurrentPeriodIndex()
    {
        return this.player.getCurrentPeriodIndex();
    }

    public long getCurrentPosition()
    {
        return this.player.getCurrentPosition();
    }

    public Object getCurrentTag()
    {
        return this.player.getCurrentTag();
    }

    public Timeline getCurrentTimeline()
    {
        return this.player.getCurrentTimeline();
    }

    public TrackGroupArray getCurrentTrackGroups()
    {
        return this.player.getCurrentTrackGroups();
    }

    public TrackSelectionArray getCurrentTrackSelections()
    {
        return this.player.getCurrentTrackSelections();
    }

    public int getCurrentWindowIndex()
    {
        return this.player.getCurrentWindowIndex();
    }

    public long getDuration()
    {
        return this.player.getDuration();
    }

    public int getNextWindowIndex()
    {
        return this.player.getNextWindowIndex();
    }

    public ExoPlaybackException getPlaybackError()
    {
        return this.player.getPlaybackError();
    }

    public Looper getPlaybackLooper()
    {
        return this.player.getPlaybackLooper();
    }

    public PlaybackParameters getPlaybackParameters()
    {
        return this.player.getPlaybackParameters();
    }

    public int getPlaybackState()
    {
        return this.player.getPlaybackState();
    }

    public int getPreviousWindowIndex()
    {
        return this.player.getPreviousWindowIndex();
    }

    public int getRendererCount()
    {
        return this.player.getRendererCount();
    }

    public int getRendererType(int index)
    {
        return this.player.getRendererType(index);
    }

    public int getRepeatMode()
    {
        return this.player.getRepeatMode();
    }

    public SeekParameters getSeekParameters()
    {
        return this.player.getSeekParameters();
    }

    public boolean getShuffleModeEnabled()
    {
        return this.player.getShuffleModeEnabled();
    }

    public TextComponent getTextComponent()
    {
        return this.player.getTextComponent();
    }

    public long getTotalBufferedDuration()
    {
        return this.player.getTotalBufferedDuration();
    }

    public VideoComponent getVideoComponent()
    {
        return this.player.getVideoComponent();
    }

    public boolean hasNext()
    {
        return this.player.hasNext();
    }

    public boolean hasPrevious()
    {
        return this.player.hasPrevious();
    }

    public boolean isCurrentWindowDynamic()
    {
        return this.player.isCurrentWindowDynamic();
    }

    public boolean isCurrentWindowSeekable()
    {
        return this.player.isCurrentWindowSeekable();
    }

    public boolean isLoading()
    {
        return this.player.isLoading();
    }

    public boolean isPlayingAd()
    {
        return this.player.isPlayingAd();
    }

    public void next()
    {
        this.player.next();
    }

    /**
     * Preparing does not start playback; that still requires setPlayWhenReady(true) and granted
     * focus.
     */
    public void prepare(MediaSource mediaSource)
    {
        this.player.prepare(mediaSource);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState)
    {
        this.player.prepare(mediaSource, resetPosition, resetState);
    }

    public void previous()
    {
        this.player.previous();
    }

    /**
     * Gives up focus before releasing, while the listener and focus request are still in place.
     */
    public void release()
    {
        this.abandonAudioFocus();
        this.player.release();
    }

    /**
     * Affects only this decorator's list; the internal listener stays on the wrapped player.
     */
    public void removeListener(Player.EventListener listener)
    {
        if(listener != null && this.eventListeners.contains(listener))
            this.eventListeners.remove(listener);
    }

    public void retry()
    {
        this.player.retry();
    }

    public void seekTo(int windowIndex, long positionMs)
    {
        this.player.seekTo(windowIndex, positionMs);
    }

    public void seekTo(long positionMs)
    {
        this.player.seekTo(positionMs);
    }

    public void seekToDefaultPosition()
    {
        this.player.seekToDefaultPosition();
    }

    public void seekToDefaultPosition(int windowIndex)
    {
        this.player.seekToDefaultPosition(windowIndex);
    }

    @Deprecated
    public void sendMessages(ExoPlayerMessage... messages)
    {
        this.player.sendMessages(messages);
    }

    public void setPlaybackParameters(@Nullable PlaybackParameters playbackParameters)
    {
        this.player.setPlaybackParameters(playbackParameters);
    }

    public void setRepeatMode(int repeatMode)
    {
        this.player.setRepeatMode(repeatMode);
    }

    public void setSeekParameters(@Nullable SeekParameters seekParameters)
    {
        this.player.setSeekParameters(seekParameters);
    }

    public void setShuffleModeEnabled(boolean shuffleModeEnabled)
    {
        this.player.setShuffleModeEnabled(shuffleModeEnabled);
    }

    public void stop()
    {
        this.player.stop();
    }

    public void stop(boolean reset)
    {
        this.player.stop(reset);
    }
}
