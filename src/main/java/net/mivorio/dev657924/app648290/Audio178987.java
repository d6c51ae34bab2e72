/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and drives a bound AudioService by sending it play, pause,
 * stop, previous and next intents. The service reports back through broadcast receivers that are
 * registered in onStart and unregistered in onStop; they update the title, the seek bar, the
 * play/pause buttons and a blinking time shown while paused. Shuffle and repeat modes live in
 * shared preferences and are copied onto both the activity's playlist and the service's. Per-track
 * context actions set sounds after permission steps, share text, show metadata in a dialog, or
 * drive AudioCacheService downloads, while Audio178987_PlaylistManager loads, expands and saves
 * the playlist in the background.
 */
package net.mivorio.dev657924.app648290;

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
 * Listens for the controller buttons (View.OnClickListener), for taps on list rows
 * (ItemClickListener) and for long-press menus on rows (ItemMenuListener). The row menu puts the
 * track index in each item's id, and onContextItemSelected reads it back from there.
 */
public class Audio178987 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener {

    /**
     * Name of the shared-preferences file that holds the shuffle and repeat mode names. It is a
     * different store from getPreferences(), which savePlaylistState and updateTrackList use for
     * the list scroll position.
     */
    private static final String PREFS_NAME = "net.mivorio.dev657924.app648290.AudioActivity";
    /**
     * Despite its name, this key stores a Playlist.ShuffleMode constant name, written by
     * setShuffleMode and read by getShuffleMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the Playlist.RepeatMode constant name, written by setRepeatMode and read by
     * getRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * File name sent in every load, expand and save intent to Audio178987_PlaylistManager, so all
     * three operations work on the same stored playlist.
     */
    private final String PLAYLIST_FILE = "Audio178987_playlist.json";
    /**
     * Passed to cacheService.loadCache as soon as the cache service connects.
     */
    private final String CACHE_FILE = "Audio178987_cache.dat";
    /**
     * Used as the builder id both when onCreate builds the list from resources and when
     * expandPlaylist prepares an empty one. Both paths therefore give playlists the same id.
     */
    private final String MY_PLAYLIST_NAME = "Audio178987/playlist_648290_657924_178987";

    // Context menu groups
    private final int TRACK_ACTION_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm groups are 1, 2 and 3. onContextItemSelected passes
     * those same literal values as permission request codes, and requestStorageThenSet and
     * onRequestPermissionsResult map 1, 2 and 3 back to the three RingtoneManager types.
     */
    private final int TRACK_ACTION_NOTIFICATION = 2;
    private final int TRACK_ACTION_ALARM = 3;
    private final int TRACK_ACTION_SHARE = 4;
    private final int TRACK_ACTION_INFO = 6;
    /**
     * The groups from here to DELETE are dispatched by onContextItemSelected. onCreateItemMenu
     * only adds the info, ringtone, notification, alarm and share groups.
     */
    private final int TRACK_ACTION_DOWNLOAD = 11;
    private final int TRACK_ACTION_SAVE_AS = 12;
    private final int TRACK_ACTION_REMOVE_FROM_QUEUE = 13;
    private final int TRACK_ACTION_PLAY_ITEM = 14;
    private final int TRACK_ACTION_STREAM = 15;
    private final int TRACK_ACTION_PAUSE = 16;
    private final int TRACK_ACTION_STOP = 17;
    private final int TRACK_ACTION_START_FROM_BEGINNING = 18;
    private final int TRACK_ACTION_DELETE = 19;

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and the Stopped handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * -1 means unset; onCreate replaces it with AppLabel.getLabelResId before it is used.
     */
    int appLabelResId = -1;
    /**
     * Holds the last swatch colour from onToolbarSwatchReady, which is also painted as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * Set only by serviceConnection.onServiceConnected and cleared in onDestroy. Almost every
     * playback path checks it for null first, because binding happens asynchronously after
     * onStart.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Cache actions use it directly when present, and otherwise
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background sync cannot outlive the visible screen.
     */
    private CacheSyncTask cacheTask;

    // Track Info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it live from the
     * scroll view, onPrepareDialog re-applies it, and showTrackInfoDialog resets it to 0 for each
     * new result.
     */
    int trackInfoScrollY;
    /**
     * These six strings are produced by showTrackInfo and read by onPrepareDialog for dialog 2.
     * They are also saved and restored across recreation, so the dialog can be rebuilt without
     * fetching the metadata again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata fetch that is running, if any. The progress dialog's cancel listener and
     * onDestroy cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. When it is non-null at save time it goes into the
     * bundle, and onCreate then reloads the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * URI of the last live stream whose metadata lookup returned TrackInfo.empty().
     * onPrepareDialog skips the network lookup for that URI. The field is volatile so that a write
     * on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    // Permission requests
    private int permissionRequestCode = -1;
    /**
     * Pending sound action carried across the permission dialog and the system settings screen.
     * permissionRequestCode holds 1, 2 or 3 and permissionTrackIndex holds the row; -1 in either
     * means nothing is pending. Every path that ends the flow resets both.
     */
    private int permissionTrackIndex = -1;

