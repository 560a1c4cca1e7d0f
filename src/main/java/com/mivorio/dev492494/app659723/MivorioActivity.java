/*
 * Sets up every screen in a fixed order: the subclass's layout hook, then the toolbar as action
 * bar with Up shown when a parent is reachable, then a colour hook, then an ad hook posted to run
 * after creation. Up walks the screen's parent class names and opens the first class that exists,
 * clearing the screens above it. Subclasses change behaviour by overriding the boolean and name
 * hooks rather than onCreate.
 */
package com.mivorio.dev492494.app659723;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the {@link #setContentView()} hook, puts
 * its toolbar up as the action bar, loads the ad once the screen is shown and takes Up to the
 * screen's parent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout; called first thing in {@link #onCreate(Bundle)}. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the toolbar.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A screen without a toolbar view, or one that turns it off, gets no action bar set here.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The Up arrow is shown only when isParentReachable says a parent can be reached.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // No swatch is known for the toolbar: -1 leaves the screen's colours to its theme.
        onToolbarSwatchReady(-1, -1);
        // Posting defers the ad until after onCreate and the current message. A screen that has
        // finished by then skips the ad.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Ends the screens' own {@link #onCreateOptionsMenu(Menu)} once they have inflated their menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        // Returns the framework's answer for the menu, which decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The first class name that loads wins. CLEAR_TOP brings an existing instance of that
            // screen forward and closes the ones above it, and this screen is finished.
            for (String className : getParentClassNamesArray()) {
                if (ParentChecker.exists(className)) {
                    startActivity(new Intent().setClassName(this, className).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
            }
        }
        // Falls through when Up is not allowed or no parent class exists.
        return super.onOptionsItemSelected(item);
    }

    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Class names of the screens that Up may return to, the first found wins. */
    public String[] getParentClassNamesArray() {
        // Empty by default, so Up has nowhere to go unless a screen overrides this.
        return new String[0];
    }

    protected boolean isParentReachable() {
        // Also controls whether the toolbar shows the Up arrow.
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Tells whether a screen has a parent to go Up to. */
    public static class ParentChecker {

        /** The style names the look the screen asks for; every parent here has the one look. */
        public boolean check(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) return false;
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                if (exists(className)) return true;
            }
            return false;
        }

        /**
         * Class.forName loads and initialises the class. A missing class gives false instead of an
         * exception.
         */
        static boolean exists(String className) {
            try {
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
