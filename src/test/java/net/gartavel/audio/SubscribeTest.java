/*
 * Covers SubscribeActivity: how a locked row reaches it, the offers it shows, the free request by
 * e-mail, the login dialog for an existing subscription, and Google Play Billing purchase results
 * fed straight into its purchasesUpdatedListener. MyApp.isPremium over default preferences reports
 * the status, "no" before and "android" after an accepted purchase. Helpers build Purchase objects
 * from JSON with a chosen purchaseState and BillingResult objects with a chosen response code, so
 * the listener can be driven without the billing service.
 */
package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import net.gartavel.audio.items.AudioActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SubscribeTest extends AppTestBase {

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * isPremium returns the status as a string, compared against "no" and "android" below.
     */
    private static String premium() {
        return MyApp.isPremium(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    /**
     * Only purchaseState differs between calls: 0 unlocks below and 4 grants nothing.
     */
    private static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"net.gartavel.audio\",\"productId\":\"audio.full\","
                + "\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"t\"}", "sig");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Clicks the free button, types into the dialog's input and confirms; the caller checks what
     * followed.
     */
    private void freeRequest(SubscribeActivity screen, String email) {
        screen.findViewById(R.id.btnGetFree).performClick();
        dialog().getInputEditText().setText(email);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void lockedRowOpensUnpaidSubscriptionAndAPurchaseUnlocksIt() throws Exception {
        ItemListActivity items = openSet(startMain(), R.id.nav_tales, 0);
        ListView rows = items.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        // Alpha 0.5 marks a locked row; after a purchase the same row is drawn at 1.
        assertEquals(0.5f, rows.getAdapter().getView(2, null, rows).findViewById(R.id.rlFrame).getAlpha(), 0);
        SubscribeActivity screen = tapItem(items, 2, SubscribeActivity.class).get();

        for (int id : new int[]{R.id.llFree14, R.id.llAndroid, R.id.llHaveSub})
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llSubTill).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.lbYourCode)).getText().toString().endsWith(" 7b2d4a60"));
        TextView oldPrice = screen.findViewById(R.id.lbPriceAndroidOld);
        // The old price appears once prices have loaded, struck through, and by then the latest
        // dialog is the discount offer.
        waitFor(() -> oldPrice.getVisibility() == View.VISIBLE);
        assertEquals("299 ₽", oldPrice.getText().toString());
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Скидка 50%", dialog().getTitleView().getText().toString());
        // The info button replaces the latest dialog with the Android subscription text.
        screen.findViewById(R.id.btnInfoAndroid).performClick();
        assertEquals("Подписка Android", dialog().getTitleView().getText().toString());
        assertTrue(dialog().getContentView().getText().toString().startsWith("При покупке подписки Android"));
        assertEquals("no", premium());

        // The first address fails the local format check; the second succeeds and hides the
        // button; the third is refused by the server, so a count of 2 shows the malformed one was
        // never posted.
        freeRequest(screen, "mama@example");
        assertEquals("Неправильный формат электронной почты", ShadowToast.getTextOfLatestToast());
        freeRequest(screen, "new.reader@example.com");
        waitFor(() -> screen.findViewById(R.id.lbFreeDone).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnGetFree).getVisibility());
        freeRequest(screen, "registered@example.com");
        waitFor(() -> "Такой e-mail уже зарегистрирован".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, countPosts("php/sub_getfree"));

        // Wrong credentials leave the dialog open with an error message, the status "no" and the
        // row still locked.
        screen.findViewById(R.id.llHaveSub).performClick();
        MaterialDialog login = dialog();
        ((TextView) login.findViewById(R.id.tfSubEmail)).setText("registered@example.com");
        ((TextView) login.findViewById(R.id.tfSubPass)).setText("secret");
        login.getActionButton(DialogAction.POSITIVE).performClick();
        TextView message = (TextView) login.findViewById(R.id.lbMessage);
        waitFor(() -> "Неправильный e-mail или пароль".equals(message.getText().toString()));
        assertTrue(login.isShowing());
        assertEquals("no", premium());
        assertEquals(0.5f, rows.getAdapter().getView(2, null, rows).findViewById(R.id.rlFrame).getAlpha(), 0);

        // An OK result with a state-0 purchase turns the status to "android", shows the toast and
        // unlocks the row, so tapping it now opens the player.
        screen.purchasesUpdatedListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase(0)));
        assertEquals("android", premium());
        assertEquals("Полная версия активирована", ShadowToast.getTextOfLatestToast());
        assertEquals(1f, rows.getAdapter().getView(2, null, rows).findViewById(R.id.rlFrame).getAlpha(), 0);
        tapItem(items, 2, AudioActivity.class);
    }

    @Test
    public void refusedOrPendingPurchaseAndShortEmailGrantNothing() throws Exception {
        startMain();
        // Built directly, not through a locked row.
        SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        // The screen asks the server for the subscription status as a post whose p0 is "sub_get".
        waitFor(() -> server.posts().stream().anyMatch(p -> "sub_get".equals(p.params.get("p0"))));
        assertEquals("no", premium());
        // Without a subscription the one-year button stays invisible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnGet1Year).getVisibility());

        // the Play Store's billing service refuses the purchase; the library hands that to the app's listener
        waitFor(() -> screen.findViewById(R.id.lbPriceAndroidOld).getVisibility() == View.VISIBLE
                && ReflectionHelpers.getField(screen, "androidSku") != null);
        // Waiting for androidSku as well makes sure the click has a product to buy.
        screen.findViewById(R.id.btnGetAndroid).performClick();
        waitFor(() -> "Ошибка при покупке".equals(dialog().getTitleView().getText().toString()));
        assertEquals("no", premium());
        // The error dialog's positive button sends the user to a web page with an ACTION_VIEW
        // intent.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://kidtales.example/premium", web.getDataString());
        // A state-4 purchase leaves the status at "no".
        screen.purchasesUpdatedListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase(4)));
        assertEquals("no", premium());

        // An input this short gets its own toast; after idle lets any queued request run, nothing
        // was posted and the done label is not shown.
        freeRequest(screen, "ab");
        assertEquals("Нужно ввести email", ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(0, countPosts("php/sub_getfree"));
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.lbFreeDone).getVisibility());
    }
}
