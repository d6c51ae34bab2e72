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
 * Activity that shows the list of audio tracks and controls their playback.
 */
public class Audio178983 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    private static boolean sLoggingEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /** Background color of the toolbar swatch. */
    private int toolbarColor;
    /**
     * -1 means not resolved yet, and onCreate replaces it with AppLabel.getLabelResId.
     */
    int appLabelResId = -1;
    /** Tint color to apply to the playback controls */
    private int defaultTint = -536870913;
    /** Tint color to apply to the shuffle and repeat icons */
    private int inactiveTint = -536870913;
    /**
     * URI of the last live stream whose status lookup returned TrackInfo.empty(); onPrepareDialog
     * skips the network lookup for that URI. It is saved under the key "LastBad7Html" so
     * recreation keeps it, and it is volatile so a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * Created in onCreate together with recyclerView; savePreferences reads the first fully
     * visible row from it and updatePlaylistView scrolls it back to the stored row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up in onCreate; several methods call recyclerView.getAdapter() without a null check,
     * so they must not run before onCreate.
     */
    protected RecyclerView recyclerView;
    private boolean retainingInstance;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the view, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for a new
     * track.
     */
    int trackInfoScrollY;
    /**
     * Track whose info lookup is pending. While non-null it is saved as "GettingTrackInfo", so a
     * recreated activity reopening dialog 3 starts the lookup again; showTrackInfo and the
     * progress dialog's cancel clear it.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * True while dialog 2 is on screen; its OK button and cancel clear it. onCreate uses it to ask
     * the playlist manager for a fresh load (max age 0) instead of one up to a day old.
     */
    boolean showingTrackInfo;
    /**
     * Texts for dialog 2, filled by showTrackInfo and read by onPrepareDialog; all are saved and
     * restored so a rotated dialog shows the same content.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
        trackInfoDescription;
    /**
     * Running info lookup, if any. Cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle. It is saved and restored, and the service receiver
     * compares it with the no_track string to decide whether to blank the title after a stop.
     */
    private String statusText;
    /**
     * Remembers a showProgress call made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is available.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item, whose action view becomes a spinner during expansion; null when the menu
     * is not built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the track arrays must be expanded by the playlist manager service. It decides
     * whether onRestart reloads or re-expands and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updatePlaylistView or service connection starts track 0 and clears the
     * flag.
     */
    private boolean pendingRefresh;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Service instance from playerConnection; null until connected and again after onDestroy, so
     * every use checks it first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection; bindRequested turns true as soon as bindService is
     * called. Together they stop onStart from binding twice and let onStop unbind a bind that has
     * not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Cache service from cacheConnection. Download and delete actions fall back to starting
     * AudioCacheService with an intent while this is null; cancelling a download needs it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private Audio178983.CacheSyncTask syncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore pendingCacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate both the context menu entries added in onCreateItemMenu and the actions run
     * in onContextItemSelected; shareOptionEnabled gates the toolbar share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * One toast reused for status messages, so a quick series of shuffle or repeat taps replaces
     * the text instead of queuing several toasts.
     */
    private Toast statusToast = null;
    /**
     * pendingRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingItemIndex the playlist position, carried across the permission dialogs, the system
     * settings screen and the runtime permission request; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Bound to the thread that builds the activity; used to post dialog removal and display from
     * lookup callbacks and from inside onPrepareDialog.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share or "listening to" text as title followed by the present extras in
     * parentheses, then the URI for remote items. For example title "Song", artist "A", no album
     * and year "1999" gives "Song (A, 1999)"; a remote item then gets " " and its URI added. An
     * item with no title uses only its URI, and a null item leaves the inner text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String extrasText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; otherwise the title stands alone.
                if (artistPresent || albumPresent || yearPresent) {
                    extrasText = title + " (";
                    String extras;
                    if (artistPresent) {
                        extras = artist;
                        if (albumPresent) {
                            extras = artist + ", " + album;
                        }

                        if (yearPresent) {
                            extras = extras + ", " + year;
                        }
                    } else if (albumPresent) {
                        extras = album;
                        if (yearPresent) {
                            extras = album + ", " + year;
                        }
                    } else {
                        extras = year;
                    }

                    extrasText = extrasText + extras + ")";
                } else {
                    extrasText = title;
                }

                // Remote items also carry their URI so the recipient of a share can open the
                // stream.
                if (item.isRemote()) {
                    if (extrasText.length() > 0) {
                        extrasText = extrasText + " ";
                    }

                    extrasText = extrasText + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    extrasText = item.uri;
                }
            }
        }

        // The built text is always passed through the listening_to format string, even when it is
        // empty.
        return this.getString(R.string.listening_to, extrasText);
    }

    /**
     * Second permission step of setting a sound: it records the request, then either asks for
     * WRITE_EXTERNAL_STORAGE (through a rationale dialog when the platform advises one, or
     * directly) or, when already granted, calls setRingtone at once. A permission request uses the
     * sound kind 1, 2 or 3 as its request code, so onRequestPermissionsResult can tell which sound
     * type to set.
     */
    private void ensureStorageAndSetRingtone(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Both buttons share one listener: the positive one asks for the permission with
                // the stored code, while the negative button, any other button and a cancel clear
                // the pending request.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio178983.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed, so the system prompt appears directly; the result comes
                // back in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm. Any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
            }

            // The request finished here, so the pending state is cleared; onActivityResult relies
            // on -1 meaning nothing is waiting.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Buttons send intents to the service class rather than calling it, so the service handles
        // each action in its own start-command path.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this screen's list to the service first and starts from position
                    // 0 at the list's current index, or index 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is already playing this list, previous and next go to the
                // service; otherwise only this screen's cursor moves and the list is redrawn so
                // the highlight follows, without starting playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id carries the playlist index set in onCreateItemMenu. -1 means the item was
        // not added here, so it goes to super.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            // Groups are the ones onCreateItemMenu uses (1 ringtone, 2 notification, 3 alarm, 4
            // share, 6 info) plus 11 to 19 for cache and playback actions; unhandled groups fall
            // to super.
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs write-settings access first; without it the user is
                    // sent to the system settings screen and onActivityResult continues the chain.
                    // The item is reported handled even when the action is disabled.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSetRingtone(1, menuItemIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSetRingtone(2, menuItemIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSetRingtone(3, menuItemIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        String shareText = "";
                        Intent sendIntent = null;
                        // Shares text built from the selected row rather than from the playing
                        // track, and only starts the share chooser when an item was found.
                        if (this.playlist != null) {
                            AudioItem playingItem = this.playlist.getItem(menuItemIndex);
                            if (playingItem != null) {
                                shareText = this.buildNowPlayingText(playingItem);
                                // When the built text is empty the app label from AppLabel is
                                // shared inside listening_to instead.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppLabel.getLabel(this, this.appLabelResId));
                                }

                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    handled = super.onContextItemSelected(item);
                    break;
                case 6:
                    // Stores the selected item and opens the progress dialog; onPrepareDialog for
                    // dialog 3 reads trackInfoItem and starts the matching lookup.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            boolean isStream = selectedItem.trackType.isLiveStream();
                            this.trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Queues a download with autoplay on (the third argument, matching the AUTOPLAY
                // extra of the intent fallback). Live streams and items that are not downloadable
                // are skipped, and without a bound cache service the request goes to
                // AudioCacheService as a DOWNLOAD intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent fetcher = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                fetcher.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", selectedItem.uri);
                                fetcher.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", true);
                                this.startService(fetcher);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as the previous group but with autoplay off.
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent fetcher = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                fetcher.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", selectedItem.uri);
                                fetcher.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", false);
                                this.startService(fetcher);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling works only through a bound cache service; there is no intent
                    // fallback, so the action does nothing before the cache connection exists.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            this.cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Both groups start playback of the selected row through playTrackAt.
                case 14:
                    handled = true;
                    this.playTrackAt(menuItemIndex);
                    break;
                case 15:
                    handled = true;
                    this.playTrackAt(menuItemIndex);
                    break;
                case 16:
                    // Pauses only when the service holds this list and the selected row is its
                    // current track; auto advance is switched off before the pause intent is sent.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(menuItemIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoAdvance(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    // Stops under the same conditions as pause: this list in the service and the
                    // selected row current.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(menuItemIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoAdvance(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 18:
                    // Rewinds the selected track: the current track is also seeked to 0 in the
                    // service, while any other track only has its cached resume position reset.
                    // The list is redrawn only when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean viewNeedsUpdating = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(menuItemIndex)) {
                            viewNeedsUpdating = true;
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoAdvance(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(menuItemIndex), 0);
                            }
                        } else if (this.cacheService != null) {
                            viewNeedsUpdating = true;
                            this.cacheService.setPosition(this.playlist.getUri(menuItemIndex), 0);
                        }

                        if (viewNeedsUpdating) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    // Deletes the cached copy, directly through the bound cache service or via a
                    // DELETE intent to AudioCacheService.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent fetcher = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                fetcher.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", selectedItem.uri);
                                this.startService(fetcher);
                            }
                        }
                    }
                    handled = true;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio178983_activity_title);
        Object musicControlStub = this.findViewById(R.id.music_controls);
        Object musicControlsView = null;
        // The music controls live in a ViewStub; if inflation yields no view the stub is hidden so
        // it takes no space.
        if (musicControlStub != null) {
            ViewStub stub = (ViewStub) musicControlStub;
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id it has in the music_controls
            // layout. onToolbarSwatchReady finds the bar again by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button fields may be set already; otherwise they are looked up here and get this
        // activity as click listener, and a missing button is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must exist in audio_main; fixed size lets it skip relayout when only
        // row content changes.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; the share actions pass it to AppLabel.getLabel for the fallback text.
        if (this.appLabelResId == -1) {
            this.appLabelResId = AppLabel.getLabelResId(this);
        }

        boolean isGeneratingTrackInfo = false;
        // Restore the state saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Keys here must match those written in onSaveInstanceState. A non-null
            // "GettingTrackInfo" means a lookup was in progress, which later forces a fresh
            // playlist load.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                isGeneratingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text straight away avoids a blank title until the service
            // reports again.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingRefresh = false;
        // Only starts its own load when the manager is neither loading nor expanding, so a
        // rotation during a load does not start a second one.
        if (!Audio178983_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178983_track_types, R.array.Audio178983_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day (86,400,000 ms) on a normal start; 0 while the info dialog is shown or a
                // lookup is being restored. The value goes to the manager as MAX_AGE_MILLISECS.
                long maxAge = !this.showingTrackInfo && !isGeneratingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes and then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio178983/playlist_648290_657924_178983";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio178983_track_files, R.array.Audio178983_track_titles, R.array.Audio178983_track_descriptions, R.array.Audio178983_track_types);
                tracks.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.updatePlaylistView();
            }
        } else {
            // With the manager busy, the flags are computed only on a fresh start because a
            // restored bundle already holds them; the playlist arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178983_track_types, R.array.Audio178983_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio178983_PlaylistManager.isExpanding(this)) {
                // Shows the spinner only for an expansion; showProgress defers it until the menu
                // exists.
                this.showProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
        // Remember the current display rotation
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            // A null display leaves lastRotation at -1.
            this.lastRotation = display.getRotation();
        }

        // Apply the default theme colors to the controls
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                Audio178983.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio178983.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        // Cancelling the progress dialog stops the lookup, forgets the item so it
                        // is not saved, and discards the cached dialog. Nothing happens when no
                        // task exists.
                        public void onCancel(DialogInterface dialog) {
                            if (Audio178983.this.trackInfoTask != null) {
                                Audio178983.this.trackInfoTask.cancel(true);
                                Audio178983.this.trackInfoTask = null;
                                Audio178983.this.trackInfoItem = null;
                                Audio178983.this.removeDialog(3);
                            }
                        }
                    });
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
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

        // The refresh item is kept only for expandable playlists, and its reference lets
        // showProgress swap in a spinner. A spinner requested before the menu existed is shown
        // now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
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
        // Class names of the parent activities come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" argument whether the parent can be reached.
        return activityHelper.isParentReachable(this, "material");
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE from this screen's shared preferences with OFF as the default.
        // Enum.valueOf throws IllegalArgumentException if a stored name matches no constant. The
        // fallbacks below apply only when no preferences object is returned.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default.
        Playlist.ShuffleMode playlistShuffle = null;
        SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistShuffle = Playlist.ShuffleMode.valueOf(name);
        }

        if (playlistShuffle == null) {
            if (this.playlist != null) {
                playlistShuffle = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistShuffle = this.audioService.getShuffleMode();
            } else {
                playlistShuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistShuffle;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatchColor of -1 takes defaultTint from the toolbar theme's primary text colour. Play,
     * pause, previous, next and both time labels use defaultTint, and shuffle and repeat use
     * inactiveTint.
     */
    private void applyThemeColors(int swatchColor) {
        // A swatchColor of -1 leaves defaultTint as it was if the toolbar theme attribute does not
        // resolve (resource id 0).
        if (swatchColor == -1) {
            int baseTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                this.defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseTheme));
            }
        } else {
            this.defaultTint = swatchColor;
        }

        // inactiveTint starts equal to defaultTint and is replaced by the theme's secondary text
        // colour when the toolbar theme resolves.
        this.inactiveTint = this.defaultTint;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The inactive colour is derived from the themed context, with defaultTint as its
            // fallback.
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.defaultTint);
        }

        ImageView iconView = (ImageView) this.findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        // The track title also takes defaultTint.
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultTint);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultTint);
        }

        iconView = (ImageView) this.findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.defaultTint);
        }
    }

    /**
     * Before API 23 write-settings access is granted at install time, so the check passes there;
     * from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A device with a TelephonyManager but phone type NONE, such as a tablet without a voice
     * radio, reports false; a missing TelephonyManager counts as true. The result hides the
     * ringtone menu entry and makes setRingtone refuse TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * The same click listener serves both buttons, so each caller switches on whichButton; back or
     * outside taps reach the cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the manager to load the playlist JSON file. The outcome arrives as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the resource arrays instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.action.LOAD", null, this, Audio178983_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178983_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.action.SAVE", null, this, Audio178983_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178983_playlist.json");
        // The static current playlist must be set before the service starts, because the SAVE
        // action carries only the file name.
        Audio178983_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track where possible.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Nothing changes when the service is not connected or the new list is null.
        if (this.audioService != null && newPlaylist != null) {
            Playlist remotelist = this.audioService.getPlaylist();
            if (remotelist != null) {
                Playlist.prepare();
                // When the service's list does not match this screen's list, the new list is
                // adopted only if it is the same playlist; for a different playlist the method
                // returns and leaves the service's list untouched.
                if (!remotelist.matches(this.playlist)) {
                    if (!remotelist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. For example, if the service's index 4 no longer holds
                    // its playing track and that track's URI is at index 7 of the new list, the
                    // new list's current index becomes 7.
                    int index = remotelist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(remotelist.getItem(index), this.audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the player state so rows can show what is playing.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void savePreferences() {
        // Stores the first fully visible row (0 when none is fully visible), plus the player state
        // and current track when a playlist exists. commit writes synchronously, so the values are
        // in place before the following expansion or pause work; updatePlaylistView reads
        // listIndex back.
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the system write-settings screen. The result
        // code is not used; the permission is checked again, and on success the stored sound kind
        // and row continue to the storage step.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.ensureStorageAndSetRingtone(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void expandPlaylist() {
        // Seeds the manager's current playlist with a list built from the expander (id, policy and
        // modes) and passes the resource ids of the four track arrays. The manager saves the
        // result to the JSON file afterwards, and the spinner stays until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent serviceIntent = new Intent("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio178983_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio178983/playlist_648290_657924_178983";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio178983_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178983_track_files);
        serviceIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178983_track_titles);
        serviceIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178983_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178983_track_types);
        serviceIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178983_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.showProgress();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        // This screen's list is reshuffled each time SHUFFLE is chosen; going back to SEQUENTIAL
        // only changes the mode field.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist remotelist = null;
        if (this.audioService != null) {
            remotelist = this.audioService.getPlaylist();
        }

        if (remotelist != null) {
            // The service's list gets the mode even when it is a different playlist.
            remotelist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when matches says it does not
            // follow this screen's list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !remotelist.matches(this.playlist))) {
                remotelist.shuffle();
            }
        }

        // Redraws so the new order or markers show, then updates the icon and stores PLAYLIST_MODE
        // for getShuffleMode.
        if (this.recyclerView.getAdapter() != null) this.recyclerView.getAdapter().notifyDataSetChanged();
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            this.showToast(statusMessage);
        }

    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // The service gets the mode through its setter, while this screen's list has its field set
        // directly.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored so getRepeatMode, onPrepareOptionsMenu and the repeat button all read the
                // same value.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            this.showToast(statusMessage);
        }

    }

    private boolean differsFromLastBad(String uri) {
        // True only for a non-null URI different from lastBadHtml. For example, with lastBadHtml
        // equal to stream X, X gives false and stream Y gives true; a null URI gives false, so no
        // lookup starts for it.
        boolean isNew = false;
        if (uri != null) {
            if (!uri.equals(this.lastBadHtml)) {
                isNew = true;
            }
        }

        return isNew;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any lookup so its result does not try to show a dialog on a destroyed activity,
        // and drops the service reference.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent sendIntent;
        switch (item.getItemId()) {
            default:
                handled = false;
                break;
            case R.id.refresh:
                // Saves the scroll position first so the list returns to it after the expanded
                // playlist is shown.
                this.savePreferences();
                this.expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise the item goes to
                // super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Always reports that there is no current track.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.share:
                handled = true;
                String shareText = "";
                // Share text comes from the service when it has an active track, then from this
                // list's current item, and otherwise uses the AppLabel.getLabel text.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppLabel.getLabel(this, this.appLabelResId));
                }

                sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private void showToast(String message) {
        // Empty and null messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view exists; a missing title shows
            // track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field has a heading, a divider and a value; all three are shown
                // when the value is non-empty and hidden with GONE otherwise. The same pattern
                // repeats for album, year, stream status and description.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the current pass, when the text
                        // just set is part of the scroll view's content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio178983.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is copied into a final local so the callbacks below use this item even
            // after the field is cleared.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                String url;
                // Live streams are looked up by URL through MetadataLoader; other items go to
                // AssetMetadataTask when they are assets, or to RemoteMetadataTask otherwise.
                if (item.trackType.isLiveStream()) {
                    url = item.uri;
                    // A live stream whose URI equals lastBadHtml skips the lookup, and the dialog
                    // opens with TrackInfo.empty().
                    if (this.differsFromLastBad(url)) {
                        this.trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackInfo info) {
                                // An empty result (no usable status page) marks this URI as bad.
                                if (info == TrackInfo.empty()) {
                                    Audio178983.this.lastBadHtml = item.uri;
                                }
                                Audio178983.this.showTrackInfo(item, info);
                            }
                        };
                        MetadataLoader metadataTask = new MetadataLoader(listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{url});
                    } else {
                        // No lookup is started, but showTrackInfo still opens dialog 2 with the
                        // item's own title and description.
                        this.showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoTask.Listener assetListener = new TrackInfoTask.Listener() {
                        public void onTrackInfo(TrackInfo info) {
                            Audio178983.this.showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(assetListener);
                        this.trackInfoTask = metadataTask;

                        try {
                            url = item.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder
                            // opens the uri as it stands, and so does a playlist not loaded yet
                            // when a lookup is restored.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            // openFd throws an IOException for a missing path or an asset stored
                            // compressed; the catch clears the lookup state and closes the
                            // progress dialog with an error toast.
                            AssetFileDescriptor fd = this.getAssets().openFd(url);
                            metadataTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                // Posted so that removeDialog runs after the showDialog call that
                                // is preparing this dialog has returned.
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Audio178983.this.removeDialog(3);
                                        Toast.makeText(Audio178983.this, Audio178983.this.getString(R.string.error_getting_track_info, item.uri), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(assetListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item (for example a restored lookup whose item was lost) the progress
                // dialog is closed and a no_track_to_display toast appears.
                this.handler.post(new Runnable() {
                    public void run() {
                        Audio178983.this.removeDialog(3);
                        Toast.makeText(Audio178983.this, Audio178983.this.getString(R.string.no_track_to_display), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

    }

    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Clearing the task and item first means a state save after this point no longer restarts
        // the lookup.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    // Runs on the handler's thread; the progress dialog is removed before the info
                    // dialog is shown.
                    Audio178983.this.removeDialog(3);
                    // TrackInfo.empty() is compared by reference. An empty or null result, or the
                    // tags of a file, show no stream status block.
                    if (trackInfo != null && trackInfo != TrackInfo.empty() && item.trackType.isLiveStream()) {
                        // With a song title the dialog title is the stream name, two line breaks
                        // and the song, for example "Radio", blank line, "Tune"; otherwise just
                        // the stream name.
                        String lineEnding = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio178983.this.trackInfoTitle = item.title + lineEnding + lineEnding + trackInfo.getSongTitle();
                        } else {
                            Audio178983.this.trackInfoTitle = item.title;
                        }

                        StringBuilder shoutcastText = new StringBuilder();
                        // Any non-zero serverStatus counts as online. Listener counts, peak,
                        // maximum and bitrate follow, one per line, through their format strings.
                        shoutcastText.append(trackInfo.serverStatus != 0 ? Audio178983.this.getString(R.string.metadata_status_online) : Audio178983.this.getString(R.string.metadata_status_offline));
                        shoutcastText.append(lineEnding).append(Audio178983.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineEnding).append(Audio178983.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineEnding).append(Audio178983.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineEnding).append(Audio178983.this.getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        Audio178983.this.trackInfoShoutcast = shoutcastText.toString();
                    } else {
                        Audio178983.this.trackInfoTitle = item.title;
                        Audio178983.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from a file's tags; onPrepareDialog hides the
                    // empty ones.
                    Audio178983.this.trackInfoArtist = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
                    Audio178983.this.trackInfoAlbum = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
                    Audio178983.this.trackInfoYear = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
                    // The description always comes from the playlist item, not from the lookup.
                    Audio178983.this.trackInfoDescription = item.description;
                    // A new dialog starts at the top; onPrepareDialog scrolls to this value.
                    Audio178983.this.trackInfoScrollY = 0;
                    Audio178983.this.showingTrackInfo = true;
                    Audio178983.this.showDialog(2);
                    Audio178983.this.differsFromLastBad(item.uri);
                }
            });
        }

    }

    private void showProgress() {
        // Replaces the refresh icon with an indeterminate spinner; if the menu is not built yet,
        // progressPending makes onCreateOptionsMenu do it later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    private void hideProgress() {
        // Clearing the action view restores the refresh icon, and the pending flag is dropped in
        // both cases.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressPending = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the ticked shuffle and repeat entries always follow
        // the stored preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                }

                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the sound type as in ensureStorageAndSetRingtone.
        // pendingItemIndex holds the playlist position, not a RingtoneManager type.
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, which counts as
                // not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared for every code, including those passed to super.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh: an EXPANDED status from the manager triggers a new
        // expansion, SAVED a load of a file up to a day old, and any other status nothing.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio178983_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // The item is saved only while a lookup is pending, so onCreate can tell a restored lookup
        // from a finished one.
        if (this.trackInfoItem != null) {
            outBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outBundle.putString("LastBad7Html", this.lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        // The scroll offset is read only while dialog 2 is shown; otherwise the key is absent and
        // onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", this.trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", this.trackInfoArtist);
        outBundle.putString("TrackInfoYear", this.trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // Each key must match the one onCreate reads back.
        outBundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outBundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds only when neither bound nor already binding; bindRequested is set before the call
        // so a second onStart before connection does not bind again.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev657924.app648290.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection receives it when
            // ready.
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, keeping registration one-to-one.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev657924.app648290.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev657924.app648290.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Shows the current state at once if the service is already bound; otherwise the seek bar
        // stays disabled until onServiceConnected.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only for expandable playlists and only when the manager is not already saving or
        // expanding.
        if (this.playlistExpandable && !Audio178983_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinds also while a bind is still pending, then resets both flags so the next onStart
        // binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so later updates look them up again in the current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controlBar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName compName, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // Takes the service from the binder's serviceRef and marks the connection live.
            Audio178983.this.audioService = (AudioService) binder.serviceRef.get();
            Audio178983.this.serviceBound = true;

            // Pick up the current duration and position from the service.
            Audio178983.this.updateSeekBar();
            // If the service is paused, start blinking the current time
            if (Audio178983.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio178983.this.blinker != null) {
                    Audio178983.this.blinker.start();
                }
            }

            // Give the service our playlist, or adopt the service's one if it matches ours.
            if (Audio178983.this.playlist != null && Audio178983.this.audioService != null) {
                // An absent or empty service list is replaced by this screen's list; a service
                // already holding the same playlist keeps its own instance, which this screen then
                // adopts so both share one object.
                Playlist remotelist = Audio178983.this.audioService.getPlaylist();
                // An absent or empty service list is replaced by this screen's list, and
                // setAutoAdvance(false) keeps playback from starting.
                if (remotelist == null || remotelist.size() == 0) {
                    Audio178983.this.audioService.setPlaylist(Audio178983.this.playlist);
                    Audio178983.this.audioService.startPosition = 0;
                    Audio178983.this.audioService.setAutoAdvance(false);
                } else if (Audio178983.this.playlist.isSamePlaylist(remotelist)) {
                    Audio178983.this.playlist = remotelist;
                    Audio178983.this.audioService.startPosition = 0;
                    Audio178983.this.audioService.setAutoAdvance(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio178983.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(remotelist);
                    }
                }

                // A pending start is honoured here when the service connects after the playlist
                // was shown.
                if (Audio178983.this.pendingRefresh) {
                    Audio178983.this.playTrackAt(0);
                    Audio178983.this.pendingRefresh = false;
                }
            }

            // Indicators are refreshed from preferences on every connection, with or without a
            // playlist.
            Audio178983.this.updateShuffleIndicator(Audio178983.this.getShuffleMode());
            Audio178983.this.updateRepeatIndicator(Audio178983.this.getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName compName) {
            // Only the flag changes; bindRequested stays set so onStop still unbinds.
            Audio178983.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName compName, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            Audio178983.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio178983.this.cacheBound = true;
            // Loads the cache index file as soon as the cache service connects.
            Audio178983.this.cacheService.loadCache("Audio178983_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName compName) {
            Audio178983.this.cacheBound = false;
            Audio178983.this.pendingCacheTask = null;
        }
    };
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    /**
     * Each tick toggles the current-time label between VISIBLE and INVISIBLE. It is started while
     * playback is paused and stopped, with the label forced visible, when playback resumes or
     * stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (Audio178983.this.currentTimeView != null) {
                if (Audio178983.this.blinkVisible) {
                    Audio178983.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio178983.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio178983.this.blinkVisible = !Audio178983.this.blinkVisible;
            }

        }
    });
    private boolean blinkVisible = false;

    /**
     * Sets the status text shown in the track title view.
     */
    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it is still saved and restored.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setCurrentTime(String time) {
        // The view is looked up lazily and cached; a missing view makes the call do nothing.
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) this.findViewById(R.id.time_current));
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView) this.findViewById(R.id.time_total));
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Polls the service once a second while playing, moving the seek bar and the time label, and
     * reposts itself only while isPlaying holds, so the loop ends on pause or stop. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            int pos;
            if (Audio178983.this.audioService != null) {
                if (Audio178983.this.seekBar != null) {
                    pos = Audio178983.this.audioService.getPosition();
                    if (pos != -1) {
                        Audio178983.this.seekBar.setProgress(pos);
                        Audio178983.this.setCurrentTime(TimeFormat.format(pos));
                    } else {
                        Audio178983.this.seekBar.setProgress(pos);
                        Audio178983.this.setCurrentTime("0:00");
                    }

                    if (Audio178983.this.audioService.isPlaying()) {
                        Audio178983.this.seekBar.postDelayed(Audio178983.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    private void updatePlaylistView() {
        // The adapter is created once; later calls only hand it the new playlist. The list then
        // scrolls back to the row saved by savePreferences.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio178983);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Starts track 0 when the service is stopped, or when it is paused on another
                // playlist; a pause on this same playlist is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }

                this.pendingRefresh = false;
            }
        }

    }

    private void setRingtone(int index, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone radio for TYPE_RINGTONE; each failure shows its own toast. On success
        // SetRingtoneService gets the item, the playlist folder and the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem ringtoneItem = null;
                if (this.playlist.isValidIndex(index)) {
                    ringtoneItem = this.playlist.getItem(index);
                }

                if (ringtoneItem != null) {
                    if (!ringtoneItem.trackType.isLiveStream()) {
                        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                            serviceIntent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.describeRingtoneType(type)}), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.describeRingtoneType(type)}), Toast.LENGTH_LONG).show();
        }

    }

    private String describeRingtoneType(int type) {
        // Only the three RingtoneManager types are allowed; any other value throws
        // IllegalArgumentException.
        String description;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                description = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                description = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                description = this.getString(R.string.alarm_sound);
        }

        return description;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // First step of setting a sound without write-settings access: records the request, then
        // on OK opens the system write-settings screen with request code 50, continued in
        // onActivityResult. The other buttons and a cancel clear the pending request.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;
        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio178983.this.pendingRequestCode = -1;
                                Audio178983.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev657924.app648290"));
                                Audio178983.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio178983.this.pendingRequestCode = -1;
                                Audio178983.this.pendingItemIndex = -1;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio178983.this.pendingRequestCode = -1;
                        Audio178983.this.pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Views cached by the setters and updateSeekBar; onStop clears trackTitleView and seekBar so
     * they are found again after restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void updateSeekBar() {
        // The seek bar is looked up on every call. It stays disabled unless the service holds this
        // playlist; otherwise its maximum, position and time labels come from the service.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is written only when trackTitleView is null, which playTrackAt
                    // arranges by clearing it before calling here.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTime(TimeFormat.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    pos = this.audioService.getDuration();
                    if (pos != -1) {
                        this.setTotalTime(TimeFormat.format(pos));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only while the service holds this
                            // playlist; the time label follows the thumb in either case.
                            if (fromUser && Audio178983.this.audioService != null) {
                                if (Audio178983.this.isPlayingPlaylist()) {
                                    Audio178983.this.audioService.seekTo(progress);
                                }

                                Audio178983.this.setCurrentTime(TimeFormat.format(progress));
                            }

                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }

    }

    private boolean isPlayingPlaylist() {
        // True when the connected service holds the same playlist as this screen, whatever its
        // player state.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon with inactiveTint, ONE_TRACK the repeat-one icon with
        // defaultTint, and ALL_TRACKS the plain icon with defaultTint.
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // SEQUENTIAL and unknown modes reset the icon with inactiveTint; SHUFFLE keeps the
            // current drawable and switches to defaultTint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this playlist; in every other case the play
        // button shows. Exactly one of the two is visible whenever both exist.
        boolean playing = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void playTrackAt(int index) {
        // Moves this list to the index, then needs both an adapter item at that index and a
        // service. The service gets this playlist, start position 0 and auto advance off before
        // the play intent with the index. If the service is not bound yet, the same intent is used
        // to bind, and onServiceConnected finishes the setup.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoAdvance(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            this.trackTitleView = null;
            if (this.serviceBound) {
                this.updateSeekBar();
            } else {
                this.bindRequested = true;
                this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
        }

    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int index) {
        AudioItem audioItem;
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean known;
            if ("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET".equals(action)) {
                known = true;
            } else {
                known = "net.mivorio.dev657924.app648290.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache index with this playlist off the main thread and returns whether
     * anything changed. The activity field must be set before execute, because doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio178983 activity;

        final protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = AudioPrefs.isCacheEnabled();
                boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Track statuses are touched only when the service holds this playlist and the
                    // row is its current item.
                    boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playing) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int i = 0;
                    for (int count = this.activity.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameTrack(currentTrack);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // A saved entry counts as cached only when caching is enabled
                                    // and its file exists; for example, with caching turned off
                                    // every saved entry is marked uncached.
                                    boolean hasCache = cacheEnabled && this.activity.cacheService != null && uri != null && uri.length() > 0 && (new File(this.activity.cacheService.getFilePath(uri))).exists();
                                    if (!hasCache) {
                                        this.activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.ItemStatus status = cacheItem.status;
                                // Queued entries are downloaded when auto download is on; PLAYING
                                // or STREAMING entries that are not the current track of this
                                // playlist are set to STOPPED.
                                if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
                                    if (!playing || !current) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playing && current) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved-file check runs.
                    int i = 0;

                    for (int count = this.activity.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean hasCache = cacheEnabled && this.activity.cacheService != null && uri != null && uri.length() > 0 && (new File(this.activity.cacheService.getFilePath(uri))).exists();
                                    if (!hasCache) {
                                        this.activity.cacheService.setCached(uri, false);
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

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED take the manager's current playlist,
         * apply the stored modes, hand it to the service and redraw; NOT_LOADED starts an
         * expansion instead.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean playlistChanged;
            Playlist savedlist;
            if ("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playlistChanged = false;
                // Computed against the old playlist before it is replaced: true when the service
                // has no list or holds the same playlist, and then the service is also pointed at
                // the new instance.
                if (Audio178983.this.audioService != null
                        && (Audio178983.this.audioService.getPlaylist() == null || Audio178983.this.audioService.getPlaylist().isSamePlaylist(Audio178983.this.playlist))) {
                    playlistChanged = true;
                }

                repeatMode = Audio178983.this.getRepeatMode();
                shuffleMode = Audio178983.this.getShuffleMode();
                savedlist = Audio178983_PlaylistManager.getCurrentPlaylist();
                if (savedlist != null) {
                    Audio178983.this.playlist = savedlist;
                    Audio178983.this.playlist.repeatMode = repeatMode;
                    Audio178983.this.playlist.shuffleMode = shuffleMode;
                    Audio178983.this.applyPlaylistToService(Audio178983.this.playlist);
                    Audio178983.this.updatePlaylistView();
                    Audio178983.this.updateShuffleIndicator(Audio178983.this.getShuffleMode());
                    Audio178983.this.updateRepeatIndicator(Audio178983.this.getRepeatMode());
                    // A loaded list is saved back at once through the manager.
                    Audio178983.this.savePlaylist();
                    if (playlistChanged) {
                        Audio178983.this.audioService.setPlaylist(Audio178983.this.playlist);
                        Audio178983.this.audioService.startPosition = 0;
                    }

                    Audio178983.this.updateSeekBar();
                    // If the service is paused on this playlist, the time label starts blinking.
                    if (Audio178983.this.audioService != null && Audio178983.this.isPlayingPlaylist() && Audio178983.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio178983.this.blinker != null) {
                            Audio178983.this.blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio178983.this.expandPlaylist();
            } else if ("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistChanged = false;
                if (Audio178983.this.audioService != null
                        && (Audio178983.this.audioService.getPlaylist() == null || Audio178983.this.audioService.getPlaylist().isSamePlaylist(Audio178983.this.playlist))) {
                    playlistChanged = true;
                }

                repeatMode = Audio178983.this.getRepeatMode();
                shuffleMode = Audio178983.this.getShuffleMode();
                savedlist = Audio178983_PlaylistManager.getCurrentPlaylist();
                if (savedlist != null) {
                    Audio178983.this.playlist = savedlist;
                    Audio178983.this.playlist.repeatMode = repeatMode;
                    Audio178983.this.playlist.shuffleMode = shuffleMode;
                    Audio178983.this.applyPlaylistToService(Audio178983.this.playlist);
                    Audio178983.this.updatePlaylistView();
                    Audio178983.this.updateShuffleIndicator(Audio178983.this.getShuffleMode());
                    Audio178983.this.updateRepeatIndicator(Audio178983.this.getRepeatMode());
                    if (playlistChanged) {
                        Audio178983.this.audioService.setPlaylist(Audio178983.this.playlist);
                        Audio178983.this.audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                Audio178983.this.hideProgress();
            } else if ("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("net.mivorio.dev657924.app648290.Audio178983.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status hides the spinner.
                String extra = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // Only ERROR_EXPANDING stops the spinner; any other name is ignored.
                    PlaylistStatus status = PlaylistStatus.fromName(extra);
                    switch (status) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            Audio178983.this.hideProgress();
                    }
                }
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this playlist, so another screen's
         * playback does not change these controls.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio178983.this.isPlayingPlaylist()) {
                if ("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED".equals(action)) {
                    String extra = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws on a null or unknown STATE extra.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(extra);
                    switch (state) {
                        case Preparing:
                            if (Audio178983.this.audioService != null) {
                                Audio178983.this.setTrackTitle(Audio178983.this.audioService.getNowPlayingText());
                            }

                            Audio178983.this.updatePlayPauseButtons(true);
                            if (Audio178983.this.currentTimeView != null && Audio178983.this.blinker != null) {
                                Audio178983.this.blinker.stop();
                                Audio178983.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio178983.this.seekBar != null) {
                                Audio178983.this.seekBar.setProgress(0);
                            }

                            Audio178983.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            Audio178983.this.updateSeekBar();
                            Audio178983.this.updatePlayPauseButtons(true);
                            if (Audio178983.this.currentTimeView != null && Audio178983.this.blinker != null) {
                                Audio178983.this.blinker.stop();
                                Audio178983.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // While paused, blinker flashes the current time. Every other state
                        // stops it and forces the label visible, so it cannot stay hidden
                        // mid-blink.
                        case Paused:
                            Audio178983.this.updatePlayPauseButtons(false);
                            if (Audio178983.this.blinker != null) {
                                Audio178983.this.blinker.start();
                            }
                            break;
                        case Stopped:
                            if (Audio178983.this.seekBar == null) {
                                Audio178983.this.seekBar = (SeekBar) Audio178983.this.findViewById(R.id.seekbar);
                            }

                            if (Audio178983.this.seekBar != null) {
                                Audio178983.this.seekBar.setProgress(0);
                            }

                            Audio178983.this.setCurrentTime("0:00");
                            Audio178983.this.updatePlayPauseButtons(false);
                            if (Audio178983.this.currentTimeView != null && Audio178983.this.blinker != null) {
                                Audio178983.this.blinker.stop();
                                Audio178983.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // After a stop the title is cleared unless it already shows the
                            // no_track text.
                            if (Audio178983.this.statusText != null && !Audio178983.this.statusText.equals(Audio178983.this.getString(R.string.no_track))) {
                                Audio178983.this.setTrackTitle("");
                            }
                            break;
                    }

                    // Every state change redraws the rows so the playing marker follows.
                    RecyclerView.Adapter adapter = Audio178983.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio178983.this.seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev657924.app648290.extra.SEEK_POSITION", 0);
                        Audio178983.this.seekBar.setProgress(position);
                        Audio178983.this.setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String extra = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text that arrives while the
                    // service is stopped, and the title is not the no_track text, becomes "".
                    if (extra == null || extra.length() == 0) {
                        extra = Audio178983.this.getString(R.string.no_track);
                    } else if (Audio178983.this.audioService != null && Audio178983.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio178983.this.statusText != null && !Audio178983.this.statusText.equals(Audio178983.this.getString(R.string.no_track))) {
                        extra = "";
                    }

                    Audio178983.this.setTrackTitle(extra);
                } else if ("net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do on a track change
                } else if ("net.mivorio.dev657924.app648290.broadcast.ERROR".equals(action)) {
                    // Error messages from the service replace the title text.
                    String extra = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        Audio178983.this.setTrackTitle(extra);
                    }
                }
            }

        }
    }

}
