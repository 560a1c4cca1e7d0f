/*
 * Wraps AudioManager focus requests for AudioService and turns focus callbacks into
 * AudioService.onAudioFocusChanged calls. The overloads taking an AudioFocusRequest use the
 * listener set on that request, while the stream-type overloads register this object as the
 * listener.
 */
package com.mivorio.dev492494.app659723;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus and releases it; true means the request was granted. Focus
 * changes are handed to the service, which pauses, ducks or resumes.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Requests AUDIOFOCUS_GAIN for the stream, with this object as the listener.
     */
    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Gain and permanent loss pass false, the two transient losses pass true; any other value,
        // such as a transient gain, is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.onAudioFocusChanged(AudioService.AudioFocus.Focused, false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.onAudioFocusChanged(AudioService.AudioFocus.NoFocusCanDuck, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                service.onAudioFocusChanged(AudioService.AudioFocus.NoFocusNoDuck, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                service.onAudioFocusChanged(AudioService.AudioFocus.NoFocusNoDuck, false);
                break;
            default:
                break;
        }
    }
}
