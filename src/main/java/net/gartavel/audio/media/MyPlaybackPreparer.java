/*
 * Prepares the shared ExoPlayer when the media session asks to play or prepare a media id.
 * onPrepareFromMediaId gets the related items from AudioDataSource, turns each into metadata and
 * then into an ExoPlayer source, and concatenates them into one queue. It then prepares the player
 * and seeks to the requested item and start offset. The other prepare, search, URI and
 * custom-command entry points do nothing.
 */
package net.gartavel.audio.media;

import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.ArrayList;
import java.util.List;

public class MyPlaybackPreparer implements MediaSessionConnector.PlaybackPreparer {
    private ExoPlayer exoPlayer;
    private DataSource.Factory dataSourceFactory;
    private AudioDataSource audioDataSource;

    public MyPlaybackPreparer(ExoPlayer exoPlayer, AudioDataSource audioDataSource, DataSource.Factory dataSourceFactory) {
        this.exoPlayer = exoPlayer;
        this.dataSourceFactory = dataSourceFactory;
        this.audioDataSource = audioDataSource;
    }

    @Override
    public long getSupportedPrepareActions() {
        return PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        if(mediaId == null) {
            return;
        }
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        List<AudioItem> audioItems = audioDataSource.groupByMedia(mediaId);
        List<MediaMetadataCompat> mediaItems = new ArrayList<>();

        for (AudioItem audioItem: audioItems) {
            mediaItems.add(audioItem.toMedia());
        }

        // When there are no related items, nothing is prepared and the player keeps its current
        // source.
        if(mediaItems.isEmpty()) {
            return;
        }

        int newCurWindow = 0;
        int newPosition = 0;

        if(extras != null) {
            // startFrom becomes the positionMs argument of seekTo, so it is read as milliseconds
            // into the chosen item.
            newPosition = extras.getInt("startFrom", 0);
        }


        MediaMetadataCompat metadata;

        // The loop stops right after adding the item whose id matches, so the queue holds the
        // items up to and including it, and that item is the last window. For example, items A, B,
        // C with id B give a queue of A, B and window 1. Without a match, every item is added and
        // playback starts at window 0.
        for(int step = 0; step < mediaItems.size(); step++) {
            metadata = mediaItems.get(step);
            concatenatingMediaSource.addMediaSource(MediaUtils.toMediaSource(metadata, dataSourceFactory));
            if(mediaId.equals(MediaUtils.getMediaId(metadata))) {
                newCurWindow = step;
                break;
            }
        }

        // Prepare comes before seekTo, because the window index refers to windows of the new
        // concatenated source.
        exoPlayer.prepare(concatenatingMediaSource);
        exoPlayer.seekTo(newCurWindow, newPosition);

    }

    @Override
    public void onPrepareFromSearch(String query, Bundle extras) {

    }

    @Override
    public void onPrepareFromUri(Uri uri, Bundle extras) {

    }

    @Override
    public void onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
    }

    @Override
    public String[] getCommands() {
        return new String[0];
    }
}
