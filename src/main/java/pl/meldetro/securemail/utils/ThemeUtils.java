package pl.meldetro.securemail.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

/**
 * Reads values that a theme sets for an attribute.
 */
public class ThemeUtils {

    private static TypedArray resolve(Context context, int themeId, int attr) {
        return new ContextThemeWrapper(context, themeId).getTheme().obtainStyledAttributes(new int[] { attr });
    }

    /** The drawable the theme gives the attribute; null when it gives none. */
    public static Drawable getThemeDrawable(Context context, int themeId, int attr) {
        TypedArray a = resolve(context, themeId, attr);
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    /** The colour the theme gives the attribute; 0 when it gives none. */
    public static int resolveColor(Context context, int themeId, int attr) {
        TypedArray a = resolve(context, themeId, attr);
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
