/*
 * Runs playlist work on a background worker: loading a playlist from a file, expanding the current
 * playlist with tracks from string-array resources, and saving it back to a file, one queued
 * intent at a time. Each request sets a status that is held in a field and also written to shared
 * preferences, so static helpers can report LOADING, EXPANDING or SAVING to other code without a
 * service instance. The current playlist lives in a static field, so the result of a load or an
 * expansion feeds later expand and save requests. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. A cancel request is acted on in onStartCommand, before it
 * would reach the queue: it flags the service, marks the loader and expander cancelled and stops
 * the service.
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

/**
 * IntentService runs onHandleIntent on a single worker thread, while onCreate, onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are shared between the two.
 */
public class Audio550457_PlaylistManager extends IntentService
{
    /**
     * Matches the start of each ACTION_ constant below, e.g. ACTION_LOAD is this prefix followed
     * by action.LOAD; the EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.brirenex.lguduoanggrek.Audio550457" + ".PlaylistManager.";
    }

    /**
     * In-memory copy of the last status set; broadcasts report its name, while other components
     * read the stored copy through readStatus.
     */
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save and builder of the current expansion, kept as fields so
     * onStartCommand and onDestroy can mark them cancelled while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader m_loader = null;
    private volatile Playlist.PlaylistBuilder m_expander = null;

    /**
     * Set only by a cancel request; a load checks it after its work and an expansion before it,
     * and either then reports a CANCELLED_ status instead of a result.
     */
    private volatile boolean m_cancelled = false;

    // Current playlist, kept across service runs
    private static Playlist s_playlist = null;

    private LocalBroadcastManager m_broadcastManager = null;

    private static final String SP_NAME = "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    static final String ACTION_LOAD = "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.action.CANCEL";

    static final String BROADCAST_ACTION_LOADED = "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_NOT_LOADED = "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_EXPANDED = "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_SAVED = "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Stores the enum name so readStatus can turn it back with valueOf; commit writes
     * synchronously, so the worker does not go on until the value is stored.
     */
    private void writeStatusPref( String key, PlaylistStatus status )
    {
        SharedPreferences sp = getSharedPreferences( SP_NAME, Context.MODE_PRIVATE );
        if( sp != null )
        {
            final SharedPreferences.Editor spEditor = sp.edit();
            if( spEditor != null )
            {
                spEditor.putString( key, status.name() );
                spEditor.commit();
            }
        }
    }

    /**
     * Works from any context without the service running; an absent key gives UNKNOWN, and a
     * stored value must be a PlaylistStatus name, as writeStatusPref writes it.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus returnVal =  PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences( SP_NAME, Context.MODE_PRIVATE );
        if( sp != null && sp.contains(STATUS_PREF) )
        {
            returnVal =  PlaylistStatus.valueOf( sp.getString( STATUS_PREF, PlaylistStatus.UNKNOWN.name() ) );
        }
        return returnVal;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading too, so callers waiting for a playlist also wait through
     * EXPANDING.
     */
    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING is paired with EXPANDING because an expansion can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOAD and EXPAND replace this playlist with their result, and EXPAND and SAVE read it as
     * their input.
     */
    static Playlist getCurrentPlaylist()
    {
        return s_playlist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        s_playlist = playlist;
    }



    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
     * loads; without this extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent( Context context, String playlistFilename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio550457_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, playlistFilename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Every status change goes through here so the field and the stored preference hold the same
     * value.
     */
    private void setStatus( PlaylistStatus status )
    {
        m_status = status;
        writeStatusPref( STATUS_PREF, status );
    }

    /**
     * Carries m_status, which every caller sets just before calling, so receivers learn which
     * failure or cancellation it was; a null filename or id is left out of the intent.
     */
    private void broadcastError( String filename, String playlistID )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ACTION_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, m_status.name() );
        
        if (filename != null) {
        	intent.putExtra( EXTRA_FILENAME, filename );
        }
        
        if (playlistID != null) {
        	intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
        }
        
