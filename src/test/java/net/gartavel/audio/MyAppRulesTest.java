/*
 * Tests MyApp's static rules directly, with no screens. setUp points MyApp.context and MyApp.prefs
 * at the Robolectric application and its default preferences before each test. Because the queue,
 * curPlayIx and isPremium are static and shared between tests, each test first sets the state it
 * reads.
 */
package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import net.gartavel.audio.host.HostTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules MyApp decides: subscription state, item access, the play queue, playlist files. */
@RunWith(HostTestRunner.class)
public class MyAppRulesTest {
    /**
     * 3,600,000 ms.
     */
    private static final long HOUR = 3600 * 1000;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        MyApp.context = RuntimeEnvironment.getApplication();
        prefs = MyApp.prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.context);
    }

    @Test
    public void premiumAndAccessFollowOnlyWhatSubscribeActivityWrites() {
        // The static flag and the keys premium, isPremium, premiumIos and premium_till are all
        // set, yet isPremium(prefs) still answers "no", so none of them grants access.
        MyApp.isPremium = true;
        prefs.edit().putBoolean("premium", true).putBoolean("isPremium", true).putBoolean("premiumIos", true)
                .putLong("premium_till", System.currentTimeMillis() + HOUR).commit();
        assertEquals("no", MyApp.isPremium(prefs));
        // Without premium, item 103 with product "audio.full" gives 0, while an empty or null
        // product gives Long.MAX_VALUE, meaning unlimited.
        assertEquals(0, MyApp.isAvailable(7, "103", "audio.full", 0));
        assertEquals(Long.MAX_VALUE, MyApp.isAvailable(7, "101", "", 0));
        assertEquals(Long.MAX_VALUE, MyApp.isAvailable(7, "101", null, 0));

        // An expired premiumTill counts as no subscription.
        prefs.edit().clear().putLong("premiumTill", System.currentTimeMillis() - 1000).commit();
        assertEquals("no", MyApp.isPremium(prefs));
        assertEquals(0, MyApp.isAvailable(7, "103", "audio.full", 0));

        long till = System.currentTimeMillis() + 2 * HOUR;
        prefs.edit().putLong("premiumTill", till).commit();
        // A future premiumTill is reported as its date in "dd MMMM yyyy" form. isAvailable returns
        // the milliseconds left: for till = now + 7,200,000 the result lies in the last minute
        // before that, allowing for elapsed time.
        assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(new Date(till)), MyApp.isPremium(prefs));
        long left = MyApp.isAvailable(7, "103", "audio.full", 0);
        assertTrue(left > 2 * HOUR - 60000 && left <= 2 * HOUR);

        // premiumAndroid alone yields "android" and unlimited access.
        prefs.edit().clear().putBoolean("premiumAndroid", true).commit();
        assertEquals("android", MyApp.isPremium(prefs));
        assertEquals(Long.MAX_VALUE, MyApp.isAvailable(7, "103", "audio.full", 0));
        // Restores the static flag for the tests that follow.
        MyApp.isPremium = false;
    }

    @Test
    public void queueCalls() {
        // Clears the shared queue state. With no list, the size reads 0, the current item is null
        // and a lookup returns -1.
        MyApp.setPlaylist(null);
        MyApp.curPlayIx = 0;
        assertNull(MyApp.getPlaylist());
        assertEquals(0, MyApp.getPlaylistSize());
        assertNull(MyApp.getCurAudio());
        assertEquals(-1, MyApp.indexOfAudio("101"));

        MyApp.addToPlaylist(item("101"));
        assertEquals(1, MyApp.getPlaylistSize());
        assertEquals("101", MyApp.getCurAudio().get("id"));

        ArrayList<HashMap<String, String>> list = new ArrayList<>(Arrays.asList(item("101"), item("102"), item("103")));
        MyApp.setPlaylist(list);
        // Clearing the caller's list leaves the queue at 3 items, so setPlaylist does not keep the
        // caller's list.
        list.clear();
        assertEquals(3, MyApp.getPlaylistSize());
        assertEquals(2, MyApp.indexOfAudio("103"));
        MyApp.curPlayIx = 2;
        // Removing an item before the current index shifts curPlayIx from 2 to 1, so the current
        // item stays 103.
        MyApp.removeFromPlaylist("101");
        assertEquals(1, MyApp.curPlayIx);
        assertEquals("103", MyApp.getCurAudio().get("id"));
        // An unknown id leaves the queue unchanged.
        MyApp.removeFromPlaylist("999");
        assertEquals(2, MyApp.getPlaylistSize());
        // An out-of-range index gives null rather than throwing.
        MyApp.curPlayIx = 5;
        assertNull(MyApp.getCurAudio());
    }

    @Test
    public void playlistFileRoundTrip() throws Exception {
        File dir = new File(MyApp.context.getFilesDir(), "pl");
        dir.mkdirs();
        ArrayList<HashMap<String, String>> list = new ArrayList<>(Arrays.asList(item("101"), item("102")));
        MyApp.array2file(list, dir.getPath(), "3.dat");
        assertEquals(list, MyApp.file2array(dir.getPath(), "3.dat"));

        // Both a missing file and an empty file read back as null.
        assertNull(MyApp.file2array(dir.getPath(), "4.dat"));
        assertTrue(new File(dir, "5.dat").createNewFile());
        assertNull(MyApp.file2array(dir.getPath(), "5.dat"));
    }

    private static HashMap<String, String> item(String id) {
        HashMap<String, String> m = new HashMap<>();
        m.put("id", id);
        m.put("name", "n" + id);
        return m;
    }
}
