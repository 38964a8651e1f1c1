/*
 * Downloads one item's MP3 in the background, shows its percentage in a label, and on completion
 * saves the item's map as a serialized .nfo file. It then starts a new task for the next entry of
 * SetDownloadActivity's static list, so tasks chain until the list ends. Stream, index, labels and
 * context are static fields shared with SetDownloadActivity and MyApp. A download that falls short
 * deletes its partial file and shows an error toast.
 */
package net.gartavel.audio;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import net.gartavel.audio.util.SerializeObject;

/**
 * params[0] is the source URL and params[1] the file name without extension; the Integer result
 * carries no information.
 */
final class DownloadFile extends AsyncTask<String, Integer, Integer> {
    Button btnCancel;
    TextView lbPercent;
    /**
     * Last percentage received; it ends as 100 or 0 since doInBackground always publishes a final
     * value.
     */
    int curProgress;
    /**
     * Item being downloaded; its "set_id" and "id" entries name the folder and files written for
     * it.
     */
    HashMap<String, String> itemArray;

    public DownloadFile(HashMap<String, String> _item, Button _btnCancel, TextView _lbDlPercent) {
        btnCancel  = _btnCancel;
        lbPercent  = _lbDlPercent;
        itemArray = _item;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            URL url = new URL( params[0] );

            // This connection only reads the length, -1 if unknown; openStream below opens a
            // second connection for the data.
            URLConnection conexion = url.openConnection();
            conexion.connect();
            int lenghtOfFile = conexion.getContentLength();

            // Kept in a static field of SetDownloadActivity instead of a local, so that class
            // shares the open stream.
            SetDownloadActivity.dlStream = new BufferedInputStream( url.openStream() );
            // For params[1] of 42 the target is <pathFiles>/42.mp3, overwritten if it exists.
            String fdir = MyApp.pathFiles+"/"+params[1]+".mp3";

            OutputStream output = new FileOutputStream( fdir );

            byte data[] = new byte[1024];

            long total = 0;
            int count;

            while ((count = SetDownloadActivity.dlStream.read( data )) != -1) {
                total += count;
                // total is long, so total * 100 cannot overflow; e.g. 512 of 2048 bytes gives 25.
                // An unknown length (-1) or a length of 0 publishes nothing here.
                if (lenghtOfFile > 0) publishProgress( (int) ((total * 100) / lenghtOfFile) );
                // escribir datos en el archivo
                output.write( data, 0, count );
            }

            // cierre de conexxiones y stream's
            output.flush();
            output.close();
            SetDownloadActivity.dlStream.close();
            // The last percentage is 100 only when every byte came (with no length: any).
            publishProgress( (lenghtOfFile > 0 ? total == lenghtOfFile : total > 0) ? 100 : 0 );
        } catch (Exception e) {
            // A failed download must not count as complete, whatever it reached.
            publishProgress( 0 );
        }
        // Always 0; onPostExecute judges success by curProgress, not by this value.
        return 0;
    }

    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate( progress );

        // obtenemos el porcentaje
        curProgress = progress[0];
        // enviamos el porcentaje a la vista
        lbPercent.setText(progress[0].toString());
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute( result );
        lbPercent.setText("");
        // 99 or more means the final 100 was published, that is the whole file arrived.
        if(curProgress>=99){
            String serObjSer = SerializeObject.objectToString(itemArray);
            // A null or empty serialization saves nothing and starts no further item.
            if(serObjSer!=null && !serObjSer.equalsIgnoreCase("")) {
                File tmpFile = new File(MyApp.pathSets + "/" + itemArray.get("set_id"));
                if (!tmpFile.exists()) {
                    tmpFile.mkdirs();
                }
                // Writes <pathSets>/<set_id>/<id>.nfo, whose folder the mkdirs above ensures.
                SerializeObject.WriteSettings(MyApp.context, serObjSer, MyApp.pathSets + "/" + itemArray.get("set_id"), itemArray.get("id") + ".nfo");
                MyApp.refreshItems = true;

                // With three items and curDlIx 1, 2 < 3 starts the third; at curDlIx 2, 3 < 3
                // fails and the screen closes.
                if(SetDownloadActivity.curDlIx+1<SetDownloadActivity.itemList.size()) {
                    SetDownloadActivity.curDlIx ++;
                    SetDownloadActivity.lbDlName.setText(SetDownloadActivity.itemList.get(SetDownloadActivity.curDlIx).get("name"));
                    SetDownloadActivity.lbNumber.setText(Integer.toString(SetDownloadActivity.curDlIx+1)+" из "+Integer.toString(SetDownloadActivity.itemList.size()));
                    DownloadFile downloadFile = new DownloadFile(SetDownloadActivity.itemList.get(SetDownloadActivity.curDlIx),btnCancel,lbPercent);

                    // From Honeycomb on the thread-pool executor is named explicitly; both
                    // branches pass the item's uid in the URL and its id as the file name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        downloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://"+ MyApp.siteUrl + "/get.php?source=android&uid=" + SetDownloadActivity.itemList.get(SetDownloadActivity.curDlIx).get("uid")+"&ext=mp3",SetDownloadActivity.itemList.get(SetDownloadActivity.curDlIx).get("id"));
                    } else {
                        downloadFile.execute("https://"+MyApp.siteUrl + "/get.php?source=android&uid=" + SetDownloadActivity.itemList.get(SetDownloadActivity.curDlIx).get("uid") + "&ext=mp3",SetDownloadActivity.itemList.get(SetDownloadActivity.curDlIx).get("id"));
                    }
                }else{
                    Log.w("download","stop");
                    ((Activity)SetDownloadActivity.context).finish();

                    Toast toast = Toast.makeText(SetDownloadActivity.context, "Загрузка сборника завершена", Toast.LENGTH_SHORT);
                    toast.show();
                }
                Log.w("download","eror-stop");
            }
        }else{
            Log.w("download","prog-stop");
            // A download that did not finish leaves no partial file, and the user is told unless
            // the screen was closed.
            new File(MyApp.pathFiles + "/" + itemArray.get("id") + ".mp3").delete();
            if (!((Activity)SetDownloadActivity.context).isFinishing())
                Toast.makeText(SetDownloadActivity.context, "Ошибка загрузки с сервера. Попробуйте снова через некоторое время", Toast.LENGTH_SHORT).show();
        }
    }
}; // AsyncTask
