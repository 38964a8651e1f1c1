/*
 * Exercises the slide film screen, where SlideActivity hosts a SlideFragment in R.id.container.
 * The fragment fetches a zip archive from the test server (tuned by its hold, chunked and slow
 * fields), saves it as the id plus "_m.zip" under pathFiles, and unpacks it into a folder named by
 * the id. It then pages through the slides with a ViewPager and plays each page's mp3 through
 * mediaPlayer. Tests also cover the favourite and delete buttons, recovery after process death,
 * broken or truncated archives, and parallel downloads.
 */
package net.gartavel.audio.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.gartavel.audio.AppTestBase;
import net.gartavel.audio.ItemListActivity;
import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Slides are shown with ImageView.setImageURI, which needs the real image decoder.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideTest extends AppTestBase {

    private SlideFragment open(ItemListActivity list, int row) {
        // Taps a row of the set list and returns the fragment that the started activity placed in
        // its container.
        SlideActivity screen = tapItem(list, row, SlideActivity.class).get();
        return (SlideFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(SlideFragment f, int page, int id) {
        // Reads from the adapter's per-page view list, so the page must already have been created
        // by the pager.
        return ((TextView) f.adapter.views.get(page).findViewById(id)).getText().toString();
    }

    private static void assertPlaying(SlideFragment f, String file) {
        assertEquals(State.STARTED, shadowOf(f.mediaPlayer).getState());
        // dataSource is read by reflection from the shadow's data source. The leading "/" keeps
        // "650/1.mp3" from also matching a path such as "1650/1.mp3".
        assertTrue(ReflectionHelpers.<String>getField(shadowOf(f.mediaPlayer).getDataSource(), "dataSource").endsWith("/" + file));
    }

    @Test
    public void slideFilmDownloadsUnzipsShowsPlaysAndIsDeleted() throws Exception {
        ItemListActivity list = openSet(startMain(), R.id.nav_diafilm, 0);
        // The archive is held back until the screen is set up, so its last percent is seen.
        server.hold = new CountDownLatch(1);
        SlideFragment f = open(list, 0);
        server.hold.countDown();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, sleeping 5 ms when the queue is idle, until the
        // message shows the 100% text, and fails after 15 s. Stepping task by task stops right at
        // that text, before any later task can replace it.
        for (long end = System.currentTimeMillis() + 15000; !f.lbMessage.getText().toString().equals("Загрузка 100%"); ) {
            assertTrue(System.currentTimeMillis() < end);
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
        assertEquals(View.VISIBLE, f.contentView.findViewById(R.id.progressBar).getVisibility());
        f.visibilityButton.performClick();
        waitFor(() -> f.adapter != null);
        assertEquals(View.GONE, f.contentView.findViewById(R.id.progressBar).getVisibility());
        File zip = new File(MyApp.pathFiles, "650_m.zip");
        assertTrue(zip.exists());
        assertTrue(new File(MyApp.pathSets + "/5", "650.nfo").exists());
        assertEquals(3, f.adapter.getCount());
        assertEquals("1/3", text(f, 0, R.id.page));
        assertEquals("Жила-была девочка.", text(f, 0, R.id.description));
        // Descriptions start hidden; visibilityButton shows them later on page 2.
        assertEquals(View.GONE, f.adapter.views.get(0).findViewById(R.id.description).getVisibility());
        assertNotNull(((ImageView) f.adapter.views.get(0).findViewById(R.id.image)).getDrawable());
        assertEquals(View.VISIBLE, f.soundButton.getVisibility());
        assertPlaying(f, "650/1.mp3");

        // Keeps the first player to check that paging ends it (END state) and starts a new one for
        // page 2's sound.
        MediaPlayer first = f.mediaPlayer;
        f.pager.setCurrentItem(1);
        assertPlaying(f, "650/2.mp3");
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals("2/3", text(f, 1, R.id.page));
        // The sound button toggles between stopping and restarting the current page's file.
        f.soundButton.performClick();
        assertEquals(State.STOPPED, shadowOf(f.mediaPlayer).getState());
        f.soundButton.performClick();
        assertPlaying(f, "650/2.mp3");
        assertEquals(View.GONE, f.adapter.views.get(1).findViewById(R.id.description).getVisibility());
        f.visibilityButton.performClick();
        assertEquals(View.VISIBLE, f.adapter.views.get(1).findViewById(R.id.description).getVisibility());
        f.pager.setCurrentItem(2);
        idle();
        assertEquals("3/3", text(f, 2, R.id.page));
        assertEquals("Конец.", text(f, 2, R.id.description));
        // Reset goes back to page 0 and restarts that page's sound.
        f.resetButton.performClick();
        assertEquals(0, f.pager.getCurrentItem());
        assertPlaying(f, "650/1.mp3");

        File fav = new File(MyApp.pathFavoritesSlide, "650.nfo");
        f.btnFavorites.performClick();
        assertTrue(fav.exists());
        assertEquals("Добавлено в любимое", ShadowToast.getTextOfLatestToast());
        f.btnBack.performClick();
        assertTrue(f.getActivity().isFinishing());

        // An archive left unpacked is unzipped again, not downloaded; the favourite shows its full heart.
        for (File slide : new File(MyApp.pathFiles, "650").listFiles()) slide.delete();
        // A fixed modification time lets the test prove that the archive was only unzipped again:
        // a new download would change it.
        zip.setLastModified(1000000000000L);
        SlideFragment g = open(list, 0);
        waitFor(() -> g.adapter != null);
        assertEquals(1000000000000L, zip.lastModified());
        assertEquals(3, g.adapter.getCount());
        // The full heart reflects the favourite file saved earlier, and tapping it again removes
        // that file.
        assertEquals(R.drawable.i40_heart, shadowOf(g.btnFavorites.getBackground()).getCreatedFromResId());
        g.btnFavorites.performClick();
        assertFalse(fav.exists());

        g.btnDelete.performClick();
        // Declining the confirmation keeps the unpacked slides; accepting removes the folder,
        // archive and set entry, then closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(new File(MyApp.pathFiles, "650/1.jpg").exists());
        g.btnDelete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(g.getActivity().isFinishing());
        assertFalse(new File(MyApp.pathFiles, "650").exists());
        assertFalse(zip.exists());
        assertFalse(new File(MyApp.pathSets + "/5", "650.nfo").exists());
    }

    @Test
    public void soundGoesWithItsOwnPageAndStaysOffWhenMutedWhileLoading() throws Exception {
        // Row 0 of set 1 is film 661. The sound is muted before loading finishes, so page 0 stays
        // silent.
        SlideFragment f = open(openSet(startMain(), R.id.nav_diafilm, 1), 0);
        f.soundButton.performClick();
        waitFor(() -> f.adapter != null);
        assertEquals(View.GONE, f.adapter.views.get(0).findViewById(R.id.description).getVisibility());
        assertEquals(View.VISIBLE, f.soundButton.getVisibility());
        f.pager.setCurrentItem(1);
        // The muted state carries over to page 2, so no player exists until sound is switched back
        // on.
        assertNull(f.mediaPlayer);
        f.soundButton.performClick();
        assertPlaying(f, "661/2.mp3");
        f.pager.setCurrentItem(2);
        // Moving on stops page 2's sound instead of starting page 3's.
        assertEquals(State.STOPPED, shadowOf(f.mediaPlayer).getState());
    }

    @Test
    public void brokenZipIsRemovedWithToastAndScreenCloses() throws Exception {
        // Row 2 of set 1 is film 760, whose archive fails. The screen closes with a toast and
        // removes the folder, archive and set entry.
        SlideFragment f = open(openSet(startMain(), R.id.nav_diafilm, 1), 2);
        waitFor(() -> f.getActivity().isFinishing());
        assertEquals("Ошибка загрузки диафильма. Попробуйте снова", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MyApp.pathFiles, "760").exists());
        assertFalse(new File(MyApp.pathFiles, "760.zip").exists());
        assertFalse(new File(MyApp.pathSets + "/6", "760.nfo").exists());
    }

    @Test
    public void slideFilmSentWithoutLengthIsShown() throws Exception {
        // The server sends the archive without a length, and the slides must still load.
        server.chunked = true;
        SlideFragment f = open(openSet(startMain(), R.id.nav_diafilm, 1), 0);
        waitFor(() -> f.adapter != null);
        assertEquals(3, f.adapter.getCount());
    }

    @Test
    public void truncatedArchiveStopsTheSpinnerWithAMessage() throws Exception {
        ItemListActivity list = openSet(startMain(), R.id.nav_diafilm, 1);
        // Writes a 20000-byte random entry but keeps only the first 10000 bytes of the zip, so the
        // entry's data and the archive's end are cut off. Because 661_m.zip already exists, the
        // fragment unzips it instead of downloading, which stops the spinner and shows a toast.
        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("1.txt"));
            zip.write(data);
        }
        try (FileOutputStream out = new FileOutputStream(new File(MyApp.pathFiles, "661_m.zip"))) {
            out.write(bytes.toByteArray(), 0, 10000);
        }
        SlideFragment f = open(list, 0);
        waitFor(() -> f.contentView.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Диафильм не загрузился\nУдалите его и попробуйте снова", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slideFilmComesBackAfterTheProcessWasKilled() throws Exception {
        ActivityController<SlideActivity> c = tapItem(openSet(startMain(), R.id.nav_diafilm, 1), 0, SlideActivity.class);
        SlideFragment f = (SlideFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> f.adapter != null);
        Bundle saved = new Bundle();
        // Saves instance state and clears MyApp.slideItem, so the rebuilt activity has only its
        // intent and bundle to reload the same three pages from.
        c.pause().saveInstanceState(saved).stop();
        MyApp.slideItem = null;
        SlideActivity again = Robolectric.buildActivity(SlideActivity.class, c.getIntent()).setup(saved).get();
        SlideFragment g = (SlideFragment) again.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> g.adapter != null);
        assertEquals(3, g.adapter.getCount());
    }

    @Test
    public void slideFilmsDownloadingAtOnceEachGetTheirOwnArchive() throws Exception {
        SlideFragment f = open(openSet(startMain(), R.id.nav_diafilm, 1), 0);
        waitFor(() -> f.adapter != null);
        // Slow responses keep the four downloads running at the same time.
        server.slow = true;
        List<AsyncTask<String, Integer, Integer>> tasks = new ArrayList<>();
        // Starts four SlideDownloadFile tasks on the thread pool, each given its URL and id.
        for (String id : new String[] {"650", "651", "661", "662"})
            tasks.add(f.new SlideDownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    "https://" + MyApp.siteUrl + "/get.php?source=android&id=" + id + "&ext=zip", id));
        waitFor(() -> tasks.stream().allMatch(t -> t.getStatus() == AsyncTask.Status.FINISHED));
        // Each archive must hold exactly three jpg entries, which shows that no download wrote
        // into another film's file.
        for (String id : new String[] {"650", "651", "661", "662"}) {
            int jpgs = 0;
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(MyApp.pathFiles, id + "_m.zip")))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) if (e.getName().endsWith(".jpg")) jpgs++;
            }
            assertEquals(id, 3, jpgs);
        }
    }
}
