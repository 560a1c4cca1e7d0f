/*
 * Runs soundboard playback as a foreground media service on top of AudioService, turning
 * soundboard action intents into playback commands. onStartCommand maps each known action string
 * to an inherited playback call. A new PLAY while a sound is playing rewinds to zero before
 * playback starts again. requestAudioFocus and abandonAudioFocus share audioFocusState and one
 * cached focus request. A receiver registered in onCreate and unregistered in onDestroy turns the
 * "audio becoming noisy" broadcast into a direct PAUSE command through onStartCommand.
 */
package com.mivorio.dev492494.app659723;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by getAudioFocusRequest and then reused, so that abandoning focus on API 26+
     * passes the same request object that was used to gain it.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final void playFromIntent(Intent inputIntent) {
        // Restart from the beginning if a sound is already playing
        if (playbackState == PlaybackState.Playing) {
            // The seek runs only when the player reports SEEK_TO support; otherwise
            // super.playFromIntent runs without rewinding first.
            if (player != null && player.isActionSupported(PlayerAdapter.PlaybackAction.SEEK_TO))
                player.seekTo(0);
        }

        super.playFromIntent(inputIntent);
    }

    @Override
    protected final void onMediaChanged(String mediaId, long queueId) {
    }

    @Override
    final int getNotificationId() {
        // Fixed id, so each showNotification call targets the same single notification.
        return 1;
    }

    @Override
    final int getNotificationType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    @Override
    protected final void onMediaIdChanged(String mediaId) {
    }

    @Override
    public final String getPlayAction() {
        // Each action string returned here must equal the literal tested in onStartCommand, or
        // that command would be sent but ignored.
        return "com.mivorio.dev492494.app659723.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev492494.app659723.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev492494.app659723.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev492494.app659723.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev492494.app659723.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // AudioFocusRequest exists only from API 26, and the callers here reach this method only
        // inside their SDK_INT >= O branches. The request accepts delayed focus gain and asks to
        // pause rather than duck.
        if (audioFocusRequest == null)
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(audioFocusHelper).build();
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioFocus.Focused && audioFocusHelper != null) {
                // The state moves to NoFocusNoDuck only when the helper reports success; on
                // failure it stays Focused, so a later call tries again.
                if (audioFocusHelper.abandonFocus(getAudioFocusRequest()))
                    audioFocusState = AudioFocus.NoFocusNoDuck;
            }
        } else if (audioFocusState == AudioFocus.Focused && audioFocusHelper != null) {
            if (audioFocusHelper.abandonFocus())
                audioFocusState = AudioFocus.NoFocusNoDuck;
        }
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A request is skipped while already focused, so repeated playback starts do not send
            // repeated focus requests.
            if (audioFocusState != AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(getAudioFocusRequest()))
                    audioFocusState = AudioFocus.Focused;
            }
        } else if (audioFocusState != AudioFocus.Focused && audioFocusHelper != null) {
            // Before API 26, focus is requested by stream type, here the music stream.
            if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
                audioFocusState = AudioFocus.Focused;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            Context appContext = getApplicationContext();
            // The receiver is registered on the application context, and onDestroy unregisters it
            // from the same context. Any failure is swallowed, leaving the service without
            // noisy-output handling.
            appContext.registerReceiver(becomingNoisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Context appContext = getApplicationContext();
            appContext.unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before the notification text is built. An example of that
        // text is "Title (playing)", using the localized "playing" string.
        setPlaybackState(PlaybackState.Playing);

        updateNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // A null intent or an unrecognized action does nothing. START_NOT_STICKY tells the
            // system not to recreate the service after it is killed.
            if ("com.mivorio.dev492494.app659723.soundboard.action.PLAY".equals(action))
                playFromIntent(intent);
            else if ("com.mivorio.dev492494.app659723.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("com.mivorio.dev492494.app659723.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.mivorio.dev492494.app659723.soundboard.action.STOP".equals(action))
                stopPlayback();
            else if ("com.mivorio.dev492494.app659723.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.mivorio.dev492494.app659723.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if ("com.mivorio.dev492494.app659723.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.mivorio.dev492494.app659723.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }

        return Service.START_NOT_STICKY;
    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is never broadcast or started. It is handed straight to
                // onStartCommand, which takes the PAUSE branch and calls pause(true).
                Intent pauseIntent = new Intent("com.mivorio.dev492494.app659723.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev492494.app659723.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
}
