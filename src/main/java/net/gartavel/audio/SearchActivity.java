/*
 * Sends the trimmed search text to the server and, when DataProvider calls back with the answer,
 * sorts the returned items by page_id into six static lists of SearchResultActivity, then starts
 * that screen. The lists are replaced on every handled answer, so the result screen sees only the
 * latest search. Only answers tagged with this request's path are handled, and failures reach
 * onException, which only logs them.
 */
package net.gartavel.audio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import net.gartavel.audio.util.Typefaces;
import net.gartavel.audio.util.loader.DataProvider;

import org.json.JSONArray;
import org.json.JSONObject;

// Поиск: ответ раскладывается по типам в списки SearchResultActivity
public class SearchActivity extends AppCompatActivity implements DataProvider.DataCustomer {
    // the keys of ItemListActivity's item maps; page_id is the item's type id
    private static final String[] KEYS = {"id", "uid", "name", "author", "duration", "set_id", "rating",
            "mp3_size", "caf_size", "iap_id", "has_img", "page_id", "set_name"};
    private EditText tfSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_view);
        getSupportActionBar().setTitle("Поиск");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tfSearch = (EditText) findViewById(R.id.tfSearch);
        Typefaces.overrideFonts(this, findViewById(android.R.id.content));
    }

    public void btnSearch(View v) {
        String query = tfSearch.getText().toString().trim();
        // An empty or whitespace-only query sends nothing.
        if (query.equals("")) return;
        // The path also serves as the type tag that onResponse checks.
        new DataProvider(this, this).sendRequest("php/sql_items_search", new String[][] { {"text", query} });
    }

    @Override
    public void onResponse(Object data, String type) throws Exception {
        // Any other request type, or a null answer, leaves the previous result lists untouched and
        // starts nothing.
        if (!type.equals("php/sql_items_search") || data == null) return;
        JSONArray jsonList = (JSONArray) data;
        // Fresh lists are made before the loop, so results of an earlier search never mix in.
        SearchResultActivity.listTales = new ArrayList<>();
        SearchResultActivity.listMusic = new ArrayList<>();
        SearchResultActivity.listDiafilm = new ArrayList<>();
        SearchResultActivity.listText = new ArrayList<>();
        SearchResultActivity.listMult = new ArrayList<>();
        SearchResultActivity.listFilm = new ArrayList<>();
        for (int i = 0; i < jsonList.length(); i++) {
            JSONObject el = jsonList.optJSONObject(i);
            HashMap<String, String> map = new HashMap<>();
            // Every key is copied, and optString gives "" for a missing one, so each map holds the
            // full key set.
            for (String key : KEYS) map.put(key, el.optString(key));

            // Items whose page_id matches none of the six cases, an empty one included, are
            // dropped from the results.
            switch (map.get("page_id")) {
                case "7": SearchResultActivity.listTales.add(map); break;
                case "4": SearchResultActivity.listMusic.add(map); break;
                case "8": SearchResultActivity.listDiafilm.add(map); break;
                case "9": SearchResultActivity.listText.add(map); break;
                case "2": SearchResultActivity.listMult.add(map); break;
                case "3": SearchResultActivity.listFilm.add(map); break;
            }
        }
        // The result screen is started even when every list is empty.
        startActivity(new Intent(this, SearchResultActivity.class));
    }

    @Override
    public void onException(Exception e) {
        // String.valueOf turns a null message into the text "null".
        Log.e("exception", String.valueOf(e.getMessage()), e);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
