/*
 * Runs an audio playlist screen: it builds or loads a playlist of tracks, lists it in a
 * RecyclerView, and drives playback by sending intents to a bound AudioService, while
 * BroadcastReceivers feed state, position and title changes back into the controls. Playlists
 * described by resource arrays either come straight from those arrays or go through
 * Audio178982_PlaylistManager, which loads, expands and saves a JSON file and answers by
 * broadcast. Finished playlists pass between the two through that manager's static current
 * playlist. When an AudioCacheService is connected, CacheSyncTask reconciles its entries with
 * files on disk and with playback state. Per-row menus set a track as ringtone, notification or
 * alarm sound once permissions allow, share it, or fetch its metadata into a dialog through
 * background tasks. Shuffle and repeat modes live in shared preferences and are pushed to both
 * playlists; the service binding and receivers are set up in onStart and released in onStop.
 */
package net.mivorio.dev657924.app648290;

import android.Manifest;
import android.app.Dialog;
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
 * The activity is the click listener for every control button and the adapter's row-click and
 * row-menu listener. Its fields are shared state read and written by the service connections, the
 * receivers, the dialogs and the background tasks, all of which touch the UI and so are expected
 * to run on the main thread.
 */
public class Audio178982 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

	/**
	 * Reconciles cache entries with the disk and with the service's playback state off the main
	 * thread. doInBackground returns whether any entry was written, and onPostExecute refreshes
	 * the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		/**
		 * Owning activity whose playlist, services and list view the task reads. It must be set
		 * before execute, because doInBackground dereferences it without a null check.
		 */
		Audio178982 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			// Set to true whenever a cache flag or status is written, even if the new value equals
			// the old one; this is what triggers the adapter refresh after the pass.
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once before the loop, so every item in one pass is judged
				// by the same values.
				boolean autoDeleteEnabled = AudioPrefs.isCacheEnabled();
				boolean autoDownloadingEnabled = AudioPrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// We have an audioService, so our state is derived from it.

					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing some other playlist, an empty item is compared
					// instead, so isSameTrack matches no row and no row is treated as playing.
					AudioItem serviceItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int iTrackCount = activity.playlist.size();

					// The loop checks for cancellation on every row, so cancel(true) from onStop
					// ends the pass early with whatever changes were already made.
					for (int i = 0; i < iTrackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriStr = item.uri;

							boolean itemIsPlaying = item.isSameTrack(serviceItem);
							if (activity.audioCacheService.contains(uriStr)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uriStr);
								// A saved entry is marked as not cached unless its file is found.
								// The file is only looked for when the cache setting is on; with
								// it off, fileExists stays false and every saved entry is cleared.
								// Example: saved=true and the setting off gives setCached(uri,
								// false) and changed=true.
								if (cacheItem.saved) {
									boolean fileExists = false;
									if (autoDeleteEnabled && activity.audioCacheService != null && uriStr != null && uriStr.length() > 0) {
										File localFile = new File(activity.audioCacheService.getFilePath(uriStr));
										if (localFile.exists()) {
											fileExists = true;
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setCached(uriStr, false);
										changed = true;
									}
								}
								CacheItem.ItemStatus itemStatus = cacheItem.status;
								// Queued entries start downloading only when auto download is on,
								// and only for downloadable, non-live items; the arguments match
								// the plain download menu action, which does not autoplay.
								if (autoDownloadingEnabled && itemStatus == CacheItem.ItemStatus.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if (itemStatus == CacheItem.ItemStatus.PLAYING || itemStatus == CacheItem.ItemStatus.STREAMING) {
									// A row still marked as playing or streaming is reset to
									// STOPPED when the service is on another playlist or on
									// another track, so stale markers from an earlier session
									// disappear.
									if (!playingThis || !itemIsPlaying) {
										activity.audioCacheService.setStatus(uriStr, CacheItem.ItemStatus.STOPPED);
										changed = true;
									}
								}
							}

							// For the service's current track the status is then overwritten from
							// the live player: STREAMING or PLAYING while playing, PAUSED while
							// paused. A stopped current track keeps whatever status the steps
							// above left.
							if (playingThis && itemIsPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uriStr, CacheItem.ItemStatus.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setStatus(uriStr, CacheItem.ItemStatus.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uriStr, CacheItem.ItemStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// No audioService, so our state is derived only from the cache service.

					int iTrackCount = activity.playlist.size();
					// Without a playback service no status can be derived, so only the
					// missing-file check from the first branch is repeated here.
					for (int i = 0; i < iTrackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriStr = item.uri;
							if (activity.audioCacheService.contains(uriStr)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uriStr);
								if (cacheItem.saved) {
									boolean fileExists = false;
									if (autoDeleteEnabled && activity.audioCacheService != null && uriStr != null && uriStr.length() > 0) {
										File localFile = new File(activity.audioCacheService.getFilePath(uriStr));
										if (localFile.exists()) {
											fileExists = true;
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setCached(uriStr, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task skips the refresh; otherwise the whole adapter is notified because
			// the task does not track which rows changed.
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// Context menu groups.
	private static final int SetRingtoneMenuId = 1;
	/**
	 * These values are menu group ids. onCreateItemMenu adds groups 1 to 4 and 6 with the row
	 * position as item id; onContextItemSelected also handles groups 11 to 19.
	 */
	private static final int SetNotificationMenuId = 2;
	private static final int SetAlarmMenuId = 3;
	private static final int ShareItemMenuId = 4;
	private static final int TrackInfoMenuId = 6;
	private static final int DownloadAndPlayContextId = 11;
	private static final int DownloadContextId = 12;
	private static final int CancelDownloadContextId = 13;
	private static final int PlayContextId = 14;
	private static final int ResumeContextId = 15;
	private static final int PauseContextId = 16;
	private static final int StopContextId = 17;
	private static final int ResetProgressContextId = 18;
	private static final int DeleteContextId = 19;

	// Dialog ids.
	private static final int TRACK_DETAILS_DIALOG_ID = 2;
	/**
	 * Ids for the managed dialogs. Showing GETTING_TRACK_INFO_DIALOG_ID starts the metadata fetch
	 * from onPrepareDialog, and the fetch ends by showing TRACK_DETAILS_DIALOG_ID.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	// Permission request codes.
	private static final int SET_RINGTONE = 1;
	/**
	 * The first three codes are both permission request codes and the values kept in
	 * pendingRequestCode; REQUEST_WRITE_SETTINGS is the activity result code for the system
	 * write-settings screen.
	 */
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean startupFlag = true;

	/**
	 * Static, so one helper serves every instance of this activity; it answers isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means the label resource has not been resolved yet; onCreate resolves it once and share
	 * actions use it as a fallback text.
	 */
	int appLabelResId = -1;

	private int toolbarColor;

	/**
	 * Which ringtone action and which row are waiting for a permission result. -1 means nothing is
	 * pending; every outcome path resets both to -1 so a later grant cannot act on an old row.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Refreshed from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the visible one instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Placeholder tints until applyThemeColors runs: accentColor marks active controls and modes,
	 * dimColor marks inactive shuffle and repeat indicators.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;

	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so onStart does not bind a second time while the first
	 * connection is still pending; onStop uses it to unbind even before the connection arrives.
	 */
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkOn = false;
	/**
	 * Whether the track resources need the playlist manager to load or expand them; restored from
	 * saved state and consulted again on restart and stop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, whichever of updateAdapter or onServiceConnected first sees both a playlist and a
	 * service starts track 0 and clears it.
	 */
	private boolean refreshOnRestart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private AudioCacheStore cacheStore;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;

	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh item in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * The trackInfo fields are filled by applyTrackInfo, read by onPrepareDialog and saved in
	 * instance state so the details dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose metadata the progress dialog is fetching; non-null while a fetch is pending,
	 * and saved so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so cancelling the progress dialog or destroying the activity
	 * can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose lookup returned the empty result; onPrepareDialog skips
	 * the network for that URI and shows empty info straight away.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	private CacheSyncTask cacheSyncTask;
	private String statusText;
	/**
	 * Created with the activity on the main thread, so runnables posted to it do their dialog work
	 * on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * On connect, takes the AudioService from the binder, refreshes the controls and reconciles
	 * the service's playlist with the activity's.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateControls();

			// If the service is already paused when binding completes, the time label starts
			// blinking as it would after a Paused broadcast.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Sync service playlist with activity playlist
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// A service with no tracks adopts the activity's playlist from position 0 with
					// auto advance off.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoAdvance(false);
				}
				else {
					// For the same playlist the activity switches to the service's instance, so
					// both share one current index and player state, and the adapter is pointed at
					// it too.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoAdvance(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A pending refresh starts the first track once, then the flag is cleared so
				// reconnecting does not restart playback.
				if (refreshOnRestart) {
					playTrackAt(0);
					refreshOnRestart = false;
				}
			}

			// Indicators are taken from the stored preferences, which hold the user's last choice
			// regardless of the service's own modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; each connect reloads the cache from the same fixed file
	 * name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.loadCache("Audio178982_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cacheStore is dropped together with the connection.
			cacheStore = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each run flips the current-time label between visible and invisible, so successive timer
		// ticks make it blink; blinkOn holds the state for the next tick.
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second while playback lasts; updateControls posts the
	 * first run.
	 */
	private Runnable progressUpdater = new Runnable() {

		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// -1 means the service has no position, and the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}

					// Reschedules itself only while the service reports playing, so the loop stops
					// by itself after a pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * Builds the share text for one track. Example: title "Song", artist "Band", no album and year
	 * "1999" gives "Song (Band, 1999)"; with isRemote() the URI follows after a space. With
	 * no title, the URI alone is used, or an empty string. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildListeningToText(AudioItem item) {
		String trackTitle = "";

		if (item != null) {
			trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Another trace: title "Song", album "LP", no artist, year "2001" goes through the
				// haveAlbum branch and gives "Song (LP, 2001)".
				if (haveArtist || haveAlbum || haveYear) {
					trackTitle = trackTitle + " (";

					if (haveArtist) {
						trackTitle = trackTitle + artist;
						if (haveAlbum) {
							trackTitle = trackTitle + ", " + album;
							if (haveYear) {
								trackTitle = trackTitle + ", " + year;
							}
						}
						else if (haveYear) {
							trackTitle = trackTitle + ", " + year;
						}
					}
					else if (haveAlbum) {
						trackTitle = trackTitle + album;
						if (haveYear) {
							trackTitle = trackTitle + ", " + year;
						}
					}
					else if (haveYear) {
						trackTitle = trackTitle + year;
					}

					trackTitle = trackTitle + ")";
				}

				// In this branch the title is never empty, so the URI always follows a space.
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + item.uri;
				}

			}
			else {
				// Without a title nothing else of the item is used; the URI is shared as it is.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackTitle = item.uri;
				}
				else {
					trackTitle = "";
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Stores the action and row first, so the rationale dialog and onRequestPermissionsResult can
	 * find them later. When storage permission is already granted it acts at once and clears the
	 * pending values; a requestCode other than the three sound codes does nothing beyond that.
	 */
	private void requestRingtonePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation should be shown, the request goes out only after
			// the user confirms; any other button or cancelling clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio178982.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			}
			else {
				// The answer arrives in onRequestPermissionsResult, which uses pendingItemIndex
				// rather than this parameter.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Already have the permission, so set the ring or sound now.
			switch (requestCode) {
				case SET_RINGTONE:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_SOUND:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_SOUND:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear pending actions since we are handling this one.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; the reply is a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. onCreate passes 0 while
	 * track info is being restored and one day otherwise; onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent serviceIntent = new Intent("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.action.LOAD",
			null,
			this,
			Audio178982_PlaylistManager.class);
		serviceIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178982_playlist.json");

		// Maximum age of a saved playlist that may be used as is.
		serviceIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(serviceIntent);
	}

	/**
	 * Both buttons share okListener, so a negative press reaches that listener's default branch;
	 * dismissing with back or outside the dialog reaches cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/**
	 * The empty result is recognised by identity, so only the instance from
	 * TrackInfo.empty() counts as no data. A file's tags fill artist, album and year. For any other
	 * result of a live stream, the stream title goes under the item title after two line
	 * separators, and a server summary is built.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo result) {
		// Missing fields become empty strings, so onPrepareDialog hides those sections rather than
		// showing null.
		trackInfoArtist = result != null && result.artist != null ? result.artist : "";
		trackInfoAlbum = result != null && result.album != null ? result.album : "";
		trackInfoYear = result != null && result.year != null ? result.year : "";
		trackInfoDescription = "";

		if (result != null && result != TrackInfo.empty() && item.trackType.isLiveStream()) {
			String newLine = System.getProperty("line.separator");
			// An empty stream title leaves the item title bare; otherwise the title is followed by
			// two line separators and the stream title.
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Build listeners summary.
			StringBuilder stringBuilder = new StringBuilder();

			// The summary has five lines in this order: status (online when serverStatus is
			// nonzero), current and unique listeners, peak, maximum and bitrate, with no separator
			// after the last.
			stringBuilder.append(result.serverStatus != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(newLine);

			stringBuilder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newLine);
			stringBuilder.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newLine);
			stringBuilder.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newLine);
			stringBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));
			trackInfoShoutcast = stringBuilder.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// The description always comes from the item itself, whatever the lookup returned.
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item right away, then posts the UI work to the handler so it
	 * runs on the main thread whichever thread calls the listener. The posted work removes the
	 * progress dialog, fills the fields, resets the scroll to the top and shows the details
	 * dialog.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					applyTrackInfo(item, result);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_DETAILS_DIALOG_ID);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only applies the accent tint; every other mode resets
	 * the drawable and dims it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Turning shuffle on reshuffles the activity playlist, but the service playlist is reshuffled
	 * only when it does not match, so a playing sequence is not disturbed. The mode is then stored
	 * under PLAYLIST_MODE, the key getShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If the service is playing this playlist, we should
				// preserve its current sequence. Otherwise, randomize.
				if (playlist == null || !servicePlaylist.matches(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		updateShuffleIndicator(mode);

		// commit writes synchronously, so a getShuffleMode call straight afterwards, for instance
		// from onPrepareOptionsMenu, sees the new mode.
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain icon dimmed, ONE_TRACK the single-track icon in the accent, ALL_TRACKS
	 * the plain icon in the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity playlist, updates the indicator and stores
	 * it under REPEAT_MODE, which getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the service reports playing and is
	 * playing this playlist. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean audioServicePlaying) {
		boolean playing = audioServicePlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when uri is non-null and is not the last failed URI; a null uri gives false, and with
	 * no recorded failure any non-null uri gives true.
	 */
	private boolean differsFromLastBad(String uri) {
		if (uri != null && !uri.equals(lastBadHtml)) {
			return true;
		}

		return false;
	}

	/**
	 * Stores the pending action, then on confirmation opens the system screen for this package's
	 * write-settings permission. The result arrives in onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which retries the ringtone flow.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:net.mivorio.dev657924.app648290"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	/**
	 * Null or empty messages are ignored; otherwise the single Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void syncServicePlaylist(Playlist newPlaylistFromFile) {
		// Syncs the activity and service playlists. Prefer the playlist loaded
		// from disk, but use the service's current position in the playlist if
		// possible.

		if (audioService != null && newPlaylistFromFile != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service list matches the activity's list, no repositioning is done and
				// only the player state is copied below.
				if (!servicePlaylist.matches(playlist)) {
					// A service busy with another playlist is left entirely alone, including its
					// playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylistFromFile)) {
						return;
					}
					// The service's index is kept only when it still points at the track the
					// service is playing; otherwise the playing track is searched in the new list
					// by item, then by URI. Example: the service plays a track at index 3 of the
					// old order, the file list has it at 5, indexOf returns 5 and the new list is
					// positioned there.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Look the service's current track up in the new playlist.
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylistFromFile.indexOf(serviceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylistFromFile.indexOfUri(serviceItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// If the track was not found (-1), the new list keeps its own current index.
					if (newPlaylistFromFile.isValidIndex(trackIndex)) {
						newPlaylistFromFile.setCurrentIndex(trackIndex);
					}
				}
				newPlaylistFromFile.playerState = audioService.getState();
			}

			// Also reached when the service has no playlist at all, which hands it the file
			// playlist from position 0.
			audioService.setPlaylist(newPlaylistFromFile);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A color of -1 takes the accent from the toolbar theme's text color; any other value is the
	 * accent itself. The dim tint is derived from the accent through the theme and equals the
	 * accent when no toolbar theme resolves. Shuffle and repeat indicators get the dim tint here;
	 * updateShuffleIndicator and updateRepeatIndicator apply the accent for active modes.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			accentColor = color;
		}

		dimColor = accentColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * cellular for ringtones. On success it starts SetRingtoneService with the item, folder and
	 * type and returns without a message; every failure toasts a long message. Callers here pass
	 * only the three RingtoneManager types that typeName accepts.
	 */
	private void setRingtoneOrSound(int itemIndex, int type) {
		String msg = "";
		int duration = Toast.LENGTH_LONG;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {

				final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					// Live streams are refused for every sound type; the ringtone type is also
					// refused when hasCellular reports no phone.
					if (item.trackType.isLiveStream()) {
						msg = getString(R.string.unable_to_set_live_stream, typeName(type));
					} else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
						msg = getString(R.string.unable_to_set_ringtone_on_wifi);
					} else {
						// Create the intent for setting the tone to be run by a background service.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						return;
					}
				} else {
					msg = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				msg = getString(R.string.error_no_playlist);
			}
		} else {
			msg = getString(R.string.unable_to_set_no_external_storage, typeName(type));
		}

		// Toast the error message.
		Toast.makeText(this, msg, duration).show();
	}

	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Moves the activity playlist to the row, then takes the item from the adapter; without an
	 * item or a service nothing is sent. trackTitleView is cleared so the next updateControls
	 * fetches the now-playing text again. When not yet bound it binds with the same intent, and
	 * the connection callback refreshes the controls.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoAdvance(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null,
						Audio178982.this,
						audioService.getClass());
				serviceIntent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				trackTitleView = null;

				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}
			}
		}
	}

	private void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeName(int type) {
		String name;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * The intent carries only resource ids and the file name, so the playlist description is
	 * handed over through the manager's static current playlist before the service starts. The
	 * reply is PLAYLIST_EXPANDED or ERROR, and the spinner stays until one of them arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio178982_PlaylistManager.class);

		// Describe the playlist to expand.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id is used when onCreate builds the playlist directly from resources.
		expander.id = "Audio178982/playlist_648290_657924_178982";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio178982_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178982_track_files);
		intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178982_track_titles);
		intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178982_track_descriptions);
		intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178982_track_types);
		intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178982_playlist.json");
		intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showProgressAction();
	}

	/**
	 * statusText is kept even when the view is absent, so it can be saved in instance state and
	 * compared by the receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The first call creates the adapter with this activity as its three listeners; later calls
	 * only swap in the current playlist.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio178982));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls back to the first fully visible row stored by savePreferences, defaulting to
			// the top.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending refresh starts track 0 only when the service is stopped, or paused on
			// another playlist; either way the flag is cleared.
			if (refreshOnRestart && playlist != null && audioService != null) {
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
					playTrackAt(0);
				}
				refreshOnRestart = false;
			}
		}
	}

	/**
	 * The stored name wins, with OFF when nothing is stored. valueOf never returns null and throws
	 * on an unknown name, so the playlist and service fallbacks run only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Uses the activity's own preferences, separate from the shared file that holds the modes.
	 * Only runs once the layout manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION, for example with an empty or not yet laid out list, is stored as row 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False while no service is connected or when the playlists differ by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it is treated as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * A missing TelephonyManager counts as cellular; a device reporting PHONE_TYPE_NONE does not,
	 * and so gets no ringtone menu entry.
	 */
	private boolean hasCellular() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ||
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * shows the spinner later.
	 */
	private void showProgressAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideProgressAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on every call and is enabled only while the service plays
	 * this playlist. It sets the range to the duration, fills the title only when the title view
	 * is not cached, shows position and total time (0:00 for -1) and starts the one-second
	 * progress loop when playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					int position;

					seekBar.setMax(duration);

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					// Duration is read again for the label after the position.
					duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormat.format(duration));
					}
					else {
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. User drags seek the service only while
				// it plays this playlist; otherwise only the time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot, then asks for a save to
	 * the fixed JSON file; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.action.SAVE",
				null,
				this,
				Audio178982_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178982_playlist.json");
		Audio178982_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	/**
	 * The row position is stored as the menu item id and the action as the group id, which is how
	 * onContextItemSelected recovers both. The ringtone entry also requires hasCellular().
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {
		// Create a menu to show context menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			// A row without an item still gets the sound and share entries under a generic header,
			// but no track info entry.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TrackInfoMenuId, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellular()) {
				menu.add(SetRingtoneMenuId, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SetNotificationMenuId, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(SetAlarmMenuId, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled) {
				menu.add(ShareItemMenuId, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * After returning from the system settings screen, the pending action is retried only if
	 * writing is now allowed; requestRingtonePermission stores the same pending values again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					// Now we try again.
					requestRingtonePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				// Settings still can't be written, so don't proceed any further.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// Plays from the activity playlist's current index, or 0 without a playlist, with
				// player type 0.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						Intent intent = new Intent(audioService.getPlayAction(),
								null,
								Audio178982.this,
								audioService.getClass());
						intent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
						startService(intent);
					}

					// Update the view when the service sends us STATE_CHANGE broadcasts.
					break;

				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(),
								null,
								Audio178982.this,
								audioService.getClass());
						startService(intent);
					}

					// Update the view when the service sends us STATE_CHANGE broadcasts.
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
								null,
								Audio178982.this,
								audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					// While the service plays this playlist it is told to step back; otherwise
					// only the activity playlist's index moves and the rows are redrawn, with no
					// playback started.
					if (isPlayingThisPlaylist()) {
		 				Intent intent = new Intent(audioService.getPreviousAction(),
								null,
								Audio178982.this,
								audioService.getClass());
		 				startService(intent);
		 			}
					else {
			 			if (playlist != null) {
			 				playlist.previous();
			 				RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
			 			}
						else {
			 				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
			 		}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(),
								null,
								Audio178982.this,
								audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Toggles between the two shuffle modes and shows the matching message.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message for each
				// step.
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * The item id carries the row index and the group id the action, as set in onCreateItemMenu.
	 * Items with id -1 or an unknown group are passed on to super.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;

		// Rows are not range-checked here; playlist.getItem is relied on for out-of-range values.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Only stores the track and shows the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case TrackInfoMenuId:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null) {
							playlistItem.trackType.isLiveStream();
							pendingTrackItem = playlistItem;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					handled = true;
					break;

				// The sound actions first need permission to write system settings, then storage
				// permission; each path records the action and row as pending.
				case SetRingtoneMenuId:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(SET_RINGTONE, trackIndex);
						}
						else {
							requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
						}
					}
					handled = true;
					break;

				case SetNotificationMenuId:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(SET_NOTIFICATION_SOUND, trackIndex);
						}
						else {
							requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, trackIndex);
						}
					}
					handled = true;
					break;

				case SetAlarmMenuId:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(SET_ALARM_SOUND, trackIndex);
						}
						else {
							requestWriteSettingsPermission(SET_ALARM_SOUND, trackIndex);
						}
					}
					handled = true;
					break;

				// Shares plain text through ACTION_SEND, using the app label when the built text
				// is empty.
				case ShareItemMenuId:
					if (shareItemEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								String listeningTo = buildListeningToText(selectedItem);
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;

				// Live streams and non-downloadable items are skipped. With a connected cache
				// service the download is started directly with autoplay; otherwise the cache
				// service is started by intent with AUTOPLAY true.
				case DownloadAndPlayContextId:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isDownloadable()) {
							if (!selectedItem.trackType.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, true);
								}
								else {
									Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", true);
									startService(intent);

								}
							}
						}
					}
					handled = true;
					break;

				case DownloadContextId:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isDownloadable()) {
							if (!selectedItem.trackType.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, false);
								}
								else {
									Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					handled = true;
					break;


				// Cancelling needs a connected cache service; there is no intent fallback.
				case CancelDownloadContextId:
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					handled = true;
					break;

				// Deletes through the connected cache service, or by a DELETE intent when none is
				// connected.
				case DeleteContextId:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.uri);
							}
							else {
								Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				// Play and resume both restart through playTrackAt; the stored position is left to
				// the service.
				case PlayContextId:
					playTrackAt(trackIndex);
					handled = true;
					break;

				case ResumeContextId:
					playTrackAt(trackIndex);
					handled = true;
					break;

				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current one; any other row does nothing.
				case PauseContextId:
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean match = false;
						if (playingThis) {
							match = playlist.isCurrentIndex(trackIndex) ? true : false;
						}
						if (match) {
							audioService.startPosition = 0;
							audioService.setAutoAdvance(false);

							Intent intent = new Intent(audioService.getPauseAction(),
									null,
									Audio178982.this,
									audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				case StopContextId:
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean match = false;
						if (playingThis) {
							match = playlist.isCurrentIndex(trackIndex) ? true : false;
						}
						if (match) {
							audioService.startPosition = 0;
							audioService.setAutoAdvance(false);

							Intent intent = new Intent(audioService.getStopAction(),
									null,
									Audio178982.this,
									audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				// For the playing row the service seeks to 0 and the cached position is cleared;
				// for other rows only the cached position is cleared, and only with a connected
				// cache service. Rows are redrawn when either happened.
				case ResetProgressContextId:
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean match = false;
						if (playingThis) {
							match = playlist.isCurrentIndex(trackIndex) ? true : false;
						}
						boolean changed;
						if (playingThis && match) {
							audioService.startPosition = 0;
							audioService.setAutoAdvance(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
							changed = true;
						}
						else {
							changed = false;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
			}
		}
		// Falls back to super for anything not handled above.
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls and list, restores track-info state, then picks the playlist source.
	 * When the manager is idle, an expandable playlist is loaded through it and a plain one is
	 * built synchronously from the resource arrays. When the manager is busy, the activity waits
	 * for its broadcast and shows the spinner only for an expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio178982_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own layout file.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelResId == -1) {
			appLabelResId = AppLabel.getLabelResId(this);
		}

		// oldState is true when a metadata fetch was pending or the details dialog was open before
		// recreation.
		boolean oldState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			oldState = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshOnRestart = false;
		// Skipping this while the manager is loading or expanding avoids starting a second
		// request; the reply broadcast delivers the playlist.
		if (!Audio178982_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio178982_track_types,
				R.array.Audio178982_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Reuse a saved playlist unless track info is being restored.
				long maxAgeMillisecs = showingTrackInfo || oldState
						? 0
						: DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillisecs);
			}
			else {
				// Build the playlist from the track resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio178982/playlist_648290_657924_178982";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this,
						R.array.Audio178982_track_files,
						R.array.Audio178982_track_titles,
						R.array.Audio178982_track_descriptions,
						R.array.Audio178982_track_types);
				trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				updateAdapter();
			}
		}
		else {
			// On recreation the restored playlistExpandable and needRefreshAction are kept; a
			// fresh start computes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio178982_track_types,
						R.array.Audio178982_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio178982_PlaylistManager.isExpanding(this)) {
				showProgressAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// Theme colors apply until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * The details dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill, and
	 * OK or cancel clears showingTrackInfo so it is not restored. The progress dialog's cancel
	 * stops the running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case TRACK_DETAILS_DIALOG_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				// removeDialog discards the managed dialog so it is not restored later; without a
				// running task the cancel does nothing extra.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							// Dismiss the dialog.
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is pinned to the action bar when enabled. Refresh stays only for expandable playlists,
	 * and a spinner requested earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Keeps a reference to the refresh item so showProgressAction and hideProgressAction can
		// swap its action view.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgressAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Unbinding and receivers are handled in onStop; here the metadata task is cancelled and the
	 * service reference dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Refresh saves the scroll position before expanding so updateAdapter can restore it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				handled = true;
				break;

			// Prefers the service's now-playing text, skipping the no_track text, and appends the
			// URI of a remote track; without a service track it falls back to the activity's
			// current item.
			case R.id.share:
				{
					String listeningTo = "";
					if (audioService != null && audioService.hasTrack()) {
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
							listeningTo = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null && serviceItem.isRemote()) {
							if (listeningTo.length() > 0) {
								listeningTo += " ";
							}
							listeningTo += serviceItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						listeningTo = buildListeningToText(playlist.getCurrentItem());
					}

					if (listeningTo.length() == 0) {
						listeningTo = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
					}

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
					startActivity(intent);
					handled = true;
				}
				break;

			// The shuffle items leave handled false, so the selection is also passed to super.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Always answers that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							Audio178982.this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position, player state and current track each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();

		retainingInstance = false;
	}

	/**
	 * For the details dialog each optional section (artist, album, year, server summary,
	 * description) shows its heading, rule and text only when the text is non-empty, and hides all
	 * three otherwise. For the progress dialog it starts the metadata task that fits the pending
	 * track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_DETAILS_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackTitle != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitle.setText(trackInfoTitle);
					}
					else {
						trackTitle.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);

				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, server and description blocks repeat the same show or
				// hide pattern for their own views.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);

				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);

				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);

				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Delay the scrolling till we've done updating the layout.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			// A local copy is captured for the listeners, because pendingTrackItem is cleared when
			// a fetch ends.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.trackType.isLiveStream()) {
					// For a stream, query the server unless this URL already failed.
					if (differsFromLastBad(trackItem.uri)) {
						pendingTrackItem = trackItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public final void onTrackInfo(TrackInfo result) {
								trackInfoTask = null;
								// The empty result is compared by identity; recording the URI
								// makes the next request for it skip the network, and any other
								// result clears the record.
								if (result == TrackInfo.empty()) {
									lastBadHtml = trackItem.uri;
								}
								else {
									lastBadHtml = null;
								}
								showTrackInfoDialog(trackItem, result);
							}

							public final void onTrackInfoCancelled(String track) {
								// Cancelled.
								trackInfoTask = null;
								lastBadHtml = null;
								pendingTrackItem = null;

								// Dismiss the dialog.
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						};

						MetadataLoader task = new MetadataLoader(listener);
						trackInfoTask = task;
						task.execute(new String[] { trackItem.uri });
					}
					else {
						// A stream that failed last time gets the empty result without a new
						// lookup.
						showTrackInfoDialog(trackItem, TrackInfo.empty());
					}
				}
				else {
					pendingTrackItem = trackItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						public final void onTrackInfo(TrackInfo result) {
							// Dismiss the dialog.
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

							trackInfoTask = null;
							lastBadHtml = null;
							pendingTrackItem = null;
							showTrackInfoDialog(trackItem, result);
						}

						public final void onTrackInfoCancelled(String track) {
							trackInfoTask = null;
							lastBadHtml = null;
							pendingTrackItem = null;

							// Dismiss the dialog.
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					};

					// Assets are read through a file descriptor; remote URIs go to
					// RemoteMetadataTask.
					if (trackItem.isAsset()) {
						String trackName = trackItem.uri;

						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String trackPath = trackName;

							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								trackPath = folder + "/" + trackName;
							}

							AssetFileDescriptor assetFile = getAssets().openFd(trackPath);
							task.execute(new AssetFileDescriptor[] { assetFile });
						} catch (IOException e) {
							// When the asset cannot be opened, the empty result is shown through
							// the handler, as after a failed lookup.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										showTrackInfoDialog(trackItem, TrackInfo.empty());
									}
								});
							}
						}
					}
					else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
			}
			else {
				// With no pending track, for example after recreation without one, the progress
				// dialog is removed through a post rather than during the prepare call.
				if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu item matching each stored mode, so the menu reflects the preferences
	 * rather than the playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int id = R.id.repeat_mode_off;

				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem modeItem = repeatMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The three sound codes act only on a grant, using pendingItemIndex; a denial does nothing
	 * further. Other codes go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE:
			case SET_ALARM_SOUND:
			case SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					switch (requestCode) {
						case SET_RINGTONE:
							setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						case SET_NOTIFICATION_SOUND:
							setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case SET_ALARM_SOUND:
							setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
							break;
						default:
							break;
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared for every code, whatever the result.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For an expandable playlist the manager's saved status decides: EXPANDED re-expands, SAVED
	 * reloads with a one-day age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Refresh an expandable playlist according to the playlist manager's status.
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio178982_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that this instance is being carried over a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the details dialog is showing; the other track
		// info fields are saved in every case.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with a START action unless a bind is already bound or pending,
	 * registers the three receivers once each and refreshes the controls. onStop reverses each
	 * step, which is why the receivers are tested against null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stays true until onStop, so returning from the background binds
		// exactly once.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("net.mivorio.dev657924.app648290.audio.action.START",
					null,
					Audio178982.this,
					AudioService.class);
			startIntent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for state changes.
		if (audioServiceReceiver == null) {
			// The service receiver listens for state, now-playing text, position, track change and
			// error broadcasts.
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register for broadcasts from SetRingtoneService.
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev657924.app648290.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register for playlist state changes
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters the receivers and clears cached views so the next
	 * updateControls looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy keeps this save from overlapping its own
		// write of the same file.
		if (playlistExpandable && !Audio178982_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while only requested also cancels a bind that has not connected yet; both
		// flags reset so onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes the next updateControls and setTrackTitle look them up and
		// refetch the title.
		trackTitleView = null;
		seekBar = null;

		hideProgressAction();
	}

	/**
	 * A swatchColor of -1 means no swatch. The background is then left as is, but colors are
	 * still reapplied with titleTextColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service is not playing this playlist, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get action
			String action = intent.getAction();

			// Only react when the service plays this playlist.
			if (isPlayingThisPlaylist()) {
				// After any state change the rows are redrawn so row markers follow the player.
				if ("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED".equals(action)) {
					String state =
							intent.getStringExtra("net.mivorio.dev657924.app648290.extra.STATE");
					intent.getIntExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);

					// valueOf throws on a null or unknown state name.
					switch (AudioService.PlayerState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;

						case Playing:
							updateControls();
							updatePlayPauseButtons(true);

							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);

							if (blinker != null) {
								blinker.start();
							}
							break;

						// On stop the bar and time reset, blinking ends and the title is cleared
						// unless it already shows the no_track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							updatePlayPauseButtons(false);

							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"net.mivorio.dev657924.app648290.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormat.format(seekPosition));
					}
				}
				else if ("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track text. While stopped, a real title is
					// blanked unless no_track is already shown; example: statusText "Song" and a
					// stopped service turn the incoming text into "".
					String trackTitle = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.NOW_PLAYING_TEXT");
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
					setTrackTitle(trackTitle);
				}
				else if ("net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do on a track change.
				}
				else if ("net.mivorio.dev657924.app648290.broadcast.ERROR".equals(action)) {
					// Errors replace the title line; there is no separate error view.
					String error = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the activity's, a
	 * failed load falls back to expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get action
			String action = intent.getAction();

			if ("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: a service with no playlist counts as
				// playing this one so it adopts the new list, and a missing service gives false.
				boolean isPlayingThisPlaylist = audioService != null
					? audioService.getPlaylist() == null
						? true
						: audioService.getPlaylist().isSamePlaylist(playlist)
					: false;

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist servicePlaylist = Audio178982_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back at once, together with the repeat and
					// shuffle modes reapplied from preferences.
					savePlaylist();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = audioService != null
					? audioService.getPlaylist() == null
					? true
					: audioService.getPlaylist().isSamePlaylist(playlist)
					: false;

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist servicePlaylist = Audio178982_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideProgressAction();
			}
			else if ("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			}
			else if ("net.mivorio.dev657924.app648290.Audio178982.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only ERROR_EXPANDING stops the spinner; any other name is ignored.
					PlaylistStatus status = PlaylistStatus.fromName(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideProgressAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; both currently end without a
	 * message.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get action
			String action = intent.getAction();

			if ("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to report.
			} else if ("net.mivorio.dev657924.app648290.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to report.
			}
		}
	}
}
