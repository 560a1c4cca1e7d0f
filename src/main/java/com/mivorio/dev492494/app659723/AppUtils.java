/*
 * Reads three values from the context: the app name string, the theme's primary colour and an
 * integer resource, keeping no state between calls.
 */
package com.mivorio.dev492494.app659723;

import android.content.Context;
import android.util.TypedValue;

/** Small facts about the app that the screens show. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The app's name, as shared texts name it; the swatch does not change it. */
    public static String getAppTitle(Context context, int swatch) {
        return context.getString(R.string.app_name);
    }

    /** The swatch of the app's theme: its primary colour. */
    public static int getDefaultSwatch(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to a colour resource is followed to the colour
        // itself; the boolean result is not checked before data is returned.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** The kind of source the feed screens' channel comes from, as the app's settings give it. */
    public static int getChannelSource(Context context) {
        return context.getResources().getInteger(R.integer.channel_source);
    }
}
