/*
 * Runs the premium-access screen. It offers a one-time Android purchase through Google Play
 * Billing, a free trial requested by email, a login for an existing subscription, and info and
 * review dialogs. onCreate binds the views and shows the current premium state. It then connects
 * the BillingClient, which in turn queries the product and any owned purchases, and asks the
 * server for a sale parameter. Server replies come back through onResponse, chosen by request
 * path, and billing results arrive through purchasesUpdatedListener; both can end in
 * activatePremiumTill, which stores premium status in the default SharedPreferences.
 */
package net.gartavel.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import es.dmoral.toasty.Toasty;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.gartavel.audio.util.Typefaces;
import net.gartavel.audio.util.loader.DataProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribeActivity extends AppCompatActivity implements DataProvider.DataCustomer {
    /**
     * Replaced with a new DataProvider before every request. Being static, it is shared by all
     * instances of this activity.
     */
    private static DataProvider dataProvider;
    private LinearLayout llAndroid, llFree14, llHaveSub, llReview, llSubTill;
    private TextView lbText,lbYourCode, lbGetFree, lbGet1Year, lbGetForever, lbGetAndroid, lbFreeDone, lbGift, lbReview, lbHaveSub,
            lbPriceAndroid, lbPriceAndroidOld, lbPriceForever, lbPrice1Year, lbTillDate, lbContactUs;
    private Button btnGetFree, btnGet1Year, btnGetForever, btnGetAndroid, btnInfo1Year, btnInfoForever, btnInfoAndroid;
    /**
     * Set to the application context in onCreate. Toasts, the billing client and the DataProvider
     * created in the login callback all use it.
     */
    private static Context context;
    /**
     * Set only when the login dialog's positive button is pressed. The sql_user_auth reply
     * dismisses it on success, so that reply depends on the dialog having been opened first.
     */
    private MaterialDialog dialogLogin;
    /**
     * Taken from the open login dialog and written by the sql_user_auth reply with either an
     * expiry notice or a bad-credentials message.
     */
    private TextView lbMessage;
    /**
     * Holds the most recent server reply. Each onResponse branch overwrites it.
     */
    private JSONArray jsonList;
    /**
     * The most recently created instance, set in onCreate. launchBillingFlow needs it as the host
     * activity.
     */
    private static Activity activity;
    /**
     * Captured from the login form when the request is sent, and saved to preferences only after
     * the server answers OK.
     */
    private String userPass;

    /**
     * Product ids. Of these, only IAP_ANDROID is queried and purchased in this class.
     */
    private final String IAP_ANDROID = "audio.full";
    private final String IAP_FOREVER = "sub.forever";
    private final String IAP_1YEAR = "sub.1year";
    private BillingClient billingClient;
    /**
     * Filled asynchronously by querySkuDetailsAsync after the billing setup succeeds. The Android
     * purchase button reads it when it starts the billing flow.
     */
    private SkuDetails androidSku;


    /**
     * True only for non-empty text that fully matches Android's built-in email pattern.
     */
    private boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns the MD5 digest of the input's bytes in the platform default charset, as 32 lowercase
     * hex characters. If the MD5 algorithm is unavailable, it returns null. The iap_check reply
     * compares this value against its fourth element.
     */
    private String md5(String input) {
        String md5 = null;
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            //Update input string in message digest
            digest.reset();
            digest.update(input.getBytes());
            //Converts message digest value in base 16 (hex)
            byte[] byteArray = digest.digest();
            final int N = byteArray.length;
            final StringBuilder result = new StringBuilder(2 * N);
            for (int i = 0; i < N; i++) {
                // The mask turns the signed byte into 0..255. For example, byte -1 becomes 255 and
                // yields "ff". Without the mask, v >> 4 would be negative, and forDigit would
                // return a null character instead of a hex digit.
                final int v = byteArray[i] & 0xff;
                result.append(Character.forDigit(v >> 4, 16));
                result.append(Character.forDigit(v & 0xf, 16));
            }
            md5 = result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Sends the email together with the user code. The reply is handled by the php/sub_getfree
     * branch of onResponse, which either reports that the email is already registered or marks the
     * free request as done.
     */
    private void requestFree(String email) {
        dataProvider = new DataProvider(this, this);
        String[][] params = new String[][]{{"email", email}, {"user_id", MyApp.userCode}};
        dataProvider.sendRequest("php/sub_getfree", params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_view);
        getSupportActionBar().setTitle("Премиум версия");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Stored statically so that anonymous listeners and later callbacks can reach a context
        // without holding this activity.
        context = getApplicationContext();
        activity = this;
        btnGetAndroid = findViewById(R.id.btnGetAndroid);
        btnGet1Year = findViewById(R.id.btnGet1Year);
        btnGetForever = findViewById(R.id.btnGetForever);
        btnGetFree = findViewById(R.id.btnGetFree);
        btnInfo1Year = findViewById(R.id.btnInfo1Year);
        btnInfoAndroid = findViewById(R.id.btnInfoAndroid);
        btnInfoForever = findViewById(R.id.btnInfoForever);
        lbText = findViewById(R.id.lbText);
        lbContactUs = findViewById(R.id.lbContactUs);
        lbYourCode = findViewById(R.id.lbYourCode);
        lbGetAndroid = findViewById(R.id.lbGetAndroid);
        lbGet1Year = findViewById(R.id.lbGet1Year);
        lbGetForever = findViewById(R.id.lbGetForever);
        lbGetFree = findViewById(R.id.lbGetFree);
        lbGift = findViewById(R.id.lbGift);
        lbFreeDone = findViewById(R.id.lbFreeDone);
        lbReview = findViewById(R.id.lbReview);
        lbHaveSub = findViewById(R.id.lbHaveSub);

        lbPrice1Year = findViewById(R.id.lbPrice1Year);
        lbPriceAndroid = findViewById(R.id.lbPriceAndroid);
        lbPriceAndroidOld = findViewById(R.id.lbPriceAndroidOld);
        lbPriceForever = findViewById(R.id.lbPriceForever);
        llSubTill = findViewById(R.id.llSubTill);
        lbTillDate = findViewById(R.id.lbTillDate);
        llHaveSub = findViewById(R.id.llHaveSub);
        llFree14 = findViewById(R.id.llFree14);
        llReview = findViewById(R.id.llReview);
        llAndroid = findViewById(R.id.llAndroid);
        // Applies the default fonts to the whole content view first; the bold typefaces set
        // afterwards then override it for the chosen views.
        Typefaces.overrideFonts(context, findViewById(android.R.id.content));

        btnGetAndroid.setTypeface(MyApp.faceBold);
        btnGet1Year.setTypeface(MyApp.faceBold);
        btnGetForever.setTypeface(MyApp.faceBold);
        btnGetFree.setTypeface(MyApp.faceBold);
        lbGetAndroid.setTypeface(MyApp.faceBold);
        lbGetFree.setTypeface(MyApp.faceBold);
        lbGetForever.setTypeface(MyApp.faceBold);
        lbGet1Year.setTypeface(MyApp.faceBold);
        lbHaveSub.setTypeface(MyApp.faceBold);
        lbPriceAndroid.setTypeface(MyApp.faceBold);
        lbPriceForever.setTypeface(MyApp.faceBold);
        lbPrice1Year.setTypeface(MyApp.faceBold);
        lbTillDate.setTypeface(MyApp.faceBold);
        lbReview.setTypeface(MyApp.faceBold);

        lbText.setText(R.string.sub_text);
        lbContactUs.setText(R.string.sub_contactUs);
        lbYourCode.setText(MyApp.resources.getString(R.string.sub_yourCode) + " " + MyApp.userCode);
        // Starts with the Android purchase button shown and the forever button hidden. The
        // get_param reply may hide the Android button again.
        btnGetAndroid.setVisibility(Button.VISIBLE);
        btnGetForever.setVisibility(View.INVISIBLE);
        btnGetAndroid.setText(R.string.sub_purchase);
        btnGetForever.setText(R.string.sub_purchase);

        // purchasesUpdatedListener is an instance field initialiser, so it is already assigned
        // when onCreate passes it in here. Every purchase made through launchBillingFlow is
        // reported to it.
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        // The connectivity check only shows a warning; the billing connection and the server
        // request below run either way.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetworkInfo() == null) Toasty.warning(context, MyApp.resources.getString(R.string.all_noInet)).show();
        else if (!cm.getActiveNetworkInfo().isConnected()) Toasty.warning(context, MyApp.resources.getString(R.string.all_noInet)).show();

        // The returned string is handled in three ways. "android" shows an Android-only label.
        // "no" hides the subscription-until and review blocks and reveals the purchase and
        // free-trial options. Any other value is shown as the expiry text after a prefix.
        String premium = MyApp.isPremium(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        if (premium.equals("android")) lbTillDate.setText("Для Android");
        else if (premium.equals("no")){
            llSubTill.setVisibility(View.GONE);
            llReview.setVisibility(View.GONE);
            llHaveSub.setVisibility(View.VISIBLE);
            llFree14.setVisibility(View.VISIBLE);
            llAndroid.setVisibility(View.VISIBLE);
            lbText.setVisibility(View.VISIBLE);
        }
        else lbTillDate.setText("До " + premium);

        // The connection is asynchronous, and all product and purchase queries wait for a
        // successful setup. A disconnect is ignored and is not retried.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {}
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any response code other than OK leaves androidSku unset and skips the
                // owned-purchase check.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<String>();
                    skuList.add(IAP_ANDROID);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> detailList) {
                            Log.e("IAPP2", detailList.toString());
                            // The first returned detail is taken as the Android product, because
                            // only IAP_ANDROID was requested.
                            androidSku = detailList.get(0);
                        }
                    });
                    // Restores the unlock for purchases that are already owned. Each purchase in
                    // PURCHASED state calls activatePremiumTill("android"), so both a success
                    // toast and a warning toast appear for each such purchase.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                            Log.e("IAPP=exist", purchases.toString());
                            for (Purchase purchase : purchases) {
                                Log.e("IAPP=PURCHASED", String.valueOf(Purchase.PurchaseState.PURCHASED));
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    activatePremiumTill("android");
                                    Toasty.warning(context, "Полная версия активирована").show();
                                }
                            }
                        }
                    });
                }
            }
        });

        // Asks for the sale parameter. In the reply, element 0 is compared with the user code and
        // element 1 may carry the sale object.
        dataProvider = new DataProvider(this, this);
        String[][] params = new String[][]{{"p0", "sub_get"}, {"p1", "sale_android"}};
        dataProvider.sendRequest("php/get_param", params);

        btnGetFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog collects an email address. Its input callback checks the length first
                // and then the format, and only an address that passes both reaches requestFree.
                new MaterialDialog.Builder(SubscribeActivity.this)
                        .typeface(MyApp.faceBold, MyApp.faceReg)
                        .title("Подписка бесплатно")
                        .titleColorRes(R.color.black)
                        .itemsColorRes(R.color.mainDark)
                        .titleGravity(GravityEnum.CENTER)
                        .content("Введите ваш адрес электронной почты, на который мы сможем отправить данные для активации подписки")
                        .positiveText("Отправить")
                        .negativeText("Отмена")
                        .positiveColor(MyApp.resources.getColor(R.color.mainDark))
                        .negativeColor(MyApp.resources.getColor(R.color.gray))
                        .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .input("Ваш e-mail", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                if (input.toString().length() < 3) Toasty.warning(context, "Нужно ввести email").show();
                                else if (!isValidEmail(input.toString())) Toasty.warning(context, "Неправильный формат электронной почты").show();
                                else requestFree(input.toString());
                            }
                        })
                        .show();
            }
        });
        btnGetAndroid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses androidSku from the earlier asynchronous query. The response code here only
                // reports whether the flow was launched; the purchase result itself arrives at
                // purchasesUpdatedListener.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(androidSku)
                        .build();
                int responseCode = billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
                Log.e("IAPP=responseCode", String.valueOf(responseCode));
            }
        });

    }
    /**
     * Only an OK code with a non-null list passes the purchases to handlePurchase. Every other
     * code, including a user cancel, shows the error dialog that offers buying on the website.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else new MaterialDialog.Builder(SubscribeActivity.this)
                    .typeface(MyApp.faceBold, MyApp.faceReg)
                    .title("Ошибка при покупке")
                    .titleColorRes(R.color.black)
                    .itemsColorRes(R.color.mainDark)
                    .titleGravity(GravityEnum.CENTER)
                    .content("При выполнении покупки что-то пошло не так, но при желании Вы можете оплатить подписку на сайте. По любым вопросам пишите нам по адресу help@kidtales.example.")
                    .positiveText("Купить на сайте")
                    .negativeText("Закрыть")
                    .positiveColor(MyApp.resources.getColor(R.color.mainDark))
                    .negativeColor(MyApp.resources.getColor(R.color.gray))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Opens the website in whatever app handles ACTION_VIEW for the URI.
                            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://kidtales.example/premium"));
                            startActivity(rateIntent);
                        }
                    })
                    .show();
        }
    };

    /**
     * Only the PURCHASED state unlocks the app. Purchases in any other state are logged and
     * otherwise ignored here.
     */
    void handlePurchase(Purchase purchase) {
        Log.e("IAPP=handlePurchase", purchase.toString());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            activatePremiumTill("android");
        }
    }

    /**
     * For "android", sets the premiumAndroid preference. Any other value is parsed as yyyy-MM-dd;
     * the parsed Date is kept in MyApp.premiumTill and its epoch milliseconds in the premiumTill
     * preference.
     */
    void activatePremiumTill( String till) {
        // The in-memory flag is set before either branch, so it is true even when the preferences
        // do not change.
        MyApp.isPremium = true;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();

        if (till.equals("android")) {
            editor.putBoolean("premiumAndroid", true);
            Toasty.success(context, "Полная версия активирована").show();
        }
        else {
            // Parses with the default time zone, so the stored instant is local midnight at the
            // start of the given day.
            SimpleDateFormat sdi = new SimpleDateFormat("yyyy-MM-dd");
            Date dateTill = null;
            try {
                dateTill = sdi.parse(till);
            } catch (ParseException e) {
                e.printStackTrace();
                Toasty.error(context, "Ошибка активации подписки.\nПожалуйста, свяжитесь с нами").show();
            }
            Date curDate = new Date();
            // Formats the confirmation as day, full month name and year in the default locale.
            SimpleDateFormat sdo = new SimpleDateFormat("dd MMMM yyyy");

            MyApp.premiumTill = dateTill;
            editor.putLong("premiumTill", dateTill.getTime());
            // commit writes synchronously on the calling thread. The commit after the branch
            // covers the Android case.
            editor.commit();

            Toasty.success(context, "Подписка до " + sdo.format(dateTill) + " активирована").show();
        }
        editor.commit();
    }

    public void btnEnterSub(View view) {
        // autoDismiss(false) keeps the dialog open after Apply, so a failed login can show its
        // message in lbMessage. The dialog closes only through Cancel or a successful
        // sql_user_auth reply.
        new MaterialDialog.Builder(this)
                .typeface(MyApp.faceBold, MyApp.faceReg)
                .title("Моя подписка")
                .customView(R.layout.dialog_login, true)
                .titleColorRes(R.color.black)
                .itemsColorRes(R.color.mainDark)
                .titleGravity(GravityEnum.CENTER)
                .positiveText("Применить")
                .negativeText("Отменить")
                .autoDismiss(false)
                .positiveColor(MyApp.resources.getColor(R.color.mainDark))
                .negativeColor(MyApp.resources.getColor(R.color.gray))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialogLogin = dialog;
                        EditText tfEmail = (EditText) dialog.findViewById(R.id.tfSubEmail);
                        EditText tfPass = (EditText) dialog.findViewById(R.id.tfSubPass);
                        lbMessage = (TextView) dialog.findViewById(R.id.lbMessage);
                        // Reads the password here so the reply handler can save it, because the
                        // reply arrives after this callback has returned.
                        userPass = tfPass.getText().toString();
                        dataProvider = new DataProvider(context, SubscribeActivity.this);
                        String[][] params = new String[][]{{"email", tfEmail.getText().toString()}, {"pass", tfPass.getText().toString()}};
                        dataProvider.sendRequest("php/sql_user_auth", params);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Picks the title and text by the id of the pressed view. An id matching none of the three
     * cases shows a dialog with an empty title and empty content.
     */
    public void btnInfo(View view) {
        String title = "";
        String content = "";

        if (view.getId() == R.id.btnInfoAndroid) {
            title = "Подписка Android";
            content = "При покупке подписки Android вы сможете всегда пользоваться полной версией приложения на любых своих устройствах Android без ограничений. Перенести подписку на iPhone или iPad будет нельзя";
        } else if (view.getId() == R.id.btnInfo1Year) {
            title = "Премиум подписка на 1 год";
            content = "Эта подписка позволит вам получить полный доступ ко всей библиотеке с любых ваших Android и Apple устройств, а также веб-сайта Kidtales";
        } else if (view.getId() == R.id.btnInfoForever) {
            title = "Премиум подписка навсегда";
            content = "Никаких ограничений на любой доступ навсегда. В дополнение вы получите сборник аудиосказок, который недоступен при любых других видах подписки";
        }

        new MaterialDialog.Builder(SubscribeActivity.this)
                .typeface(MyApp.faceBold, MyApp.faceReg)
                .title(title)
                .titleColorRes(R.color.black)
                .itemsColorRes(R.color.mainDark)
                .titleGravity(GravityEnum.CENTER)
                .content(content)
                .positiveText("OK")
                .positiveColor(MyApp.resources.getColor(R.color.mainDark))
                .show();
    }

    /**
     * MyApp.gotoReview is called before the dialog is built, so the explanation dialog is shown in
     * addition to whatever that call opens.
     */
    public void btnReview(View view) {
        MyApp.gotoReview(this);

        new MaterialDialog.Builder(this)
                .typeface(MyApp.faceBold, MyApp.faceReg)
                .title("Подписка бесплатно")
                .titleColorRes(R.color.black)
                .itemsColorRes(R.color.mainDark)
                .titleGravity(GravityEnum.CENTER)
                .content("После того, как ваш отзыв появится в общем списке, получить подписку вы можете на нашем сайте по адресу kidtales.example/promo")
                .negativeText("Спасибо")
                .negativeColor(MyApp.resources.getColor(R.color.mainDark))
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sub, menu);
        return true;
    }

    /**
     * Home closes the screen. menu_restore is consumed without any action, and every other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.menu_restore) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onException(Exception e) {
        e.printStackTrace();
        Log.e("exception", e.getMessage(), e);
    }

    @Override
    public void onResponse(Object response, String request) throws Exception {
        // Replies are routed by the request path passed to sendRequest. A null response matches no
        // branch and is dropped.
        if (request.equals("php/get_param") && (response != null)) {
            jsonList = (JSONArray) response;
            if (jsonList != null) {
                // If element 0 equals this user's code, the Android unlock is granted and the
                // purchase button is hidden.
                if (jsonList.optString(0).equals(MyApp.userCode)) {
                    activatePremiumTill("android");
                    btnGetAndroid.setVisibility(View.INVISIBLE);
                }
                // optDouble gives NaN for a missing old_price, and NaN > 0 is false, so no sale is
                // shown. Any exception in this block, such as element 1 not being a JSON object,
                // is logged and skipped.
                if (jsonList.length() > 1) try {
                    JSONObject obj = jsonList.optJSONObject(1);
                    Log.e("sale=", obj.toString());
                    if (obj.optDouble("old_price") > 0) {
                        lbPriceAndroidOld.setText(Html.fromHtml(obj.optString("old_price") + " ₽"));
                        // OR-ing the strike-through flag into the current flags keeps the flags
                        // the view already has.
                        lbPriceAndroidOld.setPaintFlags(lbPriceAndroidOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        lbPriceAndroidOld.setVisibility(TextView.VISIBLE);
                        new MaterialDialog.Builder(this)
                                .typeface(MyApp.faceBold, MyApp.faceReg)
                                .title(obj.optString("title"))
                                .titleColorRes(R.color.black)
                                .itemsColorRes(R.color.mainDark)
                                .titleGravity(GravityEnum.CENTER)
                                .content(obj.optString("text"))
                                .positiveText("Закрыть")
                                .positiveColor(MyApp.resources.getColor(R.color.mainDark))
                                .show();
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
            else Log.w("iap4=", "NULL");
        }

        else if (request.equals("php/sub_getfree") && (response != null)) {
            jsonList = (JSONArray) response;
            Log.e("iap-free=", jsonList.toString());
            if (jsonList != null) {
                // Only "EMAIL_EXIST" and "OK" change the screen; any other status is logged and
                // ignored.
                if (jsonList.optString(0).equals("EMAIL_EXIST")) Toast.makeText(context, "Такой e-mail уже зарегистрирован", Toast.LENGTH_SHORT).show();
                else if (jsonList.optString(0).equals("OK")) {
                    lbFreeDone.setVisibility(TextView.VISIBLE);
                    btnGetFree.setVisibility(View.INVISIBLE);
                }
            }
        }

        else if (request.equals("php/sql_user_auth") && (response != null)) {
            jsonList = (JSONArray) response;
            Log.e("iap-auth=", jsonList.toString());
            if (jsonList != null) {
                // On success, the reply carries the status at index 0, the expiry as yyyy-MM-dd at
                // index 1 and the user id at index 3. The id and password are saved before the
                // expiry is checked.
                if (jsonList.optString(0).equals("OK")) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("UserId", jsonList.optString(3).toString());
                    editor.putString("UserPass", userPass);
                    editor.commit();

                    SimpleDateFormat sdi = new SimpleDateFormat("yyyy-MM-dd");
                    Date dateTill = null;
                    try {
                        dateTill = sdi.parse(jsonList.optString(1));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Toasty.error(context, "Ошибка активации подписки.\nПожалуйста, свяжитесь с нами").show();
                    }
                    Date curDate = new Date();
                    SimpleDateFormat sdo = new SimpleDateFormat("dd MMMM yyyy");

                    // Only a parsed date earlier than now keeps the dialog open with the expiry
                    // message. Any other outcome calls activatePremiumTill with the raw string and
                    // dismisses the dialog.
                    if ((dateTill != null) && (dateTill.compareTo(curDate) < 0))
                        lbMessage.setText("Ваша подписка была действительна до " + sdo.format(dateTill));
                    else {
                        activatePremiumTill(jsonList.optString(1).toString());
                        dialogLogin.dismiss();
                    }
                }
                else lbMessage.setText("Неправильный e-mail или пароль");
            }
        }

        else if (request.equals("api/iap_check") && (response != null)) {
            jsonList = (JSONArray) response;
            Log.e("iap-check=", jsonList.toString());
            if (jsonList != null) {
                // Both conditions must hold: status "OK", and element 3 equal to the 32-character
                // hex MD5 of this user's code. Element 4 is then used as the value for
                // activatePremiumTill.
                if (jsonList.optString(0).equals("OK") && md5(MyApp.userCode).equals(jsonList.optString(3).toString())) {
                    activatePremiumTill(jsonList.optString(4).toString());
                }
            }
        }

    }

}
