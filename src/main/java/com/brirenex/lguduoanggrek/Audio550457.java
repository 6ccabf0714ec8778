/*
 * Shows a list of audio tracks and controls a bound playback service and a bound download-cache
 * service from it. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves an expandable playlist, unbinds the services and unregisters the receivers. A fixed
 * playlist is built in onCreate from resource arrays. An expandable one goes through a playlist
 * manager service, which loads, expands and saves it as a JSON file and reports back by broadcast.
 * Button taps, list taps and a per-track context menu become intents started on the services, and
 * the services' broadcasts drive the seek bar, the title and the play/pause buttons.
 */
package com.brirenex.lguduoanggrek;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshPlaylistView passes it to the PlaylistAdapter
 * three times.
 */
public class Audio550457 extends AndromoActivity
		implements View.OnClickListener,
				PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means unset. onCreate replaces it with AppHelper.getThemeId, and both share actions pass
	 * it to AppHelper.getAppName to build fallback text when no track text could be made.
	 */
	int sourceLabelRes = -1;

	private static AndromoActivity.ThemeChecker navigationHelper = new AndromoActivity.ThemeChecker();

	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the options menu has created
	 * refreshMenuItem. onCreateOptionsMenu then starts the animation. It is kept in the saved
	 * state so a rotation mid-refresh still shows the spinner.
	 */
	private boolean progressWhenActionReady;
	/**
	 * True only for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
	 * item or removes it.
	 */
	private boolean needRefreshAction;

		@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio550457_activity_title);
	}

		@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	/**
	 * True from a bindService call until the connection arrives, so onStart does not bind a second
	 * time. onStop unbinds when either this or serviceBound is set, which also covers a bind still
	 * in flight.
	 */
	private boolean serviceBindPending = false;


		/**
		 * Overrides without calling super, so the superclass does nothing here when the user
		 * leaves by the home key.
		 */
		@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Name given to every playlist built here: the fixed one in onCreate and the empty shell
	 * handed to the manager in startPlaylistExpand.
	 */
	private static final String PLAYLIST_RES_ID = "Audio550457/playlist_2";

	/**
	 * Keys in the activity's private preferences. saveListPosition writes all three and
	 * restoreListPosition reads the list position back.
	 */
	private static final String LIST_POSITION_KEY = "listIndex";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";


	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private TextView currentTimeView;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private TextView totalTimeView;
	/**
	 * -1 means no request is pending. Together with pendingTrackIndex it carries the chosen sound
	 * type (1 ringtone, 2 notification, 3 alarm) and the track across the write-settings screen,
	 * the permission dialog and the permission callback. resetPendingTrack clears both fields
	 * together.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Placeholder until applyThemeColors, which onCreate calls, derives the real value from the
	 * toolbar theme. The shuffle and repeat icons use it for their inactive state.
	 */
	private int secondaryColor = -536870913;
	private SetRingtoneReceiver setRingtoneReceiver;
	private String statusText;
	private int toolbarColor;
	protected RecyclerView trackRecycler;
	private TextView trackTitleView;
	protected LinearLayoutManager trackLayoutManager;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Base storage-permission request code. The ringtone, notification and alarm requests use 1, 2
	 * and 3, which are the same numbers stored in pendingPermissionType.
	 * onRequestPermissionsResult maps them back to sound types and passes any other code to the
	 * superclass.
	 */
	private static final int FILE_EXTERNAL_STORAGE_REQUEST = 1;

	/**
	 * Context menu group ids. Each entry's item id is the track position, so the group id alone
	 * says which action was picked. Groups 1 to 3 line up with the permission types above.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * One JSON file shared by load, expand, save and the load intent packed into
	 * download-and-play. Changing it loses a previously saved playlist.
	 */
	private static final String PLAYLIST_MANAGER_JSON_FILE = "Audio550457_playlist.json";

	/**
	 * Lowercases the fixed type name and appends a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

		@Override
	public String[] getParentClassNamesArray() {
		// Parent screens for up navigation come from a string-array resource of class names.
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

		@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

		@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

		@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Same placeholder as secondaryColor. applyThemeColors sets it to the toolbar text colour or
	 * to a suggested swatch colour, and it tints play, pause, prev, next, the time labels and
	 * active mode icons.
	 */
	private int accentColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Each flag gates one context-menu entry and the matching action in onContextItemSelected.
	 * They start true and nothing in this class changes them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;
	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * onSaveInstanceState and onCreate carry them over a recreation so the reopened dialog shows
	 * the same text and scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It must be set before showDialog(PROGRESS_DIALOG_ID)
	 * because onPrepareDialog reads it to start the fetch, and a null value there just closes the
	 * progress dialog with an error toast.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch. Cancelling the progress dialog, finishing a fetch and onDestroy
	 * all cancel and clear it.
	 */
	TrackInfoLoader trackInfoLoader;
	/**
	 * differsFromLastError compares a track's uri with this value. When they match, a live
	 * stream's info fetch is skipped and an empty result is shown instead. The value is saved and
	 * restored with the instance state.
	 */
	volatile String lastErrorHtml;
	/**
	 * When true, the next refreshPlaylistView or service connection plays track 0 if the service
	 * is stopped or paused on another playlist. onCreate starts it as false.
	 */
	private boolean refreshPlaylistOnResume;
	/**
	 * Set when the activity hands over a retained instance for a configuration change, and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Bundle keys for onSaveInstanceState and onCreate. Both sides must use the same constants or
	 * the restored values silently fall back to defaults.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_ERROR_HTML_KEY = "LastBad7Html";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_ON_RESUME_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String EXPANDABLE_PLAYLIST_KEY = "PlaylistIsExpandable";

	/**
	 * True while the info dialog is open. The OK button and cancel clear it. In onCreate it also
	 * forces the playlist load to use a maximum age of 0 instead of a day.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheDownloadHolder cacheSyncTask;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType podcastMode = PlayerType.STREAM;
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, or -1. It is used once, by refreshPlaylistView or
	 * onServiceConnected, whichever can play first, and then reset to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();


	private SeekBar seekBar;
	// Toggles the current time view on each blink
	private boolean blinkVisible = false;

	/**
	 * Each tick flips the current-time label between visible and invisible to show a paused track.
	 * It is started on the Paused state and stopped by stopBlinking, which also leaves the label
	 * visible.
	 */
	private Blinker blinker = new Blinker( new Runnable() {
		public void run() {
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = ! blinkVisible;
			}
		}
	} )    ;

		@Override
	public void onStop() {
		// Order matters: the playlist is saved while the manager is idle, then background work is
		// cancelled, then services and receivers are released, so no callback arrives after the
		// views below are dropped.
		super.onStop();

		// No save is started while the playlist manager reports a save or an expansion in
		// progress. Only expandable playlists are written to the JSON file.
		if ( playlistExpandable && ! Audio550457_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}

		// remove listeners, kill service stuff
		if ( cacheCleanupTask != null ) {
			// Cancelling means the task's onPostExecute list refresh does not run after the screen
			// has stopped.
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		if ( cacheServiceBound ) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		// serviceBindPending covers a bindService whose connection has not arrived yet. Unbinding
		// it too means the connection is not delivered to a stopped activity.
		if ( serviceBound || serviceBindPending ) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these cached views makes setTrackTitle and updatePlaybackUi look them up again.
		// progressUpdater stops rescheduling itself once seekBar is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private ImageButton playButton;
	private ImageButton pauseButton;




	/**
	 * Runs on the seek bar's queue. It moves the bar and the time label to the service's position
	 * and posts itself again after 1000 ms while the service is playing. A position of -1 shows
	 * 0:00. The loop ends by itself when playback stops, the service reference is gone or seekBar
	 * is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getCurrentPosition();
					String timeText;

					if ( position != -1 ) {
						seekBar.setProgress( position );
						timeText = TimeFormatter.format(position);
					} else { // Assume media player was reset
						seekBar.setProgress( position );
						timeText = "0:00";
					}
					setCurrentTime(timeText);
	
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};
	/**
	 * Builds share text for one item: title, then in brackets whichever of album, artist and year
	 * are non-empty, comma separated, then a shareable uri. Example: title "Song", album "Best",
	 * no artist, year "1999" gives "Song (Best, 1999)". Without a title the uri alone is used. The
	 * result always passes through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem pItem) {
		String result = "";
		if ( pItem != null ) {
			String title = pItem.title;
			if ( title != null && title.length() > 0 ) {
				result = title;
				String album = pItem.album;
				String detailDescription = pItem.artist;
				String year = pItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveDetails = detailDescription != null && detailDescription.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if ( haveAlbum || haveDetails || haveYear ) {
					result += " (";
					if ( haveAlbum ) {
						result += album;
						if ( haveDetails ) {
							result += ", " + detailDescription;
						}
						if ( haveYear ) {
							result += ", " + year;
						}
					} else if ( haveDetails ) {
						result += detailDescription;
						if ( haveYear ) {
							result += ", " + year;
						}
					} else if ( haveYear ) {
						result += year;
					}
					result += ")";
				}
				// The shareable uri is appended only in the titled branch, with one space before
				// it. An untitled item already uses its uri as the whole text.
				if ( pItem.hasShareableUri() ) {
					if ( result.length() > 0 ) {
						result += " ";
					}
					result += pItem.uri;
				}
			} else {
				String fileName = pItem.uri;
				if ( fileName != null && fileName.length() > 0 ) {
					result = pItem.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer is true. From
	 * API 23 on it depends on Settings.System.canWrite for this app.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if ( Build.VERSION.SDK_INT >= 23 ) {
			if ( ! Settings.System.canWrite( this ) ) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, means no phone, and then the ringtone entry is hidden and ringtone
	 * requests are refused.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		if ( telephonyManager != null ) {
			result = ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
		}
		return result;
	}

	/**
	 * Records the type and track before asking, because the answer comes back through
	 * onActivityResult after the system settings screen. OK opens the write-settings page for this
	 * package. Cancel, back or any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;
		String message = getString( R.string.write_settings_permission_request );
		showConfirmDialog( message, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE :
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.brirenex.lguduoanggrek" ) );
						startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
						break;
					case DialogInterface.BUTTON_NEGATIVE :
					default :
						resetPendingTrack();
						break;
				}
			}},  new android.content.DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				resetPendingTrack();
			}
		} );
	}

	/**
	 * Records the request first so that the permission callback knows which track and type to use.
	 * Without the storage grant it shows a rationale dialog or asks directly, using the type (1 to
	 * 3) as the request code. With the grant it sets the sound at once and clears the pending
	 * state. Example: type 2 with the grant calls setTrackAsSound(position, TYPE_NOTIFICATION).
	 */
	private void setSoundWithPermission(int type, int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;
		if ( ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				String confirmPrompt = getString( R.string.file_save_permission_request );
				showConfirmDialog( confirmPrompt, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE :
								// The field is read because this listener runs later, after the
								// method has returned. It still holds the type stored at the top
								// of the method unless the user cancelled.
								ActivityCompat.requestPermissions( Audio550457.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType );
								break;
							case DialogInterface.BUTTON_NEGATIVE :
							default :
								resetPendingTrack();
								break;
						}
					}},  new android.content.DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						resetPendingTrack();
					}
				} );
			} else {
				ActivityCompat.requestPermissions( this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type );
			}
		} else {
			switch ( type ) {
				case FILE_EXTERNAL_STORAGE_REQUEST :
					setTrackAsSound( position, RingtoneManager.TYPE_RINGTONE );
					break;
				case FILE_EXTERNAL_STORAGE_REQUEST + 1 :
					setTrackAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case FILE_EXTERNAL_STORAGE_REQUEST + 2 :
					setTrackAsSound( position, RingtoneManager.TYPE_ALARM );
					break;
			}
			resetPendingTrack();
		}
	}

	private void resetPendingTrack() {
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * False when either side is missing. The comparison uses isSamePlaylist, not reference equality.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// isSamePlaylist can be true for two different objects, which is how the activity's copy
		// and the service's copy are treated as one playlist.
		boolean result = false;
		if ( audioService != null && playlist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( playlist.isSamePlaylist(servicePlaylist) ) {
				result = true;
			}
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState() );
	}

	/**
	 * Looks the view up on first use and caches it. A layout without the view makes this call do
	 * nothing.
	 */
	private void setTotalTime(String time) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Same lazy lookup as setTotalTime. The cached view is also what the blinker and stopBlinking
	 * toggle, so both see nothing until the first time is set.
	 */
	private void setCurrentTime(String time) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Inflated once in onCreateDialog and reused. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Worked out by Playlist.isExpandable from the track type and file arrays. When true, the
	 * playlist comes from the manager and is saved on stop.
	 */
	private boolean playlistExpandable;

	void showTrackInfo(final AudioItem item, final AudioResult result) {

		// Clearing the loader and pending item first marks the fetch as finished, so a later
		// cancel of the progress dialog has nothing left to cancel.
		trackInfoLoader = null;
		pendingTrackItem = null;

		if ( handler != null ) {
			// The dialog work is posted to the main-thread handler, so this method may be called
			// from any thread that finishes a fetch.
			handler.post(
					new Runnable() {
						public void run() {
							removeDialog( PROGRESS_DIALOG_ID );

							String shoutcastInfo;
							// A null or empty result leaves only the item title and no stream
							// statistics block.
							if ( result != null && result != AudioResult.empty() ) {
								String systemEol = System.getProperty("line.separator");
								// When the stream reports a song title it goes under the item
								// title after a blank line. Example: item "Radio" and song "Tune"
								// give "Radio", an empty line, then "Tune".
								trackInfoTitle = result.getSongTitle().length() > 0
										? item.title + systemEol + systemEol + result.getSongTitle() : item.title;

								// A non-zero status is shown as online and zero as offline.
								// Current and unique listeners, peak, maximum and bitrate follow,
								// one per line.
								String statusMessage = getString(result.status != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline);

								shoutcastInfo = statusMessage + systemEol +
										getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
										systemEol +
										getString(R.string.metadata_peak_listeners, result.peakListeners) +
										systemEol +
										getString(R.string.metadata_max_listeners, result.maxListeners) +
										systemEol +
										getString(R.string.metadata_bitrate, result.bitrate);
							} else {
								trackInfoTitle = item.title;
								shoutcastInfo = "";
							}
							trackInfoShoutcast = shoutcastInfo;

							// Artist, album and year are always emptied here, so onPrepareDialog
							// hides those three sections for fetched info.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							// The fields are all set before showDialog, because onPrepareDialog
							// reads them while the dialog is shown.
							showDialog( TRACK_INFO_DIALOG_ID );

							differsFromLastError(item.uri);
						}
					}
			);
		}
	}

	/**
	 * Managed dialog ids. The superclass handles any other id.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;
	

	/**
	 * Managed dialogs are built once per id and reused until removeDialog is called, while
	 * onPrepareDialog runs on every show. So only layout and listeners go here, and the contents
	 * are filled in later.
	 */
	@Override
		protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch( id ) {
			case TRACK_INFO_DIALOG_ID :
				{
					LayoutInflater inflater = LayoutInflater.from( this );
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null );
					dialog = new android.support.v7.app.AlertDialog.Builder( this )
							.setCancelable(true)
							.setView( trackInfoView )
							.setPositiveButton( android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
								public void onClick( DialogInterface dialog, int button ) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener( new android.content.DialogInterface.OnCancelListener() {
								public void onCancel( DialogInterface dialog ) {
									showingTrackInfo = false;
								}
							})

							.create()
							;
				}
				break;
			case PROGRESS_DIALOG_ID : {
				// An indeterminate spinner shown while metadata is fetched. Cancelling it stops
				// the fetch and removes the dialog, so the next request builds a fresh one.
				ProgressDialog loadingDialog = new ProgressDialog( this );
				dialog = loadingDialog;
				loadingDialog.setMessage( getString( R.string.getting_track_info ) );
				loadingDialog.setIndeterminate( true );
				loadingDialog.setOnCancelListener( new android.content.DialogInterface.OnCancelListener() {
					public void onCancel( DialogInterface dialog ) {
						if ( trackInfoLoader != null ) {
							trackInfoLoader.cancel( true );
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog( PROGRESS_DIALOG_ID );
						}
					}
				} );
			}
			break ;
			default :
				dialog = super.onCreateDialog(id );
		}
		return dialog;
	}

	private static final String SHUFFLE_SETTINGS_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_SETTINGS_KEY = "REPEAT_MODE";

	/**
	 * Applies the mode to the activity's playlist and to the service's. The activity copy is
	 * shuffled first, and the service copy is shuffled again only if its order no longer matches,
	 * so when both refer to the same object it is shuffled once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode pMode, String pMessage) {
		if ( this.playlist != null ) {
			playlist.shuffleMode = pMode;
			if ( pMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = pMode;
			if ( pMode == Playlist.ShuffleMode.SHUFFLE ) {
				if ( this.playlist == null || ! servicePlaylist.hasSameOrder(this.playlist) ) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(pMode);
		// The mode is written synchronously with commit because getShuffleMode reads this
		// preference before looking at any playlist. The saved value is what the menus and the
		// toggle button treat as current.
		SharedPreferences settings = getPlayerPreferences();
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( SHUFFLE_SETTINGS_KEY, pMode.name() );
				editor.commit();
			}
		}
		if ( pMessage != null && pMessage.length() > 0 ) {
			showToast( pMessage );
		}
	}

	/**
	 * Same pattern as setShuffleMode, but repeat needs no reordering: the service, the activity
	 * playlist, the icon and the saved preference all get the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String pMessage) {
		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getPlayerPreferences();
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( REPEAT_SETTINGS_KEY, mode.name() );
				editor.commit();
			}
		}
		if ( pMessage != null && pMessage.length() > 0 ) {
			showToast( pMessage );
		}
	}

	/**
	 * SHUFFLE only recolours the current drawable in the accent colour. SEQUENTIAL resets the
	 * drawable and uses the dimmer secondary colour.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(Playlist.ShuffleMode pMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( indicator != null ) {
			switch ( pMode ) {
				case SHUFFLE :
					indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
				case SEQUENTIAL :
				default :
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp) );
					indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN );
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
	 * colour. OFF uses the plain icon in the secondary colour.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIcon( Playlist.RepeatMode pMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if ( indicator != null ) {
			switch ( pMode ) {
				case ONE_TRACK :
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp) );
					indicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS :
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp) );
					indicator.setColorFilter( ThemeUtils.getAttrColor(this, R.attr.colorPrimary) );
					indicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
				case OFF :
				default :
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp) );
					indicator.setColorFilter( secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * A single reused Toast, so quick repeated taps replace its text instead of queueing one toast
	 * per tap.
	 */
	private Toast toast = null;

	private void showToast( String pMessage ) {
		if ( pMessage != null && pMessage.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( pMessage );
				toast.show();
			}
		}
	}
	/**
	 * Both buttons share one click listener, so callers switch on the button constant. The cancel
	 * listener covers back and touches outside the dialog.
	 */
	private void showConfirmDialog(String pQuestion, android.content.DialogInterface.OnClickListener pClickListener,
			android.content.DialogInterface.OnCancelListener pCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
		builder.setMessage( pQuestion )
				.setPositiveButton( android.R.string.ok, pClickListener )
				.setNegativeButton( android.R.string.cancel, pClickListener )
				.setOnCancelListener( pCancelListener );
		android.support.v7.app.AlertDialog confirmDialog = builder.create();
		confirmDialog.show();
	}

		/**
		 * Share becomes an always-visible action icon when sharing is allowed and is removed
		 * otherwise. Refresh stays only for expandable playlists. If a refresh began before the
		 * menu existed, its animation starts here now that refreshMenuItem is available.
		 */
		@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu );
		
		if ( shareActionAllowed ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				int showIcon = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction( showIcon );
				if ( item != null ) {
					item.setShowAsAction( showIcon );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( progressWhenActionReady ) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false );
	}

		/**
		 * Ticks the submenu entries that match the current modes. Those come from the saved
		 * preferences first. Example: a saved repeat mode of ALL_TRACKS ticks repeat_mode_all.
		 */
		@Override
	public boolean onPrepareOptionsMenu( Menu menu) {
		SubMenu subMenu;
		MenuItem shuffle = menu.findItem( R.id.shuffle_mode );
		if ( shuffle != null ) {
			subMenu  = shuffle.getSubMenu();
			if ( subMenu != null ) {
				Playlist.ShuffleMode targetMode = getShuffleMode();
				int shuffleModeId = targetMode == Playlist.ShuffleMode.SEQUENTIAL
						?  R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem currentShuffleMode = subMenu.findItem(shuffleModeId);
				if ( currentShuffleMode != null ) {
					currentShuffleMode.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem( R.id.repeat_mode );
		if ( repeat != null ) {
			subMenu = repeat.getSubMenu();
			if ( subMenu != null ) {
				Playlist.RepeatMode targetMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch ( targetMode ) {
					case ONE_TRACK :
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						repeatModeId = R.id.repeat_mode_all;
						break;
					case OFF :
					default :
						break;
				}
				MenuItem currentRepeatMode = subMenu.findItem(repeatModeId);
				if ( currentRepeatMode != null ) {
					currentRepeatMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

		/**
		 * Items that leave result false fall through to the superclass. This includes the two
		 * shuffle entries, which change the mode and are then also offered to the superclass.
		 */
		@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch ( item.getItemId() ) {
			// The repeat entries act only once a playlist exists. Without one they fall through to
			// the superclass.
			case R.id.repeat_mode_off :
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					result = true;
				}
				break;
			case R.id.repeat_mode_single :
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					result = true;
				}
				break;
			case R.id.repeat_mode_all :
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					result = true;
				}
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			case R.id.shuffle_mode_off :
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			// Stop is sent as an intent, built from the service's own action string and class,
			// instead of a direct call.
			case R.id.stop :
				if ( audioService != null ) {
					startService( new Intent( audioService.getStopAction(),
							null, this, audioService.getClass() ) );
				}
				result = true;
				break;
			case R.id.goto_current_track :
				String message = getString( R.string.no_current_track );
				Toast.makeText( this, message, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// The list position is saved first so that refreshPlaylistView, which runs when
			// expansion finishes, scrolls back to where the user was.
			case R.id.refresh:
				saveListPosition();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// Prefers the service's now-playing text while it is prepared, skipping the no_track
			// placeholder and adding a shareable uri. Otherwise it builds text from the activity
			// playlist's current item. If nothing came out, it names the source instead.
			case R.id.share :
				String nowPlayingText = "";
				if ( audioService != null && audioService.isPrepared() ) {
					String trackName = audioService.getNowPlayingText();
					if ( trackName != null && trackName.length() > 0 &&
							! trackName.equals( getString( R.string.no_track ) ) ) {
						nowPlayingText = getString( R.string.listening_to, trackName );
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if ( nowPlayingItem != null && nowPlayingItem.hasShareableUri() ) {
						if ( nowPlayingText.length() > 0 ) {
							nowPlayingText += " ";
						}
						nowPlayingText += nowPlayingItem.uri;
					}
				} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem() );
				}
				if ( nowPlayingText.length() == 0 ) {
					String sourceName = AppHelper.getAppName(this, sourceLabelRes );
					nowPlayingText = getString( R.string.listening_to, sourceName );
				}
				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
				startActivity( shareIntent );
				result = true;
				break;
		}
		if ( ! result ) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

		/**
		 * Runs on every show of a managed dialog. The info sections each show their heading, rule
		 * and text only when the text is non-empty, and otherwise all three are set to GONE.
		 */
		@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog( id, dialog );
		switch ( id ) {
			case TRACK_INFO_DIALOG_ID :
					// showingTrackInfo guards against filling a dialog that was dismissed, and
					// trackInfoView is null until onCreateDialog has built it.
					if ( showingTrackInfo && trackInfoView != null ) {
						TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
						if ( titleView != null ) {
							if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
								titleView.setText(trackInfoTitle );
							} else {
								titleView.setText( getString( R.string.track_has_no_title ) );
							}
						}
						View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
						View artistBar = trackInfoView.findViewById( R.id.artist_line );
						TextView artistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
						if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
							if ( artistHeading != null ) {
								artistHeading.setVisibility(View.VISIBLE );
							}
							if ( artistBar != null ) {
								artistBar.setVisibility(View.VISIBLE );
							}
							if ( artistView != null ) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE );
							}
						} else {
							if ( artistHeading != null ) {
								artistHeading.setVisibility(View.GONE );
							}
							if ( artistBar != null ) {
								artistBar.setVisibility(View.GONE );
							}
							if ( artistView != null ) {
								artistView.setVisibility(View.GONE );
							}
						}
						View albumHeading = trackInfoView.findViewById( R.id.album_heading );
						View albumBar = trackInfoView.findViewById( R.id.album_line );
						TextView albumView = (TextView) trackInfoView.findViewById( R.id.album_text );
						if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
							if ( albumHeading != null ) {
								albumHeading.setVisibility(View.VISIBLE );
							}
							if ( albumBar != null ) {
								albumBar.setVisibility(View.VISIBLE );
							}
							if ( albumView != null ) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE );
							}
						} else {
							if ( albumHeading != null ) {
								albumHeading.setVisibility(View.GONE );
							}
							if ( albumBar != null ) {
								albumBar.setVisibility(View.GONE );
							}
							if ( albumView != null ) {
								albumView.setVisibility(View.GONE );
							}
						}
						View yearHeading = trackInfoView.findViewById( R.id.year_heading );
						View yearBar = trackInfoView.findViewById( R.id.year_line );
						TextView yearView = (TextView) trackInfoView.findViewById( R.id.year_text );
						if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
							if ( yearHeading != null ) {
								yearHeading.setVisibility(View.VISIBLE );
							}
							if ( yearBar != null ) {
								yearBar.setVisibility(View.VISIBLE );
							}
							if ( yearView != null ) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE );
							}
						} else {
							if ( yearHeading != null ) {
								yearHeading.setVisibility(View.GONE );
							}
							if ( yearBar != null ) {
								yearBar.setVisibility(View.GONE );
							}
							if ( yearView != null ) {
								yearView.setVisibility(View.GONE );
							}
						}

						View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
						View shoutcastBar = trackInfoView.findViewById( R.id.shoutcast_line );
						TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

						if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
							if ( shoutcastHeading != null ) {
								shoutcastHeading.setVisibility(View.VISIBLE );
							}
							if ( shoutcastBar != null ) {
								shoutcastBar.setVisibility(View.VISIBLE );
							}
							if ( shoutcastView != null ) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE );
							}
						} else {
							if ( shoutcastHeading != null ) {
								shoutcastHeading.setVisibility(View.GONE );
							}
							if ( shoutcastBar != null ) {
								shoutcastBar.setVisibility(View.GONE );
							}
							if ( shoutcastView != null ) {
								shoutcastView.setVisibility(View.GONE );
							}
						}
						
						View heading = trackInfoView.findViewById( R.id.description_heading );
						View bar = trackInfoView.findViewById( R.id.description_line );
						TextView textView = (TextView) trackInfoView.findViewById( R.id.description_text );
						if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
							if ( heading != null ) {
								heading.setVisibility(View.VISIBLE );
							}
							if ( bar != null ) {
								bar.setVisibility(View.VISIBLE );
							}
							if ( textView != null ) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE );
								// The saved scroll offset is applied in a posted runnable so it
								// runs after the description has been laid out and there is
								// content to scroll.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
								if ( scrollView != null ) {
									scrollView.post(
											new Runnable() {
												public void run() {
													scrollView.scrollTo(0, trackInfoScrollY );
												}
											}
									);
								}
							}
						} else {
							if ( heading != null ) {
								heading.setVisibility(View.GONE );
							}
							if ( bar != null ) {
								bar.setVisibility(View.GONE );
							}
							if ( textView != null ) {
								textView.setVisibility(View.GONE );
							}
						}

					}
				
				break;
			case PROGRESS_DIALOG_ID :
				// The metadata fetch starts each time the progress dialog is shown. With no
				// pending item, as after a cancel, the dialog is removed on a posted runnable
				// instead, with a toast that no track info could be got.
				final AudioItem item = pendingTrackItem;
				// pendingTrackItem is read once here. After that, the fetch listeners and cancel
				// handling own it.
				if ( item != null ) {
				// Live streams are queried with AudioLoader unless the uri matches the last error,
				// in which case an empty result is shown at once.
				if ( item.type.isLiveStream() ) {
						if ( differsFromLastError(item.uri) ) {
							pendingTrackItem = item;
							trackInfoLoader = new AudioLoader(new Audio550457_TrackDownloadListener(this, item));
							((AudioLoader) trackInfoLoader).execute(item.uri);
						} else { // => same error page as last time, so don't bother doing it all over again
							showTrackInfo(item, AudioResult.empty());
						}
				} else {
					pendingTrackItem = item;
					TrackInfoListener successLogger = new Audio550457_TrackInfoCallback(this, item);
					// Bundled assets are opened as a file descriptor, with the playlist folder in
					// front when it is set. Example: folder "music" and uri "a.mp3" open
					// "music/a.mp3". Other non-stream tracks use StreamMetadataTask on the uri.
					if ( item.isAsset() ) {
						trackInfoLoader = new AssetMetadataTask( successLogger );
						try {
							String fileName = item.uri;
							String rootPath = playlist != null ? playlist.folder : null;
							if ( rootPath != null && ! "".equals(rootPath) ) {
								fileName = rootPath + "/" + fileName;
							}
							AssetFileDescriptor assetInfo = getAssets().openFd(fileName);
							((AssetMetadataTask) trackInfoLoader).execute( assetInfo );
						} catch (IOException e) {
							// On failure the loader and pending item are cleared so nothing is
							// restored or retried. The progress dialog is then removed and the
							// info dialog shows the item's title and description.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if ( handler != null ) {
								handler.post(new Audio550457_ShowTrackRunnable(this, item));
							}
						}
					} else {
						trackInfoLoader = new StreamMetadataTask( successLogger );
						((StreamMetadataTask) trackInfoLoader).execute(item.uri);
					}
				}
				} else if ( handler != null ) {
					handler.post(new Audio550457_TrackInfoErrorRunnable(this));
				}
				break;
		}
	}
	/** Handle the item selection. */
		@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		   // The menu item id here is the track index, not a resource id. onCreateItemContextMenu
		   // adds every entry with the track position as its item id and the action as its group
		   // id. NO_POSITION items come from elsewhere and go to the superclass.
		   int position = menuItem.getItemId();

		   if ( position == RecyclerView.NO_POSITION ) {
			   return super.onContextItemSelected(menuItem);
		   }

		   // GROUP_INFO is handled before the switch. It stores the item and shows the progress
		   // dialog, and the dialog's preparation starts the fetch.
		   int groupId = menuItem.getGroupId();
		   if ( groupId == GROUP_INFO ) {
				if ( playlist != null ) {
					AudioItem item = playlist.getItem(position);
					if ( item != null ) {
						pendingTrackItem = item;
						showDialog( PROGRESS_DIALOG_ID );
					}
				}
				return true;
		   }

		   switch ( groupId ) {
				// Ringtone, notification and alarm share one path: first the write-settings grant
				// via the system screen, then the storage permission, then setTrackAsSound. Types
				// 1, 2 and 3 pass through both permission callbacks.
				case GROUP_RINGTONE :
					if ( ringtoneAllowed ) {
						if ( canWriteSettings() ) {
							setSoundWithPermission(FILE_EXTERNAL_STORAGE_REQUEST, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case  GROUP_NOTIFICATION :
					if ( notificationAllowed ) {
						if ( canWriteSettings() ) {
							setSoundWithPermission(FILE_EXTERNAL_STORAGE_REQUEST + 1, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case  GROUP_ALARM :
					if ( alarmAllowed ) {
						if ( canWriteSettings() ) {
							setSoundWithPermission(FILE_EXTERNAL_STORAGE_REQUEST + 2, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}

					break;
				// Shares one track's built text as plain text. A missing playlist or item shows an
				// error toast and starts nothing.
				case GROUP_SHARE :
					if ( shareAllowed ) {
					String nowPlayingText = null;
						Intent intent = null;
					if ( playlist != null ) {
						AudioItem item = playlist.getItem(position);
						if ( item != null ) {
							nowPlayingText = buildNowPlayingText(item);
							if ( nowPlayingText.length() == 0 ) {
								String sourceName = AppHelper.getAppName(this, sourceLabelRes );
								nowPlayingText = getString( R.string.listening_to, sourceName );
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType( "text/plain" );
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
							String message = getString( R.string.error_could_not_get_selected_item );
								Toast.makeText( this, message, Toast.LENGTH_LONG).show();
							}
						  } else {
						String message = getString( R.string.error_no_playlist );
							Toast.makeText( this, message, Toast.LENGTH_LONG).show();
						}
						if ( intent != null ) {
						startActivity(intent);
						}
					}
					break;
				// Downloads the item and then plays it. A PLAY intent carrying the track, playlist
				// id, manager prefix, title and a pending playlist-load intent is wrapped as a
				// PendingIntent and handed to the cache service. It goes directly when the service
				// is bound and through a DOWNLOAD intent otherwise. Live streams and
				// non-downloadable items are ignored.
				case GROUP_DOWNLOAD_AND_PLAY :
					if ( playlist != null ) {
						AudioItem item = playlist.getItem(position);
						if ( item != null && item.isDownloadable() && ! item.type.isLiveStream() ) {
							int requestCode = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent playIntent = new Intent( "com.brirenex.lguduoanggrek.audio.action.PLAY",
									null, this, AudioService.class );
							playIntent.putExtra( "com.brirenex.lguduoanggrek.extra.TRACK_INDEX", position );
							playIntent.putExtra( "com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0 );
							if ( currentPlaylist != null ) {
								playIntent.putExtra( "com.brirenex.lguduoanggrek.extra.PLAYLIST_ID", currentPlaylist.id );
							}
							playIntent.putExtra( "com.brirenex.lguduoanggrek.extra.PLAYLIST_MANAGER_PREFIX",
									Audio550457_PlaylistManager.getActionPrefix() );
							if ( title != null && ! title.isEmpty() ) {
								playIntent.putExtra( "com.brirenex.lguduoanggrek.extra.TITLE", title );
							}
							Intent loadIntent = Audio550457_PlaylistManager.createLoadIntent( this, PLAYLIST_MANAGER_JSON_FILE );
							// Each PendingIntent gets its own request code from
							// IdGenerator. With flags 0, an existing PendingIntent that
							// matches on intent and request code is returned with its old extras,
							// so a shared code could autoplay an earlier track.
							playIntent.putExtra( "com.brirenex.lguduoanggrek.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 ) );
							PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
							if ( autoplayIntent != null ) {
								if ( cacheService != null ) {
									cacheService.download( item.uri, false, true, autoplayIntent );
								} else {
									Intent service = new Intent(
											"com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class );
									service.putExtra( "com.brirenex.lguduoanggrek.extra.FROM_URI", item.uri );
									service.putExtra( "com.brirenex.lguduoanggrek.extra.AUTOPLAY", true );
									service.putExtra( "com.brirenex.lguduoanggrek.extra.AUTOPLAY_INTENT", autoplayIntent );
									startService( service );
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							}
						}
					}
					break;
				// Plain download with no autoplay. It calls the bound cache service directly, or
				// else starts it with a DOWNLOAD intent whose autoplay extra is false.
				case GROUP_DOWNLOAD :
					if ( playlist != null ) {
						AudioItem item = playlist.getItem(position);
						if ( item != null && item.isDownloadable() && ! item.type.isLiveStream() ) {
						Intent service = null;
						if ( cacheService == null ) {
								service = new Intent(
										"com.brirenex.lguduoanggrek.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class );
							service.putExtra( "com.brirenex.lguduoanggrek.extra.FROM_URI", item.uri);
							service.putExtra( "com.brirenex.lguduoanggrek.extra.AUTOPLAY", false );
							startService( service );
							} else {
							cacheService.downloadFile(item.uri);
							}
							}
						  }
					break;
				// Cancelling needs the bound cache service and does nothing without it.
				case GROUP_CANCEL_DOWNLOAD :
					if ( playlist != null && cacheService != null ) {
						AudioItem item = playlist.getItem(position);
						if ( item != null ) {
							cacheService.cancelDownload(item.uri);
					}
							  }
					break;
				// Play and resume both go through playTrack, which resets the start position to 0.
				case GROUP_PLAY :
				case GROUP_RESUME :
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Pauses only when the chosen row is the current track of the service's playlist.
				// The start position and auto-resume are reset before the pause intent is sent.
				case GROUP_PAUSE :
				if ( audioService != null && playlist != null ) {
							boolean isCurrentTrack = false;
							if ( playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position) ) {
								isCurrentTrack = true;
							}
							if ( isCurrentTrack ) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
								Intent pauseService = new Intent( audioService.getPauseAction(),
										null, this, audioService.getClass());
							startService(pauseService);
							}
						}
					break;
				case GROUP_STOP :
					if ( audioService != null && playlist != null ) {
						boolean isCurrentTrack = false;
						if ( playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position) ) {
							isCurrentTrack = true;
						}
						if ( isCurrentTrack ) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent service = new Intent( audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(service);
						}
					}
					break;
				// On the current track it seeks the service to 0 and clears the stored position.
				// For any other track only the cache service's stored value is cleared, so this
				// needs the cache service. The list is redrawn only if something changed.
				case GROUP_RESET_POSITION :
					if ( audioService != null && playlist != null ) {
						boolean changed = false;
						if ( playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position) ) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo( 0 );
							if ( cacheService != null ) {
								cacheService.setItemValue(playlist.getUri(position ), 0 );
							}
							changed = true;
						} else if ( cacheService != null ) {
							cacheService.setItemValue(playlist.getUri(position ), 0 );
							changed = true;
						}
						if ( changed ) {
							RecyclerView.Adapter listAdapter = trackRecycler.getAdapter();
							if ( listAdapter != null ) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;


				// Deletes a downloaded file through the bound cache service, or through a DELETE
				// intent when the service is not bound.
				case GROUP_DELETE_DOWNLOAD :
						if ( playlist != null ) {
							AudioItem item = playlist.getItem(position);
							if ( item != null ) {
								Intent service = null;
								if ( cacheService == null ) {
										service = new Intent(
												"com.brirenex.lguduoanggrek.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class );
									service.putExtra("com.brirenex.lguduoanggrek.extra.FROM_URI", item.uri);
									startService(service);
								} else {
									cacheService.deleteCache(item.uri);
								}
							}
						}
					break;

				default :
					return super.onContextItemSelected(menuItem);
			}
		 return true;
	}

	/**
	 * True when the uri is non-null and differs from lastErrorHtml. A null lastErrorHtml makes
	 * every non-null uri differ, so the first fetch always runs.
	 */
	private boolean differsFromLastError(String pUrl) {
		boolean result = false;
		if ( pUrl != null && ! pUrl.equals(lastErrorHtml) ) {
			result = true;
		}
		return result;
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service is on this playlist, so playback of another playlist leaves play visible
	 * here.
	 */
	private void updatePlayPauseButtons(boolean pPlaying) {
		boolean playing = pPlaying && isPlayingCurrentPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( playing ) {
				playButton.setVisibility(View.GONE );
			} else {
				playButton.setVisibility(View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( playing ) {
				pauseButton.setVisibility(View.VISIBLE );
			} else {
				pauseButton.setVisibility(View.GONE );
			}
		}
	}

	@Override
		public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read from the live dialog before saving. The pending item is saved
		// so that the managed progress dialog, restored after recreation, has an item for
		// onPrepareDialog to fetch again.
		super.onSaveInstanceState(outState);

		if ( pendingTrackItem != null ) {
			outState.putParcelable( GETTING_TRACK_INFO_KEY, pendingTrackItem );
		}
		outState.putString( LAST_ERROR_HTML_KEY, lastErrorHtml );


		outState.putBoolean( SHOWING_TRACK_INFO_KEY, showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY );
			}
		}
		outState.putString( TRACK_INFO_TITLE_KEY, trackInfoTitle );
		outState.putString( TRACK_INFO_ALBUM_KEY, trackInfoAlbum );
		outState.putString( TRACK_INFO_ARTIST_KEY, trackInfoArtist );
		outState.putString( TRACK_INFO_YEAR_KEY, trackInfoYear );
		outState.putString( TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast );
		outState.putString( TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription );

		outState.putBoolean( START_PROGRESS_ON_RESUME_KEY, progressWhenActionReady );
		outState.putBoolean( REFRESH_ACTION_KEY, needRefreshAction );
		outState.putBoolean( EXPANDABLE_PLAYLIST_KEY, playlistExpandable );

		outState.putString(STATUS_TEXT_KEY, statusText);
	}

		/**
		 * Only calls super. This class reads its own saved values in onCreate.
		 */
		@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState( savedInstanceState );
	}

		@Override
	public void onCreate(Bundle savedInstanceState) {
			// Wiring order: inflate the controls, attach listeners, set up the list, restore saved
			// state, then build or request the playlist, because refreshPlaylistView needs the
			// list and layout manager to exist.
			super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio550457_activity_title );

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if ( controlStub != null ) {
			controlStub.setLayoutResource(R.layout.music_controls );
			controlStub.setInflatedId(ViewStub.NO_ID);
			// NO_ID leaves the inflated layout with the id its own root declares.
			View inflated = controlStub.inflate();
			if ( inflated == null ) {
				controlStub.setVisibility(View.GONE );
			}
		}
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		trackRecycler = (RecyclerView) findViewById(R.id.recycler );
		trackRecycler.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager( this );
		trackRecycler.setLayoutManager(trackLayoutManager);
			
		if ( sourceLabelRes == -1 ) {
			sourceLabelRes = AppHelper.getThemeId(this);
		}
		
		boolean showingInfo = false;
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO_KEY );

			lastErrorHtml = savedInstanceState.getString( LAST_ERROR_HTML_KEY );

			pendingTrackItem = savedInstanceState.getParcelable( GETTING_TRACK_INFO_KEY );
			// A fetch that was in progress when the activity was recreated counts like an open
			// info dialog for the load age chosen below.
			showingInfo = pendingTrackItem != null ;
			trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE_KEY );
			trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM_KEY );
			trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST_KEY );
			trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR_KEY );
			trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST_KEY );
			trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION_KEY );
			trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y_KEY, 0 );

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}
			progressWhenActionReady = savedInstanceState.getBoolean( START_PROGRESS_ON_RESUME_KEY );
			needRefreshAction = savedInstanceState.getBoolean( REFRESH_ACTION_KEY );
			playlistExpandable = savedInstanceState.getBoolean( EXPANDABLE_PLAYLIST_KEY );
		}

		Intent startIntent = getIntent();
		if ( startIntent != null ) {
			// -1 when the extra is absent. Otherwise refreshPlaylistView or onServiceConnected
			// plays that track once.
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		refreshPlaylistOnResume = false;
		// Unless the playlist manager is already loading or expanding, an expandable playlist is
		// loaded through the playlist manager service and handled in PlaylistManagerReceiver. A
		// fixed playlist is built here from the resource arrays.
		if ( ! Audio550457_PlaylistManager.isLoading(this) ) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio550457_track_types, R.array.Audio550457_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Passed to the manager as the maximum age of the saved playlist file, a day by
				// default. It is 0 when info was showing or being fetched.
				long maxAgeInMilliSeconds = DateUtils.DAY_IN_MILLIS; // default is a day
				if ( showingTrackInfo || showingInfo ) {
					maxAgeInMilliSeconds = 0;
				}
				startPlaylistLoad(maxAgeInMilliSeconds);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.name = PLAYLIST_RES_ID;
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
						this,
						R.array.Audio550457_track_files,
						R.array.Audio550457_track_titles,
						R.array.Audio550457_track_descriptions,
						R.array.Audio550457_track_types );
				// The fixed playlist takes the saved shuffle and repeat modes and records this
				// class as its owner before being shown.
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy. On a fresh start the expandable flag is worked out
			// here, while after recreation the saved values stand. A running expansion restarts
			// the spinner, deferred until the menu exists.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio550457_track_types, R.array.Audio550457_track_files);
				needRefreshAction = playlistExpandable;
			}
			if ( Audio550457_PlaylistManager.isExpanding(this) ) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout) );

		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) {
			// Recorded once in onCreate.
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1); // => colours derived from the toolbar theme
	}

	/**
	 * Moves the activity playlist to the position, takes the item from the adapter, gives the
	 * service this playlist from position 0 and sends PLAY with the track index. Nothing happens
	 * without an adapter item or before the service reference exists.
	 */
	private void playTrack(int position) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( position );
		}
		PlaylistAdapter trackAdapter = (PlaylistAdapter) trackRecycler.getAdapter();
		AudioItem audioItem = null;
		if ( trackAdapter != null ) {
			audioItem = (AudioItem) trackAdapter.getItem(position );
		}
		if ( audioItem != null ) {
			if ( audioService == null ) {
				return;
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(),null, this, audioService.getClass());
			startIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Clearing the cached title view makes updatePlaybackUi write the new now-playing
			// text, since it rewrites the title when that view is null.
			trackTitleView = null;
			if ( ! serviceBound ) {
				serviceBindPending = true;
				bindService(startIntent, serviceConnection, BIND_AUTO_CREATE );
			} else {
				updatePlaybackUi();
			}
		}
	}

		@Override
	public void onResume() {
							super.onResume();
	}

		@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is saved on every pause so that a reload or expansion can
		// scroll back to it.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Asks the manager to load the JSON file. The answer arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void startPlaylistLoad(long maxAgeInMilliSeconds) {
		Intent downloadIntent = new Intent(
				"com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.action.LOAD", null, this, Audio550457_PlaylistManager.class );
		downloadIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_JSON_FILE );
		downloadIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSeconds );
		startService( downloadIntent );
	}

	/**
	 * The manager gets a named shell playlist carrying the current modes and owner, plus the four
	 * resource array ids to expand from. It saves to the JSON file afterwards. The spinner stops
	 * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void startPlaylistExpand() {
		Intent downloadIntent = new Intent(
				"com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550457_PlaylistManager.class );
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.name = PLAYLIST_RES_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio550457_PlaylistManager.setCurrentPlaylist( builder.build() );
		downloadIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550457_track_files);
		downloadIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550457_track_titles);
		downloadIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550457_track_descriptions);
		downloadIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550457_track_types);
		downloadIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_JSON_FILE );
		downloadIntent.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( downloadIntent );

		startRefreshAnimation();

	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the scroll
	 * position and starts a cache check. Example: autoPlayIndex 3 with a stopped service plays
	 * track 3 and resets the index to -1. If the service is paused on this same playlist, nothing
	 * plays but the index is still cleared.
	 */
	private void refreshPlaylistView() {
		if ( trackRecycler == null ) {
			return ;
		}
		if ( trackRecycler.getAdapter() == null ) {
			trackRecycler.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550457 ));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		syncCache();
		boolean isPlayingCurrentPlaylist = false;
		if ( playlist != null && audioService != null ) {
			if ( autoPlayIndex >= 0 ) {
				isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped()
						|| ( audioService.isPaused()
								&& ! isPlayingCurrentPlaylist ) ) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if ( refreshPlaylistOnResume ) {
				isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped()
						|| ( audioService.isPaused()
								&& ! isPlayingCurrentPlaylist ) ) {
					playTrack(0);
				}
			} else {
				// Nothing to autoplay, so refreshPlaylistOnResume is left untouched.
				return;
			}
			refreshPlaylistOnResume = false;
		}
	}


	/**
	 * Reads the saved shuffle mode, defaulting to SEQUENTIAL when no value is stored. The stored
	 * text must be an enum constant name, since valueOf rejects anything else.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences settings = getPlayerPreferences();
		if ( settings != null ) {
			String shuffleModeText = settings.getString(
					SHUFFLE_SETTINGS_KEY, Playlist.ShuffleMode.SEQUENTIAL.name() );
			result = Playlist.ShuffleMode.valueOf(shuffleModeText);
		}
		return result;
	}



	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getPlayerPreferences();
		if ( settings != null ) {
			String repeatModeText = settings.getString(
					REPEAT_SETTINGS_KEY, Playlist.RepeatMode.OFF.name() );
			result = Playlist.RepeatMode.valueOf( repeatModeText );
		}
		return result;
	}


	/**
	 * A named preferences file, separate from getPreferences, which holds the list position. Only
	 * shuffle and repeat modes live here.
	 */
	private SharedPreferences getPlayerPreferences() {
		SharedPreferences result = getSharedPreferences( "com.brirenex.lguduoanggrek.AudioActivity", MODE_PRIVATE);
		return result;
	}

	/**
	 * Order of precedence: saved preference, then the activity playlist, then the service, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadSavedRepeatMode();
		if ( result == null ) {
			if ( playlist != null ) {
				result = playlist.repeatMode;
			} else if ( audioService != null ) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
		}
		}

		return result;
	}

	/**
	 * Same precedence as getRepeatMode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadSavedShuffleMode();
		if ( result == null ) {
			if ( playlist != null ) {
				result = playlist.shuffleMode;
			} else if ( audioService != null ) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		}

		return result;
	}

	/**
	 * Scrolls to the saved first-visible row, or 0 when none is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if ( settings != null ) {
			int listIndex = settings.getInt(LIST_POSITION_KEY, 0 );
			if ( trackLayoutManager != null ) {
			trackLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * INVALID_POSITION (-1, the same value RecyclerView uses for no position) becomes 0, so a
	 * stored index is never negative. The player state and current track are stored alongside when
	 * a playlist exists.
	 */
	private void saveListPosition() {
		if ( trackLayoutManager != null ) {
			int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
					if (listIndex == AdapterView.INVALID_POSITION) {
						listIndex = 0;
					}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if ( settings != null ) {
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null ) {
					editor.putInt(LIST_POSITION_KEY, listIndex);
					if ( playlist != null ) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name() );
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex() );
					}
							editor.commit();
						}
					}
				}
			}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference to the service instance. The result may be null, which
			// updatePlaybackUi and the checks below allow for.
			audioService = (AudioService) binder.serviceRef.get();
					serviceBound = true;
					updatePlaybackUi();

					if ( audioService != null && isPlayingCurrentPlaylist() ) {
						if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
							if ( blinker != null ) {
								blinker.start();
							}
						}
			}

			// When the service already holds a non-empty copy of this playlist, the activity
			// adopts the service's object so that both share one current index and one state.
			// Otherwise the service receives the activity's copy.
			if ( playlist != null ) {
				if ( audioService != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
						if ( playlist.isSamePlaylist(servicePlaylist ) ) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							PlaylistAdapter listAdapter = (PlaylistAdapter) trackRecycler.getAdapter();
							if ( listAdapter != null ) {
								listAdapter.setPlaylist( servicePlaylist );
							}
						}
					} else {
						// Give the service our copy of the playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					// A pending autoplay, or a replay of track 0 when refreshPlaylistOnResume is
					// set, runs only once the service exists, which is why it is repeated here as
					// well as in refreshPlaylistView.
					if ( autoPlayIndex >= 0 ) {
							playTrack(autoPlayIndex);
						autoPlayIndex = -1;
							refreshPlaylistOnResume = false;
					} else if ( refreshPlaylistOnResume ) {
							playTrack(0);
	
							refreshPlaylistOnResume = false;
					}
			}
		}
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());

	}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false; // onServiceDisconnected is NOT called when the unbindService(...) method is called!
		}

	};

	/**
	 * Looks the seek bar up again each time because onStop drops it. The enabled path runs only
	 * while the service is on this playlist. Otherwise the controls are reset to 0:00, no_track
	 * and the play button.
	 */
	private void updatePlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			if ( audioService != null && isPlayingCurrentPlaylist() ) {
				seekBar.setEnabled(true);
				if ( audioService.isPrepared() ) {
					seekBar.setMax(audioService.getDuration() );
					// The title is rewritten only when there is no cached view or the current text
					// is empty or the no_track placeholder, so a fresher text from a broadcast is
					// not replaced.
					if ( trackTitleView == null || statusText == null
							|| statusText.equals( getString( R.string.no_track ) ) ) {
						setTrackTitle(audioService.getNowPlayingText() );
					}
					String timeText = null;
					int position = audioService.getCurrentPosition();
					if ( position != -1 ) {
						seekBar.setProgress( position );
						timeText = TimeFormatter.format(position);
					} else { // Assume media player was reset
						seekBar.setProgress( 0 );
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					if ( duration != -1 ) {
						timeText = TimeFormatter.format(duration);
					} else { // Duration is not known yet
						timeText = "0:00";
					}
					setTotalTime(timeText);
					// Starts the once-a-second progressUpdater loop. It is started only while
					// playing, because the loop stops itself when playback stops.
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000);
						}
			} else {
					seekBar.setProgress( 0 );
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
				// User drags move the time label, but they seek the service only when it is
				// playing this playlist.
				if (fromUser && audioService != null ) {
					if ( isPlayingCurrentPlaylist() ) {
								audioService.seekTo( progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
			}
		}

					public void onStartTrackingTouch(SeekBar seekBar) {
				}

					public void onStopTrackingTouch(SeekBar seekBar) {
				}
			} );
				updatePlayPauseButtons(audioService.isPlaying() );
			} else {
					seekBar.setEnabled(false );
					seekBar.setProgress( 0 );
					updatePlayPauseButtons(false );
					String timeText = "0:00";
					setCurrentTime(timeText);
					timeText = "0:00";
					setTotalTime(timeText);
					setTrackTitle(getString( R.string.no_track ) );
				stopBlinking();
					RecyclerView.Adapter listAdapter = trackRecycler.getAdapter();
				if ( listAdapter != null ) {
						listAdapter.notifyDataSetChanged();
					}
				}
				}

			}

	/**
	 * The manager receives the playlist through its static current-playlist slot before the SAVE
	 * intent starts, so the slot must be set first.
	 */
	private void savePlaylist() {
		Intent savePlaylistService = new Intent(
				"com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.action.SAVE", null, this, Audio550457_PlaylistManager.class );
		savePlaylistService.putExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_JSON_FILE );
		Audio550457_PlaylistManager.setCurrentPlaylist( playlist);
		startService( savePlaylistService );
	}

	// Gives the audio service this playlist, keeping the track the service is on when it is the same playlist
	private void syncServicePlaylist(Playlist pPlaylist) {
		// When the service's copy differs from the activity's but is the same playlist, the
		// service's current track is looked up in the new copy, first as an item and then by uri.
		// Example: service on the old index 2, whose item now sits at 5, gives a current index of
		// 5. An index of -1 leaves the new copy's index alone.
		if ( audioService != null && pPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.sync();
				if ( ! servicePlaylist.isEqual( playlist ) ) {
					if ( ! servicePlaylist.isSamePlaylist( pPlaylist ) ) {
						// A different playlist leaves the service untouched.
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ( currentIndex == -1
							|| ! AudioItem.areSame( servicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) ) {
						AudioItem serviceTrackItem = audioService.getCurrentItem();
						if ( serviceTrackItem != null ) {
							currentIndex = pPlaylist.indexOf( serviceTrackItem );
							if ( currentIndex == -1 ) {
								currentIndex = pPlaylist.indexOfUri( serviceTrackItem.uri );
							}
						} else {
							currentIndex = -1;
						}
					}
					if ( pPlaylist.isValidIndex( currentIndex ) ) {
						pPlaylist.setCurrentIndex( currentIndex );
					}
				}
				// The player state is copied over before the service receives the new copy.
				pPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( pPlaylist );
			audioService.startPosition = 0;
		}
	}

			@Override
		protected void onRestart() {
				super.onRestart();
				// Only expandable playlists reload here. The manager's last status decides:
				// EXPANDED repeats the expansion and SAVED reloads the file with a one-day maximum
				// age.
				if ( playlistExpandable ) {
					AdManager.refresh();
					PlaylistStatus status = Audio550457_PlaylistManager.readStatus(this );
					if ( status == PlaylistStatus.EXPANDED ) {
						startPlaylistExpand();
						return;
					}
					if ( status == PlaylistStatus.SAVED ) {
						long maxAgeInMilliSeconds = DateUtils.DAY_IN_MILLIS;
						startPlaylistLoad(maxAgeInMilliSeconds);
					}
				}
			}

			@Override
		public void onStart() {
				super.onStart();
			// Binds the playback service with a START action unless a bind exists or is pending.
			// The cache service is bound separately, and its flag holds bindService's result.
			podcastMode = PodcastPreferences.getPlayerType(this);
		if ( ! serviceBound && ! serviceBindPending ) {
				serviceBindPending = true;
			Intent startIntent = new Intent("com.brirenex.lguduoanggrek.audio.action.START", null, this, AudioService.class );
			startIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
				bindService(startIntent, serviceConnection, BIND_AUTO_CREATE );
			}
		// The cache service keeps the download state of the playlist's items.
		if ( ! cacheServiceBound ) {
			// A failed bind leaves the flag false, so the next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE );
		}
		
		if ( audioServiceReceiver == null ) {
				// By default there are no categories for an intent-filter object
				// but here we require the default category so we can respond to explicit intents
				IntentFilter broadcastFilter = new IntentFilter("com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED");
				broadcastFilter.addAction( "com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED");
				broadcastFilter.addAction( "com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED");
				broadcastFilter.addAction( "com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED");
				broadcastFilter.addAction( "com.brirenex.lguduoanggrek.broadcast.ERROR");
				broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT );
				audioServiceReceiver = new AudioServiceReceiver();
				if ( audioServiceReceiver != null ) {
					localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
				}
			}
		if ( setRingtoneReceiver == null ) {
				IntentFilter broadcastFilter = new IntentFilter("com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET");
				broadcastFilter.addAction( "com.brirenex.lguduoanggrek.SetRingtoneService.ERROR");
				broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT );
				setRingtoneReceiver = new SetRingtoneReceiver();
				if ( setRingtoneReceiver != null ) {
					localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
				}
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter broadcastFilter = new IntentFilter("com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction( "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction( "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction( "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction( "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter );
			}
	}

		// Runs before either service has connected, so it shows the idle state until
		// onServiceConnected calls it again.
		updatePlaybackUi();

		}

	/**
	 * Checks in turn that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream and, for ringtones, that the device has a phone. Then SetRingtoneService
	 * is started with the item, the playlist folder and the type. Each failed check shows its own
	 * toast.
	 */
	private void setTrackAsSound(int position, int type) {
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex(position) ) {
					item = playlist.getItem(position);
				}
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						String streamWarning = getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel( type ));
						Toast.makeText(this, streamWarning, Toast.LENGTH_LONG).show();
					} else {
						if ( ! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.brirenex.lguduoanggrek.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_TYPE", type );
							startService( intent );
						}
					}
				} else {
					String message = getString( R.string.error_could_not_get_selected_item );
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = getString( R.string.error_no_playlist );
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String warning = getString( R.string.unable_to_set_no_external_storage, getSoundTypeLabel( type ));
			Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
	 * callers pass only the three sound types.
	 */
	private String getSoundTypeLabel(int type) {
		int id;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE :
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString(id);
		}

	@Override
	public void onClick(View view) {
			if ( view != null ) {
		int id = view.getId();
		// Play hands the service this playlist and plays its current index, or 0 when there is no
		// playlist.
		if ( id == R.id.play ) {
						if ( audioService != null ) {
							
								audioService.setPlaylist(playlist);
								audioService.startPosition = 0;
								Intent startIntent = new Intent(
										audioService.getPlayAction(), null, this, audioService.getClass());
								int position = 0;
									if ( playlist != null ) {
									position = playlist.getCurrentIndex();
								}
									startIntent.putExtra("com.brirenex.lguduoanggrek.extra.TRACK_INDEX", position);
									startIntent.putExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0);
								startService(startIntent);
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					} else if ( id == R.id.pause ) {
					if ( audioService != null ) {
							Intent pauseService = new Intent( audioService.getPauseAction(),
									null, this, audioService.getClass());
						startService(pauseService);
				}
			} else if ( id == R.id.stop ) {
					if ( audioService != null ) {
						Intent stopService = new Intent( audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopService);
				}
			} else if ( id == R.id.prev ) {
					// Prev and next go to the service when it is playing this playlist. Otherwise
					// they only move the activity playlist's cursor and redraw the list, without
					// starting playback.
					if ( isPlayingCurrentPlaylist() ) {
						Intent prevService = new Intent( audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(prevService);
				} else {
						if ( playlist != null ) {
							playlist.previous();
							RecyclerView.Adapter listAdapter = trackRecycler.getAdapter();
						if ( listAdapter != null ) {
								listAdapter.notifyDataSetChanged();
							}
						} else {
							String message = getString( R.string.error_no_playlist );
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
			} else if ( id == R.id.next ) {
					if ( isPlayingCurrentPlaylist() ) {
						Intent nextService = new Intent( audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(nextService);
				} else {
						if ( playlist != null ) {
									playlist.next(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter listAdapter = trackRecycler.getAdapter();
								if ( listAdapter != null ) {
									listAdapter.notifyDataSetChanged();
									}
							} else {
							String message = getString( R.string.error_no_playlist );
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
				} else if ( id == R.id.indicator_shuffle ) {
					// The toggle reads the saved mode, so it flips whatever getShuffleMode
					// reports.
					if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
						setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
								getString( R.string.audio_shuffle_is_on ) );
			} else {
						setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
								getString( R.string.audio_shuffle_is_off ) );
					}
				} else if ( id == R.id.indicator_repeat ) {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// step.
					Playlist.RepeatMode currentMode = getRepeatMode();
					String message = null;
					switch ( currentMode ) {
						case ONE_TRACK :
							currentMode = Playlist.RepeatMode.ALL_TRACKS;
							message = getString( R.string.repeating_all_songs );
							break;
						case ALL_TRACKS :
							currentMode = Playlist.RepeatMode.OFF;
							message = getString( R.string.repeat_is_off );
							break;
						case OFF :
							currentMode = Playlist.RepeatMode.ONE_TRACK;
							message = getString( R.string.repeating_current_song );
							break;
						default :
							return;
					}
					setRepeatMode( currentMode, message );
				}
			}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Points the cache service at the shared cache file, merges the older per-screen file into
		// it, and then runs a cache check, since the playlist may already be loaded.
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete(CACHE_FILE_NAME_OLD);
			syncCache();
		}

		public void onServiceDisconnected(ComponentName name) {
			// The service reference is kept. A disconnect only marks the binding as gone and drops
			// the cache sync holder.
			cacheServiceBound = false;
			cacheSyncTask = null;
		}

	};

	private static final String CACHE_FILE_NAME_OLD = "Audio550457_cache.dat";

	/**
	 * statusText is set even when no title view exists, because it is saved in the instance state
	 * and other methods compare against it.
	 */
	private void setTrackTitle(String pTitle ) {
		statusText = pTitle;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(pTitle);
		}
	}

	/**
	 * Does nothing until the time view has been found. Stopping leaves the label visible, since
	 * the blinker may have stopped while it was hidden.
	 */
	private void stopBlinking() {
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * With a menu item the spinner starts now. Without one, progressWhenActionReady records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView( refreshMenuItem );
			pending = false;
		} else {
			pending = true;
		}
		progressWhenActionReady = pending;
	}

	/**
	 * Also clears any deferred request, so a menu built later does not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		progressWhenActionReady = false;
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File( service.getItemPath(fileName) ).exists();
	}

		@Override
	protected void onToolbarSwatchReady(int vibrantColor, int pSuggestedForegroundColor ) {
		// -1 means the swatch gave no colour, so the control bar keeps its background. The
		// foreground colour is applied either way.
		if ( vibrantColor != -1 ) {
			toolbarColor = vibrantColor;
			LinearLayout container = (LinearLayout) findViewById( R.id.music_controls );
			if ( container != null ) {
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors( pSuggestedForegroundColor );
	}
	/**
	 * The accent is the suggested colour, or the toolbar theme's text colour when the suggestion
	 * is -1. The secondary colour is derived from the accent through the same theme. Example: -1
	 * with no toolbar_theme attribute (id 0) leaves the accent at its previous value.
	 */
	private void applyThemeColors(int pToolbarContentColor ) {
		if ( pToolbarContentColor == -1 ) { // no suggested colour, so take it from the toolbar theme
			int swatchResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme );
			if ( swatchResourceId != 0 ) {
				accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, swatchResourceId ) );
			}
		} else {
			accentColor = pToolbarContentColor;
		}
		secondaryColor = accentColor;
		int swatchResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme );
		if ( swatchResourceId != 0 ) {
			secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, swatchResourceId ), accentColor );
		}

		ImageView imageView = (ImageView) findViewById( R.id.play );
		if ( imageView != null ) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView) findViewById( R.id.pause );
		if ( imageView != null ) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}
		TextView textView = (TextView) findViewById( R.id.track_title );
		if ( textView != null ) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById( R.id.time_current );
		if ( textView != null ) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById( R.id.prev );
		if ( imageView != null ) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView) findViewById( R.id.next );
		if ( imageView != null ) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( imageView != null ) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( imageView != null ) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		textView = (TextView) findViewById( R.id.time_total );
		if ( textView != null ) {
			textView.setTextColor(accentColor);
		}
	}
	/**
	 * Runs in the background and reconciles each track's cache entry with the files on disk and
	 * the player. It returns true when anything changed so onPostExecute redraws the list. Without
	 * a playback service only the cached-flag part runs. Activity fields are read once at the
	 * start.
	 */
	final class CacheCleanupTask extends AsyncTask< Object, String, Boolean> {

			Audio550457 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService currentCacheService = activity.cacheService;
			AudioService currentAudioService = activity.audioService;
			boolean result = false;
			if ( currentPlaylist != null && currentCacheService != null ) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if ( currentAudioService != null ) {
					boolean playlistIsCurrent = currentPlaylist.isSamePlaylist( currentAudioService.getPlaylist() );
					AudioItem currentItem = playlistIsCurrent ? currentAudioService.getCurrentItem() : AudioItem.empty();
					int arrayLength = currentPlaylist.size();
					// Check whether the cache flags are still correct for each track and update them if needed
					for ( int index = 0;
						index < arrayLength && ! isCancelled();
						index ++ ) {

						AudioItem item = currentPlaylist.getItem(index);
						if ( item != null ) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if ( currentCacheService.containsItem(uri) ) {
								CacheItem cacheItem = currentCacheService.getItem(uri);
								// A flagged entry whose file is gone, or cached while caching is
								// off, loses its flag. A DOWNLOADED entry without the flag gets it
								// back if the file exists, and is otherwise reset to NONE.
								if ( cacheItem.cached ) {
									if ( ! ( cacheEnabled && activity.cachedFileExists(cacheItem.fileName) ) ) {
										currentCacheService.setItemFlag(uri, false );
										result = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( cacheEnabled && activity.cachedFileExists(cacheItem.fileName) ) {
										currentCacheService.setItemFlag(uri, true );
									} else {
										currentCacheService.setItemStatus(uri, CacheItem.CacheState.NONE );
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items download when auto-download is on. A PLAYING or
								// STREAMING mark on any track that is not the service's current
								// one becomes STOPPED.
								if ( autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED ) {
									if ( item.isDownloadable() && ! item.type.isLiveStream() ) {
										currentCacheService.downloadFile(item.uri);
									}
								} else if ( ( cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING )
										&& ( ! playlistIsCurrent || ! isCurrentTrack ) ) {
									currentCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED );
									result = true;
								}
							}
							// The current track's state is then taken from the player: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if ( playlistIsCurrent && isCurrentTrack ) {
								if ( currentAudioService.isPlaying() ) {
									if ( currentAudioService.isStreaming() ) {
										currentCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING );
									} else {
										currentCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING );
									}
									result = true;
								} else if ( currentAudioService.isPaused() ) {
									currentCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED );
									result = true;
								}
							}
						}
					}
				} else {
					int arrayLength = currentPlaylist.size();
					for ( int index = 0;
						index < arrayLength && ! isCancelled();
						index ++ ) {
						AudioItem item = currentPlaylist.getItem(index);
						if ( item != null ) {
							String uri = item.uri;
							if ( currentCacheService.containsItem(uri) ) {
								CacheItem cacheItem = currentCacheService.getItem(uri);
								if ( cacheItem.cached ) {
									if ( cacheEnabled && activity.cachedFileExists(cacheItem.fileName) ) {
										continue;
									}
									currentCacheService.setItemFlag(uri, false );
								} else {
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
										continue;
									}
									if ( cacheEnabled && activity.cachedFileExists(cacheItem.fileName) ) {
										currentCacheService.setItemFlag(uri, true );
									} else {
										currentCacheService.setItemStatus(uri, CacheItem.CacheState.NONE );
									}
								}
								result = true;
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService service = activity.cacheService;
			}
			return result;
		}

			@Override
			protected void onCancelled() {
			}

			/**
			 * Redraws only when the run finished uncancelled, changed something and the list still
			 * exists.
			 */
			@Override
			protected void onPostExecute(Boolean pResult) {
				Boolean resultObj = (Boolean) pResult;
				if ( ! isCancelled() && resultObj && activity.trackRecycler != null ) {
					RecyclerView.Adapter listAdapter = activity.trackRecycler.getAdapter();
					if ( listAdapter != null ) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}

	private CacheCleanupTask cacheCleanupTask;

	/** Starts the cache cleanup task once both the cache service and the playlist are there. */
	private void syncCache() {
		// Needs both the cache service and a playlist. It is called from each side as it becomes
		// ready, so whichever arrives second starts the check.
		if ( cacheService != null && playlist != null ) {
			// The earlier run is cancelled so only the newest task updates flags and redraws the
			// list.
			if ( cacheCleanupTask != null ) {
				cacheCleanupTask.cancel(true);
			}
			cacheCleanupTask = new CacheCleanupTask();
			cacheCleanupTask.activity = this;
			cacheCleanupTask.execute();
		}
	}

	/**
	 * Turns playback broadcasts into UI updates. Every broadcast is ignored while the service is
	 * not playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

			@Override
		public void onReceive(Context context, Intent intent ) {
			String receivedAction = intent.getAction();
			if ( ! isPlayingCurrentPlaylist() ) {
				return ;
			}
			String status = null;
			if ( "com.brirenex.lguduoanggrek.broadcast.STATE_CHANGED".equals(receivedAction)) {
				String stateText = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.STATE" );
				intent.getIntExtra("com.brirenex.lguduoanggrek.extra.PLAYER_TYPE", 0 );

				// The state text must be a PlaybackState constant name, since valueOf rejects
				// anything else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch( state ) {
					// Preparing shows the pause button and resets the time to 0:00. Stopped resets
					// the same controls and blanks the title unless it is already no_track.
					// Playing refreshes the whole UI. Paused starts the blinking time label.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true );
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if ( seekBar == null ) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false );
						stopBlinking();
						if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle( "" );
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true );
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false );
						if ( blinker != null ) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change because they show each track's play
				// state.
				RecyclerView.Adapter listAdapter = trackRecycler.getAdapter();
				if ( listAdapter != null ) {
					listAdapter.notifyDataSetChanged();
					}
				} else if ( "com.brirenex.lguduoanggrek.broadcast.POSITION_CHANGED".equals(receivedAction)) {
				if ( seekBar != null ) {
					int position = intent.getIntExtra("com.brirenex.lguduoanggrek.extra.SEEK_POSITION", 0);
					seekBar.setProgress( position );
					String timeText = TimeFormatter.format(position);
					setCurrentTime(timeText);
				}
			} else if ( "com.brirenex.lguduoanggrek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(receivedAction)) {
				status = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While stopped, a real text is blanked unless the
				// title already shows no_track.
				if ( status == null || status.length() == 0 ) {
					status = getString(R.string.no_track);
				} else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
					if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
						status = "";
					}
				}
				setTrackTitle(status);
			} else if ( "com.brirenex.lguduoanggrek.broadcast.TRACK_CHANGED".equals(receivedAction)) {
				} else if ( "com.brirenex.lguduoanggrek.broadcast.ERROR".equals(receivedAction)) {
				status = intent.getStringExtra("com.brirenex.lguduoanggrek.extra.ERROR_MESSAGE");
				if ( status != null ) {
					setTrackTitle(status);
				}
			}
		}

	}

	/**
	 * Handles the playlist manager's broadcasts. Loaded and expanded playlists replace the
	 * activity's, NOT_LOADED falls back to an expansion, and an ERROR_EXPANDING status stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

			@Override
		public void onReceive(Context context, Intent intent ) {
			String receivedAction = intent.getAction();
			if ( "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(receivedAction) ) {
				// Worked out before the playlist is replaced. A service with no playlist or the
				// old one counts as current and is given the new copy below.
				boolean playlistIsCurrent = audioService != null &&
						( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );
				// The modes are read before replacing the playlist so that the user's current
				// modes, not the file's, carry over to the loaded copy.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio550457_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist ;
					playlist.repeatMode = oldRepeatMode ;
					playlist.shuffleMode = oldShuffleMode ;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode() );
					updateRepeatIcon(getRepeatMode() );
					// A loaded playlist is saved straight back through the manager. The expanded
					// branch below does not save, because the expand request already asked the
					// manager to save afterwards.
					savePlaylist();
					if ( playlistIsCurrent ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();

					if ( audioService != null && isPlayingCurrentPlaylist() ) {
						if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
							if ( blinker != null ) {
								blinker.start();
							}
						}
					}
				}
				return;
			}
			if ( "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(receivedAction) ) {
				startPlaylistExpand();
				return;
			}
			if ( "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(receivedAction) ) {
				boolean playlistIsCurrent = audioService != null &&
						( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio550457_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist ;
					playlist.repeatMode = oldRepeatMode ;
					playlist.shuffleMode = oldShuffleMode ;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode() );
					updateRepeatIcon(getRepeatMode() );
					if ( playlistIsCurrent ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs no handling. For ERROR, only a status of ERROR_EXPANDING stops
			// the spinner.
			if ( ! "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(receivedAction)
					&& "com.brirenex.lguduoanggrek.Audio550457.PlaylistManager.broadcast.ERROR".equals(receivedAction) ) {
				String playlistStatusText = intent.getStringExtra("com.brirenex.lguduoanggrek.PlaylistManager.extra.STATUS");
				if ( playlistStatusText != null ) {
					// The status text must be a PlaylistStatus constant name, since valueOf
					// rejects anything else.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
					switch ( playlistStatus ) {
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
						default :
							break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent ) {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent ) {
			String receivedAction = intent.getAction();
			if ( ! "com.brirenex.lguduoanggrek.SetRingtoneService.RINGTONE_SET".equals(receivedAction) ) {
				"com.brirenex.lguduoanggrek.SetRingtoneService.ERROR".equals(receivedAction);
			}
		}

	}

	@Override
	public final void onItemClick(int pTrackIndex) {
		// Negative positions, such as a row that no longer has one, are ignored.
		if ( pTrackIndex < 0 ) {
			return ;
		}
		playTrack(pTrackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

		@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pTrackIndex ) {
		// Entries use the action as group id and the track index as item id, which is how
		// onContextItemSelected tells them apart. An invalid index gets no entries, and the
		// ringtone entry needs a phone.
		if ( playlist != null && playlist.isValidIndex(pTrackIndex) ) {
			AudioItem item = playlist.getItem(pTrackIndex);
			if ( item != null ) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_INFO, pTrackIndex, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title);
				}
			if ( ringtoneAllowed && hasPhoneService() ) {
				menu.add(GROUP_RINGTONE, pTrackIndex, 0, R.string.audio_context_menu_ringtone);
				}
			if ( notificationAllowed ) {
				menu.add(GROUP_NOTIFICATION, pTrackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
			if ( alarmAllowed ) {
				menu.add(GROUP_ALARM, pTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
			if ( shareAllowed ) {
				menu.add(GROUP_SHARE, pTrackIndex, 0, R.string.audio_context_menu_share);
				}
		  }
	}

		@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch ( requestCode ) {
			case REQUEST_WRITE_SETTINGS :
				// Back from the write-settings screen: if the grant is now there and a request is
				// pending, the flow continues to the storage permission. Otherwise the request is
				// dropped.
				if ( canWriteSettings() ) {
					if ( pendingPermissionType != -1 && pendingTrackIndex != -1 ) {
						setSoundWithPermission( pendingPermissionType, pendingTrackIndex );
					}
				} else {
					resetPendingTrack();
				}
				break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 map back to ringtone, notification and alarm, and the sound is set
		// only when the first grant result is granted. Other codes go to the superclass.
		switch( requestCode ) {
			case FILE_EXTERNAL_STORAGE_REQUEST :
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case FILE_EXTERNAL_STORAGE_REQUEST + 1 :
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case FILE_EXTERNAL_STORAGE_REQUEST + 2 :
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, whether granted, denied or passed to
		// the superclass.
		resetPendingTrack();
		}

		@Override
	public void onBackPressed() {
			super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout) );
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled and the service reference dropped, so late callbacks find
		// nothing to use.
		if ( trackInfoLoader != null ) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance. onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		// Supplies the layout for the superclass to set. onCreate looks up its controls by id
		// afterwards.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.check( this, "material" );
	}
}
