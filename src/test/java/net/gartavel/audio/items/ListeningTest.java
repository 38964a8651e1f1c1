/*
 * Exercises listening to tales: the path from the tales list to AudioActivity, download-then-play,
 * pause, seek, next and previous, both repeat modes, the sleep timer, the playlist and delete
 * buttons, the foreground notification with its media actions, the noisy broadcast and the round
 * pause buttons on other screens. Items are either downloaded through the play button or written
 * beforehand by save, which puts an mp3 and a serialized .nfo into set folder "1". Much player
 * state is static (AudioActivity.btnPlay, its timers and repeat flags, the MyApp playlist), so
 * freshProcess clears it before each test and stopTimers cancels the timers after. Playback is
 * read from the media session connection's LiveData.
 */
package net.gartavel.audio.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.gartavel.audio.AppTestBase;
import net.gartavel.audio.ItemListActivity;
import net.gartavel.audio.ItemRatingsListActivity;
import net.gartavel.audio.MainActivity;
import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;
import net.gartavel.audio.media.MediaUtils;
import net.gartavel.audio.media.MyMediaButtonReceiver;
import net.gartavel.audio.util.SerializeObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

/** Listening: AudioActivity, the notification, media buttons and the round pause buttons. */
public class ListeningTest extends AppTestBase {
    /**
     * open starts main only when the test has not already done so, so it can be started before
     * save.
     */
    private MainActivity main;
    private ItemListActivity list;
    private AudioActivity audio;

    @Before
    public void freshProcess() {
        // The timers are static and outlive an activity, so those left by an earlier test are
        // cancelled before the static playlist and repeat flags are reset.
        stopTimers();
        MyApp.setPlaylist(null);
        AudioActivity.isRepeatAll = AudioActivity.isRepeatThis = false;
    }

    @After
    public void stopTimers() {
        // Cancelling keeps a timer from firing into the next test.
        if (AudioActivity.mTimer != null) AudioActivity.mTimer.cancel();
        if (AudioActivity.playTimer != null) AudioActivity.playTimer.cancel();
    }

    /** An item of set 1 saved as a finished download saves it: its mp3 and its .nfo under the set. */
    private void save(String id, String name) throws Exception {
        HashMap<String, String> m = new HashMap<>();
        for (String[] kv : new String[][] {{"id", id}, {"uid", "u" + id}, {"name", name}, {"author", "Народная сказка"},
                {"duration", "00:30"}, {"set_id", "1"}, {"rating", "3.7"}, {"mp3_size", "29988"}, {"caf_size", ""},
                {"iap_id", ""}, {"has_img", "0"}, {"page_id", "7"}}) m.put(kv[0], kv[1]);
        new File(MyApp.pathSets, "1").mkdirs();
        // The map is serialized to a string and written as <id>.nfo under set folder "1", the
        // layout the set download also produces.
        SerializeObject.WriteSettings(MyApp.context, SerializeObject.objectToString(m), MyApp.pathSets + "/1", id + ".nfo");
        writeMp3(new File(MyApp.pathFiles, id + ".mp3"), 30000);
    }

    /** As the user goes: MainActivity -> tales -> tap set 1 -> ItemListActivity -> tap an item row -> AudioActivity. */
    private void open(int row) throws Exception {
        if (main == null) main = startMain();
        list = openSet(main, R.id.nav_tales, 0);
        ListView items = list.findViewById(R.id.listView);
        // Rows are tapped only once all three have loaded.
        waitFor(() -> items.getAdapter().getCount() == 3);
        audio = tapItem(list, row, AudioActivity.class).get();
    }

    private void click(int id) {
        audio.findViewById(id).performClick();
        idle();
    }

    private void backToList() {
        click(R.id.btnBack);
        // Pausing and resuming the list makes it run its resume path, as it would on returning
        // from the player.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        idle();
    }

    private static int bg(View v) {
        // getCreatedFromResId gives the drawable resource behind a background, so a button's icon
        // can be compared with R.drawable.btn_pause.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private PlaybackStateCompat state() {
        return audio.playerDispatcher.mediaSessionConnection.playbackState.getValue();
    }

