/*
 * Shows the user's saved favorites in six category tabs and opens a chosen item. readFiles loads
 * each category from its own directory of serialized HashMaps into a per-category list and writes
 * the count into that tab's label. scTypeChanged points listCurrent at one of those lists,
 * highlights its tab and calls fillTable, which rebinds the ListView and publishes the list as
 * MyApp.tmpPlaylist. MyArrayAdapter builds every row from listCurrent and currentTypeId, so both
 * must be set before the list is bound. Clicking a row opens a viewer chosen by type, or the
 * subscription screen when MyApp.isAvailable returns zero.
 */
package net.gartavel.audio;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.gartavel.audio.items.AudioActivity;
import net.gartavel.audio.items.SlideActivity;
import net.gartavel.audio.items.TextActivity;
import net.gartavel.audio.items.YouTubeActivity;
import net.gartavel.audio.util.SerializeObject;
import net.gartavel.audio.util.Typefaces;

public class FavoritesActivity extends AppCompatActivity {

    private static Resources resources;
    /**
     * Points at whichever category list is selected rather than holding a copy; the adapter reads
     * rows from it by position, so it must match the adapter's item count.
     */
    private ArrayList<HashMap<String, String>> listCurrent = null;
    private ArrayList<HashMap<String, String>> listTales = null;
    private ArrayList<HashMap<String, String>> listMusic = null;
    private ArrayList<HashMap<String, String>> listDiafilm = null;
    private ArrayList<HashMap<String, String>> listText = null;
    private ArrayList<HashMap<String, String>> listMult = null;
    private ArrayList<HashMap<String, String>> listFilm = null;
    /**
     * Value of MyApp.currentTypeId when this screen was created; onResume writes it back because
     * row clicks overwrite that global.
     */
    private int initialTypeId;
    /**
     * Tag value of the selected tab (7, 4, 8, 9, 2 or 3); it picks the row icon, the image URL
     * form and the screen a click opens.
     */
    private int currentTypeId;
    private LinearLayout llTales, llMusic, llDiafilm, llText, llMult, llFilm;
    private TextView lbTales, lbMusic, lbDiafilm, lbText, lbMult, lbFilm;