    // Playlist and related
    private Playlist playlist;
    /**
     * Must be found in onCreate before any adapter work; playTrackAt, setShuffleMode and the
     * receivers call recyclerView.getAdapter() without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * True when the track resources allow expansion. It decides whether onStop saves the playlist,
     * whether onRestart reloads or re-expands it, and it survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once the service connects or once updateTrackList runs with a
     * service available; each of those paths clears it. onCreate sets it to false.
     */
    private boolean playFirstOnConnect;
    /**
     * Set to true when the activity is retained across a configuration change and back to false in
     * onPause.
     */
    private boolean configurationChanging;
    /**
     * The refresh action item, or null when the menu has not been built or refreshNeeded removed
     * the item. showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * A single Toast is created on first use and reused, so each message updates the same toast.
     */
    private Toast toast = null;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheStore pendingTask;

    /**
     * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu then
     * shows the spinner once the refresh item is available.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is open. onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * ARGB colours with alpha 0xDF (223 of 255, about 87% opaque) white. iconColor marks active
     * controls, and tintColor is the dimmer tone applyThemeColors derives for indicators that are
     * off.
     */
    private int iconColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true when the connection arrives. serviceBindPending covers the gap
     * between bindService and that callback, so onStart does not bind twice. onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Feature switches for the row menu and the share action. Each is also checked again when its
     * menu item is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Media controller
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The phase of the pause blink: it says whether the next tick shows or hides the current-time
     * text.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the thread that constructs it. Dialog changes that
     * start from metadata callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate, or -1 until then.
     */
    private int rotation = -1;

