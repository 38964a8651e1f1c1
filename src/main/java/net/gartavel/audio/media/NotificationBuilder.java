/*
 * Builds the now-playing notification from the media session's current metadata. Each call makes
 * sure the low-importance channel exists on Android 8 and later. It reads the title and subtitle
 * through a controller on the given session token, using MediaSessionConnection.NOTHING_PLAYING
 * when no metadata is set. It adds previous and next actions whose pending intents come from
 * MyMediaButtonReceiver.
 */
package net.gartavel.audio.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.ExoPlayer;

import net.gartavel.audio.R;

/**
 * Builds the media notification MusicService shows for the session's current item.
 */
public class NotificationBuilder {
    /**
     * Every notification built here uses this channel id; creating a channel that already exists
     * with the same id does not duplicate it, so the channel is safely requested again on each
     * build.
     */
    private static final String CHANNEL_ID = "net.gartavel.audio.NOW_PLAYING";

    private Context context;
    private NotificationManager notificationManager;

    public NotificationBuilder(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Notification buildNotification(MediaSessionCompat.Token sessionToken, ExoPlayer player) throws RemoteException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the notification silent, and setOnlyAlertOnce below stops later
            // updates from alerting again.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // This constructor can throw RemoteException, which is why the method declares it.
        MediaControllerCompat controller = new MediaControllerCompat(context, sessionToken);
        MediaMetadataCompat metadata = controller.getMetadata();
        MediaDescriptionCompat description = (metadata != null ? metadata : MediaSessionConnection.NOTHING_PLAYING).getDescription();

        // setShowActionsInCompactView(0, 1) refers to the actions in the order they are added, so
        // both previous and next also show in the collapsed view. The session token ties the
        // notification to the media session, and a tap opens the session's activity.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setContentIntent(controller.getSessionActivity())
                .setSmallIcon(R.mipmap.icon_star)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, "Назад",
                        MyMediaButtonReceiver.buildPreviousPendingIntent(context))
                .addAction(android.R.drawable.ic_media_next, "Вперёд",
                        MyMediaButtonReceiver.buildNextPendingIntent(context))
                .setStyle(new MediaStyle().setMediaSession(sessionToken).setShowActionsInCompactView(0, 1))
                .build();
    }
}
