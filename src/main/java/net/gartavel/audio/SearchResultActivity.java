/*
 * Shows search results split into six category tabs, each backed by a public static list of string
 * maps that must be filled before this activity starts. onCreate shows the count on each non-empty
 * tab, hides the empty ones, selects tales (type 7) and builds the list. A tab tap calls
 * scTypeChanged, which restyles the tabs, swaps listCurrent and rebuilds the list. The adapter
 * reads each row from listCurrent by position and shows its name, author, duration, rating and
 * size. A row tap opens either the subscription screen or a viewer chosen by currentTypeId;
 * MyApp.currentTypeId is overwritten on that tap and restored in onResume.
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
import net.gartavel.audio.util.Typefaces;

public class SearchResultActivity extends AppCompatActivity {

    /**
     * Result lists per category, read in onCreate and by the adapter; each row map must hold keys
     * such as id, name, author, duration, rating, mp3_size and iap_id. A null or empty list hides
     * its tab.
     */
    public static ArrayList<HashMap<String, String>> listFilm, listMult, listMusic, listText;
    /**
     * listCurrent is the list the adapter reads rows from; fillTable also publishes it to
     * MyApp.tmpPlaylist when it is non-empty.
     */
    public static ArrayList<HashMap<String, String>> listDiafilm, listTales, listCurrent;

    /**
     * Kept static so the adapter can build the caf_size label for diafilm rows.
     */
    private static Resources resources;

    /**
     * currentTypeId is the selected category, using 7 tales, 8 diafilm, 3 film, 2 mult, 4 music
     * and 9 text, as in scTypeChanged; initialTypeId holds MyApp.currentTypeId as it was when this
     * screen was created.
     */
    private int currentTypeId, initialTypeId;

    /**
     * Each category has a tab container, highlighted when selected, and a label showing its result
     * count.
     */
    private LinearLayout llTales, llMusic, llDiafilm, llText, llMult, llFilm;
    private TextView lbTales, lbMusic, lbDiafilm, lbText, lbMult, lbFilm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_view);

        getSupportActionBar().setTitle("Результаты поиска");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resources = getResources();

        llTales = (LinearLayout)findViewById(R.id.llTales);
        llMusic = (LinearLayout)findViewById(R.id.llMusic);
        llDiafilm = (LinearLayout)findViewById(R.id.llDiafilm);
        llText = (LinearLayout)findViewById(R.id.llText);
        llMult = (LinearLayout)findViewById(R.id.llMult);
        llFilm = (LinearLayout)findViewById(R.id.llFilm);

        lbTales = (TextView)findViewById(R.id.tvTales);
        lbMusic = (TextView)findViewById(R.id.tvMusic);
        lbDiafilm = (TextView)findViewById(R.id.tvDiafilm);
        lbText = (TextView)findViewById(R.id.tvText);
        lbMult = (TextView)findViewById(R.id.tvMult);
        lbFilm = (TextView)findViewById(R.id.tvFilm);

        Typefaces.overrideFonts(this, findViewById(android.R.id.content));//fonts

        lbTales.setTypeface(MyApp.faceBold);
        // Tales starts selected and bold, matching currentTypeId = 7 set below; if tales has no
        // results the list starts empty rather than moving to another category.
        listCurrent = listTales;
        // Each category follows the same rule: show the result count, or hide the whole tab when
        // the list is null or empty.
        if (listTales != null && listTales.size() > 0)
            lbTales.setText(Integer.toString(listTales.size()));
        else
            llTales.setVisibility(View.GONE);

        if (listMusic != null && listMusic.size() > 0)
            lbMusic.setText(Integer.toString(listMusic.size()));
        else
            llMusic.setVisibility(View.GONE);

        if (listDiafilm != null && listDiafilm.size() > 0)
            lbDiafilm.setText(Integer.toString(listDiafilm.size()));
        else
            llDiafilm.setVisibility(View.GONE);

        if (listText != null && listText.size() > 0)
            lbText.setText(Integer.toString(listText.size()));
        else
            llText.setVisibility(View.GONE);

        if (listMult != null && listMult.size() > 0)
            lbMult.setText(Integer.toString(listMult.size()));
        else
            llMult.setVisibility(View.GONE);

        if (listFilm != null && listFilm.size() > 0)
            lbFilm.setText(Integer.toString(listFilm.size()));
        else
            llFilm.setVisibility(View.GONE);

        // Must agree with listCurrent above, because the adapter picks icons and tap targets from
        // currentTypeId.
        currentTypeId = 7;
        // Captured before any row tap can overwrite the shared value.
        initialTypeId = MyApp.currentTypeId;
        fillTable();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // A row tap sets MyApp.currentTypeId to this screen's category, so each return here puts
        // back the value from creation time.
        MyApp.currentTypeId = initialTypeId;
    }

    public void scTypeChanged(View arg) {
        // The tapped view's tag must be the decimal text of a type id, or Integer.valueOf throws.
        // An id outside the switch changes currentTypeId but leaves listCurrent as it was, with no
        // tab highlighted.
        currentTypeId = Integer.valueOf(arg.getTag().toString());
        // Clears every tab first, so only the one set in the switch below ends up highlighted.
        deselectAll();

        switch (currentTypeId) {
            case 7://tales
                listCurrent = listTales;
                llTales.setBackgroundColor(ContextCompat.getColor(this, R.color.mainDark));
                lbTales.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                lbTales.setTypeface(MyApp.faceBold);
                break;
            case 8://diafilm
                listCurrent = listDiafilm;
                llDiafilm.setBackgroundColor(ContextCompat.getColor(this, R.color.mainDark));
                lbDiafilm.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                lbDiafilm.setTypeface(MyApp.faceBold);
                break;
            case 3://film
                listCurrent = listFilm;
                llFilm.setBackgroundColor(ContextCompat.getColor(this, R.color.mainDark));
                lbFilm.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                lbFilm.setTypeface(MyApp.faceBold);
                break;
            case 2://mult
                listCurrent = listMult;
                llMult.setBackgroundColor(ContextCompat.getColor(this, R.color.mainDark));
                lbMult.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                lbMult.setTypeface(MyApp.faceBold);
                break;
            case 4://music
                listCurrent = listMusic;
                llMusic.setBackgroundColor(ContextCompat.getColor(this, R.color.mainDark));
                lbMusic.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                lbMusic.setTypeface(MyApp.faceBold);
                break;
            case 9://text
                listCurrent = listText;
                llText.setBackgroundColor(ContextCompat.getColor(this, R.color.mainDark));
                lbText.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                lbText.setTypeface(MyApp.faceBold);
                break;
        }
        // Rebuilds the list from the newly chosen listCurrent.
        fillTable();
    }

    /**
     * Returns all six tabs to the unselected style: light background, black text, regular
     * typeface.
     */
    public void deselectAll(){
        llTales.setBackgroundColor(ContextCompat.getColor(this, R.color.mainLight));
        llMusic.setBackgroundColor(ContextCompat.getColor(this, R.color.mainLight));
        llDiafilm.setBackgroundColor(ContextCompat.getColor(this, R.color.mainLight));
        llText.setBackgroundColor(ContextCompat.getColor(this, R.color.mainLight));
        llMult.setBackgroundColor(ContextCompat.getColor(this, R.color.mainLight));
        llFilm.setBackgroundColor(ContextCompat.getColor(this, R.color.mainLight));

        lbTales.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        lbMusic.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        lbDiafilm.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        lbText.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        lbMult.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        lbFilm.setTextColor(ContextCompat.getColor(this, android.R.color.black));

        lbTales.setTypeface(MyApp.faceReg);
        lbMusic.setTypeface(MyApp.faceReg);
        lbDiafilm.setTypeface(MyApp.faceReg);
        lbText.setTypeface(MyApp.faceReg);
        lbMult.setTypeface(MyApp.faceReg);
        lbFilm.setTypeface(MyApp.faceReg);
    }

    /**
     * Sets a fresh adapter on the list view whose row count equals listCurrent's size. For
     * example, 12 results give new String[12] and 12 rows. A null or empty list gives 0 rows and
     * leaves MyApp.tmpPlaylist holding whatever it held before.
     */
    public void fillTable() {
        int size = 0;

        if (listCurrent != null && listCurrent.size() > 0) {
            size = listCurrent.size();

            //save current list in MyApp
            MyApp.tmpPlaylist = listCurrent;
        }

        Log.w("size", Integer.toString(size));

        ListView lw = (ListView) findViewById(R.id.listView);
        // The array only supplies the row count; its entries stay null, and getView takes the real
        // data from listCurrent.
        MyArrayAdapter adapter = new MyArrayAdapter(this, new String[size]);
        lw.setAdapter(adapter);
    }

    /**
     * Row adapter that ignores its own values and inflates a new row view on every call, without
     * reusing convertView.
     */
    public class MyArrayAdapter extends ArrayAdapter<String> {
        private final Context context;

        public MyArrayAdapter(Context context, String[] values) {
            // The resource id is -1 because getView inflates items_table_row itself, so the
            // superclass never builds a row.
            super(context, -1, values);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View rowView = inflater.inflate(R.layout.items_table_row, parent, false);
            final RelativeLayout rlFrame = (RelativeLayout) rowView.findViewById(R.id.rlFrame);
            final ImageView iv = (ImageView) rowView.findViewById(R.id.ivImage);
            final TextView lb_name = (TextView) rowView.findViewById(R.id.lbName);
            final TextView lb_desc = (TextView) rowView.findViewById(R.id.lbDesc);
            final TextView lb_duration = (TextView) rowView.findViewById(R.id.lbDuration);
            final ImageView iv_rating = (ImageView) rowView.findViewById(R.id.ivRating);
            final TextView lb_rating = (TextView) rowView.findViewById(R.id.lbRating);
            final TextView lb_size = (TextView) rowView.findViewById(R.id.lbSize);
            final TextView lb_adLeft = (TextView) rowView.findViewById(R.id.lbAdLeft);

            lb_name.setTypeface(MyApp.faceReg);
            lb_desc.setTypeface(MyApp.faceReg);
            lb_duration.setTypeface(MyApp.faceReg);
            lb_rating.setTypeface(MyApp.faceReg);
            lb_size.setTypeface(MyApp.faceReg);

            // Reads listCurrent at call time, so the row data comes from the category selected
            // when the row is drawn.
            final HashMap<String, String> itemArray = listCurrent.get(position);
            final String itemId = listCurrent.get(position).get("id");
            String str;

            // The default size text is a run of spaces; the branches below replace it only when a
            // size is present.
            lb_size.setText("               ");

            lb_name.setText(itemArray.get("name"));
            lb_name.setTextSize(20);

            str = itemArray.get("author");
            lb_desc.setText(str);
            lb_duration.setText(itemArray.get("duration"));
            lb_rating.setText(itemArray.get("rating"));

            // mp3_size is read as bytes and shown in MB: "2500000" becomes 2.5 and shows as
            // "2.50", while "15000000" becomes 15 and shows as "15". Every row needs an mp3_size
            // key, since a missing key throws here. String.format uses the default locale, so the
            // decimal separator can be a comma.
            if (!itemArray.get("mp3_size").equals("")) {
                float f_size = Float.parseFloat(itemArray.get("mp3_size")) / 1000000;
                String strSize;
                if (f_size < 10)
                    strSize = String.format("%.2f", f_size);
                else
                    strSize = String.format("%.0f", f_size);

                // How much padding goes before the size depends on the duration text: more than 7
                // characters gets 7 spaces, otherwise 10.
                if (lb_duration.getText().length() > 7)
                    lb_size.setText("       " + strSize + " " + getResources().getString(R.string.all_mb));
                else
                    lb_size.setText("          " + strSize + " " + getResources().getString(R.string.all_mb));
            } else {
                // Only diafilm rows fall back to caf_size when mp3_size is empty, and that label
                // has no leading padding.
                if (currentTypeId == 8) {
                    if (!itemArray.get("caf_size").equals("")) {
                        float f_size = Float.parseFloat(itemArray.get("caf_size")) / 1000000;
                        String strSize;
                        if (f_size < 10)
                            strSize = String.format("%.2f", f_size);
                        else
                            strSize = String.format("%.0f", f_size);
                        lb_size.setText(strSize + " " + resources.getString(R.string.all_mb));
                    }
                }
            }

            // The rating icon and text show only for a non-empty rating other than "0.0" that also
            // parses above zero; non-numeric rating text throws. INVISIBLE keeps their space in
            // the row layout.
            if (!lb_rating.getText().equals("")
                    && !lb_rating.getText().equals("0.0")
                    && Float.parseFloat(lb_rating.getText().toString()) > 0) {
                iv_rating.setVisibility(View.VISIBLE);
                lb_rating.setVisibility(View.VISIBLE);
            } else {
                iv_rating.setVisibility(View.INVISIBLE);
                lb_rating.setVisibility(View.INVISIBLE);
            }

            //image
            if (MyApp.setLoadImages) {
                // Shows the category icon first, then asks the image loader for the item's picture
                // by id into the same view.
                if (currentTypeId == 7)
                    iv.setImageResource(R.drawable.audio);
                else if (currentTypeId == 4)
                    iv.setImageResource(R.drawable.music);
                else if (currentTypeId == 8)
                    iv.setImageResource(R.drawable.diafilm);
                else if (currentTypeId == 9)
                    iv.setImageResource(R.drawable.texts);
                else if (currentTypeId == 2)
                    iv.setImageResource(R.drawable.mult);
                else if (currentTypeId == 3)
                    iv.setImageResource(R.drawable.film);

                // An OutOfMemoryError from the image request is only printed, so the row still
                // renders.
                try {
                    MyApp.imageLoader.displayImage("http://" + MyApp.dataUrl + "/files/img/" + itemId + ".jpg", iv, MyApp.imageOptions);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            //---set time left---//
            long adLeft = MyApp.isAvailable(currentTypeId, itemId, itemArray.get("iap_id"), position);
            // Per the surrounding comments, 0 from isAvailable means locked; any other value is
            // the remaining time in milliseconds. A locked row is dimmed on API 16 and above, and
            // a tap opens SubscribeActivity in place of the item.
            if (adLeft == 0) {//if item is locked
                if (MyApp.apiVersion >= 16)
                    rlFrame.setAlpha(0.5F);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(SearchResultActivity.this, SubscribeActivity.class);
                        startActivity(in);
                    }
                });
            } else {//else (remaining minutes or hours)
                // Integer division truncates: 1500000 ms gives 1500000/1000/60 = 25, so "25м";
                // 5400000 ms (90 minutes) gives 5400000/1000/60/60 = 1, so "1ч". A day or more
                // leaves the label empty.
                if (adLeft < 86400000) {//day in milisec
                    if (adLeft < 3600000) {//hour in milisec
                        lb_adLeft.setText(String.valueOf(adLeft / 1000 / 60) + "м");
                    } else
                        lb_adLeft.setText(String.valueOf(adLeft / 1000 / 60 / 60) + "ч");
                } else
                    lb_adLeft.setText("");

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before the viewer starts; onResume resets it when this screen comes
                        // back.
                        MyApp.currentTypeId = currentTypeId;//remember current type id

                        // Tales and music open AudioActivity. Its bundle carries whether id.mp3
                        // already exists in MyApp.pathFiles, the row map, the row position and the
                        // media id.
                        if (currentTypeId == 7 || currentTypeId == 4) {

                            Intent in = new Intent(SearchResultActivity.this, AudioActivity.class);
                            Bundle b = new Bundle();
                            if (new File(MyApp.pathFiles, itemArray.get("id") + ".mp3").exists())
                                b.putBoolean("saved", true);//already saved
                            else
                                b.putBoolean("saved", false);
                            b.putSerializable("array", itemArray);
                            b.putInt("currentPlayIx", position);
                            b.putString("mediaId", itemId);
                            in.putExtras(b);
                            startActivity(in);

                        } else if (currentTypeId == 8) {

                            // Diafilm, text and video viewers get the item through static fields
                            // rather than intent extras.
                            MyApp.slideItem = itemArray;//send item array to slide activity

                            Intent in = new Intent(SearchResultActivity.this, SlideActivity.class);
                            startActivity(in);

                        } else if (currentTypeId == 9) {

                            TextActivity.item = itemArray;//send item array to text activity

                            Intent in = new Intent(SearchResultActivity.this, TextActivity.class);
                            startActivity(in);

                        } else if (currentTypeId == 2 || currentTypeId == 3) {

                            MyApp.slideItem = itemArray;//send item array to video activity

                            // Mult and film both open YouTubeActivity with the item in
                            // MyApp.slideItem, the same field the diafilm path uses.
                            Intent in = new Intent(SearchResultActivity.this, YouTubeActivity.class);
                            startActivity(in);

                        }
                    }
                });
            }
            return rowView;
        }
    }
}
