/*
 * Walks the favourites flow end to end through the real screens. A tale is found through search
 * and hearted on its audio screen, which writes one .nfo file per item id into that type's
 * favourites directory. The drawer then opens the favourites screen, whose per-type counters and
 * list are checked, and whose rows are clicked to see which screen each opens. Un-hearting the
 * tale while the favourites screen is paused must drop its row once that screen resumes. Switching
 * the type filter must swap the list contents. Setup and waiting come from the AppTestBase helpers
 * startMain, startNext, writeMp3 and waitFor.
 */
package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import net.gartavel.audio.items.AudioActivity;
import net.gartavel.audio.items.SlideActivity;
import net.gartavel.audio.util.SerializeObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class FavoritesTest extends AppTestBase {

    /** Row index of the item shown with this name, -1 if none. */
    private static int row(ListView list, String name) {
        // Builds each row with a null convertView, so every call inflates a fresh view, and
        // compares its lbName text; the first match wins, and the loop is linear in the adapter
        // count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.lbName)).getText().toString())) return i;
        }
        return -1;
    }

    /**
     * Clicks row n and returns the intent it started. getNextStartedActivity consumes that intent
     * and returns null if no activity was started.
     */
    private static Intent click(FavoritesActivity fav, int n) {
        ListView list = fav.findViewById(R.id.listView);
        list.getAdapter().getView(n, null, list).performClick();
        return shadowOf(fav).getNextStartedActivity();
    }

    private static String text(FavoritesActivity fav, int id) {
        return ((TextView) fav.findViewById(id)).getText().toString();
    }

    @Test
    public void heartOnATaleListsItUnderTalesAndRowsOpenTheirScreens() throws Exception {
        MainActivity main = startMain();
        // Gives tale 101 a local 30-second file; the row opened later for this item carries
        // saved=true.
        writeMp3(new File(MyApp.pathFiles, "101.mp3"), 30000);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_search));
        SearchActivity search = startNext(main, SearchActivity.class);
        ((EditText) search.findViewById(R.id.tfSearch)).setText("Народная");
        search.findViewById(R.id.btnSearch).performClick();
        // The results screen is started asynchronously after the search request, so this polls
        // until the intent has been queued.
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        SearchResultActivity results = startNext(search, SearchResultActivity.class);
        // a locked tale and a slide film saved to favourites earlier, as their screens write them
        favourite(MyApp.pathFavoritesTales, SearchResultActivity.listTales.get(2));
        favourite(MyApp.pathFavoritesSlide, SearchResultActivity.listDiafilm.get(0));
        // An empty file in the music directory must not count: the music counter later reads 0 and
        // the music list ends empty.
        assertTrue(new File(MyApp.pathFavoritesMusic, "empty.nfo").createNewFile());

        ListView rows = results.findViewById(R.id.listView);
        // Row 0 of the results is tale 101, Колобок, the item checked in the favourites list
        // below.
        rows.getAdapter().getView(0, null, rows).performClick();
        AudioActivity audio = startNext(results, AudioActivity.class);
        Button heart = audio.findViewById(R.id.btnFavorites);
        assertEquals(View.VISIBLE, heart.getVisibility());
        assertEquals(audio.getString(R.string.favorites_addTo), heart.getText().toString());
        heart.performClick();
        assertEquals(audio.getString(R.string.favorites_removeFrom), heart.getText().toString());
        assertEquals(audio.getString(R.string.favorites_added), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(MyApp.pathFavoritesTales, "101.nfo").exists());
        audio.finish();

        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_favorites));
        // setup() drives create, start and resume, and the controller is kept so the screen can be
        // paused and resumed around the audio screen.
        ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        FavoritesActivity fav = controller.get();
        // Tales reads 2, for 101 and the earlier saved Репка; music reads 0 despite empty.nfo;
        // slides reads 1.
        assertEquals("2 0 1 0", text(fav, R.id.tvTales) + " " + text(fav, R.id.tvMusic) + " "
                + text(fav, R.id.tvDiafilm) + " " + text(fav, R.id.tvText));
        assertEquals(View.GONE, fav.findViewById(R.id.llMult).getVisibility());
        assertEquals(View.GONE, fav.findViewById(R.id.llFilm).getVisibility());
        ListView list = fav.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // The locked tale routes to the subscription screen instead of its player.
        assertEquals(SubscribeActivity.class.getName(), click(fav, row(list, "Репка")).getComponent().getClassName());
        Intent open = click(fav, row(list, "Колобок"));
        assertEquals(AudioActivity.class.getName(), open.getComponent().getClassName());
        // The item map travels as the "array" extra, and its id is the one that was hearted.
        assertEquals("101", ((HashMap<?, ?>) open.getSerializableExtra("array")).get("id"));
        assertTrue(open.getBooleanExtra("saved", false));

        // removing it on the item's screen takes it off the list on return
        controller.pause();
        audio = Robolectric.buildActivity(AudioActivity.class, open).setup().get();
        heart = audio.findViewById(R.id.btnFavorites);
        assertEquals(audio.getString(R.string.favorites_removeFrom), heart.getText().toString());
        heart.performClick();
        assertEquals(audio.getString(R.string.favorites_addTo), heart.getText().toString());
        assertEquals(audio.getString(R.string.favorites_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MyApp.pathFavoritesTales, "101.nfo").exists());
        audio.finish();
        controller.resume();
        // After the reload 101.nfo is gone, so the tales counter drops from 2 to 1 and only Репка
        // remains.
        assertEquals("1", text(fav, R.id.tvTales));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(-1, row(list, "Колобок"));

        // scTypeChanged takes the tapped type's layout and refills the list with that type's
        // favourites.
        fav.scTypeChanged(fav.findViewById(R.id.llDiafilm));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(SlideActivity.class.getName(), click(fav, 0).getComponent().getClassName());
        // The slide item is passed through the static MyApp.slideItem rather than an intent extra.
        assertEquals("650", MyApp.slideItem.get("id"));
        fav.scTypeChanged(fav.findViewById(R.id.llMusic));
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Serializes the map to a string and stores it under "<id>.nfo"; for example, id 650 becomes
     * 650.nfo in the slides directory.
     */
    private static void favourite(String dir, HashMap<String, String> item) {
        SerializeObject.WriteSettings(MyApp.context, SerializeObject.objectToString(item), dir, item.get("id") + ".nfo");
    }
}