    /**
     * Resets all six tabs to the unselected look (light background, black regular text), so
     * scTypeChanged only has to highlight the one it picks.
     */
    public void deselectAll() {
        llTales.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainLight));
        llMusic.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainLight));
        llDiafilm.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainLight));
        llText.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainLight));
        llMult.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainLight));
        llFilm.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainLight));

        lbTales.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.black));
        lbMusic.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.black));
        lbDiafilm.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.black));
        lbText.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.black));
        lbMult.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.black));
        lbFilm.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.black));

        lbTales.setTypeface(MyApp.faceReg);
        lbMusic.setTypeface(MyApp.faceReg);
        lbDiafilm.setTypeface(MyApp.faceReg);
        lbText.setTypeface(MyApp.faceReg);
        lbMult.setTypeface(MyApp.faceReg);
        lbFilm.setTypeface(MyApp.faceReg);
    }

    /**
     * The adapter gets an array of nulls of the right length: only its count matters, because
     * getView reads the real data from listCurrent. A null or empty list gives zero rows.
     */
    public void fillTable() {
        int size = 0;
        if (listCurrent != null && listCurrent.size() > 0) {
            size = listCurrent.size();
        }
        Log.w("size", Integer.toString(size));

        // список для таблицы
        ListView listView = (ListView) findViewById(R.id.listView);

        MyArrayAdapter adapter = new MyArrayAdapter(this, new String[size]);

        listView.setAdapter(adapter);

        // Publishes the same list object through MyApp.tmpPlaylist every time the table is
        // rebuilt.
        MyApp.tmpPlaylist = listCurrent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_view);

        getSupportActionBar().setTitle("Любимое");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resources = getResources();

        llTales = (LinearLayout) findViewById(R.id.llTales);
        llMusic = (LinearLayout) findViewById(R.id.llMusic);
        llDiafilm = (LinearLayout) findViewById(R.id.llDiafilm);
        llText = (LinearLayout) findViewById(R.id.llText);
        llMult = (LinearLayout) findViewById(R.id.llMult);
        llFilm = (LinearLayout) findViewById(R.id.llFilm);

        lbTales = (TextView) findViewById(R.id.tvTales);
        lbMusic = (TextView) findViewById(R.id.tvMusic);
        lbDiafilm = (TextView) findViewById(R.id.tvDiafilm);
        lbText = (TextView) findViewById(R.id.tvText);
        lbMult = (TextView) findViewById(R.id.tvMult);
        lbFilm = (TextView) findViewById(R.id.tvFilm);

        Typefaces.overrideFonts(this, findViewById(android.R.id.content));

        // The tales label is made bold after the font override, marking it as the tab shown first.
        lbTales.setTypeface(MyApp.faceBold);

        // Lists must be loaded before listCurrent is set to listTales; otherwise listTales is
        // still null and the table comes up empty.
        readFiles();
        listCurrent = listTales;
        currentTypeId = 7;
        initialTypeId = MyApp.currentTypeId;

        // The Mult and Film tabs are hidden, although readFiles still loads and counts their
        // lists.
        llMult.setVisibility(View.GONE);
        llFilm.setVisibility(View.GONE);

        fillTable();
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
    protected void onResume() {
        super.onResume();

        // пересчитываем списки
        if (MyApp.refreshItems) {
            readFiles();

            // Re-selects the current tab by finding the view tagged with currentTypeId. This is
            // needed because readFiles replaces every list object, and listCurrent would otherwise
            // keep pointing at the old one.
            scTypeChanged(findViewById(android.R.id.content).findViewWithTag(String.valueOf(currentTypeId)));

            // Clearing the flag makes later resumes skip the reload until something sets it again.
            MyApp.refreshItems = false;
        }

        // восстанавливаем первоначальный тип
        MyApp.currentTypeId = initialTypeId;
    }

    public void readFiles() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        String countStr;
        String path = "";
        // fav
        String[] types = {"7", "4", "8", "9", "2", "3"};
        for (int i = 0; i < types.length; i++) {

            switch (types[i]) {
                case "7":
                    path = MyApp.pathFavoritesTales;
                    break;
                case "4":
                    path = MyApp.pathFavoritesMusic;
                    break;
                case "8":
                    path = MyApp.pathFavoritesSlide;
                    break;
                case "9":
                    path = MyApp.pathFavText;
                    break;
                case "2":
                    path = MyApp.pathFavMult;
                    break;
                case "3":
                    path = MyApp.pathFavFilm;
                    break;
            }

            // A new list for each category, so every field gets its own object and the previously
            // assigned lists are not modified.
            list = new ArrayList<>();
            File f = new File(path);

            // listFiles returns null when the path is not a readable directory; that category then
            // ends up with an empty list and a count of "0".
            File[] files = f.listFiles();
            if (files != null) {
                for (int in = 0; in < files.length; in++) {
                    Log.w("Files", "FileName:" + files[in].getName());
                    String ser = SerializeObject.ReadSettings(FavoritesActivity.this, path, files[in].getName());
                    Log.w("Files", "ser:" + ser);
                    Object obj = null;
                    // Files that read back as null or empty, or that deserialize to something
                    // other than a HashMap, are skipped without error.
                    if (ser != null && !ser.equalsIgnoreCase("")) {
                        obj = SerializeObject.stringToObject(ser);
                        if (obj instanceof HashMap<?, ?>) {
                            list.add((HashMap<String, String>) obj);
                            Log.w("Files", "add tales");
                        }
                    }
                }
            }

            // For example, three readable map files give countStr "3" in that tab's label.
            if (list.size() > 0) {
                countStr = Integer.toString(list.size());
            } else {
                countStr = "0";
            }

            switch (types[i]) {
                case "7":
                    lbTales.setText(countStr);
                    listTales = list;
                    break;
                case "4":
                    lbMusic.setText(countStr);
                    listMusic = list;
                    break;
                case "8":
                    lbDiafilm.setText(countStr);
                    listDiafilm = list;
                    break;
                case "9":
                    lbText.setText(countStr);
                    listText = list;
                    break;
                case "2":
                    lbMult.setText(countStr);
                    listMult = list;
                    break;
                case "3":
                    lbFilm.setText(countStr);
                    listFilm = list;
                    break;
            }
        }
    }

    /**
     * Takes a tab view whose tag holds the type id as text; for example, tag "8" selects
     * listDiafilm. An unmatched tag still clears every highlight, keeps the old listCurrent and
     * rebuilds the table.
     */
    public void scTypeChanged(View view) {
        currentTypeId = Integer.valueOf(view.getTag().toString());

        deselectAll();

        switch (currentTypeId) {
            case 7:
                listCurrent = listTales;
                llTales.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainDark));
                lbTales.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.white));
                lbTales.setTypeface(MyApp.faceBold);
                break;
            case 4:
                listCurrent = listMusic;
                llMusic.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainDark));
                lbMusic.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.white));
                lbMusic.setTypeface(MyApp.faceBold);
                break;
            case 8:
                listCurrent = listDiafilm;
                llDiafilm.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainDark));
                lbDiafilm.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.white));
                lbDiafilm.setTypeface(MyApp.faceBold);
                break;
            case 9:
                listCurrent = listText;
                llText.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainDark));
                lbText.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.white));
                lbText.setTypeface(MyApp.faceBold);
                break;
            case 2:
                listCurrent = listMult;
                llMult.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainDark));
                lbMult.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.white));
                lbMult.setTypeface(MyApp.faceBold);
                break;
            case 3:
                listCurrent = listFilm;
                llFilm.setBackgroundColor(ContextCompat.getColor(FavoritesActivity.this, R.color.mainDark));
                lbFilm.setTextColor(ContextCompat.getColor(FavoritesActivity.this, android.R.color.white));
                lbFilm.setTypeface(MyApp.faceBold);
                break;
        }

        fillTable();
    }

    /**
     * Row data comes from listCurrent, not from the values array, and the resource id -1 is never
     * used because getView inflates its own layout.
     */
    public class MyArrayAdapter extends ArrayAdapter<String> {
        private final Context context;

        public MyArrayAdapter(Context context, String[] values) {
            super(context, -1, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.items_table_row, parent, false);

            final RelativeLayout frame = (RelativeLayout) rowView.findViewById(R.id.rlFrame);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.ivImage);
            TextView lbName = (TextView) rowView.findViewById(R.id.lbName);
            TextView lbDesc = (TextView) rowView.findViewById(R.id.lbDesc);
            TextView lbDuration = (TextView) rowView.findViewById(R.id.lbDuration);
            ImageView ivRating = (ImageView) rowView.findViewById(R.id.ivRating);
            TextView lbRating = (TextView) rowView.findViewById(R.id.lbRating);
            TextView lbSize = (TextView) rowView.findViewById(R.id.lbSize);
            TextView lbAdLeft = (TextView) rowView.findViewById(R.id.lbAdLeft);

            lbName.setTypeface(MyApp.faceReg);
            lbDesc.setTypeface(MyApp.faceReg);
            lbDuration.setTypeface(MyApp.faceReg);
            lbRating.setTypeface(MyApp.faceReg);
            lbSize.setTypeface(MyApp.faceReg);

            // position indexes listCurrent directly, so the list must not change between fillTable
            // and row binding.
            final HashMap<String, String> item = listCurrent.get(position);
            final String itemId = listCurrent.get(position).get("id");

            lbSize.setText("                  ");

            lbName.setText(item.get("name"));

            lbName.setTextSize(20);

            lbDesc.setText(item.get("author"));
            lbDuration.setText(item.get("duration"));

            String rating = item.get("rating");
            lbRating.setText(rating);

            lbSize.setText("                         ");

            // The rating and its icon are hidden when the text is empty, "0.0", or parses to a
            // value not above zero; "4.5" shows them and "-1" hides them.
            if (lbRating.getText().equals("") || lbRating.getText().equals("0.0") || !(Float.parseFloat(lbRating.getText().toString()) > 0)) {
                lbRating.setVisibility(View.INVISIBLE);
                ivRating.setVisibility(View.INVISIBLE);
            } else {
                lbRating.setVisibility(View.VISIBLE);
                ivRating.setVisibility(View.VISIBLE);
            }

            if (currentTypeId == 7) {
                imageView.setImageResource(R.drawable.audio);
            } else if (currentTypeId == 4) {
                imageView.setImageResource(R.drawable.music);
            } else if (currentTypeId == 8) {
                imageView.setImageResource(R.drawable.diafilm);
            } else if (currentTypeId == 2) {
                imageView.setImageResource(R.drawable.mult);
            } else if (currentTypeId == 3) {
                imageView.setImageResource(R.drawable.film);
            } else if (currentTypeId == 9) {
                imageView.setImageResource(R.drawable.texts);
            }

            // Tab 9 loads an image named "s" plus set_id, and the other tabs load one named after
            // the item id. OutOfMemoryError is caught so that a failed load leaves the type icon
            // set above.
            if (MyApp.setLoadImages) {
                try {
                    if (currentTypeId == 9) {
                        MyApp.imageLoader.displayImage("http://" + MyApp.dataUrl + "/files/img/s" + item.get("set_id") + ".jpg", imageView, MyApp.imageOptions);
                    } else {
                        MyApp.imageLoader.displayImage("http://" + MyApp.dataUrl + "/files/img/" + itemId + ".jpg", imageView, MyApp.imageOptions);
                    }
                } catch (OutOfMemoryError e) {

                    e.printStackTrace();
                }
            }

            // Remaining availability, compared below against millisecond thresholds; zero dims the
            // row and sends clicks to SubscribeActivity.
            long left = MyApp.isAvailable(currentTypeId, itemId, item.get("iap_id"), position);
            if (left == 0) {
                if (MyApp.apiVersion >= 16)
                    frame.setAlpha((float) 0.5);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(FavoritesActivity.this, SubscribeActivity.class);
                        startActivity(in);
                    }
                });
            } else {
                // показываем сколько доступно
                if (left < 24 * 60 * 60 * 1000) {
                    // Under a day, the remaining time is shown truncated: 1,800,000 ms gives
                    // 1800000/1000/60 = "30м", and 5,400,000 ms gives 5400000/1000/60/60 = "1ч". A
                    // day or more shows nothing.
                    if (left < 60 * 60 * 1000) {
                        lbAdLeft.setText(String.valueOf(left / 1000 / 60) + "м");
                    } else {
                        lbAdLeft.setText(String.valueOf(left / 1000 / 60 / 60) + "ч");
                    }
                } else {
                    lbAdLeft.setText("");
                }
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the type globally before launching; onResume later restores
                        // initialTypeId.
                        MyApp.currentTypeId = currentTypeId;
                        // Tabs 7 and 4 pass the item, its position and its id to AudioActivity as
                        // extras. Tabs 8, 2 and 3 hand the item over through MyApp.slideItem, and
                        // tab 9 through the static TextActivity.item.
                        if (currentTypeId == 7 || currentTypeId == 4) {
                            Intent in = new Intent(FavoritesActivity.this, AudioActivity.class);
                            Bundle b = new Bundle();
                            b.putBoolean("saved", true);
                            b.putSerializable("array", item);
                            b.putInt("currentPlayIx", position);
                            b.putString("mediaId", itemId);
                            in.putExtras(b);
                            startActivity(in);
                        } else if (currentTypeId == 8) {

                            MyApp.slideItem = item;
                            Intent in = new Intent(FavoritesActivity.this, SlideActivity.class);
                            startActivity(in);
                        } else if (currentTypeId == 9) {

                            TextActivity.item = item;
                            Intent in = new Intent(FavoritesActivity.this, TextActivity.class);
                            startActivity(in);
                        } else if (currentTypeId == 2 || currentTypeId == 3) {
                            MyApp.slideItem = item;
                            Intent in = new Intent(FavoritesActivity.this, YouTubeActivity.class);
                            startActivity(in);
                        }
                    }
                });
            }
            return rowView;
        }
    }
}
