/*
 * Static helpers over Theme.resolveAttribute: they read a colour, find a referenced theme and wrap
 * a context in it. A caller can resolve a theme attribute, wrap the context, and then read the
 * primary or accent colour from the wrapped context.
 */
package com.mivorio.dev492494.app659723;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and themes from the screens' theme attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value, so a colour defined through
        // another attribute still yields the colour itself.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource a theme attribute refers to (a theme for {@code R.attr.toolbar_theme}), 0 when none. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false keeps a reference as TYPE_REFERENCE with the resource id in data. A
        // literal value or an unset attribute gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, false)) return 0;
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The context seen through a theme. */
    public static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary colour of a themed context. */
    public static int getPrimaryColor(Context themed) {
        return getThemeColor(themed, R.attr.colorPrimary);
    }

    /** The accent colour of a themed context, which the secondary controls take; the fallback when unset. */
    public static int getSecondaryControlColor(Context themed, int fallback) {
        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) return fallback;
        return value.data;
    }
}
