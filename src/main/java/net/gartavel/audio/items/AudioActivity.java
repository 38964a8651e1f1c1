/*
 * Shows one audio item held in the static item map and handles downloading, playing and organising
 * it. onCreate reads the item, index and saved flag from the intent, connects a MediaBrowserCompat
 * to MusicService and calls updateView, which draws the item, wires the controls and subscribes to
 * the media session's playback state. Play and pause go through the injected playerDispatcher and
 * the playlist kept in MyApp, so dependencyInject must have set playerDispatcher before updateView
 * runs. Two java.util.Timer objects share state with the UI thread: mTimer polls the player once a
 * second to detect a track's end, and playTimer counts down the sleep timer. Playlists, favorites
 * and downloaded files are plain files; changes to playlists and favorites are also sent to the
 * server through AsyncSend.
 */
package net.gartavel.audio.items;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brkckr.circularprogressbar.CircularProgressBar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import es.dmoral.toasty.Toasty;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import net.gartavel.audio.BaseActivity;
import net.gartavel.audio.ItemRatingsListActivity;
import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;
import net.gartavel.audio.di.AppComponent;
import net.gartavel.audio.media.MediaSessionConnection;
import net.gartavel.audio.media.MediaUtils;
import net.gartavel.audio.media.PlayerDispatcher;
import net.gartavel.audio.media.MusicService;
import net.gartavel.audio.util.SerializeObject;
import net.gartavel.audio.util.Utils;
import net.gartavel.audio.util.loader.AsyncSend;

public class AudioActivity extends BaseActivity {
    private final String TAG = "AudioActivity";
    /**
     * Refers to this activity; inner listeners and dialogs use it where a Context is needed for
     * toasts and builders.
     */
    private Context context =this;
    /**
     * Static, so the displayed item survives outside any one instance; gotoNext and the previous
     * button replace it, and nearly every handler reads its "id", "name", "duration", "rating",
     * "set_id", "page_id" or "mp3_size" keys.
     */
    public static HashMap<String, String> item;

    private Handler handler;

    private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
    private TableLayout tlTimer;

    /**
     * Sleep-timer length in seconds, 15 * 60 = 900 by default; the plus and minus handlers change
     * it in 60-second steps, the countdown lowers it by one each second, and timerStop puts it
     * back to 900.
     */
    int timerSecs = 15*60;
    int rating = 0;

    private Button btnBack;
	private ImageButton btnNext;
	private ImageButton btnPrevious;
	private ImageButton btnRepeatAll;
	private ImageButton btnRepeatThis;
    /**
     * These buttons are static, so each onCreate reassigns them and the static fields keep
     * pointing at the newest activity's views.
     */
    public static Button btnPlay;
    private static Button btnPlayTitle;
    public static Button btnHint;
    public static Button btnPopupClose;
	public static Button btnTimer;
    private MaterialDialog dialogTimer;
    private TextView lbTimerTime;
    private TextView lbTimerRecs;
    public static Button btnDelete;
	public static Button btnFavorites;
	public static Button btnPlaylist;
	private Button btnRating;
	private CircularProgressBar cpb;
    public ImageView ivImage;
    public TextView lbMessage;
    public TextView lbTitle;
    public TextView lbCurTime;
	public TextView lbDuration;
    public TextView lbPopupText;
    public TextView lbPopupTitle;
	public SeekBar seekBar;
    private TableLayout tlPopup;

    /**
     * Set from getResources() in onCreate and used by dialog builders and toasts for colours and
     * strings.
     */
    public static Resources resources;
    public static InputStream dlStream;

	/**
	 * Once-a-second poller created by startUpdatingWithTimer; it is cancelled when the item
	 * changes, on pause, by stopTimerCallback, and in onDestroy when the activity is finishing.
	 */
	public static Timer mTimer;
    /**
     * Countdown for the sleep timer, started by the timer dialog's positive button and cancelled
     * by timerStop.
     */
    public static Timer playTimer;
	/**
	 * True when the current item's mp3 is on disk; playPause uses it to choose between playing and
	 * downloading, and DownloadFile sets it after a successful download.
	 */
	static boolean isSaved = false;
	/**
	 * Both repeat flags are static, so they persist across instances and are read by the polling
	 * timer when a track ends.
	 */
	static boolean isRepeatThis = false;
	static boolean isRepeatAll = false;
	/**
	 * Position of item within MyApp.tmpPlaylist; it comes from the "currentPlayIx" extra, which
	 * yields 0 when absent, and gotoNext or the previous button move it by one.
	 */
	public int currentIx = 0;

    /**
     * Connected in onCreate and disconnected in onDestroy only when the activity is finishing.
     */
    private MediaBrowserCompat mediaBrowserCompat;
    private Intent playIntent;
    /**
     * Subscription to the session's playback state; each updateView disposes the old one before
     * subscribing again so listeners don't pile up.
     */
    private Disposable playbackSubscription;

