/*
 * Shows a progress screen for downloading an album and starts the download of its first item.
 * itemList must be non-null and non-empty before the activity starts. onCreate shows that item's
 * name, a "1 из N" counter and its set image, then starts DownloadFile with the item's mp3 URL and
 * id, handing it the cancel button and percent label. The views, context, dlStream and curDlIx are
 * public static fields. Cancel, the up arrow and back all go through close(), which closes
 * dlStream and finishes.
 */
package net.gartavel.audio;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SetDownloadActivity extends AppCompatActivity {
    public static Context context;
    public static InputStream dlStream;
    public static TextView lbDlName, lbPercent, lbDownloading, lbNumber, lbPer;
    /**
     * Must be set before onCreate; a null or empty list makes onCreate throw when it reads item 0.
     */
    public static ArrayList<HashMap<String, String>> itemList;
    public static ImageView ivImage;
    /**
     * Reset to 0 on every creation, so each opening of the screen starts at the first item.
     */
    public static int curDlIx;
    private static Resources resources;
    private Button btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_download_view);

        getSupportActionBar().setTitle("Загрузка альбома");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resources = getResources();
        context = this;

        lbDownloading = (TextView) findViewById(R.id.lbDownloading);
        lbPercent = (TextView) findViewById(R.id.lbPercent);
        lbPer = (TextView) findViewById(R.id.lbPer);
        lbDlName = (TextView) findViewById(R.id.lbDlName);
        lbNumber = (TextView) findViewById(R.id.lbNumber);

        ivImage = (ImageView) findViewById(R.id.ivImage);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        lbDownloading.setTypeface(MyApp.faceReg);
        lbPercent.setTypeface(MyApp.faceBold);
        lbPer.setTypeface(MyApp.faceBold);
        lbNumber.setTypeface(MyApp.faceBold);
        lbDlName.setTypeface(MyApp.faceReg);
        btnCancel.setTypeface(MyApp.faceBold);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg) {
                close();
            }
        });

        curDlIx = 0;
        lbDlName.setText(itemList.get(0).get("name"));
        // The counter starts at item 1 of itemList's size, for example "1 из 8".
        lbNumber.setText("1 из " + Integer.toString(itemList.size()));

        if (MyApp.setLoadImages) {
            // The image is taken from assets, named "s" plus the item's set_id, with a ".jpg"
            // extension.
            String imageId = "s" + itemList.get(curDlIx).get("set_id");
            try {
                MyApp.imageLoader.displayImage("assets://" + imageId + ".jpg", ivImage, MyApp.imageOptions);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        // The task receives the URL and the item id as its two string arguments. The URL requests
        // the mp3 from MyApp.siteUrl by the first item's id.
        final AsyncTask<String, Integer, Integer> dlTask = new DownloadFile(itemList.get(curDlIx), btnCancel, lbPercent);
        //audio
        final String[] strArray = new String[]{"https://" + MyApp.siteUrl + "/get.php?source=android&id=" + itemList.get(curDlIx).get("id") + "&ext=mp3", itemList.get(curDlIx).get("id")};
        // On Honeycomb and later, execute() runs tasks one at a time, so the thread pool lets this
        // download run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strArray);
        } else
            dlTask.execute(strArray);
    }

    /**
     * Closes dlStream on the calling thread after setting a permit-all StrictMode policy, so
     * StrictMode does not reject the I/O; that policy stays in force for the thread afterwards. On
     * Froyo and below the stream is not closed. Any exception, including a null dlStream, is
     * printed, and finish() still runs.
     */
    public void close() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                dlStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the same way as the cancel button.
        if (id == android.R.id.home) {
            close();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * super.onBackPressed() is not called, so the screen finishes only through close().
     */
    @Override
    public void onBackPressed() {
        // The back button goes through close() as well.
        close();
    }
}
