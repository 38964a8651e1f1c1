/*
 * Covers the rate prompt, driven by the launch count and first-launch time in the "apprater"
 * preferences. It also checks the drawer and "more" menu destinations, both before and after
 * premium. Further tests cover refusing the storage permission at startup, and switching category
 * while the previous one is still loading. Every store path opens the same STORE URI.
 */
package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.gartavel.audio.util.AppRater;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RatePromptAndMenusTest extends AppTestBase {
    private static final String STORE = "market://details?id=net.gartavel.audio";
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Mode 0 is MODE_PRIVATE; the tests read and seed the rater counters here.
     */
    private static SharedPreferences rater() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }

    /**
     * Consumes the next started intent and requires it to be an ACTION_VIEW.
     */
    private static Intent viewed(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next;
    }

    @Test
    public void ratePromptAfterLaunchesAndDaysOpensTheStore() throws Exception {
        // 19 launches plus this startup make 20, with the first launch 11 days back, so the prompt
        // appears.
        rater().edit().putLong("launch_count", 19).putLong("date_firstlaunch", System.currentTimeMillis() - 11 * DAY).commit();
        MainActivity main = startMain();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Оцените GartaVel", prompt.getTitleView().getText().toString());
        // The positive button opens the store page and dismisses the prompt.
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(STORE, viewed(main).getDataString());
        assertFalse(prompt.isShowing());
        assertEquals(20, rater().getLong("launch_count", 0));
        // rated: the next launch neither counts nor asks again
        startMain();
        // The same dialog is still the latest, so no new prompt was shown, and the count stays 20.
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertEquals(20, rater().getLong("launch_count", 0));
    }

    @Test
    public void ratePromptWaitsForCountAndDaysAndSkipsPaidUsers() throws Exception {
        MainActivity main = startMain();
        long now = System.currentTimeMillis();
        // Each case is short of one condition: 18+1 launches with 11 days, or 20 launches with
        // only 9 days. Neither shows the prompt, but both still add one launch.
        long[][] cases = {{18, now - 11 * DAY}, {19, now - 9 * DAY}};
        for (long[] c : cases) {
            rater().edit().putLong("launch_count", c[0]).putLong("date_firstlaunch", c[1]).commit();
            AppRater.app_launched(main);
            assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            assertEquals(c[0] + 1, rater().getLong("launch_count", 0));
        }
        rater().edit().putLong("launch_count", 19).putLong("date_firstlaunch", now - 11 * DAY).commit();
        // With premiumAndroid set, the prompt stays hidden even with both conditions met.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("premiumAndroid", true).commit();
        AppRater.app_launched(main);
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        rater().edit().putBoolean("dontshowagain", true).commit();
        AppRater.app_launched(main);
        // Together the premium call and the dontshowagain call add just one to the 19 that was
        // seeded.
        assertEquals(20, rater().getLong("launch_count", 0));
    }

    @Test
    public void drawerAndMoreMenuOpenTheirPages() throws Exception {
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Rate opens the store, support opens its help page, and full version opens the
        // subscription screen while not premium.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_review));
        assertEquals(STORE, viewed(main).getDataString());
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_support));
        assertEquals("https://help.app-support.example/index.php?p=link&sp=2&ssp=ru", viewed(main).getDataString());
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_full));
        assertEquals(SubscribeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // In the "more" list, item 1 opens the help site and item 2 opens some non-empty URI.
        ListView menu = openMoreMenu(main);
        menu.performItemClick(null, 1, 1);
        assertEquals("https://help.app-support.example", viewed(main).getDataString());
        menu.performItemClick(null, 2, 2);
        assertFalse(viewed(main).getDataString().isEmpty());

        // Once premium, full version only shows a toast and starts nothing.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("premiumAndroid", true).commit();
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_full));
        assertEquals("У вас уже полная версия", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void refusingStorageClosesTheApp() throws Exception {
        // With storage denied, startup first shows an explanation dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startMain();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming requests the permission; the app keeps running until the answer arrives.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        assertFalse(main.isFinishing());
        // Reporting a denial under the same request code shows a warning and finishes the
        // activity.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.warning_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void categoryPickedWhileTheLastOneLoadsStillListsItsOwnSets() throws Exception {
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_music));
        while (countPosts("php/sql_sets_get") < 2) Thread.sleep(10);
        Thread.sleep(300); // the music sets' answer waits on the main looper
        // Text is picked while music is still pending; once text's get_param request is posted,
        // the list must show text's own two rows, headed by Стихи.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_text));
        waitFor(() -> countPosts("php/get_param") > 1);
        assertEquals(2, CatalogueTest.rows(main));
        assertEquals("Стихи", CatalogueTest.text(CatalogueTest.row(main, 0), R.id.lbName));
    }
}