    /**
     * Interval that refreshes the seek bar and elapsed time; rescheduleProgressUpdate replaces it
     * on every state change and every user seek.
     */
    private Disposable progressUpdater;
    /**
     * Last state received from the session; it stays null until the first emission, and while null
     * updateProgress does nothing.
     */
    private PlaybackStateCompat playbackState;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_view);

        handler = new Handler();

        resources = getResources();

		// The one editor is shared by the rating prompt, the play counter and the saved resume
		// positions; each of them commits its own changes.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();

		// The "array" extra carries the serialized item map. Without extras the static item keeps
		// whatever an earlier screen left in it, and updateView reads it regardless.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			item = (HashMap<String, String>) extras.getSerializable("array");
			isSaved = extras.getBoolean("saved");
			currentIx = extras.getInt("currentPlayIx");
			// Even when the caller did not mark the item saved, an existing <id>.mp3 in the files
			// folder counts as downloaded.
			if (!isSaved)
			    isSaved = new File(MyApp.pathFiles, item.get("id") + ".mp3").exists();
		}

		cpb = (CircularProgressBar) findViewById(R.id.cpb);

        btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
		btnRepeatThis = (ImageButton) findViewById(R.id.btnRepeatThis);
		btnRepeatAll = (ImageButton) findViewById(R.id.btnRepeatAll);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlayTitle = (Button) findViewById(R.id.btnPlayTitle);
		btnPlaylist = (Button) findViewById(R.id.btn_playlist);
		btnRating = (Button) findViewById(R.id.btnRating);
		btnFavorites = (Button) findViewById(R.id.btnFavorites);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnHint = (Button) findViewById(R.id.btnHint);
		btnTimer = (Button) findViewById(R.id.btnTimer);
        btnPopupClose = (Button) findViewById(R.id.btnPopupClose);

        ivImage = (ImageView) findViewById(R.id.ivImage);
        lbMessage = (TextView) findViewById(R.id.lbMessage);
        lbCurTime = (TextView) findViewById(R.id.lbCurTime);
		lbDuration = (TextView) findViewById(R.id.lbDuration);
		lbTitle = (TextView) findViewById(R.id.lbTitle);
        lbPopupText = (TextView) findViewById(R.id.lbPopupText);
        lbPopupTitle = (TextView) findViewById(R.id.lbPopupTitle);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		tlPopup = (TableLayout) findViewById(R.id.tlPopup);

		btnPlay.setTypeface(MyApp.faceBold);
		btnFavorites.setTypeface(MyApp.faceBold);
		btnDelete.setTypeface(MyApp.faceBold);
        btnHint.setTypeface(MyApp.faceBold);
        btnTimer.setTypeface(MyApp.faceBold);
        btnPopupClose.setTypeface(MyApp.faceBold);
        lbPopupTitle.setTypeface(MyApp.faceReg);
        lbMessage.setTypeface(MyApp.faceReg);
        lbCurTime.setTypeface(MyApp.faceBold);
        lbDuration.setTypeface(MyApp.faceBold);
        lbPopupText.setTypeface(MyApp.faceReg);
        btnRating.setTypeface(MyApp.faceReg);
        lbTitle.setTypeface(MyApp.faceBold);
		seekBar.setProgressDrawable(resources.getDrawable(
				R.drawable.apptheme_scrubber_progress_horizontal_holo_light));
        // Stays disabled until updateProgress enables it, which happens only while this same item
        // is playing.
        seekBar.setEnabled(false);

        btnHint.setText(R.string.audio_hint);
	    btnTimer.setText(R.string.audio_timer);
	    btnPopupClose.setText(R.string.all_close);
		btnDelete.setText(R.string.audio_delete);

        // Reads a serialized list of hint maps from hint_<currentTypeId>.nfo under the root folder
        // and shows the "header" and "text" of one entry chosen at random.
        btnHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = SerializeObject.ReadSettings(getApplicationContext(),
                        MyApp.pathRoot, "hint_" + MyApp.currentTypeId + ".nfo");
                // A null or empty settings string means no hints are stored for this type, so the
                // click does nothing.
                if(str != null && !str.equalsIgnoreCase("")) {
                    Object obj = SerializeObject.stringToObject(str);
                    if (obj instanceof ArrayList<?>) {
                        ArrayList<HashMap<String, String>> array = (ArrayList<HashMap<String, String>>) obj;

                        Random rand = new Random();
                        // nextInt(size) returns 0 to size - 1; with five hints any of indexes 0
                        // through 4 can come up.
                        int index= rand.nextInt(array.size());

                        new MaterialDialog.Builder(AudioActivity.this)
                                .typeface(MyApp.faceBold, MyApp.faceReg)
                                .title(array.get(index).get("header"))
                                .titleColorRes(R.color.black)
                                .itemsColorRes(R.color.mainDark)
                                .titleGravity(GravityEnum.CENTER)
                                .content(array.get(index).get("text"))
                                .positiveText("Закрыть")
                                .positiveColor(resources.getColor(R.color.mainDark))
                                .show();
                    }
                }
            }
        });

        btnPopupClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                tlPopup.setVisibility(View.GONE);
			}
		});

		btnTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // autoDismiss(false) keeps the dialog open while the plus and minus controls in
                // its custom layout call btnTimerPlus and the related methods; only the positive
                // and negative callbacks dismiss it.
                dialogTimer = new MaterialDialog.Builder(AudioActivity.this)
                        .typeface(MyApp.faceBold, MyApp.faceReg)
                        .title("Таймер")
                        .customView(R.layout.dialog_timer, true)
                        .titleColorRes(R.color.black)
                        .itemsColorRes(R.color.mainDark)
                        .titleGravity(GravityEnum.CENTER)
                        .positiveText("Применить")
                        .negativeText("Выключить таймер")
                        .autoDismiss(false)
                        .positiveColor(resources.getColor(R.color.mainDark))
                        .negativeColor(resources.getColor(R.color.darkGray))

                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(final MaterialDialog dialog, DialogAction which) {
                                // Cancelling any running countdown first keeps timerSecs from
                                // being decremented by two timers at once.
                                if (playTimer != null)
                                    playTimer.cancel();
                                playTimer = new Timer();
                                // Zero delay and a period of 1000 ms: the first tick runs at once,
                                // so a 900-second setting shows 899 right away.
                                playTimer.scheduleAtFixedRate(new TimerTask() {
                                    public void run() {
                                        // Timer tasks run on a background thread, so the button
                                        // text is changed via runOnUiThread.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    timerSecs--;
                                                    btnTimer.setText("(" + String.valueOf(MyApp.timerRecs) + ") " + MyApp.time2str(timerSecs));
                                                    // On reaching zero the countdown calls
                                                    // timerStop(true), which cancels this timer, stops
                                                    // playback and resets timerSecs to 900.
                                                    if (timerSecs <= 0)
                                                        timerStop(true);
                                                } catch (Exception e) {}
                                            }
                                        });
                                    }
                                }, 0, 1000);
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(final MaterialDialog dialog, DialogAction which) {
                                timerStop(false);
                                dialog.dismiss();
                            }
                        })

                        .show();

                // These lookups come after show() because the builder inflates the custom view;
                // the fields are then reused by the plus and minus handlers and by timerStop.
                lbTimerTime = (TextView) dialogTimer.findViewById(R.id.lbTimerTime);
                lbTimerTime.setTypeface(MyApp.faceBold);
                // Shows whole minutes by integer division, so 900 seconds shows 15 and 899 shows
                // 14.
                lbTimerTime.setText(Integer.toString(timerSecs/60));

                lbTimerRecs = (TextView) dialogTimer.findViewById(R.id.lbTimerRecs);
                lbTimerRecs.setTypeface(MyApp.faceBold);
                lbTimerRecs.setText(Integer.toString(MyApp.timerRecs));
            }
        });

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();
			}
		});

		// Searches playlist files 1.dat through 8.dat for an entry with this item's id and offers
		// removal for each match; break leaves only the inner loop, so an item in two playlists
		// raises two dialogs.
		btnPlaylist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isFound = false;
				for (int cnt = 1; cnt <= 8; cnt++) {
					ArrayList<HashMap<String, String>> playlist = MyApp.file2array(MyApp.pathPlaylist, String.valueOf(cnt) + ".dat");
					if (playlist != null) {
						for (int ix = 0; ix < playlist.size(); ix++) {
							if (playlist.get(ix).get("id").equals(AudioActivity.item.get("id"))) {
							    showPlaylistExistDialog(cnt, ix);
								isFound = true;
								break;
							}
						}
					}
				}
                // When no playlist holds the item, the user picks one to add it to.
                if (!isFound)
				    showPlaylistDialog();
			}
		});

		btnRating.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                String id = AudioActivity.item.get("id"); 
                // A rating that parses is shown with one decimal, for example "4" becomes "4.0";
                // one that does not (an unrated item's "") keeps its raw value.
                String r = AudioActivity.item.get("rating");
                try { r = String.format("%.1f", Float.valueOf(r)); } catch (Exception e) {}

                // The ratings screen gets the item id and the rating already formatted by the
                // lines above.
                Intent intent = new Intent(AudioActivity.this, ItemRatingsListActivity.class);
                intent.putExtra("itemId", id)
                        .putExtra("itemRating", r);
                AudioActivity.this.startActivity(intent);
			}
		});

        // music service
        final ComponentName serviceComponent = new ComponentName(this, MusicService.class);
        // The intent extras are passed as root hints to MusicService; the connection callback
        // below only calls super.
        mediaBrowserCompat = new MediaBrowserCompat(this, serviceComponent,
                connectionCallback, getIntent().getExtras());
        mediaBrowserCompat.connect();


        // Runs before the title-sound check because it needs item and playerDispatcher; it draws
        // the item and wires every playback control.
        updateView();

        // Captured once so the title-sound listener plays the sound of the item that was shown
        // when the screen opened.
        String itemId = item.get("id");
        // Hidden until the name sound exists, either already on disk or after DownloadTitleSound
        // finishes.
        btnPlayTitle.setVisibility(View.GONE);
        btnPlayTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "btnPlayTitle clicked for item:" + item.get("id"));
                // play title sound
                try {
                    // A new MediaPlayer on each click plays <pathTitles>/<id>.mp3; prepare() is
                    // synchronous, and any error is only logged.
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(MyApp.pathTitles + "/" + itemId + ".mp3");
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    Log.e(TAG,e.getMessage());
                }

                // The hint toast appears whether or not the sound could be played.
                Toasty.normal(context, getResources().getString(R.string.item_nameDoubleClick), Toast.LENGTH_LONG)
                        .show();
            }
        });

        // check if title sound is downloaded to sd card and download it when it doesn't
        File obj = new File(MyApp.pathTitles + "/" + itemId + ".mp3");
        // Only a missing file triggers a download; DownloadTitleSound deletes a partial file so
        // this check fires again next time.
        if (!obj.exists()) {
            Log.d(TAG, itemId + ".mp3 doesn't exists locally, so download it");
            new DownloadTitleSound().execute(itemId);
        }
        else
            btnPlayTitle.setVisibility(View.VISIBLE);
	}

    /**
     * Filled in by dependencyInject through the app component; updateView, playPause and the
     * timers all call it.
     */
    @Inject
    PlayerDispatcher playerDispatcher;
    /**
     * Asks to remove the item from playlist number playlist_num, where i is the index the playlist
     * button's scan found. On confirm the file is reloaded, entry i removed, the file rewritten,
     * and a remove event with the item id and playlist number sent to the server.
     */
    public void showPlaylistExistDialog(final int playlist_num, final int i) {
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this);
        alert_dialog.setTitle("Уже есть");
        alert_dialog.setMessage("Это произведение уже добавлено в плейлист №" + String.valueOf(playlist_num) + ".\nВы хотите удалить его оттуда?");
        alert_dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The file is read again when the user confirms, and the index from the earlier
                // scan is applied to that fresh copy.
                ArrayList<HashMap<String, String>> playlist = MyApp.file2array(MyApp.pathPlaylist, String.valueOf(playlist_num) + ".dat");
                playlist.remove(i);
                MyApp.array2file(playlist, MyApp.pathPlaylist, String.valueOf(playlist_num) + ".dat");

                Toasty.normal(context, "Запись удалена из плейлиста №" + String.valueOf(playlist_num)).show();

                // send to the server
                JsonObject obj = new JsonObject();
                obj.addProperty("item_id", item.get("id"));
                obj.addProperty("pl_num", String.valueOf(playlist_num));

                // The body is a small JSON object such as {"item_id":"123","pl_num":"2"},
                // URL-encoded into the data field of the form string that AsyncSend gets along
                // with the endpoint path.
                String data = new Gson().toJson(obj);
                if (data != null)
                    new AsyncSend().execute("api/user_sync", "type=playlist&subtype=remove&data=" + URLEncoder.encode(data));
            }
        });
        alert_dialog.setNegativeButton("Нет", null);
        alert_dialog.show();
    }

    /**
     * Shows the not-enough-space message with one button that only closes the dialog.
     */
    public void showFreeSpaceDialog(Activity activity) {
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(activity);
        alert_dialog.setTitle(R.string.audio_spaceTitle);
        alert_dialog.setMessage(R.string.audio_spaceText);
        alert_dialog.setPositiveButton(R.string.all_yes, null);
        alert_dialog.show();
    }

    /**
     * On confirm, removes the item's metadata file and its mp3, zip and jpg files, strips it from
     * all eight playlist files and from MyApp's playlist, flags items for refresh and closes the
     * screen. File.delete just returns false for a missing file, so absent files don't stop the
     * rest.
     */
    public void showDeleteDialog() {
        MaterialDialog alert_dialog = new MaterialDialog.Builder(AudioActivity.this)
                .typeface(MyApp.faceBold, MyApp.faceReg)
                .title(R.string.audio_deleteTitle)
                .titleColorRes(R.color.black)
                .itemsColorRes(R.color.mainDark)
                .titleGravity(GravityEnum.CENTER)
                .content(R.string.audio_deleteText)
                .positiveText(R.string.all_delete)
                .negativeText(R.string.all_cancel)
                .positiveColor(resources.getColor(R.color.mainDark))
                .negativeColor(resources.getColor(R.color.darkGray))

                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        new File(MyApp.pathSets + "/" + item.get("set_id"), item.get("id") + ".nfo").delete();
                        new File(MyApp.pathFiles, item.get("id") + ".mp3").delete();
                        new File(MyApp.pathFiles, item.get("id") + ".zip").delete();
                        new File(MyApp.pathFiles, item.get("id") + ".jpg").delete();

                        // Each existing playlist file is rewritten after the scan, whether or not
                        // anything was removed from it.
                        for (int cnt = 1; cnt <= 8; cnt++) {
                            ArrayList<HashMap<String, String>> playlist = MyApp.file2array(MyApp.pathPlaylist, String.valueOf(cnt) + ".dat");
                            if (playlist != null) {
                                for (int ix = 0; ix < playlist.size(); ix++) {
                                    if (playlist.get(ix).get("id").equals(item.get("id")))
                                        playlist.remove(ix);
                                }
                                MyApp.array2file(playlist, MyApp.pathPlaylist, String.valueOf(cnt) + ".dat");
                            }
                        }
                        // The stored playlist files and MyApp's in-memory playlist are separate,
                        // so both are updated.
                        MyApp.removeFromPlaylist(item.get("id"));
                        // Tells code that reads MyApp.refreshItems that the item list has changed.
                        MyApp.refreshItems = true;
                        finish();
                    }
                })
                .show();
    }

    /**
     * Adds the item to the playlist the user picks and reports the addition to the server. No
     * duplicate check is done here; the playlist button only opens this dialog when no playlist
     * already holds the item.
     */
    public void showPlaylistDialog() {

        String[] stringArray = {"Плейлист №1", "Плейлист №2", "Плейлист №3", "Плейлист №4", "Плейлист №5", "Плейлист №6", "Плейлист №7", "Плейлист №8"};

        new MaterialDialog.Builder(context)
                .typeface(MyApp.faceBold, MyApp.faceReg)
                .title("В какой плейлист добавить это призведение?")
                .titleColorRes(R.color.black)
                .itemsColorRes(R.color.mainDark)
                .titleGravity(GravityEnum.CENTER)
                .items(stringArray)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        // The list index is zero-based and the files are one-based: picking the
                        // third row (which = 2) writes "3.dat".
                        String plName = String.valueOf(which + 1) + ".dat";
                        ArrayList<HashMap<String, String>> playlist = MyApp.file2array(MyApp.pathPlaylist, plName);
                        // A playlist file that does not exist yet starts as an empty list.
                        if (playlist == null)
                            playlist = new ArrayList<>();
                        playlist.add(item);
                        MyApp.array2file(playlist, MyApp.pathPlaylist, plName);
                        // Dropping ".dat" from the file name gives the playlist number used in the
                        // toast and the sync body, for example "3".
                        Toasty.normal(context, "Запись добавлена в плейлист №" + plName.replace(".dat", "")).show();

                        // send to the server
                        JsonObject obj = new JsonObject();
                        obj.addProperty("item_id", item.get("id"));
                        obj.addProperty("pl_num", plName.replace(".dat", ""));

                        String data = new Gson().toJson(obj);
                        if (data != null) {
                            new AsyncSend().execute("api/user_sync", "type=playlist&subtype=add&data=" + URLEncoder.encode(data));
                        }
                    }
                })
                .show();
    }

    /**
     * Prompts for a store rating. The positive button records LeftMark and opens the store by its
     * market: URI, falling back to the web page when no app handles that URI; the negative button
     * only closes the dialog.
     */
    public void showMarkDialog() {
        new MaterialDialog.Builder(this)
                .typeface(MyApp.faceBold, MyApp.faceReg)
                .title("Ваша оценка")
				.content("Это займет всего 5 секунд.\n"
                        + "Просто оцените это приложение по шкале от 1 до 5. "
                        + "Нам очень поможет ваша оценка. "
                        + "Спасибо")
                .titleColorRes(R.color.black)
                .itemsColorRes(R.color.mainDark)
                .titleGravity(GravityEnum.CENTER)
					.positiveText("Поставить оценку")
					.negativeText("Позже")
					.positiveColor(resources.getColor(R.color.mainDark))
					.negativeColor(resources.getColor(R.color.darkGray))
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							// Stored before the store opens, so the LeftMark check in playPause
							// would skip the prompt from then on.
							editor.putBoolean("LeftMark", true);
							editor.commit();

							Uri uri = Uri.parse("market://details?id=net.gartavel.audio");
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							// These flags open the store as a separate document task that is not
							// kept in history.
							goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
									Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
									Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							try {
								startActivity(goToMarket);
							} catch (ActivityNotFoundException e) {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id=net.gartavel.audio")));
							}							
						}
					})
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							dialog.dismiss();
						}
					})
				.show();
    }

	@Override
	protected void onDestroy() {
		// The timer and media-browser connection are released only when the activity is really
		// finishing, not when it is destroyed to be recreated.
		if (isFinishing()) {
			Log.w("audio", "unbind");
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			// service binding
			mediaBrowserCompat.disconnect();
		}

        // Both subscriptions refer to this instance's views, so they are disposed on every
        // destroy.
        if (playbackSubscription != null) {
            playbackSubscription.dispose();
            playbackSubscription = null;
        }

        if (progressUpdater != null) {
            progressUpdater.dispose();
            progressUpdater = null;
        }
		super.onDestroy();
	}

	/**
	 * Downloads an item's mp3 to <pathFiles>/<id>.mp3, showing the percentage on the play button
	 * and the ring. param[0] is the URL and param[1] the id used for the file name. As an inner
	 * class it can call updateView and change currentIx and isSaved once the download ends.
	 */
	final class DownloadFile extends AsyncTask<String, Integer, Integer> {

	    Button btnPlay;
	    TextView lbMessage;
	    int currentIndex;
	    HashMap<String, String> itemArray;

	    private CircularProgressBar cpb;
    	private final String TAG = "DownloadFile";
	    int curProgress;

    	/**
    	 * The constructor runs on the calling thread and switches the play button to the white
    	 * circular background before onPreExecute shows 0%.
    	 */
    	public DownloadFile(HashMap<String, String> item, final Button btnPlay, CircularProgressBar cpbLocal, TextView label, int index) {
    		this.btnPlay = btnPlay;
    		cpb = cpbLocal;
    		this.lbMessage = label;
    		this.itemArray = item;
    		this.currentIndex = index;
    		btnPlay.setBackgroundResource(R.drawable.circular_white);
    	}

		@Override
		protected Integer doInBackground(String... param) {
            try {
                int fileLength;

                URL url = new URL(param[0]);

                // setFollowRedirects is static, so it applies to every HttpURLConnection created
                // afterwards in the process.
                HttpURLConnection.setFollowRedirects(true);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                connection.setDoInput(true); // Allow Inputs
                // Sixty-second connect and read timeouts; a timeout throws and the download is
                // reported as failed.
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);

                connection.connect();
                // getContentLength returns -1 when the server sends no length or the length does
                // not fit in an int.
                fileLength = connection.getContentLength();


                // Input streams to read file - with 8k buffer
                InputStream inputStream = new BufferedInputStream(url.openStream());

                // Output stream to write file
                String strOutput = MyApp.pathFiles + "/" + param[1] + ".mp3";

                Log.i(TAG, "strOutput=" + strOutput + "; fileLength = " + fileLength + "; param[0] = " + param[0]);

                OutputStream outputStream = new FileOutputStream(strOutput);

                byte data[] = new byte[1024];
                int count;
                long total = 0;
                while ((count = inputStream.read(data)) != -1) {
                    // total is a long, so total * 100 doesn't overflow even past 2147483647 / 100,
                    // about 21 MB, where int arithmetic would.
                    total += count;
                    // The percentage is the bytes read so far over the reported length. For
                    // example, 512000 of 1024000 bytes gives 50. With no length (-1) it is
                    // unknown until the end.
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    // writing data to file
                    outputStream.write(data, 0, count);
                }

                // flushing output
                outputStream.flush();

                // closing streams
                outputStream.close();
                inputStream.close();
                connection.disconnect();
                // The last percentage is 100 only when every byte came (with no length: any).
                publishProgress((fileLength > 0 ? total == fileLength : total > 0) ? 100 : 0);

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                // A failed download must not count as complete, whatever it reached.
                publishProgress(0);
            }
            // The return value is always 0; onPostExecute judges success from the last published
            // progress instead.
            return 0;
		}

        /**
         * With this at 100, the success test curProgress >= maxLength - 1 means 99 or more.
         */
        private int maxLength = 100;

        @Override
		protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
			lbMessage.setText(""); 
			btnPlay.setText("");
			btnPlay.setEnabled(true);
			if (curProgress >= maxLength - 1) {
                try {
                    // The "saved" tag makes playPause treat this button as downloaded even when
                    // isSaved is false; decoding the drawable can throw OutOfMemoryError, which is
                    // caught so the rest of the success path still runs.
                    btnPlay.setBackgroundResource(R.drawable.btn_play_blue);
                    btnPlay.setTag("saved");
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }

                // Writes the serialized item map as <pathSets>/<set_id>/<id>.nfo, creating the set
                // folder if needed, and marks the item saved only after a non-empty serialization.
                String json = SerializeObject.objectToString(itemArray);
                if(json != null && !json.equalsIgnoreCase(""))
			    {	
						File setPath;
					    setPath = new File(MyApp.pathSets + "/" + itemArray.get("set_id"));
						if (!setPath.exists())
							setPath.mkdirs();
						SerializeObject.WriteSettings(MyApp.context, json, MyApp.pathSets + "/" 
                                + itemArray.get("set_id"), itemArray.get("id") + ".nfo");
						isSaved = true;
			    }

				if (itemArray != null) {
                    // add it to exist playlist, unless it came from it (search, favorites)
                    if (MyApp.tmpPlaylist != null && !MyApp.tmpPlaylist.contains(itemArray)) {
                        // contains() compares HashMaps by their entries, so an equal map already
                        // in tmpPlaylist, for example when opened from search or favorites, is not
                        // added twice.
                        MyApp.tmpPlaylist.add(itemArray);
                        currentIndex = MyApp.tmpPlaylist.size();
                    }

					// An empty MyApp playlist is filled from tmpPlaylist when that exists and has
					// entries, otherwise with just this item; a non-empty playlist gets the item
					// appended. Each branch then redraws and sets the play index to wherever the
					// item's id ended up.
					if (MyApp.getPlaylistSize() == 0) {
                        if (MyApp.tmpPlaylist != null && MyApp.tmpPlaylist.size() > 0) {
                            Log.e("play=","new1");
                            MyApp.setPlaylist(MyApp.tmpPlaylist);
                            updateView();
                            // set real current play
                            currentIx = MyApp.indexOfAudio(itemArray.get("id"));
                            MyApp.setPlayIx(currentIx, playerDispatcher);
                        }
                        else {
                            Log.e("play=","new2");
                            MyApp.addToPlaylist(itemArray);
                            updateView();
                            // set real current play
                            currentIx = MyApp.indexOfAudio(itemArray.get("id"));
                            MyApp.setPlayIx(currentIx, playerDispatcher);
                        }
					}
                    else {
                        Log.e("play=","new3");
                        MyApp.addToPlaylist(itemArray);
                        updateView();
                        // set real current play
                        currentIx = MyApp.indexOfAudio(itemArray.get("id"));
                        MyApp.setPlayIx(currentIx, playerDispatcher);
                    }

                    Log.e("play=","newsize=" + String.valueOf(MyApp.getPlaylistSize()));
				}

				// These buttons were hidden by updateView while the item was unsaved.
				btnDelete.setVisibility(View.VISIBLE); 
				btnFavorites.setVisibility(View.VISIBLE);
				btnPlaylist.setVisibility(View.VISIBLE);
				MyApp.refreshItems = true;
			}
			else {
				// Fail
				new File(MyApp.pathSets + "/" + itemArray.get("set_id"), itemArray.get("id") + ".nfo").delete();
				// Removing a partial mp3 keeps the existence check in onCreate from treating it as
				// downloaded next time.
				new File(MyApp.pathFiles, itemArray.get("id") + ".mp3").delete();
				new File(MyApp.pathFiles, itemArray.get("id") + ".zip").delete();
				new File(MyApp.pathFiles, itemArray.get("id") + ".jpg").delete();
			}
		}

		@Override
		protected void onPreExecute() {
            super.onPreExecute();
			// Disabling the button blocks a second download while this one runs.
			btnPlay.setEnabled(false);
			btnPlay.setText("0%");
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
			// Kept for onPostExecute, which decides success from the last value received.
			curProgress = progress[0];
			btnPlay.setText(String.valueOf(curProgress) + "%");
			cpb.setProgressValue(curProgress);
		}
	}

    /**
     * Downloads the short sound of the item's name to <pathTitles>/<id>.mp3 from the base address
     * in scriptURL; progress is only logged, and the title button is shown when the file arrives
     * complete.
     */
    final class DownloadTitleSound extends AsyncTask<String, Integer, Integer> {
        private String strId;
        private String scriptURL = "https://data.files-host.example/files/name/";
        private String path = "";
        int curProgress;
        private final String TAG = "DownloadTitleSound";

        public DownloadTitleSound() {
        }

        @Override
        protected Integer doInBackground(String... param) {
            // strId is kept so onPostExecute can delete the right file after a failure.
            strId = param[0];
            path = scriptURL + strId + ".mp3";
            try {
                URL url = new URL(path);
                // A plain URLConnection is used here, so no HTTPS cast is needed.
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());

                // Output stream to write file
                String strOutput = MyApp.pathTitles + "/" + strId + ".mp3";
                Log.i(TAG, "strOutput=" + strOutput);
                // FileOutputStream creates or truncates the file, so a retry overwrites any
                // earlier partial copy.
                OutputStream outputStream = new FileOutputStream(strOutput);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    // writing data to file
                    outputStream.write(data, 0, count);
                }

                // flushing output
                outputStream.flush();

                // closing streams
                outputStream.close();
                inputStream.close();
                // The last percentage is 100 only when every byte came (with no length: any).
                publishProgress((fileLength > 0 ? total == fileLength : total > 0) ? 100 : 0);

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                publishProgress(0);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The final publish is 100 for a complete download and 0 otherwise, so this threshold
            // separates success from failure.
            if (curProgress >= 99) {
                btnPlayTitle.setVisibility(View.VISIBLE);
            } else {
                btnPlayTitle.setVisibility(View.GONE);
                // A partial file would pass the existence check in onCreate and never be fetched again.
                new File(MyApp.pathTitles, strId + ".mp3").delete();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            curProgress = progress[0];
            Log.e(TAG, "progress=" + String.valueOf(curProgress));
        }
    }

    public void gotoNext(View v)
    {
        Log.e("next=","goto");
        // Advances only when a later entry exists; at the last index of tmpPlaylist nothing
        // changes. It doesn't start playback itself, so the auto-advance path calls setPlayIx
        // right after it, while the next button only redraws.
        if (currentIx < MyApp.tmpPlaylist.size()-1) {
            currentIx++;
            // The poller watches the previous item's track, so it is stopped before the item
            // changes.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            // Replacing the static item before updateView redraws the title, favorites state and
            // buttons for the new entry.
            item = MyApp.tmpPlaylist.get(currentIx);
            Log.e("next=","goto, currentIx = " + currentIx + ";itemid = " + item.get("id"));
            updateView();
        }
    }

    /**
     * Caps the sleep timer at 60 * 60 = 3600 seconds; at 3600 a further press changes nothing.
     */
    public void btnTimerPlus(View v){
        if (timerSecs < 60 * 60)
            timerSecs += 60;
        // Whole minutes are shown, so after a countdown left 899 seconds the label reads 14.
        lbTimerTime.setText(Integer.toString(timerSecs/60));
    }
    public void btnTimerMinus(View v){
        if (timerSecs > 0)
            timerSecs -= 60;
        lbTimerTime.setText(Integer.toString(timerSecs/60));
    }

    /**
     * MyApp.timerRecs, kept between 0 and 100 here, is the number of records repeat-all may play
     * before the poller stops playback.
     */
    public void btnTimerRecPlus(View v){
        if (MyApp.timerRecs < 100)
            MyApp.timerRecs++;
        lbTimerRecs.setText(Integer.toString(MyApp.timerRecs));
    }
    public void btnTimerRecMinus(View v){
        if (MyApp.timerRecs > 0)
            MyApp.timerRecs--;
        lbTimerRecs.setText(Integer.toString(MyApp.timerRecs));
    }

    /**
     * Draws the current item and rewires the controls; it runs from onCreate, after a download and
     * on next or previous. Listeners are set again on each call and replace the earlier ones, and
     * the playback-state subscription is renewed. The final checks decide the play button's look
     * from isSaved and from whether this item is the one playing.
     */
    void updateView()
{
	// Redraws the seek bar from the last known playback state before the new subscription delivers
	// a fresh one.
	updateProgress();

	lbTitle.setText(" " + item.get("name"));

	lbDuration.setText(item.get("duration"));
    // The raw rating is shown first, and the formatted one replaces it only when it parses as a
    // float.
    btnRating.setText("  " + item.get("rating"));
	try {
		// For example "4" becomes "   4.0"; String.format uses the default locale, so the decimal
		// separator can be a comma.
		btnRating.setText("   " + String.format("%.1f", Float.valueOf(item.get("rating"))));
	} catch (Exception e) {}

	if (isRepeatAll) {
		btnRepeatAll.setBackgroundResource(R.drawable.repeat_all);
	} else {
        btnRepeatAll.setBackgroundResource(R.drawable.repeat_all_no);
	}

	if (isRepeatThis) {
		btnRepeatThis.setBackgroundResource(R.drawable.repeat_this);
	} else {
        btnRepeatThis.setBackgroundResource(R.drawable.repeat_this_no);
	}

	// Shows a placeholder for types 7 and 4, then asks the image loader for
	// <dataUrl>/files/img/<id>.jpg; OutOfMemoryError from that call is caught so the rest of the
	// view still draws.
	if (MyApp.setLoadImages) {
		if (MyApp.currentTypeId == 7) {
            ivImage.setImageResource(R.drawable.audio);
        }
        else if (MyApp.currentTypeId == 4) {
        	ivImage.setImageResource(R.drawable.music);
		}
		try {
			MyApp.imageLoader.displayImage(
                    "http://" + MyApp.dataUrl + "/files/img/" + item.get("id") +".jpg", ivImage, MyApp.imageOptions);
        } catch (OutOfMemoryError e) {
			e.printStackTrace();
        }
	}

	// check in favorites folder
	File fi = null;
	// Favorites live in separate folders for type 7 and type 4. Any other type (0 after the
	// process was killed) goes by the item's page_id: "4" is music, anything else a tale.
	if (MyApp.currentTypeId == 7) {
        fi = new File(MyApp.pathFavoritesTales, item.get("id") + ".nfo");
    }
    else if (MyApp.currentTypeId == 4) {
        fi = new File(MyApp.pathFavoritesMusic, item.get("id") + ".nfo");
    }
    else
        fi = new File("4".equals(item.get("page_id")) ? MyApp.pathFavoritesMusic : MyApp.pathFavoritesTales, item.get("id") + ".nfo");

	// The button text records whether the item is a favorite, and the favorites click handler
	// reads this text to decide between adding and removing.
	if (fi != null && fi.exists())
        btnFavorites.setText(R.string.favorites_removeFrom);
    else
        btnFavorites.setText(R.string.favorites_addTo);

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek the player; updateProgress calls setProgress with
            // fromUser false, so its own updates never seek.
            if (fromUser) {
                playerDispatcher.seekTo(progress);
                rescheduleProgressUpdate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    });

    // Repeated updateView calls would otherwise leave several subscriptions all updating the same
    // views.
    if (playbackSubscription != null)
        playbackSubscription.dispose();
    // playbackState is an Rx stream from the media session connection; it is observed on the main
    // thread because every branch touches views.
    playbackSubscription = playerDispatcher.mediaSessionConnection.playbackState
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<PlaybackStateCompat>() {
                @Override
                public void accept(PlaybackStateCompat playbackState) throws Exception {

                    // A null state is mapped to the session's empty state so the checks below
                    // always have an object.
                    if (playbackState == null)
                        playbackState = MediaSessionConnection.EMPTY_PLAYBACK_STATE;

                    AudioActivity.this.playbackState = playbackState;
                    rescheduleProgressUpdate();

                    MediaMetadataCompat nowPlaying = playerDispatcher.mediaSessionConnection.nowPlaying
                            .getValue();

                    // On stop or no state, the button shows play or download according to isSaved
                    // and polling is cancelled after 2 s; when playing resumes within those 2 s,
                    // removeCallbacks drops the pending cancel and polling restarts.
                    if (playbackState.getState() == PlaybackStateCompat.STATE_STOPPED ||
                            playbackState.getState() == PlaybackStateCompat.STATE_NONE) {
                        if (isSaved) {
                            btnPlay.setBackgroundResource(R.drawable.btn_play_blue);
                            cpb.setProgressValue(100);
                        }
                        else {
                            btnPlay.setBackgroundResource(R.drawable.btn_play_gray);
                            cpb.setProgressValue(0);
                        }
                        handler.postDelayed(stopTimerCallback, 2000);
                    } else if (MediaUtils.isPlaying(playbackState)) {
                        handler.removeCallbacks(stopTimerCallback);
                        startUpdatingWithTimer();
                    }

                    // Play or pause is drawn only when the session's now-playing item is this
                    // screen's item; for other items the session's state is not reflected here.
                    if (MediaUtils.isEquals(nowPlaying, AudioActivity.item)) {
                        if (MediaUtils.isPlaying(playbackState))
                            btnPlay.setBackgroundResource(R.drawable.btn_pause);
                        else {
                            if (isSaved) {
                                btnPlay.setBackgroundResource(R.drawable.btn_play_blue);
                                cpb.setProgressValue(100);
                            }
                            else {
                                btnPlay.setBackgroundResource(R.drawable.btn_play_gray);
                                cpb.setProgressValue(0);
                            }
                        }
                    }

                }
            });

    btnPlay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playPause();
        }
    });


    // Next shows only when the index has a successor: with three entries, index 1 shows it and
    // index 2 hides it.
    if (MyApp.tmpPlaylist != null && MyApp.tmpPlaylist.size() > 1 && currentIx >= 0 && currentIx < MyApp.tmpPlaylist.size()-1) {
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNext(v);
            }
        });
    }
    else {
        btnNext.setVisibility(View.INVISIBLE);
    }

    // Previous shows when the index is above 0 and inside the list: with three entries, index 0
    // hides it and indexes 1 and 2 show it.
    if (MyApp.tmpPlaylist != null && MyApp.tmpPlaylist.size() > 1 && currentIx > 0 && currentIx < MyApp.tmpPlaylist.size()) {
        btnPrevious.setVisibility(View.VISIBLE);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIx > 0) {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    currentIx--;
                    item = MyApp.tmpPlaylist.get(currentIx);
                    updateView();
                }
            }
        });
    }
    else {
        btnPrevious.setVisibility(View.INVISIBLE);
    }

    // Repeat this
    btnRepeatThis.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the flag and the icon change here; the poller reads the flag when the current
            // track reaches its end.
            isRepeatThis = !isRepeatThis;
            Log.e("play","isRepeatThis = " + isRepeatThis);
            if (isRepeatThis) {
                btnRepeatThis.setBackgroundResource(R.drawable.repeat_this);
                Toasty.normal(context, resources.getString(R.string.audio_repeatThisOn), Toast.LENGTH_SHORT).show();
            }
            else {
                btnRepeatThis.setBackgroundResource(R.drawable.repeat_this_no);
                Toasty.normal(context, resources.getString(R.string.audio_repeatThisOff), Toast.LENGTH_SHORT).show();
            }
        }
    });

    // Repeat all
    btnRepeatAll.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeat-all is read by the poller at a track's end, together with MyApp.timerRecs.
            isRepeatAll = !isRepeatAll;
            Log.e("play","isRepeatAll = " + isRepeatAll);
            if (isRepeatAll) {
                btnRepeatAll.setBackgroundResource(R.drawable.repeat_all);
                Toasty.normal(context, resources.getString(R.string.audio_repeatOn), Toast.LENGTH_SHORT).show();
            }
            else {
                btnRepeatAll.setBackgroundResource(R.drawable.repeat_all_no);
                Toasty.normal(context, resources.getString(R.string.audio_repeatOff), Toast.LENGTH_SHORT).show();
            }
        }
    });

	btnDelete.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			showDeleteDialog();
		}
	});

	btnFavorites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                    // Picks the favorites file by the same type and page_id rule as updateView,
                    // then adds or removes according to the button's current text. Adding writes
                    // the serialized item into that file's folder; removing deletes it and flags a
                    // refresh. Either way, logged-in users get the change synced to the server.
                    File fi = null;
                    if (MyApp.currentTypeId == 7)
                        fi = new File(MyApp.pathFavoritesTales, item.get("id") + ".nfo");
                    else if (MyApp.currentTypeId == 4)
                        fi = new File(MyApp.pathFavoritesMusic, item.get("id") + ".nfo");
                    else
                        fi = new File("4".equals(item.get("page_id")) ? MyApp.pathFavoritesMusic : MyApp.pathFavoritesTales, item.get("id") + ".nfo");

                    // if prev contents was saved
                    if (btnFavorites.getText().toString().equals(getResources().getString(R.string.favorites_addTo))) {
                        // Serialize
                        String json = SerializeObject.objectToString(item);
                        // A failed or empty serialization adds nothing, and the button text stays
                        // unchanged.
                        if (json != null && !json.equalsIgnoreCase("")) {
                            SerializeObject.WriteSettings(context, json, fi.getParentFile().getPath(), fi.getName());
                        	btnFavorites.setText(R.string.favorites_removeFrom);
                        	Toasty.normal(context, resources.getString(R.string.favorites_added)).show();
                            // send favorites to server
                            if (MyApp.userId != "" && Integer.valueOf(MyApp.userId) > 0)
                            {
                                // The server is told only when MyApp.userId parses to a number
                                // above zero.
                                JsonObject obj = new JsonObject();
                                obj.addProperty("item_id", item.get("id"));
                                String data = new Gson().toJson(obj);
                                if (data != null)
                                    new AsyncSend().execute("api/user_sync",
                                            "type=favorites&subtype=add&data=" + URLEncoder.encode(data));
                            }
					    }
                    }
                    else if(btnFavorites.getText().toString().equals(getResources().getString(R.string.favorites_removeFrom))) {
                        // The text flips first, so the next click is read as an add.
                        btnFavorites.setText(R.string.favorites_addTo);
                        fi.delete();
                        MyApp.refreshItems = true;
                        Toasty.normal(context, resources.getString(R.string.favorites_removed)).show();

                        // send favorites to server
                        if (MyApp.userId != "" && Integer.valueOf(MyApp.userId) > 0) {
                            JsonObject obj = new JsonObject();
                            obj.addProperty("item_id", item.get("id"));
                            String data = new Gson().toJson(obj);
                            if (data != null)
                                new AsyncSend().execute("api/user_sync",
                                        "type=favorites&subtype=remove&data=" + URLEncoder.encode(data));
                        }
                    }
			}
		});

    // A saved item gets the blue play button, a full ring and the playlist button; an unsaved one
    // gets the gray button, an empty ring and no delete or favorites button until DownloadFile
    // reveals them.
    if (isSaved) {
		btnPlay.setBackgroundResource(R.drawable.btn_play_blue);
		cpb.setProgressValue(100);
		btnPlaylist.setVisibility(View.VISIBLE);
	}
	else {
		btnPlay.setBackgroundResource(R.drawable.btn_play_gray);
		cpb.setProgressValue(0);
		btnDelete.setVisibility(View.INVISIBLE);
		btnFavorites.setVisibility(View.INVISIBLE);
	}
    Log.e("play=current=", MyApp.getCurAudio() == null ? "null" : MyApp.getCurAudio().get("id"));
    Log.e("play=this=", item.get("id"));

    Log.e("play","if; MyApp.getPlaylistSize() = " + MyApp.getPlaylistSize() +
        "; playerDispatcher.isPlaying(): " + playerDispatcher.isPlaying() + "; MyApp.getCurAudio(): " + MyApp.getCurAudio());

    if (MyApp.getCurAudio()!=null)
        Log.e("play","if;  MyApp.getCurAudio().get(\"id\"): " + MyApp.getCurAudio().get("id") + "; item.get(\"id\") = " + item.get("id"));

    // When this same item is already playing, for example after reopening the screen, the button
    // shows pause and polling restarts at once instead of waiting for a state emission.
    if (MyApp.getPlaylistSize() > 0 && playerDispatcher.isPlaying() && MyApp.getCurAudio() != null &&
            MyApp.getCurAudio().get("id").equals(item.get("id"))) {
        btnPlay.setBackgroundResource(R.drawable.btn_pause);
        startUpdatingWithTimer();
    }
    else
    {
        Log.e("play","else");
    }
}

    /**
     * Posted 2 s after a stop; cancels the poller unless a play state removed it first.
     */
    private Runnable stopTimerCallback = new Runnable() {
        @Override
        public void run() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    };

	/**
	 * Downloads the item when it isn't on disk; otherwise starts it when the session holds a
	 * different item, pauses it when it is playing, or resumes it when the player allows.
	 */
	private void playPause()
	{
		// A null tag falls back to isSaved; a "saved" tag set by DownloadFile counts as downloaded
		// regardless of isSaved.
		if ((btnPlay.getTag() == null && isSaved) || (btnPlay.getTag() != null && btnPlay.getTag().equals("saved"))) {
			// A different item in the session means this one must be loaded: tmpPlaylist becomes
			// the playlist and the play index is set.
			if (!MediaUtils.isEquals(playerDispatcher.mediaSessionConnection.nowPlaying.getValue(), item)) {
                if (MyApp.tmpPlaylist != null)
                    MyApp.setPlaylist(MyApp.tmpPlaylist);

                // The index is clamped to the playlist: with four entries and currentIx 6 it plays
                // index 3, and an empty playlist only sends a debug event.
                if (currentIx < MyApp.getPlaylistSize())
                    MyApp.setPlayIx(currentIx, playerDispatcher);
                else if (MyApp.getPlaylistSize() > 0)
                    MyApp.setPlayIx(MyApp.getPlaylistSize()-1, playerDispatcher);
                else {
                    new AsyncSend().execute("php/event_send", "type=debug&event=null_pl");
                }

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Log.e("play=","01");
                        new AsyncSend().execute("php/event_send", "type=debug&event=play01");
                    }
                }, 50);

                try {
                    // Reports position 0 for this item; any failure is ignored so playback still
                    // starts.
                    MyApp.sendLastToServer(item.get("id"), 0);
                } catch (Exception e) {}

                // The poller is started right away instead of waiting for the session's play
                // state.
                startUpdatingWithTimer();
			}
			else {
				if (playerDispatcher.isPlaying()) {
					playerDispatcher.pause();
                    Log.w("play1","pause");
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}

                    // Leave mark
                    if (prefs.getInt("StartCount",0) >= 30) {
                        // the rating prompt is switched off
                        if (false)
                        {
                            if (!prefs.getBoolean("LeftMark", false)) {
                                showMarkDialog();
                                editor.putInt("StartCount", 0);
                                editor.commit();
                            }
                        }
                    }
                    // The counter increment and the resume position below are saved by the same
                    // commit.
                    editor.putInt("StartCount",prefs.getInt("StartCount",0) + 1);

					// The resume position is stored per item under "last-<id>"; the poller removes
					// it when the track reaches its end.
					editor.putInt("last-" + item.get("id"), playerDispatcher.getCurrentPlayingPosition());
					editor.commit();
                    if (MyApp.userId != "" && Integer.valueOf(MyApp.userId) > 0){
                        // Positions of 0 or 1 ms are not sent to the server.
                        if (playerDispatcher.getCurrentPlayingPosition() > 1)
                            MyApp.sendLastToServer(item.get("id"), playerDispatcher.getCurrentPlayingPosition());
                    }
                }
                else if (playerDispatcher.isPlayEnabled()){
                    Log.e("play=","02");
                    new AsyncSend().execute("php/event_send", "type=debug&event=play02");
					int curPos = playerDispatcher.getCurrentPlayingPosition();
					int curDur = playerDispatcher.getCurrentPlayingDuration();
					// A paused track within 500 ms of its end restarts from 0 instead of resuming:
					// duration 180000 and position 179700 leave 300, so it seeks to 0.
					if (curDur > 0 && curPos > 0 && curDur - curPos < 500)
                        playerDispatcher.seekTo(0);
                    else
					    playerDispatcher.play();
					startUpdatingWithTimer();
				}
			}
		}
		else {
            Log.e("play1","free=" + Long.toString(getFreeSpace()));
            Log.e("play1","mp3_size=" + item.get("mp3_size"));
			lbMessage.setText(R.string.all_loading);
			// The URL carries the item id and the mp3 extension; the id is also passed as the
			// output file name.
			new DownloadFile(item, btnPlay, cpb, lbMessage, currentIx).execute(
					"https://" + MyApp.siteUrl + "/get.php?source=android&id=" + item.get("id") + "&ext=mp3", item.get("id"),
                    item.get("mp3_size"));
            Log.e("dl=","url=" + "https://" + MyApp.siteUrl + "/get.php?source=android&id=" + item.get("id") + "&ext=mp3");
		}
	}

	/**
	 * Ends the sleep timer: cancels the countdown, restores the button label and, if isStopMusic
	 * is true, stops the player. timerSecs goes back to 900 only after the dialog label has been
	 * set from its current value.
	 */
	public void timerStop(boolean isStopMusic)
	{
        if (playTimer != null)
            playTimer.cancel();
        btnTimer.setText(R.string.audio_timer);
        // The label exists only after the timer dialog has been opened once.
        if (lbTimerTime != null)
            lbTimerTime.setText(Integer.toString(timerSecs/60) + " мин");
        if (isStopMusic) {
            if (MyApp.getPlaylist() != null && playerDispatcher.isPlaying()) {
                playerDispatcher.stop();
            }
        }
        timerSecs = 15 * 60;
	}

    /**
     * Replaces any running poller with a new one that checks the player once a second on the UI
     * thread. When a track is within 1.5 s of its end it clears the saved resume position, stops
     * itself, reports the end to the server and then repeats the track, moves to the next one or
     * stops, according to the repeat flags.
     */
    public void startUpdatingWithTimer()
    {
        if (mTimer != null) {
            mTimer.cancel();
        }
        Log.e("AudioAct","startUpdatingWithTimer");

        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            int duration = playerDispatcher.getCurrentPlayingDuration();
                            int position = playerDispatcher.getCurrentPlayingPosition();
                            // A zero duration is treated as 1000 * 1000 ms, so a track with
                            // unknown length isn't taken as ended.
                            if (duration == 0)
                                duration = 1000*1000;

                            // Duration 200000 and position 198700 leave 1300 ms, under 1500, so
                            // the track counts as ended; a position past the duration does not.
                            if ((duration - position) < 1500 && duration >= position) {
                                // Requiring more than 1000 ms of duration keeps very short or not
                                // yet loaded tracks from triggering the end logic.
                                if (duration > 1000) {
                                    editor.remove("last-" + item.get("id"));
                                    editor.commit();

                                    if (mTimer != null) {
                                        mTimer.cancel();
                                        mTimer = null;
                                    }

                                    // 999999999 is the position sent to the server when a track
                                    // reaches its end.
                                    MyApp.sendLastToServer(item.get("id"), 999999999);

                                    if (isRepeatThis) {
                                        Log.e("play", "again");
                                        playerDispatcher.stop();
                                        // Repeat-this stops the player, then after 1501 ms sets
                                        // the same index again with an extra 0 argument and
                                        // restarts polling.
                                        btnPlay.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyApp.setPlayIx(currentIx, playerDispatcher, 0);
                                                startUpdatingWithTimer();
                                            }
                                        }, 1501);
                                    } else if (isRepeatAll) {
                                        // Repeat-all advances only while the play index has a
                                        // successor; at the last entry nothing further happens.
                                        if (MyApp.curPlayIx < MyApp.getPlaylistSize() - 1 && MyApp.curPlayIx >= 0) {
                                            Log.e("play1", "next, timerRecs: " + MyApp.timerRecs);
                                            // Each advance uses up one record: with timerRecs at 3
                                            // two more tracks follow, and when it reaches 1 it is
                                            // reset to 5 and timerStop(true) stops playback.
                                            if (MyApp.timerRecs > 1) {
                                                MyApp.timerRecs--;
                                                btnPlay.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        gotoNext(null);
                                                        MyApp.setPlayIx(currentIx, playerDispatcher, 0);
                                                        startUpdatingWithTimer();
                                                    }
                                                }, 1000);
                                            } else {
                                                MyApp.timerRecs = 5;
                                                timerStop(true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            // The runnable runs on the main thread, so catching here keeps an
                            // error in one tick from reaching the main looper.
                            Log.v("RUNEXCEPTION=", e.toString());
                            e.printStackTrace();
                        }
                    }});
            }}, 0, 1000);  // call all 1000 ms
    }

	/**
	 * Returns free bytes in internal app storage, or in the external storage root when
	 * MyApp.setExternalStorage is 2.
	 */
	long getFreeSpace()
	{
		File fi = getFilesDir();
		if (MyApp.setExternalStorage == 2)
			fi = Environment.getExternalStorageDirectory();
    	StatFs statFs = new StatFs(fi.getPath());
    	// Both factors are widened to long before multiplying: 4096-byte blocks times 1,000,000
    	// blocks gives 4,096,000,000, beyond int range.
    	long bytesAvailable = (long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks();
		return bytesAvailable;
	}

    /**
     * Only calls super on connect; playback state reaches this screen through playerDispatcher's
     * session connection instead.
     */
    private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {

        @Override
        public void onConnected() {
            super.onConnected();
        }
    };

    /**
     * Sets the seek bar and elapsed time from the last playback state, estimating the position
     * forward in time unless paused. Only when the session's now-playing item is this screen's
     * item is the bar given the track's duration and enabled while playing; otherwise it is reset
     * to 0 of 100 and disabled.
     */
    private void updateProgress() {
        if (playbackState == null) {
            return;
        }
        long currentPosition = playbackState.getPosition();
        if (playbackState.getState() != PlaybackStateCompat.STATE_PAUSED) {
            // Unless paused, (delta * speed) + last position approximates the current position.
            long timeDelta = SystemClock.elapsedRealtime() -
                    playbackState.getLastPositionUpdateTime();
            // For example a stored position of 10000 ms, 2500 ms since that update and speed 1.0
            // give 12500 ms.
            currentPosition += timeDelta * playbackState.getPlaybackSpeed();
        }

        boolean isPlaying = MediaUtils.isPlaying(playbackState);
        MediaMetadataCompat nowPlaying = playerDispatcher.mediaSessionConnection.nowPlaying.getValue();
        if (MediaUtils.isEquals(nowPlaying, AudioActivity.item)) {
            int duration = MediaUtils.getDuration(nowPlaying);
            seekBar.setMax(duration);
            seekBar.setProgress((int) currentPosition);
            seekBar.setEnabled(isPlaying);

            // A stopped track within 500 ms of its end shows the bar at 0, matching playPause,
            // which would restart it from the beginning.
            if (!isPlaying) {
                int curDur = playerDispatcher.getCurrentPlayingDuration();
                if (curDur > 0 && curDur - currentPosition < 500)
                    seekBar.setProgress(0);
            }

            lbCurTime.setText(Utils.formatDuration((int) currentPosition));
        } else {
            seekBar.setMax(100);
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
            lbCurTime.setText(Utils.formatDuration(0));
        }
    }

    private void rescheduleProgressUpdate() {
        if (progressUpdater != null) {
            progressUpdater.dispose();
        }

        // The first refresh comes 100 ms after scheduling and then every 1000 ms, with updates on
        // the main thread; disposing the previous updater above keeps only one running.
        progressUpdater = Observable.interval(100, 1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        updateProgress();
                    }
                });
    }

    @Override
    public void dependencyInject(AppComponent appComponent) {
        appComponent.inject(this);
    }
}
