/*
 * Robolectric tests of the catalogue flow, run against the test BackendServer set up by
 * AppTestBase. They check that drawer categories list their sets, that a set row opens its items,
 * and that item rows open the screen of their type or the subscribe screen when locked. They also
 * check that locally saved items come first and that an empty server answer clears a cached list
 * with the load-error toast. Names, counts and values are what that server serves, and the small
 * static helpers read rows through the adapter as the ListView would draw them.
 */
package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.gartavel.audio.items.AudioActivity;
import net.gartavel.audio.items.PlaylistActivity;
import net.gartavel.audio.items.SlideActivity;
import net.gartavel.audio.items.TextActivity;
import net.gartavel.audio.items.YouTubeActivity;
import net.gartavel.audio.util.SerializeObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class CatalogueTest extends AppTestBase {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The row view is built fresh from the adapter, so it reflects the current data rather than
     * what is on screen.
     */
    static View row(Activity a, int position) {
        ListView list = a.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount();
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so successive calls check successive
     * starts in order.
     */
    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Drawer category: title, then its sets once its request chain is done. */
    private void category(MainActivity main, int navId, int title, String firstSet) {
        // The count taken before the tap lets the wait below notice the new get_param request that
        // the category sends.
        long params = countPosts("php/get_param");
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(navId));
        // The title changes at once, before any answer arrives.
        assertEquals(main.getString(title), main.getSupportActionBar().getTitle());
        waitFor(() -> countPosts("php/get_param") > params);
        // Each category served here has exactly two sets.
        assertEquals(2, rows(main));
        assertEquals(firstSet, text(row(main, 0), R.id.lbName));
    }

    @Test
    public void drawerCategoriesListTheirSetsAndOpenScreens() throws Exception {
        MainActivity main = startMain();
        category(main, R.id.nav_music, R.string.all_music, "Колыбельные");
        category(main, R.id.nav_diafilm, R.string.all_diafilm, "Диафильмы-сказки");
        category(main, R.id.nav_mult, R.string.all_mult, "Мультфильмы про зверят");
        category(main, R.id.nav_film, R.string.all_film, "Фильмы-сказки");
        category(main, R.id.nav_text, R.string.all_texts, "Стихи");
        category(main, R.id.nav_tales, R.string.all_tales, "Русские народные сказки");
        // Checked after the tales category, whose first set has a description; trim ignores
        // surrounding whitespace.
        assertEquals("Сказки для самых маленьких", text(row(main, 0), R.id.lbDesc).trim());

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // These drawer entries start other screens instead of loading sets, and each started()
        // call pops one intent.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_favorites));
        assertEquals(FavoritesActivity.class.getName(), started(main));
        main.onNavigationItemSelected(menu.findItem(R.id.nav_playlist));
        assertEquals(PlaylistActivity.class.getName(), started(main));
        main.onNavigationItemSelected(menu.findItem(R.id.nav_search));
        assertEquals(SearchActivity.class.getName(), started(main));
        main.onNavigationItemSelected(menu.findItem(R.id.nav_full));
        assertEquals(SubscribeActivity.class.getName(), started(main));
    }

    @Test
    public void setRowOpensItsItems() throws Exception {
        ItemListActivity items = openSet(startMain(), R.id.nav_tales, 0);
        assertEquals("Русские народные сказки", items.getSupportActionBar().getTitle());
        // The list can fill in stages, so the test waits for all three rows.
        waitFor(() -> rows(items) == 3);
        View kolobok = row(items, 0);
        assertEquals("Колобок", text(kolobok, R.id.lbName));
        assertEquals("Народная сказка", text(kolobok, R.id.lbDesc));
        // The row formats its values itself: 30 seconds shows as "00:30", and the size as
        // megabytes with two decimals.
        assertEquals("00:30", text(kolobok, R.id.lbDuration));
        assertEquals("0.03 Мб", text(kolobok, R.id.lbSize));
        assertEquals("3.7", text(kolobok, R.id.lbRating));
        // Only a rated row shows the rating icon; the second row's icon is INVISIBLE, so it still
        // keeps its space.
        assertEquals(View.VISIBLE, kolobok.findViewById(R.id.ivRating).getVisibility());
        assertEquals(View.INVISIBLE, row(items, 1).findViewById(R.id.ivRating).getVisibility());
        kolobok.performClick();
        // The click on a free row is handled after a delay, so the looper is advanced 300 ms
        // before the started intent is read.
        idleFor(300);
        assertEquals(AudioActivity.class.getName(), started(items));

        View locked = row(items, 2);
        // A locked item's row is drawn half transparent.
        assertEquals(0.5f, locked.findViewById(R.id.rlFrame).getAlpha(), 0);
        locked.performClick();
        // No idle is needed here, because the locked row starts the subscribe screen straight from
        // the click.
        assertEquals(SubscribeActivity.class.getName(), started(items));
    }

    @Test
    public void freeRowOpensTheScreenOfItsType() throws Exception {
        MainActivity main = startMain();
        // The two arrays run in step: music opens the audio screen, diafilms the slide screen,
        // cartoons and films the YouTube screen, and texts the text screen.
        int[] navs = {R.id.nav_music, R.id.nav_diafilm, R.id.nav_mult, R.id.nav_film, R.id.nav_text};
        Class<?>[] screens = {AudioActivity.class, SlideActivity.class, YouTubeActivity.class, YouTubeActivity.class, TextActivity.class};
        for (int i = 0; i < navs.length; i++) {
            ItemListActivity items = openSet(main, navs[i], 0);
            Menu menu = new RoboMenu(items);
            items.onCreateOptionsMenu(menu);
            // Only the music list (i == 0) offers the right_download menu item.
            assertEquals(i == 0, menu.findItem(R.id.right_download) != null);
            row(items, 0).performClick();
            idleFor(300);
            assertEquals(screens[i].getName(), started(items));
        }
    }

    @Test
    public void savedItemsComeFirstAndLeaveTheServerList() throws Exception {
        MainActivity main = startMain();
        ItemListActivity items = openSet(main, R.id.nav_tales, 0);
        waitFor(() -> rows(items) == 3);
        new File(MyApp.pathSets, "1").mkdirs();
        // Writes the second row's map as a file in the set's folder under pathSets, which the next
        // opening of the set treats as a saved item.
        SerializeObject.WriteSettings(items, SerializeObject.objectToString(items.itemList.get(1)), MyApp.pathSets + "/1", "102.nfo");

        ItemListActivity again = openSet(main, R.id.nav_tales, 0);
        waitFor(() -> rows(again) == 3);
        // The saved item now leads the list with "Сохранено" in place of its size. The server's
        // copy of it is not listed again, so the count stays at three.
        assertEquals("Теремок", text(row(again, 0), R.id.lbName));
        assertEquals("Сохранено", text(row(again, 0), R.id.lbSize));
        assertEquals("Колобок", text(row(again, 1), R.id.lbName));
        assertEquals("Репка", text(row(again, 2), R.id.lbName));
    }

    @Test
    public void emptyServerAnswerShowsItsToast() throws Exception {
        MainActivity main = startMain();
        // a list cached earlier for the set is shown first; the empty answer then empties it
        HashMap<String, String> cached = new HashMap<>();
        // The cached row has every key the list reads, each one empty.
        for (String key : new String[]{"id", "name", "author", "duration", "rating", "mp3_size", "iap_id"}) cached.put(key, "");
        // Saved under pathRoot as set-99.nfo, the cache file for set 99.
        SerializeObject.WriteSettings(main, SerializeObject.objectToString(new ArrayList<>(Arrays.asList(cached))), MyApp.pathRoot, "set-99.nfo");
        // The static set id is set before the activity is built, alongside the groupId extra.
        ItemListActivity.setId = "99";
        ItemListActivity items = Robolectric.buildActivity(ItemListActivity.class, new Intent(main, ItemListActivity.class).putExtra("groupId", "99")).setup().get();
        // The wait is on the toast rather than on the rows, because the toast is what signals that
        // the empty answer was handled.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка загрузки с сервера. Попробуйте снова через некоторое время", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(items));
    }
}
