/*
 * Plays soundboard clips through AudioService. It uses channel 1, low notification importance, and
 * action strings under a soundboard namespace, and leaves the playback hooks empty. onStartCommand
 * maps each intent action to a playback method. onPrepared marks the player as playing, then
 * updates and refreshes the notification. updateLoadStatus moves loadStatus to READY once
 * cache.isReady(3) is true.
 */
package net.mivorio.dev657924.app648290;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getChannel() {
        return 1;
    }

    @Override
    final int getPriority() {
        // Low importance shows the notification without making a sound.
        return NotificationManager.IMPORTANCE_LOW;
    }

    @Override
    protected final void onSourceSet(String source) {
    }

    @Override
    protected final void onPlayStarted() {
    }

    @Override
    protected final void onProgress(String source, long position) {
    }

    @Override
    protected final void onFinished() {
    }

    @Override
    public final String getPlayAction() {
        return "net.mivorio.dev657924.app648290.soundboard.action.PLAY";
    }

    @Override
    protected final void onPlayPaused() {
    }

    @Override
    public final String getPauseAction() {
        return "net.mivorio.dev657924.app648290.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "net.mivorio.dev657924.app648290.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "net.mivorio.dev657924.app648290.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "net.mivorio.dev657924.app648290.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlayStopped() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlayerState.Playing);
        // The text is the now-playing text followed by the localized playing label in parentheses.
        // It is set before refreshNotification publishes it.
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    @Override
    final void updateLoadStatus() {
        // check streams status
        if (loadStatus != LoadStatus.READY) {
            // Status only ever moves to READY here. A null cache leaves it unchanged.
            if (cache != null && cache.isReady(3)) {
                loadStatus = LoadStatus.READY;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatch the command.
        if (intent != null) {
            // A null intent is skipped, and unknown actions fall through without effect. The last
            // three actions use literal strings rather than overridable getters.
            final String action = intent.getAction();

            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getSkipAction().equals(action))
                skip();
            else if (getStopAction().equals(action))
                stop();
            else if (getRewindAction().equals(action))
                rewind();
            else if ("net.mivorio.dev657924.app648290.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if ("net.mivorio.dev657924.app648290.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("net.mivorio.dev657924.app648290.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }

        // START_NOT_STICKY: if the system kills the service, it does not recreate it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning if it is already playing.
        if (state == PlayerState.Playing && player != null && player.supports(MediaActions.Action.SEEK_TO))
            player.seekTo(0);

        // The seek happens only when the player is playing and supports SEEK_TO. After that,
        // super.play always runs.
        super.play(intent);
    }

}
