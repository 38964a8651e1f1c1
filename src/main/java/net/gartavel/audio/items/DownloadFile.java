/*
 * Downloads an audio file on a background thread into the app's files folder and shows the
 * percentage on the play button. On the UI thread it then either records the item as saved or
 * deletes what was stored for it. doInBackground publishes percentages, and onProgressUpdate keeps
 * the last one in curProgress. onPostExecute reads curProgress to tell success from failure, since
 * the task's result is always 0.
 */
package net.gartavel.audio.items;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;
import net.gartavel.audio.util.SerializeObject;

final class DownloadFile extends AsyncTask<String, Integer, Integer> {
    HashMap<String, String> itemArray;
    TextView lbMessage;
    Button btnPlay;
    /**
     * Last percentage shown, written only by onProgressUpdate; the success test in onPostExecute
     * is a value of 99 or more.
     */
    int curProgress;
    InputStream dlStream;

    /**
     * The map must hold "set_id" and "id", which name the saved info file and the cleanup paths.
     */
    public DownloadFile(HashMap<String, String> src, Button btn, TextView tvMessage) {
        btnPlay = btn;
        lbMessage = tvMessage;
        itemArray = src;
    }

    @Override
    protected Integer doInBackground(String... sUrl) {
        int count;
        try {
            // sUrl[0] is the source address and sUrl[1] the base name of the saved .mp3.
            URL url = new URL(sUrl[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // This is -1 when the server sends no length, which the progress code checks for.
            int lenghtOfFile = connection.getContentLength();
            dlStream = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(MyApp.pathFiles + "/" + sUrl[1]+".mp3");
            byte data[] = new byte[1024];
            long total = 0;

            while ((count = dlStream.read(data)) != -1) {
                total += count;
                // With a 1,024,000-byte file and 512,000 bytes read, this publishes 50. With no
                // length (-1) the percentage is unknown until the end.
                if (lenghtOfFile > 0)
                    publishProgress((int) ((total * 100) / lenghtOfFile));
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            dlStream.close();
            // The last percentage is 100 only when every byte came (with no length: any).
            publishProgress((lenghtOfFile > 0 ? total == lenghtOfFile : total > 0) ? 100 : 0);
        } catch (Exception e) {
            // A failed download must not count as complete, whatever it reached.
            publishProgress(0);
        }

        // The outcome reaches onPostExecute through curProgress, not through this value.
        return 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        btnPlay.setEnabled(false);
        btnPlay.setText("0%");
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        lbMessage.setText("");
        btnPlay.setText("");
        btnPlay.setEnabled(true);
        // A finished download publishes 100 last and passes; a failure publishes 0 last and goes
        // to cleanup.
        if (curProgress >= 99) {
            try {
                btnPlay.setBackgroundResource(R.drawable.btn_play_blue);
                btnPlay.setTag("saved");
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
            String saveStr = SerializeObject.objectToString(itemArray);
            if (saveStr != null && !saveStr.equalsIgnoreCase("")) {
                File dir = new File(MyApp.pathSets + "/" + itemArray.get("set_id"));
                // The set folder may not exist yet, and the info file is written inside it.
                if (!dir.exists())
                    dir.mkdirs();
                SerializeObject.WriteSettings(MyApp.context, saveStr, MyApp.pathSets + "/" + itemArray.get("set_id"), itemArray.get("id") + ".nfo");
            }
            AudioActivity.btnDelete.setVisibility(View.VISIBLE);
            AudioActivity.btnFavorites.setVisibility(View.VISIBLE);
            MyApp.refreshItems = true;
        } else {
            // Incomplete download: remove everything stored for this item
            File file = new File(MyApp.pathSets + "/" + itemArray.get("set_id"), itemArray.get("id") + ".nfo");
            // delete returns false for a missing file, so files that were never written cause no
            // error.
            file.delete();
            file = new File(MyApp.pathFiles, itemArray.get("id")+".mp3");
            file.delete();
            file = new File(MyApp.pathFiles, itemArray.get("id")+".zip");
            file.delete();
            file = new File(MyApp.pathFiles, itemArray.get("id")+".jpg");
            file.delete();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The base class delivers progress updates before onPostExecute, so the final value is
        // seen there.
        curProgress = progress[0];
        btnPlay.setText(progress[0].toString() + "%");
    }
}
