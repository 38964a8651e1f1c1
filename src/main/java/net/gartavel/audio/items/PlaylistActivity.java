/*
 * Shows one of eight numbered saved playlists as a list, plays a chosen row through the injected
 * PlayerDispatcher, reorders or deletes rows in edit mode, and runs a sleep timer that stops
 * playback after a set time or a number of tracks. fillTable loads rows from a per-playlist .dat
 * file into listCurrent, and the adapter reads that list directly, so every edit saves the file
 * and then calls fillTable again. Playback state arrives as an Rx stream subscribed in onCreate.
 * Each new state restarts a one-second tick that extrapolates the position, drives the SeekBar and
 * detects a finished track so it can advance. The play button's handler is the single place that
 * starts, pauses or resumes playback: row clicks, next, previous and the finished-track logic move
 * curIx and then click it, and timerStop clicks it to pause.
 */
package net.gartavel.audio.items;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.gartavel.audio.BaseActivity;
import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;
import net.gartavel.audio.SubscribeActivity;
import net.gartavel.audio.di.AppComponent;
import net.gartavel.audio.media.AudioItem;
import net.gartavel.audio.media.MediaSessionConnection;
import net.gartavel.audio.media.MediaUtils;
import net.gartavel.audio.media.PlayerDispatcher;
import net.gartavel.audio.util.Utils;

public class PlaylistActivity extends BaseActivity {

    /**
     * Interval subscription that calls updateProgress; it is replaced on every state change and
     * user seek, and disposed in onDestroy.
     */
    private Disposable progressUpdater;
    private Disposable playbackSubscription;
    /**
     * Last state received from the media session; until the first one arrives it is null and
     * updateProgress does nothing.
     */
    private PlaybackStateCompat playbackState;

    @Inject
    PlayerDispatcher playerDispatcher;

    /**
     * Static so that timerStop can reset its label even when called from the timer's callback; its
     * text is rewritten on every countdown tick.
     */
    public static Button btnTimer;
    public static SeekBar seekBar;
    private Intent playIntent;
    private boolean musicBound = false;
    private Timer mTimer;
    private static Resources resources;
    private int currentN;
    private boolean editMode;
    /**
     * Static countdown timer for the sleep timer; a new one is created only after any previous one
     * is cancelled, so only one ticks at a time.
     */
    public static Timer playTimer;
    private SharedPreferences.Editor editor;
    /**
     * Rows of the shown playlist, each a map with keys such as id, name, author, duration, rating,
     * page_id and set_id; it is null or empty when the file has no rows.
     */
    private ArrayList<HashMap<String, String>> listCurrent = null;
    private Menu menu;
    private TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, lbTimerTime, lbTimerRecs, lbCurTime, lbDuration;
    private LinearLayout llEmpty;
    private MaterialDialog dialogTimer;
    /**
     * Seconds left on the sleep timer, 15 minutes by default. The running countdown and the
     * dialog's plus and minus buttons change the same field.
     */
    int timerSecs = 15 * 60;
    /**
     * Returns the selected row, or null for an empty list. As a side effect, an out-of-range curIx
     * is reset to 0, so callers that compare with now-playing always get a valid row.
     */
    private Map<String, String> getCurrentItem() {

        if (listCurrent==null || listCurrent.isEmpty()) return null;

        if (curIx < 0 || curIx>=listCurrent.size()) {curIx=0;};

        return listCurrent.get(curIx);

    }

