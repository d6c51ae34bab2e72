/*
 * Shows a list of audio tracks built from string-array resources in a RecyclerView and drives a
 * bound AudioService by sending it start intents for play, pause, stop, previous and next. When
 * the track arrays are expandable, the playlist is loaded, expanded and saved by
 * Audio178981_PlaylistManager through start intents, and the results come back as broadcasts that
 * PlaylistManagerReceiver uses to swap the playlist field and line it up with the service.
 * AudioServiceReceiver keeps the seek bar, time labels, title and play/pause buttons in step with
 * the service's broadcasts while the service plays this list. Shuffle and repeat modes persist in
 * shared preferences and are read back on demand, and the context menu sets a track as ringtone,
 * notification or alarm sound after permission checks, shares text, or fetches track details into
 * managed dialogs.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio178981 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener {

    /**
     * Given to every PlaylistExpander built in this activity, both for the manager-expanded list
     * and for the one built directly in onCreate, so the two paths produce playlists with the same
     * id.
     */
    private static final String PLAYLIST_ID = "Audio178981/playlist_648290_657924_178981";
    /**
     * File name sent to the playlist manager for load, expand-and-save and save requests; all
     * three must use the same name so a later load finds what a save or expand wrote.
     */
    private static final String PLAYLIST_FILENAME = "Audio178981_playlist.json";
    /**
     * Cache file handed to the cache service as soon as it connects.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio178981_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed on one
     * side only loses that piece of state across recreation.
     */
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Unlike its neighbours this key stores the pending AudioItem as a Parcelable, not a flag;
     * finding it on restore marks the activity as recreated in the middle of a fetch.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WAITING = "StartProgressWhenActionReady";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the first is the
     * result dialog, the second the progress dialog whose preparation starts the fetch.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    // Permission request codes, one per context menu group.
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These values double as the request code for ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult maps the same number back to a RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Preference keys under PREFS_NAME holding enum constant names; getShuffleMode and
     * getRepeatMode parse them with valueOf, which throws for a stored string that is not a
     * constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Preference file for shuffle and repeat modes, separate from the activity-private preferences
     * that savePlaylistState uses for the list position.
     */
    private static final String PREFS_NAME = "net.mivorio.dev657924.app648290.AudioActivity";
    private static boolean sFlag = true;

    /**
     * One helper shared by all instances; in this class it only answers isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from AppLabel once, and the share actions use
     * it for their fallback text.
     */
    int appLabelResId = -1;
    private int toolbarColor;
    /**
     * Which menu action and which track index wait on a permission; -1 in both means nothing is
     * pending, and every outcome path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast so rapid shuffle or repeat taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting colors until applyThemeColors runs at the end of onCreate and again when the
     * toolbar swatch is ready.
     */
    private int themeColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and unbinding; bindRequested is true from
     * the bindService call until onStop, so onStart does not bind a second time while a connection
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound = false;
    private boolean alarmMenuEnabled = true;

    /**
     * Last text given to setTrackTitle, kept even when the title view is absent so it can be saved
     * in the bundle and restored in onCreate.
     */
    private String statusText;

    /**
     * Taken from the binder on connection; null before the first connection and after onDestroy,
     * which is why most callers check it.
     */
    private AudioService audioService;
    /**
     * The activity's playlist; replaced whole by manager broadcasts, by the directly built list in
     * onCreate, or by the service's own instance when both describe the same list.
     */
    private Playlist playlist;

    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore loadTask;

    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, so a non-null
     * receiver means it is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /** When true, the track info dialog is showing. */
    boolean showingTrackInfo;

    /** Contains a temporary view shown inside a dialog. */
    private View trackInfoView;

    /** The item whose track information is being fetched. */
    AudioItem pendingTrackInfoItem;
    /** The title, album, artist, year, and other metadata shown in the track info dialog. **/
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /** Stream URI that last failed to give metadata; it is not requested again. */
    volatile String lastBadHtml;
    /** The task that fetches track information, if one is running. */
    TrackInfoTask trackInfoTask;
    /** Needed to remember the previous scroll position. */
    int trackInfoScrollY;

    /**
     * Views looked up lazily by the setters below; trackTitleView and seekBar are nulled in
     * onStop, and trackTitleView also in playTrack, so the next updateSeekBar looks them up and
     * refreshes the title.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Flipped by the blinker on each tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows the spinner then, and hideRefreshProgress clears it.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; set when the track list is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /** True if the playlist is loaded and expanded through the playlist manager. **/
    private boolean playlistExpandable;

    /**
     * When true, the first track starts once both the list and the service are ready;
     * onServiceConnected and refreshList each check it and clear it after acting.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the menu is created, or when the refresh item was removed; showRefreshProgress
     * falls back to startProgressPending in that case.
     */
    private MenuItem refreshItem;

    /** Enables the ringtone context menu item. */
    private boolean ringtoneMenuEnabled = true;
    /** Enables the notification sound context menu item. */
    private boolean notificationMenuEnabled = true;
    /** Enables the share context menu item. */
    private boolean shareMenuEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu keeps the toolbar share item or removes it.
     */
    private boolean shareActionEnabled = true;
    private ImageButton playButton, pauseButton;

    /**
     * Created with the activity on the main thread, so runnables posted to it from metadata
     * callbacks update fields and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Keeps the activity's playlist and the service's playlist aligned when the service connects,
     * then refreshes the controls from the service state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // The binder exposes the service through serviceRef; audioService must be set before
            // updateSeekBar and the playlist checks below can use it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused resumes the flashing time label here, since no
            // STATE_CHANGED broadcast arrives for a state reached before binding.
            if (audioService.getState() == AudioService.PlayerState.Paused)
                if (blinker != null)
                    blinker.start();

            // Three cases: a service with no or an empty playlist gets ours; a service on the same
            // list gives us its instance, so both share one current index and player state; a
            // service on some other non-empty list is left alone and keeps playing it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // After this assignment playlist and the service's playlist are one object, so
                    // index changes made through playlist are seen by the service; the adapter is
                    // switched to that same object.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Starts the first track once the playlists are settled, then clears the flag so
                // it fires once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators reflect the persisted modes from preferences, not the service's
            // values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /**
     * On connection takes the cache service from the binder and loads the saved cache file; on
     * disconnect drops the flag and loadTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache(SAVED_PLAYLIST_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Toggles the current-time label on every tick so a paused position flashes; the Paused state
     * starts it, and Playing, Preparing and Stopped stop it and force the label back to VISIBLE so
     * it cannot stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {

            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label once a second; it reschedules itself only while
     * the service reports playing, and stops when the service or seekBar is null, which onStop
     * causes by nulling seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null && seekBar != null) {
                int current = audioService.getPosition();
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormat.format(current));
                } else {
                    // A position of -1 means none is known; the bar clamps the value to its
                    // minimum and the label shows "0:00".
                    seekBar.setProgress(current);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item: the title with whichever of artist, album and year are
     * non-empty in parentheses, then the URI for remote items, all passed into the listening_to
     * format string. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)"; a remote item adds a space and its URI.
     */
    private String buildListeningText(AudioItem item) {

        String trackTitle;

        if (item != null) {

            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With no artist, album or year the title stands alone, without empty parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String artistAlbumText = trackTitle + " (";
                    if (hasArtist) {
                        artistAlbumText += artist;
                        if (hasAlbum)
                            artistAlbumText += ", " + album;
                        if (hasYear)
                            artistAlbumText += ", " + year;
                    }
                    else if (hasAlbum) {
                        artistAlbumText += album;
                        if (hasYear)
                            artistAlbumText += ", " + year;
                    }
                    else if (hasYear) {
                        artistAlbumText += year;
                    }
                    trackTitle = artistAlbumText + ")";
                }

                // A non-empty title is known at this point, so the space separator is added before
                // the URI.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            } else {
                // Without a title the URI stands in, and a null or empty URI leaves an empty name
                // inside the format string.
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0)
                    trackTitle = item.uri;
                else
                    trackTitle = "";
            }
        } else {
            trackTitle = "";
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for TYPE_RINGTONE only, that the device has telephony; each
     * failure shows its own toast. The work itself is done by SetRingtoneService, started with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int which, int type) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(which))
                    item = playlist.getItem(which);

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasCellular = hasCellular();

                        // Notification and alarm sounds are allowed on any device; a ringtone
                        // needs a phone. Example: a device reporting PHONE_TYPE_NONE choosing
                        // ringtone gets the unable_to_set_ringtone_on_wifi toast.
                        if (hasCellular || type != RingtoneManager.TYPE_RINGTONE) {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending action first so the permission result can resume it. Without the storage
     * permission it either shows a rationale dialog whose OK button asks for it, or asks directly;
     * the answer arrives in onRequestPermissionsResult. With the permission already granted it
     * acts at once and clears the pending state.
     */
    private void requestStoragePermission(int requestCode, final int which) {

        pendingRequestType = requestCode;
        pendingRequestIndex = which;

        if (ContextCompat.checkSelfPermission(Audio178981.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(Audio178981.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Explain why the permission is needed before asking for it.
                    showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    // Uses the stored pendingRequestType rather than the captured
                                    // requestCode; the two hold the same value unless another
                                    // request started while the dialog was showing.
                                    ActivityCompat.requestPermissions(Audio178981.this, permissions, pendingRequestType);
                                    break;
                                case AlertDialog.BUTTON_NEGATIVE:
                                default:
                                    // Cancel and any other button drop the pending action, so a
                                    // later permission result cannot act on it.
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                            }
                        }}, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                        }});

                } else {
                    // No explanation needed, we can request the permission.
                    String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    ActivityCompat.requestPermissions(Audio178981.this, permissions, requestCode);
                }
        } else {
            // Maps the request code to the RingtoneManager type; an unknown code does nothing but
            // still clears the pending state.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(which, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Returns the localized name used in error toasts; any type other than the three
     * RingtoneManager ones throws IllegalArgumentException, and every call in this class passes
     * one of those three.
     */
    private String getTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum accepted age
     * in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.action.LOAD", null,
                this, Audio178981_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the list through the playlist manager: an empty playlist carrying this activity's
     * id, modes and class name is handed over first, then the track resource arrays are sent so
     * the manager can fill it and save the result. The spinner shown here is hidden on
     * PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio178981_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The template is set on the manager before startService, so it is in place before the
        // manager handles the intent.
        Audio178981_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio178981_track_files);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio178981_track_titles);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio178981_track_descriptions);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio178981_track_types);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Also clears the pending flag, so the next onCreateOptionsMenu does not bring the spinner
     * back.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        startProgressPending = false;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row stored under "listIndex" by savePlaylistState, and finally starts the first track
     * if a start was pending.
     */
    private void refreshList() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {

                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio178981));

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            int listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Start the first track if the service is stopped, or paused on another playlist.
            if (refreshPending && playlist != null && audioService != null) {

                Playlist service = audioService.getPlaylist();
                boolean samePlaylist = (playlist.isSamePlaylist(service));

                // Example: a stopped service, or one paused on a different playlist, starts track
                // 0 of this list; a service paused on this same list stays paused.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);

                refreshPending = false;
            }
        }
    }

    /**
     * The pause button shows only when the service is playing and is on this list; in every other
     * case the play button shows. Both buttons are looked up lazily in case they were not found
     * before.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isThisPlayer = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isThisPlayer)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isThisPlayer)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);

    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and persists
     * the constant name with commit, which writes synchronously; the toast is skipped for a null
     * or empty message, as the menu callers pass null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on the activity's playlist, shuffling it for SHUFFLE, and then on the
     * service's playlist. With no activity playlist the service list is shuffled unconditionally;
     * otherwise only when it does not match the one shuffled above. The list is redrawn and the
     * mode persisted under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.matches(playlist) : true))
                servicePlaylist.shuffle();
        }

        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Picks the control color, taking the text color of the toolbar theme when requestColor is -1,
     * and derives the shuffle and repeat indicator color as the theme's inactive color for it. If
     * toolbar_theme does not resolve, the indicators keep themeColor. Buttons, titles and times
     * get themeColor.
     */
    private void applyThemeColors(int requestColor) {

        if (requestColor == -1) {
            // Get the color from the toolbar theme:
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        }
        else {
            themeColor = requestColor;
        }

        // Starts as themeColor so the indicators still get a color when the toolbar theme cannot
        // be resolved below.
        indicatorColor = themeColor;

        // Derive the indicator color from the toolbar theme:
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), themeColor);

        // Apply the calculated color:
        ImageView p = (ImageView) findViewById(R.id.play);
        if (p != null)
            p.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        p = (ImageView) findViewById(R.id.pause);
        if (p != null)
            p.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        p = (ImageView) findViewById(R.id.prev);
        if (p != null)
            p.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        p = (ImageView) findViewById(R.id.next);
        if (p != null)
            p.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        p = (ImageView) findViewById(R.id.indicator_shuffle);
        if (p != null)
            p.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        p = (ImageView) findViewById(R.id.indicator_repeat);
        if (p != null)
            p.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(themeColor);
    }

    /**
     * Explains the need in a dialog; OK opens the system screen that grants write-settings access
     * to this package, and onActivityResult continues from there. Cancel or dismissal drops the
     * pending action.
     */
    private void requestSettingsPermission(final int requestCode, final int which) {
        pendingRequestType = requestCode;
        pendingRequestIndex = which;

        DialogInterface.OnClickListener clickList = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev657924.app648290"));
                        // Request code 50 is the one onActivityResult handles for this screen.
                        startActivityForResult(intent, 50);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }};

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickList,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }});
    }

    /**
     * The stored name wins; since the default is SEQUENTIAL, valueOf returns a constant or throws,
     * so the fallbacks below run only when the preferences object is null. Example: nothing stored
     * yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Same pattern as getShuffleMode with OFF as the default; nothing stored yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));

        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped; callers use it to tell whether the service's state belongs to this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Return true if the player and list are the same.
        // Return false if the list or player are not set.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. The result code is not consulted;
     * canWriteSettings is checked again, and if access is now allowed the pending action moves on
     * to the storage permission step, which may prompt again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1)
                        requestStoragePermission(pendingRequestType, pendingRequestIndex);
                }
                else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused Toast gets the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index.
     * Previous and next go to the service only when it is on this list; otherwise they just move
     * the local cursor and redraw, so a later play starts from the new position.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    // Replaces whatever playlist the service held, even one from another screen.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {

                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between two states; repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
                // then back to OFF. Example: a tap while on ONE_TRACK switches to ALL_TRACKS and
                // shows the repeating_all_songs toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (id == R.id.indicator_repeat) {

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

            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons, restores bundle state and then gets a playlist:
     * expandable lists go through the playlist manager, and the others are built directly from
     * resources. It ends by setting the volume stream, loading the ad area, recording the rotation
     * and applying colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio178981_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            // Hides the stub when inflation yields no view.
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the whole view when only items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
            appLabelResId = AppLabel.getLabelResId(this);

        // Counts as recreated only when restored with the info dialog showing or a fetch pending;
        // this chooses the maximum age passed to loadPlaylist below.
        boolean activityRecreated = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WAITING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
            activityRecreated = (showingTrackInfo || pendingTrackInfoItem != null);
        }

        // Cleared here, before any path below can call refreshList or a service connection can
        // check it.
        refreshPending = false;
        // Starts a new load only when the manager is not already loading or expanding; otherwise
        // the result of that running job arrives as a broadcast once onStart registers the
        // receiver.
        if (!Audio178981_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio178981_track_types, R.array.Audio178981_track_files);

            if (playlistExpandable) {
                // Need a refresh action in the options menu so that the user can
                // reload the playlist:
                needRefreshAction = true;

                // Load the saved playlist, accepting one up to a day old:
                long maxAgeMillis = (!showingTrackInfo && !activityRecreated ? 24 * 60 * 60 * 1000 : 0);
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; after a recreation around the
                // track info dialog 0 is passed instead.
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio178981_track_files,
                        R.array.Audio178981_track_titles,
                        R.array.Audio178981_track_descriptions,
                        R.array.Audio178981_track_types);
                trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {

            // On a fresh start the flags are computed here; after recreation they come from the
            // bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio178981_track_types, R.array.Audio178981_track_files);

            // The options menu does not exist yet in onCreate, so this only sets
            // startProgressPending, and onCreateOptionsMenu shows the spinner later.
            if (Audio178981_PlaylistManager.isExpanding(this))
                showRefreshProgress();

        }

        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means take the color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created here once and kept by the activity until removeDialog;
     * trackInfoView is captured so onPrepareDialog can fill it. OK and cancel clear
     * showingTrackInfo so a saved state does not bring the dialog back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }}).create();
                break;
            case GETTING_TRACK_INFO:
                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // the next request builds a fresh one and starts its own fetch.
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                    progDialog.setIndeterminate(true);
                    progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User cancelled the request, so that another request can start.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO);
                            }
                        }});
                    dialog = progDialog;break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps share as an always-shown action when enabled and removes it otherwise, keeps refresh
     * only when the list is expandable, and shows a spinner that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem is captured here, and showRefreshProgress can only swap in the spinner from
        // this point on.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshProgress();
        } else {
            // Don't need a refresh action button:
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops a running fetch and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text when the service has a track,
     * otherwise from the playlist's current item, and falls back to the app label. Example:
     * now-playing "Song" on a remote item gives the listening_to text for "Song", a space, then
     * the item URI.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The service's no_track placeholder is not treated as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            AppLabel.getLabel(this, appLabelResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                result = true;
                break;
            }

            case R.id.stop: {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            // Saves the scroll position and state first, then rebuilds the list through the
            // manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;

            // The shuffle items leave result false, so the base class also receives them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes from the menu take effect only when a playlist exists; otherwise the
            // item goes on to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Handled by always showing the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        // Fall back to the base class for other items:
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position, player state and current track every time the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * False for a null URI as well as for the last bad one, so a live stream without a URI skips
     * the network fetch and shows empty info.
     */
    private boolean differsFromLastBad(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Called by the platform before each showDialog display. For the result dialog it fills the
     * five sections; for the progress dialog it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            // Fill the track info dialog with the collected information.
            case SHOW_TRACK_INFO:

                // Each of artist, album, year, trackInfoShoutcast and description shows its
                // heading, divider and text only when its value is non-empty; otherwise all three
                // are GONE. A missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            trackTitle.setText(trackInfoTitle);
                        else
                            trackTitle.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }


                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position:
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the restored text is laid
                                // out; an earlier scrollTo would be clamped against the unmeasured
                                // content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {

                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                }
                break;

            // Start fetching the information of the pending item while the progress dialog shows.
            case GETTING_TRACK_INFO:

                // Three fetch paths: live streams go through MetadataLoader unless the URI is the
                // last bad one; asset tracks through AssetMetadataTask on a file descriptor; other
                // tracks through RemoteMetadataTask on the URI. With no item a toast explains and
                // the dialog is removed.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    if (item.trackType.isLiveStream()) {

                        if (differsFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    // An empty result (no usable status page) marks this URI as bad.
                                    if (trackInfo == TrackInfo.empty()) {
                                        // Remembering the URI lets the next request for the same
                                        // stream skip the network and show empty info at once; the
                                        // value is saved across recreation.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }

                                // Failure and interruption clear the task and item so a new
                                // request can start.
                                public void onError(int errorCode) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                }

                                public void onInterrupted() {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                }
                            };

                            // trackInfoTask is stored before execute so cancelling the progress
                            // dialog can reach it.
                            MetadataLoader nmtask = new MetadataLoader(listener);
                            trackInfoTask = nmtask;

                            nmtask.execute(item.uri);
                        } else {
                            // A known bad URI; show the dialog with blank stream information.
                            showTrackInfo(item, TrackInfo.empty());
                        }

                    } else {

                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null result is handled like an error: the dialog is removed
                                // and a toast is shown.
                                if (info == null) {
                                    onError(0);
                                    return;
                                }
                                final String title = info.title;
                                final String artist = info.artist;
                                final String album = info.album;
                                final String year = info.year;

                                // State is cleared at once, while dialog and field updates go
                                // through the handler so they run on the main thread whichever
                                // thread calls the listener.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);

                                            // An empty fetched title falls back to the item's own
                                            // title, and trackInfoShoutcast is emptied so that
                                            // section stays hidden for file tracks.
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            public void onError(int errorCode) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);
                                            Toast.makeText(Audio178981.this, R.string.error_getting_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }});
                                }
                            }

                            public void onInterrupted() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                            }
                        };

                        // Asset tracks are read from the APK with an AssetFileDescriptor, not over
                        // a URI.
                        if (item.isAsset()) {
                            final AssetMetadataTask asset = new AssetMetadataTask(listener);
                            trackInfoTask = asset;
                            try {
                                String dataUri = item.uri;
                                String assetFileName;
                                // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a
                                // null or empty folder uses the URI as it stands.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetFileName = playlist.folder + "/" + dataUri;
                                } else {
                                    assetFileName = dataUri;
                                }

                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch below then ends the request like a failed
                                // fetch.
                                AssetFileDescriptor ad = getAssets().openFd(assetFileName);
                                asset.execute(ad);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);
                                            Toast.makeText(Audio178981.this, R.string.error_getting_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }});
                                }
                            }

                        } else {
                            final RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {

                    // Reached when the progress dialog is shown with no pending item, for instance
                    // after onDestroy cleared it; the dialog is removed and a toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(GETTING_TRACK_INFO);
                                Toast.makeText(Audio178981.this, R.string.unable_to_get_info,
                                        Toast.LENGTH_LONG).show();
                            }});
                    }
                }

                break;
        }

    }

    /**
     * Clears the fetch state and fills the dialog fields on the handler's thread. A null result,
     * or the TrackInfo.empty() instance (compared by reference), shows only the item's title and
     * no stream details.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo result) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(GETTING_TRACK_INFO);

                    final String lineSeparator = System.getProperty("line.separator");
                    // Only a real result adds stream details; null or the shared empty instance
                    // shows the item title alone.
                    if (result != null && result != TrackInfo.empty()) {

                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero serverStatus reads as online; listener counts, peak, maximum
                        // and bitrate follow on separate lines in one text block.
                        trackInfoShoutcast = (result.serverStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results have no artist, album or year, so those sections are emptied
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }});
        }
    }

    /**
     * With a menu item the spinner layout replaces its action view at once; without one the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    /**
     * Checks the submenu items that match the persisted shuffle and repeat modes each time the
     * menu is about to show; a repeat mode outside the three known ones checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults array, as when the request is interrupted, counts as not granted. The
     * index comes from pendingRequestIndex because the permission callback carries no track
     * position, and the pending state is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Broadcasts sent while stopped are not received, so an expandable list is brought up to date
     * from the manager's stored status: EXPANDED triggers a new expansion, SAVED a load accepting
     * a file up to a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio178981_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the dialog's scroll offset is read from the live
     * view only while the dialog is showing, otherwise no offset is saved and a restore starts at
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Track settings or dialog:
        if (pendingTrackInfoItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WAITING, startProgressPending);
        outState.putBoolean(KEY_REFRESH_NEEDED, needRefreshAction);
        outState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, for example in an empty list
     * (NO_POSITION is -1), plus the player state and current track, with a synchronous commit;
     * refreshList reads "listIndex" back to restore the scroll.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds to AudioService unless a bind is active or pending, registers the three receivers
     * whose lifetimes end in onStop, and refreshes the seek bar from whatever service reference is
     * held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("net.mivorio.dev657924.app648290.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection receives
            // it asynchronously.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev657924.app648290.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {

                registerReceiver(playlistReceiver, filter);

            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list through the manager unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached views
     * so the next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio178981_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is guarded because unbindService throws IllegalArgumentException for a
        // connection that was never bound.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null the progress updater's next tick stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Colors the music controls with the toolbar swatch and applies the text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        // -1 means no swatch, so the bar background changes only for a real one; the colors are
        // applied either way, with a titleColor of -1 falling back to the toolbar theme.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {

        if (position >= 0)
            playTrack(position);
    }

    /**
     * Each entry's group id picks the action in onContextItemSelected, and its item id carries the
     * track position, so both callbacks must keep the same numbering. Track info is offered only
     * for a non-null item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneMenuEnabled) {

                    if (hasCellular()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }


                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having cellular, so the ringtone option is offered in
     * that case.
     */
    private boolean hasCellular() {

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Settings can always be written on devices with API < 23:
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * False without a cache service or a URI; otherwise checks that the file at the service's
     * cache path exists.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * The item id is the track position set in onCreateItemMenu, and the group id picks the
     * action. Download, cancel, restart and delete go to the cache service when it is bound,
     * otherwise download and delete use start intents. Play, pause and stop go to the audio
     * service, ringtone-type groups start the permission chain, and share and track info act on
     * the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        int position = item.getItemId();
        // A position of -1 skips every action and goes straight to the base class.
        if (position != -1) {

            switch (item.getGroupId()) {
                case 11:
                {
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            // Live streams cannot be downloaded, so they are skipped without a
                            // message.
                            if (!audioItem.trackType.isLiveStream()) {
                                if (cacheService != null)
                                    cacheService.download(audioItem.uri, false, true);
                                else {
                                    // The fallback intent carries AUTOPLAY true, in line with the
                                    // last argument of the direct call above; group 12 passes
                                    // false in both places.
                                    Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;break;
                }
                case 12:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.trackType.isLiveStream()) {
                                if (cacheService != null)
                                    cacheService.download(audioItem.uri, false, false);
                                else {
                                    Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;break;
                }

                case 13:
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    handled = true;break;
                }
                case 14:
                {
                    playTrack(position);
                    handled = true;break;
                }

                case 15:
                {
                    // PLAY:
                    playTrack(position);
                    handled = true;break;
                }
                case 16:
                {
                    // PAUSE:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean matching = (playlist.isSamePlaylist(servicePlaylist));

                        // Pause acts only when the service is on this list and the row is its
                        // current track; any other row does nothing.
                        if (matching && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;break;
                }
                case 17:
                {
                    // STOP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean matching = (playlist.isSamePlaylist(servicePlaylist));

                        if (matching && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;break;
                }
                case 18:
                {
                    // RESTART:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean matching = (playlist.isSamePlaylist(servicePlaylist));
                        boolean refresh = false;

                        // Restarting the current track seeks the service to 0 and resets the
                        // cached position; for another track only the cached position is reset,
                        // which needs the cache service. The list is redrawn only when something
                        // changed.
                        if (matching && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setPosition(playlist.getUri(position), 0);
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;break;
                }
                case 19:
                {
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;break;
                }
                case 1:
                {
                    if (ringtoneMenuEnabled) {

                        // The chain for a ringtone-type action: write-settings access first, then
                        // storage permission, then setAsRingtone. Example: on Android 6 without
                        // write access a dialog opens the system screen, onActivityResult with
                        // code 50 calls requestStoragePermission, which may prompt again, and the
                        // grant ends in onRequestPermissionsResult.
                        boolean canWrite = canWriteSettings();
                        if (canWrite)
                            requestStoragePermission(REQUEST_RINGTONE, position);
                        else
                            requestSettingsPermission(REQUEST_RINGTONE, position);

                    }

                    handled = true;break;

                }

                case 2:
                {
                    if (notificationMenuEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite)
                            requestStoragePermission(REQUEST_NOTIFICATION, position);
                        else
                            requestSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                    handled = true;break;
                }
                case 3:
                {
                    if (alarmMenuEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite)
                            requestStoragePermission(REQUEST_ALARM, position);
                        else
                            requestSettingsPermission(REQUEST_ALARM, position);
                    }
                    handled = true;break;
                }
                case 4:
                {
                    if (shareMenuEnabled) {

                        Intent intent = null;
                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);

                                // Falls back to the app label when the built text is empty.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;break;
                }
                case 6:
                {
                    // Track info: fetch the information while a progress dialog shows.
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // Set before showDialog because onPrepareDialog for the progress
                            // dialog reads this field to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;break;
                }
            }
        }
        if (!handled)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Looks up the seek bar on every call. When the service is on this list the bar is enabled,
     * its maximum set to the duration, position and times shown, the updater scheduled while
     * playing and a seek listener installed; otherwise the bar is disabled.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            boolean isThisPlayer = (audioService != null && isPlayingCurrentPlaylist());
            if (isThisPlayer) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when the cached view was dropped, which
                    // playTrack and onStop do.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTime(TimeFormat.format(total));
                    else
                        setTotalTime("0:00");

                    // Starts the once-a-second updater only while playing; paused or stopped
                    // tracks show a fixed position.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean userChanged) {

                        if (userChanged && audioService != null) {

                            // Checked again at seek time because the service may have moved to
                            // another list since the listener was installed.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Looks up the label once and then reuses it; a missing view leaves the text unset.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * The text is recorded in statusText even when the view is absent, so it can still be saved
     * and restored.
     */
    private void setTrackTitle(String title) {

        this.statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Saves the playlist through the playlist manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.action.SAVE", null,
                this, Audio178981_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The current playlist object is handed to the manager before the intent is sent, as in
        // expandPlaylist.
        Audio178981_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SHUFFLE keeps the drawable and shows themeColor; SEQUENTIAL and any other mode reset the
     * shuffle icon and show the indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {

            switch (mode) {

                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the indicator color; ALL_TRACKS shows it
     * in themeColor, and ONE_TRACK switches to the repeat-one icon in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {

            switch (mode) {

                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Moves the local cursor first, then asks the adapter for the row's item; only when that item
     * exists and a service reference is held does it hand over the playlist and send the play
     * action with TRACK_INDEX. Example: a click on row 2 sends TRACK_INDEX 2.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null ? adapter.getItem(index) : null);
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoAdvance(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes the next updateSeekBar fetch the new
                // now-playing text.
                trackTitleView = null;

                // If not yet bound, binds with the same play intent and relies on
                // onServiceConnected to refresh the controls; otherwise refreshes them now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Sets the view to show one playlist.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value; the cancel
     * listener covers dismissal by back or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Reacts only while the service is on this activity's list, so broadcasts about another list
     * leave these controls untouched. The state name is parsed with valueOf, which throws for a
     * name that is not a PlayerState constant.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only handle updates while the service plays this activity's playlist.
            String action = intent.getAction();
            boolean isThisPlayer = isPlayingCurrentPlaylist();
            if (isThisPlayer) {

                if ("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlayerState.valueOf(state)) {

                        // Playing refreshes the bar and buttons and stops the flashing with the
                        // label visible; Paused starts the flashing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                        // Preparing shows the new title and resets the position to zero before
                        // playback starts.
                        case Preparing:

                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {

                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            break;

                        case Stopped:

                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {

                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopping clears the title unless it already shows the no_track text,
                            // which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                    }

                    // Redraws the rows after any state change so per-row play state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("net.mivorio.dev657924.app648290.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormat.format(newPosition));
                    }

                } else if ("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlaying = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty one while the service is stopped
                    // and the title is not no_track becomes "". Example: "Song" arriving while
                    // stopped blanks the title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {

                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {

                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                } else if ("net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("net.mivorio.dev657924.app648290.broadcast.ERROR".equals(action)) {

                    // Show the error message as the status text.
                    String error = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev657924.app648290.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the current one with
     * the persisted modes, lines its current track up with the service, redraws and refreshes the
     * indicators. A loaded list is saved again with those modes, an expanded one ends the spinner,
     * a failed load starts an expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service with the old
                // list.
                boolean matchingPlaylist = targetMatchesCurrentList();
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist target = Audio178981_PlaylistManager.getCurrentPlaylist();
                if (target != null) {
                    playlist = target;
                    // The persisted modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectTrackFromCurrentList(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Resave the playlist with the settings above;
                    savePlaylist();

                    if (matchingPlaylist) {
                        // matchingPlaylist is true only when audioService was non-null, so the
                        // service is safe to use here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service on this list restarts the flashing time label for the new
                    // list.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

            } else if ("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean matchingPlaylist = targetMatchesCurrentList();
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist target = Audio178981_PlaylistManager.getCurrentPlaylist();
                if (target != null) {
                    playlist = target;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectTrackFromCurrentList(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();

            } else if ("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // A status name that is not a PlaylistStatus constant counts as UNKNOWN.
                    PlaylistStatus status = PlaylistStatus.fromName(message);
                    // Only an expansion error needs handling here: it ends the spinner started by
                    // expandPlaylist.
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Called after playlist already points to target. When the service holds a list that does
         * not match but is the same playlist, it keeps the service's current index if that still
         * names the service's current item, or else finds that item in target by indexOf and then
         * by URI; a different playlist returns early and leaves the service untouched. Example:
         * the current item moved from index 3 to 5 after a refresh, so indexOf finds 5.
         */
        private void selectTrackFromCurrentList(Playlist target) {
            if (audioService != null && target != null) {
                Playlist existingService = audioService.getPlaylist();
                if (existingService != null) {
                    Playlist.prepare();

                    if (!existingService.matches(playlist)) {
                        // Only take over the service's track when the playlists match.
                        if (!existingService.isSamePlaylist(target))
                            return;

                        int targetTrack = existingService.getCurrentIndex();
                        if (targetTrack == -1
                                || !AudioItem.isSameTrack(existingService.getItem(targetTrack), audioService.getCurrentItem())) {

                            AudioItem newItem = audioService.getCurrentItem();
                            if (newItem != null) {
                                targetTrack = target.indexOf(newItem);
                                if (targetTrack == -1)
                                    targetTrack = target.indexOfUri(newItem.uri);
                            } else {
                                targetTrack = -1;
                            }
                        }

                        // An index of -1 or out of range leaves target's current index as it was.
                        if (target.isValidIndex(targetTrack))
                            target.setCurrentIndex(targetTrack);
                    }
                    // The service's player state is copied so rows show the right state, then
                    // target becomes the service's playlist.
                    target.playerState = audioService.getState();
                }
                audioService.setPlaylist(target);
                audioService.startPosition = 0;
            }
        }

        /**
         * True when the service exists and either holds no playlist or holds this one; false with
         * no service reference.
         */
        private boolean targetMatchesCurrentList() {
            return audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the cache status of the playlist's tracks in the background, clears entries
     * whose cached files are missing, and starts queued downloads when auto download is on.
     */
    final class CacheStateTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio178981 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            // Tells onPostExecute whether any cache entry changed and the rows need a redraw.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = AudioPrefs.isCacheEnabled();
                boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean thisPlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item matches no row, so no
                    // row counts as current.
                    AudioItem currentAudioItem = (thisPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    // isCancelled is checked on each pass so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentAudioItem);

                            if (activity.cacheService.contains(uri)) {

                                CacheItem item = activity.cacheService.getItem(uri);
                                // A saved entry whose file is gone, or every saved entry while
                                // caching is disabled, is marked not cached.
                                if (item.saved == true) {
                                    boolean isCached = cacheEnabled
                                            && activity.cachedFileExists(uri);
                                    if (isCached == false) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.ItemStatus status = item.status;
                                // Queued entries start downloading when auto download is on and
                                // the item is a downloadable non-live track; entries left PLAYING
                                // or STREAMING that are no longer the service's current track are
                                // reset to STOPPED.
                                if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                        && (!thisPlayer || !isCurrentTrack)) {

                                    activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the status of the track the service is on:
                            if (thisPlayer && isCurrentTrack) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {

                                    activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String uri = audioItem.uri;

                            if (activity.cacheService.contains(uri)) {

                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.saved == true) {

                                    boolean isCached = cacheEnabled
                                            && activity.cachedFileExists(uri);
                                    if (isCached == false) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; redraws only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object arg0) {

            Boolean changed = (Boolean)arg0;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
