/*
 * Runs playback for one shared Playlist, or for a single URL outside it. prepare picks the source
 * (asset first, then a finished cached copy, otherwise the network) and starts prepareAsync; the
 * prepared listener then seeks, starts and begins a one-second progress tick. The completion
 * listener asks the playlist for the next item. Every state change goes through setState, which
 * mirrors the state into the playlist and broadcasts it. A notification follows the state, keeping
 * the service in the foreground while playing or preparing and leaving foreground when paused or
 * stopped.
 */
package net.mivorio.dev657924.app648290;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of a Playlist (an asset of the playlist's folder, a cached file or a
 * stream URL) and advances by the playlist's repeat mode at the end of a track. Screens bind it,
 * drive it with the action intents and follow it through its broadcasts. SoundboardService
 * extends it and overrides the package-private members and the hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Transitions: prepare sets Preparing, onPrepared sets Playing, pause and resume swap Playing
     * and Paused, and stop or an error returns to Stopped.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * prepare resets this to NOT_READY, and only updateLoadStatus sets READY.
     */
    enum LoadStatus { NOT_READY, READY }

    private static final String PACKAGE = "net.mivorio.dev657924.app648290";

    /**
     * Changed only through setState, so the playlist copy and the STATE_CHANGED broadcast never
     * lag behind.
     */
    PlayerState state = PlayerState.Stopped;
    /** Null until the first track is prepared and again after stop. */
    AudioPlayer player;
    /**
     * A new StreamCache for every prepare; its bufferedPercent is fed by the buffering listener,
     * or set to 100 for local sources.
     */
    StreamCache cache;
    LoadStatus loadStatus = LoadStatus.NOT_READY;
    /** Offset in ms at which the next prepared track starts; reset to 0 once used. */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The exact asset path, cached file path or URL given to the player; used in progress
     * callbacks and in the error message.
     */
    private String source;
    /**
     * True only when neither an asset nor a cached copy was used.
     */
    private boolean streaming;
    /**
     * Read only by setPlaylist, to decide whether to start the current item at once.
     */
    private boolean autoAdvance;
    /**
     * Set by every pause, so playIfPaused can tell a user pause from an automatic one.
     */
    private boolean pausedByUser;
    /**
     * Kept from the last PLAY intent and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Used only while no playlist is set; otherwise the playlist's own mode is read and written.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Notification notification;
    private final Handler handler = new Handler();

    /**
     * Reposts itself only while Playing with a player, so a pause or stop ends the loop on its
     * own; pause, stop, prepare, completion and onDestroy also remove it explicitly.
     */
    private final Runnable progressTick = new Runnable() {
        public void run() {
            if (state == PlayerState.Playing && player != null) {
                updateLoadStatus();
                onProgress(source, player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Path of the audio cache's copy of the item, or null while there is none (AudioCacheService
     * puts a download there only once it is complete).
     */
    static String getCachedFile(Context context, AudioItem item) {
        // The path depends only on the uri through a fresh AudioCacheMap, so no loaded cache map
        // is needed; the file's existence is the only test.
        String path = new AudioCacheMap().createFilePath(item.uri);
        return new File(path).exists() ? path : null;
    }

    /**
     * Used both as the suffix of the channel id "audio" + value and as the notification id, so an
     * override gives a subclass its own channel and notification.
     */
    int getChannel() {
        return 2;
    }

    int getPriority() {
        return NotificationManager.IMPORTANCE_LOW;
    }

    /**
     * The hooks do nothing here. Order: onSourceSet in prepare, onPlayStarted after each start,
     * onProgress on each tick, onFinished at completion, onPlayPaused, then onPlayStopped.
     */
    protected void onSourceSet(String source) {
    }

    protected void onPlayStarted() {
    }

    protected void onProgress(String source, long position) {
    }

    protected void onFinished() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayStopped() {
    }

    /**
     * onStartCommand compares against these getters, so a subclass that overrides them receives
     * only its own action strings.
     */
    public String getPlayAction() {
        return PACKAGE + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return PACKAGE + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE + ".audio.action.STOP";
    }

    public String getNextAction() {
        // Next and skip share one action string, so both intents run skip().
        return getSkipAction();
    }

    public String getPreviousAction() {
        return PACKAGE + ".audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return PACKAGE + ".audio.action.SKIP";
    }

    public String getRewindAction() {
        return PACKAGE + ".audio.action.REWIND";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only on O and later; the builder below always names the channel, and
        // older versions ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio" + getChannel(),
                    getString(R.string.app_name), getPriority());
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unrecognised action both do nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getStopAction().equals(action))
                stop();
            else if (getSkipAction().equals(action))
                skip();
            else if (getPreviousAction().equals(action))
                previous();
            else if (getRewindAction().equals(action))
                rewind();
            else if ((PACKAGE + ".audio.action.URL").equals(action))
                playUrl(intent);
            else if ((PACKAGE + ".audio.action.PAUSE_IF_PLAYING").equals(action))
                pauseIfPlaying();
            else if ((PACKAGE + ".audio.action.PLAY_IF_PAUSED").equals(action))
                playIfPaused(intent);
        }
        // The system does not recreate the service after killing it; playback resumes only on a
        // new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The tick is removed before the release, so no pending tick reaches a released player.
        handler.removeCallbacks(progressTick);
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Shares the caller's Playlist object. Playback starts at once only while autoAdvance is set.
     */
    public void setPlaylist(Playlist playlist) {
        // The object is shared, not copied, so index and mode changes made here are seen by the
        // caller.
        this.playlist = playlist;
        if (playlist != null && autoAdvance && playlist.getCurrentItem() != null)
            prepare(playlist.getCurrentItem(), null);
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** A track is prepared, so its position and duration can be read. */
    public boolean hasTrack() {
        // Preparing does not count, because position and duration are not readable before
        // onPrepared.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public int getPosition() {
        // -1 means no track, as distinct from position 0.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** -1 when there is no track or its length is unknown, as for a live stream. */
    public int getDuration() {
        int duration = hasTrack() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        // An unprepared player or one with no positive duration, such as a live stream, ignores
        // the request silently and no POSITION_CHANGED goes out.
        if (player != null && player.supports(MediaActions.Action.SEEK_TO)) {
            player.seekTo(position);
            Intent intent = new Intent(PACKAGE + ".broadcast.POSITION_CHANGED");
            intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /** The item's title, else its uri (or the URL played once), else the "no track" text. */
    public String getNowPlayingText() {
        // For example, an item with title "" and uri "a.mp3" shows "a.mp3". For playUrl,
        // currentItem is null, so the URL shows until the player stops.
        if (currentItem != null)
            return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        return (state != PlayerState.Stopped && source != null) ? source : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in both places, so the mode also holds if the playlist is set to null later.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Once a playlist is set its own mode wins over the value stored here.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the TRACK_INDEX item of the playlist (default: its current item). When that item is
     * the one loaded already, a paused track resumes and a playing one goes on.
     */
    void play(Intent intent) {
        // Without the extra the previous player type is kept.
        playerType = intent.getIntExtra(PACKAGE + ".extra.PLAYER_TYPE", playerType);
        if (playlist == null)
            return;

        int index = intent.getIntExtra(PACKAGE + ".extra.TRACK_INDEX", playlist.getCurrentIndex());
        // For example, TRACK_INDEX 7 on a three-item playlist plays item 0.
        if (!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        // With the same non-empty uri loaded, Preparing and Playing are left alone and Paused
        // resumes. A Stopped service, or an item with an empty uri, always prepares again.
        if (state != PlayerState.Stopped && item.isSameTrack(currentItem)) {
            if (state == PlayerState.Paused)
                resume();
            return;
        }

        // The index is moved first so the playlist's current item is the one being prepared.
        playlist.setCurrentIndex(index);
        prepare(item, null);
    }

    /** Starts the paused player again where it stopped. */
    private void resume() {
        // Callers check for Paused first, so player is set here.
        player.start();
        setState(PlayerState.Playing);
        onPlayStarted();
        // The tick restarts because pause removed it.
        handler.postDelayed(progressTick, 1000);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    /** Plays the intent's URL once, outside the playlist. */
    void playUrl(Intent intent) {
        // A missing URI does nothing. The item passed is null, so at completion the service stops
        // instead of advancing.
        if (intent.getData() != null)
            prepare(null, intent.getData().toString());
    }

    void pause(boolean userRequest) {
        if (state == PlayerState.Playing) {
            // Recorded only when a Playing track is really paused; a pause in any other state
            // changes nothing.
            pausedByUser = userRequest;
            handler.removeCallbacks(progressTick);
            player.pause();
            setState(PlayerState.Paused);
            onPlayPaused();
            updateNotification(getNowPlayingText());
            refreshNotification();
        }
    }

    void pauseIfPlaying() {
        // The false argument marks the pause as not user-requested, so a later PLAY_IF_PAUSED
        // undoes it.
        if (state == PlayerState.Playing)
            pause(false);
    }

    /** Resumes only a pause that the user did not ask for: the paused track or URL, where it stopped. */
    void playIfPaused(Intent intent) {
        // For example, PAUSE_IF_PLAYING followed by PLAY_IF_PAUSED resumes, while PAUSE followed
        // by PLAY_IF_PAUSED leaves the track paused.
        if (state == PlayerState.Paused && !pausedByUser)
            resume();
    }

    void stop() {
        handler.removeCallbacks(progressTick);
        // The player is released even when the state is already Stopped, as after a failed
        // prepare.
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        streaming = false;
        // Callbacks, broadcasts and stopSelf happen only on a real transition, so a second stop is
        // silent.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
            onPlayStopped();
            refreshNotification();
            // stopSelf ends the started service; clients still bound to it keep it alive.
            stopSelf();
        }
    }

    void skip() {
        // MANUAL lets the playlist tell a skip from a completion; when it gives no next item,
        // playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            prepare(playlist.getCurrentItem(), null);
        else
            stop();
    }

    void previous() {
        // On a null or empty playlist this does nothing; unlike skip, it never stops playback.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            prepare(playlist.getCurrentItem(), null);
        }
    }

    void rewind() {
        // A stream passes hasTrack but is then ignored by seekTo.
        if (hasTrack())
            seekTo(0);
    }

    /** Checks how much of a stream is buffered; called on each progress tick. */
    void updateLoadStatus() {
        // Only this line ever sets READY; a new prepare clears it again.
        if (cache != null && cache.isReady(100))
            loadStatus = LoadStatus.READY;
    }

    void setState(PlayerState state) {
        this.state = state;
        // The playlist's copy lets screens that share the playlist read the state without binding.
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = new Intent(PACKAGE + ".broadcast.STATE_CHANGED");
        intent.putExtra(PACKAGE + ".extra.STATE", state.name());
        intent.putExtra(PACKAGE + ".extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    /**
     * Builds the notification with the given text. Tapping it reopens the playlist's owner screen.
     */
    void updateNotification(String text) {
        Intent open;
        if (playlist != null && playlist.ownerClassName != null)
            open = new Intent().setClassName(this, playlist.ownerClassName);
        else
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;

        notification = new NotificationCompat.Builder(this, "audio" + getChannel())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open != null ? PendingIntent.getActivity(this, 0, open, flags) : null)
                .setOngoing(state == PlayerState.Playing)
                .build();
    }

    /** Keeps the service in the foreground while a track is loaded, and drops it when stopped. */
    void refreshNotification() {
        if (state == PlayerState.Stopped || notification == null) {
            // With no built notification there is nothing to show, so the service just leaves the
            // foreground and removes it.
            stopForeground(true);
        } else if (state == PlayerState.Paused) {
            // false keeps the notification while leaving the foreground, and notify re-posts it
            // with the paused text.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getChannel(), notification);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the foreground type is passed, marking the service as media playback.
            startForeground(getChannel(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(getChannel(), notification);
        }
    }

    /**
     * Called once the player is prepared. The player is started afterwards by the prepared
     * listener, so an override need not start it.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Runs before the prepared listener calls start(), so the Playing state and notification
        // lead the actual start slightly.
        setState(PlayerState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    /**
     * Loads an item (or, with a null item, a URL) into the player and prepares it. Any failure
     * broadcasts ERROR and stops.
     */
    private void prepare(AudioItem item, String url) {
        // The old tick is removed at once so it cannot report positions from the track being
        // replaced.
        handler.removeCallbacks(progressTick);
        currentItem = item;
        streaming = false;
        cache = new StreamCache();
        // The player is created once and then only reset, which also returns it to the idle state
        // that setDataSource needs.
        if (player == null)
            player = createPlayer();
        else
            player.reset();
        // Until the prepared listener sets this again, supports() rejects seeking.
        player.prepared = false;

        try {
            // cached is worked out for every item, but the asset branch is tested first, so an
            // asset never plays from the cache.
            String cached = (item != null ? getCachedFile(this, item) : null);
            if (item != null && item.isAsset()) {
                // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; with no folder
                // the uri is used as it is.
                source = (playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri);
                AssetFileDescriptor afd = getAssets().openFd(source);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cached != null) {
                source = cached;
                player.setDataSource(cached);
            } else {
                source = (item != null ? item.uri : url);
                player.setDataSource(this, Uri.parse(source));
                // A partial wake lock is taken only for network sources.
                player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                // Set only once setDataSource succeeds, so a failed source is not marked as
                // streaming.
                streaming = true;
            }
        } catch (IOException e) {
            // Only IOException is caught here; error() broadcasts ERROR and stops.
            error(item != null ? item.uri : url);
            return;
        }
        if (!streaming)
            cache.bufferedPercent = 100;

        loadStatus = LoadStatus.NOT_READY;
        onSourceSet(source);
        // Broadcast order: STATE_CHANGED with Preparing, then NOW_PLAYING_TEXT_CHANGED, then
        // TRACK_CHANGED.
        setState(PlayerState.Preparing);
        Intent text = new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
        broadcast(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
        updateNotification(getNowPlayingText());
        refreshNotification();
        // prepareAsync returns at once; playback continues in the prepared listener, or in the
        // error listener on failure.
        player.prepareAsync();
    }

    private AudioPlayer createPlayer() {
        final AudioPlayer mediaPlayer = new AudioPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // The flag is set before anything else, so an onPrepared override can already
                // seek.
                mediaPlayer.prepared = true;
                AudioService.this.onPrepared(mp);
                // startPosition is used for one track only and then cleared; 0 or less means
                // starting at the beginning.
                if (startPosition > 0)
                    mediaPlayer.seekTo(startPosition);
                startPosition = 0;
                mediaPlayer.start();
                onPlayStarted();
                handler.postDelayed(progressTick, 1000);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressTick);
                onFinished();
                // The playlist's repeat mode decides what comes next; at the end of the list the
                // player stops.
                if (currentItem != null && playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
                    prepare(playlist.getCurrentItem(), null);
                else
                    stop();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                error(source);
                // Returning true tells MediaPlayer the error is handled, so it does not also call
                // the completion listener.
                return true;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Buffering updates from the old source are ignored once cache is null; otherwise
                // they go to whichever cache is current.
                if (cache != null)
                    cache.bufferedPercent = percent;
            }
        });
        return mediaPlayer;
    }

    private void error(String uri) {
        Intent intent = new Intent(PACKAGE + ".broadcast.ERROR");
        // The uri is put into the unable_to_open_file message.
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", getString(R.string.unable_to_open_file, uri));
        // Stopped first, so that the screens' Stopped handling does not blank the message.
        stop();
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
