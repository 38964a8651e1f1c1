// Stand-in for Toasty (es.dmoral.toasty, 1.2.5-1.3.1 API), written from this app's calls; not the library.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    private static Typeface currentTypeface = null;
    private static int textSize = 16;
    private static int infoColor = 0xFF3F51B5;

    public static Toast normal(Context context, CharSequence message) {
        return custom(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return custom(context, message, duration);
    }

    public static Toast warning(Context context, CharSequence message) {
        return custom(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * withIcon is ignored, while the library draws its warning icon when it is true.
     */
    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message) {
        return custom(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message) {
        return custom(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * All kinds of toast share the info colour here and have no icon, while the library gives its
     * warning, success and error toasts their own background colours and icons.
     */
    private static Toast custom(Context context, CharSequence message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setBackgroundColor(infoColor);
        view.setTextColor(Color.WHITE);
        view.setTypeface(currentTypeface);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setText(message);
        toast.setView(view);
        return toast;
    }

    public static class Config {
        private Typeface typeface = currentTypeface;
        private int textSize = Toasty.textSize;
        private int infoColor = Toasty.infoColor;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        public Config setToastTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Config setTextSize(int sizeInSp) {
            this.textSize = sizeInSp;
            return this;
        }

        public Config setInfoColor(int infoColor) {
            this.infoColor = infoColor;
            return this;
        }

        public void apply() {
            currentTypeface = typeface;
            Toasty.textSize = textSize;
            Toasty.infoColor = infoColor;
        }
    }
}