    /**
     * Dispose-then-resubscribe restarts the tick phase: the first update comes 100 ms after each
     * call, not up to a second later.
     */
    private void rescheduleProgressUpdate() {
        if (progressUpdater != null) {
            progressUpdater.dispose();
        }
        // Every 1 second, we should update the progress of the current track
        // to animate the SeekBar.
        progressUpdater =  Observable.interval(100, 1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        updateProgress();
                    }
                });
    }

    /**
     * Runs once a second on the main thread. Only when the session's now-playing item matches the
     * selected row does it move the SeekBar; otherwise the bar is reset and disabled.
     */
    private void updateProgress() {
        if (playbackState == null) {
            return;
        }

        // Get the current position directly from the current playback state so we can
        // calculate the correct progress value.
        long currentPosition = playbackState.getPosition();

        // Unless paused, extrapolate the position from the last update time and the playback speed.
        if (playbackState.getState() != PlaybackStateCompat.STATE_PAUSED) {
            // Example: stored position 10000 ms, last update 3000 ms ago, speed 1.0 gives 13000
            // ms. A paused state keeps the stored value.
            long timeSinceLastUpdate = SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime();
            currentPosition = (long) (currentPosition + timeSinceLastUpdate * playbackState.getPlaybackSpeed());
        }

        boolean playing = MediaUtils.isPlaying(playbackState);

        MediaMetadataCompat nowPlaying = playerDispatcher.mediaSessionConnection.nowPlaying.getValue();
        if (MediaUtils.isEquals(nowPlaying, getCurrentItem())) {
            // The bar's range is the track duration, so progress values are milliseconds and can
            // be passed straight to seekTo.
            seekBar.setMax(MediaUtils.getDuration(nowPlaying));
            if (playing) {
                seekBar.setProgress((int) currentPosition);
            }
            seekBar.setEnabled(playing);

            if (!playing) {
                int d = playerDispatcher.getCurrentPlayingDuration();
                // A stopped player within 500 ms of the end counts as a finished track. The
                // progress > 0 check below makes this fire once: progress is set to 0 here and is
                // only raised again while playing.
                if (d > 0 && d - currentPosition < 500) {
                    if (seekBar.getProgress() > 0) {
                        seekBar.setProgress(0);
                        // Reports the finished track's id with a fixed large position value, using
                        // the player's current item from MyApp rather than the selected row.
                        MyApp.sendLastToServer(MyApp.getCurAudio().get("id"), 999999999);

                        Log.e("play0=", "curPlayIx=" + String.valueOf(MyApp.curPlayIx) + " size=" + String.valueOf(MyApp.getPlaylistSize()) + " timerRecs=" + String.valueOf(MyApp.timerRecs));

                        // Advances only when the player's index is valid and not on the last track
                        // of MyApp's playlist, so the list stops at its end.
                        if (MyApp.curPlayIx < MyApp.getPlaylistSize() - 1 && MyApp.curPlayIx >= 0) {

                            // timerRecs counts tracks left before the sleep timer stops; 100 is
                            // the value that switches counting off, so it is neither decremented
                            // nor able to stop playback. Example: with 2 left, one finished track
                            // decrements it to 1 and advances, and the next finished track stops.
                            if (MyApp.timerRecs <= 1 && MyApp.timerRecs != 100) {
                                MyApp.timerRecs = 100;
                                timerStop(true);
                            } else {
                                if (MyApp.timerRecs != 100) {
                                    MyApp.timerRecs = MyApp.timerRecs - 1;
                                }

                                // The next row starts 2 seconds later through the Next button's
                                // own handler, which also refreshes the list highlight.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnNext.performClick();
                                    }
                                }, 2000);
                            }
                        }

                    }
                }
            }

            lbCurTime.setText(Utils.formatDuration((int) currentPosition));
        } else {
            // Neutral 0..100 bar for when another item, or nothing, is playing.
            seekBar.setMax(100);
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
            lbCurTime.setText(Utils.formatDuration(0));
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playlist_view);

        getSupportActionBar().setTitle("Плейлист");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept in a static field because the adapter and dialog code use it for drawables and
        // colours.
        resources = getResources();
        tv1 = (TextView)findViewById(R.id.tv1);
        tv2 = (TextView)findViewById(R.id.tv2);
        tv3 = (TextView)findViewById(R.id.tv3);
        tv4 = (TextView)findViewById(R.id.tv4);
        tv5 = (TextView)findViewById(R.id.tv5);
        tv6 = (TextView)findViewById(R.id.tv6);
        tv7 = (TextView)findViewById(R.id.tv7);
        tv8 = (TextView)findViewById(R.id.tv8);
        lbCurTime = (TextView)findViewById(R.id.lbCurTime);
        lbDuration = (TextView)findViewById(R.id.lbDuration);
        btnPlay = (Button)findViewById(R.id.btnPlay);
        btnNext = (Button)findViewById(R.id.btnNext);
        btnPrev = (Button)findViewById(R.id.btnPrev);
        btnTimer = (Button)findViewById(R.id.btnTimer);
        seekBar = (SeekBar)findViewById(R.id.sbProgress);
        llEmpty = (LinearLayout)findViewById(R.id.llEmpty);

        btnTimer.setTypeface(MyApp.faceBold);
        tv1.setTypeface(MyApp.faceBold);
        tv2.setTypeface(MyApp.faceReg);
        tv3.setTypeface(MyApp.faceReg);
        tv4.setTypeface(MyApp.faceReg);
        tv5.setTypeface(MyApp.faceReg);
        tv6.setTypeface(MyApp.faceReg);
        tv7.setTypeface(MyApp.faceReg);
        tv8.setTypeface(MyApp.faceReg);
        lbCurTime.setTypeface(MyApp.faceBold);
        lbDuration.setTypeface(MyApp.faceBold);

        // One shared editor: btnPlay writes resume positions through it and commits them.
        editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        seekBar.setProgressDrawable(resources.getDrawable(R.drawable.apptheme_scrubber_progress_horizontal_holo_light));

        seekBar.setEnabled(false);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; programmatic setProgress calls from updateProgress also
                // reach this listener with fromUser false and are ignored.
                if (fromUser) {
                    playerDispatcher.seekTo(progress);

                    // Once the user has seeked to a new position, we need to update
                    // the progress immediately.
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

        // Every state the media session publishes lands here on the main thread and updates the
        // stored state, the tick and the play/pause icon.
        playbackSubscription = playerDispatcher.mediaSessionConnection.playbackState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PlaybackStateCompat>() {
                    @Override
                    public void accept(PlaybackStateCompat playbackState) throws Exception {

                        // A null state is replaced by the session's empty state so updateProgress
                        // never sees null after the first update.
                        if (playbackState == null) {
                            playbackState = MediaSessionConnection.EMPTY_PLAYBACK_STATE;
                        }


                        PlaylistActivity.this.playbackState = playbackState;

                        rescheduleProgressUpdate();

                        MediaMetadataCompat nowPlaying = playerDispatcher.mediaSessionConnection.nowPlaying.getValue();


                        // Stopped or idle players show the play icon and cancel the end-of-track
                        // timer, if one was started.
                        if (playbackState.getState() == PlaybackStateCompat.STATE_NONE || playbackState.getState() == PlaybackStateCompat.STATE_STOPPED) {
                            btnPlay.setBackgroundResource(R.drawable.btn_play_blue);
                            if (mTimer != null) {
                                mTimer.cancel();
                            }
                        }


                        // The pause icon is shown only when the selected row is the item playing;
                        // for other rows the icon is left as it is.
                        if (MediaUtils.isEquals(nowPlaying, getCurrentItem())) {
                            if (MediaUtils.isPlaying(playbackState)) {
                                btnPlay.setBackgroundResource(R.drawable.btn_pause);
                            } else {
                                btnPlay.setBackgroundResource(R.drawable.btn_play_blue);
                            }


                        }

                    }
                });

        // Playlist 1 is shown first; fillTable also remembers it in currentN.
        fillTable(1);

        // Each new screen starts with the track-count limit switched off.
        MyApp.timerRecs = 100;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.barmenu_playlist, menu);

        // Kept so the edit item's title can be toggled later.
        this.menu = menu;

        return true;
    }

    @Override
    public void dependencyInject(AppComponent appComponent) {
        appComponent.inject(this);
    }

    @Override
    protected void onDestroy() {
        // Avoid leaking the subscription.
        if (playbackSubscription != null) {
            // Disposing stops the callbacks that write to this activity's views once it is gone.
            playbackSubscription.dispose();
            playbackSubscription = null;
        }

        if (progressUpdater != null) {
            progressUpdater.dispose();
            progressUpdater = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            // Edit mode only changes how rows are drawn, so the list is redrawn for the current
            // playlist.
            case R.id.right_edit:
                editMode = !editMode;

                MenuItem editItem = menu.findItem(R.id.right_edit);

                if (editMode) {
                    editItem.setTitle("Готово");
                } else {
                    editItem.setTitle("Изменить");
                }

                fillTable(0);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The list is reloaded on resume only when the app flags its items as changed. The shown
        // playlist is reloaded, and the flag is cleared after.
        if (MyApp.refreshItems) {
            // 0 means reload the playlist already shown.
            fillTable(0);
            MyApp.refreshItems = false;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Resets all eight playlist tabs to the unselected colours and regular font before clickN
     * highlights one.
     */
    public void deselectAll() {
        tv1.setBackgroundColor(ContextCompat.getColor(this, R.color.mainLight));
        tv2.setBackgroundColor(ContextCompat.getColor(this, R.color.mainLight));
        tv3.setBackgroundColor(ContextCompat.getColor(this, R.color.mainLight));
        tv4.setBackgroundColor(ContextCompat.getColor(this,R.color.mainLight));
        tv5.setBackgroundColor(ContextCompat.getColor(this, R.color.mainLight));
        tv6.setBackgroundColor(ContextCompat.getColor(this,R.color.mainLight));
        tv7.setBackgroundColor(ContextCompat.getColor(this,R.color.mainLight));
        tv8.setBackgroundColor(ContextCompat.getColor(this, R.color.mainLight));

        tv1.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        tv2.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        tv3.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        tv4.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        tv5.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        tv6.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        tv7.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        tv8.setTextColor(ContextCompat.getColor(this, android.R.color.black));

        tv1.setTypeface(MyApp.faceReg);
        tv2.setTypeface(MyApp.faceReg);
        tv3.setTypeface(MyApp.faceReg);
        tv4.setTypeface(MyApp.faceReg);
        tv5.setTypeface(MyApp.faceReg);
        tv6.setTypeface(MyApp.faceReg);
        tv7.setTypeface(MyApp.faceReg);
        tv8.setTypeface(MyApp.faceReg);

    }

    /**
     * Each tab's text is its playlist number, which is parsed to pick both the tab to highlight
     * and the file to load; non-numeric text would make Integer.valueOf throw.
     */
    public void clickN(View v) {
        deselectAll();

        int n = Integer.valueOf(((TextView)v).getText().toString());

        TextView selTextView;
        switch (n) {
            case 2:  selTextView = tv2; break;
            case 3:  selTextView = tv3; break;
            case 4:  selTextView = tv4; break;
            case 5:  selTextView = tv5; break;
            case 6:  selTextView = tv6; break;
            case 7:  selTextView = tv7; break;
            case 8:  selTextView = tv8; break;

            // 1 and any unexpected number fall back to the first tab, though fillTable still
            // receives that number.
            default: selTextView = tv1; break;
        }
        selTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.mainDark));
        selTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        selTextView.setTypeface(MyApp.faceBold);

        fillTable(n);
    }

    /**
     * Loads playlist n into listCurrent and rebuilds the list. n of 0 reuses currentN, and if that
     * is also 0 playlist 1 is used.
     */
    public void fillTable(int n) {
        if (n==0) {n=currentN;}
        if (n==0) {n=1;}
        currentN = n;

        ListView lv = (ListView)findViewById(R.id.listView);

        // File name is the playlist number, e.g. playlist 3 is read from 3.dat in
        // MyApp.pathPlaylist.
        listCurrent = MyApp.file2array(MyApp.pathPlaylist, String.valueOf(n) + ".dat");

        if (listCurrent != null && listCurrent.size() > 0) {
            // The string array only gives the adapter its row count; getView reads each row from
            // listCurrent by position.
            MyArrayAdapter mAdapter = new MyArrayAdapter(this, new String[listCurrent.size()]);
            lv.setAdapter(mAdapter);

            llEmpty.setVisibility(View.GONE);
            btnPlay.setEnabled(true);
            btnPrev.setEnabled(true);
            btnNext.setEnabled(true);
            seekBar.setEnabled(true);
        } else {
            // With no rows, the empty-state panel shows and playback controls are disabled, so the
            // button handlers never run on an empty list.
            lv.setAdapter(null);

            llEmpty.setVisibility(View.VISIBLE);
            btnPlay.setEnabled(false);
            btnPrev.setEnabled(false);
            btnNext.setEnabled(false);
            seekBar.setEnabled(false);
        }

    }


    /**
     * Builds each row from listCurrent; a new row view is inflated on every call and convertView
     * is not reused.
     */
    public class MyArrayAdapter extends ArrayAdapter<String> {
        private final Context context;

        public MyArrayAdapter(Context context, String[] mStrings) {
            // -1 is passed because getView inflates its own layout and never uses the adapter's
            // resource.
            super(context, -1, mStrings);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(R.layout.items_table_row, parent, false);

            final RelativeLayout rlFrame = (RelativeLayout)rowView.findViewById(R.id.rlFrame);
            ImageView ivImage = (ImageView)rowView.findViewById(R.id.ivImage);
            TextView lbName = (TextView)rowView.findViewById(R.id.lbName);
            TextView lbDesc = (TextView)rowView.findViewById(R.id.lbDesc);
            TextView lbDuration = (TextView)rowView.findViewById(R.id.lbDuration);
            ImageView ivRating = (ImageView)rowView.findViewById(R.id.ivRating);
            TextView lbRating = (TextView)rowView.findViewById(R.id.lbRating);
            TextView lbSize = (TextView)rowView.findViewById(R.id.lbSize);
            LinearLayout llEdit = (LinearLayout)rowView.findViewById(R.id.llEdit);
            Button btnDelete = (Button)rowView.findViewById(R.id.btnDelete);
            Button btnUp = (Button)rowView.findViewById(R.id.btnUp);
            Button btnDown = (Button)rowView.findViewById(R.id.btnDown);
            final LinearLayout llBg = (LinearLayout)rowView.findViewById(R.id.llBg);
            final TextView lbAdLeft = (TextView)rowView.findViewById(R.id.lbAdLeft);

            // Edit mode shows the delete and move buttons and dims the row slightly.
            if (editMode) {
                llEdit.setVisibility(View.VISIBLE);
                rlFrame.setAlpha(.75f);
            } else {
                llEdit.setVisibility(View.INVISIBLE);
                rlFrame.setAlpha(1.0f);
            }

            lbName.setTypeface(MyApp.faceReg);
            lbDesc.setTypeface(MyApp.faceReg);
            lbDuration.setTypeface(MyApp.faceReg);
            lbRating.setTypeface(MyApp.faceReg);
            lbSize.setTypeface(MyApp.faceReg);

            // Row index is stored in the tags because btnDelete, btnUp and btnDown are shared
            // click handlers that read the position from the view.
            btnDelete.setTag(position);
            btnUp.setTag(position);
            btnDown.setTag(position);
            // Up is hidden on the first row and down on the last, matching the bounds checks in
            // btnUp and btnDown.
            if (position==0) {btnUp.setVisibility(View.INVISIBLE);};
            if (position==listCurrent.size()-1) {btnDown.setVisibility(View.INVISIBLE);};

            // Highlights the selected row; fillTable is called after each change of curIx so the
            // highlight follows.
            if (curIx==position) {
                llBg.setBackgroundDrawable(resources.getDrawable(R.drawable.item_sel_bg));
            }

            HashMap<String, String>item = listCurrent.get(position);
            final String itemId = listCurrent.get(position).get("id");

            lbSize.setText("                  ");

            lbName.setText(item.get("name"));

            lbName.setTextSize(20);

            lbDesc.setText(item.get("author"));
            lbDuration.setText(item.get("duration"));
            lbRating.setText(item.get("rating"));

            lbSize.setText("                         ");

            // Rating is hidden when it is empty, "0.0" or not positive. The empty check runs first
            // so parseFloat never sees an empty string, but other non-numeric text would throw.
            if (lbRating.getText().equals("") || lbRating.getText().equals("0.0") || !(Float.parseFloat(lbRating.getText().toString())>0.0f)) {
                lbRating.setVisibility(View.INVISIBLE);
                ivRating.setVisibility(View.INVISIBLE);
            } else {
                lbRating.setVisibility(View.VISIBLE);
                ivRating.setVisibility(View.VISIBLE);
            }

            ivImage.setImageResource(R.drawable.audio);

            // Items with page_id 4 get the music icon instead of the default one.
            if (item.get("page_id")!=null && item.get("page_id").equals("4")) {
                ivImage.setImageResource(R.drawable.music);
            }

            if (MyApp.setLoadImages) {
                try {
                    // Loads the item's own image when has_img is 1, otherwise the image for its
                    // set_id. A placeholder icon is set first so it shows until the load finishes.
                    if (item.get("has_img")!=null && item.get("has_img").equals("1")) {
                        MyApp.imageLoader.displayImage("http://" + MyApp.dataUrl + "/files/img/" + itemId + ".jpg", ivImage, MyApp.imageOptions);
                    } else {
                        MyApp.imageLoader.displayImage("http://" + MyApp.dataUrl + "/files/img/s" + item.get("set_id") + ".jpg", ivImage, MyApp.imageOptions);
                    }
                } catch (OutOfMemoryError e) {
                    // A failed image load leaves the placeholder icon instead of crashing the
                    // list.
                    e.printStackTrace();
                }
            }

            // Missing or empty page_id is treated as 0 so Integer.valueOf does not fail.
            String pageId2 = (item.get("page_id")!=null && !item.get("page_id").equals("")) ? item.get("page_id") : "0";
            // Returned value is the milliseconds of access left; 0 means the item is unavailable.
            long leftMls = MyApp.isAvailable(Integer.valueOf(pageId2), itemId, item.get("iap_id"), position);
            // Unavailable rows are dimmed and open the subscription screen instead of playing.
            if (leftMls==0) {
                if (MyApp.apiVersion>=16) {
                    rlFrame.setAlpha(.5f);
                }

                rowView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(PlaylistActivity.this, SubscribeActivity.class);
                        startActivity(intent);
                    }
                });

            } else {

                // Under a day, the remaining time is shown in whole minutes below an hour and in
                // whole hours otherwise. Example: 5400000 ms is not under 3600000, so it shows
                // 5400000/1000/60/60 = 1 hour, truncated.
                if (leftMls<24*60*60*1000) {
                    if (leftMls<3600*1000) {
                        lbAdLeft.setText(String.valueOf(leftMls/1000/60)+"м");
                    } else {
                        lbAdLeft.setText(String.valueOf(leftMls/1000/60/60)+"ч");
                    }
                } else {
                    lbAdLeft.setText("");
                }

                rowView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (listCurrent!=null) {
                            // The player's playlist is replaced with this one before playing, so
                            // the row index means the same thing to both.
                            MyApp.setPlaylist(listCurrent);
                        }

                        curIx = position;
                        // Playing goes through btnPlay, which starts the row when it differs from
                        // now-playing and toggles pause when it is the same row.
                        btnPlay.performClick();

                        fillTable(0);
                    }
                });

            }

            return rowView;
        }
    }

    /**
     * Index of the selected row in listCurrent. getCurrentItem resets it to 0 when out of range,
     * and btnDelete shifts it to follow its row.
     */
    private int curIx;
    private Button btnPlay, btnPrev, btnNext;

    /**
     * When the selected row is not the item playing, starts it from curIx; otherwise toggles pause
     * or resume. Both paths first register every row with the data source under this playlist's
     * media id.
     */
    public void btnPlay(View v) {
        MediaMetadataCompat nowPlaying = playerDispatcher.mediaSessionConnection.nowPlaying.getValue();

        MyApp.setPlaylist(listCurrent);
        // Media id is built from the playlist number, e.g. playlist_2, so each playlist's tracks
        // are grouped separately.
        String mediaId = "playlist_" + currentN;
        List<AudioItem> mediaItems = new ArrayList<>();
        for (HashMap<String, String> item : listCurrent) {
            mediaItems.add(MediaUtils.mapToAudioItem(mediaId, item));
        }
        playerDispatcher.dataSource.addTracks(mediaId, mediaItems);

        if (!MediaUtils.isEquals(nowPlaying, getCurrentItem())) {
            // Starting a new row resets the duration label and reports position 0 for its id.
            MyApp.setPlayIx(curIx, playerDispatcher);
            lbDuration.setText(MyApp.getCurAudio().get("duration"));
            MyApp.sendLastToServer(MyApp.getCurAudio().get("id"), 0);
        } else {

            if (playerDispatcher.isPlaying()) {
                playerDispatcher.pause();
                if (mTimer!=null) {mTimer.cancel();}
                // Saves the paused position under last- plus the track id so it can be resumed
                // later.
                editor.putInt("last-" + MyApp.getCurAudio().get("id"), playerDispatcher.getCurrentPlayingPosition());
                editor.commit();

                // Position is sent only for a signed-in user with a positive numeric id and a
                // position over 1 ms. A non-numeric userId would make Integer.valueOf throw.
                if (!"".equals(MyApp.userId) && Integer.valueOf(MyApp.userId)>0 && playerDispatcher.getCurrentPlayingPosition()>1) {
                    MyApp.sendLastToServer(MyApp.getCurAudio().get("id"), playerDispatcher.getCurrentPlayingPosition());
                }

            } else {
                int d = playerDispatcher.getCurrentPlayingDuration();
                int p = playerDispatcher.getCurrentPlayingPosition();

                // A track stopped within 500 ms of its end is seeked back to 0 rather than
                // resumed, since resuming there would end at once.
                if (d > 0 && p > 0 && d - p < 500) {
                    playerDispatcher.seekTo(0);
                } else {
                    playerDispatcher.play();
                }

            }

        }

    }

    /**
     * Every second, checks whether the track is within 1.5 s of its end. If so, the saved resume
     * position is dropped and the timer cancels itself.
     */
    public void startUpdatingWithTimer() {

        seekBar.setEnabled(true);

        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                            int d = playerDispatcher.getCurrentPlayingDuration();
                            // An unknown duration is replaced by a large value so it never counts
                            // as near the end. The d > 1000 check also leaves very short durations
                            // alone.
                            if (d<=0) d=1000000;

                            if (d-playerDispatcher.getCurrentPlayingPosition() < 1500 && d>1000) {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                        .edit()
                                        .remove("last-" + MyApp.getCurAudio().get("id"))
                                        .apply();

                                // Cancelling inside the task stops further runs, so the preference
                                // is removed once per track.
                                if (mTimer!=null) {mTimer.cancel();}
                            }

                        } catch (Exception e) {
                            Log.v("play0=RUNEXCEPTION=", e.toString());
                            e.printStackTrace();
                        }
                    }
                });
            }

        }, 0, 1000);

    }
    public void btnNext(View v) {
        // Bounded to the last row. Clicking play after moving curIx starts the new row, because it
        // no longer matches now-playing; the redraw then moves the highlight.
        if (curIx<listCurrent.size()-1) {
            curIx++;
            btnPlay.performClick();
            fillTable(0);
        }
    }

    public void btnPrev(View v) {
        // Bounded to the first row; mirrors btnNext.
        if (curIx>0) {
            curIx--;
            btnPlay.performClick();
            fillTable(0);
        }
    }

    public void btnUp(View v) {
        // Tag holds the row index set in getView.
        int n = Integer.valueOf(v.getTag().toString());
        if (n>0) {
            HashMap<String, String> m = listCurrent.get(n);
            // Remove then add at n-1 swaps the row with the one above it. The file is saved before
            // the redraw, because fillTable reloads from disk.
            listCurrent.remove(n);
            listCurrent.add(n-1, m);

            MyApp.array2file(listCurrent, MyApp.pathPlaylist, String.valueOf(currentN) + ".dat");

            fillTable(0);
        }
    }

    public void btnDown(View v) {
        int n = Integer.valueOf(v.getTag().toString());
        // Mirrors btnUp, moving the row one place down; the last row cannot move.
        if (n<listCurrent.size()-1) {
            HashMap<String, String> m = listCurrent.get(n);
            listCurrent.remove(n);
            listCurrent.add(n+1, m);

            MyApp.array2file(listCurrent, MyApp.pathPlaylist, String.valueOf(currentN) + ".dat");

            fillTable(0);
        }
    }

    public void btnDelete(View v) {
        int n = Integer.valueOf(v.getTag().toString());

        // The deletion is persisted before the list is redrawn. curIx follows its row, and so does
        // the player's index when it plays this list; when the selected last row goes, the new
        // last row is selected.
        if (n < MyApp.curPlayIx && MyApp.indexOfAudio(listCurrent.get(n).get("id")) == n) MyApp.removeFromPlaylist(listCurrent.get(n).get("id"));
        listCurrent.remove(n);
        // Example: five rows with curIx 4; deleting row 4 leaves four rows, curIx equals the size,
        // so it becomes 3. Deleting row 1 with curIx 3 makes it 2.
        if (n < curIx || (curIx == listCurrent.size() && curIx > 0)) curIx--;

        MyApp.array2file(listCurrent, MyApp.pathPlaylist, String.valueOf(currentN) + ".dat");

        fillTable(0);
    }

    /**
     * Opens the sleep-timer dialog. Its plus and minus buttons edit timerSecs and MyApp.timerRecs
     * directly, and Apply starts the countdown from those values.
     */
    public void btnTimer(View view) {
        // autoDismiss is off so the custom view's plus and minus buttons do not close the dialog;
        // both actions dismiss it themselves.
        dialogTimer = new MaterialDialog.Builder(this)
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
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Any running countdown is cancelled first so only one timer ticks.
                        if (playTimer!=null) {playTimer.cancel();}

                        playTimer = new Timer();
                        playTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                PlaylistActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // Ticks on the UI thread. The label shows the
                                            // remaining track count in brackets, then the
                                            // remaining time.
                                            timerSecs--;

                                            btnTimer.setText("("+String.valueOf(MyApp.timerRecs) + ") " + MyApp.time2str(timerSecs));

                                            // At zero, timerStop pauses playback and resets the
                                            // timer to its default.
                                            if (timerSecs<=0) {
                                                timerStop(true);
                                            }

                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }, 0, 1000);

                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Turning the timer off stops the countdown without pausing, and switches
                        // the track-count limit off with 100.
                        timerStop(false);

                        MyApp.timerRecs = 100;

                        dialog.dismiss();
                    }
                }).show();

        lbTimerTime = (TextView)dialogTimer.findViewById(R.id.lbTimerTime);
        lbTimerTime.setTypeface(MyApp.faceBold);
        // The time is shown in whole minutes, e.g. 900 s shows 15.
        lbTimerTime.setText(Integer.toString(timerSecs / 60));

        lbTimerRecs = (TextView)dialogTimer.findViewById(R.id.lbTimerRecs);
        lbTimerRecs.setTypeface(MyApp.faceBold);
        // When counting is off (100), the dialog offers 5 tracks as the starting value.
        if (MyApp.timerRecs==100) {
            lbTimerRecs.setText("5");
        } else {
            lbTimerRecs.setText(Integer.toString(MyApp.timerRecs));
        }
    }

    /**
     * Cancels the countdown and resets the label and duration. doStop also pauses playback when
     * something is playing.
     */
    public void timerStop(boolean doStop) {
        if (playTimer!=null) {playTimer.cancel();}

        btnTimer.setText(R.string.audio_timer);

        if (doStop && playerDispatcher.isPlaying()) {
            // The click pauses through btnPlay's toggle path when the selected row is the item
            // playing.
            btnPlay.performClick();
        }

        // Next countdown starts from the 15-minute default again.
        timerSecs = 15*60;
    }

    public void btnTimerMinus(View view) {
        // Steps by one minute. Because the countdown shares timerSecs, changing it while a timer
        // runs changes the time left.
        if (timerSecs>0) {
            timerSecs -= 1 * 60;
        }

        lbTimerTime.setText(Integer.toString(timerSecs / 60));
    }

    public void btnTimerPlus(View view) {
        // Capped at 60 minutes: 3600 s is the last value that still allows an increase to be
        // refused.
        if (timerSecs<60*60) {
            timerSecs += 1 * 60;
        }

        lbTimerTime.setText(Integer.toString(timerSecs / 60));
    }

    public void btnTimerRecMinus(View view) {
        // Leaving the off value starts counting from 5, so the first press shows 4.
        if (MyApp.timerRecs==100) {
            MyApp.timerRecs = 5;
        }

        // Floors at 0 tracks.
        if (MyApp.timerRecs>0) {
            MyApp.timerRecs -= 1;
        }

        lbTimerRecs.setText(Integer.toString(MyApp.timerRecs));
    }

    public void btnTimerRecPlus(View view) {
        // As with minus, 100 first becomes 5, so the first press shows 6.
        if (MyApp.timerRecs==100) {
            MyApp.timerRecs = 5;
        }

        // Counting up to 100 reaches the off value again, switching the track limit off.
        if (MyApp.timerRecs<100) {
            MyApp.timerRecs += 1;
        }

        lbTimerRecs.setText(Integer.toString(MyApp.timerRecs));
    }
}
