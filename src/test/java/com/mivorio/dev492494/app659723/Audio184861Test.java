package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Audio184861's jobs, run as a user runs them, with its services and a loopback server around it. */
@RunWith(RobolectricTestRunner.class)
public class Audio184861Test {
    private static final String FOLDER = "Audio184861/playlist_3/";
    private ScreenRig rig;
    private ActivityController<Audio184861> controller;
    private Audio184861 screen;

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig();
        rig.serve("/Audio184861/playlist.m3u", "#EXTM3U\n#EXTINF:2,Remote tone\n/files/remote.wav\n");
        rig.serve("/files/remote.wav", new byte[] {'R', 'I', 'F', 'F', 1, 2, 3, 4});
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        rig.close();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio184861.class).setup();
        screen = controller.get();
        rig.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
    }

    private String rowTitle(int position) {
        View row = list().getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithItsPlaylistListed() throws Exception {
        open();
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 1000);
        assertEquals("Tone F1", rowTitle(0));
        assertEquals("Tone A2", rowTitle(1));
        assertEquals("Remote tone", rowTitle(2));
    }
}
