/*
 * Static helpers that convert between the app's string maps of item fields and the Android media
 * and ExoPlayer types, and read flags out of playback states. Item maps are keyed by strings such
 * as id, name, author, set_id, has_img and page_id. mapToAudioItem and toMediaMetadata build
 * display data from a map, and toMediaSource turns metadata into a playable ExoPlayer source. The
 * remaining methods let callers compare metadata with a map, or test a state, without repeating
 * null checks.
 */
package net.gartavel.audio.media;

import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.gartavel.audio.MyApp;

public class MediaUtils {

    /**
     * Null metadata gives 0; otherwise the stored long is narrowed to int.
     */
    public static int getDuration(MediaMetadataCompat metadata) {
        return metadata != null ?
                (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
                : 0;
    }

    public static String getMediaId(MediaMetadataCompat metadata) {
        return metadata != null ?
                metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                : null;
    }

    /**
     * True only when both sides are non-null and the metadata's media id equals the map's id
     * entry; a map without an id never matches.
     */
    public static boolean isEquals(MediaMetadataCompat metadata, Map<String, String> item) {
        String mediaId = getMediaId(metadata);
        return mediaId != null && item != null && mediaId.equals(item.get("id"));
    }

    /**
     * Play is offered either when ACTION_PLAY is set, or when only play/pause toggling is
     * available and the state is paused. For example, actions of just ACTION_PLAY_PAUSE with
     * STATE_PLAYING give false.
     */
    public static boolean isPlayEnabled(PlaybackStateCompat playbackState) {
        return (playbackState.getActions() & PlaybackStateCompat.ACTION_PLAY) != 0 ||
                (
                        (playbackState.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0 &&
                                playbackState.getState() == PlaybackStateCompat.STATE_PAUSED
                );
    }

    /**
     * Buffering counts as playing, so the state reads as active while media is still loading.
     */
    public static boolean isPlaying(PlaybackStateCompat playbackState) {
        if(playbackState == null) return false;
        return playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING ||
                playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /**
     * Picks artwork in this order: the cached image for the item, the cached image for its set
     * (only when set_id exists), the remote item image when has_img is "1", then a bundled asset
     * chosen by page_id. mediaUrl is set only when a local mp3 named after the id exists in
     * MyApp.pathFiles; otherwise it keeps AudioItem's default.
     */
    public static AudioItem mapToAudioItem(String parentId, HashMap<String,String> item) {

        File imgFile = MyApp.imageLoader.getDiskCache().get("http://" + MyApp.dataUrl + "/files/img/" + item.get("id") + ".jpg");

        if( (imgFile == null || !imgFile.exists()) && item.get("set_id") != null) {
            imgFile = MyApp.imageLoader.getDiskCache().get("http://" + MyApp.dataUrl + "/files/img/s" + item.get("set_id") + ".jpg");
        }

        String artUri = null;
        if(imgFile != null && imgFile.exists()) {
            artUri = Uri.fromFile(imgFile).toString();
        }
        // Cached files are tried before the remote URL, so an image already on disk is used when
        // one exists.
        if (artUri == null && "1".equals(item.get("has_img"))) {
            artUri = "http://" + MyApp.dataUrl + "/files/img/" + item.get("id") + ".jpg";
        }

        if(artUri == null) {
            if("4".equals(item.get("page_id"))) {
                artUri = "file:///android_asset/music.jpg";
            }
            else {
                artUri = "file:///android_asset/audio.jpg";
            }
        }
        // For example, id "17" looks for 17.mp3 in the files directory.
        File mediaFile = new File(MyApp.pathFiles, item.get("id")+".mp3");


        AudioItem audioItem = new AudioItem();
        if(mediaFile.exists()) {
            audioItem.mediaUrl = Uri.fromFile(mediaFile).toString();
        }
        audioItem.mediaId = item.get("id");
        audioItem.parentId = parentId;
        audioItem.author = item.get("author");

        audioItem.title = item.get("name");
        audioItem.subTitle = item.get("author");
        audioItem.artUrl = artUri;
        return audioItem;

    }

    /**
     * Unlike mapToAudioItem, this uses only the remote image URL (null unless has_img is "1") and
     * always sets the media URI as a plain path, without checking that the file exists.
     */
    public static MediaMetadataCompat toMediaMetadata(HashMap<String,String> mediaMap) {
        String artUri = null;

        if ("1".equals(mediaMap.get("has_img"))) {
            artUri = "http://" + MyApp.dataUrl + "/files/img/" + mediaMap.get("id") + ".jpg";
        }

        String mediaUri = MyApp.pathFiles + "/" + mediaMap.get("id") + ".mp3";

        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaMap.get("id"))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mediaMap.get("name"))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mediaMap.get("author"))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, mediaMap.get("author"))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUri)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUri)
                .build();
    }

    public static MediaSource toMediaSource(MediaMetadataCompat metadata, DataSource.Factory dataSourceFactory) {
        MediaDescriptionCompat description = metadata.getDescription();
        // Copies every metadata entry into the description's extras so that readers of the tag see
        // them; when the description has no extras, nothing is copied.
        if(description.getExtras() != null) {
            description.getExtras().putAll(metadata.getBundle());
        }
        String mediaUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);

        // A missing URI becomes an empty string so that Uri.parse gets a non-null argument.
        if(mediaUri == null) {
            mediaUri = "";
        }
        // The description is attached as the source's tag, and MusicService's queue navigator
        // reads it back from the timeline window to describe each queue item.
        return new ExtractorMediaSource.Factory(dataSourceFactory)
                .setTag(description)
                .createMediaSource(Uri.parse(mediaUri));
    }

}
