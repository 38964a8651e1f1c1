// Test-side set-up of Robolectric as this app's Android host (class loading, per-test state, the device
// id, the Play Store's billing service, the media files MediaPlayer can play); written for these tests, not part of Robolectric.
package net.gartavel.audio.host;

import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

import net.gartavel.audio.media.MediaSessionConnection;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class HostTestRunner extends RobolectricTestRunner {
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // android-all's stripped org.apache.http copies break DefaultHttpClient; the back end is JVM-wide.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("net.gartavel.audio.backend.")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            ReflectionHelpers.setStaticField(MediaSessionConnection.class, "instance", null);
            // A device always has an ANDROID_ID; Robolectric's settings start without one.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4a60");
            PlayBillingService.install();
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                String path = ReflectionHelpers.getField(source, "dataSource");
                int ms = durationMs(new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path));
                return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
            });
        }
    }

    /** Length of a constant-bitrate MP3 layer III file from its first frame header, or -1. */
    static int durationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] b = new byte[10];
            in.readFully(b);
            long start = b[0] == 'I' && b[1] == 'D' && b[2] == '3'
                    ? 10 + ((b[5] & 0x10) != 0 ? 10 : 0) + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f)) : 0;
            in.seek(start);
            b = new byte[(int) Math.max(0, Math.min(in.length() - start, 65536))];
            in.readFully(b);
            for (int p = 0; p + 3 < b.length; p++) {
                int version = (b[p + 1] >> 3) & 3, layer = (b[p + 1] >> 1) & 3, index = (b[p + 2] >> 4) & 15;
                if ((b[p] & 0xff) == 0xff && (b[p + 1] & 0xe0) == 0xe0 && version != 1 && layer == 1 && index > 0 && index < 15) {
                    // A device's MediaPlayer gets the duration by decoding the stream; here the
                    // bytes from the first valid frame to the end of the file are divided by that
                    // frame's bitrate. For example, 160000 bytes at 128 kbps give 160000*8/128 =
                    // 10000 ms, and a variable-bitrate file is timed by its first frame alone.
                    return (int) ((in.length() - start - p) * 8 / (version == 3 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[index]);
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return -1;
    }
}
