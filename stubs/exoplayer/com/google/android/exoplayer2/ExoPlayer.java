// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2;

import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    @Deprecated
    final class ExoPlayerMessage {
        public final PlayerMessage.Target target;
        public final int messageType;
        public final Object message;

        public ExoPlayerMessage(PlayerMessage.Target target, int messageType, Object message) {
            this.target = target;
            this.messageType = messageType;
            this.message = message;
        }
    }

    Looper getPlaybackLooper();
    void retry();
    void prepare(MediaSource mediaSource);
    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);
    PlayerMessage createMessage(PlayerMessage.Target target);

    @Deprecated
    void sendMessages(ExoPlayerMessage... messages);

    @Deprecated
    void blockingSendMessages(ExoPlayerMessage... messages);

    void setSeekParameters(SeekParameters seekParameters);
    SeekParameters getSeekParameters();
}
