/*
 * Font helpers. get caches each asset typeface by its path under a lock, so a given path is loaded
 * at most once per process. overrideFonts walks a view tree recursively and sets MyApp.faceReg on
 * the text views it reaches.
 */
package net.gartavel.audio.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import net.gartavel.audio.MyApp;

public class Typefaces {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    /**
     * Loads a font from the assets once and keeps it for later calls.
     */
    public static Typeface get(Context context, String assetPath) {
        // The lock covers both the check and the creation, so two threads cannot load the same
        // font twice.
        synchronized (cache) {
            Typeface typeface = cache.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                cache.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    /**
     * Gives every TextView under the view the regular app font.
     */
    public static void overrideFonts(Context context, View view) {
        // Buttons and EditTexts are TextView subclasses, so they are restyled too; views that are
        // neither a group nor text are left alone.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                overrideFonts(context, group.getChildAt(i));
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(MyApp.faceReg);
        }
    }
}
