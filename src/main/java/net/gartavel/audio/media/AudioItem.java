/*
 * Plain record of one audio track, whose identity is its mediaId, and which converts to
 * MediaMetadataCompat for media session use.
 */
package net.gartavel.audio.media;

import android.support.v4.media.MediaMetadataCompat;

public class AudioItem {
    public String mediaId;
    public String mediaUrl;

    public String title;
    public String subTitle;
    public String description;
    public String artUrl;
    public String author;
    public long duration;

    public String parentId;

    /**
     * Two items are equal when their mediaId strings match, which is what the duplicate checks in
     * AudioDataSource rely on. mediaId must be set on this item for such a comparison to work.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof AudioItem) {
            AudioItem audioItem = (AudioItem)o;
            return mediaId.equals(audioItem.mediaId);
        }
        return super.equals(o);
    }


    /**
     * Copies the display fields, art, url and duration into metadata keys; description and
     * parentId are not carried over.
     */
    public MediaMetadataCompat toMedia() {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, author)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUrl)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build();
    }
}
