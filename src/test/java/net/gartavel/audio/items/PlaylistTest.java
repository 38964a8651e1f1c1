/*
 * Drives the playlist screens end to end under Robolectric. The first test saves three search
 * results into playlist 2 from their audio screens, then plays, pauses, auto-advances, reorders
 * and deletes them on PlaylistActivity. The other tests seed playlist file 1.dat directly with
 * array2file. State shared across tests lives in static fields (MyApp's playlist, timerRecs and
 * prefs, and PlaylistActivity.playTimer), so it is reset before each test and cancelled after it.
 * openPlaylists must run first in a test, because it sets the screen that playing() and
 * rowButton() read.
 */
package net.gartavel.audio.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.gartavel.audio.AppTestBase;
import net.gartavel.audio.MainActivity;
import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;
import net.gartavel.audio.SearchActivity;
import net.gartavel.audio.SearchResultActivity;
import net.gartavel.audio.media.MediaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Playlists: items added on their screen, PlaylistActivity's tabs, playback, edit mode and sleep timer. */
public class PlaylistTest extends AppTestBase {
    /**
     * Set by openPlaylists; playing() and rowButton() dereference it, so they fail if a test has
     * not opened the playlists yet.
     */
    private PlaylistActivity screen;

    @Before
    public void freshQueue() {
        // The playlist is held in a static field, which outlives a single test in the same JVM, so
        // it is nulled before every test.
        MyApp.setPlaylist(null);
    }

    @After
    public void stopTimer() {
        // playTimer is static and may still be pending when a test ends; cancelling it keeps a
        // sleep timer from one test from acting during the next.
        if (PlaylistActivity.playTimer != null) PlaylistActivity.playTimer.cancel();
    }

