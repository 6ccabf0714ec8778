/*
 * Starts the media server before the test, tolerating a port already in use, then registers
 * AudioService and AudioCacheService binders with a ServiceHost before building the screen, so the
 * activity's bindService calls connect while it is set up. The host then delivers service work and
 * runs the main looper until the list has rows or five seconds pass, and the screen's title, rows,
 * now-playing line and controls are printed rather than asserted.
 */
package com.brirenex.lguduoanggrek;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: launches a screen (-Dscreen=..., Audio550456 by default) from its launcher
 * intent, with Robolectric as the host, and prints what it shows. The media server the playlists
 * name runs beside it, serving stubs/media/files.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    private MediaServer server;

    @Before
    public void startMediaServer() throws IOException {
        // If the port is taken the field stays null, so stopMediaServer closes nothing.
        try {
            server = new MediaServer(new File("stubs/media/files"));
        } catch (BindException e) {
            // The port is taken: the server that holds it serves the playlists
        }
    }

    @After
    public void stopMediaServer() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void start() throws Exception {
        // -Dscreen picks the activity class by its simple name in this package.
        String screen = System.getProperty("screen", "Audio550456");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen);
        ServiceHost host = new ServiceHost();
        // AudioService is connected for bind intents carrying either of these two actions;
        // AudioCacheService, given none, for the plain explicit intent.
        host.bind(AudioService.class, "com.brirenex.lguduoanggrek.audio.action.START",
                "com.brirenex.lguduoanggrek.audio.action.PLAY");
        host.bind(AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The result is ignored: after 5000 ms the printout goes ahead with whatever the list
        // holds.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 5000);

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Rows are created and bound straight from the adapter, so every item prints even if
            // the RecyclerView has not laid it out.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            System.out.println("  " + (i + 1) + ". " + text(row.itemView, R.id.row_title)
                    + " - " + text(row.itemView, R.id.row_description));
        }
        System.out.println("Now: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        System.out.println("Controls: play " + state(activity.findViewById(R.id.play))
                + ", pause " + state(activity.findViewById(R.id.pause))
                + ", previous " + state(activity.findViewById(R.id.prev))
                + ", next " + state(activity.findViewById(R.id.next))
                + ", seek bar " + (seekBar == null ? "none" : seekBar.getProgress() + "/" + seekBar.getMax()));
    }

    /**
     * An absent view prints as an empty string.
     */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }

    /**
     * Reports "none" for an absent view, else shown or hidden, with "(disabled)" added for a
     * disabled one.
     */
    private static String state(View view) {
        if (view == null) {
            return "none";
        }
        return (view.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + (view.isEnabled() ? "" : " (disabled)");
    }
}
