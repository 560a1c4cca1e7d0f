/*
 * Owns one MediaPlayer, created on the first prepare and reset for every later track, and tracks
 * whether the current track is prepared. Preparing is asynchronous: the prepared flag turns true
 * only in the prepared callback, which then tells AudioService. Every control call checks that
 * flag first. stop keeps the player for reuse, while release frees it so that the next prepare
 * makes a new one.
 */
package com.mivorio.dev492494.app659723;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * The one MediaPlayer AudioService plays through. A track is prepared from the app's assets, a
 * file path or a URL; the actions the prepared track allows are asked through isActionSupported.
 */
public class PlayerAdapter {
    public enum PlaybackAction { PLAY, PAUSE, STOP, SEEK_TO }

    private final Context context;
    private final AudioService service;
    private MediaPlayer mediaPlayer;
    private boolean prepared = false;
    private boolean streaming = false;

    PlayerAdapter(Context context, AudioService service) {
        this.context = context;
        this.service = service;
    }

    /**
     * Resets the player and prepares the track asynchronously; the service hears of it through
     * onPrepared, onCompletion and onError. An asset path is relative to the app's assets.
     */
    void prepare(String uri, boolean asset, AudioAttributes attributes) throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // The flag is set before the service is told, so the service can start or query the
            // track from inside onPrepared.
            mediaPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                service.onPrepared(mp);
            });
            mediaPlayer.setOnCompletionListener(service);
            mediaPlayer.setOnErrorListener(service);
        } else {
            // reset returns a used player to the idle state, where setDataSource is allowed.
            mediaPlayer.reset();
        }
        // Cleared before the new source is set, so calls made during preparation act as on an
        // unprepared track.
        prepared = false;
        mediaPlayer.setAudioAttributes(attributes);
        if (asset) {
            AssetFileDescriptor afd = context.getAssets().openFd(uri);
            try {
                // API 24 added setDataSource(AssetFileDescriptor). Older devices pass the
                // descriptor with its offset and length inside the assets file instead.
                if (Build.VERSION.SDK_INT >= 24) mediaPlayer.setDataSource(afd);
                else mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed here once setDataSource has returned.
                afd.close();
            }
            streaming = false;
        } else {
            mediaPlayer.setDataSource(uri);
            // Only http: and https: sources count as streaming, so a file path does not.
            streaming = uri.startsWith("http:") || uri.startsWith("https:");
        }
        mediaPlayer.prepareAsync();
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isStreaming() {
        // Reports streaming only once the track is prepared, so a stream that is still preparing
        // reads as false.
        return prepared && streaming;
    }

    /** Seeking needs a prepared track with a known length; a live stream has none. */
    public boolean isActionSupported(PlaybackAction action) {
        // Before preparation only STOP is allowed. Example: a stream with no known length gives a
        // duration of 0 or less, so SEEK_TO is refused.
        if (!prepared) return action == PlaybackAction.STOP;
        if (action == PlaybackAction.SEEK_TO) return mediaPlayer.getDuration() > 0;
        return true;
    }

    void start() {
        if (prepared) mediaPlayer.start();
    }

    void pause() {
        if (prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    /** Stops and forgets the track; the player itself is kept for the next one. */
    void stop() {
        if (mediaPlayer != null) mediaPlayer.reset();
        prepared = false;
    }

    public void seekTo(int position) {
        if (prepared) mediaPlayer.seekTo(position);
    }

    int getPosition() {
        // Gives -1 when no track is prepared.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        if (!prepared) return -1;
        int duration = mediaPlayer.getDuration();
        // Durations of 0 or less become -1, the same answer as for no track.
        return duration > 0 ? duration : -1;
    }

    boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    void setVolume(float volume) {
        // Needs only a player, not a prepared track, so the volume can be set before preparation
        // finishes.
        if (mediaPlayer != null) mediaPlayer.setVolume(volume, volume);
    }

    void release() {
        if (mediaPlayer != null) mediaPlayer.release();
        // Nulling the player makes the next prepare build a new one and attach its listeners.
        mediaPlayer = null;
        prepared = false;
    }
}
