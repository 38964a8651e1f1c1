/*
 * Shows one item's text from a local file named by the item's "id" and starts a background
 * download when that file reads as empty. The activity also resizes the text, toggles a favorites
 * marker file, and shows or hides an options panel. It restores the scroll position from a
 * per-item file and writes that position back when the activity is destroyed. The static fields
 * tvText, context and item are shared so that loadText can be called without an instance, so it
 * works only after onCreate has assigned them.
 */
package net.gartavel.audio.items;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.HashMap;

import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;
import net.gartavel.audio.util.FileHelper;
import net.gartavel.audio.util.SerializeObject;
import net.gartavel.audio.util.Typefaces;
import net.gartavel.audio.util.loader.DownloadItem;

public class TextActivity extends AppCompatActivity {
    private Menu menu;
    private LinearLayout llOptions;
    private Button btnFavorites;
    private ScrollView scrollView;
    /**
     * Static so loadText can reach it from outside the activity; it stays null until onCreate runs
     * findViewById.
     */
    public static TextView tvText;
    public static Context context;
    /**
     * Item map read through its "id" and "name" keys; onDestroy also puts "last_pos" into this
     * same map before saving it.
     */
    public static HashMap<String, String> item;


    /**
     * Replaces the shown text with the file's contents, using the view and context that onCreate
     * stored.
     */
    public static void loadText(String fileName) {
        tvText.setText(FileHelper.ReadFile(context, fileName));
    }


    /**
     * The favorite marker is the file <id>.nfo under MyApp.pathFavText, and only its existence
     * counts. If it is missing, the serialized item is written and the icon turns to the filled
     * heart. If serializing gives null or empty text, nothing is written and no toast is shown. If
     * the file exists, it is deleted and the icon reverts.
     */
    public void btnFavorites(View v) {
        File file = new File(MyApp.pathFavText, item.get("id")+".nfo");
        if(!file.exists()) {
            String text = SerializeObject.objectToString(item);
            if(text!=null && !text.equalsIgnoreCase("")) {
                SerializeObject.WriteSettings(context, text, file.getParentFile().getPath(), file.getName());
                Toasty.normal(context, MyApp.resources.getString(R.string.favorites_added), Toast.LENGTH_SHORT).show();
                btnFavorites.setBackgroundResource(R.drawable.i40_heart);
            }
        }
        else {
            Toasty.normal(context, MyApp.resources.getString(R.string.favorites_removed), Toast.LENGTH_SHORT).show();
            btnFavorites.setBackgroundResource(R.drawable.i40_heart_o);
            file.delete();
            // Set only on removal, so whatever reads MyApp.refreshItems sees that a favorite
            // disappeared.
            MyApp.refreshItems = true;
        }
    }


    /**
     * getTextSize returns pixels, so the step uses COMPLEX_UNIT_PX; without it, the pixel value
     * would be read as sp. The guard checks the size before stepping, so 11 px becomes 8 px, and
     * then 8 is not above 10, so the size stops there.
     */
    public void btnSizeMinus(View v) {
        if(TextActivity.tvText.getTextSize()>10)
            TextActivity.tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextActivity.tvText.getTextSize() - 3);
    }

    /**
     * Same 3 px step upward: 79 px passes the check and becomes 82 px, after which 82 is not below
     * 80 and further presses do nothing.
     */
    public void btnSizePlus(View v) {
        if(TextActivity.tvText.getTextSize()<80)
            TextActivity.tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextActivity.tvText.getTextSize() + 3);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_view);
        // The static item must be set before this activity starts; its "name" is used here and its
        // "id" names every file below. After the process was killed it comes back from the saved
        // state.
        if(item==null && savedInstanceState!=null) item = (HashMap<String, String>) savedInstanceState.getSerializable("item");
        getSupportActionBar().setTitle(item.get("name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = TextActivity.this;
        tvText = findViewById(R.id.tvText);
        llOptions = findViewById(R.id.llOptions);
        btnFavorites = findViewById(R.id.btnFavorites);
        scrollView = findViewById(R.id.scrollView);

        Log.e("text=", item.toString());
        Typefaces.overrideFonts(this, findViewById(android.R.id.content));

        // The text file is <id>.txt under MyApp.pathFiles; an empty read result is treated as "not
        // downloaded yet" below.
        tvText.setText(FileHelper.ReadFile(context, MyApp.pathFiles+"/"+item.get("id")+".txt"));
        if(tvText.getText().toString().equals("")) {
            tvText.setText("Загрузка текста...");
            // The placeholder text stays until something replaces it, for example through
            // loadText.
            AsyncTask<String, Integer, Integer> asyncTask = new DownloadItem(9, item);
            String[] params = {""};
            // From Honeycomb on, plain execute runs AsyncTasks one after another, so the thread
            // pool executor is chosen to let this download run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            else
                asyncTask.execute(params);
        }

        // The heart icon mirrors whether the favorites marker file from btnFavorites exists.
        if(new File(MyApp.pathFavText, item.get("id")+".nfo").exists()) btnFavorites.setBackgroundResource(R.drawable.i40_heart);
        else btnFavorites.setBackgroundResource(R.drawable.i40_heart_o);

        // The scroll position is stored under the same <id>.nfo name but in MyApp.pathLastPos,
        // written by onDestroy as the whole item map with "last_pos" added.
        File file = new File(MyApp.pathLastPos, item.get("id")+".nfo");
        String str = SerializeObject.ReadSettings(context, file.getParentFile().getPath(), file.getName());
        if(str!=null && !str.equalsIgnoreCase("")) {
            Object object = SerializeObject.stringToObject(str);
            if(object instanceof HashMap) {
                final HashMap<String, String> pos = (HashMap<String, String>) object;
                final int scrollY = Integer.valueOf(pos.get("last_pos"));
                // The scroll is posted so that it runs after layout; scrolling earlier would be
                // clamped against a view with no measured content yet. A value of 0 is skipped
                // because that is already the top.
                if(scrollY!=0) scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollY);
                    }
                });
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that onOptionsItemSelected can find item 4 and change its title.
        this.menu = menu;
        menu.add(Menu.FIRST, 4, 0, "Скрыть").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        int id = item.getItemId();
        // Item 4 toggles the options panel and swaps its own title between the two labels,
        // starting from the label given in onCreateOptionsMenu, which matches the panel being
        // visible.
        if(id==4) {
            MenuItem option = menu.findItem(4);
            if(llOptions.getVisibility()==View.VISIBLE) {
                llOptions.setVisibility(View.GONE);
                option.setTitle("Опции");
            }
            else {
                llOptions.setVisibility(View.VISIBLE);
                option.setTitle("Скрыть");
            }
        }
        else if(id==android.R.id.home) {
            finish();
            return true;
        }
        return retval;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate, so the static item survives the process being
        // killed while in the background.
        outState.putSerializable("item", item);
    }


    @Override
    public void onDestroy() {
        // Adds the current scroll offset to the shared item map and stores the whole map, which
        // onCreate reads back through "last_pos". This is done before super.onDestroy while
        // scrollView still exists.
        File file = new File(MyApp.pathLastPos, item.get("id")+".nfo");
        item.put("last_pos", String.valueOf(scrollView.getScrollY()));
        String text = SerializeObject.objectToString(item);
        if(text!=null && !text.equalsIgnoreCase(""))
            SerializeObject.WriteSettings(context, text, file.getParentFile().getPath(), file.getName());
        super.onDestroy();
    }


}
