/*
 * Tests downloading a whole set from the item list's download menu item. confirmDownload fills a
 * menu through the list's own callbacks, checks the confirmation dialog's count and size text,
 * confirms, and returns the started SetDownloadActivity. The tests then follow its name and "n из
 * m" labels, wait for it to finish, and check files under MyApp.pathFiles and MyApp.pathSets, the
 * last toast and the "download" log tag. Server flags set before confirming choose the case: a
 * slow body to cancel mid-way, a body cut near its end, and a chunked body with no length.
 */
package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SetDownloadTest extends AppTestBase {

    private SetDownloadActivity confirmDownload(ItemListActivity items, int count) {
        // The activity's own onCreateOptionsMenu fills the RoboMenu, so findItem returns the real
        // download item and onOptionsItemSelected handles it as a tap would.
        Menu menu = new RoboMenu(items);
        items.onCreateOptionsMenu(menu);
        items.onOptionsItemSelected(menu.findItem(R.id.right_download));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Only the item count varies between the sets used here; the size line reads 0 Мб for all
        // of them.
        assertEquals("Количество произведений: " + count + "\nОбщий размер: 0 Мб\n"
                + "Вы уверены что хотите скачать весь сборник сразу?", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return startNext(items, SetDownloadActivity.class);
    }

    @Test
    public void downloadMenuSavesEveryItemOfTheSet() throws Exception {
        ItemListActivity items = openSet(startMain(), R.id.nav_tales, 0);
        // Set 0 of tales holds three items, so the screen opens on the first at "1 из 3".
        SetDownloadActivity dl = confirmDownload(items, 3);
        assertEquals("Колобок", CatalogueTest.text(dl.getWindow().getDecorView(), R.id.lbDlName));
        assertEquals("1 из 3", CatalogueTest.text(dl.getWindow().getDecorView(), R.id.lbNumber));
        // isFinishing turns true once the last item is done; the labels stay on that item, "3 из
        // 3".
        waitFor(() -> dl.isFinishing());
        assertEquals("Репка", CatalogueTest.text(dl.getWindow().getDecorView(), R.id.lbDlName));
        assertEquals("3 из 3", CatalogueTest.text(dl.getWindow().getDecorView(), R.id.lbNumber));
        assertEquals("Загрузка сборника завершена", ShadowToast.getTextOfLatestToast());
        for (String id : new String[]{"101", "102", "103"}) {
            // Each item leaves a non-empty mp3 and its .nfo in set folder "1".
            assertTrue(new File(MyApp.pathFiles, id + ".mp3").length() > 0);
            assertTrue(new File(MyApp.pathSets + "/1", id + ".nfo").exists());
        }

        // Pausing and resuming the list runs its resume path again, after which every row's size
        // label reads "Сохранено".
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(items);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(items);
        waitFor(() -> CatalogueTest.rows(items) == 3);
        for (int i = 0; i < 3; i++)
            assertEquals("Сохранено", CatalogueTest.text(CatalogueTest.row(items, i), R.id.lbSize));
    }

    @Test
    public void cancelStopsTheSetDownload() throws Exception {
        ItemListActivity items = openSet(startMain(), R.id.nav_tales, 1);
        // With a slow body the download is still running when the percent label first shows 1 to
        // 99; the pattern rejects 0 and 100.
        server.slow = true;
        SetDownloadActivity dl = confirmDownload(items, 2);
        waitFor(() -> CatalogueTest.text(dl.getWindow().getDecorView(), R.id.lbPercent).matches("[1-9][0-9]?"));
        // Cancel finishes the screen at once; after a "download" log line appears, no toast was
        // shown and neither set folder "2" nor the first item's mp3 remains.
        dl.findViewById(R.id.btnCancel).performClick();
        assertTrue(dl.isFinishing());
        waitFor(() -> !ShadowLog.getLogsForTag("download").isEmpty());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MyApp.pathSets, "2").exists());
        assertFalse(new File(MyApp.pathFiles, "111.mp3").exists());
    }

    @Test
    public void aCutDownloadLeavesNoPartOfItsFileAndSaysSo() throws Exception {
        ItemListActivity items = openSet(startMain(), R.id.nav_tales, 1);
        server.cut = 34900; // of 35028 bytes: past 99 %
        // A body cut this close to its end still counts as a failure: no partial 111.mp3, no set
        // folder, and the server-error toast.
        confirmDownload(items, 2);
        waitFor(() -> !ShadowLog.getLogsForTag("download").isEmpty());
        assertFalse(new File(MyApp.pathFiles, "111.mp3").exists());
        assertFalse(new File(MyApp.pathSets, "2").exists());
        assertEquals("Ошибка загрузки с сервера. Попробуйте снова через некоторое время", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSetSentWithNoLengthIsSaved() throws Exception {
        ItemListActivity items = openSet(startMain(), R.id.nav_tales, 1);
        // The body has no Content-Length; the set must still be saved when the stream simply ends.
        server.chunked = true;
        SetDownloadActivity dl = confirmDownload(items, 2);
        waitFor(() -> dl.isFinishing());
        assertEquals("Загрузка сборника завершена", ShadowToast.getTextOfLatestToast());
        for (String id : new String[]{"111", "112"})
            assertTrue(new File(MyApp.pathSets + "/2", id + ".nfo").exists());
    }
}
