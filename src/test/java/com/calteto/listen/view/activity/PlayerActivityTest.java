/*
 * Robolectric tests that open PlayerActivity with a station title, an image path and a stream URL
 * that is registered with the shadow MediaPlayer, then check its styling, delayed playback, volume
 * bar, keys, call handling, menu actions, ad and radio connection. Each test gets a fresh activity
 * from the @Before method. Helpers reach private state by reflection (the radioManager field and
 * the play button's Glide request). They move time forward with the main looper's idleFor, so
 * playback that the activity posts with a delay starts only once a test idles.
 */
package com.calteto.listen.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import co.mobiwise.library.radio.RadioManager;

import com.calteto.listen.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    static final String STREAM = "http://127.0.0.1:8000/stream";
    ActivityController<PlayerActivity> controller;
    PlayerActivity activity;

    @Before
    public void open() {
        open("stations/station.png");
    }

    void open(String image) {
        // Registers the stream with ShadowMediaPlayer as 600000 ms long and ready with no
        // preparation delay; it runs before the activity is built, so the source is known to the
        // shadow player by the time playback is started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("radioImageUrl", image).putExtra("radioStreamUrl", STREAM).putExtra("radioTitle", "Test FM");
        // setup() takes the activity through create, start, resume and visible, so each test
        // begins on a shown, resumed screen.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the private radioManager field by reflection and asks it whether its MediaPlayer
     * plays; if that field is renamed, every playback test fails with NoSuchFieldException.
     */
    boolean playing() throws Exception {
        Field field = PlayerActivity.class.getDeclaredField("radioManager");
        field.setAccessible(true);
        return ((RadioManager) field.get(activity)).isPlaying();
    }

    // The colour at a quarter of a drawable drawn at 64 x 64.
    static int pixel(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 64, 64);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(16, 16);
    }

    // The drawable that the play button's Glide request loads.
    int icon() throws Exception {
        // Takes the button's tag to be the Glide request and reads its private model field as the
        // Integer drawable id it loads; this relies on the request class keeping that field name.
        Object request = activity.findViewById(R.id.button_play).getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return (Integer) model.get(request);
    }

    int volume() {
        return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    SeekBar bar() {
        return (SeekBar) activity.findViewById(R.id.volume);
    }

    void click() {
        activity.findViewById(R.id.button_play).performClick();
    }

    boolean key(int code) {
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Sets the shadow TelephonyManager's call state, which reaches the activity's registered call
     * listener, then idles 10 ms so work that the listener posts runs before the next assertion.
     */
    void call(int state) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        idle(10);
    }

    @Test
    public void opensStationPlayerStyledByConfig() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Test FM", toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(Color.parseColor("#0D47A1"), activity.getWindow().getStatusBarColor());
        // Every background, of whatever drawable kind, is reduced to one ARGB pixel through
        // pixel(), so shapes and plain colours are checked the same way.
        assertEquals(0xff37474f, pixel(activity.findViewById(R.id.played_radio_iv).getBackground()));
        assertEquals(0xff6a1b9a, pixel(activity.findViewById(R.id.imageView1).getBackground()));
        assertEquals(0xff9e9e9e, pixel(activity.findViewById(R.id.button_play).getBackground()));
        assertEquals(0xff00796b, pixel(activity.findViewById(R.id.button_refresh).getBackground()));
        assertEquals(0xffef6c00, pixel(bar().getThumb()));
    }

    @Test
    public void unreadableStationImageLeavesBackgroundEmpty() {
        // Opens a second activity with an image path the assets don't hold; the test expects no
        // background and a title that is still set.
        open("stations/missing.png");
        assertNull(activity.findViewById(R.id.played_radio_iv).getBackground());
        assertEquals("Test FM", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void playsAfterASecondAndButtonStopsAndStarts() throws Exception {
        assertFalse(playing());
        // Nothing plays until the looper has run for 1000 ms, so the activity's start waits for
        // that second of idle time.
        idle(1000);
        assertTrue(playing());
        assertEquals(R.drawable.pause, icon());
        click();
        assertFalse(playing());
        assertEquals(R.drawable.play, icon());
        click();
        // The restart is prepared asynchronously by the shadow player, so a short idle is needed
        // before it counts as playing.
        idle(10);
        assertTrue(playing());
        assertEquals(R.drawable.pause, icon());
    }

    @Test
    public void leavingWithinASecondStartsNothing() throws Exception {
        // Tearing the screen down before the second runs out must cancel the pending start, so
        // nothing plays after the full delay.
        controller.pause().stop().destroy();
        idle(1000);
        assertFalse(playing());
    }

    @Test
    public void volumeBarOpensAtHalfAndScalesMusicVolumeZeroMutes() {
        // The bar opens at 50, and the asserted volumes fit progress × 15 / 100 rounded down: 50
        // gives 7, 60 gives 9, 10 gives 1 and 0 gives 0.
        assertEquals(50, bar().getProgress());
        assertEquals(7, volume());
        bar().setProgress(60);
        assertEquals(9, volume());
        bar().setProgress(10);
        assertEquals(1, volume());
        bar().setProgress(0);
        assertEquals(0, volume());
    }

    @Test
    public void volumeKeysMoveBarBackClosesOtherKeysPass() {
        // Each volume key press moves the bar by one and is reported as handled; 49 still maps to
        // 7 (49 × 15 / 100 = 7.35).
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(51, bar().getProgress());
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(49, bar().getProgress());
        assertEquals(7, volume());
        // An unrelated key is not consumed, and the screen starts finishing only on BACK.
        assertFalse(key(KeyEvent.KEYCODE_A));
        assertFalse(activity.isFinishing());
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callStopsStreamAndEndOfCallStartsOnlyWhatItStopped() throws Exception {
        idle(1000);
        // Ringing stops the stream, and the end of the call restarts it because the call was what
        // stopped it.
        call(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(playing());
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(playing());
        // After the user stops the stream, a call that ends does not restart it.
        click();
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(playing());
        click();
        idle(10);
        // Once the screen is destroyed, a ringing call leaves the restarted stream playing.
        controller.pause().stop().destroy();
        call(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(playing());
    }

    @Test
    public void shareOpensChooserWithText() {
        // The share item is expected to start a chooser whose ACTION_SEND intent carries the text
        // Share Radio.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Share Radio", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upArrowClosesScreen() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenAdShownOnceLoaded() {
        // Reads the log line written by the banner's show(); it is the first entry for that tag,
        // so the ad was shown once its load finished during setup.
        assertEquals("full-screen banner shown", ShadowLog.getLogsForTag("FullScreenBanner").get(0).msg);
    }

    @Test
    public void everyResumeConnectsRadioAndPauseDisconnects() {
        controller.pause().resume();
        // The counts come from RadioManager's log, which it writes only with logging turned on:
        // setup resumed once, and pause then resume adds one disconnect and a second connect.
        assertEquals(2, ShadowLog.getLogsForTag("RadioManager").stream().filter(log -> log.msg.equals("connected")).count());
        assertEquals(1, ShadowLog.getLogsForTag("RadioManager").stream().filter(log -> log.msg.equals("disconnected")).count());
    }
}
