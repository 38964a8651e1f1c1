/*
 * Checks the first screen after launch, then a relaunch with the server down. The first test
 * checks the toolbar title, the drawer's menu size, the two tales sets with their row texts, and
 * the category and hint .nfo files written under MyApp.pathRoot. The second relaunches after those
 * files exist: with server.down an exception is logged, yet the list still holds both sets from
 * the saved list.
 */
package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.gartavel.audio.host.MediaHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsToolbarDrawerAndTalesSets() throws Exception {
        MainActivity main = startMain();

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer menu holds 12 entries.
        assertEquals(12, nav.getMenu().size());
        assertNotNull(drawer);

        ListView list = main.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Русские народные сказки", ((TextView) row.findViewById(R.id.lbName)).getText().toString());
        // The duration label shows "3", the same number as the three items set 0 holds in the
        // other tests.
        assertEquals("3", ((TextView) row.findViewById(R.id.lbDuration)).getText().toString());
        assertTrue(new File(MyApp.pathRoot, "category_7.nfo").exists());
        assertTrue(new File(MyApp.pathRoot, "hint_7.nfo").exists());
    }

    @Test
    public void withTheServerDownTheSetsComeFromTheSavedList() throws Exception {
        startMain();
        // The server goes down only after the first launch has saved the list.
        server.down = true;
        MainActivity again = (MainActivity) MediaHost.launch();
        // The "exception" log marks the failed request; the list is read only after it.
        waitFor(() -> !ShadowLog.getLogsForTag("exception").isEmpty());
        ListView list = again.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Сказки о животных", ((TextView) row.findViewById(R.id.lbName)).getText().toString());
    }
}
