/*
 * Drives the text screen end to end through the shared test base: a text opened from its set list,
 * its downloaded body, resizing, hiding the options bar, toggling the favourite file and getting
 * the scroll position back after reopening. A second case writes a favourite for an item with id
 * 999 straight to disk, then checks that opening it shows an empty text and writes no text file,
 * and that the favourites list is empty once it is removed. A third case clears the static item
 * and relies on the saved instance state alone to rebuild the screen. Each case checks its results
 * as files under MyApp's folders and as view state.
 */
package net.gartavel.audio.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import net.gartavel.audio.AppTestBase;
import net.gartavel.audio.FavoritesActivity;
import net.gartavel.audio.ItemListActivity;
import net.gartavel.audio.MainActivity;
import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;
import net.gartavel.audio.util.SerializeObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class TextTest extends AppTestBase {

    @Test
    public void textDownloadsShowsResizesTogglesFavouritesAndResumes() throws Exception {
        ItemListActivity list = openSet(startMain(), R.id.nav_text, 1);
        ActivityController<TextActivity> c = tapItem(list, 0, TextActivity.class);
        TextActivity text = c.get();
        TextView tv = text.findViewById(R.id.tvText);
        waitFor(() -> tv.getText().toString().startsWith("Летом Петя"));
        assertTrue(tv.getText().toString().endsWith("Так Петя научился плавать.\n"));
        // The downloaded body is kept as a file named after the item id, which the second open
        // below relies on.
        assertTrue(new File(MyApp.pathFiles, "911.txt").exists());

        ViewGroup options = text.findViewById(R.id.llOptions);
        float size = tv.getTextSize();
        options.getChildAt(1).performClick();
        // The second child of the options bar shrinks the text by 3 pixels per tap.
        assertEquals(size - 3, tv.getTextSize(), 0.01);
        for (int i = 0; i < 10; i++) options.getChildAt(1).performClick();
        // The assertion expects the size to stop at 8 instead of falling another 3 per tap, so 8
        // is a floor; in the same way, 30 taps on the third child must stop at a ceiling of 80.
        assertEquals(8, tv.getTextSize(), 0.01);
        for (int i = 0; i < 30; i++) options.getChildAt(2).performClick();
        assertEquals(80, tv.getTextSize(), 0.01);

        Menu menu = ((Toolbar) text.findViewById(R.id.action_bar)).getMenu();
        // Menu item 4 toggles the options bar, and its title switches between the two labels
        // checked below to name the next action.
        menu.performIdentifierAction(4, 0);
        assertEquals(View.GONE, options.getVisibility());
        assertEquals("Опции", menu.findItem(4).getTitle());
        menu.performIdentifierAction(4, 0);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals("Скрыть", menu.findItem(4).getTitle());

        File fav = new File(MyApp.pathFavText, "911.nfo");
        // The button toggles a file named after the item id under pathFavText: the first click
        // creates it and shows the added toast, and the second click deletes it.
        text.findViewById(R.id.btnFavorites).performClick();
        assertTrue(fav.exists());
        assertEquals(text.getString(R.string.favorites_added), ShadowToast.getTextOfLatestToast());
        text.findViewById(R.id.btnFavorites).performClick();
        assertFalse(fav.exists());

        ScrollView scroll = text.findViewById(R.id.scrollView);
        scroll.scrollTo(0, 60);
        shadowOf(text).clickMenuItem(android.R.id.home);
        assertTrue(text.isFinishing());
        // The last-position file is checked only after the controller has been run through pause,
        // stop and destroy, so the test does not pin which of these steps writes it.
        c.pause().stop().destroy();
        assertTrue(new File(MyApp.pathLastPos, "911.nfo").exists());

        TextActivity again = tapItem(list, 0, TextActivity.class).get();
        // This is asserted without waitFor, so the body must already be present when the reopened
        // screen is set up.
        assertTrue(((TextView) again.findViewById(R.id.tvText)).getText().toString().startsWith("Летом Петя"));
        // The scroll position of 60 is checked only after idling, so restoring it may happen in
        // queued main-looper work.
        idle();
        assertEquals(60, ((ScrollView) again.findViewById(R.id.scrollView)).getScrollY());
    }

    @Test
    public void textTheServerNoLongerHasShowsNothingAndLeavesNoFile() throws Exception {
        MainActivity main = startMain();
        HashMap<String, String> gone = new HashMap<>();
        // The favourite record is a map of string fields, with empty rating and iap_id, serialised
        // with the same helper the app uses.
        for (String[] kv : new String[][]{{"id", "999"}, {"set_id", "11"}, {"name", "Старый стих"}, {"author", "Мария Ясная"},
                {"duration", "01:00"}, {"rating", ""}, {"iap_id", ""}, {"page_id", "9"}}) gone.put(kv[0], kv[1]);
        // Writing the record straight into the favourites folder lists the item without ever
        // opening it.
        SerializeObject.WriteSettings(main, SerializeObject.objectToString(gone), MyApp.pathFavText, "999.nfo");
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_favorites));
        // Choosing the menu item only queues an intent, so the test builds the favourites activity
        // from the next started intent.
        ActivityController<FavoritesActivity> c = Robolectric.buildActivity(FavoritesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        FavoritesActivity favourites = c.get();
        favourites.findViewById(R.id.llText).performClick();
        ListView rows = favourites.findViewById(R.id.listView);
        // Pausing the favourites controller mirrors it going to the background under the text
        // screen, so that c.resume() below brings it back.
        rows.getAdapter().getView(0, null, rows).performClick();
        c.pause();
        TextActivity text = startNext(favourites, TextActivity.class);
        TextView tv = text.findViewById(R.id.tvText);
        // Waiting ends once the loading placeholder is replaced, and the result for this item must
        // be empty text with no file cached.
        waitFor(() -> !tv.getText().toString().equals("Загрузка текста..."));
        assertEquals("", tv.getText().toString());
        assertFalse(new File(MyApp.pathFiles, "999.txt").exists());

        // removed from its screen, it is gone from the favourites on return
        text.findViewById(R.id.btnFavorites).performClick();
        text.finish();
        c.resume();
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void textComesBackAfterTheProcessWasKilled() throws Exception {
        ItemListActivity list = openSet(startMain(), R.id.nav_text, 1);
        ActivityController<TextActivity> c = tapItem(list, 0, TextActivity.class);
        TextView tv = c.get().findViewById(R.id.tvText);
        waitFor(() -> tv.getText().toString().startsWith("Летом Петя"));
        Bundle saved = new Bundle();
        // saveInstanceState is called between pause and stop to fill the bundle, as the platform
        // does before stopping.
        c.pause().saveInstanceState(saved).stop();
        // the process dies in the background (static fields gone); the system recreates the screen
        TextActivity.item = null;
        // With item null, the title and the text can come only from the original intent and the
        // saved bundle.
        TextActivity again = Robolectric.buildActivity(TextActivity.class, c.getIntent()).setup(saved).get();
        assertEquals("Как Петя учился плавать", again.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) again.findViewById(R.id.tvText)).getText().toString().startsWith("Летом Петя"));
    }
}
