/*
 * Plays local mp3 files through PlayerDispatcher and checks what the music service exposes. Each
 * test starts the main screen, writes mp3 files and sets MyApp's queue, then starts item 0 with
 * MyApp.setPlayIx. idle and idleFor run the posted work and advance the clock. The first test
 * follows the session state, metadata, foreground notification and its actions through play, pause
 * and stop. The second destroys the service mid-play and checks that its session and noisy-audio
 * receiver are released. musicService is provided by AppTestBase.
 */
package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.gartavel.audio.media.MediaUtils;
import net.gartavel.audio.media.MyMediaButtonReceiver;
import net.gartavel.audio.media.PlayerDispatcher;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

/** The playback chain: MyApp -> PlayerDispatcher -> MediaSessionConnection -> MusicService -> player. */
public class PlaybackTest extends AppTestBase {

    /**
     * set_id "1" matches the set key passed to addTracks, so the data source can find these items.
     */
    private static HashMap<String, String> item(String id, String name) {
        HashMap<String, String> item = new HashMap<>();
        item.put("id", id);
        item.put("set_id", "1");
        item.put("name", name);
        item.put("author", "Народная сказка");
        return item;
    }

    @Test
    public void playsLocalMp3PausesAndNotificationActionsReachTheReceiver() throws Exception {
        MainActivity main = startMain();
        PlayerDispatcher pd = main.playerDispatcher;
        writeMp3(new File(MyApp.pathFiles, "101.mp3"), 30000);
        writeMp3(new File(MyApp.pathFiles, "102.mp3"), 45000);
        HashMap<String, String> a = item("101", "Колобок"), b = item("102", "Теремок");
        // the saved items of set 1, registered as ItemListActivity registers them
        pd.dataSource.addTracks("1", Arrays.asList(MediaUtils.mapToAudioItem("1", a), MediaUtils.mapToAudioItem("1", b)));
        MyApp.setPlaylist(new ArrayList<>(Arrays.asList(a, b)));

        // Starts queue index 0 through the dispatcher; idle() lets the session connection deliver
        // its state.
        MyApp.setPlayIx(0, pd);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, pd.mediaSessionConnection.playbackState.getValue().getState());
        MediaMetadataCompat now = pd.mediaSessionConnection.nowPlaying.getValue();
        assertEquals("101", MediaUtils.getMediaId(now));
        // The 30000 ms file is reported as 29988 ms.
        assertEquals(29988, pd.getCurrentPlayingDuration());
        ShadowService service = shadowOf(musicService);
        // While playing, the service is in the foreground under notification id 42, titled with
        // the item name.
        assertEquals(42, service.getLastForegroundNotificationId());
        assertFalse(service.isForegroundStopped());
        Notification notification = service.getLastForegroundNotification();
        assertEquals("Колобок", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Action 0 is "previous" and action 1 is "next"; both are broadcasts to
        // MyMediaButtonReceiver carrying the key_event extra.
        for (int i = 0; i < 2; i++) {
            PendingIntent action = notification.actions[i].actionIntent;
            Intent sent = shadowOf(action).getSavedIntent();
            assertTrue(shadowOf(action).isBroadcastIntent());
            assertEquals(MyMediaButtonReceiver.class.getName(), sent.getComponent().getClassName());
            assertEquals(i == 0 ? "previous" : "next", sent.getStringExtra("key_event"));
        }
        // the player holds one item, so next leaves it where it is (the screens move through their lists)
        notification.actions[1].actionIntent.send();
        // Lets the broadcast reach the service before the media id is checked.
        idle();
        assertEquals("101", MediaUtils.getMediaId(pd.mediaSessionConnection.nowPlaying.getValue()));
        assertTrue(pd.isPlaying());

        // Advances the clock by 4000 ms, so the paused position is about 4000 ms, within a 100 ms
        // tolerance.
        idleFor(4000);
        pd.pause();
        idle();
        PlaybackStateCompat paused = pd.mediaSessionConnection.playbackState.getValue();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, paused.getState());
        assertEquals(4000, paused.getPosition(), 100);
        // The position stays frozen while paused. The service has left the foreground, but
        // notification 42 is still posted.
        idleFor(3000);
        assertEquals(paused.getPosition(), pd.getCurrentPlayingPosition());
        assertTrue(service.isForegroundStopped());
        NotificationManager nm = (NotificationManager) musicService.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(42));

        // stopped while paused, the paused notification goes
        pd.stop();
        idle();
        // Stop resets the state to STATE_NONE.
        assertEquals(PlaybackStateCompat.STATE_NONE, pd.mediaSessionConnection.playbackState.getValue().getState());
        assertNull(shadowOf(nm).getNotification(42));
    }

    @Test
    public void destroyedWhilePlayingTheServiceReleasesItsSessionAndNoisyReceiver() throws Exception {
        PlayerDispatcher pd = startMain().playerDispatcher;
        writeMp3(new File(MyApp.pathFiles, "101.mp3"), 30000);
        MyApp.setPlaylist(new ArrayList<>(Arrays.asList(item("101", "Колобок"))));
        MyApp.setPlayIx(0, pd);
        idle();
        assertTrue(pd.isPlaying());
        // A one-element array lets the anonymous callback set the flag from inside.
        boolean[] destroyed = {false};
        // A controller on the service's own session token sees onSessionDestroyed once the session
        // is released.
        new MediaControllerCompat(musicService, musicService.getSessionToken()).registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onSessionDestroyed() {
                destroyed[0] = true;
            }
        });

        // Called directly, as the system would call it while playback is running.
        musicService.onDestroy();
        idle();
        assertTrue(destroyed[0]);
        // No receiver may still be registered for the noisy-audio broadcast after destroy.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).isEmpty());
    }
}
