// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/** A local MPEG audio file; its duration is read from the first frame header (constant bitrate). */
public final class ExtractorMediaSource implements MediaSource {

    public static final class Factory {
        private Object tag;

        /**
         * The data source factory is ignored and the file is opened by its path, while the
         * library's factory uses it to create the data source that reads the media.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public Factory setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, tag);
        }
    }

    private static final int MAX_SYNC_BYTES = 128 * 1024;
    // kbps by bitrate index 1-14: MPEG-1 layers I, II, III; MPEG-2/2.5 layer I; MPEG-2/2.5 layers II and III
    private static final int[][] BITRATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private final Uri uri;
    private final Object tag;

    private ExtractorMediaSource(Uri uri, Object tag) {
        this.uri = uri;
        this.tag = tag;
    }

    @Override
    public void addWindows(List<Timeline.Window> windows) {
        Timeline.Window window = new Timeline.Window();
        window.tag = tag;
        window.durationUs = readDurationUs();
        windows.add(window);
    }

    private long readDurationUs() {
        String path = uri.getPath();
        // Only a path with no scheme or the file scheme is read, and any other URI gets an unknown
        // duration, while the library opens every URI through its data source.
        if (path == null || path.isEmpty() || (uri.getScheme() != null && !"file".equals(uri.getScheme()))) {
            return C.TIME_UNSET;
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] id3 = new byte[10];
            long start = 0;
            if (file.read(id3) == 10 && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {
                start = 10 + ((id3[5] & 0x10) != 0 ? 10 : 0)
                        + ((id3[6] & 0x7F) << 21 | (id3[7] & 0x7F) << 14 | (id3[8] & 0x7F) << 7 | (id3[9] & 0x7F));
            }
            byte[] buffer = new byte[(int) Math.min(MAX_SYNC_BYTES, Math.max(0, file.length() - start))];
            file.seek(start);
            int length = file.read(buffer);
            for (int i = 0; i + 4 <= length; i++) {
                int[] header = parseHeader(buffer, i);
                if (header != null && (i + header[0] + 4 > length || parseHeader(buffer, i + header[0]) != null)) {
                    return (file.length() - start - i) * 8000 / header[1];
                }
            }
        } catch (IOException e) {
            // unreadable: duration unknown
        }
        return C.TIME_UNSET;
    }

    /** Frame size in bytes and bitrate in kbps of the MPEG audio frame header at offset, or null. */
    private static int[] parseHeader(byte[] data, int offset) {
        int header = (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
        int version = (header >>> 19) & 3;
        int layer = (header >>> 17) & 3;
        int bitrateIndex = (header >>> 12) & 15;
        int sampleRateIndex = (header >>> 10) & 3;
        if ((header & 0xFFE00000) != 0xFFE00000 || version == 1 || layer == 0
                || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) {
            return null;
        }
        boolean mpeg1 = version == 3;
        int kbps = BITRATES[mpeg1 ? 3 - layer : layer == 3 ? 3 : 4][bitrateIndex - 1];
        int sampleRate = SAMPLE_RATES[sampleRateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
        int padding = (header >>> 9) & 1;
        int size = layer == 3 ? (12000 * kbps / sampleRate + padding) * 4
                : (layer == 1 && !mpeg1 ? 72000 : 144000) * kbps / sampleRate + padding;
        return new int[] {size, kbps};
    }
}
