/*
 * Shows one slide film, the item held in the static MyApp.slideItem, as a swipeable pager of
 * images, with optional per-page audio and text. onCreateView picks one of three paths: build the
 * pages from the extracted folder, unzip an existing archive in the background, or download the
 * archive with SlideDownloadFile. Each path ends in initContent, which groups the extracted files
 * by number into Slide objects. A finished download also writes the item's .nfo into its set
 * folder. MyApp.slideItem must hold a numeric "id" before the view is created, and mediaPlayer is
 * replaced each time a page with audio plays.
 */
package net.gartavel.audio.items;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;
import net.gartavel.audio.util.SerializeObject;

public class SlideFragment extends Fragment {
    private Context context;
    private Resources resources;
    /**
     * Stays null until the first page with audio plays; every stop call sits in a try/catch, which
     * also absorbs the exception a null player raises.
     */
    MediaPlayer mediaPlayer;
    SharedPreferences preferences;
    ViewPager pager;
    /**
     * Null until initContent builds the slides, which is why the sound and visibility handlers
     * check it before acting.
     */
    ImagePagerAdapter adapter;
    View contentView, soundButton, resetButton, visibilityButton, btnDelete, btnFavorites, btnBack;
    TextView lbMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached so the listeners and AsyncTask callbacks below can build toasts and strings
        // without asking the fragment again.
        this.context = getContext();
        this.resources = getResources();
        // After the process was killed the static item comes back from the saved state.
        if (MyApp.slideItem == null && savedInstanceState != null) MyApp.slideItem = (HashMap<String, String>) savedInstanceState.getSerializable("item");

