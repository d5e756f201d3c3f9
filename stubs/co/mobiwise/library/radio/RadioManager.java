// Stand-in for the radio library co.mobiwise.library.radio, which no registry serves: it plays a
// stream through the platform's MediaPlayer and tells its listeners each step.
package co.mobiwise.library.radio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RadioManager {
    private static final String TAG = "RadioManager";
    private final List<RadioListener> listeners = new ArrayList<>();
    private MediaPlayer player;
    private boolean logging;

    private static RadioManager instance;
    private Context context;

    // One manager per application, so a recreated screen drives the same stream.
    public static RadioManager with(Context context) {
        if (instance == null || instance.context != context) {
            instance = new RadioManager();
            instance.context = context;
        }
        return instance;
    }

    public void registerListener(RadioListener listener) {
        listeners.add(listener);
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public void unregisterListener(RadioListener listener) {
        listeners.remove(listener);
    }

    /**
     * This stub only logs; the real library unbinds from its playback service here.
     */
    public void disconnect() {
        log("disconnected");
    }

    /**
     * This stub calls onRadioConnected at once on the caller's thread, while the real library does
     * so only after its playback service has bound.
     */
    public void connect() {
        log("connected");
        for (RadioListener listener : listeners) {
            listener.onRadioConnected();
        }
    }

    public void startRadio(String streamUrl) {
        release();
        log("loading " + streamUrl);
        for (RadioListener listener : listeners) {
            listener.onRadioLoading();
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                log("started");
                for (RadioListener listener : listeners) {
                    listener.onRadioStarted();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("error " + what + "/" + extra);
                return true;
            }
        });
        try {
            player.setDataSource(streamUrl);
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.toString());
        }
    }

    public void stopRadio() {
        if (player != null) {
            release();
            log("stopped");
            for (RadioListener listener : listeners) {
                listener.onRadioStopped();
            }
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void fail(String message) {
        release();
        log(message);
        for (RadioListener listener : listeners) {
            listener.onError();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void log(String message) {
        if (logging) {
            Log.d(TAG, message);
        }
    }
}
