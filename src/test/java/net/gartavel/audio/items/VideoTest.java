/*
 * Opens the first film and the first cartoon from their sets and checks the YouTube screen: its
 * title, the embed URL given to the WebView, and the favourites button, whose label switches
 * between add and remove as it creates or deletes a file named after the item id. Films and
 * cartoons keep their favourites in separate folders, and the favourites screen counts and lists
 * the saved film.
 */
package net.gartavel.audio.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.gartavel.audio.AppTestBase;
import net.gartavel.audio.FavoritesActivity;
import net.gartavel.audio.ItemListActivity;
import net.gartavel.audio.MainActivity;
import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class VideoTest extends AppTestBase {

    @Test
    public void filmLoadsItsVideoAndIsListedInFavourites() throws Exception {
        MainActivity main = startMain();
        ItemListActivity list = openSet(main, R.id.nav_film, 0);
        YouTubeActivity screen = tapItem(list, 0, YouTubeActivity.class).get();
        assertEquals("Королевство кривых окон", screen.getSupportActionBar().getTitle());
        // Nothing is rendered, so the WebView is checked only through the shadow's record of the
        // last URL it was asked to load.
        assertEquals("https://www.youtube.com/embed/u301", shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        Button fav = screen.findViewById(R.id.btnFavorites);
        assertEquals(screen.getString(R.string.favorites_addTo), fav.getText().toString());
        fav.performClick();
        assertTrue(new File(MyApp.pathFavFilm, "301.nfo").exists());
        assertEquals(screen.getString(R.string.favorites_removeFrom), fav.getText().toString());

        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_favorites));
        FavoritesActivity favourites = startNext(main, FavoritesActivity.class);
        // tvFilm shows how many film favourites exist, here the one just added.
        assertEquals("1", ((TextView) favourites.findViewById(R.id.tvFilm)).getText().toString());
        favourites.findViewById(R.id.llFilm).performClick();
        ListView rows = favourites.findViewById(R.id.listView);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Королевство кривых окон",
                ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.lbName)).getText().toString());
    }

    @Test
    public void cartoonFavouriteGoesToItsOwnFolderAndIsRemoved() throws Exception {
        ItemListActivity list = openSet(startMain(), R.id.nav_mult, 0);
        YouTubeActivity screen = tapItem(list, 0, YouTubeActivity.class).get();
        assertEquals("https://www.youtube.com/embed/u201", shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        screen.findViewById(R.id.btnFavorites).performClick();
        File fav = new File(MyApp.pathFavMult, "201.nfo");
        assertTrue(fav.exists());
        // The cartoon's favourite must not also land in the film folder.
        assertFalse(new File(MyApp.pathFavFilm, "201.nfo").exists());

        // A fresh screen for the same item opens already labelled remove, because the favourite
        // file exists.
        Button again = tapItem(list, 0, YouTubeActivity.class).get().findViewById(R.id.btnFavorites);
        assertEquals(screen.getString(R.string.favorites_removeFrom), again.getText().toString());
        again.performClick();
        assertFalse(fav.exists());
        assertEquals(screen.getString(R.string.favorites_addTo), again.getText().toString());
    }
}
