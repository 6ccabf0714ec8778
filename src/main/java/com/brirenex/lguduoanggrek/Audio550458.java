package com.brirenex.lguduoanggrek;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Night Sounds: shows its playlist (its own track arrays through Audio550458_PlaylistManager:
 * load the saved list, else expand the arrays and save) and each row's track info (file tags, or
 * a live stream's status page) through the helpers TrackDownloadListener, TrackInfoCallback,
 * ShowTrackRunnable and TrackInfoErrorRunnable. It plays nothing.
 */
public class Audio550458 extends AndromoActivity
    implements PlaylistAdapter.ContextMenuListener {
    private LocalBroadcastManager broadcastManager;
    private static AndromoActivity.ThemeChecker parentChecker
	= new AndromoActivity.ThemeChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    } // end getHandleCustomWindowColor

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    } // end setContentView

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550458_activity_title);
    } // end getActivityTitleForAnalytics

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    } // end getActivityTypeForAnalytics

    @Override
    protected boolean isToolbarEnabled() {
	return true;
    } // end isToolbarEnabled

    @Override
    protected boolean isParentReachable() {
	return parentChecker.check(this, "material" /* name of theme*/);
    } // end isParentReachable

    @Override
    public String[] getParentClassNamesArray() {
	return getResources().
		getStringArray(R.array.activity_000_classes);
    } // end getParentClassNamesArray

    @Override
    protected boolean isDetailActivity() {
        return false;
    } // end isDetailActivity

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio550458_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastErrorHtml = bundle.getString(STATE_LAST_HTML);
            // A non-null parcel means a track-info fetch was in progress. onSaveInstanceState
            // writes it only in that case.
            pendingItem = (AudioItem) bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
        }

        // Registered for the screen's whole life, so no answer of the manager is lost while the
        // screen is stopped.
        IntentFilter filter = new IntentFilter(
            "com.brirenex.lguduoanggrek.Audio550458.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.brirenex.lguduoanggrek.Audio550458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.brirenex.lguduoanggrek.Audio550458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);

        // The manager's playlist is shown at once: a track-info dialog restored after a rotation
        // needs the playlist's folder before the load below answers.
        playlist = Audio550458_PlaylistManager.getLoadedPlaylist();
        if (playlist != null) {
            refreshPlaylistView();
        }
        if (!Audio550458_PlaylistManager.isLoadingOrExpanding(this)) {
            // 86400000 ms is 24 hours, passed as the maximum playlist age.
            loadPlaylist(86400000L);
        }
    } // end onCreate

    @Override
    public void onDestroy() {
        // Cancels any running track-info fetch so its callback does not show a dialog after
        // destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        broadcastManager.unregisterReceiver(playlistManagerReceiver);

        super.onDestroy();
    } // end onDestroy

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // pendingItem is written only when present, so a restored non-null value always means a
        // fetch was in progress.
        if (pendingItem != null) {
            outBundle.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outBundle.putString(STATE_LAST_HTML, lastErrorHtml);
        outBundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outBundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
        outBundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outBundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outBundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outBundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outBundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outBundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    } // end onSaveInstanceState

    /**
     * Show the playlist in the list. Rows are not played here, so the adapter gets no click
     * listener.
     */
    private void refreshPlaylistView() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, null, this, playlist,
                R.layout.audio_list_row_audio550458));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    } // end refreshPlaylistView

    private void loadPlaylist(long maxPlaylistAgeMillisecs) {
        Intent intent = new Intent(
            "com.brirenex.lguduoanggrek.Audio550458.PlaylistManager.action.LOAD", null,
            this, Audio550458_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxPlaylistAgeMillisecs);
        startService(intent);
    } // end loadPlaylist

    /**
     * Ask the manager to build the playlist from the screen's track arrays and save it. The
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.brirenex.lguduoanggrek.Audio550458.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio550458_PlaylistManager.class);

        // The builder gets only the name. The tracks come from the resource array ids the
        // manager receives below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio550458/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerClassName = getClass().getName();

        // Hand the playlist to the manager in memory
        Audio550458_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio550458_track_files);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio550458_track_titles);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio550458_track_descriptions);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio550458_track_types);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
    } // end expandPlaylist

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No usable saved playlist, so rebuild it from the resource arrays.
            if ("com.brirenex.lguduoanggrek.Audio550458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the new playlist.
            Playlist newPlaylist = Audio550458_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
                refreshPlaylistView();
            }
        } // end onReceive for PlaylistManagerReceiver
    } // end class PlaylistManagerReceiver

    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu, final int contextMenuItemIndex) {
        // The item id of the entry is the track index, and the group decides the action.
        if (playlist != null && playlist.isValidIndex(contextMenuItemIndex)) {
            AudioItem item = playlist.getItem(contextMenuItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, contextMenuItemIndex,
                            Menu.NONE, R.string.audio_context_menu_track_info);
            }
        }
    } // end onCreateItemContextMenu

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == GROUP_ID_TRACK_INFO && item.getItemId() != -1) {
            AudioItem selectedItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
            if (selectedItem != null) {
                pendingItem = selectedItem;
                showDialog(DIALOG_PROGRESS);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    } // end onContextItemSelected

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its fields.
            trackInfoView = LayoutInflater.from(Audio550458.this).inflate(
                R.layout.audio_track_info, null);
            return new AlertDialog.Builder(Audio550458.this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogView, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogView) {
                    showingTrackInfo = false;
                }
            })
            .create();
        } // end if track info dialog
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progressDialog = new ProgressDialog(Audio550458.this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogView) {
                    // Cancelling the progress dialog cancels the fetch and clears the pending
                    // item, so no info dialog follows.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            return progressDialog;
        } // end if progress dialog
        return super.onCreateDialog(id);
    } // end onCreateDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track-info dialog from the trackInfo fields, which survive recreation through
        // the saved state.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription);

                // Restore the previous scroll position once the dialog's views are laid out.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Preparing the progress dialog is what starts the track-info fetch. pendingItem is
            // the item chosen in the context menu, or the one restored from the saved state.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For live streams, the status page is fetched only when the uri is not the last
                // one that had none. Otherwise the dialog shows the item's own data.
                if (item.type.isLiveStream()) {
                    if (item.uri != null && !item.uri.equals(lastErrorHtml)) {
                        AudioLoader task = new AudioLoader(new TrackDownloadListener(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, AudioResult.empty());
                    return;
                }

                TrackInfoListener localCallback = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(localCallback);
                    pendingTask = task;
                    try {
                        // Asset paths are relative to the playlist folder.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder)
                                ? folder + "/" + item.uri : item.uri;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        handler.post(new ShowTrackRunnable(this, item));
                    }
                    return;
                }

                StreamMetadataTask task = new StreamMetadataTask(localCallback);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }   // end if pendingItem exists

            // With no pending item (the fetch finished before the screen was recreated), the
            // progress dialog is removed in a posted step so that showDialog finishes first.
            handler.post(new TrackInfoErrorRunnable(this));
        }
    } // end onPrepareDialog

    /** Shows one section of the track-info dialog (heading, rule and text) only for a value. */
    private void showSection(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visibility);
    } // end showSection

    /**
     * Shows a live stream's status. May be called from a task callback, so all dialog work is
     * posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        pendingTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                // AudioResult.empty() is compared by reference. Only a real result adds the song
                // title and server statistics.
                if (result != null && result != AudioResult.empty()) {
                    String nl = System.getProperty("line.separator");
                    trackInfoTitle = result.getSongTitle().length() > 0
                            ? item.title + nl + nl + result.getSongTitle()
                            : item.title;
                    // A non-zero status is shown as online, and zero as offline.
                    trackInfoShoutcast = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                        + nl + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                        + nl + getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + nl + getString(R.string.metadata_max_listeners, result.maxListeners)
                        + nl + getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Album, artist and year are blanked so those sections stay hidden for streams.
                trackInfoAlbum = "";
                trackInfoArtist = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        }); // end post
    } // end showTrackInfo

    private Playlist playlist;
    private RecyclerView recyclerView;
    private View trackInfoView;
    private final Handler handler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoLoader pendingTask;
    /** The last live-stream url whose status page failed (-1 or -3): not queried again. */
    volatile String lastErrorHtml;

    /** Dialog ids; the helpers use the same numbers. */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /** Context menu group for showing track info. */
    private static final int GROUP_ID_TRACK_INFO = 6;

    private static final String PLAYLIST_FILENAME = "Audio550458_playlist.json";

    /** Saved-state keys. */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
}