    /**
     * Connection to AudioService. On connect it adopts the service as audioService, brings the
     * seek bar and blink state up to date, and reconciles the activity's playlist with the
     * service's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef holds the service, so the cast
            // assumes that binder type.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before any playlist swap, so the seek bar reflects what the service is already
            // playing.
            updateSeekBarState();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciliation: when the service holds a non-empty playlist that isSamePlaylist
            // reports as ours, the activity takes the service's instance so both share one current
            // index. When the service has no playlist or an empty one, ours is handed over. A
            // non-empty, different service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // Every hand-over resets startPosition to 0 and turns off auto-advance, the
                    // same as playTrackAt does.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                }
                // Starts track 0 only after the playlists are reconciled, so playTrackAt gives the
                // service the correct list.
                if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
            // The indicators are redrawn from preferences because getShuffleMode and getRepeatMode
            // read the stored names first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it stores the service and loads the cache file
     * named by CACHE_FILE.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) (((ServiceBinder) service).serviceRef.get());
            cacheBound = true;
            cacheService.loadCache(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears any pending cache store when the service goes away.
            pendingTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick applies blinkVisible and then flips it. It starts false, so the first
                // tick after start() hides the time, the second shows it, and so on. The Playing,
                // Preparing and Stopped handlers stop the blinker and force the time visible
                // again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It reschedules itself only while isPlaying() is true, so
     * pausing or stopping ends the loop, and updateSeekBarState restarts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position; the label then shows
                    // "0:00" and -1 is passed to setProgress.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text behind the listening_to format. With a title, it appends a parenthesised
     * list of the non-empty artist, album and year, separated by ", ", and for remote items adds a
     * space and the URI. Example: title "Song", artist empty, album "LP", year "1999" gives "Song
     * (LP, 1999)". Without a title it uses the URI alone. A null item, or one with neither title
     * nor URI, still goes through the format with an empty description.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            String text = title;
            // Only a non-empty title enables the artist/album/year suffix; an item without a title
            // never shows those fields.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean appendArtist = false;
                if (artist != null && artist.length() > 0) {
                    appendArtist = true;
                }
                boolean appendAlbum = false;
                if (album != null && album.length() > 0) {
                    appendAlbum = true;
                }
                boolean appendYear = false;
                if (year != null && year.length() > 0) {
                    appendYear = true;
                }
                // The three-way branch prints the first present field without a comma and every
                // later one with ", ". Example: artist "A", year "2001" gives " (A, 2001)".
                if (appendArtist || appendAlbum || appendYear) {
                    text += " (";
                    if (appendArtist) {
                        text += artist;
                        if (appendAlbum) {
                            text += ", " + album;
                        }
                        if (appendYear) {
                            text += ", " + year;
                        }
                    } else if (appendAlbum) {
                        text += album;
                        if (appendYear) {
                            text += ", " + year;
                        }
                    } else if (appendYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items get their URI after the text. The length check only guards the
                // space, because text already starts with the non-empty title.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                trackDescription = text;
            } else {
                // Untitled items fall back to the raw URI; when the URI is also null or empty,
                // trackDescription stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // The description is always wrapped by the listening_to string resource, even when it is
        // empty.
        return getString(R.string.listening_to, new Object[]{trackDescription});
    }

    /**
     * Second step of setting a track as a sound, after write-settings access. It stores the code
     * and index in fields first, because the dialog listener and onRequestPermissionsResult read
     * them from there. If storage permission is already granted, codes 1, 2 and 3 call setAsSound
     * with ringtone, notification and alarm, and the pending state is cleared. Any other code only
     * clears it.
     */
    private void requestStorageThenSet(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE has three outcomes: already granted (act now), rationale needed
        // (confirm first), or not yet asked or denied permanently (request directly).
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // Explains why the permission is needed before asking again. OK requests the
            // permission with the stored code; Cancel or dismissing the dialog clears the pending
            // action.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the field rather than requestCode, because this listener runs
                            // after the method has returned.
                            ActivityCompat.requestPermissions(Audio178987.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
        } else {
            // The grant result comes back to onRequestPermissionsResult with this same request
            // code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * Asks Audio178987_PlaylistManager to load PLAYLIST_FILE, passing maxAgeMillis as the max-age
     * extra. onCreate passes 0 when an info dialog was open or a fetch was pending, and a day
     * otherwise. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver; NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent zIntent = new Intent("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.action.LOAD", null, this, Audio178987_PlaylistManager.class);
        zIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        zIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Runs as a started service, so the load continues even if this activity stops meanwhile.
        startService(zIntent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called by the metadata listeners with the result. It clears trackInfoTask and trackInfoItem
     * at once, so a state save after this point does not record a fetch as still in progress. The
     * dialog work is posted to handler, so it runs on the thread the activity was created on.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The order matters: remove the progress dialog (id 3), fill the fields, reset
                    // scroll, set showingTrackInfo, then showDialog(2), whose onPrepareDialog
                    // reads exactly those fields.
                    Audio178987.this.removeDialog(3);
                    Audio178987.this.showTrackInfo(item, info);
                    Audio178987.this.trackInfoScrollY = 0;
                    Audio178987.this.showingTrackInfo = true;
                    Audio178987.this.showDialog(2);
                    Audio178987.this.differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The total-time view is looked up lazily and cached; if the layout lacks it, the call does
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Chooses the control colours. A color of -1 means no explicit colour: iconColor becomes the
     * text colour of the toolbar theme attribute, or keeps its previous value when that attribute
     * does not resolve. tintColor is then derived from iconColor as the theme's inactive shade.
     * Without a theme, tintColor equals iconColor. onCreate passes -1, and onToolbarSwatchReady
     * passes the swatch's title colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            iconColor = color;
        }

        // tintColor starts as iconColor, so the indicators are never left with a colour from an
        // older theme.
        tintColor = iconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }

        // Transport icons and time and title texts take iconColor. The shuffle and repeat
        // indicators take tintColor here, and their update methods then raise them to iconColor
        // when their mode is on.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * The current-time view is looked up lazily and cached; the blinker also uses this cached
     * reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a row. The playlist's current index is set first, so the list highlights the row even
     * if playback cannot start. The item is fetched through the adapter, and nothing else happens
     * when the adapter, the item or the service is missing. Otherwise the service gets this
     * playlist with startPosition 0 and auto-advance off, and receives a play intent carrying
     * TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView must already exist; onCreate sets it before any row can be tapped.
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);
            // The intent is built from the service's own action name and class, so it reaches the
            // same service instance that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBarState call set the title
            // from getNowPlayingText, because it only does so when trackTitleView is null.
            trackTitleView = null;
            // Binding on demand covers a tap that happens before onStart's bind has connected;
            // serviceBindPending stops onStart from binding again.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives recreation
     * through the bundle.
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
     * Maps a RingtoneManager type to the user-facing name used in error toasts. Callers pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Last step of the sound flow; the permissions have already been handled. The checks run in
     * order and each failure ends with a long toast: external storage mounted, playlist present,
     * index valid with a non-null item, item not a live stream, and a cellular radio for ringtones
     * only. When all pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean externalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null and produces the could-not-get-item toast
                // rather than an exception.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams have no fixed file to install, so every sound type is refused
                    // for them.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The work runs in a started service, so it does not depend on this
                        // activity staying in the foreground.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a fresh expansion of the resource-defined playlist. An empty playlist with this
     * activity's id, automatic expand policy, stored shuffle and repeat modes and owner class is
     * first published as the manager's current playlist. Then the EXPAND intent carries the four
     * resource arrays, the file name and a save-after flag. The spinner it shows is hidden by
     * PLAYLIST_EXPANDED or by an ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent zIntent = new Intent("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178987_PlaylistManager.class);
        // The builder gets no resources here; the track arrays travel in the intent for the
        // manager to read.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = MY_PLAYLIST_NAME;
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService so the manager already has the playlist settings when the intent
        // is handled.
        Audio178987_PlaylistManager.setCurrentPlaylist(builder.build());
        zIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178987_track_files);
        zIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178987_track_titles);
        zIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178987_track_descriptions);
        zIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178987_track_types);
        zIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler therefore does
        // not call savePlaylist itself.
        zIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(zIntent);
        showRefreshProgress();
    }

    /**
     * Pushes playlist into the list view. The first call creates a PlaylistAdapter with this
     * activity as click and menu listener, and later calls swap the playlist into the existing
     * adapter. The scroll position saved by savePlaylistState under "listIndex" (default 0) is
     * then restored, and a requested auto-start is carried out.
     */
    private void updateTrackList() {
        if (recyclerView != null) {
            // A null playlist is passed on as is; the adapter receives whatever playlist holds.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178987));
            } else {
                PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity class, which is the same store
            // savePlaylistState writes.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int itemIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(itemIndex);
                }
            }
            // Auto-start runs only with both a playlist and a service. Track 0 plays when the
            // service is stopped, or when it is paused on a different playlist; a pause on this
            // same playlist is left alone. The flag is cleared whether or not playback starts.
            if (playFirstOnConnect && playlist != null && audioService != null) {
                boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSelectedPlaylist)) {
                    playTrackAt(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF's name. Because of that default, the
     * fallbacks to the playlist, then the service, then OFF apply only when settings is null. A
     * stored string that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String valueString;
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            valueString = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(valueString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode. The stored name defaults to SEQUENTIAL, the playlist and
     * service fallbacks apply only when settings is null, and an unknown name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String valueString;
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            valueString = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(valueString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the list position and playback state in the activity's private preferences. It does
     * nothing at all when layoutManager is null.
     */
    private void savePlaylistState() {
        int listIndex;
        if (layoutManager != null) {
            // Saves the first fully visible row. NO_POSITION, for example an empty list or a row
            // taller than the screen, is stored as 0 so updateTrackList scrolls to the top.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // playerState and currentTrack are written only when a playlist exists; listIndex is
            // written in both cases.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns or expandPlaylist starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Draws the shuffle button for a mode. SHUFFLE keeps the current drawable and lights it with
     * iconColor. SEQUENTIAL and any other mode reset the shuffle drawable and dim it with
     * tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * list view, the indicator and preferences. It toasts message when that is non-empty.
     * Switching to SEQUENTIAL only changes the mode fields; neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            // The local list is shuffled immediately when shuffle is turned on.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Reading the service's playlist when a service exists; with no service, only the local
        // list and preferences change.
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled too, unless the local playlist exists and matches
                // it.
                if (playlist == null || !audioPlaylist.matches(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        // Redraws the rows because shuffling may have changed their order.
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The stored name is what getShuffleMode and onPrepareOptionsMenu read back later.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Draws the repeat button for a mode. OFF shows the plain repeat icon dimmed with tintColor.
     * ONE_TRACK shows the repeat-one icon in iconColor. ALL_TRACKS shows the plain repeat icon in
     * iconColor. Unknown modes fall back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service through its setter, to the local playlist's field, to
     * the indicator and to preferences, then toasts message when it is non-empty. Each part is
     * skipped when its target is absent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads. With stream metadata, the title gets the
     * now-playing text after a blank line. The stream section lists status, listeners, peak,
     * maximum and bitrate on separate lines, and a non-zero online value counts as online. A
     * missing or empty result gives only the title and description. Artist, album and year come
     * from a file's tags; without them those sections stay hidden.
     */
    private void showTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        // Lines are joined with the platform line separator, which on Android is "\n".
        final String separator = System.getProperty("line.separator");
        // The stream branch is taken only for live-stream items whose result is non-null and not
        // the TrackInfo.empty() sentinel. The check is by reference, the same comparison the
        // metadata listener uses to mark a URI as bad.
        if (trackInfo != null && trackInfo != TrackInfo.empty() && audioItem.trackType.isLiveStream()) {
            String nowPlaying = trackInfo.getSongTitle();
            // Example: title "Radio" with now-playing "Song" becomes "Radio", two line breaks,
            // then "Song".
            if (nowPlaying.length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + nowPlaying;
            } else {
                trackInfoTitle = audioItem.title;
            }
            // The stream section is rebuilt from "" each time, so no earlier result carries over.
            trackInfoShoutcast = "";
            trackInfoShoutcast += trackInfo.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)});
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)});
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)});
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // The tag fields are read from trackInfo for every item type, including live streams,
        // whenever it is non-null. Null fields become "" so onPrepareDialog hides those sections.
        trackInfoArtist = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
        trackInfoAlbum = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
        trackInfoYear = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when playing is true and the service
     * holds this playlist. For example, while the service plays another playlist this screen still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = false;
        // isPlayingThisPlaylist is only consulted for a playing state; otherwise play is shown
        // without checking.
        if (playing) {
            isPlayingThisPlaylist = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Both buttons are found lazily. A button missing from the layout is skipped without
        // affecting the other.
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URI that differs from the recorded bad one. A null URI returns
     * false, so a live stream without a URI never starts a metadata fetch.
     */
    private boolean differsFromLastBad(String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the file at the cache
     * service's path for that URI exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * First step of the sound flow on systems that gate system-settings writes. It stores the
     * pending code and index, then asks for confirmation. OK opens the system write-settings
     * screen for this app's package with request code 50, and onActivityResult continues from
     * there. Cancel or dismissing the dialog clears the pending action.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This is the system action string for the
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS screen.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev657924.app648290"));
                        // Request code 50 is the value onActivityResult checks for this return.
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void adoptPlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service has no
        // playlist, newPlaylist is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the current local playlist, the new playlist
                // keeps its own index. Otherwise the service's current track is carried over, but
                // only if the service's list is the same playlist as the new one.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing an unrelated playlist, so it keeps that playlist and
                    // nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when the item at that index is the track
                    // the service reports as current.
                    int fileIndex = servicePlaylist.getCurrentIndex();
                    // When the index is -1, or points at a different track, the current item is
                    // searched for in the new list. Example: the service is on index 3, but the
                    // new list moved that track to 5; indexOf finds 5.
                    if (fileIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(fileIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // It tries indexOf on the item first, then falls back to indexOfUri
                            // with the item's URI.
                            fileIndex = newPlaylist.indexOf(audioItem);
                            if (fileIndex == -1) {
                                fileIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            fileIndex = -1;
                        }
                    }
                    // When no match is found (index -1), the new playlist keeps whatever index it
                    // already had.
                    if (newPlaylist.isValidIndex(fileIndex)) {
                        newPlaylist.setCurrentIndex(fileIndex);
                    }
                }
                // The new playlist takes over the service's state, so a list built from disk shows
                // the real playing, paused or stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            // Every path that reaches this line hands over the playlist and resets the start
            // position to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A tapped row starts playing. Negative indexes such as RecyclerView.NO_POSITION (-1) are
     * ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Builds a row's long-press menu. Each entry uses the action as its group and the row index as
     * its item id, which onContextItemSelected decodes. Invalid indexes get no entries. A null
     * item gets a generic header and no info entry, but the sound and share entries are still
     * added.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_ACTION_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the feature switch and a cellular radio, matching the
            // check in setAsSound.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(TRACK_ACTION_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(TRACK_ACTION_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(TRACK_ACTION_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(TRACK_ACTION_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist reports as this one. It does
     * not check the play state, so it is also true while paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Below API 23 (M) there is no runtime grant for system-settings writes, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * TelephonyManager counts as having a radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Replaces the refresh item's view with an indeterminate spinner. Before the menu exists, it
     * sets progressPending so onCreateOptionsMenu can show the spinner once the item is there.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
            return;
        }
        progressPending = true;
    }

    /**
     * Restores the refresh icon and clears progressPending in every case, so a spinner request
     * made before the menu existed is dropped too.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Brings the controller up to date with the service. The seek bar is looked up again on every
     * call because onStop clears it. Controls are enabled only when the service holds this
     * playlist; otherwise the bar is disabled and left as it is. With a track, max is the
     * duration, the title is set if the view was dropped, position and duration labels show "0:00"
     * for -1, and polling restarts while playing.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's units are whatever getDuration and getPosition return, so progress
                // values map straight back to seekTo.
                seekBar.setMax(audioService.getDuration());
                // A null trackTitleView is the signal, set by playTrackAt and onStop, that the
                // title needs refreshing from the service.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Polling begins one second later; progressUpdater keeps rescheduling itself while
                // playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on every call; only changes made by the user (fromUser) do
            // anything.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag seeks the service only while it still holds this playlist, and the
                    // time label follows the drag in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            // Reached only on the enabled path, so the buttons reflect the service's current
            // playing state.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
    }

    /**
     * Saves the current playlist to PLAYLIST_FILE through the manager. The playlist is published
     * as the manager's current one before the SAVE intent is sent, so the manager has it when it
     * handles the save.
     */
    private void savePlaylist() {
        Intent zIntent = new Intent("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.action.SAVE", null, this, Audio178987_PlaylistManager.class);
        zIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio178987_PlaylistManager.setCurrentPlaylist(playlist);
        startService(zIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The names of the possible parent activities come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent reachability is decided by the shared helper for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request 50). The result code is not used;
     * the grant is read again through canWriteSettings. When granted and an action is pending, the
     * flow continues with the storage permission step, otherwise the pending action is cleared.
     * Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                        permissionTrackIndex != -1) {
                    requestStorageThenSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the controller buttons. Play, pause and stop send intents only when a service exists.
     * Prev and next move the service when it holds this playlist, and otherwise only move the
     * local cursor and redraw the list. The shuffle button toggles between SEQUENTIAL and SHUFFLE,
     * and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the local playlist to the service and starts the current index.
                // Unlike playTrackAt, it does not turn off auto-advance.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no playlist, index 0 is sent and the service is handed a null
                        // playlist.
                        intent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                // Pause and stop are sent to the service whichever playlist it is holding.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio178987.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // audioService is non-null on the service branch, because isPlayingThisPlaylist
                // checked it.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio178987.this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Without the service, the local cursor moves so the next play starts from
                        // the new row.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio178987.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The current mode is read from preferences, not from the playlist, so the toggle
                // works before any playlist loads.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Example: stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
     * Dispatches a row's long-press action by group id, with the row index as item id. An id of -1
     * goes straight to the superclass. Groups this switch does not know return the superclass
     * result; known groups count as handled even when their guards do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int action_index = item.getItemId();
        if (action_index != -1) {
            switch (item.getGroupId()) {
                // The three sound actions check write-settings access first. If it is present they
                // move on to the storage step, otherwise they ask for settings access and
                // onActivityResult moves on later. Codes 1, 2 and 3 name the sound type through
                // every step.
                case TRACK_ACTION_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, action_index);
                        } else {
                            requestWriteSettingsThenSet(1, action_index);
                        }
                    }
                    break;
                case TRACK_ACTION_NOTIFICATION:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, action_index);
                        } else {
                            requestWriteSettingsThenSet(2, action_index);
                        }
                    }
                    break;
                case TRACK_ACTION_ALARM:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, action_index);
                        } else {
                            requestWriteSettingsThenSet(3, action_index);
                        }
                    }
                    break;
                // Shares a text description of the row through an ACTION_SEND chooser. With no
                // playlist or item, only an error toast is shown.
                case TRACK_ACTION_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(action_index);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                // Falls back to the app's label in the listening_to format when
                                // the description comes out empty.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppLabel.getLabel(Audio178987.this, Audio178987.this.appLabelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio178987.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio178987.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // The info action only records the item and shows progress dialog 3. The fetch
                // itself starts in onPrepareDialog for that dialog.
                case TRACK_ACTION_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(action_index);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // DOWNLOAD and SAVE_AS both fetch downloadable, non-live items. The only
                // difference is the last download() argument and the AUTOPLAY extra: true for
                // DOWNLOAD, false for SAVE_AS. Without a bound cache service, an intent to
                // AudioCacheService does the same work.
                case TRACK_ACTION_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(action_index);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() &&
                                    !selectedItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD", null, Audio178987.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case TRACK_ACTION_SAVE_AS:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(action_index);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() &&
                                    !selectedItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD", null, Audio178987.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a queued download needs the bound cache service; there is no intent
                // fallback for it.
                case TRACK_ACTION_REMOVE_FROM_QUEUE:
                    if (playlist != null &&
                            cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(action_index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // PLAY_ITEM and STREAM both go through playTrackAt.
                case TRACK_ACTION_PLAY_ITEM:
                    playTrackAt(action_index);
                    break;
                case TRACK_ACTION_STREAM:
                    playTrackAt(action_index);
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; other rows are ignored.
                case TRACK_ACTION_PAUSE:
                    if (audioService != null &&
                            playlist != null) {
                        boolean isPlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(action_index);
                        if (isPlayingThisItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio178987.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case TRACK_ACTION_STOP:
                    if (audioService != null &&
                            playlist != null) {
                        boolean isPlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(action_index);
                        if (isPlayingThisItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio178987.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds a row. For the track that is playing, the service seeks to 0 and the
                // cached position is reset. For any other row, only the cached resume position is
                // reset, which needs the cache service. The list is redrawn only when something
                // changed.
                case TRACK_ACTION_START_FROM_BEGINNING:
                    boolean needsRefresh = false;
                    if (audioService != null &&
                            playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(action_index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(action_index), 0);
                            }
                            needsRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(action_index), 0);
                                needsRefresh = true;
                            }
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, either directly through the bound cache service
                // or by sending a DELETE intent to AudioCacheService.
                case TRACK_ACTION_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(action_index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DELETE", null, Audio178987.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen. It inflates the controls, wires the buttons and the list, restores
     * dialog and menu state from the bundle, and obtains the playlist. An expandable playlist is
     * loaded in the background unless the manager is already busy; a fixed one is built from
     * resources right away. Finally it routes volume keys to music and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, which calls setContentView below, so the views exist from
        // here on.
        setToolbarTitle(R.string.Audio178987_activity_title);

        // The controls stub is inflated with the music_controls layout. When inflation returns
        // null, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own id instead of taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons are
        // only wired to onClick.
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
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because setHasFixedSize is called on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getLabelResId(this);
        }

        // Records whether a metadata fetch was interrupted by recreation; it forces a fresh
        // playlist load below.
        boolean wasGettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, key for key. A restored statusText immediately
        // becomes the visible title.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null restored item means the fetch was still running when state was saved.
            wasGettingTrackInfo = trackInfoItem != null;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-start of track 0 is turned off at creation.
        playFirstOnConnect = false;

        // The manager is idle: the playlist is obtained here.
        if (!Audio178987_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is worked out from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178987_track_types, R.array.Audio178987_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is used after an info dialog or fetch, and otherwise
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms).
                long maxAge = showingTrackInfo || wasGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {

                // The playlist cannot be expanded, so load it here and now
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = MY_PLAYLIST_NAME;
                // withResources gives a builder filled with the four track arrays. Its modes come
                // from preferences, so a fixed playlist still honours the stored shuffle and
                // repeat choices.
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio178987_track_files,
                        R.array.Audio178987_track_titles,
                        R.array.Audio178987_track_descriptions,
                        R.array.Audio178987_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateTrackList();
            }
        } else {
            // The manager is busy. On a fresh start the expandability flags are worked out here;
            // after recreation the restored values stand. The busy operation's broadcast will
            // deliver the playlist.
            if (savedInstanceState == null) {
                boolean canExpand = Playlist.isExpandable(this, R.array.Audio178987_track_types, R.array.Audio178987_track_files);
                playlistExpandable = canExpand;
                refreshNeeded = canExpand;
            }
            // A running expansion shows the spinner, or defers it until the menu exists.
            if (Audio178987_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads content into the contentAdLayout container.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's colours; onToolbarSwatchReady may recolour the controls
        // later.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog to fill. Id 3 is an indeterminate progress dialog shown
     * while metadata is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The info view is inflated once per created dialog; onPrepareDialog reuses it for
                // each showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so a later save does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Shown by the info action. Its onPrepareDialog starts the fetch, and
            // showTrackInfoDialog removes it.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and calls removeDialog(3), so the next
                        // showDialog(3) builds a new dialog and runs onPrepareDialog again. This
                        // happens only when a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * Inflates the options menu. The share item is pinned as an action with the share icon, or
     * removed when sharing is off. The refresh item is kept only when refreshNeeded is set; a
     * spinner deferred through progressPending is then shown on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is updated on every menu build, so spinner calls always target the
        // current menu's item or none.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with the superclass's three-argument overload, passing the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running metadata fetch, then drops the fetch item and the service reference.
     * Unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles options menu items. Share builds a message from the service's now-playing text, or
     * else describes the playlist's current item, or else uses the app label. Refresh saves the
     * scroll position and re-expands. The shuffle items leave handled false, so the superclass
     * also receives them. The repeat items count as handled only with a playlist.
     * goto_current_track only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Example: the service is playing a remote item titled "X" at URI "u", so the
                // message is the listening_to text for "X", a space, then "u".
                String message = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Now-playing text that is empty or equals the no_track string is not shared.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described when it
                    // has an index other than -1.
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved first, so updateTrackList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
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
            case R.id.goto_current_track:
                Toast.makeText(Audio178987.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position and state every time the screen leaves the foreground, and clears
     * the configuration-change flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configurationChanging = false;
    }

    /**
     * Prepares a managed dialog each time it is shown. For id 2 it fills the title and five
     * sections from the trackInfo fields. For id 3 it starts the metadata fetch or, when there is
     * no item, removes the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title becomes the track_has_no_title text, so the dialog never has
                    // a blank heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together when the string
                // is non-empty, and otherwise all three are hidden. Each view is null-checked on
                // its own, so a layout missing one part still works.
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
                } else {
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
                } else {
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
                } else {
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
                // The stream section is shown only when showTrackInfo built text for a live
                // stream.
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
                } else {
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
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // Scroll restore is posted so it runs after layout has measured the text.
                        // It is only set up when the description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams query the stream's metadata unless their uri is recorded in
            // lastBadHtml. Assets are read through an asset file descriptor, prefixed with the
            // playlist folder when one is set. All other items go to RemoteMetadataTask.
            final AudioItem item = trackInfoItem;
            // A null item, for example one never set or already cleared, means there is nothing to
            // fetch.
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A URI recorded as bad gets no network request; the dialog opens at once with
                    // the empty result, showing only title and description.
                    if (differsFromLastBad(item.uri)) {
                        // Keeps the item recorded so a save while the fetch runs can resume it
                        // after recreation.
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // An empty result (no usable status page) marks this URI as bad.
                                if (info == TrackInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfoDialog(item, info);
                            }
                        };
                        MetadataLoader metadataLoader = new MetadataLoader(listener);
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, TrackInfo.empty());
                    }
                } else {
                    // Files follow the same pattern: record the item, build a listener, choose a
                    // task by source.
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfoDialog(item, info);
                        }
                    };
                    // Example: folder "music" with URI "a.mp3" opens the asset "music/a.mp3". An
                    // empty or null folder uses the URI as is.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String resourceUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                resourceUri = folder + "/" + resourceUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(resourceUri)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Removal is posted rather than done inside onPrepareDialog.
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, read from
     * preferences, each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenuItem = item.getSubMenu();
            if (subMenuItem != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId;
                // Any mode other than SEQUENTIAL checks the on entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = subMenuItem.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenuItem = item.getSubMenu();
            if (subMenuItem != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // Unknown repeat modes check the off entry.
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenuItem.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues the sound flow after the system permission prompt. Codes 1, 2 and 3 call
     * setAsSound with the stored row index only when the first result is granted. An empty result
     * array, which can come from an interrupted request, counts as denied. Unknown codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every outcome, granted or not.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Re-syncs an expandable playlist on return from the background. The manager's stored status
     * decides: EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio178987_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, key for key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is written only when a fetch is still running.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog's scroll view and written only while the
        // dialog shows. Otherwise the key is absent and onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the receivers for player, ringtone and
     * playlist-manager broadcasts. Each receiver is registered only when its field is null, and
     * onStop nulls the fields, so each start registers each receiver once. Finishes with
     * updateSeekBarState, which leaves the bar disabled if the service has not connected yet; the
     * connection callback runs it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still waiting for its callback is not repeated.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The START action and PLAYER_TYPE 0 travel in the binding intent. The service is
            // created by BIND_AUTO_CREATE.
            Intent intent = new Intent("net.mivorio.dev657924.app648290.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track change and error, all in the
        // DEFAULT category.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev657924.app648290.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The bar is updated now, and again when the connection callback arrives.
        updateSeekBarState();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding it. The cache task is cancelled, the service is unbound if bound
     * or pending, and all three receivers are unregistered and nulled so the next onStart
     * registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding the playlist.
        if (playlistExpandable && !Audio178987_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending bind is released too, so a connection that arrives late does not outlive the
        // stop.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and found again later. A null trackTitleView also makes the
        // next seek-bar update refresh the title.
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and any deferred spinner request.
        hideRefreshProgress();
    }

    /**
     * Called when the toolbar colour swatch is ready. A swatch of -1 means none, and the controls
     * keep their background. titleTextColor goes to applyThemeColors, where -1 likewise means use
     * the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // The controls container is the inflated music_controls layout, which kept its own id.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class calls this to set the layout; audio_main must contain the controls stub, the
     * recycler and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev657924.app648290.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace the playlist, carry the stored
     * modes over, reconcile with the service and refresh the list and indicators. NOT_LOADED
     * starts an expansion. SAVED is ignored, and ERROR is handled as noted below.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old playlist. True when the service has no playlist or holds this one.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listFromFile = Audio178987_PlaylistManager.getCurrentPlaylist();
                if (listFromFile != null) {
                    playlist = listFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist carries the service's current track into the new list before
                    // updateTrackList redraws it.
                    adoptPlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back to disk straight away. The EXPANDED branch has
                    // no such call because the expand intent already requested a save.
                    savePlaylist();
                    // The playlist is handed to the service again only when it was empty or on
                    // this playlist, so a different playlist the service holds is left alone.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarState();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was available, so the list is built fresh from the resources.
                expandPlaylist();
            } else if ("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, without the save and the seek-bar and blink refresh.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio178987_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The service gets the new list only if it was empty or already on this
                    // playlist.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist was produced.
                hideRefreshProgress();
            } else if (!"net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, to stop the refresh progress; a STATUS that is
                // not a PlaylistStatus name counts as UNKNOWN.
                String message = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.fromName(message);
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player's broadcasts into the controller. Every action is ignored unless the
     * service holds this playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check also covers a null service, because isPlayingThisPlaylist requires one.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The state name must be a PlayerState constant; a missing extra makes valueOf throw
            // NullPointerException and an unknown name throws IllegalArgumentException.
            if ("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.STATE");
                intent.getIntExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);

                switch (playerState) {
                    // Preparing shows the new title, switches to the pause button, stops the blink
                    // with the time visible, and resets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and the time, switches to the play button and ends
                    // the blink. It blanks the title unless the title is already the no_track
                    // text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs updateSeekBarState, which also restarts the one-second polling,
                    // then switches to pause and ends the blink.
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts blinking the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so the current row can reflect the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes straight into the bar and the time label; a missing extra
                // reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev657924.app648290.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. A non-empty text that arrives while the
                // service is stopped is blanked, unless the title already reads no_track.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev657924.app648290.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an ERROR broadcast without a message
                // changes nothing. TRACK_CHANGED matches none of the branches.
                String errorMessage = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries' saved and playback states in line with the playlist and player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(), because doInBackground reads the activity's fields
         * through it without a null check.
         */
        Audio178987 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean dirty;
            // Returns true when any cache entry was changed, which makes onPostExecute redraw the
            // list. It returns false without a playlist or a bound cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = AudioPrefs.isCacheEnabled();
                boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item is compared only when the service holds this playlist;
                    // otherwise AudioItem.empty() stands in so no row counts as current.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    dirty = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel stops it
                    // between items.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameTrack(currentItem);
                            // Only URIs the cache knows are checked against the cache state.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The saved flag is cleared when caching is off or the file is
                                // gone. Example: caching disabled and an item marked saved gives
                                // setCached(uri, false) and dirty = true.
                                if (cacheItem.saved && !(cacheEnabled && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    dirty = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading; this does not mark the result dirty.
                                if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) && (!isSamePlaylist || !isSameTrack)) {
                                    // An entry still marked playing or streaming for a track that
                                    // is no longer current is set back to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. A stopped service changes nothing here.
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved flag is checked against the cache setting
                    // and the file on disk.
                    int itemCount = activity.playlist.size();
                    dirty = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved
                                    && !(cacheEnabled && activity.hasCachedFile(uri))) {
                                activity.cacheService.setCached(uri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            } else {
                dirty = false;
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and doInBackground reported a change.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
