/*
 * Shows one set's items in a list, with items saved on the device first and then a list cached
 * from the server, which is refreshed by a network request. fillTable reads the saved item maps
 * from the set's directory, registers them as audio tracks under groupId and rebuilds the list
 * adapter. The adapter's row count is fixed at savedSize + itemsSize when it is made, so fillTable
 * runs again after each change to those counts. loadData shows the cached list and then requests
 * fresh data; onResponse drops items already saved, writes the result to the cache and rebuilds
 * the rows. A single tap on a row opens a viewer chosen by MyApp.currentTypeId, and a double tap
 * plays a spoken title, which two chained background tasks check for and download first when it is
 * not on disk.
 */
package net.gartavel.audio;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Outline;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import net.gartavel.audio.di.AppComponent;
import net.gartavel.audio.items.AudioActivity;
import net.gartavel.audio.items.SlideActivity;
import net.gartavel.audio.items.TextActivity;
import net.gartavel.audio.items.YouTubeActivity;
import net.gartavel.audio.media.AudioDataSource;
import net.gartavel.audio.media.AudioItem;
import net.gartavel.audio.media.MediaUtils;
import net.gartavel.audio.media.PlayerDispatcher;
import net.gartavel.audio.util.SerializeObject;
import net.gartavel.audio.util.loader.DataProvider;

import org.json.JSONArray;
import org.json.JSONObject;

// Класс тела произведений
public class ItemListActivity extends BaseActivity implements DataProvider.DataCustomer {
    private final String TAG = "ItemListActivity";

    /**
     * These are the two halves of the row count: saved rows take positions 0 to savedSize-1 and
     * itemList rows follow. MyArrayAdapter reads both when it is built, so they must be updated
     * before fillTable runs.
     */
    private int itemsSize = 0;
    private int savedSize = 0;

    /**
     * Both lists hold items as string maps with keys such as id, name, author, duration, rating,
     * mp3_size, caf_size, iap_id and has_img; savedItemList comes from files on the device,
     * itemList from the cache or the server.
     */
    ArrayList<HashMap<String, String>> itemList = null;
    ArrayList<HashMap<String, String>> savedItemList = null;

    /**
     * Filled by dependencyInject; the pause button set up in onResume uses it.
     */
    @Inject
    PlayerDispatcher playerDispatcher;
    @Inject
    AudioDataSource audioDataSource;

    /**
     * Static, so the values are read as they stand when this activity runs. setId names the
     * saved-files directory under MyApp.pathSets and the cache file "set-<setId>.nfo", and is sent
     * as set_id. setName becomes the action bar title and each server item's set_name.
     */
    public static String setId = "ERROR";
    public static String setName = "";
    /**
     * Taken from the launching intent's "groupId" extra; saved items are added to audioDataSource
     * under this key.
     */
    private String groupId;

    private DataProvider dataProvider;
    private JSONArray jsonList;

    /**
     * Held statically so the adapter rows and the download dialog can read strings and colours.
     */
    private static Resources resources;

    public boolean firstTime;

    private MyArrayAdapter myAdapter;


    @Override
    public void dependencyInject(AppComponent component) {
        // Injects playerDispatcher and audioDataSource from the application's component; the
        // component argument is not used.
        getApp().appComponent.inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setlist_view);
        getSupportActionBar().setTitle(setName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must be set before fillTable builds the adapter, whose rows read it for the size label.
        resources = getResources();
        // This activity is both the context and the customer, so replies arrive in onResponse and
        // errors in onException.
        dataProvider = new DataProvider(this, this);
        groupId = getIntent().getStringExtra("groupId");

        // Saved items are shown at once; loadData then adds the cached list and starts the network
        // request.
        fillTable();
        loadData();
        Log.e(TAG, "onCreate; groupId="+groupId);
    }

