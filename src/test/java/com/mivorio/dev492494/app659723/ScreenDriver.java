package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the screens' tests do as a user does it: read the list, tap views, rows and menus, read dialogs. */
public abstract class ScreenDriver<A extends Activity> {
    ScreenRig rig;
    ActivityController<? extends A> controller;
    A screen;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        rig.close();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    void layout() {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    View row(int position) {
        layout();
        return list().getLayoutManager().findViewByPosition(position);
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        rig.await(() -> true);
    }

    /** Long-presses a row: its context menu as the adapter and the screen fill it. */
    Menu rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    MenuItem inGroup(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    void choose(int position, int group) throws Exception {
        MenuItem item = inGroup(rowMenu(position), group);
        assertNotNull("group " + group + " in the menu of row " + position, item);
        screen.onContextItemSelected(item);
        rig.await(() -> true);
    }

    Menu optionsMenu() throws Exception {
        rig.await(() -> true);
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks an options item, or one of the shuffle and repeat submenus' items. */
    void option(int id) throws Exception {
        MenuItem item = optionsMenu().findItem(id);
        if (item == null) item = optionsMenu().findItem(R.id.shuffle_mode).getSubMenu().findItem(id);
        if (item == null) item = optionsMenu().findItem(R.id.repeat_mode).getSubMenu().findItem(id);
        screen.onOptionsItemSelected(item);
        rig.await(() -> true);
    }

    /** Whether the track-info dialog shows, not the progress dialog that comes before it. */
    boolean infoDialogShown() {
        return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing();
    }

    String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    void writeSettings(int mode) {
        shadowOf((AppOpsManager) rig.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), rig.app.getPackageName(), mode);
    }
}
