/*
 * Shows one audio playlist in a RecyclerView and controls its playback by sending action intents
 * to a bound AudioService, with shuffle and repeat modes kept in SharedPreferences. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio178991_PlaylistManager, which returns it through a static getter and a broadcast. Player
 * broadcasts update the title, seek bar and buttons only while the service holds this playlist.
 * Row menus can set a sound after a permission round trip, share a track, manage the cache or open
 * a track info dialog filled by a background task, and that pending state is kept across
 * recreation.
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
 * The activity itself listens for clicks on the transport and mode buttons and takes the adapter's
 * row click and row menu callbacks. Playback commands go out as startService intents aimed at the
 * class of the bound audioService, using the action names that service returns.
 */
public class Audio178991 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    /**
     * Context menu group ids: onCreateItemMenu puts the action in the group id and the row
     * position in the item id, and onContextItemSelected switches on the group. The first three
     * also serve as permission request codes, so onRequestPermissionsResult can map the code back
     * to a sound type. Groups 15 and 17 are matched there by literal value.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * The cache groups 11 to 13 and 19 and the playback groups 14, 16 and 18 are handled in
     * onContextItemSelected. onCreateItemMenu adds entries for the track info, sound and share
     * groups.
     */
    private static final int CONTEXT_MENU_PLAY_AND_CACHE = 11;
    private static final int CONTEXT_MENU_CACHE_ONLY = 12;
    private static final int CONTEXT_MENU_CACHE_STOP = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;
    /**
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE are written by savePlaylistState into the
     * activity's own getPreferences file. REPEAT_MODE and PLAYLIST_MODE live in the named
     * SHARED_PREFERENCE file that getSavedRepeatMode and getSavedShuffleMode read.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String SHARED_PREFERENCE = "net.mivorio.dev657924.app648290.AudioActivity";
    /**
     * The manager gets one file name for load, save and expand. A playlist expanded with
     * SAVE_AFTER_EXPANDING therefore goes to the same file that a later loadPlaylist reads.
     */
    private static final String PLAYLIST_FILENAME = "Audio178991_playlist.json";
    /**
     * Managed dialog ids for showDialog. Showing DIALOG_TRACKINFO_LOADING starts the metadata
     * fetch in onPrepareDialog, and the fetch result replaces that dialog with DIALOG_TRACKINFO.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_TRACKINFO_LOADING = 3;
    /**
     * Extra keys for the SetRingtoneService intent: the AudioItem itself, the folder of the
     * playlist it belongs to, and a RingtoneManager type.
     */
    private static final String AUDIO_ITEM = "net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Request code for the system write-settings screen. It differs from the permission request
     * codes 1 to 3 and is checked in onActivityResult.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Keys for the saved-instance Bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so an open or loading track info dialog and the status line can be rebuilt after
     * recreation.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String ARTIST_TEXT = "TrackInfoArtist";
    private static final String TITLE_TEXT = "TrackInfoTitle";
    private static final String ALBUM_TEXT = "TrackInfoAlbum";
    private static final String YEAR_TEXT = "TrackInfoYear";
    private static final String SHOUTCAST_TEXT = "TrackInfoShoutcast";
    private static final String DESCRIPTION_TEXT = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SCROLLVIEW_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Stays -1 until onCreate fills in the app's label id.
     */
    int appLabelResId = -1;
    /**
     * Texts for the track info dialog, set by fillTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section. They are kept in the Bundle so the dialog can be refilled
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is set before the loading dialog is shown, read
     * when that dialog is prepared and saved under GETTING_TRACK_INFO. onTrackInfoResult, a
     * cancelled loading dialog or onDestroy clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Playlist shown by the list. onCreate builds it for fixed playlists, PlaylistManagerReceiver
     * replaces it with the manager's result, and onServiceConnected may swap in the service's own
     * instance; most methods check it for null.
     */
    private Playlist playlist;
    /**
     * Set when playerConnection connects and cleared in onDestroy. Callers check it for null
     * before sending commands.
     */
    private AudioService audioService;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads the offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * The running metadata fetch, kept so that the loading dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the info dialog. It is saved with the state and applied by a
     * posted scrollTo, and onTrackInfoResult resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open. Its OK button and cancel listener clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * activeColor colors the enabled controls and inactiveColor colors the mode indicators that
     * are off. Both start at this fixed value and are replaced by applyThemeColors, which runs at
     * the end of onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * The refresh action item, kept only when the options menu includes it. While it is null,
     * showLoadingIndicator records progressPending instead of changing the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved with the state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a loading indicator was requested before the refresh item existed;
     * onCreateOptionsMenu shows the indicator once the item is found.
     */
    private boolean progressPending;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0. onCreate resets
     * it to false.
     */
    private boolean refreshPending;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under STATUS_TEXT and compared with the no_track string when the player stops.
     */
    private String statusText;
    private boolean playlistExpandable;
    /**
     * boundToService is set in onServiceConnected; serviceStarting covers the time between
     * bindService and that callback. onStart binds only when both are false and onStop unbinds
     * when either is true, so no second bind starts while one is pending.
     */
    private boolean boundToService = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheStore pendingCacheTask;
    private boolean blinkVisible = false;
    /**
     * Looked up again on every updateSeekBar call and nulled in onStop; resetSeekBar looks it up
     * only when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily by setTrackTitle. Nulling it in playTrackAt and onStop makes the next
     * updateSeekBar set the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Kept in fields because updatePlayPauseButtons toggles these two on each player state change,
     * hiding one and showing the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound type and row position kept across the permission and settings round trips; -1 in
     * either means no request is pending. The paths that finish or abandon a request set both back
     * to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheCleanupTask cleanupTask;
    /**
     * URI of the last live stream whose status fetch gave TrackInfo.empty(). onPrepareDialog skips
     * a new fetch for that same URI and shows the empty result at once. It is kept in the saved
     * state under LAST_BAD7_HTML.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation recorded at the end of onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    protected RecyclerView recyclerView;

    /**
     * A single Toast reused by showToast, so a new mode message replaces the text of the one
     * already on screen.
     */
    private Toast toast = null;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so every instance of this activity shares it; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean firstRun = true;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Feature switches for the row context menu and the options share item. onCreateItemMenu adds
     * entries only for enabled features, and onContextItemSelected ignores a disabled group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Created with the activity on the main thread. Runnables posted by onTrackInfoResult and by
     * the asset error path therefore change dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share and status sentence for one item. The title is followed by a parenthesised
     * list of whichever of artist, album and year are present, then by the URI for remote items,
     * and the result is passed into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Example: title Song, no artist, album LP and year 1999 give Song (LP, 1999).
                // With only an artist A the result is Song (A).
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also carry their URI after a space, so the shared text includes
                // where the track comes from.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Without a title the URI is used on its own. Without either, the format string
                // gets an empty argument.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        // A null item also reaches this line, with an empty title.
        return getString(R.string.listening_to, title);
    }

    /**
     * Called on return from the system write-settings screen. The result code is not read;
     * canWriteSettings asks the system directly. If writing is now allowed, the pending request
     * goes on to the storage permission step; otherwise it is dropped. The call is forwarded to
     * the superclass in both cases.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingPosition != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A vibrantColor of -1 means no swatch was found, so the controls background stays unchanged.
     * themeColor goes to applyThemeColors, where -1 falls back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int themeColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The body is empty, so the superclass version does not run when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Delegates to the shared static helper with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of a sound request. It records type and position and asks for storage permission
     * if that is missing. When the permission is already granted, it maps the menu constant to a
     * RingtoneManager type and clears the pending fields; for example, CONTEXT_MENU_ALARM with
     * position 5 becomes setRingtoneOfType(5, TYPE_ALARM).
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingPosition = position;
        int perm = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the user has refused before, a confirm dialog explains the need before the
            // system prompt is shown again.
            if (needRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRingtoneType is used as the request code, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set; it reads the row from pendingPosition.
                                        ActivityCompat.requestPermissions(Audio178991.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        pendingRingtoneType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the request.
                                        pendingRingtoneType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system prompt opens at once with the menu
                // constant as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The fields are cleared after dispatch, also for a type outside the three, which does
            // nothing.
            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Before API 23 this permission is granted at install time, so only newer releases need the
     * settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step on devices that need write-settings access. It records the request and, on OK,
     * opens the system screen for this app's package. When the user comes back, onActivityResult
     * resumes the request or drops it.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingRingtoneType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this URI is fixed text. It has to equal the app's
                                // package name for the settings screen to show this app's switch.
                                intent.setData(Uri.parse("package:net.mivorio.dev657924.app648290"));
                                startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Last step of a sound request. It checks in turn that external storage is mounted, a playlist
     * exists, the position is valid and the track is not a live stream, and for the ringtone type
     * also that the device can place calls; each failed check shows a long toast. If all pass,
     * SetRingtoneService does the work, and its results arrive as RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setRingtoneOfType(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An invalid position, including -1 left in pendingPosition, ends in the
                // could-not-get-item toast rather than an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the call ringtone is refused there.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(AUDIO_ITEM, item);
                        intent.putExtra(AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static setter before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.action.SAVE",
                null, this, Audio178991_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio178991_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved file, passing maxAgeMillis as MAX_AGE_MILLISECS. The
     * answer arrives as PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED; on the latter,
     * PlaylistManagerReceiver expands the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.action.LOAD",
                null, this, Audio178991_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets up the screen in a fixed order: controls and buttons, the list, restored state, then
     * the playlist source. This order means refreshPlaylistView already has a recyclerView and
     * layoutManager when a fixed playlist is built here. Colors are applied last, after the
     * control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio178991_activity_title);
        // The controls are a ViewStub that is swapped for the music_controls layout.
        // setInflatedId(View.NO_ID) lets the inflated root keep the id it has in that layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields for updatePlayPauseButtons; the other
        // buttons only need their click listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler view. Nothing here checks it for null, and later
        // methods use it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getLabelResId(this);
        }
        boolean isDialogRestored;
        // isDialogRestored is true when a fetch was in progress or the info dialog was open. It
        // decides below how old a saved playlist may be before it is reloaded.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            isDialogRestored = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TITLE_TEXT);
            trackInfoAlbum = savedInstanceState.getString(ALBUM_TEXT);
            trackInfoArtist = savedInstanceState.getString(ARTIST_TEXT);
            trackInfoYear = savedInstanceState.getString(YEAR_TEXT);
            trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST_TEXT);
            trackInfoDescription = savedInstanceState.getString(DESCRIPTION_TEXT);
            trackInfoScrollY = savedInstanceState.getInt(SCROLLVIEW_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Shows the saved status line at once, before the service connects and sends new text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            isDialogRestored = false;
        }
        refreshPending = false;
        // When the manager is idle, this instance decides where the playlist comes from. When the
        // manager is busy with an earlier request, only the flags are set on a fresh start, and
        // during an expansion the spinner is requested. The manager's broadcast is handled by
        // PlaylistManagerReceiver, which onStart registers.
        if (!Audio178991_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178991_track_types, R.array.Audio178991_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Only reload a saved playlist older than a day unless a track info dialog is being restored
                loadPlaylist((!showingTrackInfo && !isDialogRestored) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built here synchronously from the four resource
                // arrays, with the saved shuffle and repeat modes. No manager service is involved,
                // and the list is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio178991/playlist_648290_657924_178991";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio178991_track_files, R.array.Audio178991_track_titles,
                        R.array.Audio178991_track_descriptions, R.array.Audio178991_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178991_track_types, R.array.Audio178991_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio178991_PlaylistManager.isExpanding(this)) {
                showLoadingIndicator();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        // lastRotation stays -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * statusText is updated even when the view is not found, so the text is still saved with the
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Pressing back or touching outside reaches cancelClickListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelClickListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelClickListener)
                .create()
                .show();
    }

    /**
     * info is compared by reference. Only null or the object returned by TrackInfo.empty() counts
     * as no data.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        // Only a live stream with real metadata gets the song title and the server status block.
        // Example: item title Radio and song Tune give Radio, a blank line, then Tune. A
        // serverStatus of 0 reads as offline and any other value as online, followed by the
        // listener counts and bitrate, one per line.
        if ((info != null) && (info != TrackInfo.empty()) && item.trackType.isLiveStream()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    separator + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                    separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                    separator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                    separator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            // Files, and streams without data, keep the plain item title. The empty status text
            // makes onPrepareDialog hide that section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year come from a file's tags; without them onPrepareDialog hides those sections.
        trackInfoArtist = info != null && info.artist != null ? info.artist : "";
        trackInfoAlbum = info != null && info.album != null ? info.album : "";
        trackInfoYear = info != null && info.year != null ? info.year : "";
        // The description comes from the playlist item, not from the fetched metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Starts playback of one row. It marks the index as current, hands the whole playlist to the
     * service with start position 0 and auto-advance off, then sends the play action with
     * TRACK_INDEX. Nothing is sent when the adapter has no item at that index or no service is
     * connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next updateSeekBar to rewrite the title from the service.
            trackTitleView = null;
            // Without a live binding, the same intent is used to bind again and onServiceConnected
            // refreshes the seek bar. With a binding, the seek bar is refreshed at once.
            if (!boundToService) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Attaches the playlist to the adapter, creating the adapter on first use. It then scrolls to
     * the row that savePlaylistState stored in LIST_INDEX.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178991);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int index = pref.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist. Example: if the service is paused on this same playlist, the
            // user's place is kept; if it is paused on another one, playback switches to row 0.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Re-expands the playlist from resources in the manager service. An empty playlist carrying
     * the id and the saved modes goes over the static setter, and the intent carries the four
     * resource ids and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio178991_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id as the fixed build in onCreate.
        expander.id = "Audio178991/playlist_648290_657924_178991";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio178991_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178991_track_files);
        expandIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178991_track_titles);
        expandIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178991_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178991_track_types);
        expandIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showLoadingIndicator();
    }

    /**
     * Turns the refresh item into an indeterminate progress view. Before the options menu exists,
     * the request is only remembered in progressPending, and onCreateOptionsMenu replays it.
     */
    private void showLoadingIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag even when there is no item, so a later menu build does not show an
     * old spinner.
     */
    private void hideLoadingIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException. setRingtoneOfType, the only caller, receives only these three
     * types.
     */
    private String getRingtoneTypeName(int type) {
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
     * Null or empty messages are ignored. The single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets activeColor from the given color, or from the toolbar theme's text color when given -1;
     * if that theme attribute does not resolve, activeColor keeps its old value. Transport buttons
     * and the time and title texts get activeColor. The shuffle and repeat indicators start at
     * inactiveColor and are recolored per mode by updateShuffleIndicator and
     * updateRepeatIndicator.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // inactiveColor equals activeColor unless the toolbar theme resolves, in which case
        // ThemeUtils derives a separate color from activeColor.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * The group id selects the action and the item id is the row position. An item id of -1 goes
     * straight to the superclass, and unknown groups return the superclass's answer. Each group
     * handled here reports the event as consumed, even when a guard stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int index = item.getItemId();
        if (index == -1) {
            consumed = super.onContextItemSelected(item);
        } else {
            int context = item.getGroupId();
            switch (context) {
                // When settings can be written, the request goes straight to the storage
                // permission step. Otherwise the write-settings screen comes first, and
                // onActivityResult continues from there.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_ALARM, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_ALARM, index);
                        }
                    }
                    break;
                // Sends a plain-text ACTION_SEND built by describeTrack, falling back to the
                // listening_to text with the app label. A missing playlist or item shows a toast
                // instead, and no share activity is started.
                case CONTEXT_MENU_SHARE:
                    if (contextShareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String text = describeTrack(shareItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppLabel.getLabel(this, appLabelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows the loading dialog; onPrepareDialog for that
                // dialog starts the fetch.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.trackType.isLiveStream();
                            pendingTrackInfoItem = infoItem;
                            showDialog(DIALOG_TRACKINFO_LOADING);
                        }
                    }
                    break;
                // Asks for a download with autoplay on; only downloadable items that are not live
                // streams qualify. With the cache service bound the call is direct; otherwise a
                // DOWNLOAD intent with AUTOPLAY true starts the cache service.
                // CONTEXT_MENU_CACHE_ONLY below does the same with autoplay off.
                case CONTEXT_MENU_PLAY_AND_CACHE:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        if ((playItem != null) && playItem.isDownloadable() && !playItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(playItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", playItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_ONLY:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Stopping a download needs the bound cache service; unlike downloads, there is no
                // intent fallback.
                case CONTEXT_MENU_CACHE_STOP:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the row.
                case CONTEXT_MENU_PLAY:
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;
                // Pauses only when the service holds this playlist and the row is its current
                // track, so the menu on another row cannot pause what is playing. Group 17 below
                // sends the stop action under the same check.
                case CONTEXT_MENU_PAUSE:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinds a row to the start. For the service's current track, the player seeks to
                // 0 and the cache position is cleared. For any other row only the cache position
                // is cleared, which needs the cache service. The list is redrawn when something
                // changed.
                case CONTEXT_MENU_RESET:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly when the cache service is bound and through a
                // DELETE intent otherwise.
                case CONTEXT_MENU_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem removeItem = playlist.getItem(index);
                        if (removeItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(removeItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", removeItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            consumed = true;
        }
        return consumed;
    }

    /**
     * Shows share as an action when it is enabled and keeps the refresh item only when
     * needRefreshAction is set. A spinner requested earlier is shown now that the item exists. The
     * base class's three-argument onCreateOptionsMenu finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showLoadingIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share builds its text from the service when it has a track, else from the playlist's current
     * item, and falls back to the app label. Stop sends the stop action, and refresh saves the
     * list position and re-expands. The shuffle items leave handled false, so the superclass also
     * sees them; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    // Remote tracks add their URI, with a space after any title text.
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // Falls back to the listening_to text built from AppLabel.getLabel when nothing
                // describes the track.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The list position is saved first, so the redraw after expansion scrolls back to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The request code is the menu constant passed to requestPermissions, and the row comes from
     * pendingPosition. A denial does nothing. The pending fields are cleared afterwards for every
     * code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * Saves the info dialog texts and flags. The pending item is written only when present, so
     * onCreate reads null otherwise. The scroll offset is read from the open dialog's ScrollView
     * only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    savedState.putInt(SCROLLVIEW_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedState.putString(TITLE_TEXT, trackInfoTitle);
        savedState.putString(ALBUM_TEXT, trackInfoAlbum);
        savedState.putString(ARTIST_TEXT, trackInfoArtist);
        savedState.putString(YEAR_TEXT, trackInfoYear);
        savedState.putString(SHOUTCAST_TEXT, trackInfoShoutcast);
        savedState.putString(DESCRIPTION_TEXT, trackInfoDescription);
        savedState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Writes the first fully visible row, the playlist's player state and its current index with a
     * synchronous commit. Example: if row 7 is the first fully visible row, 7 is stored and
     * refreshPlaylistView later scrolls back to it. NO_POSITION, as on an empty list, stores 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX, pos);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Binds to AudioService once, guarded by both flags, with the START action and player type 0.
     * It then registers the three receivers that onStop unregisters and refreshes the seek bar,
     * which stays disabled until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!boundToService && (!serviceStarting)) {
            serviceStarting = true;
            Intent service = new Intent("net.mivorio.dev657924.app648290.audio.action.START", null, this, AudioService.class);
            service.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
            bindService(service,
                    playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The null check keeps each receiver from being registered twice; onStop unregisters it
        // and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev657924.app648290.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cleanup task, unbinds, unregisters the receivers and drops cached views, so
     * onStart and updateSeekBar set them up again. hideLoadingIndicator also clears
     * progressPending.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio178991_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }
        // Unbinds even while the bind is still pending, because bindService has already been
        // called.
        if (boundToService || serviceStarting) {
            unbindService(playerConnection);
            boundToService = false;
            serviceStarting = false;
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
        trackTitleView = null;
        seekBar = null;
        hideLoadingIndicator();
    }

    /**
     * Applies only to expandable playlists. After an EXPANDED status the playlist is expanded
     * again, and after SAVED the saved file may be reloaded; any other status leaves the current
     * list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio178991_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load playlist if it's older than a day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that state is being retained across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Supplies the layout for the base class's content view step.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs each time a managed dialog is about to show. For the info dialog, it fills the title
     * and shows each of the artist, album, year, status and description sections, with heading and
     * divider, only when its text is non-empty. For the loading dialog, it starts the fetch that
     * ends in onTrackInfoResult.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView trackText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackText.setText(trackInfoTitle);
                    } else {
                        // A null or empty title shows the track_has_no_title text.
                        trackText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new description text is
                        // laid out. Only this branch restores the saved offset.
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACKINFO_LOADING) {
            // There are three sources: live streams use MetadataLoader on the URI, asset tracks
            // use AssetMetadataTask on an opened file descriptor, and other tracks use
            // RemoteMetadataTask on the URI. Each listener calls onTrackInfoResult.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A URI that last gave an empty result is not fetched again; the empty result
                    // is shown at once.
                    if (differsFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataLoader loader = new MetadataLoader(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // An empty result (no usable status page) marks this URI as bad.
                                if (info == TrackInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                onTrackInfoResult(item, info);
                            }
                        });
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoResult(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            onTrackInfoResult(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask reader = new AssetMetadataTask(listener);
                        trackInfoTask = reader;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder audio and uri a.mp3 open audio/a.mp3. A null or
                            // empty folder opens a.mp3 as given.
                            String assetPath = folder != null && (!"".equals(folder)) ? folder + "/" + path : path;
                            reader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the same steps as onTrackInfoResult
                            // are posted with an empty TrackInfo. The info dialog then shows only
                            // the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACKINFO_LOADING);
                                        fillTrackInfo(item, TrackInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask reader = new RemoteMetadataTask(listener);
                        trackInfoTask = reader;
                        reader.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the loading dialog is closed
                // on the next main-thread turn.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACKINFO_LOADING);
                    }
                });
            }
        }
    }

    /**
     * Creates dialogs for showDialog. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo so a later save does not
     * reopen the dialog. Cancelling the loading dialog stops the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACKINFO_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled. removeDialog makes the next showDialog
                        // build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACKINFO_LOADING);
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
     * Checks the shuffle and repeat submenu items from the saved preferences, not from the
     * playlist. A repeat mode with no matching case checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = (item != null) ? item.getSubMenu() : null;
        if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            MenuItem checked = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checked != null) {
                checked.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        subMenu = (item != null) ? item.getSubMenu() : null;
        if (subMenu != null) {
            int id;
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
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
            MenuItem checked = subMenu.findItem(id);
            if (checked != null) {
                checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns false for a null URI, so such an item is treated like a known bad one. Example: when
     * lastBadHtml holds the same string as uri, the result is false and no fetch starts.
     */
    private boolean differsFromLastBad(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Clears the task and pending item on the calling thread, then posts the rest to the handler:
     * close the loading dialog, fill the texts, reset the scroll, mark the dialog as shown and
     * open it.
     */
    void onTrackInfoResult(final AudioItem fromItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACKINFO_LOADING);
                    fillTrackInfo(fromItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    differsFromLastBad(fromItem.uri);
                }
            });
        }
    }

    /**
     * Fills a row's context menu, using the action as group id and the row position as item id.
     * The track info entry needs a non-null item, and the ringtone entry also needs phone service.
     * An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play sends the play action with the playlist's current index, or 0 without a playlist.
     * Previous and next go to the service when it holds this playlist; otherwise only the local
     * playlist's current index moves and the list is redrawn. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play action, so the index refers
                    // to these rows.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
            }
        }
    }

    /**
     * Enables the seek bar only while the service holds this playlist. The maximum is the duration
     * and the progress is the current position, and a value of -1 for either is shown as 0:00.
     * While the service is playing, progressUpdater is scheduled one second out. User drags seek
     * the service, and the play and pause buttons follow the service state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only after the cached view was dropped, so text set
                    // from broadcasts is not overwritten on every call.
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Zeroes the bar and the current time after the player stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Needs currentTimeView to have been looked up already; the view is made visible as the
     * blinker starts.
     */
    private void startProgressBlinker() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopProgressBlinker() {
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * False without a bound cache service or a non-empty URL. Otherwise it checks whether the file
     * exists at the path the cache service gives for that URL.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the current track position when it matches.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only when the service is connected and the new playlist is non-null. Both callers
        // assign playlist before calling, so matches(playlist) compares the service's list with
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service list neither matches nor is the same playlist, the method
                // returns and the service keeps its own list.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the track the service is
                    // on. Otherwise the track is searched in the new list by item, then by URI.
                    // Example: an item not found by identity but found by URI at 4 sets index 4; a
                    // track not found at all leaves the index unchanged.
                    int pos = current.getCurrentIndex();
                    if ((pos == -1) || !AudioItem.isSameTrack(current.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise. Playing another playlist
     * counts as not playing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean match = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist p = audioService.getPlaylist();
            if (playlist.isSamePlaylist(p)) {
                match = true;
            }
        }
        return match;
    }

    /**
     * Reads the saved name with OFF as the default. valueOf throws for a stored name that is not a
     * RepeatMode constant, and the fallbacks below apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE, MODE_PRIVATE);
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    pref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Applies the mode to the service and the playlist, updates the indicator, saves the name
     * synchronously and shows the message when one is given. Menu items pass null to skip the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon in activeColor, and ALL_TRACKS uses the plain repeat icon
     * in activeColor. OFF and any other mode use the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same lookup as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE, MODE_PRIVATE);
        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    pref.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Turning shuffle on reshuffles the activity's playlist, and the service's list too unless it
     * matches the activity's. Switching to SEQUENTIAL only changes the mode fields. Then the list
     * is redrawn, the indicator updated, the mode saved and the message shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!p.matches(playlist))) {
                    p.shuffle();
                }
            }
        }
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIndicator(shuffleMode);
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only recolors it to activeColor. The other modes reset
     * the icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's entries in line with the
     * files on disk, the preferences and the player state. It returns whether anything changed, so
     * onPostExecute can redraw the list. The activity field must be assigned before execute,
     * because doInBackground reads it without a null check.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio178991 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            // Does nothing without a playlist and a bound cache service.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = AudioPrefs.isCacheEnabled();
                boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled, which onStop does.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSame = item.isSameTrack(current);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A saved entry is unmarked when caching is off or its file no
                                // longer exists.
                                if (cacheItem.saved && !(cacheEnabled && activity.cachedFileExists(url))) {
                                    activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // Queued entries start downloading when auto download is on.
                                // Entries still marked PLAYING or STREAMING that are not the
                                // service's current track on this list are set to STOPPED.
                                if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                        && (!sameList || !isSame)) {
                                    activity.cacheService.setStatus(url, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing and PAUSED while paused. A stopped player leaves the
                            // entry unchanged.
                            if (sameList && isSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved-file check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).saved
                                    && !(cacheEnabled && activity.cachedFileExists(url))) {
                                activity.cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        /**
         * A cancelled task, or one with no changes, leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object changedObject) {
            Boolean changed = (Boolean) changedObject;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Updates the controls from player broadcasts, but only while the service holds this playlist;
     * broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to be a PlayerState name; a missing or unknown
                    // name throws.
                    switch (AudioService.PlayerState.valueOf(stateValue)) {
                        // Preparing shows the pause button at once and zeroes the progress
                        // display.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startProgressBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startProgressBlinker();
                            // Stopping clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startProgressBlinker();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopProgressBlinker();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change so that the rows reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar only when updateSeekBar has found it.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev657924.app648290.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("net.mivorio.dev657924.app648290.broadcast.ERROR".equals(action)) {
                    // An error replaces the title with its message.
                    String message = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the field, takes the
     * saved modes, is synced to the service and shown; only a loaded playlist is saved back.
     * NOT_LOADED expands from resources, and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before playlist is replaced, so it tells whether the
                // service held no list or the previous one. In that case the service gets the new
                // list below.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio178991_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves everything unchanged.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // The blinker is stopped when the service is paused on this list.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        stopProgressBlinker();
                    }
                }
            } else if ("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio178991_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideLoadingIndicator();
            } else if ("net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // A name that is not a PlaylistStatus constant counts as UNKNOWN. A missing
                    // extra is skipped by the null check.
                    PlaylistStatus status = PlaylistStatus.fromName(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideLoadingIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binding callbacks. On connect, the service reference is taken from the ServiceBinder and the
     * seek bar is set up. A non-empty service list that is the same playlist then replaces the
     * activity's, so both share one object. A null or empty service list is replaced by the
     * activity's list, and a different non-empty list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            boundToService = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                stopProgressBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                }
                // A pending refresh starts track 0 now that commands can be sent.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            boundToService = false;
        }
    };

    /**
     * On connect, the cache service loads its state from Audio178991_cache.dat. On disconnect, the
     * bound flag and the pending task are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio178991_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick flips the current time between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
     * space, so the layout does not shift. blinkVisible holds the state the next tick applies.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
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
     * Polls the position once a second and reposts itself while the service is playing. It stops
     * rescheduling once playback stops, and does nothing after onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
