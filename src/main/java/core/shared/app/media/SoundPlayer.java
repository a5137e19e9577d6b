package core.shared.app.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import timber.log.Timber;

/**
 * Plays one sound at a time on an audio stream (AudioManager.STREAM_*), once or over and over
 * until stopped. A screen pauses it with itself and resumes it.
 */
public class SoundPlayer {
    /** Plays the sound once. */
    public static final int DEFAULT_PLAY_OPTION = 0;
    /** Plays the sound over and over until stop. */
    public static final int PLAY_OPTION_LOOP = 1;

    private final Context context;
    private MediaPlayer player;
    private boolean paused;

    public SoundPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public void play(int streamType, Uri sound, int option) {
        stop();
        player = new MediaPlayer();
        try {
            player.setAudioStreamType(streamType);
            player.setDataSource(context, sound);
            player.setLooping(option == PLAY_OPTION_LOOP);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "play %s", sound);
            stop();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        paused = false;
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    public void resume() {
        if (player != null && paused) {
            player.start();
            paused = false;
        }
    }
}
