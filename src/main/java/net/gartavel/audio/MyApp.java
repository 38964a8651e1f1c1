/*
 * Holds process-wide static state (resources, server URLs, storage paths, fonts, user and premium
 * data) and the helpers that read it. The playback queue is a private list with curPlayIx as the
 * index into it, and the queue methods keep that index on the same entry when an earlier entry is
 * removed. setPlayIx turns a queue entry into an AudioItem, registers it with the player's data
 * source, then asks the media session to play it. Access checks read the premium keys from prefs,
 * and lists are saved to and restored from files through SerializeObject.
 */
package net.gartavel.audio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.gartavel.audio.media.AudioItem;
import net.gartavel.audio.media.MediaUtils;
import net.gartavel.audio.media.PlayerDispatcher;
import net.gartavel.audio.util.SerializeObject;
import net.gartavel.audio.util.loader.AsyncSend;

/**
 * App-wide state and helpers, set up in MainActivity.onCreate. Never instantiated; App is the
 * Application.
 */
public class MyApp {
    public static Resources resources;
    public static int apiVersion;
    public static String siteUrl, dataUrl;
    public static Context context;
    public static int currentTypeId;
    public static String userCode, appVersion, userId, userPass;
    public static int timerRecs;
    public static SharedPreferences prefs;
    public static boolean setLoadImages;
    public static int setExternalStorage;
    public static String myPushId;
    public static ImageLoader imageLoader;
    public static DisplayImageOptions imageOptions;
    public static String pathRoot, pathFiles, pathTitles, pathSets, pathFavorites, pathFavoritesTales,
            pathFavoritesMusic, pathFavoritesSlide, pathFavText, pathFavMult, pathFavFilm, pathPlaylist,
            pathLastPos;
    public static Typeface faceBold, faceReg, faceItalic;
    public static long lastTimeStamp;
    public static String gotoScreen;
    public static boolean adAllow;
    public static boolean isPremium;
    public static Date premiumTill;
    public static ArrayList<HashMap<String, String>> tmpPlaylist;
    public static boolean refreshItems;
    public static HashMap<String, String> slideItem;
    public static int curPlayIx;

    private static ArrayList<HashMap<String, String>> playlist;

    /**
     * "android" for the Android purchase, the end date of a running subscription, otherwise "no".
     */
    public static String isPremium(SharedPreferences prefs) {
        // A purchase flag outranks any subscription date, so it is checked first.
        if (prefs.getBoolean("premiumAndroid", false))
            return "android";
        long till = prefs.getLong("premiumTill", 0);
        // An expired or absent date (default 0) falls through to "no"; a live one is formatted as
        // day, month name and year in the default locale.
        if (till > System.currentTimeMillis())
            return new SimpleDateFormat("dd MMMM yyyy").format(new Date(till));
        return "no";
    }

    /**
     * Milliseconds of access left to the item; 0 means locked.
     */
    public static long isAvailable(int typeId, String itemId, String iapId, int position) {
        // Items without an iap id are free, and the purchase unlocks everything, so both cases get
        // the largest long instead of a time left.
        if (iapId == null || iapId.isEmpty() || isPremium(prefs).equals("android"))
            return Long.MAX_VALUE;
        // Otherwise the result is the subscription end minus now. A subscription ending in one
        // minute gives 60000; a past or missing end gives a negative value, which is clamped to 0,
        // meaning locked.
        long left = prefs.getLong("premiumTill", 0) - System.currentTimeMillis();
        return left > 0 ? left : 0;
    }