        contentView = inflater.inflate(R.layout.slide_fragment, container, false);
        pager = (ViewPager) contentView.findViewById(R.id.pager);
        soundButton = contentView.findViewById(R.id.soundButton);
        resetButton = contentView.findViewById(R.id.resetButton);
        btnDelete = contentView.findViewById(R.id.btnDelete);
        btnFavorites = contentView.findViewById(R.id.btnFavorites);
        // Favorite state is simply whether "<id>.nfo" exists in the favorites folder; the heart
        // icon is set to match on every view creation.
        if (new File(MyApp.pathFavoritesSlide, MyApp.slideItem.get("id") + ".nfo").exists()) btnFavorites.setBackgroundResource(R.drawable.i40_heart);
        else btnFavorites.setBackgroundResource(R.drawable.i40_heart_o);
        btnBack = contentView.findViewById(R.id.btnBack);
        visibilityButton = contentView.findViewById(R.id.visibilityButton);
        lbMessage = (TextView) contentView.findViewById(R.id.lbMessage);

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selected means muted: selecting stops the current player, and deselecting
                // restarts audio for the page now showing.
                view.setSelected(!view.isSelected());
                if (adapter != null) {
                    if (view.isSelected())
                        try {
                            mediaPlayer.stop();
                        } catch (Exception ex) {
                        }
                    else
                        playAudio(pager.getCurrentItem());
                }
            }
        });

        visibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                if (adapter != null) {
                    // Selected means hidden, so the adapter gets the inverse of the button state.
                    adapter.setTextEnabled(!view.isSelected());
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        btnFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favorite: if the file is absent, the item map is serialized and
                // written, and only a non-empty serialization counts as added. If it is present,
                // the file is deleted and the icon reset.
                File file2save = new File(MyApp.pathFavoritesSlide, MyApp.slideItem.get("id") + ".nfo");
                if (!file2save.exists()) {
                    String json = SerializeObject.objectToString(MyApp.slideItem);
                    if (json != null && !json.equalsIgnoreCase("")) {
                        SerializeObject.WriteSettings(context, json, file2save.getParentFile().getPath(), file2save.getName());
                        Toasty.normal(context, resources.getString(R.string.favorites_added), Toast.LENGTH_SHORT).show();
                        btnFavorites.setBackgroundResource(R.drawable.i40_heart);
                    }
                } else {
                    Toasty.normal(context, resources.getString(R.string.favorites_removed), Toast.LENGTH_SHORT).show();
                    btnFavorites.setBackgroundResource(R.drawable.i40_heart_o);
                    file2save.delete();
                }
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(getActivity());
            }
        });

        // The first image "<id>/1.jpg" marks extracted content; failing that, the archive is used;
        // failing both, it is downloaded.
        File file = new File(MyApp.pathFiles, MyApp.slideItem.get("id") + "/1.jpg");
        String fileName = MyApp.slideItem.get("id") + ".zip";
        // Integer.valueOf throws NumberFormatException for a non-numeric id, so every item
        // reaching this view needs a numeric one. For example, id "650" gives "650_m.zip" and id
        // "12" gives "12.zip".
        int id = Integer.valueOf(MyApp.slideItem.get("id"));
        // slides with ids 643..709 are stored under the "_m.zip" archive name
        if (id >= 643 && id <= 709) fileName = MyApp.slideItem.get("id") + "_m.zip";
        File zipFile = new File(MyApp.pathFiles, fileName);

        Log.w("download", "zipName=" + fileName);

        if (file.exists()) {
            Log.w("download", "initContent");
            initContent();
        } else if (zipFile.exists()) {
            Log.w("download", "unzipContent");
            unzipContent();
        } else {
            Log.w("download", "zip=" + MyApp.slideItem.get("id"));
            showProgress();
            lbMessage.setText(R.string.all_loading);
            // The task receives the URL and the raw id; it needs the id again to derive the same
            // archive name.
            String linkDownloadRes = "https://" + MyApp.siteUrl + "/get.php?source=android&id=" + MyApp.slideItem.get("id") + "&ext=zip";
            // From Honeycomb on, AsyncTask runs serially by default, so the thread pool executor
            // is chosen to let the download run beside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new SlideDownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkDownloadRes, MyApp.slideItem.get("id"));
            else
                new SlideDownloadFile().execute(linkDownloadRes, MyApp.slideItem.get("id"));
        }

        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore at the top of onCreateView, so the static item survives process
        // death.
        outState.putSerializable("item", MyApp.slideItem);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the player when the fragment leaves its activity; with no player yet, the
        // exception is caught and ignored.
        try {
            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (Exception e) {
        }
    }

    public void initContent() {
        MyApp.refreshItems = true;

        File outputDir = getOutputDir();
        File[] files;
        files = outputDir.listFiles();
        // listFiles returns null when the folder is missing or unreadable; that case only warns
        // and leaves the screen open.
        if (files == null) {
            Toasty.warning(context, "Диафильм не загрузился\nУдалите его и попробуйте снова", Toast.LENGTH_LONG, true).show();
        } else if (files.length <= 2) {
            File file2del = new File(MyApp.pathFiles, MyApp.slideItem.get("id"));
            if (file2del.isDirectory()) {
                String[] files2del = file2del.list();
                for (int i = 0; i < files2del.length; i++) {
                    new File(file2del, files2del[i]).delete();
                }
            }
            new File(MyApp.pathSets + "/" + MyApp.slideItem.get("set_id"), MyApp.slideItem.get("id") + ".nfo").delete();
            new File(MyApp.pathFiles, MyApp.slideItem.get("id")).delete();

            new File(MyApp.pathFiles, MyApp.slideItem.get("id") + "_m.zip").delete();
            new File(MyApp.pathFiles, MyApp.slideItem.get("id") + ".zip").delete();

            MyApp.refreshItems = true;
            Toast.makeText(context, "Ошибка загрузки диафильма. Попробуйте снова", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {

            Map<String, File> images = new HashMap<String, File>();
            Map<String, File> audios = new HashMap<String, File>();
            Map<String, File> texts = new HashMap<String, File>();


            // Files are grouped by the part before the last dot: "3.jpg", "3.mp3" and "3.txt" all
            // land under key "3". Names without a dot get an empty name and extension and match
            // none of the maps.
            for (File file : files) {
                Log.w("file",file.getName());
                String ext = "";
                String name = "";
                if (file.getName().contains(".")) {
                    name = file.getName().substring(0, file.getName().lastIndexOf('.'));
                    ext = file.getName().substring(file.getName().lastIndexOf('.') + 1);
                }
                if ((ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png")) && !name.isEmpty()) {
                    images.put(name, file);
                }
                if (ext.equalsIgnoreCase("mp3")) {
                    audios.put(name, file);
                }
                if (ext.equalsIgnoreCase("txt")) {
                    texts.put(name, file);
                }
            }

            // Only image names that parse as integers become pages, so "cover.jpg" is dropped.
            // Sorting as integers puts 10 after 9, which string order would not.
            List<Integer> keys = new ArrayList<Integer>(images.size());
            for (String key : images.keySet()) {
                try {
                    keys.add(Integer.parseInt(key));
                } catch (Exception e) {}
            }

            Collections.sort(keys);
            List<Slide> list = new ArrayList<Slide>(keys.size());
            boolean audioEnabled = false;

            for (int key : keys) {
                String skey = String.valueOf(key);

                Slide slide = new Slide();
                // The label uses the file number over the page count, e.g. key 3 of 12 images
                // gives "3/12".
                slide.setPage(String.valueOf(key) + "/" + String.valueOf(keys.size()));
                slide.setImageFile(images.get(skey));

                // Audio and text are looked up by String.valueOf(key), the same string form the
                // image key parses to.
                if (audios.containsKey(skey)) {
                    slide.setAudio(audios.get(skey));
                    audioEnabled = true;
                }

                if (texts.containsKey(skey)) {
                    slide.setDescription(getStringFromFile(texts.get(skey)));
                }
                list.add(slide);
            }

            // The sound button appears only if at least one page has audio.
            soundButton.setVisibility(audioEnabled ? View.VISIBLE : View.GONE);

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                @Override public void onPageSelected(int position) {
                    playAudio(position);
                }
                @Override public void onPageScrollStateChanged(int state) { }
            });

            adapter = new ImagePagerAdapter(list);
            // Takes the current button state, so a text toggle made while content was still
            // loading still applies.
            adapter.setTextEnabled(!visibilityButton.isSelected());
            pager.setAdapter(adapter);
            // The first page's audio is started directly once the adapter is set; later pages
            // start from onPageSelected.
            playAudio(0);
        }
    }


    private void playAudio(int position) {
        // Muted returns before touching the player. Otherwise the old audio is stopped even when
        // the new page has none, so silent pages stay silent.
        if (soundButton.isSelected()) return;
        Slide slide = adapter.getSlide(position);
        try {
            mediaPlayer.stop();
        } catch (Exception ex) { }

        if (slide.getAudio() != null) {
            try {
                // A new player is created for every page, and the previous one is released.
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(slide.getAudio().getAbsolutePath());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception ex) {             }
        }
    }

    /**
     * Reads with the platform default charset and appends "\n" after every line, so non-empty
     * output always ends in a newline; getStringFromFile trims it.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Returns null on any read error, and that null is what setDescription receives for the page.
     */
    public static String getStringFromFile(File file) {
        try {
            FileInputStream fin = new FileInputStream(file);
            String ret = convertStreamToString(fin);
            fin.close();
            return ret.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "<pathFiles>/<id>" is the single extraction folder shared by initContent, Unzipper and
     * dirChecker.
     */
    private File getOutputDir() {
        return new File(MyApp.pathFiles, MyApp.slideItem.get("id"));
    }

    private void showProgress() {
        View pb = contentView.findViewById(R.id.progressBar);
        pb.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        View pb = contentView.findViewById(R.id.progressBar);
        pb.setVisibility(View.GONE);
    }

    public void showDeleteDialog(final Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.audio_deleteTitle);
        dialogBuilder.setMessage(R.string.audio_deleteText);

        dialogBuilder.setPositiveButton(R.string.all_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Same cleanup as the broken-download case in initContent: folder contents, the
                // set's .nfo, the folder and both archive names.
                File file2del = new File(MyApp.pathFiles, MyApp.slideItem.get("id"));
                if (file2del.isDirectory()) {
                    String[] files2del = file2del.list();
                    for (int i = 0; i < files2del.length; i++) {
                        new File(file2del, files2del[i]).delete();
                    }
                }
                new File(MyApp.pathSets + "/" + MyApp.slideItem.get("set_id"), MyApp.slideItem.get("id") + ".nfo").delete();

                new File(MyApp.pathFiles, MyApp.slideItem.get("id")).delete();

                new File(MyApp.pathFiles, MyApp.slideItem.get("id") + "_m.zip").delete();
                new File(MyApp.pathFiles, MyApp.slideItem.get("id") + ".zip").delete();

                // getFragmentManager can return null once the fragment is detached, hence the
                // check before popping.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStackImmediate();
                }
                MyApp.refreshItems = true;

                getActivity().finish();
            }
        });
        // A null listener means Cancel just dismisses the dialog.
        dialogBuilder.setNegativeButton(R.string.all_cancel, null);
        dialogBuilder.show();
    }

    class SlideDownloadFile extends AsyncTask<String, Integer, Integer> {
        public SlideDownloadFile() {
        }

        /**
         * The last percentage published, written on the main thread; onPostExecute reads it as the
         * download's outcome.
         */
        int curProgress;
        InputStream dlStream;

        @Override
        protected Integer doInBackground(String... aurl) {
            int count;
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();
                // The stream is held in a field of this task, so each download reads its own.
                dlStream = new BufferedInputStream(url.openStream());
                String fileName = aurl[1] + ".zip";
                int id = Integer.valueOf(aurl[1]);
                if (id >= 643 && id <= 709) fileName = aurl[1] + "_m.zip";
                // Uses the same archive-name rule as onCreateView and Unzipper; all three must
                // agree or the archive won't be found.
                OutputStream output = new FileOutputStream(MyApp.pathFiles + "/" + fileName);

                byte data[] = new byte[1024];
                long total = 0;
                while ((count = dlStream.read(data)) != -1) {
                    total += count;
                    // total is a long, so total * 100 does not overflow int for large archives.
                    // For example, 512000 of 1024000 bytes gives 50. With no length (-1) it is
                    // unknown until the end.
                    if (lenghtOfFile > 0)
                        publishProgress((int) (total * 100 / lenghtOfFile));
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
            // The result is always 0; success or failure travels only through curProgress.
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            curProgress = progress[0];
            Log.v("pr=", progress[0].toString() + "%");
            // Shows, e.g., "<loading text> 50%"; the final call in doInBackground leaves either
            // 100 or 0.
            lbMessage.setText(resources.getString(R.string.all_loading) + " " + progress[0].toString() + "%");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            hideProgress();
            lbMessage.setText(R.string.all_processing);
            Log.w("dl done", String.valueOf(curProgress));
            // Progress updates are delivered on the main thread before onPostExecute, so
            // curProgress is the final value published, 100 or 0.
            if(curProgress >= 99){
                try {
                    // unzipContent only starts another task; the .nfo write below runs at once,
                    // not after extraction.
                    unzipContent();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

                String json = SerializeObject.objectToString(MyApp.slideItem);
                if (json != null && !json.equalsIgnoreCase("")) {
                    // The set folder is created if missing, and "<id>.nfo" inside it records the
                    // item in its set.
                    File dirSet = new File(MyApp.pathSets + "/" + MyApp.slideItem.get("set_id"));
                    if (!dirSet.exists())
                        dirSet.mkdirs();
                    SerializeObject.WriteSettings(context, json, MyApp.pathSets + "/" + MyApp.slideItem.get("set_id"), MyApp.slideItem.get("id") + ".nfo");
                }
            } else {
                // On failure the folder, both archive names and the .nfo are removed, so the next
                // open starts a fresh download.
                new File(MyApp.pathFiles, MyApp.slideItem.get("id")).delete();

                new File(MyApp.pathFiles, MyApp.slideItem.get("id") + "_m.zip").delete();
                new File(MyApp.pathFiles, MyApp.slideItem.get("id") + ".zip").delete();

                new File(MyApp.pathSets + "/" + MyApp.slideItem.get("set_id"), MyApp.slideItem.get("id") + ".nfo").delete();
            }
        }
    }

    public void unzipContent() {
        // Each call starts a new Unzipper on the default executor; it always reads the archive for
        // the current MyApp.slideItem.
        new Unzipper().execute();
    }

    class Unzipper extends AsyncTask<Void, Void, Exception> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Same id-range rule as the download, e.g. id 700 reads "700_m.zip".
                String fileName = MyApp.slideItem.get("id") + ".zip";
                int id = Integer.valueOf(MyApp.slideItem.get("id"));
                if (id >= 643 && id <= 709) fileName = MyApp.slideItem.get("id") + "_m.zip";
                FileInputStream fis = new FileInputStream(MyApp.pathFiles + "/" + fileName);
                ZipInputStream zis = new ZipInputStream(fis);
                ZipEntry ze = null;
                File dir = getOutputDir();
                if (!dir.exists()) {
                    dir.mkdir();
                }

                // Entries are handled in stream order: directory entries become folders, and file
                // entries are written under the film folder.
                while ((ze = zis.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        dirChecker(ze.getName());
                    } else {
                        File f = new File(dir, ze.getName());
                        // Entries whose canonical path resolves outside the film folder, such as
                        // "../x.jpg", are skipped.
                        if (!isInside(dir, f)) {
                            continue;
                        }
                        FileOutputStream fout = new FileOutputStream(f);

                        // bin reads from zis until -1, the end of the current entry. Only bout is
                        // closed, which closes fout, so zis stays open for the next entry.
                        BufferedInputStream bin = new BufferedInputStream(zis);
                        BufferedOutputStream bout = new BufferedOutputStream(fout);
                        int c;

                        while ((c = bin.read()) != -1) {
                            bout.write(c);
                        }

                        zis.closeEntry();
                        bout.close();
                    }

                }
                zis.close();
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception ex) {
            // On an extraction error no content is built; the user is told to delete the film and
            // try again.
            if (ex == null) {
                // initContent now scans the freshly extracted folder.
                hideProgress();
                initContent();
            } else {
                hideProgress();
                Toasty.warning(context, "Диафильм не загрузился\nУдалите его и попробуйте снова", Toast.LENGTH_LONG, true).show();
            }
        }

        private void dirChecker(String dirName) {
            File f = new File(getOutputDir(), dirName);
            try {
                // An IOException while resolving the canonical path leaves the folder uncreated.
                if (!isInside(getOutputDir(), f)) return;
            } catch (IOException e) {
                return;
            }
            if (!f.isDirectory()) f.mkdirs();
        }

        private boolean isInside(File base, File f) throws IOException {
            String basePath = base.getCanonicalPath();
            String path = f.getCanonicalPath();
            // The separator suffix keeps a sibling like "/files/12x" from counting as inside
            // "/files/12".
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        }
    }
}
