package net.gartavel.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.gartavel.audio.backend.BackendServer;
import net.gartavel.audio.host.HostTestRunner;
import net.gartavel.audio.host.MediaHost;
import net.gartavel.audio.media.MusicService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Shared set-up: the back-end stand-in, MusicService bound as the system binds it, storage granted. */
@RunWith(HostTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;
    protected MusicService musicService;

    @Before
    public void startHost() throws Exception {
        server = BackendServer.start();
        server.reset();
        musicService = MediaHost.bindMusicService();
        MediaHost.grantStorage();
    }

    /** Starts the launcher activity as the host does and waits for its first answers. */
    protected MainActivity startMain() throws Exception {
        MainActivity main = (MainActivity) MediaHost.launch();
        waitFor(() -> countPosts("php/get_param") > 0);
        idle();
        return main;
    }

    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    protected long countPosts(String path) {
        return server.posts().stream().filter(p -> p.path.equals(path)).count();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
