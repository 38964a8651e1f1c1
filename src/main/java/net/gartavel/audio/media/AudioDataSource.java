/*
 * Keeps audio tracks grouped by a parent media id and also indexes them by their own mediaId in
 * the order they were first added. addTracks skips tracks already in the group, using
 * AudioItem.equals, which compares mediaId. getFirst, groupByMedia and lastItem read from that
 * index.
 */
package net.gartavel.audio.media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AudioDataSource {
    public Map<String, List<AudioItem>> tracks = new HashMap<>();
    /**
     * Insertion-ordered, so getFirst returns the earliest added track; putting an existing key
     * again replaces the value but keeps its position.
     */
    public LinkedHashMap<String, AudioItem> tracksById = new LinkedHashMap<>();

    /**
     * The newest track that addTracks actually inserted; duplicates do not change it.
     */
    public AudioItem lastItem;

    /**
     * A null mediaId ignores the call entirely. Duplicates are checked only within the target
     * group, so the same track under two groups appears in both lists but once in tracksById.
     */
    public void addTracks(String mediaId, List<AudioItem> newTracks) {
        if(mediaId!=null) {
            if(tracks.get(mediaId)==null)
                tracks.put(mediaId, new ArrayList<>());
            List<AudioItem> tracks = this.tracks.get(mediaId);
            for(AudioItem audioItem : newTracks) {
                if(!tracks.contains(audioItem)) {
                    tracks.add(audioItem);
                    tracksById.put(audioItem.mediaId, audioItem);
                    lastItem = audioItem;
                }
            }
        }
    }

    public AudioItem getFirst() {
        if(tracksById.isEmpty()) return null;
        Map.Entry<String, AudioItem> entry = tracksById.entrySet().iterator().next();
        if(entry!=null) return entry.getValue();
        return null;
    }

    /**
     * Список из одного трека с заданным ID либо пустой список
     * @param mediaId - mediaId
     * @return список с найденным треком
     */
    public List<AudioItem> groupByMedia(String mediaId) {
        List<AudioItem> group = null;
        AudioItem audioItem = tracksById.get(mediaId);
        if(audioItem!=null) {
            // Arrays.asList gives a fixed-size list, while the not-found case returns a mutable
            // empty ArrayList; callers should not add to either.
            group = Arrays.asList(audioItem);
        }
        return group==null ? new ArrayList<>() : group;
    }
}
