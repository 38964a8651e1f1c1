package net.gartavel.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.gartavel.audio.backend.BackendServer;
import net.gartavel.audio.host.HostTestRunner;
import net.gartavel.audio.host.MediaHost;
import net.gartavel.audio.media.MusicService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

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

    /** On the started launcher: the drawer category navId, a tap on set row setRow; returns its item list, loaded. */
    protected ItemListActivity openSet(MainActivity main, int navId, int setRow) {
        main.onNavigationItemSelected(new RoboMenuItem(navId));
        ListView sets = main.findViewById(R.id.listView);
        waitFor(() -> sets.getAdapter().getCount() > setRow);
        sets.getAdapter().getView(setRow, null, sets).performClick();
        idleFor(300);
        ItemListActivity list = startNext(main, ItemListActivity.class);
        ListView items = list.findViewById(R.id.listView);
        waitFor(() -> items.getAdapter().getCount() > 0);
        return list;
    }

    /** A single tap on item row row; returns the screen it started, set up. */
    protected <T extends Activity> ActivityController<T> tapItem(ItemListActivity list, int row, Class<T> type) {
        ListView items = list.findViewById(R.id.listView);
        items.getAdapter().getView(row, null, items).performClick();
        idleFor(300);
        Intent next = shadowOf(list).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + next);
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Taps the toolbar's "more" button; returns the list of the menu it pops up. */
    protected static ListView openMoreMenu(MainActivity main) {
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof Button) toolbar.getChildAt(i).performClick();
        }
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    protected long countPosts(String path) {
        return server.posts().stream().filter(p -> p.path.equals(path)).count();
    }

    /** A silent MP3 of about ms milliseconds (8 kbps 36-byte frames: one byte a millisecond). */
    protected static File writeMp3(File file, int ms) throws IOException {
        byte[] b = new byte[ms / 36 * 36];
        for (int i = 0; i < b.length; i += 36) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xF3;
            b[i + 2] = (byte) 0x18;
            b[i + 3] = (byte) 0xC0;
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b);
        }
        return file;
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
