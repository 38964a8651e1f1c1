/*
 * Checks that the two settings in InfoActivity, reached as the first entry of the "more" menu, are
 * stored in default SharedPreferences and take effect on the next launch. The first launch shows
 * set images and roots files under the app's files directory. After images are turned off and
 * external storage is chosen, MediaHost.launch starts MainActivity again: the set image is then
 * absent, and MyApp.pathRoot with its category file and favourites folder is on external storage.
 */
package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;

import net.gartavel.audio.host.MediaHost;

import org.junit.Test;

public class SettingsTest extends AppTestBase {

    /**
     * Waits for the two sets, then inflates row 0 to read its image; a null drawable means no
     * image was loaded.
     */
    private static ImageView firstSetImage(MainActivity main) {
        ListView sets = main.findViewById(R.id.listView);
        waitFor(() -> sets.getAdapter().getCount() == 2);
        return sets.getAdapter().getView(0, null, sets).findViewById(R.id.ivImage);
    }

    @Test
    public void settingsFromTheMoreMenuAreStoredAndTheNextStartHonoursThem() throws Exception {
        MainActivity main = startMain();
        assertNotNull(firstSetImage(main).getDrawable());
        assertEquals(new File(main.getFilesDir(), "gartavel").getPath(), MyApp.pathRoot);
        ListView menu = openMoreMenu(main);
        assertEquals("Настройки", ((java.util.Map<?, ?>) menu.getAdapter().getItem(0)).get("lbTitle"));
        menu.performItemClick(null, 0, 0);
        InfoActivity info = startNext(main, InfoActivity.class);

        CheckBox images = info.findViewById(R.id.cbLoadImages);
        assertTrue(images.isChecked());
        assertTrue(((RadioButton) info.findViewById(R.id.rbInternal)).isChecked());
        // The click turns the checked box off; rbExternal stores 2 under "setExternalStorage",
        // read with default 0 so a missing key fails.
        images.performClick();
        info.findViewById(R.id.rbExternal).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(info);
        assertFalse(prefs.getBoolean("setLoadImages", true));
        assertEquals(2, prefs.getInt("setExternalStorage", 0));
        info.finish();

        // The relaunch reads the stored settings before building its paths and list.
        MainActivity next = (MainActivity) MediaHost.launch();
        assertNull(firstSetImage(next).getDrawable());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "gartavel").getPath(), MyApp.pathRoot);
        // The category file and the favourites folder are created again under the new root.
        assertTrue(new File(MyApp.pathRoot, "category_7.nfo").exists());
        assertTrue(new File(MyApp.pathFavoritesTales).isDirectory());
    }
}
