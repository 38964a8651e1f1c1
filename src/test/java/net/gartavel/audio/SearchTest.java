/*
 * Drives search end to end: the drawer opens SearchActivity, a submitted query produces a
 * SearchResultActivity, and the tests read the per-type tab counts, switch tabs with scTypeChanged
 * and click rows to see which screen each row starts. Each query's results come from the test
 * server's answer, and the request itself is checked in the posts the server recorded. Rows pass
 * their item in different ways: player rows put a map in the "array" extra, while slide, mult,
 * film and text rows set static fields (MyApp.slideItem, TextActivity.item, MyApp.currentTypeId)
 * before starting, so the tests read those right after the click.
 */
package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import net.gartavel.audio.items.AudioActivity;
import net.gartavel.audio.items.SlideActivity;
import net.gartavel.audio.items.TextActivity;
import net.gartavel.audio.items.YouTubeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class SearchTest extends AppTestBase {

    /**
     * Types the query, clicks, waits until a start is pending, then builds that activity; without
     * the wait the search request may still be running when startNext looks for the intent.
     */
    private SearchResultActivity search(SearchActivity screen, String query) {
        ((EditText) screen.findViewById(R.id.tfSearch)).setText(query);
        screen.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return startNext(screen, SearchResultActivity.class);
    }

    /** Clicks row n of the shown tab and returns the screen it asked for. */
    private static Intent clickRow(SearchResultActivity results, int n) {
        ListView list = results.findViewById(R.id.listView);
        // getView with a null convertView inflates a fresh row, so its click listener runs without
        // any layout pass; getNextStartedActivity then removes the intent it queued, so the next
        // call sees only its own.
        list.getAdapter().getView(n, null, list).performClick();
        return shadowOf(results).getNextStartedActivity();
    }

    private static String tab(SearchResultActivity results, int frame, int count) {
        View tab = results.findViewById(frame);
        // A visible tab gives its count label's text and a hidden one gives "-", so the six tabs
        // fold into one string such as "4 1 2 - - -": four tales, one music, two diafilm, and
        // text, mult and film hidden.
        return tab.getVisibility() == View.VISIBLE ? ((TextView) results.findViewById(count)).getText().toString() : "-";
    }

    @Test
    public void searchFromDrawerShowsFoundTypesAndOpensRows() throws Exception {
        MainActivity main = startMain();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_search));
        SearchActivity screen = startNext(main, SearchActivity.class);

        SearchResultActivity results = search(screen, "Народная");
        // The query must reach the server unchanged, as the "text" parameter of the first
        // php/sql_items_search post.
        assertEquals("Народная", server.posts().stream().filter(p -> p.path.equals("php/sql_items_search"))
                .findFirst().get().params.get("text"));
        assertEquals("4 1 2 - - -", tab(results, R.id.llTales, R.id.tvTales) + " " + tab(results, R.id.llMusic, R.id.tvMusic)
                + " " + tab(results, R.id.llDiafilm, R.id.tvDiafilm) + " " + tab(results, R.id.llText, R.id.tvText)
                + " " + tab(results, R.id.llMult, R.id.tvMult) + " " + tab(results, R.id.llFilm, R.id.tvFilm));

        ListView list = results.findViewById(R.id.listView);
        // The list starts on the first tab, so its adapter holds the same 4 rows the tales tab
        // counts.
        assertEquals(4, list.getAdapter().getCount());
        Intent open = clickRow(results, 0);
        assertEquals(AudioActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", ((HashMap<?, ?>) open.getSerializableExtra("array")).get("id"));
        // The default passed is true, so reading false proves the row set "saved" to false.
        assertFalse(open.getBooleanExtra("saved", true));
        // Row 2 of the tales tab leads to SubscribeActivity rather than a player.
        assertEquals(SubscribeActivity.class.getName(), clickRow(results, 2).getComponent().getClassName());

        // The tab's frame view is passed exactly as a tap on it would pass it; the list then holds
        // the two diafilm rows.
        results.scTypeChanged(results.findViewById(R.id.llDiafilm));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(SlideActivity.class.getName(), clickRow(results, 0).getComponent().getClassName());
        // SlideActivity's item is not in the intent checked here; the click leaves it in the
        // static MyApp.slideItem.
        assertEquals("650", MyApp.slideItem.get("id"));
        assertEquals(SubscribeActivity.class.getName(), clickRow(results, 1).getComponent().getClassName());

        ((EditText) screen.findViewById(R.id.tfSearch)).setText("   ");
        screen.findViewById(R.id.btnSearch).performClick();
        // The sleep gives any background request time to reach the server and idle runs queued
        // main-looper work, so a count of 1 shows only the first search was posted.
        Thread.sleep(300);
        idle();
        assertEquals(1, countPosts("php/sql_items_search"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void eachTypeOpensItsOwnScreen() throws Exception {
        MainActivity main = startMain();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_search));
        // The query "а" must match rows in every tab tested below.
        SearchResultActivity results = search(startNext(main, SearchActivity.class), "а");

        results.scTypeChanged(results.findViewById(R.id.llMusic));
        Intent open = clickRow(results, 0);
        assertEquals(AudioActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("121", ((HashMap<?, ?>) open.getSerializableExtra("array")).get("id"));
        // A music row sets the type id to 4; the film row below sets it to 3.
        assertEquals(4, MyApp.currentTypeId);

        results.scTypeChanged(results.findViewById(R.id.llText));
        assertEquals(TextActivity.class.getName(), clickRow(results, 0).getComponent().getClassName());
        // Text rows hand their item over through the static TextActivity.item.
        assertEquals("901", TextActivity.item.get("id"));

        results.scTypeChanged(results.findViewById(R.id.llMult));
        // Mult rows open YouTubeActivity and share MyApp.slideItem with slides.
        assertEquals(YouTubeActivity.class.getName(), clickRow(results, 0).getComponent().getClassName());
        assertEquals("201", MyApp.slideItem.get("id"));

        results.scTypeChanged(results.findViewById(R.id.llFilm));
        // In the film tab row 0 leads to SubscribeActivity and row 1 to the player.
        assertEquals(SubscribeActivity.class.getName(), clickRow(results, 0).getComponent().getClassName());
        assertEquals(YouTubeActivity.class.getName(), clickRow(results, 1).getComponent().getClassName());
        assertEquals("311", MyApp.slideItem.get("id"));
        assertEquals(3, MyApp.currentTypeId);
    }

    @Test
    public void textWhoseDownloadBreaksOffShowsNothingAndIsFetchedWholeNextTime() throws Exception {
        MainActivity main = startMain();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_search));
        SearchResultActivity results = search(startNext(main, SearchActivity.class), "капель");
        results.scTypeChanged(results.findViewById(R.id.llText));
        // The server stops the text body after 20 bytes; the screen must then show an empty text
        // and keep no partial 901.txt.
        server.cut = 20;
        // setup() runs the activity built from the clicked row's intent through create, start and
        // resume.
        TextView tv = Robolectric.buildActivity(TextActivity.class, clickRow(results, 0)).setup().get().findViewById(R.id.tvText);
        // Waits until the loading placeholder has been replaced, whatever replaced it.
        waitFor(() -> !tv.getText().toString().equals("Загрузка текста..."));
        assertEquals("", tv.getText().toString());
        assertFalse(new File(MyApp.pathFiles, "901.txt").exists());

        // With the full body sent again, the whole text appears, which it could not if the broken
        // file had been kept and reused.
        server.cut = 0;
        TextView again = Robolectric.buildActivity(TextActivity.class, clickRow(results, 0)).setup().get().findViewById(R.id.tvText);
        waitFor(() -> again.getText().toString().endsWith("пришёл апрель.\n"));
    }
}
