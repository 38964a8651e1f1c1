/*
 * Counts launches and stores the first-launch time in the private "apprater" preferences file,
 * then shows a rating dialog once both thresholds are passed, for non-premium users only.
 * app_launched passes its editor to showRateDialog, and the positive button sets "dontshowagain"
 * through that same editor, which stops all later prompting.
 */
package net.gartavel.audio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import net.gartavel.audio.MyApp;
import net.gartavel.audio.R;

public class AppRater {
    private final static String APP_TITLE = "GartaVel";
    private final static String APP_PNAME = "net.gartavel.audio";

    /**
     * Both limits must be met, so the dialog first appears on the 20th launch that also falls 10
     * or more days after the first recorded launch.
     */
    private final static int DAYS_UNTIL_PROMPT = 10;
    private final static int LAUNCHES_UNTIL_PROMPT = 20;

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater",
                Context.MODE_PRIVATE);
        // Returns before the counter is touched, so launches stop being counted once the user has
        // agreed to rate.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no start time is stored yet, so this launch's clock time starts the waiting
        // period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (MyApp.isPremium(PreferenceManager.getDefaultSharedPreferences(mContext))
                .equals("no")) {
            if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
                // The day span is int arithmetic: 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms fits,
                // but a DAYS_UNTIL_PROMPT above 24 overflows int before being added to the long.
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    // Nothing resets the counter or the date, so past the limits the dialog shows
                    // on every launch until the flag is set.
                    showRateDialog(mContext, editor);
                }
            }
        }
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor)
    {
        // autoDismiss(false) keeps the dialog open after a button press; each button closes it
        // itself, and "Оценить" also switches the prompt off through the editor.
        new MaterialDialog.Builder(mContext)
                .typeface(MyApp.faceBold, MyApp.faceReg)
                .title("Оцените " + APP_TITLE)
                .content("Если вам нравится это приложение, "
                        + "поставьте, пожалуйста, ему оценку в магазине. Нам это очень помогает. Спасибо!")
                .titleColorRes(R.color.black)
                .itemsColorRes(R.color.mainDark)
                .titleGravity(GravityEnum.CENTER)
                .positiveText("Оценить")
                .negativeText("Напомнить позже")
                .autoDismiss(false)
                .positiveColor(MyApp.resources.getColor(R.color.mainDark))
                .negativeColor(MyApp.resources.getColor(R.color.gray))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        MyApp.gotoReview(mContext);
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Writes nothing, so the dialog comes back on the next launch.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
