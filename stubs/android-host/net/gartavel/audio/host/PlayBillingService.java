// Test-side stand-in for the Play Store's billing service (package com.android.vending, the binder the billing
// library binds with "com.android.vending.billing.InAppBillingService.BIND"); written for these tests, not part of
// Robolectric or Google Play. It answers billing supported, the SKU details asked for and no purchases; it refuses
// every buy request and any other call (BILLING_UNAVAILABLE), so it never makes the app paid.
package net.gartavel.audio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

final class PlayBillingService extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int OK = 0, BILLING_UNAVAILABLE = 3;

    /** Makes the package manager resolve the billing intent to this service and binding hand it over. */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        String action = "com.android.vending.billing.InAppBillingService.BIND";
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        // per intent: the host's default bind answer is MusicService's
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(service.getPackageName()).setComponent(service), service, new PlayBillingService());
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // apiVersion
        data.readString(); // packageName
        reply.writeNoException();
        if (code == 1 || code == 5 || code == 10) { // isBillingSupported(type); consumePurchase, isBillingSupportedExtraParams
            reply.writeInt(code == 1 ? OK : BILLING_UNAVAILABLE);
            return true;
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        if (code == 11) { // getPurchasesExtraParams(type, continuationToken, extras): none
            answer.putInt("RESPONSE_CODE", OK);
            for (String key : new String[]{"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"})
                answer.putStringArrayList(key, new ArrayList<String>());
        } else if (code == 901) { // getSkuDetailsExtraParams(type, {ITEM_ID_LIST}, extras)
            String type = data.readString();
            Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku)
                            .put("description", "").put("price", "").put("price_amount_micros", 0)
                            .put("price_currency_code", "").toString());
            } catch (JSONException e) {
                throw new RemoteException(e.getMessage());
            }
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("DETAILS_LIST", details);
        }
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }
}