        m_broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after save has returned without an IOException and the status is SAVED.
     */
    private void broadcastPlaylistSaved( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ACTION_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        m_broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the playlist is stale, not found, failed or cancelled; the status set here
     * is how callers tell these apart. If readHeader ends cancelled without throwing, the status
     * stays as the caller left it; if it ends in error without throwing, the status is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs  )
    {
        Playlist loadedPlaylist = null;
        m_loader = new Playlist.PlaylistLoader();
        if( m_loader != null )
        {
            try
            {
                // Taken before load, so the age below is measured from the start of the request.
                long timestamp = System.currentTimeMillis();
                m_loader.load( this, filename );
                if (!(m_loader.isCancelled() || m_loader.hasFailed()))
                {
                    long age = timestamp - m_loader.timestamp;
                    // Example: with a max age of 86,400,000 ms, a file timestamp 90,000,000 ms
                    // before the request gives STALE; a timestamp later than the request gives a
                    // negative age, also STALE; a max age of 0 or less skips the check.
                    if( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        // Only a fresh playlist is built and handed to AudioService; a stale one
                        // returns null, so the caller broadcasts NOT_LOADED with status STALE.
                        loadedPlaylist = m_loader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded(
                                loadedPlaylist );
                    }
                }
                else if( m_loader.hasFailed() )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch( FileNotFoundException e )
            {
                // A missing file is kept apart from other I/O errors so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist( Playlist playlist, String filename )
    {
        // A null playlist, a null or empty filename, or an IOException all fall through to
        // ERROR_SAVING below; only success returns early.
        if( playlist != null && filename != null && !"".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );
            // The loader wraps the given playlist and is stored in m_loader; onDestroy leaves it
            // alone while the status is SAVING.
            m_loader = new Playlist.PlaylistLoader( playlist );
            if( m_loader != null )
            {
                try
                {
                    m_loader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved( filename );
                    return;
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }
        // Something went wrong - broadcast an error condition
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }


    public Audio550457_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio550457_PlaylistManager");
    }

    /**
     * The broadcast manager is fetched once here, before any intent is handled, and used by every
     * result broadcast.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Store a local reference to the BroadcastManager
        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A save in progress is not marked cancelled; a running or pending load is, and so is a
        // running or pending expansion below.
        if (m_status != PlaylistStatus.SAVING && m_loader != null && (m_loader.isRunning() || m_loader.isPending()) )
        {
            m_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (m_expander != null && (m_expander.isRunning() || m_expander.isPending()) )
        {
            m_expander.cancel();
        }

        super.onDestroy();
    }
    
    /**
     * For LOAD and SAVE, and for EXPAND without a save, each path ends by setting a status and
     * sending one result or error broadcast; an expand that saves also gets the broadcast from
     * savePlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) )
            {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // A missing extra means a one-day limit, 1000 * 60 * 60 * 24 = 86,400,000 ms;
                // createLoadIntent sets 0 instead.
                long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 ); // Default to 1 day
                // A null or empty filename skips loading and reaches the ERROR_LOADING broadcast
                // at the end of this branch.
                if( filename != null && !"".equals( filename ) )
                {
                    Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
                    
                    // A cancel can arrive from the main thread during loading, so the flag, the
                    // loader and the expander are checked before any result is reported; any one
                    // of them cancelled gives CANCELLED_LOADING, even if a playlist was loaded.
                    if (!m_cancelled && (m_loader == null || !m_loader.isCancelled()) && (m_expander == null || !m_expander.isCancelled()) )
                    {
                        if( playlist != null )
                        {
                            if (playlist != null)
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction( BROADCAST_ACTION_LOADED);
                                localIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // The loaded playlist becomes the current one used by later EXPAND
                                // and SAVE requests.
                                s_playlist = playlist;
                                localIntent.putExtra( EXTRA_FILENAME, filename );
                                localIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                                m_broadcastManager.sendBroadcast(localIntent);
                            }
                            return;
                        }
                        else
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                            localIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, tells receivers why nothing loaded.
                            localIntent.putExtra( EXTRA_STATUS, m_status.name() );
                            localIntent.putExtra( EXTRA_FILENAME, filename );
                            m_broadcastManager.sendBroadcast(localIntent);
                            return;
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                        return;
                    }
                }
                // Something went wrong if we get to here - broadcast an error condition
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null  );
            }
            else if ( ACTION_EXPAND.equals(action) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Expansion starts from the current playlist; with none, it ends in
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                final Playlist playlist = s_playlist;
                if( playlist != null )
                {
                    String playlistID = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four ids must name a string-array resource, since all four are
                    // passed to getStringArray; an absent extra gives 0.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    // The filename is used only for the optional save; an empty one turns the save
                    // flag off, while a null one still reads it, and savePlaylist then reports
                    // ERROR_SAVING.
                    final String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // Read the 'save after expanding boolean from the intent
                    boolean saveAfterExpanding = !"".equals( filename ) ?
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) : false;
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if( m_cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    }
                    else if( playlist != null )
                    {
                        Resources resources = getResources();
                        if( resources != null )
                        {
                            // The builder gets the source id and title, plus the metadata copied
                            // below, so the expanded playlist keeps the source's identity with the
                            // tracks from the resources.
                            m_expander = new Playlist.PlaylistBuilder( playlist.id , playlist.title );
                            if( m_expander != null )
                            {
                                String[] paths = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
                                
                                m_expander.author = playlist.author;
                                m_expander.category = playlist.category;
                                m_expander.description = playlist.description;
                                m_expander.artwork = playlist.artwork;
                                m_expander.ownerClassName = playlist.ownerClassName;
                                
                                expandedPlaylist = m_expander
                                        .addTracks( paths, titles, descriptions, trackTypes )
                                        .build();
                            }
                        }
                    }
                    // The builder may have been cancelled from the main thread during build, so
                    // this is checked before the result is used.
                    if( m_expander != null && m_expander.isCancelled() )
                    {
                        // User cancelled the playlist expansion
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistID );
                        return;
                    }
                    else if( expandedPlaylist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService is given the source playlist; s_playlist is replaced by the
                        // expanded one only below.
                        AudioService.onPlaylistExpanded(
                                playlist );
                        if (expandedPlaylist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction( BROADCAST_ACTION_EXPANDED );
                            localIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            s_playlist = expandedPlaylist;
                            localIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                            m_broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast and sets its own status,
                        // SAVED or ERROR_SAVING, with its own broadcast.
                        if( saveAfterExpanding )
                        {
                            savePlaylist( expandedPlaylist, filename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistID );
                    }
                    return;
                }
                // Something went wrong if we get to here - broadcast an error condition
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );

            }
            else if ( ACTION_SAVE.equals(action) )
            {
                // savePlaylist sets SAVING again and reports ERROR_SAVING for a null current
                // playlist or filename.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( s_playlist, intent.getStringExtra( EXTRA_FILENAME ) );
            }
            else if ( ACTION_CANCEL.equals(action) )
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued for the
     * worker, so a cancel reaches a running load or expansion at once instead of waiting behind
     * it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            m_cancelled = true;
            if( m_loader != null)
            {
                m_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (m_expander != null)
            {
                m_expander.cancel();
            }
            // Asks the service to stop; onDestroy then also cancels a running or pending builder,
            // and a loader unless the status is SAVING.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
