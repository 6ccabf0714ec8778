/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time, chosen by
 * the intent's action: LOAD reads a playlist file, EXPAND builds a fuller playlist from
 * string-array resources, and SAVE writes the current playlist back to a file. Each job records
 * its progress through setStatus, which keeps the status both in a field and in SharedPreferences,
 * so the static readStatus helpers can query it without a service instance. The playlist a job
 * produces is kept in the static loadedPlaylist, so a later EXPAND or SAVE intent works on what an
 * earlier job left there. Results and failures go out as local broadcasts. A CANCEL intent is
 * caught in onStartCommand on the calling thread, so it can flag a job that is already running.
 */
package com.brirenex.lguduoanggrek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Playlist-Manager Service
//      This service loads, expands and saves playlists
//      and announces the results via local broadcasts.
//
public class Audio550458_PlaylistManager
    extends IntentService
{
    // Loader instance
    private volatile Playlist.PlaylistLoader loader;

    // Current status
    private volatile PlaylistStatus status;

    // Cancelled?
    private volatile boolean cancelled;

    // Expander instance
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Shared by every instance of the service. A successful LOAD sets it, a successful EXPAND
     * replaces it with the expanded playlist, and SAVE writes whatever it holds at that moment.
     */
    static private Playlist loadedPlaylist;

    // Broadcaster
    private LocalBroadcastManager broadcaster;

    public Audio550458_PlaylistManager()
    {
        // Need this "name" for debugging purposes
        super("Audio550458_PlaylistManager");
        // Starts as UNKNOWN, and nothing is written to SharedPreferences until the first setStatus
        // call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // The action string must match the prefix-plus-"action.LOAD" test in onHandleIntent, or
        // the intent is ignored.
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio550458_PlaylistManager.class);
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to 24 hours.
        intent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the load was cancelled, failed, was stale or found no
     * file. On each path except cancellation, the status says which case it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
    {
        // This local hides the static field of the same name. The static is only set later, in
        // onHandleIntent.
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try
        {
            // The time is taken before the load, so the time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();

            loader.load(this, fileName);
            // A cancelled load returns null and leaves the status at LOADING. onHandleIntent then
            // sees the cancelled loader and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long age = now - loader.timestamp;
            // Example: now = 10,000 and timestamp = 4,000 give an age of 6,000. With a maximum of
            // 5,000 the playlist is STALE. A negative age, where the timestamp is later than now,
            // is also treated as STALE.
            if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            loadedPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the service sends its own
            // PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(loadedPlaylist);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so other components can call it without holding this service. It
     * returns UNKNOWN if the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.brirenex.lguduoanggrek.Audio550458.PlaylistManager",
            Context.MODE_PRIVATE
        );

        if ((prefs != null) && prefs.contains("STATUS"))
        {
            String res = prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()
            );

            // The stored text must be the name of a PlaylistStatus constant. valueOf throws
            // IllegalArgumentException for any other text.
            result = PlaylistStatus.valueOf(res);
        }

        return result;
    }

    // Helper that returns a String that sets it off from other applications
    // (precede a customary service action or extra string with this value)
    public static String getPrefix()
    {
        return "com.brirenex.lguduoanggrek.Audio550458.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status once and tests it against both values, so the two comparisons cannot see
     * different stored values.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reports success with a PLAYLIST_SAVED broadcast, and reports a missing playlist, a null or
     * empty file name, or an IOException with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean ok = true;

        if ((playlist == null)
        ||  (fileName == null)
        ||  "".equals(fileName))
        {
            ok = false;
        }

        if (ok)
        {
            setStatus(PlaylistStatus.SAVING);

            // The new loader replaces any earlier one in the field. onDestroy and CANCEL therefore
            // act on this one, although onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try
            {
                loader.save(this, fileName);
                // The SAVED status is stored before the broadcast is sent, so a receiver that
                // calls readStatus already sees SAVED.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                ok = false;
            }
        }

        if (!ok)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the volatile field, which the error broadcasts read, in step with the stored copy that
     * readStatus reads.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
            "com.brirenex.lguduoanggrek.Audio550458.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step of
                // the job runs.
                edit.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        // Announce error
        Intent broadcast = new Intent();
        broadcast.setAction(getPrefix()
            + "broadcast.ERROR");

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status tells receivers which failure happened, such as ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING.
        broadcast.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null)
        {
            broadcast.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", fileName
            );
        }

        if (playlistId != null)
        {
            broadcast.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID", playlistId
            );
        }

        // The broadcaster is only set in onCreate, so broadcasts can only be sent after the
        // service has been created.
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        // Announce, via a broadcast, that the Playlist
        // has been successfully saved.
        Intent broadcast = new Intent();
        broadcast.setAction(getPrefix()
            + "broadcast.PLAYLIST_SAVED");

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", fileName
        );

        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The LocalBroadcastManager keeps every broadcast inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not marked cancelled while the status is SAVING, so a save that is in
        // progress is left to finish.
        if ((status != PlaylistStatus.SAVING)
        &&  (loader != null)
        &&  (loader.isPending()
             || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if ((expander != null)
        && (expander.isPending()
             || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents arrived. Each
     * branch sets a starting status, does its work, sets a final status and sends exactly one
     * broadcast, apart from an EXPAND with save, which also broadcasts the save result.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ((getPrefix() + "action.LOAD").equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME");
            // If the MAX_AGE_MILLISECS extra is absent, the default is one day, 86,400,000 ms.
            // Intents built by createLoadIntent pass 0 instead, which turns the age check off.
            final long maxAgeMilliSecs = intent.getLongExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

            if ((fileName == null) || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName,  null);
                return;
            }

            // Try to load the Playlist file
            Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

            // Three things can cancel the load: the flag set by a CANCEL intent, the loader's own
            // state, or a leftover expander from an earlier job that was cancelled.
            if (cancelled
            || ((loader != null) && loader.isCancelled())
            || ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName,  null);
                return;
            }

            if (playlist != null)
            {
                // Announce that the playlist has been succesfully loaded
                if (playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getPrefix()
                        + "broadcast.PLAYLIST_LOADED");

                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so that receivers can fetch it straight away
                    // with getLoadedPlaylist.
                    loadedPlaylist = playlist;

                    broadcast.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", fileName
                    );

                    broadcast.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                    );

                    broadcaster.sendBroadcast(broadcast);
                }

                return;
            }

            // Announce that the playlist was NOT loaded
            Intent broadcast = new Intent();
            broadcast.setAction(getPrefix()
                + "broadcast.PLAYLIST_NOT_LOADED");

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
            broadcast.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS", status.name());

            broadcast.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", fileName
            );

            // This broadcast is sent for the NOT_FOUND, STALE and ERROR_LOADING outcomes of
            // loadPlaylist.
            broadcaster.sendBroadcast(broadcast);
            return;
        }

        // Expanding needs a playlist already held in the static field, from an earlier LOAD or
        // setLoadedPlaylist. Without one, it ends at once with ERROR_EXPANDING.
        if ((getPrefix() + "action.EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist loadedPlaylist = getLoadedPlaylist();

            if (loadedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String loadedPlaylistId = loadedPlaylist.id;

            // The four resource ids each name a string array: file names, titles, descriptions and
            // track types. Each id defaults to 0 when its extra is absent.
            final int fileResId = intent.getIntExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID", 0
            );

            final int titleResId = intent.getIntExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID", 0
            );

            final int descriptionResId = intent.getIntExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
            );

            final int typeResId = intent.getIntExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
            );

            final String fileName = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME");
            // A null file name passes this test. savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(fileName) &&
                intent.getBooleanExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;

            // A CANCEL that has already arrived stops the job here, before any resources are read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            }
            else if (loadedPlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expanded playlist keeps the loaded playlist's id and title.
                    expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
                        loadedPlaylist.title);

                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(fileResId);
                        String[] titles = resources.getStringArray(titleResId);
                        String[] descriptions = resources.getStringArray(descriptionResId);
                        String[] types = resources.getStringArray(typeResId);

                        // Carry the playlist's details over to the expander
                        expander.description = loadedPlaylist.description;
                        expander.category = loadedPlaylist.category;
                        expander.author = loadedPlaylist.author;
                        expander.artwork = loadedPlaylist.artwork;
                        expander.ownerClassName = loadedPlaylist.ownerClassName;

                        // The four arrays are handed to addTracks together, and build produces the
                        // resulting playlist.
                        expandedPlaylist = expander.addTracks(
                            files,
                            titles,
                            descriptions,
                            types
                        ).build();
                    }
                }
            }

            // Checked after build, so a cancel that arrives during the expansion discards the
            // result.
            if ((expander != null) && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }

            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(loadedPlaylist);

                if (expandedPlaylist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getPrefix()
                        + "broadcast.PLAYLIST_EXPANDED");

                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the loaded one in the shared field, so a
                    // later SAVE writes the expanded version.
                    Audio550458_PlaylistManager.loadedPlaylist = expandedPlaylist;

                    broadcast.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id
                    );

                    broadcaster.sendBroadcast(broadcast);
                }

                // Saving happens after the EXPANDED broadcast, so the save result comes as a
                // second broadcast.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, fileName);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }

            return;
        }

        // Saves whatever is in the static field at this moment. If it is null, savePlaylist
        // reports ERROR_SAVING.
        if ((getPrefix() + "action.SAVE").equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Use the customary extra data packed with the Intent
            final String fileName = intent.getStringExtra(
                "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME"
            );

            savePlaylist(loadedPlaylist, fileName);
            return;
        }

        // By the time a CANCEL reaches the queue, onStartCommand has already acted on it, so there
        // is nothing left to do here.
        if ((getPrefix() + "action.CANCEL").equals(action))
            return;
    }

    /**
     * Runs on the main thread while the worker may still be busy, which is why the fields it
     * touches are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action))
            {
                // The flag is only ever set to true, never cleared. Any later job handled by this
                // same instance sees it and ends as cancelled.
                cancelled = true;

                // Tell ourselves to terminate!
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation of the loader and expander.
                stopSelf();
            }
        }

        // Still passes the intent on to the IntentService queue, where onHandleIntent ignores a
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
