package com.brirenex.lguduoanggrek;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the current theme. */
public class ThemeUtils {

    /** The resource id a theme attribute points to, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a (themed) context. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or primaryColor when it has none. */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = array.getColor(0, primaryColor);
        array.recycle();
        return color;
    }

    /** The colour value of a theme attribute (a colour or a colour state list), 0 when unset. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** Whether grids fit their column count to their width (R.bool.auto_fit_grid). */
    public static boolean isAutoFitGrid(Context context) {
        return context.getResources().getBoolean(R.bool.auto_fit_grid);
    }

    /** Preferred grid width in pixels (R.dimen.grid_width), shared among the starting columns. */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
