/*
 * Runs playback as a media browser service built around one ExoPlayer and one media session.
 * onCreate injects the player and preparer, creates and activates the session, and publishes its
 * token. It then wires the player to the session through MediaSessionConnector, with a queue
 * navigator that reads descriptions from timeline window tags. A controller callback reacts to
 * each playback state: while buffering or playing it moves the service to the foreground with a
 * notification and listens for audio becoming noisy. In other states it drops foreground status,
 * keeps or cancels the notification and stops listening. onDestroy unregisters the receiver,
 * detaches the player and releases the session.
 */
package net.gartavel.audio.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;

import java.util.List;

import javax.inject.Inject;

import net.gartavel.audio.App;
import net.gartavel.audio.MainActivity;

public class MusicService extends BaseMusicService {

    @Inject
    MyPlaybackPreparer playbackPreparer;

    @Inject
    ExoPlayer exoPlayer;

    private MediaControllerCompat mediaController;

    private NotificationBuilder notificationBuilder;
    private NotificationManagerCompat notificationManager;
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private BecomingNoisyReceiver becomingNoisyReceiver;
    /**
     * Records whether startForeground was called, so the non-playing branch knows whether
     * stopForeground is needed.
     */
    private boolean isForegroundService = false;

    private App getApp() {
        return (App) getApplicationContext();
    }

    private void removeNowPlayingNotification() {
        stopForeground(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Injection must come first, because exoPlayer and playbackPreparer are used further down
        // in this method.
        getApp().appComponent.inject(this);

        Intent sessionIntent = new Intent(getApplicationContext(), MainActivity.class);
        sessionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra marks that the activity was opened from the session, for example from its
        // notification.
        sessionIntent.putExtra("open_player", true);

        mediaSession = new MediaSessionCompat(this, "MusicService");
        mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0, sessionIntent, 0));
        mediaSession.setActive(true);

        // Publishing the token lets MediaBrowserCompat clients, such as MediaSessionConnection,
        // build controllers for this session.
        setSessionToken(mediaSession.getSessionToken());

        // A controller on the service's own session gives it the same state callbacks that
        // external clients receive.
        mediaController = new MediaControllerCompat(this, mediaSession);
        mediaController.registerCallback(new MediaControllerCallback());

        notificationBuilder = new NotificationBuilder(this);
        notificationManager = NotificationManagerCompat.from(this);

        try {
            becomingNoisyReceiver = new BecomingNoisyReceiver(this, mediaSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // From here on, the connector reflects the player's state into the session and routes
        // prepare requests to playbackPreparer.
        mediaSessionConnector.setPlayer(exoPlayer, playbackPreparer);
        mediaSessionConnector.setQueueNavigator(new MyQueueNavigator(mediaSession));
    }

    @Override
    public void onDestroy() {
        becomingNoisyReceiver.unregister();
        mediaSessionConnector.setPlayer(null, null);
        mediaSession.release();
        super.onDestroy();
    }

    /**
     * Pauses playback through the session's transport controls when audio output becomes noisy,
     * such as when headphones are unplugged. The registered flag makes register and unregister
     * idempotent, so repeated state callbacks never register twice or unregister a receiver that
     * is not registered, which Android rejects with an exception.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        private Context context;
        private IntentFilter noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        private MediaControllerCompat controller;

        private boolean registered;

        public BecomingNoisyReceiver(Context context, MediaSessionCompat.Token sessionToken) throws RemoteException {
            this.context = context;
            controller = new MediaControllerCompat(context, sessionToken);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                controller.getTransportControls().pause();
            }
        }

        void register() {
            if (!registered) {
                context.registerReceiver(this, noisyIntentFilter);
                registered = true;
            }
        }

        void unregister() {
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }
    }

    private class MediaControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) {
                return;
            }

            // Stays null for STATE_NONE or when building fails; the branches below treat null as
            // nothing to show.
            Notification notification = null;

            if(state.getState() != PlaybackStateCompat.STATE_NONE) {
                try {
                    notification = notificationBuilder.buildNotification(mediaSession.getSessionToken(), exoPlayer);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }


            switch (state.getState()) {
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_PLAYING:

                    if (notification != null) {
                        becomingNoisyReceiver.register();
                        // The same id is used with notify and cancel below, so all three address
                        // one notification.
                        startForeground(42, notification);
                        isForegroundService = true;
                    }
                    break;

                default:
                    becomingNoisyReceiver.unregister();

                    if (isForegroundService) {
                        // Passing false keeps the notification visible, so a paused player still
                        // shows its controls after leaving the foreground.
                        stopForeground(false);

                        if (notification != null) {
                            notificationManager.notify(42, notification);
                        }
                        else {
                            // With no notification to show, the one left by the foreground call is
                            // removed as well.
                            removeNowPlayingNotification();
                        }
                        isForegroundService = false;
                    }
                    else if (notification == null) {
                        notificationManager.cancel(42);
                    }
                    break;
            }

        }


    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, "/".
        return new MediaBrowserServiceCompat.BrowserRoot("/", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (result != null) result.detach();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        super.onStartCommand(startIntent, flags, startId);
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Requires each queued source's tag to be the MediaDescriptionCompat that
     * MediaUtils.toMediaSource attaches, since getMediaDescription casts it.
     */
    private class MyQueueNavigator extends TimelineQueueNavigator {
        /**
         * One Window object is reused across lookups instead of allocating one per call.
         */
        private Timeline.Window window = new Timeline.Window();

        public MyQueueNavigator(MediaSessionCompat mediaSession) {
            super(mediaSession);
        }

        @Override
        public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
            // Passing true asks the timeline to fill in the window's tag.
            return (MediaDescriptionCompat) player.getCurrentTimeline().getWindow(windowIndex, window, true).tag;
        }
    }
}