    public static void gotoReview(Context context) {
        Uri uri = Uri.parse("market://details?id=net.gartavel.audio");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store page out of this app's history and open it as a separate
        // task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // A device without a store app cannot resolve the market scheme, so the same page is
        // opened in a browser instead.
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=net.gartavel.audio")));
        }
    }

    public static void setPlaylist(ArrayList<HashMap<String, String>> list) {
        // Stores a new list holding the same maps, so later adds or removals on the caller's list
        // do not change the queue; null clears the queue.
        playlist = list == null ? null : new ArrayList<>(list);
    }

    public static ArrayList<HashMap<String, String>> getPlaylist() {
        // Returns the live queue, not a copy.
        return playlist;
    }

    public static int getPlaylistSize() {
        return playlist == null ? 0 : playlist.size();
    }

    public static HashMap<String, String> getCurAudio() {
        // Any out-of-range index, negative included, gives null instead of throwing.
        if (playlist == null || curPlayIx < 0 || curPlayIx >= playlist.size())
            return null;
        return playlist.get(curPlayIx);
    }

    public static int indexOfAudio(String id) {
        for (int i = 0; i < getPlaylistSize(); i++) {
            // A null id never matches. Entries compare on their "id" key, and when an id appears
            // twice the first match wins.
            if (id != null && id.equals(playlist.get(i).get("id")))
                return i;
        }
        return -1;
    }

    public static void addToPlaylist(HashMap<String, String> item) {
        // The queue is created lazily, so adding works before any setPlaylist call.
        if (playlist == null)
            playlist = new ArrayList<>();
        playlist.add(item);
    }

    public static void removeFromPlaylist(String id) {
        int ix = indexOfAudio(id);
        if (ix < 0)
            return;
        playlist.remove(ix);
        // Removing an entry before the current one shifts the current one down, so the index
        // follows it: with curPlayIx 3, removing entry 1 leaves 2, still the same track. Removing
        // the current entry itself leaves the index on the entry that followed it.
        if (ix < curPlayIx)
            curPlayIx--;
    }

    /**
     * Plays the queue entry ix from its saved resume point.
     */
    public static void setPlayIx(int ix, PlayerDispatcher pd) {
        // The index is set first so getCurAudio reads the new entry; for an out-of-range ix the
        // start falls back to 0, and the overload then returns without playing.
        curPlayIx = ix;
        HashMap<String, String> item = getCurAudio();
        // The resume point is the int stored under "last-" plus the entry's id, with 0 when
        // nothing was saved.
        setPlayIx(ix, pd, item == null ? 0 : prefs.getInt("last-" + item.get("id"), 0));
    }

    public static void setPlayIx(int ix, PlayerDispatcher pd, int startMs) {
        curPlayIx = ix;
        HashMap<String, String> item = getCurAudio();
        // curPlayIx stays set even though nothing is played.
        if (item == null)
            return;
        String id = item.get("id");
        // A new entry joins its set's group (as ItemListActivity registers saved items); one
        // registered earlier keeps its group and is given a file downloaded since then.
        AudioItem audioItem = MediaUtils.mapToAudioItem(item.get("set_id"), item);
        AudioItem registered = pd.dataSource.tracksById.get(id);
        if (registered == null) {
            ArrayList<AudioItem> items = new ArrayList<>();
            items.add(audioItem);
            pd.dataSource.addTracks(item.get("set_id"), items);
        } else if (registered.mediaUrl == null)
            registered.mediaUrl = audioItem.mediaUrl;

        MediaControllerCompat.TransportControls controls = pd.mediaSessionConnection.getTransportControls();
        // Before the session connection exists there are no controls, so the request is dropped
        // after the track has already been registered.
        if (controls == null)
            return;
        Bundle extras = new Bundle();
        // The start offset reaches the session in the extras under the "startFrom" key.
        extras.putInt("startFrom", startMs);
        controls.playFromMediaId(id, extras);
    }

    public static ArrayList<HashMap<String, String>> file2array(String dir, String file) {
        // A missing file, an empty read and content that does not deserialize to a list all give
        // null, so callers get null rather than an empty list.
        if (!new File(dir, file).exists())
            return null;
        String response = SerializeObject.ReadSettings(context, dir, file);
        if (response == null || response.equalsIgnoreCase(""))
            return null;
        Object obj = SerializeObject.stringToObject(response);
        return obj instanceof ArrayList<?> ? (ArrayList<HashMap<String, String>>) obj : null;
    }

    public static void array2file(ArrayList<HashMap<String, String>> list, String dir, String file) {
        // Nothing is written when serialization returns null, which leaves any earlier file in
        // place.
        String json = SerializeObject.objectToString(list);
        if (json != null)
            SerializeObject.WriteSettings(context, json, dir, file);
    }

    public static String time2str(int seconds) {
        // Minutes are not wrapped into hours: 3725 seconds gives "62:05".
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public static void sendLastToServer(String id, int posMs) {
        JsonObject obj = new JsonObject();
        obj.addProperty("item_id", id);
        obj.addProperty("pos", posMs);
        // The JSON is URL-encoded because it is sent as a form field; AsyncSend runs the request
        // and its result is not awaited.
        new AsyncSend().execute("api/user_sync", "type=last&data=" + URLEncoder.encode(new Gson().toJson(obj)));
    }
}