    /** Opens the drawer's playlists on a started app. */
    private PlaylistActivity openPlaylists(MainActivity main) {
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_playlist));
        screen = startNext(main, PlaylistActivity.class);
        // Lets queued main-thread work run so the tabs and list are filled before the caller
        // asserts on them.
        idle();
        return screen;
    }

    private static void choose(MaterialDialog dialog, int n) {
        // A RecyclerView in a Robolectric dialog has no child views until it is measured and laid
        // out. The 1000x5000 box is large enough to create every row, so getChildAt(n) returns row
        // n. For example, n = 1 picks the second entry, which the first test expects to be
        // playlist №2.
        RecyclerView items = dialog.getRecyclerView();
        items.measure(0, 0);
        items.layout(0, 0, 1000, 5000);
        items.getChildAt(n).performClick();
    }

    private List<String> ids(String file) {
        List<String> ids = new ArrayList<>();
        // Keeps only the "id" of each saved record, in file order, so assertions check both
        // membership and ordering of the file on disk.
        for (HashMap<String, String> item : MyApp.file2array(MyApp.pathPlaylist, file)) ids.add(item.get("id"));
        return ids;
    }

    private String playing() {
        return MediaUtils.getMediaId(screen.playerDispatcher.mediaSessionConnection.nowPlaying.getValue());
    }

    private View rowButton(int row, int id) {
        ListView list = screen.findViewById(R.id.listView);
        // Builds a fresh row from the adapter instead of reading an on-screen child, so the view
        // reflects adapter state at call time, such as the edit controls' visibility.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    @Test
    public void itemsAddedOnTheirScreenArePlayedInOrderAndEdited() throws Exception {
        MainActivity main = startMain();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_search));
        SearchActivity search = startNext(main, SearchActivity.class);
        ((EditText) search.findViewById(R.id.tfSearch)).setText("Народная");
        search.findViewById(R.id.btnSearch).performClick();
        // Waits on the background search until the results screen has actually been launched.
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        SearchResultActivity results = startNext(search, SearchResultActivity.class);
        ListView rows = results.findViewById(R.id.listView);
        // Durations indexed by result row. Row 2 is never used, so its 0 is ignored; rows 0, 1 and
        // 3 get 30 s, 45 s and 35 s files and become ids 101, 102 and 111.
        int[] ms = {30000, 45000, 0, 35000};
        for (int n : new int[] {0, 1, 3}) {
            // Each result gets a local mp3 named after its id, so the audio screen and later the
            // playlist have a file to play.
            writeMp3(new File(MyApp.pathFiles, SearchResultActivity.listTales.get(n).get("id") + ".mp3"), ms[n]);
            rows.getAdapter().getView(n, null, rows).performClick();
            AudioActivity audio = startNext(results, AudioActivity.class);
            audio.findViewById(R.id.btn_playlist).performClick();
            choose((MaterialDialog) ShadowDialog.getLatestDialog(), 1);
            assertEquals("Запись добавлена в плейлист №2", ShadowToast.getTextOfLatestToast());
            audio.finish();
        }
        assertEquals(Arrays.asList("101", "102", "111"), ids("2.dat"));

        openPlaylists(main);
        ListView list = screen.findViewById(R.id.listView);
        Button play = screen.findViewById(R.id.btnPlay);
        TextView duration = screen.findViewById(R.id.lbDuration);
        TextView time = screen.findViewById(R.id.lbCurTime);
        // The screen opens on tab 1, which is empty here, so the empty panel shows and Play is
        // disabled until tab 2 is picked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llEmpty).getVisibility());
        assertFalse(play.isEnabled());
        screen.clickN(screen.findViewById(R.id.tv2));
        assertEquals(View.GONE, screen.findViewById(R.id.llEmpty).getVisibility());
        assertEquals(3, list.getAdapter().getCount());

        // Play starts the first row, 101, whose 30000 ms file is shown as 00:30.
        play.performClick();
        idle();
        assertEquals("101", playing());
        assertTrue(screen.playerDispatcher.isPlaying());
        assertEquals("00:30", duration.getText().toString());
        idleFor(2000);
        SeekBar bar = screen.findViewById(R.id.sbProgress);
        waitFor(() -> bar.getProgress() >= 2000);
        // The seek bar's maximum follows the decoded length, so it is allowed to be up to 36 ms
        // away from the nominal 30000.
        assertEquals(30000, bar.getMax(), 36);
        assertEquals("00:02", time.getText().toString());
        play.performClick();
        idle();
        assertFalse(screen.playerDispatcher.isPlaying());
        // Pausing stores the position under "last-" plus the id; after about 2 s of play it should
        // read 2000 ± 100 ms.
        assertEquals(2000, MyApp.prefs.getInt("last-101", 0), 100);
        play.performClick();
        idle();
        assertTrue(screen.playerDispatcher.isPlaying());

        // The player stops at the end of 101; the screen's ticker sees it and 2 s later clicks Next,
        // using one of the sleep timer's tracks; the last one stops it at the end of 102.
        MyApp.timerRecs = 2;
        // Playback resumed at 2000 ms, so another 28000 ms reaches the 30000 ms end of 101. The
        // counter drops from 2 to 1 when the ticker moves on.
        idleFor(28000);
        waitFor(() -> bar.getProgress() == 0);
        assertFalse(screen.playerDispatcher.isPlaying());
        assertEquals(1, MyApp.timerRecs);
        idleFor(2000);
        assertEquals("102", playing());
        assertTrue(screen.playerDispatcher.isPlaying());
        assertEquals("00:45", duration.getText().toString());
        idleFor(1000);
        waitFor(() -> bar.getProgress() > 0);
        // Playback has already run 1000 ms into 102, so 44000 ms more reaches its 45000 ms end,
        // where the last counted track runs out.
        idleFor(44000);
        waitFor(() -> MyApp.timerRecs == 100);
        idleFor(2000);
        // With the track count used up, no Next follows: 102 stays selected and paused.
        assertEquals("102", playing());
        assertFalse(screen.playerDispatcher.isPlaying());
        // Manual Next and Prev still step through the list, from 102 to 111 and back.
        screen.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals("111", playing());
        screen.findViewById(R.id.btnPrev).performClick();
        idle();
        assertEquals("102", playing());

        // Each edit button rewrites 2.dat at once, as the file is read right after every click.
        // From 101,102,111: Down on row 0 gives 102,101,111; Up on row 2 gives 102,111,101; Delete
        // on row 0 leaves 111,101.
        shadowOf(screen).clickMenuItem(R.id.right_edit);
        assertEquals(View.VISIBLE, rowButton(0, R.id.llEdit).getVisibility());
        rowButton(0, R.id.btnDown).performClick();
        assertEquals(Arrays.asList("102", "101", "111"), ids("2.dat"));
        rowButton(2, R.id.btnUp).performClick();
        assertEquals(Arrays.asList("102", "111", "101"), ids("2.dat"));
        rowButton(0, R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("111", "101"), ids("2.dat"));
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(screen).clickMenuItem(R.id.right_edit);
        // Leaving edit mode hides the controls with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, rowButton(0, R.id.llEdit).getVisibility());
        // Next after 111 plays 101, which shows that playback follows the reordered list.
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        assertEquals("111", playing());
        screen.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals("101", playing());
    }

    @Test
    public void sleepTimerPausesPlayback() throws Exception {
        MainActivity main = startMain();
        HashMap<String, String> item = new HashMap<>();
        // Fields of a single saved record, written as the only entry of playlist 1.
        for (String[] kv : new String[][] {{"id", "101"}, {"name", "Колобок"}, {"author", ""}, {"duration", "00:30"},
                {"set_id", "1"}, {"rating", ""}, {"iap_id", ""}, {"page_id", "7"}}) item.put(kv[0], kv[1]);
        writeMp3(new File(MyApp.pathFiles, "101.mp3"), 30000);
        ArrayList<HashMap<String, String>> saved = new ArrayList<>();
        saved.add(item);
        MyApp.array2file(saved, MyApp.pathPlaylist, "1.dat");
        openPlaylists(main);
        screen.findViewById(R.id.btnPlay).performClick();
        idle();
        assertTrue(screen.playerDispatcher.isPlaying());

        Button timer = screen.findViewById(R.id.btnTimer);
        timer.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView minutes = (TextView) dialog.findViewById(R.id.lbTimerTime);
        TextView tracks = (TextView) dialog.findViewById(R.id.lbTimerRecs);
        // The timer dialog opens at 15 minutes and 5 tracks.
        assertEquals("15", minutes.getText().toString());
        assertEquals("5", tracks.getText().toString());
        ViewGroup rows = (ViewGroup) dialog.getCustomView();
        ((ViewGroup) rows.getChildAt(1)).getChildAt(1).performClick();
        assertEquals("4", tracks.getText().toString());
        for (int i = 0; i < 15; i++) ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("0", minutes.getText().toString());
        // Confirming with 0 minutes pauses playback, and the button text goes back to the plain
        // timer label.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !screen.playerDispatcher.isPlaying());
        assertEquals(screen.getString(R.string.audio_timer), timer.getText().toString());
    }

    @Test
    public void deletingARowAboveTheSelectedOneKeepsTheSelection() throws Exception {
        MainActivity main = startMain();
        ArrayList<HashMap<String, String>> saved = new ArrayList<>();
        for (String id : new String[] {"101", "102", "111"}) {
            HashMap<String, String> item = new HashMap<>();
            for (String[] kv : new String[][] {{"id", id}, {"name", id}, {"author", ""}, {"duration", "00:30"},
                    {"set_id", "1"}, {"rating", ""}, {"iap_id", ""}, {"page_id", "7"}}) item.put(kv[0], kv[1]);
            writeMp3(new File(MyApp.pathFiles, id + ".mp3"), 30000);
            saved.add(item);
        }
        MyApp.array2file(saved, MyApp.pathPlaylist, "1.dat");
        openPlaylists(main);
        ListView list = screen.findViewById(R.id.listView);
        list.getAdapter().getView(2, null, list).performClick();
        idle();
        assertEquals("111", playing());
        shadowOf(screen).clickMenuItem(R.id.right_edit);
        // Deleting row 0 moves 111 from index 2 to index 1. Play then acts on 111 and pauses it,
        // rather than switching to the row now at index 2.
        rowButton(0, R.id.btnDelete).performClick();
        screen.findViewById(R.id.btnPlay).performClick();
        idle();
        assertEquals("111", playing());
        assertFalse(screen.playerDispatcher.isPlaying());
    }
}
