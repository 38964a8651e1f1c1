// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2;

public final class PlayerMessage {

    public interface Target {
        void handleMessage(int messageType, Object payload) throws ExoPlaybackException;
    }

    private final Target target;

    PlayerMessage(Target target) {
        this.target = target;
    }

    public Target getTarget() {
        return target;
    }
}