    private void fillTable() {
        // tmpPlaylist is cleared first and set again only when the set's directory exists, so a
        // set with nothing saved leaves it null.
        MyApp.tmpPlaylist = null;
        savedItemList = new ArrayList<>();

        // Each file in the set directory holds one serialized item map. Files that read as empty
        // or deserialize to another type are skipped.
        String savedItemsPath = MyApp.pathSets + "/" + setId;
        File dir = new File(savedItemsPath);
        if(dir.exists()){
            final File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                String response = SerializeObject.ReadSettings(this, savedItemsPath, files[i].getName());
                if (response != null && !response.equalsIgnoreCase("")) {
                    Object obj = SerializeObject.stringToObject(response);
                    if (obj instanceof HashMap<?, ?>) {
                        HashMap<String, String> tmp = (HashMap<String, String>) obj;
                        savedItemList.add(tmp);
                    }
                }
            }
            // Counts only the accepted maps; for example, five files with one empty give 4.
            savedSize = savedItemList.size();
            MyApp.tmpPlaylist = savedItemList;
        }

        // Each saved map becomes an AudioItem given to audioDataSource under groupId, so saved
        // items are known to the player side.
        List<AudioItem> audioItems = new ArrayList<>();
        for (HashMap<String, String> t : savedItemList) {
            audioItems.add(MediaUtils.mapToAudioItem(groupId, t));
        }
        audioDataSource.addTracks(groupId, audioItems);

        final ListView lv = (ListView) findViewById(R.id.listView);

        // The values argument is ignored: the adapter takes its size from savedSize + itemsSize at
        // this moment. Any later change to those counts therefore needs a new adapter.
        myAdapter = new MyArrayAdapter(this, null);

