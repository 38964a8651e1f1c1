/*
 * Plays one video item in a WebView through the embedded YouTube player and lets the user add it
 * to or remove it from favourites. The item is read from the static MyApp.slideItem, so that must
 * be set before this screen starts. The item's type picks the favourites folder for its .nfo file.
 * Whether that file exists is the only favourites state: it is read in onCreate and flipped by the
 * button.
 */
package net.gartavel.audio.items;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.HashMap;

import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;
import net.gartavel.audio.util.SerializeObject;
import net.gartavel.audio.util.Typefaces;

// Видео (мультфильм 2 / фильм 3) из MyApp.slideItem в плеере YouTube
public class YouTubeActivity extends AppCompatActivity {
    private HashMap<String, String> item;
    private WebView webView;
    private Button btnFavorites;
    private File favFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_view);
        // The map is read once here, so assigning a different map to MyApp.slideItem later does
        // not affect this screen.
        item = MyApp.slideItem;
        getSupportActionBar().setTitle(item.get("name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Typefaces.overrideFonts(this, findViewById(android.R.id.content));

        // page_id is the item's type id; cached lists may lack it
        String type = item.get("page_id");
        // An item from a cached list therefore takes the type of the category currently being
        // browsed.
        if (type == null || type.equals("")) type = String.valueOf(MyApp.currentTypeId);
        // Type "3" goes to the film folder; any other type, the fallback included, goes to the
        // cartoon folder. The file is named after the item's id.
        favFile = new File(type.equals("3") ? MyApp.pathFavFilm : MyApp.pathFavMult, item.get("id") + ".nfo");

        btnFavorites = (Button) findViewById(R.id.btnFavorites);
        // The label shows the opposite of the current state: "remove" when the file already
        // exists.
        btnFavorites.setText(favFile.exists() ? R.string.favorites_removeFrom : R.string.favorites_addTo);

        webView = (WebView) findViewById(R.id.webView);
        // The embed page needs JavaScript, so it is switched on before loading.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // The video is addressed by the item's uid, not its id.
        webView.loadUrl("https://www.youtube.com/embed/" + item.get("uid"));
    }

    public void btnFavorites(View v) {
        if (!favFile.exists()) {
            String text = SerializeObject.objectToString(item);
            // If serialization gives nothing, no file is written and the button keeps its label.
            if (text != null && !text.equalsIgnoreCase("")) {
                // The file is written into the folder chosen in onCreate; its presence is what
                // marks the item as a favourite from now on.
                SerializeObject.WriteSettings(this, text, favFile.getParentFile().getPath(), favFile.getName());
                Toasty.normal(this, MyApp.resources.getString(R.string.favorites_added), Toast.LENGTH_SHORT).show();
                btnFavorites.setText(R.string.favorites_removeFrom);
            }
        } else {
            // Removing just deletes the file, after the toast and the label have been updated.
            Toasty.normal(this, MyApp.resources.getString(R.string.favorites_removed), Toast.LENGTH_SHORT).show();
            btnFavorites.setText(R.string.favorites_addTo);
            favFile.delete();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Destroying the WebView when the screen goes stops the video and releases the view's
        // resources.
        webView.destroy();
        super.onDestroy();
    }
}
