/*
 * Plays one internet radio stream picked by the launching Intent and builds a player screen around
 * it. onCreate reads the stream URL, title and image path from the extras, sets up the toolbar,
 * artwork, play and refresh buttons and volume bar, themes them from colors and asset paths in
 * Global's JSON objects, and requests a full-screen ad. The play button, the phone-call listener
 * and the lifecycle methods all share one RadioManager, which connects in onResume and disconnects
 * in onPause. Playback starts one second after creation. The volume bar's listener ties the
 * hardware volume keys and the bar to the music stream volume.
 */
package com.calteto.listen.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import co.mobiwise.library.radio.RadioListener;
import co.mobiwise.library.radio.RadioManager;

import com.appsgeyser.sdk.AppsgeyserSDK;
import com.appsgeyser.sdk.ads.FullScreenBanner;
import com.appsgeyser.sdk.ads.IFullScreenBannerListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calteto.listen.R;
import com.calteto.listen.util.Global;
import com.calteto.listen.util.ShareUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public class PlayerActivity extends AppCompatActivity implements RadioListener {
    private ImageView played_radio_iv;
    private String radioImageUrl;
    private String radioStreamUrl;
    private String radioTitle;
    private RadioManager radioManager;
    private ImageView button_play;
    private Toolbar toolbar;
    private ImageView buttonRefresh;
    /**
     * Runs the delayed first start of the stream; onDestroy clears it so that start cannot fire
     * after the activity is gone.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_radio);
        // init must run before initObjects, because init assigns button_play, buttonRefresh and
        // volumeSeekBar, and initObjects sets their drawables.
        init();
        initObjects();

        // setStatusBarColor exists only from Lollipop on, so older devices keep the theme's status
        // bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setStatusBarColor(Color.parseColor(Global.jsonCColor.getString("colorPrimaryDark")));
            } catch (JSONException e) {
                // A missing or non-string color key only leaves the status bar unchanged; it does
                // not stop the screen from opening.
                e.printStackTrace();
            }
        }

        showAd();
    }

    private void showAd() {
        AppsgeyserSDK.setActivity(this);
        // showAd is called from onCreate on the UI thread, so runOnUiThread runs this block
        // immediately rather than queueing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FullScreenBanner fullScreenBanner = AppsgeyserSDK.getFullScreenBanner();

                fullScreenBanner.load();
                fullScreenBanner.setListener(new IFullScreenBannerListener() {
                    @Override
                    public void onLoadStarted() {
                    }

                    @Override
                    public void onLoadFinished() {
                        // The banner is shown as soon as it finishes loading, so the ad can appear
                        // over the player at any point after it opens.
                        fullScreenBanner.show();
                    }

                    @Override
                    public void onAdFailedToLoad() {
                    }

                    @Override
                    public void onAdHided() {
                    }

                });
            }
        });
    }

    private void init() {
        getData();
        initView();
    }

    /**
     * Each extra is null if the caller did not supply it; the title, image path and stream URL are
     * used as they are, with no fallback.
     */
    private void getData() {
        Intent intent = getIntent();
        radioImageUrl = intent.getStringExtra("radioImageUrl");
        radioStreamUrl = intent.getStringExtra("radioStreamUrl");
        radioTitle = intent.getStringExtra("radioTitle");
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        try {
            String primaryColor = Global.jsonCColor.getString("colorPrimary");
            // On a JSONException the toolbar keeps the background from its layout.
            toolbar.setBackground(new ColorDrawable(Color.parseColor(primaryColor)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_white_24dp);
        getSupportActionBar().setTitle(radioTitle);

        played_radio_iv = (ImageView) findViewById(R.id.played_radio_iv);

        Drawable d = null;

        try {
            d = assetDrawable(radioImageUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the asset cannot be opened, d stays null and the artwork gets no background instead
        // of the screen failing.
        played_radio_iv.setBackground(d);
        button_play = (ImageView) findViewById(R.id.button_play);
        buttonRefresh = (ImageView) findViewById(R.id.button_refresh);
        radioManager = RadioManager.with(getApplicationContext());
        // The listener is registered here and removed in onDestroy; the RadioListener callbacks
        // below do nothing, so only clicks change the button icon.
        radioManager.registerListener(this);
        radioManager.setLogging(true);

        initVolumeManager();
        initTelephoneManager();

        // Start playback shortly after the radio service has had time to connect
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                radioManager.startRadio(radioStreamUrl);
                Glide.with(getApplicationContext())
                        .load(R.drawable.pause)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(button_play);
                // The icon shows what the next tap will do: pause while playing, play while
                // stopped.
                button_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (radioManager.isPlaying()) {
                            Glide.with(getApplicationContext())
                                    .load(R.drawable.play)
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(button_play);
                            radioManager.stopRadio();
                        } else if (!radioManager.isPlaying()) {
                            Glide.with(getApplicationContext())
                                    .load(R.drawable.pause)
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(button_play);
                            radioManager.startRadio(radioStreamUrl);
                        }
                    }
                });
            }
        }, 1000);

    }

    /**
     * Loads the speaker, play, refresh and seek-bar thumb images from asset paths stored under
     * fixed keys in Global.jsonCImage.
     */
    private void initObjects() {
        ImageView iv_speaker = (ImageView) findViewById(R.id.imageView1);

        try {
            Drawable d = assetDrawable(Global.jsonCImage.getString("volume"));
            iv_speaker.setBackground(d);

            d = assetDrawable(Global.jsonCImage.getString("pause"));
            button_play.setBackground(d);

            d = assetDrawable(Global.jsonCImage.getString("refresh"));
            buttonRefresh.setBackground(d);

            d = assetDrawable(Global.jsonCImage.getString("cursor"));
            volumeSeekBar.setThumb(d);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Decodes an image from the assets and closes its stream.
    private Drawable assetDrawable(String path) throws IOException {
        // If open throws, the stream was never created and the IOException goes straight to the
        // caller.
        InputStream in = getAssets().open(path);
        Drawable d = Drawable.createFromResourceStream(null, Global.typedValue, in, null);
        in.close();
        return d;
    }

    private void initTelephoneManager() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state callbacks arrive until onDestroy switches the listener to LISTEN_NONE.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    // Pauses the radio during phone calls and resumes it once the call ends
    PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        // Records that a call interrupted playback, so the idle state restarts the stream only in
        // that case and never starts it if it was already stopped.
        protected boolean mWasPlayingWhenCalled = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (radioManager.isPlaying()) {
                    radioManager.stopRadio();
                    mWasPlayingWhenCalled = true;
                }

            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (mWasPlayingWhenCalled) {
                    radioManager.startRadio(radioStreamUrl);
                    mWasPlayingWhenCalled = false;
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // A ringing call that is answered sends RINGING and then OFFHOOK. RINGING already
                // stopped the radio and set the flag, so here isPlaying is false and the flag
                // stays true until IDLE.
                if (radioManager.isPlaying()) {
                    radioManager.stopRadio();
                    mWasPlayingWhenCalled = true;
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Assigned in initVolumeManager during onCreate; onKeyDown and initObjects depend on it being
     * non-null.
     */
    SeekBar volumeSeekBar = null;
    AudioManager audioManager = null;

    private void initVolumeManager() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volumeSeekBar = (SeekBar) findViewById(R.id.volume);
        // setProgress is called before initBar attaches the listener, so setting it to 50 does not
        // change the system volume here.
        volumeSeekBar.setProgress(50);
        initBar(volumeSeekBar, AudioManager.STREAM_MUSIC);
    }

    private void initBar(SeekBar bar, final int stream) {
        bar.setMax(100);
        // Sets the music stream to half of its maximum, matching the bar's 50 of 100. For example,
        // a maximum of 15 gives 15 / 2 = 7.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(stream) / 2, AudioManager.FLAG_PLAY_SOUND);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int vol = 0;

                if (progress > 0) {
                    // Maps progress 0..100 onto the stream's volume steps with integer division.
                    // With a maximum of 15, progress 50 gives 15 * 50 / 100 = 7, and progress 1
                    // gives 0, the same as progress 0.
                    vol = audioManager.getStreamMaxVolume(stream) * progress / 100;
                }

                // Every progress change, including those from the volume keys, sets the volume
                // with FLAG_PLAY_SOUND, so each step plays a feedback tone.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_PLAY_SOUND);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Volume keys move the seek bar one step, and its listener sets the stream volume. SeekBar
        // clamps progress to 0..100, so pressing at either end has no effect.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeSeekBar.setProgress(volumeSeekBar.getProgress() + 1);
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeSeekBar.setProgress(volumeSeekBar.getProgress() - 1);
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Keys other than volume and back return false and are not passed to the superclass.
            onBackPressed();
            handled = true;
        }

        return handled;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_radio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch (id) {
            case R.id.action_share:
                ShareUtil.shareText(this, "Share Radio");
                break;
            case android.R.id.home:
                // Finishing here triggers onPause and onDestroy, which disconnect the radio and
                // remove the listeners.
                finish();
                break;
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs after onCreate, so the manager is connected before the delayed start one
        // second later.
        radioManager.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is tied to this activity being in the foreground, because the manager
        // disconnects whenever it pauses.
        radioManager.disconnect();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending Runnable on this handler, including a start of the
        // stream that has not run yet.
        handler.removeCallbacksAndMessages(null);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        radioManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * These callbacks are empty, so loading, connection, errors and metadata from the stream are
     * not shown in the UI.
     */
    @Override
    public void onRadioLoading() {
    }

    @Override
    public void onRadioConnected() {
    }

    @Override
    public void onRadioStarted() {
    }

    @Override
    public void onRadioStopped() {
    }

    @Override
    public void onMetaDataReceived(String key, String value) {
    }

    @Override
    public void onError() {
    }
}
