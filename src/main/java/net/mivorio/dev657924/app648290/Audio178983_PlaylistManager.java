/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Every status change is also written synchronously to a
 * private preferences file, so other components can poll progress through readStatus and the is…
 * helpers without binding to the service. The static currentPlaylist is shared state: a successful
 * load or expand stores its result there, and later expand and save requests read from it, so
 * expand and save depend on an earlier load or a setCurrentPlaylist call. Cancel intents are
 * handled on the main thread in onStartCommand. They set flags on the volatile fields that the
 * worker checks after loading or expanding.
 */
package net.mivorio.dev657924.app648290;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178983_PlaylistManager extends IntentService
{
	/**
	 * Each action string is this prefix plus a verb, and onHandleIntent matches the incoming
	 * action against these constants with equals.
	 */
	static private final String BASE_ACTION_NAME =
		"net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.action.";

	static private final String BASE_BROADCAST_NAME =
		"net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.broadcast.";

	static private final String PREFS_NAME =
		"net.mivorio.dev657924.app648290.Audio178983.PlaylistManager";

	static private final String PREFS_SAVED_STATUS = "STATUS";

	/**
	 * 24*60*60*1000 = 86,400,000, which fits in an int. It is the default max age when a load
	 * intent carries no max-age extra.
	 */
	static private final int MSEC_IN_DAY = 24 * 60 * 60 * 1000;

	public static final String ACTION_LOAD =
		BASE_ACTION_NAME + "LOAD";

	public static final String ACTION_EXPAND =
		BASE_ACTION_NAME + "EXPAND";

	public static final String ACTION_SAVE =
		BASE_ACTION_NAME + "SAVE";

	public static final String ACTION_CANCEL =
		BASE_ACTION_NAME + "CANCEL";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BASE_BROADCAST_NAME + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_LOADED =
		BASE_BROADCAST_NAME + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		BASE_BROADCAST_NAME + "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BASE_BROADCAST_NAME + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR =
		BASE_BROADCAST_NAME + "ERROR";

	public static final String EXTRA_FILENAME =
		"net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		"net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =
		"net.mivorio.dev657924.app648290.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS =
		"net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID =
		"net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		"net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so it outlives a single service instance: the service may be destroyed between
	 * intents, and a later expand or save still reads the playlist stored here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or change
	 * these objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand, and read by the worker before and after
	 * expanding and after loading.
	 */
	private volatile boolean cancelled;

	public Audio178983_PlaylistManager()
	{
		// The name passed to the superclass names the worker thread.
		super( "Audio178983_PlaylistManager" ); //$NON-NLS-1$
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable or cancelled. If the header
	 * read reports cancellation without throwing, the status stays as the caller set it; a
	 * reported failure gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();

		if( playlistFile != null )
		{
			try
			{
				// The time is taken before load, so the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.load( this, filename );

				if( !playlistFile.isCancelled() && !playlistFile.isFailed() )
				{
					long age = now - playlistFile.timestamp;

					// A max age of 0 or less turns the check off. Otherwise, with a max of
					// 86,400,000 and a timestamp 25 hours old, age is 90,000,000 and the playlist
					// is STALE, so none is built. A timestamp in the future gives a negative age,
					// which also counts as stale.
					if( ( maxAgeMilliseconds > 0 ) && ( ( age < 0 ) || ( age > maxAgeMilliseconds ) ) )
						setStatus( PlaylistStatus.STALE );
					else
					{
						playlist = playlistFile.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
				else if( playlistFile.isFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
			}
			catch( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Reads the same private preferences file that setStatus writes, so any context in the app can
	 * check the service's progress. It returns UNKNOWN if nothing was saved yet, and valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );

		if( prefs != null && prefs.contains( PREFS_SAVED_STATUS ) )
			status = PlaylistStatus.valueOf( prefs.getString( PREFS_SAVED_STATUS, PlaylistStatus.UNKNOWN.name() ) );

		return status;
	}

	/**
	 * The current status name goes into the broadcast so receivers can tell which failure
	 * happened. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();

		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );

		if( filename != null )
			intent.putExtra( EXTRA_FILENAME, filename );

		if( playlistId != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

		sendBroadcast( intent );
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException from save ends the same way.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if( playlist != null && filename != null && !"".equals( filename ) ) //$NON-NLS-1$
		{
			setStatus( PlaylistStatus.SAVING );
			playlistFile = new Playlist.PlaylistFile( playlist );

			if( playlistFile == null )
				return;

			try
			{
				playlistFile.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				Intent intent = new Intent();

				intent.setAction( BROADCAST_PLAYLIST_SAVED );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( EXTRA_FILENAME, filename );
				sendBroadcast( intent );
				// Returning here keeps the ERROR_SAVING status and error broadcast below from
				// following a successful save.
				return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * The field is set first so broadcastError reads the same value. commit() writes
	 * synchronously, so a later readStatus() sees the new status.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );

		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if( editor != null )
			{
				editor.putString( PREFS_SAVED_STATUS, status.name() );
				editor.commit();
			}
		}
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * File work is not cancelled while the status is SAVING, so a save in progress is left to
	 * finish. A running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if( ( status != PlaylistStatus.SAVING ) && ( playlistFile != null ) && ( playlistFile.isRunning() || playlistFile.isPending() ) )
			playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;

		if( expander != null && ( expander.isRunning() || expander.isPending() ) )
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			if( ACTION_LOAD.equals( action ) )
			{
				// LOADING is persisted before any file work so that pollers see it for the whole
				// load.
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				long max_age_msecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MSEC_IN_DAY );

				if( filename != null && !"".equals( filename ) ) //$NON-NLS-1$
				{
					Playlist playlist = loadPlaylist( filename, max_age_msecs );

					// Cancellation is checked before the result. loadPlaylist leaves the status
					// untouched when the file reader reports a cancel, and this branch turns that
					// into CANCELLED_LOADING.
					if( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( playlist != null )
					{
						if( playlist != null )
						{
							Intent updatedIntent = new Intent();
							updatedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							updatedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The playlist is stored before the broadcast goes out, so a receiver
							// that calls getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							updatedIntent.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( updatedIntent );
						}
					}
					else
					{
						// The broadcast carries the status loadPlaylist set, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						Intent updatedIntent = new Intent();
						updatedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						updatedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						updatedIntent.putExtra( EXTRA_STATUS, status.name() );
						updatedIntent.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( updatedIntent );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				// Expanding works from the playlist left by an earlier load or expand. Without
				// one, the else branch reports ERROR_EXPANDING with no id.
				Playlist partialPlaylist = currentPlaylist;

				if( partialPlaylist != null )
				{
					String playlistId = partialPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// needs a real array resource, so callers must supply all four ids.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// An empty filename turns saving off. A null filename passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ); //$NON-NLS-1$
					Playlist playlist = null;

					// Checking the flag before expanding avoids reading the four resource arrays
					// for a request that was already cancelled.
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, partialPlaylist.id );
						return;
					}
					else
					{
						if( partialPlaylist != null )
						{
							Resources rsrc = getResources();

							if( rsrc != null )
							{
								expander = new Playlist.PlaylistExpander( partialPlaylist.id, partialPlaylist.name );

								if( expander != null )
								{
									String[] files = rsrc.getStringArray( filesResId );
									String[] titles = rsrc.getStringArray( titlesResId );
									String[] descriptions = rsrc.getStringArray( descriptionsResId );
									String[] trackTypes = rsrc.getStringArray( trackTypesResId );
									// The expander copies the partial playlist's policy, modes and
									// owner so the expanded playlist keeps them.
									expander.expandPolicy = partialPlaylist.expandPolicy;
									expander.shuffleMode = partialPlaylist.shuffleMode;
									expander.repeatMode = partialPlaylist.repeatMode;
									expander.ownerClassName = partialPlaylist.ownerClassName;
									// The four arrays are passed to expand together, and build
									// yields the finished playlist, or null.
									playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
								}
							}
						}
					}

					// A cancel that arrives while expand is running wins even if a playlist was
					// built, so that result is dropped.
					if( cancelled || ( ( expander != null ) && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );

						if( playlist != null )
						{
							Intent updatedIntent = new Intent();
							updatedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							updatedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The expanded playlist replaces the partial one before the broadcast,
							// so receivers and any later save see the expanded version.
							currentPlaylist = playlist;
							updatedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							sendBroadcast( updatedIntent );
						}

						// Saving runs after the EXPANDED broadcast, so receivers get that
						// broadcast before the SAVED or error broadcast.
						if( saveAfterExpanding )
							savePlaylist( playlist, filename );

					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				// If no playlist has been loaded or expanded yet, savePlaylist receives null and
				// reports ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// cancelling is done in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread for every start request before it is queued, so a cancel
	 * reaches work the worker is busy with. The cancel intent still passes to onHandleIntent
	 * afterward, where it does nothing.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;

			if( playlistFile != null )
				playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;

			if( expander != null )
				expander.cancel();

			// Stopping the service leads to onDestroy, which checks the file and expander again.
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	}
}