        lv.setAdapter(myAdapter);
    }

    private void loadData() {
        // Reset so that a missing or unreadable cache file leaves itemList null, which also makes
        // the download menu do nothing.
        itemList = null;
        // The cache file holds the whole itemList as written by onResponse.
        String response = SerializeObject.ReadSettings(this, MyApp.pathRoot, "set-" + setId + ".nfo");
        if (response != null && !response.equalsIgnoreCase("")) {
            Object obj = SerializeObject.stringToObject(response);
            if (obj instanceof ArrayList<?>) {
                itemList = (ArrayList<HashMap<String, String>>) obj;
                itemsSize = itemList.size();
                Log.e("fillTable=", "itemList=" + itemList.toString());
            }
        }
        // Rebuilds the rows so cached items appear before the server answers.
        fillTable();
        if(itemList != null && itemList.size() > 0)
            dataProvider.showProgressDialog = false;
        // When cached items exist, the provider's progress dialog is turned off first, so no
        // dialog covers a list that already has rows. The reply comes back in onResponse under the
        // type "php/sql_items_get".
        dataProvider.sendRequest("php/sql_items_get", new String[][] { {"typeid", Integer.toString(MyApp.currentTypeId) },
                {"set_id", setId} });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The download menu is inflated only for types 7 and 4; other types get an empty menu.
        if(MyApp.currentTypeId == 7 || MyApp.currentTypeId == 4) getMenuInflater().inflate(R.menu.items_right, menu);
        return true;
    }

    @Override
    public void onException(Exception e) {
        // Errors from the data provider are only logged, and the list keeps what it already shows.
        e.printStackTrace();
        Log.e("exception", e.getMessage(), e);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.right_download) {
            // cnt and totalSize count only the items put into itemListToDl.
            int cnt=0;
            int totalSize=0;

            if (itemList != null && itemList.size() > 0) {
                final ArrayList itemListToDl = new ArrayList();

                for (int i = 0; i < itemList.size(); i++) {
                    boolean freeItem = true;
                    if(freeItem || itemList.get(i).get("iap_id") == null || itemList.get(i).get("iap_id").equals("")) {
                        // Items with an empty mp3_size are left out of both the download and the
                        // totals.
                        String size = itemList.get(i).get("mp3_size");
                        if (!size.equals("")) {
                            // Each size is parsed as a float and added to an int, and the compound
                            // assignment truncates the result. For example, 2,500,000 and
                            // 3,600,000 bytes total 6,100,000, which shows as 6 Мб after integer
                            // division by 1,000,000.
                            totalSize += Float.valueOf(size);
                            cnt++;
                            itemListToDl.add(itemList.get(i));
                        }
                    }
                }

                // An empty selection shows a toast saying the set is already fully downloaded, in
                // place of the dialog.
                if(itemListToDl.size()>0) {
                    new MaterialDialog.Builder(this)
                            .typeface(MyApp.faceBold, MyApp.faceReg)
                            .title("Загрузка сборника")
                            .content("Количество произведений: " + Integer.toString(cnt) + "\nОбщий размер: " + Integer.toString(totalSize / 1000000) + " Мб\nВы уверены что хотите скачать весь сборник сразу?")
                            .titleColorRes(R.color.black)
                            .itemsColorRes(R.color.mainDark)
                            .titleGravity(GravityEnum.CENTER)
                            .positiveText(R.string.all_yes)
                            .negativeText(R.string.all_cancel)
                            .positiveColor(resources.getColor(R.color.mainDark))
                            .negativeColor(resources.getColor(R.color.darkGray))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // The selection is handed over through a static field of
                                    // SetDownloadActivity, so it is set before that activity
                                    // starts.
                                    SetDownloadActivity.itemList = itemListToDl;
                                    Intent intent = new Intent(ItemListActivity.this, SetDownloadActivity.class);
                                    startActivity(intent);
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }else{
                    Toast.makeText(this,"Сборник уже загружен полностью",Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResponse(Object data, String type) throws Exception {
        // "php/get_param" replies are only logged.
        if (type.equals("php/get_param") && data != null) {
            JSONArray arrJson = (JSONArray) data;
            Log.e("ad=", arrJson.toString());
        } else if (type.equals("php/sql_items_get") && data != null) {
            // The fields are read with optString, so a missing key becomes an empty string rather
            // than an error.
            jsonList = (JSONArray) data;
            // itemList is replaced before the emptiness check, so an empty reply leaves an empty
            // list, and the rows are rebuilt to match it.
            itemList = new ArrayList<>();
            if(jsonList.length() > 0) {
                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject jArrayElement = jsonList.optJSONObject(i);
                    Log.d(TAG, "arrayElement: "+jArrayElement);

                    String id = jArrayElement.optString("id");
                    String uid = jArrayElement.optString("uid");
                    String name = jArrayElement.optString("name");
                    String author = jArrayElement.optString("author");
                    String duration = jArrayElement.optString("duration");
                    String set_id = jArrayElement.optString("set_id");
                    String rating = jArrayElement.optString("rating");
                    String mp3_size = jArrayElement.optString("mp3_size");
                    String caf_size = jArrayElement.optString("caf_size");
                    String iap_id = jArrayElement.optString("iap_id");
                    String page_id = jArrayElement.optString("page_id");
                    String has_img = jArrayElement.optString("has_img");

                    // Compares the id against the first savedSize saved items, so an item already
                    // on the device is not listed a second time among the remote rows.
                    boolean repeat = false;
                    for (int ii = 0; ii < savedSize; ii++) {
                        if (savedItemList.get(ii).get("id").equals(id)) {
                            repeat = true;
                        }
                    }

                    if (repeat == false) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", id);
                        map.put("uid", uid);
                        map.put("name", name);
                        map.put("author", author);
                        map.put("duration", duration);
                        map.put("set_id", set_id);
                        map.put("rating", rating);
                        map.put("mp3_size", mp3_size);
                        map.put("caf_size", caf_size);
                        map.put("iap_id", iap_id);
                        map.put("has_img", has_img);
                        map.put("page_id", page_id);
                        // set_name comes from the static setName, not from the reply.
                        map.put("set_name", setName);
                        itemList.add(map);
                    }
                }
                // itemsSize is updated before fillTable so that the new adapter has room for the
                // whole filtered list.
                itemsSize = itemList.size();
                // The filtered list is cached, and loadData reads it on the next start to show
                // rows before the reply.
                String response = SerializeObject.objectToString(itemList);
                if (response != null && !response.equalsIgnoreCase("")) {
                    SerializeObject.WriteSettings(this, response, MyApp.pathRoot, "set-" + setId + ".nfo");
                }
                fillTable();
            }
            else {
                // With an empty reply, itemList is empty and itemsSize is 0, so only saved rows
                // remain after fillTable, and a toast reports the load error.
                itemsSize = 0;
                fillTable();
                Toast.makeText(this,"Ошибка загрузки с сервера. Попробуйте снова через некоторое время",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The adapter is backed by an array of nulls sized savedSize + itemsSize; getView ignores the
     * adapter's own items and reads the maps by position. tapCount is shared by every row, so taps
     * on different rows within one window count together.
     */
    public class MyArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        int tapCount = 0;

        public MyArrayAdapter(Context context, String[] values) {
            // For example, 3 saved and 10 remote items give 13 rows.
            super(context, -1, new String[savedSize + itemsSize]);
            this.context = context;
        }

         @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row view is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.items_table_row, parent, false);

            RelativeLayout rlFrame = (RelativeLayout) rowView.findViewById(R.id.rlFrame);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.ivImage);
            TextView lbName = (TextView) rowView.findViewById(R.id.lbName);
            TextView lbDesc = (TextView) rowView.findViewById(R.id.lbDesc);
            TextView lbDuration = (TextView) rowView.findViewById(R.id.lbDuration);
            ImageView ivRating = (ImageView) rowView.findViewById(R.id.ivRating);
            TextView lbRating = (TextView) rowView.findViewById(R.id.lbRating);
            TextView lbSize = (TextView) rowView.findViewById(R.id.lbSize);
            TextView lbAdLeft = (TextView) rowView.findViewById(R.id.lbAdLeft);

            String imageName = "";
            HashMap<String, String> arr;
            final boolean saved;
            // For example, with savedSize 3, position 1 reads savedItemList index 1 and position 5
            // reads itemList index 2.
            if(position < savedSize) {  // добавляем адаптер на сохраненные файлы
                saved = true;
                arr = savedItemList.get(position);
                imageName =  savedItemList.get(position).get("id");
            } else {
                saved = false;
                arr = itemList.get(position - savedSize);
                imageName = itemList.get(position - savedSize).get("id");
            }

            lbName.setTypeface(MyApp.faceReg);
            lbDesc.setTypeface(MyApp.faceReg);
            lbDuration.setTypeface(MyApp.faceReg);
            lbRating.setTypeface(MyApp.faceReg);
            lbSize.setTypeface(MyApp.faceReg);
            lbAdLeft.setTypeface(MyApp.faceReg);

            lbName.setText(arr.get("name"));
            // Types 8, 2 and 3 use 16sp text and a blank size label; the other types use 20sp
            // names.
            if(MyApp.currentTypeId == 8 || MyApp.currentTypeId == 2 || MyApp.currentTypeId == 3) {
                lbName.setTextSize(16.0f);
                lbDesc.setTextSize(16.0f);
                lbSize.setText("");
            } else {
                lbName.setTextSize(20.0f);
            }
            lbDesc.setText(arr.get("author"));
            lbDuration.setText(arr.get("duration"));
            lbRating.setText(arr.get("rating"));

            // Saved rows show "Сохранено" in place of a size.
            if(saved) {
                lbSize.setText("Сохранено");
                lbSize.setTextSize(14);
                lbSize.setTypeface(MyApp.faceBold);
            }
            else if(!arr.get("mp3_size").equals("")) {
                // Bytes are shown in megabytes, with two decimals below 10 and none from 10 up.
                // For example, 4,200,000 gives "4.20" and 15,700,000 gives "16". String.format
                // uses the default locale, so the decimal separator may be a comma.
                float size = Float.parseFloat(arr.get("mp3_size"))/1000000;
                String fsize;
                if(size < 10) fsize = String.format("%.2f", size); else fsize = String.format("%.0f", size);
                lbSize.setText(fsize + " " + resources.getString(R.string.all_mb));
            } else if (MyApp.currentTypeId == 8 && !arr.get("caf_size").equals("")) {
                float size = Float.parseFloat(arr.get("caf_size"))/1000000;
                String fsize;
                if(size < 10) fsize = String.format("%.2f", size); else fsize = String.format("%.0f", size);
                lbSize.setText(fsize + " " + resources.getString(R.string.all_mb));
            }

            // The rating and its icon are hidden when the text is empty, "0.0" or not above zero.
            // Because the checks short-circuit, Float.parseFloat runs only when the first two
            // checks fail.
            if(lbRating.getText().equals("") || lbRating.getText().equals("0.0") ||
                    !(Float.parseFloat(lbRating.getText().toString()) > 0)) {
                lbRating.setVisibility(View.INVISIBLE);
                ivRating.setVisibility(View.INVISIBLE);
            } else {
                lbRating.setVisibility(View.VISIBLE);
                ivRating.setVisibility(View.VISIBLE);
            }

            // When image loading is on, each row gets a placeholder drawable for its type. If
            // has_img is "1", a remote image named by the item id replaces it. Other type ids keep
            // the layout's own image.
            if(MyApp.setLoadImages) {
                if (MyApp.currentTypeId == 7) {
                    imageView.setImageResource(R.drawable.audio);
                } else if (MyApp.currentTypeId == 4) {
                    imageView.setImageResource(R.drawable.music);
                } else if (MyApp.currentTypeId == 8) {
                    imageView.setImageResource(R.drawable.diafilm);
                } else if (MyApp.currentTypeId == 2) {
                    imageView.setImageResource(R.drawable.mult);
                } else if (MyApp.currentTypeId == 3) {
                    imageView.setImageResource(R.drawable.film);
                } else if (MyApp.currentTypeId == 9) {
                    imageView.setImageResource(R.drawable.texts);
                }

                // An OutOfMemoryError from the image load is caught and printed, so the row still
                // renders.
                try {
                    if(arr.get("has_img") != null) {
                        if (arr.get("has_img").equals("1")) {
                            MyApp.imageLoader.displayImage("http://" + MyApp.dataUrl + "/files/img/" + imageName + ".jpg", imageView, MyApp.imageOptions);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outLine) {
                            // The rounded rectangle reaches 20 px past the right edge, so only the
                            // left corners show the 20 px radius.
                            outLine.setRoundRect(0, 0, view.getWidth() + 20, view.getHeight(), 20f);
                        }
                    };
                    imageView.setClipToOutline(true);
                    imageView.setOutlineProvider(viewOutlineProvider);
                }
            }

            // A result of 0 locks the row. Any other value is compared against millisecond amounts
            // to show the time left.
            final long retTime = MyApp.isAvailable(MyApp.currentTypeId, imageName, arr.get("iap_id"), position);

            if (retTime == 0) {
                // Locked rows are drawn at half opacity on API 16 and up, and a tap opens
                // SubscribeActivity instead of the item.
                if (MyApp.apiVersion >= 16) rlFrame.setAlpha(0.5f);
                final View view = rowView;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ItemListActivity.this, SubscribeActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                // Under a day, the remaining time is shown in minutes below an hour and in hours
                // otherwise. For example, 2,700,000 ms gives "45м" and 7,200,000 ms gives "2ч"; a
                // day or more shows nothing.
                if(retTime < 24*60*60*1000) {
                    if(retTime < 60 * 60 * 1000) lbAdLeft.setText(String.valueOf(retTime / 1000 / 60)+  "м"); else lbAdLeft.setText(String.valueOf(retTime / 1000 / 60 / 60)+  "ч");
                } else {
                    lbAdLeft.setText("");
                }
                final View view = rowView;
                // Copied into final locals so the delayed runnable can use them after getView
                // returns.
                final HashMap<String, String> a = arr;
                final String id = imageName;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // a single tap opens the item, a double tap plays its spoken title
                        if(tapCount == 0) {
                            // The first tap starts a 250 ms window. Taps during the window only
                            // raise tapCount, and the runnable chooses the action once the window
                            // ends.
                            tapCount++;
                            final Handler handler = new Handler();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Exactly one tap opens the viewer for the current type. Types
                                    // 8, 2, 3 and 9 pass the item through static fields, while 7
                                    // and 4 pass it in the intent along with the saved flag, the
                                    // position and the id. Other type ids do nothing.
                                    if (tapCount == 1) {
                                        if (MyApp.currentTypeId == 7 || MyApp.currentTypeId == 4) {
                                            Intent intent = new Intent(ItemListActivity.this, AudioActivity.class);

                                            Bundle b = new Bundle();
                                            b.putBoolean("saved", saved);
                                            b.putSerializable("array", a);
                                            // This is the combined row position, which counts
                                            // saved rows first.
                                            b.putInt("currentPlayIx", position);
                                            b.putString("mediaId", id);
                                            intent.putExtras(b);
                                            startActivity(intent);
                                        } else if (MyApp.currentTypeId == 8) {
                                            MyApp.slideItem = a;
                                            Intent intent = new Intent(ItemListActivity.this, SlideActivity.class);
                                            startActivity(intent);
                                        } else if (MyApp.currentTypeId == 2 || MyApp.currentTypeId == 3) {
                                            MyApp.slideItem = a;
                                            Log.w("youtube", MyApp.slideItem.toString());
                                            Intent intent = new Intent(ItemListActivity.this, YouTubeActivity.class);
                                            startActivity(intent);
                                        } else if (MyApp.currentTypeId == 9) {
                                            TextActivity.item = a;
                                            Intent intent = new Intent(ItemListActivity.this, TextActivity.class);
                                            startActivity(intent);
                                        }
                                    }
                                    else{
                                        Log.d(TAG, "actionTwo, itemId = "+id);
                                        // Two or more taps play the spoken title from
                                        // MyApp.pathTitles/<id>.mp3. If that file is absent, a
                                        // server check and download start instead.
                                        File itemFileMp3 = new File(MyApp.pathTitles + "/" + id + ".mp3");
                                        if(!itemFileMp3.exists()) {
                                            Log.d(TAG, "itemId.mp3 doesn't exists local, so download it");
                                            new CheckTitleSoundTask().execute(id);
                                        }
                                        else {
                                            try {
                                                Log.d(TAG, "itemId.mp3 exists local, so play it from local");
                                                MediaPlayer m = new MediaPlayer();
                                                // The player releases itself when playback ends; if
                                                // setup or start throws, the error is only logged.
                                                m.setOnCompletionListener(MediaPlayer::release);
                                                m.setDataSource(MyApp.pathTitles + "/" + id + ".mp3");
                                                m.prepare();
                                                m.start();
                                            } catch (Exception e) {
                                                Log.e(TAG, e.getMessage());
                                            }
                                        }
                                    }
                                    // Reset after either action, so the next tap starts a new
                                    // window.
                                    tapCount = 0;
                                }
                            }, 250);
                        }
                        else
                            tapCount++;
                    }
                });
            }

            return rowView;
        }
    }

    // Checks whether a spoken title file exists on the server and downloads it if so
    class CheckTitleSoundTask extends AsyncTask<String, String, String> {

        /**
         * Set in doInBackground and read in onPostExecute to start the download.
         */
        private String strId = "";
        private String path = "";
        /** base url of the spoken title files */
        private String scriptURL = "https://files.tales.example/files/name/";

        /**
         * True only when the HEAD request returns 200; it stays false on any other code or on an
         * exception.
         */
        boolean isOK = false;

        public CheckTitleSoundTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            this.strId = params[0];
            this.path = scriptURL + this.strId + ".mp3";
            Log.d(TAG, "doInBackground; check Audio File on path: "+this.path);
            try {
                // setFollowRedirects is a static setting for every HttpURLConnection in the
                // process. With it off, a redirected title counts as absent; DownloadTitleSound
                // turns it back on.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection con =  (HttpURLConnection) new URL(this.path).openConnection();
                // HEAD asks only for headers, so the file's presence is checked without fetching
                // its bytes.
                con.setRequestMethod("HEAD");

                if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isOK = true;
                } else {
                    isOK = false;
                }

                con.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            Log.d(TAG, "onPostExecute, isOK = "+isOK);

            // Runs on the main thread after the check. Only a found file is downloaded, with the
            // URL and the id as the download's two parameters.
            if(isOK) {
                DownloadTitleSound dts = new DownloadTitleSound();
                dts.execute(this.path, this.strId);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }
    }

    // DOWNLOAD TITLE SOUND
    final class DownloadTitleSound extends AsyncTask<String, Integer, Integer> {
        /**
         * Downloads one title into MyApp.pathTitles/<id>.mp3 and plays it when done; curProgress
         * holds the last percentage received.
         */
        private final String TAG = "DownloadFile";
        int curProgress;
        String itemid = "";

        @Override
        protected Integer doInBackground(String... params) {
            int fileLength = 0;
            itemid = params[1];

            try {
                URL url = new URL(params[0]);
                InputStream input;

                HttpURLConnection.setFollowRedirects(true);
                // The cast needs an https URL. Any exception, including a failed cast, goes to the
                // catch below, which publishes 0.
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setDoInput(true);
                con.setConnectTimeout(60 * 1000);
                con.setReadTimeout(60 * 1000);
                con.connect();

                // The length comes from this connection, while the bytes are read through
                // url.openStream(), which opens a second connection. A value of -1 means the
                // server sent no length.
                fileLength = con.getContentLength();

                input = new BufferedInputStream(url.openStream());

                String strOutput = MyApp.pathTitles + "/" + itemid + ".mp3";

                Log.i(TAG, "strOutput=" + strOutput + "; fileLength = " + fileLength);

                OutputStream output = new FileOutputStream(strOutput);

                // Copies in 1 KB chunks, adding each chunk's count to total for the percentage.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;

                    try {
                        // Progress is a percentage, for example 24,000 of 48,000 bytes gives 50.
                        // An unknown length (-1) or a zero length publishes nothing here.
                        if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        return 0;
                    }

                    output.write(data, 0, count);

                    Log.i(TAG, "progress=" + (total * 100 / fileLength));
                }

                // The file and both connections are closed before the final percentage is
                // published.
                output.flush();
                output.close();
                input.close();

                con.disconnect();
                // The last percentage is 100 only when every byte came (with no length: any).
                publishProgress((fileLength > 0 ? total == fileLength : total > 0) ? 100 : 0);

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                // Publishing 0 on any error makes onPostExecute delete the partial file.
                publishProgress(0);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The title is played only if the last published progress reached at least 99. A
            // failed or truncated download therefore stays silent, and its file is deleted so that
            // a later double tap downloads it again.
            if(curProgress >= 99) {
                try {
                    MediaPlayer m = new MediaPlayer();
                    m.setOnCompletionListener(MediaPlayer::release);
                    m.setDataSource(MyApp.pathTitles + "/" + itemid + ".mp3");
                    m.prepare();
                    m.start();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            } else {
                new File(MyApp.pathTitles + "/" + itemid + ".mp3").delete();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread and keeps only the latest value, which onPostExecute then
            // checks.
            curProgress = values[0];
            Log.e(TAG, "progress="+String.valueOf(curProgress));
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // When MyApp.refreshItems is set, the list is rebuilt from the saved files, the cache and
        // a new request. The flag is then cleared so later resumes skip the reload.
        if(MyApp.refreshItems) {
            fillTable();
            loadData();
            MyApp.refreshItems = false;
        }
        // The listener is set again on every resume. A tap pauses playback when a playlist exists
        // and the player is playing, then hides the button.
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MyApp.getPlaylist() != null && playerDispatcher.isPlaying())
                    playerDispatcher.pause();
                fab.hide();
            }
        });
        // The button is visible only while a playlist exists and playback is running.
        if(MyApp.getPlaylist() != null && playerDispatcher.isPlaying())
            fab.show();
        else
            fab.hide();
    }
}
