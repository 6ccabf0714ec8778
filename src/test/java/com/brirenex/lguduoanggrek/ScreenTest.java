package com.brirenex.lguduoanggrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collection;

/** Each screen's jobs, run from its launcher intent with Robolectric as the host. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio550456"},
            {"Audio550461"},
        });
    }

    private final String screen;
    private ServiceHost host;
    private MediaServer server;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        server.pages.put("/playlist.m3u", "#EXTM3U\n#EXTINF:12,Extra One\naudio/extra1.wav\n"
                + "#EXTINF:-1,Extra Radio\nhttp://localhost:8765/radio\n");
        host = new ServiceHost();
        host.bind(AudioService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.brirenex.lguduoanggrek." + screen);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 5000);
        return controller;
    }

    private static String row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithItsPlaylistExpandedSavedAndLoadedAgain() throws Exception {
        ActivityController<? extends Activity> first = launch();
        Activity activity = first.get();
        String title = activity.getTitle().toString();
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                screen + "_activity_title", "string", activity.getPackageName())), title);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(title + " One", row(activity, 0));
        assertEquals("Extra Radio", row(activity, 4));
        assertTrue(host.runUntil(() -> activity.getFileStreamPath(screen + "_playlist.json").exists(), 5000));
        first.pause().stop().destroy();

        server.close();   // the next start reads the saved playlist, not the server
        Activity second = launch().get();
        assertEquals(5, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Extra One", row(second, 3));
    }
}
