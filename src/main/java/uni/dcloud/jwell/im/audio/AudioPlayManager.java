/*
 * Keeps one MediaPlayer, its Uri and its listener as shared state on a lazily created singleton.
 * startPlay always ends the current clip first, so that clip's listener gets onStop before the new
 * one starts. Completion and error callbacks ignore players that are no longer current. release
 * clears all three fields together, so a null mediaPlayer means idle.
 */
package uni.dcloud.jwell.im.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays one voice clip at a time. The listener hears onStart when playback begins, onComplete at its end and
 * onStop when it is stopped (by stopPlay, by a newer clip, or by an error), each time with the Uri that was
 * given to startPlay.
 */
public class AudioPlayManager {
    private static final String TAG = "AudioPlayManager";
    private static AudioPlayManager instance;
    private MediaPlayer mediaPlayer;
    private Uri playingUri;
    private IAudioPlayListener listener;

    public static synchronized AudioPlayManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayManager();
        }
        return instance;
    }

    public void startPlay(Context context, final Uri audioUri, IAudioPlayListener playListener) {
        if (context == null || audioUri == null) {
            return;
        }
        // Ends any earlier clip first, so its listener hears onStop before the new clip's onStart.
        stopPlay();
        playingUri = audioUri;
        listener = playListener;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Ignores completion of a player that has since been replaced or released.
                if (mp != mediaPlayer) {
                    return;
                }
                // The listener is taken before release clears it and is told only afterwards, so
                // it may start another clip from onComplete.
                IAudioPlayListener l = listener;
                release();
                if (l != null) {
                    l.onComplete(audioUri);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) {
                    Log.e(TAG, "play error " + what + "/" + extra + " " + audioUri);
                    stopPlay();
                }
                // Returning true marks the error handled, so the player does not follow it with a
                // completion callback.
                return true;
            }
        });
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(context.getApplicationContext(), audioUri);
            // prepare is synchronous, so the calling thread waits until the source is ready.
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + audioUri, e);
            // On a setup failure the listener hears onStop, never onStart.
            stopPlay();
            return;
        }
        if (listener != null) {
            listener.onStart(audioUri);
        }
    }

    /**
     * Stops the clip that is playing, if any, and tells its listener.
     */
    public void stopPlay() {
        if (mediaPlayer == null) {
            return;
        }
        // The Uri and listener are saved because release clears them before the listener is
        // called.
        Uri uri = playingUri;
        IAudioPlayListener l = listener;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop", e);
        }
        release();
        if (l != null) {
            l.onStop(uri);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        playingUri = null;
        listener = null;
    }
}
