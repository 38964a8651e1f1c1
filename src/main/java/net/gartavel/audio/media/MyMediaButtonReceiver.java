/*
 * Handles previous and next broadcasts by moving the injected ExoPlayer to the adjacent window.
 * The static builders create explicit broadcast PendingIntents aimed at this receiver, each
 * carrying an event extra. onReceive injects the player on every broadcast before acting on that
 * extra.
 */
package net.gartavel.audio.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.exoplayer2.ExoPlayer;

import javax.inject.Inject;

import net.gartavel.audio.App;

public class MyMediaButtonReceiver extends BroadcastReceiver {

    public final static String NEXT = "next";
    public final static String PREVIOUS = "previous";
    public final static String KEY_EVENT = "key_event";
    public final static String ACTION = "net.gartavel.audio.MEDIA_BUTTON";

    @Inject
    ExoPlayer player;

    public final static PendingIntent buildNextPendingIntent(Context context) {
        Intent intent = new Intent(ACTION);
        intent.setComponent(new ComponentName(context, MyMediaButtonReceiver.class));
        intent.putExtra(KEY_EVENT, NEXT);
        // The two builders use different request codes because PendingIntents whose intents differ
        // only in their extras would otherwise be treated as the same one, and the second would
        // carry the first's extra.
        return PendingIntent.getBroadcast(context, 102, intent, 0);
    }

    public final static PendingIntent buildPreviousPendingIntent(Context context) {
        Intent intent = new Intent(ACTION);
        intent.setComponent(new ComponentName(context, MyMediaButtonReceiver.class));
        intent.putExtra(KEY_EVENT, PREVIOUS);
        return PendingIntent.getBroadcast(context, 101, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ((App)context.getApplicationContext()).appComponent.inject(this);

        // Injection just above must happen before the player is used; broadcasts with another
        // action or an unknown event do nothing.
        if (ACTION.equals(intent.getAction())) {
            String intentEvent = intent.getStringExtra(KEY_EVENT);
            if(PREVIOUS.equals(intentEvent)) {
                player.previous();
            }
            else
            if(NEXT.equals(intentEvent)) {
                player.next();
            }
        }

    }

}
