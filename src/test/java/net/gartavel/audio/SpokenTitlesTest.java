/*
 * Tests that double-tapping a set row or an item row fetches its spoken title mp3 into
 * MyApp.pathTitles and plays it, opening no screen. A create listener on ShadowMediaPlayer records
 * every player the app builds, so assertPlaying can check both how many exist and that the newest
 * is started on the expected file. A second double tap uses the saved file but still builds a new
 * player. Other tests cut the title download short or send it with no length.
 */
package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class SpokenTitlesTest extends AppTestBase {
    /**
     * Shadows are kept in creation order, so index count - 1 is the newest player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Two clicks in a row make the double tap; the clock is then moved on 300 ms before any check.
     */
    private void doubleTap(View row) {
        row.performClick();
        row.performClick();
        idleFor(300);
    }

    private void assertPlaying(int count, File file) {
        assertEquals(count, players.size());
        ShadowMediaPlayer p = players.get(count - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        // The shadow's data source keeps its path in a field named dataSource, read here by
        // reflection.
        assertEquals(file.getPath(), ReflectionHelpers.getField(p.getDataSource(), "dataSource"));
    }

    @Test
    public void doubleTapsDownloadAndPlaySetAndItemTitles() throws Exception {
        ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> players.add(shadow));
        MainActivity main = startMain();
        File setTitle = new File(MyApp.pathTitles, "s1.mp3");
        doubleTap(CatalogueTest.row(main, 0));
        waitFor(() -> players.size() == 1);
        assertPlaying(1, setTitle);
        assertNull(shadowOf(main).getNextStartedActivity());
        // 2016 bytes is the whole title file as the server sends it.
        assertEquals(2016, setTitle.length());
        // The file now exists, so the second double tap plays it on a second player.
        doubleTap(CatalogueTest.row(main, 0));
        assertPlaying(2, setTitle);

        ItemListActivity items = openSet(main, R.id.nav_tales, 0);
        waitFor(() -> CatalogueTest.rows(items) == 3);
        File itemTitle = new File(MyApp.pathTitles, "102.mp3");
        doubleTap(CatalogueTest.row(items, 1));
        waitFor(() -> players.size() == 3);
        assertPlaying(3, itemTitle);
        doubleTap(CatalogueTest.row(items, 1));
        assertPlaying(4, itemTitle);
    }

    private static boolean progressLogged() {
        // A "progress=" line under the DownloadFile tag shows the cut download actually ran.
        return ShadowLog.getLogsForTag("DownloadFile").stream().anyMatch(l -> l.msg.startsWith("progress="));
    }

    private ItemListActivity tales() throws Exception {
        ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> players.add(shadow));
        ItemListActivity items = openSet(startMain(), R.id.nav_tales, 0);
        waitFor(() -> CatalogueTest.rows(items) == 3);
        return items;
    }

    @Test
    public void itemTitleCutOffIsFetchedAgain() throws Exception {
        ItemListActivity items = tales();
        File itemTitle = new File(MyApp.pathTitles, "102.mp3");
        server.cut = 2000; // of 2016 bytes: past 99 %
        doubleTap(CatalogueTest.row(items, 1));
        waitFor(SpokenTitlesTest::progressLogged);
        // The cut file must be deleted rather than kept as a title.
        waitFor(() -> !itemTitle.exists());
        server.cut = 0;
        doubleTap(CatalogueTest.row(items, 1));
        waitFor(() -> players.size() == 1);
        assertPlaying(1, itemTitle);
        assertEquals(2016, itemTitle.length());
    }

    @Test
    public void itemTitleSentWithNoLengthPlays() throws Exception {
        ItemListActivity items = tales();
        server.chunked = true;
        doubleTap(CatalogueTest.row(items, 1));
        waitFor(() -> players.size() == 1);
        assertPlaying(1, new File(MyApp.pathTitles, "102.mp3"));
    }
}
