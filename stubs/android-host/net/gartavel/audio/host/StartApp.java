// The start command (see README): starts the back-end stand-in, does the Android system's part with
// Robolectric as the host, launches the app's launcher activity and prints what its first screen shows.
// An example of the host's part, not a test of the app.
package net.gartavel.audio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.gartavel.audio.R;
import net.gartavel.audio.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer.start();
        MediaHost.bindMusicService();
        MediaHost.grantStorage();
        Activity activity = MediaHost.launch();
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder("\n=== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + " ===\n");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append(text(row, R.id.lbName)).append(" |").append(text(row, R.id.lbDesc))
                    .append(" | ").append(text(row, R.id.lbDuration)).append('\n');
        }
        System.out.println(out);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
