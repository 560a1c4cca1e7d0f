/*
 * Both static ad calls have empty bodies, so the passed activity and layout are left untouched and
 * nothing is stored.
 */
package com.mivorio.dev492494.app659723;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the screens'
 * ad layout empty.
 */
public final class AdManager {

    /**
     * Private so the class is only used through its static methods.
     */
    private AdManager() {
    }

    /** Would fill the screen's content ad layout; the stand-in leaves it as it is. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the ads shown when a screen comes back; the stand-in has none. */
    public static void resume() {
    }
}