    private String nowId() {
        // The media id of the item now playing, compared with playlist ids.
        return MediaUtils.getMediaId(audio.playerDispatcher.mediaSessionConnection.nowPlaying.getValue());
    }

    private String title() {
        return audio.lbTitle.getText().toString().trim();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(audio.getApplicationContext());
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> rowTexts(ListView lv, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            texts.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void playDownloadsTheTaleThenPlaysIt() throws Exception {
        open(0);
        assertEquals("Колобок", title());
        List<String> texts = new ArrayList<>();
        // The watcher on the static play button records each text it shows, from "0%" through
        // "100%" during the download; more than ten entries show progress came in steps.
        AudioActivity.btnPlay.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        AudioActivity.btnPlay.performClick();
        // The tag "saved" marks a finished download.
        waitFor(() -> "saved".equals(AudioActivity.btnPlay.getTag()));
        idle();
        assertTrue(texts.toString(), texts.size() > 10 && texts.get(0).equals("0%") && texts.contains("100%"));
        assertTrue(new File(MyApp.pathFiles, "101.mp3").exists());
        assertTrue(new File(MyApp.pathSets + "/1", "101.nfo").exists());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals("101", nowId());
        idleFor(2000);
        // After 2 s of playing, the bar's maximum is 30024 ms and its progress is at 2 s, shown as
        // 00:02 of 00:30.
        waitFor(() -> audio.seekBar.getMax() == 30024 && audio.seekBar.getProgress() / 1000 == 2);
        assertEquals("00:02", audio.lbCurTime.getText().toString());
        assertEquals("00:30", audio.lbDuration.getText().toString());
        assertEquals(R.drawable.btn_pause, bg(AudioActivity.btnPlay));

        backToList();
        ListView items = list.findViewById(R.id.listView);
        waitFor(() -> rowTexts(items, R.id.lbSize).get(0).equals("Сохранено") && items.getAdapter().getCount() == 3);
        assertEquals("Колобок", rowTexts(items, R.id.lbName).get(0));
    }

    @Test
    public void pauseResumeSeekAndRepeatAllAtTheEnd() throws Exception {
        main = startMain();
        save("101", "Колобок");
        save("102", "Теремок");
        open(0);
        // tmpPlaylist lists the saved items in list order: the first two are the ones tested.
        String first = MyApp.tmpPlaylist.get(0).get("id"), second = MyApp.tmpPlaylist.get(1).get("id");
        click(R.id.btnPlay);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals(first, nowId());

        idleFor(5000);
        click(R.id.btnPlay);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
        // Pausing at 5 s stores the position under "last-" plus the id, within 100 ms.
        assertEquals(5000, prefs().getInt("last-" + first, 0), 100);
        idleFor(3000);
        click(R.id.btnPlay);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        // Three seconds spent paused do not count: playback resumes at 5000, not 8000.
        assertEquals(5000, state().getPosition(), 100);

        // The listener is called as a user drag (fromUser true) to 28000 ms, near the end.
        shadowOf(audio.seekBar).getOnSeekBarChangeListener().onProgressChanged(audio.seekBar, 28000, true);
        idle();
        assertEquals(28000, state().getPosition(), 100);

        // With repeat all the rest of the item plays out, its "last-" key is removed, the second
        // item starts, and a user_sync post carrying 999999999 in its data is sent.
        click(R.id.btnRepeatAll);
        idleFor(1000);
        waitFor(() -> !prefs().contains("last-" + first));
        idleFor(1000);
        assertEquals(MyApp.tmpPlaylist.get(1).get("name"), title());
        assertEquals(second, nowId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        waitFor(() -> server.posts().stream().anyMatch(p -> p.path.equals("api/user_sync.php")
                && p.params.get("data").contains("999999999")));
    }

    @Test
    public void nextAndPreviousBrowseTheSavedItemsAndPlayThem() throws Exception {
        main = startMain();
        save("101", "Колобок");
        save("102", "Теремок");
        open(0);
        String first = MyApp.tmpPlaylist.get(0).get("id"), second = MyApp.tmpPlaylist.get(1).get("id");
        // Previous is hidden on the first item and next on the last.
        assertEquals(View.INVISIBLE, audio.findViewById(R.id.btnPrevious).getVisibility());
        click(R.id.btnPlay);
        idleFor(5000);
        click(R.id.btnPlay);

        click(R.id.btnNext);
        assertEquals(MyApp.tmpPlaylist.get(1).get("name"), title());
        assertEquals(View.INVISIBLE, audio.findViewById(R.id.btnNext).getVisibility());
        click(R.id.btnPlay);
        assertEquals(second, nowId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        // The second item starts at 0, while the first resumes at its stored 5000.
        assertEquals(0, state().getPosition(), 100);

        click(R.id.btnPrevious);
        assertEquals(MyApp.tmpPlaylist.get(0).get("name"), title());
        click(R.id.btnPlay);
        assertEquals(first, nowId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals(5000, state().getPosition(), 100);
    }

    @Test
    public void sleepTimerStopsPlayback() throws Exception {
        main = startMain();
        save("101", "Колобок");
        open(0);
        click(R.id.btnPlay);
        assertTrue(audio.playerDispatcher.isPlaying());

        click(R.id.btnTimer);
        MaterialDialog timer = dialog();
        TextView minutes = (TextView) timer.findViewById(R.id.lbTimerTime), tracks = (TextView) timer.findViewById(R.id.lbTimerRecs);
        // The dialog opens at 15 minutes; child 3 of a row adds one and child 1 takes one away, so
        // 16 presses from 16 reach 0.
        assertEquals("15", minutes.getText().toString());
        ViewGroup minuteRow = (ViewGroup) minutes.getParent(), trackRow = (ViewGroup) tracks.getParent();
        minuteRow.getChildAt(3).performClick();
        assertEquals("16", minutes.getText().toString());
        for (int i = 0; i < 16; i++) minuteRow.getChildAt(1).performClick();
        assertEquals("0", minutes.getText().toString());
        trackRow.getChildAt(3).performClick();
        // Tracks open at 5: one press up shows 6 and one down leaves MyApp.timerRecs at 5.
        assertEquals("6", tracks.getText().toString());
        trackRow.getChildAt(1).performClick();
        assertEquals(5, MyApp.timerRecs);

        // With the minutes at 0, confirming stops playback at once: state NONE and the timer
        // button back to its label.
        timer.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !audio.playerDispatcher.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_NONE, state().getState());
        assertEquals(audio.getString(R.string.audio_timer), AudioActivity.btnTimer.getText().toString());
    }

    @Test
    public void playerScreenButtons() throws Exception {
        main = startMain();
        save("101", "Колобок");
        open(0);

        click(R.id.btnHint);
        // The hint dialog comes up under either of two titles.
        assertTrue(Arrays.asList("Совет", "Плейлист").contains(dialog().getTitleView().getText().toString()));
        dialog().dismiss();

        View playTitle = audio.findViewById(R.id.btnPlayTitle);
        waitFor(() -> playTitle.getVisibility() == View.VISIBLE);
        // The title mp3 is fetched before its button shows; a single click only hints that a
        // double click is needed.
        assertTrue(new File(MyApp.pathTitles, "101.mp3").exists());
        playTitle.performClick();
        assertEquals(audio.getString(R.string.item_nameDoubleClick), ShadowToast.getTextOfLatestToast());

        click(R.id.btnRating);
        Intent rating = shadowOf(audio).getNextStartedActivity();
        assertEquals(ItemRatingsListActivity.class.getName(), rating.getComponent().getClassName());
        // The rating screen gets the id and the 3.7 rating stored in the item's .nfo.
        assertEquals("101", rating.getStringExtra("itemId"));
        assertEquals("3.7", rating.getStringExtra("itemRating"));

        click(R.id.btn_playlist);
        idleFor(100);
        // Row 2 of the playlist dialog is the playlist saved as 3.dat; picking it adds the item.
        dialog().getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("101", MyApp.file2array(MyApp.pathPlaylist, "3.dat").get(0).get("id"));
        click(R.id.btn_playlist);
        // Picking it again raises an AlertDialog for an item already listed; confirming removes
        // it, and each change sends one playlist sync post.
        AlertDialog exists = ShadowAlertDialog.getLatestAlertDialog();
        exists.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(MyApp.file2array(MyApp.pathPlaylist, "3.dat").isEmpty());
        waitFor(() -> server.posts().stream().filter(p -> p.path.equals("api/user_sync.php")
                && "playlist".equals(p.params.get("type"))).count() == 2);

        // Confirmed deletion removes the mp3 and its .nfo and closes the player.
        click(R.id.btnDelete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertFalse(new File(MyApp.pathFiles, "101.mp3").exists());
        assertFalse(new File(MyApp.pathSets + "/1", "101.nfo").exists());
        assertTrue(audio.isFinishing());
    }

    @Test
    public void notificationMediaButtonsNoisyAndRoundPauseButtons() throws Exception {
        main = startMain();
        save("101", "Колобок");
        save("102", "Теремок");
        open(0);
        String first = MyApp.tmpPlaylist.get(0).get("id");
        click(R.id.btnPlay);
        ShadowService service = shadowOf(musicService);
        // Playing puts the service in the foreground with notification 42, titled with the item
        // and its author, with two actions.
        assertEquals(42, service.getLastForegroundNotificationId());
        Notification n = service.getLastForegroundNotification();
        assertEquals(MyApp.tmpPlaylist.get(0).get("name"), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Народная сказка", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, n.actions.length);
        View mainFab = main.findViewById(R.id.fab);
        idleFor(500);
        assertEquals(View.VISIBLE, mainFab.getVisibility());

        // Goes from action 1 (next) to action 0 (previous); each PendingIntent targets
        // MyMediaButtonReceiver with its key_event extra.
        for (int i = 1; i >= 0; i--) {
            Intent sent = shadowOf(n.actions[i].actionIntent).getSavedIntent();
            assertEquals(MyMediaButtonReceiver.class.getName(), sent.getComponent().getClassName());
            assertEquals(i == 0 ? "previous" : "next", sent.getStringExtra("key_event"));
            n.actions[i].actionIntent.send();
            idle();
            // the player holds one item: the receiver runs and playback stays on it
            assertEquals(first, nowId());
            assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        }

        // The noisy broadcast pauses and leaves the foreground, yet notification 42 stays posted
        // and the main screen's round button hides.
        audio.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
        assertTrue(service.isForegroundStopped());
        NotificationManager nm = (NotificationManager) musicService.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(42));
        idleFor(500);
        assertEquals(View.GONE, mainFab.getVisibility());

        click(R.id.btnPlay);
        assertTrue(audio.playerDispatcher.isPlaying());
        backToList();
        View listFab = list.findViewById(R.id.fab);
        idleFor(500);
        assertEquals(View.VISIBLE, listFab.getVisibility());
        // The list's round button pauses playback; the main screen's one does the same after
        // play() starts it again.
        listFab.performClick();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());

        audio.playerDispatcher.play();
        idleFor(500);
        assertEquals(View.VISIBLE, mainFab.getVisibility());
        mainFab.performClick();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
    }

    @Test
    public void repeatThisRestartsTheTaleAndTheTrackCountStopsRepeatAll() throws Exception {
        main = startMain();
        save("101", "Колобок");
        save("102", "Теремок");
        open(0);
        String first = MyApp.tmpPlaylist.get(0).get("id");
        // Repeat this is set first; then play, pause at 5 s, and play again, which stores 5000
        // under "last-".
        click(R.id.btnRepeatThis);
        click(R.id.btnPlay);
        idleFor(5000);
        click(R.id.btnPlay);
        click(R.id.btnPlay);
        assertEquals(5000, prefs().getInt("last-" + first, 0), 100);
        // 24 more seconds reach the end; the "last-" key is removed and after 1.6 s the same item
        // plays again from 0.
        idleFor(24000);
        waitFor(() -> !prefs().contains("last-" + first));
        idleFor(1600);
        assertEquals(first, nowId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals(0, state().getPosition(), 100);

        // Repeat this is turned off and repeat all on; four presses take the track count from 5 to
        // 1.
        click(R.id.btnRepeatThis);
        click(R.id.btnRepeatAll);
        click(R.id.btnTimer);
        ViewGroup trackRow = (ViewGroup) dialog().findViewById(R.id.lbTimerRecs).getParent();
        for (int i = 0; i < 4; i++) trackRow.getChildAt(1).performClick();
        assertEquals(1, MyApp.timerRecs);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // After 29 s the one track has ended: playback stops, timerRecs is back at 5 and the
        // current item is still the first.
        idleFor(29000);
        waitFor(() -> MyApp.timerRecs == 5);
        idle();
        assertFalse(audio.playerDispatcher.isPlaying());
        assertEquals(first, MyApp.getCurAudio().get("id"));
    }

    @Test
    public void failedDownloadLeavesTheTaleUnsaved() throws Exception {
        open(1);
        String site = MyApp.siteUrl;
        // The host set here cannot be reached, so the download fails; finally restores the address
        // for later tests even if the wait throws.
        MyApp.siteUrl = "m2.app-host.example:1";
        try {
            click(R.id.btnPlay);
            waitFor(() -> AudioActivity.btnPlay.isEnabled());
        } finally {
            MyApp.siteUrl = site;
        }
        // A failed download leaves no tag, no mp3, no .nfo, no playback and an empty playlist.
        assertNull(AudioActivity.btnPlay.getTag());
        assertFalse(new File(MyApp.pathFiles, "102.mp3").exists());
        assertFalse(new File(MyApp.pathSets + "/1", "102.nfo").exists());
        assertFalse(audio.playerDispatcher.isPlaying());
        assertEquals(0, MyApp.getPlaylistSize());
    }

    /** With no length a finished download is saved; cut off near its end it is not (the screen's and DownloadFile's). */
    @Test
    public void downloadWithoutLengthIsSavedAndOneCutNearItsEndIsNot() throws Exception {
        open(1);
        // The body is cut 50 bytes short of the item's mp3_size.
        server.cut = Integer.parseInt(AudioActivity.item.get("mp3_size")) - 50;
        click(R.id.btnPlay);
        waitFor(() -> AudioActivity.btnPlay.isEnabled());
        assertNull(AudioActivity.btnPlay.getTag());
        assertFalse(new File(MyApp.pathFiles, "102.mp3").exists());
        server.cut = 0;
        // A chunked body with no length that ends normally is saved.
        server.chunked = true;
        click(R.id.btnPlay);
        waitFor(() -> AudioActivity.btnPlay.isEnabled());
        assertEquals("saved", AudioActivity.btnPlay.getTag());
        assertTrue(new File(MyApp.pathSets + "/1", "102.nfo").exists());

        // DownloadFile is run directly with its own button: 101 is sent chunked and saved, then
        // the loop sets a cut at 39900 bytes, so 103 fails with no tag and no file.
        for (String id : new String[] {"101", "103"}) {
            HashMap<String, String> m = new HashMap<>(AudioActivity.item);
            m.put("id", id);
            Button b = new Button(audio);
            new DownloadFile(m, b, new TextView(audio)).execute("https://" + MyApp.siteUrl + "/get.php?source=android&id=" + id + "&ext=mp3", id);
            waitFor(b::isEnabled);
            assertEquals(id, id.equals("101") ? "saved" : null, b.getTag());
            assertEquals(id, id.equals("101"), new File(MyApp.pathFiles, id + ".mp3").exists());
            server.chunked = false;
            server.cut = 39900;
        }
    }

    /** After the process was killed the content type is lost (0); the favourite still goes where FavoritesActivity reads tales. */
    @Test
    public void favouriteWithTheTypeLostGoesToTheTales() throws Exception {
        main = startMain();
        save("101", "Колобок");
        open(0);
        // A type id of 0 stands for the state after the process was killed.
        MyApp.currentTypeId = 0;
        click(R.id.btnFavorites);
        assertTrue(new File(MyApp.pathFavoritesTales, "101.nfo").exists());
        assertEquals(audio.getString(R.string.favorites_removeFrom), AudioActivity.btnFavorites.getText().toString());
    }
}
