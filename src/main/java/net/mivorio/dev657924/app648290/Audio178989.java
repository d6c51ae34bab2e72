/*
 * Shows one fixed audio playlist as a scrolling list, with play, pause, previous and next buttons,
 * a seek bar, and shuffle and repeat toggles above it. Playback itself runs in a bound
 * AudioService. The activity sends it commands as startService intents and mirrors its state from
 * broadcasts, but only while the service holds this same playlist. When the resource arrays mark
 * the playlist as expandable, Audio178989_PlaylistManager loads, expands and saves it. It hands
 * each result back through a static accessor plus a broadcast, and syncServicePlaylist passes it
 * on to the service. Shuffle and repeat modes live in shared preferences and are reread on each
 * use. Service binding and broadcast receivers are set up in onStart and torn down in onStop,
 * while per-track info dialogs keep their text in fields that survive recreation through the saved
 * instance state.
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
 * Passes itself three times to the PlaylistAdapter constructor in setupList, so row taps reach
 * onItemClick and long-press menus reach onCreateItemMenu, while the control buttons reach
 * onClick.
 */
public class Audio178989 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * The list on screen. It is replaced when the playlist manager broadcasts a loaded or expanded
     * playlist, or by the service's own instance when onServiceConnected finds the same playlist
     * there. Identity with the service's list, tested through isSamePlaylist, decides whether the
     * controls reflect playback.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it still
     * holds the last service reference. Most commands are skipped while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection once the cache service binds. Each cache action in
     * onContextItemSelected falls back to starting AudioCacheService with an intent while this is
     * null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheStore cacheWaiter;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState, restored in
     * onCreate, and applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog. showTrackInfo fills them, onPrepareDialog shows each
     * non-empty one, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it, onPrepareDialog consumes it,
     * and it is cleared when the result is shown, the fetch fails, or the progress dialog is
     * cancelled. It is parcelled across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back as TrackInfo.empty(). onPrepareDialog
     * skips the network lookup for that URI. It is volatile because the listener that writes it
     * may be called off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable is true when Playlist.isExpandable says the resource arrays need the
     * manager service, and it gates loading, saving on stop and re-expansion on restart. When
     * pendingRefresh is true, track 0 starts once both the list and the service are ready.
     */
    private boolean playlistExpandable, pendingRefresh;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    /**
     * needRefreshAction keeps the refresh menu item. progressPending remembers a progress request
     * made before that item existed. retainingInstance is raised in
     * onRetainCustomNonConfigurationInstance and lowered in each onPause.
     */
    private boolean needRefreshAction, progressPending, retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even when no title view is found. It is compared
     * with the no_track string when deciding whether to blank the title on stop, and saved across
     * recreation.
     */
    private String statusText;
    /**
     * Hold one of the REQUEST_SET_ codes and the row it applies to while a permission flow spans
     * dialogs, the settings screen and the permission callback.
     */
    private int pendingRequestCode = -1, pendingItemIndex = -1;
    /**
     * Toggled on each blinker tick, so successive ticks alternate between showing and hiding the
     * elapsed time.
     */
    private boolean blinkOn = false;
    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs it.
     * showTrackInfo and the asset-open failure path use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private static boolean sEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * serviceBinding is raised before bindService and serviceBound on connection, so onStart and
     * playTrackAt don't bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;
    int appLabelResId = -1;
    private int toolbarColor;
    private ImageButton playButton, pauseButton;
    /**
     * Tint for enabled controls and for the dimmed shuffle and repeat icons. applyColorTheme
     * replaces both at the end of onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = 0xDfffffff, inactiveColor = 0xDfffffff;
    
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each flag gates one context menu entry or, for shareActionEnabled, the share action in the
     * options menu. Ringtone also needs phone hardware.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    /**
     * The runnable given to BlinkTimer flips currentTimeView between visible and invisible on each
     * tick, making the elapsed time flash. The state receiver starts it for Preparing, Stopped and
     * Playing, and stops it on Paused, which leaves the view in whatever visibility the last tick
     * set.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Registered in onStart and unregistered in onStop. Each broadcast is ignored unless the
     * service holds this same playlist, so playback of another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The playlist test runs before the action is read, so even ERROR and position updates
            // for other playlists are dropped.
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException when the name matches no PlayerState constant.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // While the track loads, the title is taken from the service, pause is
                        // shown, and the bar and elapsed time go back to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so a stop broadcast arriving after onStart but
                            // before any refresh looks the view up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Blanks the title after a stop unless it already shows the no_track
                            // string. For example, "Song A" becomes "" while the no_track text
                            // stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                                setTrackTitle(statusText);
                            }
                            break;
                        case Playing:
                            // Rereads duration and position, reattaches the seek listener and
                            // restarts the once-a-second progressUpdater chain.
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rebinds every row after any state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same unit as the bar's max, which
                        // updateSeekBarState takes from getDuration. TimeFormat renders it for the
                        // label.
                        final int value = intent.getIntExtra("net.mivorio.dev657924.app648290.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormat.format(value));
                    }
                } else if ("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no_track string. A real text is blanked
                    // while the service is stopped, unless the title currently reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev657924.app648290.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title in place.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev657924.app648290.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expansion, and an ERROR whose status is ERROR_EXPANDING only ends
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. A service with no
                // playlist also counts, so the new list is handed to it.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences, so the user's saved shuffle and repeat win over
                // whatever the loaded file held.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager shares its result through a static accessor rather than the intent.
                // A null result leaves the current list untouched.
                Playlist newPlaylist = Audio178989_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before setupList so the service keeps its current track selected in the
                    // new list before rows are bound. setupList may then start track 0 when
                    // pendingRefresh is set.
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Publishes the installed list, with its modes, to the manager and asks it to
                    // save.
                    savePlaylist();
                    if (isPlaying) {
                        // When isPlaying is true, audioService is non-null here. Each setPlaylist
                        // in this class is followed by resetting startPosition to 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The playlist identity may now match the service, so the bar is re-enabled or
                    // disabled and the Paused check below stops the blinker.
                    updateSeekBarState();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion, which also
                // shows the refresh progress.
                expandPlaylist();
            } else if ("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as LOADED, but without an explicit save, since expandPlaylist
                // asks the manager to save after expanding. Progress is hidden even when no
                // playlist came back.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio178989_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Statuses other than ERROR_EXPANDING, and a missing status extra, leave the
                // screen unchanged.
                String statusName = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status extra that names no PlaylistStatus constant counts as UNKNOWN.
                    PlaylistStatus status = PlaylistStatus.fromName(statusName);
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

    /**
     * Binding callbacks for AudioService. On connection the service and the activity settle on one
     * playlist object before indicators and the bar are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type throws ClassCastException
            // here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBarState();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            // If the service has no tracks, it gets ours with auto-advance off. If it holds the
            // same playlist, we adopt its instance so the list shows its current index and state.
            // A different playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // Only reached when a playlist exists, so a pending refresh waits for both the
                // list and the connection before starting track 0.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connection the cache service is told to load this activity's cache file by name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio178989_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheWaiter is dropped together with the binding.
            cacheBound = false;
            cacheWaiter = null;
        }
    };

    /**
     * Polls the service once a second while it is playing, updating the bar and elapsed label. It
     * posts itself through the seekBar field read at run time, so nulling seekBar in onStop,
     * losing the service, or leaving the playing state ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int value = audioService.getPosition();
                    // A position of -1 means none is known. The bar is given -1 and the label
                    // shows 0:00.
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormat.format(value));
                    } else {
                        seekBar.setProgress(value);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily and caches it. A missing view is ignored so callers need no null
     * checks.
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
     * Same lazy lookup as setCurrentTimeText, for the total duration label.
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
     * Selects index in the playlist first, so the service receives the list with that track
     * current. It then asks the service to play that index. Nothing is sent when the adapter has
     * no item there or the service reference is null.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio178989.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", index);
            startService(intent);
            // updateSeekBarState refreshes the title only when titleView is null, so clearing it
            // makes the next refresh show the new track's name.
            titleView = null;
            // Rebinds when the connection isn't live, and raises serviceBinding so onStart won't
            // bind a second time. Otherwise the bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * False when either side is null. A service playlist of null passes to isSamePlaylist as is.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The old list is compared here, not the new one. If the service still matches it,
                // index recovery is skipped and the new list keeps its own selection. If the
                // service holds an unrelated playlist, the method returns without handing anything
                // over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item. Otherwise it searches the new list by item, then by URI. For example,
                    // a service playing track X at index 3 while the new list holds X at 5 ends up
                    // selecting 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own selection.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Carries the service's player state into the new list, so savePlaylistState
                // records it.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist at all, the new list is handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and dim it. SHUFFLE only recolours
     * whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and unknown modes use the plain repeat icon,
     * dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Read from the same private preferences file and key that setShuffleMode writes. A missing
     * key yields SEQUENTIAL, and a stored name must match a ShuffleMode constant, since valueOf
     * throws IllegalArgumentException otherwise.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, then redraws, recolours
     * the indicator, persists the mode and optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist newPlaylist = null;
        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        }
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when there is no local list or it
                // doesn't match the local one, so a matching list is shuffled once.
                if (playlist == null || !newPlaylist.matches(playlist)) {
                    newPlaylist.shuffle();
                }
            }
        }
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next loadShuffleMode, such as the toggle in
                // onClick, sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors loadShuffleMode for REPEAT_MODE, defaulting to OFF when the key is missing.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev657924.app648290.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Unlike shuffle, repeat is pushed to the service with setRepeatMode rather than set on the
     * service's playlist.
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
     * Dispatches the control bar buttons by view id. Play, pause and stop need a service reference
     * and do nothing before the first connection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service and starts at its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio178989.this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev657924.app648290.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio178989.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio178989.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track. Otherwise only the list's
                // selection moves and nothing plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio178989.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio178989.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio178989.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio178989.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle based on the stored mode rather than the playlist's field.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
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
     * Publishes an empty playlist shell, carrying the id, expand policy, modes and owner class,
     * through the manager's static slot. It then asks the manager to expand it from the four
     * resource arrays and save the result to the JSON file. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio178989_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio178989/playlist_648290_657924_178989";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // This local shadows the field, which keeps showing the old list until the EXPANDED
        // broadcast installs the new one.
        Playlist playlist = builder.build();
        Audio178989_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178989_track_files);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178989_track_titles);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178989_track_descriptions);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178989_track_types);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178989_playlist.json");
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager reads the list from its static slot, so setCurrentPlaylist must run before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.action.SAVE", null,
                Audio178989.this, Audio178989_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178989_playlist.json");
        Audio178989_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager is treated as phone hardware present. Only PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item doesn't exist yet, the request is remembered in progressPending and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a deferred request made before the menu existed is dropped
     * as well.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked for and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks seekBar up again on every call, because onStop nulls it. When the service plays this
     * list the bar is enabled, ranged to the track duration, positioned, given a seek listener,
     * and the buttons follow isPlaying. Otherwise the bar is disabled. From onStart this usually
     * runs before the connection, and onServiceConnected repeats it.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // max and progress share the service's position unit, so progress values from
                    // POSITION_CHANGED and getPosition line up with it.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormat.format(value));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(TimeFormat.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts another progressUpdater chain on each call while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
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
                        // Only user drags seek, and only when this playlist is the one playing.
                        // Programmatic setProgress calls pass fromUser false and don't loop back
                        // into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                // isPlayingThisPlaylist has already confirmed audioService is non-null here.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is updated even if the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Creates the adapter on the first call and later just swaps its playlist. Scrolls to the row
     * saved by savePlaylistState, or row 0 when none was saved.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178989));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int index = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Plays track 0 when a refresh is pending and the service is stopped, or is paused on
            // some other playlist. The flag is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, to this activity's own
     * preferences, separate from the file that holds the modes. With a playlist, its player state
     * name and current index are saved too.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Activity type reported to the base class's analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reuses one Toast so quick successive messages replace each other instead of queueing. Null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio178989.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value. Every
     * call in this class passes one of the three.
     */
    private String soundTypeName(int type) {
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
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the track is not a live stream, and the device has phone hardware or the type is not a
     * ringtone. Only then does it start SetRingtoneService with the item, folder and type. A
     * position of -1, left after pending state is cleared, ends at the invalid-item toast.
     */
    private void setAsSound(int position, int type) {
        String sdCard = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCard)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        if (hasPhoneHardware() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI gives false, so
     * onPrepareDialog shows title-only info for it.
     */
    private boolean differsFromLastBad(String uri) {
        boolean isNew = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Delivered by a metadata task listener. All UI work is posted to the handler so it runs on
     * the handler's thread, after the progress dialog is removed.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo info) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Info that is the same reference as TrackInfo.empty() is handled like no
                    // info: title only, with the stream details left blank.
                    if (info != null && info != TrackInfo.empty() && track.trackType.isLiveStream()) {
                        // Puts the stream's current song two line breaks below the track title.
                        // For example, with a newline separator, "Radio" and "Song" become
                        // "Radio\n\nSong".
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Builds the stream details as lines in a fixed order: an online or
                        // offline status chosen by a non-zero serverStatus, then current and
                        // unique listeners, peak, max and bitrate.
                        trackInfoShoutcast = (info.serverStatus != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a file's tags; a missing one stays hidden
                    // in the dialog.
                    trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                    trackInfoAlbum = info != null && info.album != null ? info.album : "";
                    trackInfoYear = info != null && info.year != null ? info.year : "";
                    trackInfoDescription = track.description;
                    // A freshly shown dialog starts at the top. A restored scroll value is used
                    // only after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields above into the
                    // dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(track.uri);
                }
            });
        }
    }

    /**
     * Both buttons share actionListener, which tells them apart by the which argument. Back or
     * outside cancel goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener actionListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio178989.this).setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio178989.this);
        }
        return true;
    }

    /**
     * Stores the pending action, then explains the request. OK opens the system write-settings
     * screen for this package, and onActivityResult continues with the storage step. Cancel, or
     * any other button, clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev657924.app648290"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * pendingRequestCode and pendingItemIndex hold the chosen action while a permission request
     * is open. -1 in both means nothing is pending.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        // Not granted with a rationale due: a dialog explains first, and OK requests the
        // permission using pendingRequestCode. Not granted otherwise: requests directly. Granted:
        // acts at once and clears the pending state. The request code also chooses the action in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio178989.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Each entry's item id is the row position and its group id is one of the GROUP_ constants,
     * which onContextItemSelected decodes. Invalid positions get no entries.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with phone hardware.
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the row position from the item id and the action from the group id. Items with
     * NO_POSITION, or with an unknown group, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int position = menuItem.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case GROUP_PLAY_AT:
                    playTrackAt(position);
                    break;
                case GROUP_PLAY:
                    playTrackAt(position);
                    break;
                case GROUP_PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio178989.this, audioService.getClass()));
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio178989.this, audioService.getClass()));
                    }
                    break;
                // Two-step permission flow: first the write-settings grant, via the settings
                // screen when missing, then storage, via requestStoragePermissionAndSet.
                case GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case GROUP_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case GROUP_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            String nowPlaying;
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                nowPlaying = buildNowPlayingText(item);
                                if (nowPlaying.length() == 0) {
                                    // Falls back to a "listening to" text naming the app label
                                    // when the built text is empty.
                                    nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            // showDialog triggers onPrepareDialog, which starts the fetch for this
                            // pending item.
                            pendingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_CACHE_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Downloads only downloadable, non-stream items. It uses the bound cache
                        // service when there is one, otherwise starts AudioCacheService with the
                        // URI and AUTOPLAY true.
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Same as the download-and-play case with AUTOPLAY false.
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev657924.app648290.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // For the current track of the playing playlist, seeks to 0 and resets its cached
                // position. For any other row, only the cached position is reset, which needs the
                // cache service. The list redraws only when something changed.
                case GROUP_RESET_PROGRESS:
                    if (playlist != null && audioService != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the playback
     * state, then redraws the list when anything changed. The activity field must be assigned
     * before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio178989 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = AudioPrefs.isCacheEnabled();
                final boolean queueEnabled = AudioPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item when this playlist is the one playing, otherwise
                    // AudioItem.empty().
                    AudioItem featuredTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Rechecks isCancelled per track, so the cancel in onStop ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isFeatured = track.isSameTrack(featuredTrack);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Clears the saved flag when caching is disabled or the cached
                                // file no longer exists.
                                if (cacheItem.saved) {
                                    if (!cacheEnabled || !isCached(activity, uri)) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // With auto-download on, queued records are sent for download
                                // again, skipping live streams and non-downloadable items.
                                if (queueEnabled && status == CacheItem.ItemStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
                                    if (playing && isFeatured) {
                                        // Do nothing
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Each of these sets changed, so
                            // the list redraws after every pass while this playlist is active.
                            if (playing && isFeatured) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved-file check runs.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (!cacheEnabled || !isCached(activity, uri)) {
                                        activity.audioCacheService.setCached(uri, false);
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

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            final Boolean changed = (Boolean) value;
            // Skips the redraw for cancelled tasks and for passes that changed nothing.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False for a null or empty URI, or without a cache service. Otherwise it checks that the file
     * at the cache service's path for the URI exists.
     */
    static boolean isCached(Audio178989 instance, String uri) {
        return instance.audioCacheService != null && uri != null && uri.length() > 0
                && new File(instance.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Dialog ids for showDialog, and context menu group ids that onContextItemSelected switches
     * on.
     */
    static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;
    static final int GROUP_SET_RINGTONE = 1, GROUP_SET_NOTIFICATION = 2, GROUP_SET_ALARM = 3, GROUP_SHARE = 4;
    static final int GROUP_TRACK_INFO = 6;
    static final int GROUP_DOWNLOAD_CACHE_PLAY = 11, GROUP_DOWNLOAD_CACHE = 12, GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY_AT = 14, GROUP_PLAY = 15, GROUP_PAUSE = 16, GROUP_STOP = 17,
            GROUP_RESET_PROGRESS = 18, GROUP_DELETE = 19;

    /**
     * Builds the share text for an item, wrapped in the listening_to string. A title gets an
     * optional "(artist, album, year)" part listing only the non-empty fields, and remote items
     * get a space and their URI. For example, title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)". With no title, the URI alone is used, without the parenthesised part or the
     * remote suffix.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasA = false, hasB = false, hasY = false;
                if (artist != null && artist.length() > 0) {
                    hasA = true;
                }
                if (album != null && album.length() > 0) {
                    hasB = true;
                }
                if (year != null && year.length() > 0) {
                    hasY = true;
                }

                if (hasA || hasB || hasY) {
                    nowPlaying += " (";
                    if (hasA) {
                        nowPlaying += artist;
                        if (hasB) {
                            nowPlaying += ", " + album;
                        }
                        if (hasY) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        // Doesn't have artist
                        if (hasB) {
                            nowPlaying += album;
                            if (hasY) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            // Doesn't have album
                            if (hasY) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style name.
        return activityHelper.isParentReachable(Audio178989.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means the text color of the toolbar theme. inactiveColor is derived from
     * activeColor when the theme resolves, and equals it otherwise. Transport buttons and labels
     * get the active color, while shuffle and repeat start dimmed until their update methods
     * recolour them.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(Audio178989.this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio178989.this, resId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(Audio178989.this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio178989.this, resId), activeColor);
        }
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A swatch of -1 keeps the controls bar's current background, while the icon colors are still
     * reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int color) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(color);
    }
    
    /**
     * Wires the controls, restores dialog and progress state, then chooses how to obtain the
     * playlist: build it from resources at once, load the saved file through the manager, or wait
     * for a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio178989_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedStub = musicControlsStub.inflate();
            if (inflatedStub == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getLabelResId(Audio178989.this);
        }

        boolean isPlaying = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info fetch or dialog is being restored. That forces maxAge 0
            // below.
            isPlaying = pendingTrackItem != null || showingTrackInfo;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;

        // When the manager is already loading or expanding, only the expandable flags are restored
        // and progress is shown. The pending broadcast then installs the list.
        if (!Audio178989_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178989_track_types, R.array.Audio178989_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 = 86,400 seconds, so the manager accepts a saved file up to
                // 86,400,000 ms old.
                long maxAge = 24L * 60L * 60L; // 24 hours
                if (showingTrackInfo || isPlaying) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge * 1000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio178989/playlist_648290_657924_178989";
                builder = builder.withResources(this, R.array.Audio178989_track_files, R.array.Audio178989_track_titles, R.array.Audio178989_track_descriptions, R.array.Audio178989_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                // A non-expandable list is built straight from the four resource arrays and shown
                // at once, with no manager round trip.
                playlist = builder.build();
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178989_track_types, R.array.Audio178989_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio178989_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme-derived colors apply until onToolbarSwatchReady supplies real ones.
        applyColorTheme(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch so its listener won't post into a destroyed activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState. OK and cancel both clear showingTrackInfo, so a later
            // recreation won't restore the dialog.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio178989.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the running fetch and drops the pending item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so each section is refilled from the current fields. Artist,
     * album, year, stream details and description each show heading, divider and text only when
     * non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                // An empty title shows the track_has_no_title string instead.
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog lays out its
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
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the metadata fetch for the pending item. The task's listener eventually
                // calls showTrackInfo.
                if (pendingTrackItem != null) {
                    final AudioItem track = pendingTrackItem;
                    if (track.trackType.isLiveStream()) {
                        // A stream URI that last returned empty info is not fetched again and gets
                        // title-only info at once.
                        if (differsFromLastBad(track.uri)) {
                            pendingTrackItem = track;
                            MetadataLoader streamTask = new MetadataLoader(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    // An empty result (no usable status page) marks this URI as bad.
                                    if (info == TrackInfo.empty()) {
                                        lastBadHtml = track.uri;
                                    }
                                    showTrackInfo(track, info);
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = track;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(track, info);
                            }
                        };
                        // Asset tracks open from the APK's assets at folder/uri, or at the URI
                        // alone when there is no folder. For example, folder "audio" and uri
                        // "a.mp3" open "audio/a.mp3".
                        if (track.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String albumPath = track.uri;
                                String albumDir = playlist != null ? playlist.folder : null;
                                String path = albumDir != null && !"".equals(albumDir) ? albumDir + "/" + albumPath : albumPath;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showToast(getString(R.string.unable_to_get_track_info));
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything else is read by RemoteMetadataTask from its URI.
                            RemoteMetadataTask fileTask = new RemoteMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the wait dialog is
                    // removed and a toast explains.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showToast(getString(R.string.unable_to_get_track_info));
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the bar with its icon, or removed from the menu when
        // disabled.
        if (shareActionEnabled) {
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
        // The refresh item exists only for expandable playlists. A progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                selected = true;
                // Share text prefers the service's now-playing text, unless it is the no_track
                // string, followed by the item's URI for remote items. Next comes the playlist's
                // current item, and finally the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.stop:
                selected = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio178989.this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                selected = true;
                // Saves the scroll position before re-expanding, so setupList can restore it.
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                // The shuffle cases leave selected false, so the item is also passed to the base
                // class.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists.
                if (playlist != null) {
                    selected = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    selected = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    selected = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                selected = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        return selected || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem checkItem = null;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        checkItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        checkItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code tells which sound type to set, and pendingItemIndex gives the row. Nothing
     * is set unless the first result is a grant. Pending state is cleared afterwards in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Raised before the base class builds the retained object, and lowered again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }            

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen closes, the storage step resumes only if the grant now
        // holds and an action is still pending. Otherwise the pending state is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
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

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity, an expandable playlist rereads the manager's status. EXPANDED
        // triggers a fresh expansion, and SAVED reloads a file up to DateUtils.DAY_IN_MILLIS
        // (86,400,000 ms) old.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio178989_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when a fetch is in progress, and onCreate reads it back
        // as null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playlist state on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action intent, guarded by both flags so repeated starts or a bind
        // from playTrackAt don't bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev657924.app648290.audio.action.START", null, Audio178989.this, AudioService.class);
            intent.putExtra("net.mivorio.dev657924.app648290.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev657924.app648290.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev657924.app648290.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("net.mivorio.dev657924.app648290.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        // Often runs before the service connects, which leaves the bar disabled until
        // onServiceConnected calls this again.
        updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio178989_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even if the connection is still pending, then clears both flags so onStart binds
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping these cached views makes the next use look them up again. It also ends the
        // progressUpdater chain, which reads seekBar at run time.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.action.LOAD", null,
                Audio178989.this, Audio178989_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", "Audio178989_playlist.json");
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Codes 1 to 3 serve both as permission request codes and as the pending action. 50 identifies
     * the write-settings screen's result in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1, REQUEST_SET_NOTIFICATION = 2, REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
}
