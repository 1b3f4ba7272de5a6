/*
 * Robolectric tests that drive MainActivity through its views, as a user would: clicks, seek-bar
 * callbacks, menu items and dialog input. They then check texts, colours, drawables and what
 * reached the shadowed audio classes. Setup installs the MediaPlayer hooks before it builds the
 * activity, so every player the activity makes is recorded. The tones written to AudioTrack are
 * measured by Capture. Several tests sleep on the real clock and then idle the main looper, so
 * that work due by then has run before they assert.
 */
package zenmevia.life.audiotester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every MediaPlayer created during the test, in the order it was made. The create listener
     * fills it and playing() searches it.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Gives each data source a 1000 ms clip that has no preparation delay, so that players
        // built by the activity can prepare and start under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before the activity is built, so players made during onCreate are captured
        // too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Runs the remaining lifecycle, so that whatever the activity releases on pause or destroy
        // is released between tests.
        controller.pause().stop().destroy();
    }

    /** The app as a user starts it: README's start command runs this. */
    @Test
    public void start() {
        // Every button and label that the tests tap must have a click listener right after setup.
        for (int id : new int[] {R.id.left_play, R.id.right_play, R.id.both_play,
                R.id.latency_test_start, R.id.frequency_test_value, R.id.minus_one, R.id.plus_one,
                R.id.minus_ten, R.id.plus_ten, R.id.frequency_test_start, R.id.stereo_test_info,
                R.id.delay_test_info, R.id.frequency_test_info}) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
        assertEquals("999Hz", text(R.id.frequency_test_value));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.anim_bar).getVisibility());
        // The default screen is 320 px wide: the scale labels shrink.
        TextView ms10 = activity.findViewById(R.id.ms10);
        assertEquals(9f, ms10.getTextSize(), 0.01);
        assertEquals(5, ms10.getPaddingLeft());

        // Qualifiers apply only to activities built afterwards, so a fresh activity is built. At a
        // width of 1000dp the labels keep their full 12 px size and get no left padding.
        RuntimeEnvironment.setQualifiers("w1000dp");
        ms10 = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.ms10);
        assertEquals(12f, ms10.getTextSize(), 0.01);
        assertEquals(0, ms10.getPaddingLeft());
    }

    @Test
    public void stereoTestPlaysEachChannelAndFlashesItsSymbol() throws Exception {
        // Each case pairs a play button with the symbol that should turn green while that channel
        // plays.
        int[][] cases = {{R.id.left_play, R.id.left_symbol}, {R.id.right_play, R.id.right_symbol},
                {R.id.both_play, R.id.both_symbol}};
        List<MediaPlayer> played = new ArrayList<>();
        for (int[] c : cases) {
            click(c[0]);
            MediaPlayer playing = playing();
            // Each channel has its own player, so the started player must not be one already seen.
            assertFalse(played.contains(playing));
            played.add(playing);
            assertEquals(Color.GREEN, ((TextView) activity.findViewById(c[1])).getCurrentTextColor());
            // The player is stopped by hand. Once 800 ms of real time pass and pending main-thread
            // work runs, the symbol must be white again.
            playing.stop();
            Thread.sleep(800);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Color.WHITE, ((TextView) activity.findViewById(c[1])).getCurrentTextColor());
        }
        // Left plays on the left channel only, right on the right only.
        assertEquals(0, shadowOf(played.get(0)).getRightVolume(), 0);
        // Volumes are per side, so left is 1 and right is 0 for the left player, and the reverse
        // for the right one.
        assertEquals(1, shadowOf(played.get(0)).getLeftVolume(), 0);
        assertEquals(0, shadowOf(played.get(1)).getLeftVolume(), 0);
        assertEquals(1, shadowOf(played.get(1)).getRightVolume(), 0);
        // After a pause the players are gone: a tap only rebuilds them.
        controller.pause();
        int made = players.size();
        click(R.id.left_play);
        // More players after the tap than before it proves that the tap rebuilt them.
        assertTrue(players.size() > made);
        assertNull(playing());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.left_symbol)).getCurrentTextColor());
        click(R.id.left_play);
        assertNotNull(playing());
    }

    @Test
    public void latencyTestBeepsWhileTheBarSweepsUntilStopped() throws Exception {
        click(R.id.latency_test_start);
        assertEquals(activity.getString(R.string.stop), text(R.id.latency_test_start_text));
        assertEquals(R.drawable.ic_stop, imageOf(R.id.latency_test_start_image));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anim_bar).getVisibility());
        // Read through reflection from the private field named soundPool, so renaming that field
        // breaks this test.
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        // 700 ms of real time lets at least one tick play. wasResourcePlayed matches by raw
        // resource id.
        Thread.sleep(700);
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.tick));

        click(R.id.latency_test_start);
        assertEquals(activity.getString(R.string.start), text(R.id.latency_test_start_text));
        assertEquals(R.drawable.ic_play, imageOf(R.id.latency_test_start_image));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.anim_bar).getVisibility());
    }

    @Test
    public void frequencyFollowsSeekBarStepsAndTypedValue() {
        SeekBar bar = activity.findViewById(R.id.frequency_seek_bar);
        // The listener is called directly with fromUser true, so the activity's own mapping runs
        // and setProgress is bypassed.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Progress maps to frequency without being linear: 1819 gives 9994 Hz, 2000 gives the
        // 20000 Hz top, and later 1905 pairs with 19990 and 1000 with 1000.
        listener.onProgressChanged(bar, 1819, true);
        assertEquals("9994Hz", text(R.id.frequency_test_value));
        listener.onProgressChanged(bar, 2000, true);
        assertEquals("20000Hz", text(R.id.frequency_test_value));
        // +1 at 20000 stays at 20000, so the upper limit holds for the buttons too.
        click(R.id.plus_one);
        assertEquals("20000Hz", text(R.id.frequency_test_value));
        click(R.id.minus_ten);
        assertEquals("19990Hz", text(R.id.frequency_test_value));
        // The buttons also move the bar, back to the progress that matches 19990 Hz.
        assertEquals(1905, bar.getProgress());

        typeFrequency("1000");
        assertEquals("1000Hz", text(R.id.frequency_test_value));
        assertEquals(1000, bar.getProgress());
        // 20001 is rejected with a toast and leaves 1000 in place. An empty entry below must also
        // leave it unchanged.
        typeFrequency("20001");
        assertEquals(activity.getString(R.string.out_of_range), ShadowToast.getTextOfLatestToast());
        typeFrequency("");
        assertEquals("1000Hz", text(R.id.frequency_test_value));
        click(R.id.plus_ten);
        assertEquals("1010Hz", text(R.id.frequency_test_value));

        // 0 is accepted, and −1 from 0 stays at 0, so the lower limit is 0.
        typeFrequency("0");
        click(R.id.minus_one);
        assertEquals("0Hz", text(R.id.frequency_test_value));
    }

    @Test
    public void toneIsPlayedAtTheChosenFrequencyAndRetuned() throws Exception {
        Capture capture = new Capture();
        // AudioTrack listeners are static. Removing this one in finally keeps a failed assert from
        // leaking it into later tests.
        ShadowAudioTrack.addAudioDataListener(capture);
        try {
            click(R.id.frequency_test_start);
            assertEquals(Color.GREEN, ((TextView) activity.findViewById(R.id.frequency_test_value)).getCurrentTextColor());
            assertEquals(activity.getString(R.string.stop), text(R.id.frequency_test_start_text));
            assertEquals(R.drawable.ic_stop, imageOf(R.id.frequency_test_start_image));
            // A tolerance of 2 Hz allows for a sign change lost or gained at the edges of the
            // counted second.
            assertEquals(999, capture.frequency(), 2);
            // +10 while the tone plays must retune it without a restart.
            click(R.id.plus_ten);
            assertEquals(1009, capture.frequency(), 2);

            click(R.id.frequency_test_start);
            assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.frequency_test_value)).getCurrentTextColor());
            assertEquals(activity.getString(R.string.start), text(R.id.frequency_test_start_text));
            assertEquals(R.drawable.ic_play, imageOf(R.id.frequency_test_start_image));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(capture);
        }
    }

    @Test
    public void eachInfoButtonExplainsItsTest() {
        int[][] cases = {{R.id.stereo_test_info, R.string.stereo_test_title},
                {R.id.delay_test_info, R.string.sync_test_title},
                {R.id.frequency_test_info, R.string.frequency_test_title}};
        for (int[] c : cases) {
            AlertDialog dialog = openDialog(c[0]);
            // alertTitle is the title view of appcompat's alert layout.
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            assertEquals(activity.getString(c[1]), title.getText().toString());
            TextView ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            assertEquals(activity.getString(R.string.ok), ok.getText().toString());
            assertEquals(20f, ok.getTextSize(), 0.01);
            assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), ok.getCurrentTextColor());
            dialog.dismiss();
        }
    }

    @Test
    public void infoMenuOpensInfoScreen() {
        // The next started Intent is only recorded, not launched, so the test builds InfoActivity
        // from it itself.
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        assertEquals(info.getString(R.string.info_text),
                ((TextView) info.findViewById(R.id.info_text)).getText().toString());
    }

    @Test
    public void adShowsOnceLoadedUnlessRemoved() throws Exception {
        AdView adView = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_layout).getVisibility());
        // Idling runs the load answer that the stub AdView posted, after which the banner must
        // still be visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, adView.getVisibility());

        // The file name and key must match the ones the activity reads. commit writes at once,
        // before the resume.
        activity.getSharedPreferences("SHARED_PREF_NAME", MainActivity.MODE_PRIVATE).edit()
                .putBoolean("REMOVE_ADS", true).commit();
        controller.pause().resume();
        // Polls for up to 50 × 20 ms, that is 1 s of real time, idling each round, because the
        // hide is not done by the time resume returns.
        for (int i = 0; i < 50 && adView.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, adView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());
    }

    @Test
    public void adStaysHiddenInLandscape() {
        // Applies to the activity built next. In landscape the ad layout must be gone even after
        // pending work runs.
        RuntimeEnvironment.setQualifiers("land");
        MainActivity landscape = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, landscape.findViewById(R.id.ad_layout).getVisibility());
    }

    @Test
    public void pauseStopsEveryTest() throws Exception {
        // All three tests are running when pause comes, so one pause must stop each of them.
        click(R.id.latency_test_start);
        click(R.id.frequency_test_start);
        click(R.id.both_play);
        MediaPlayer both = playing();
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");

        controller.pause();
        // END is the state a released player reaches, not merely a stopped one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(both).getState());
        assertEquals(activity.getString(R.string.start), text(R.id.latency_test_start_text));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.anim_bar).getVisibility());
        assertEquals(activity.getString(R.string.start), text(R.id.frequency_test_start_text));
        // Forgets ticks played before the pause, so only a tick after it, within 1.1 s of real
        // time, would fail the check.
        shadowOf(soundPool).clearPlayed();
        Thread.sleep(1100);
        assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.tick));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int imageOf(int id) {
        // Gives the drawable resource id that the ImageView's current drawable was created from,
        // so the test can tell ic_play from ic_stop.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The first recorded player in the STARTED state, or null when none is playing.
     */
    private MediaPlayer playing() {
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) return player;
        }
        return null;
    }

    private AlertDialog openDialog(int id) {
        click(id);
        // Idling lets the dialog show, so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void typeFrequency(String value) {
        AlertDialog dialog = openDialog(R.id.frequency_test_value);
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        // Relies on the custom panel's first child holding the EditText as its own first child.
        // Changing the dialog's layout breaks this lookup.
        EditText input = (EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
        input.setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects what the tone thread writes to its AudioTrack and measures the tone's frequency. */
    private static class Capture implements ShadowAudioTrack.OnAudioDataWrittenListener {
        /**
         * Raw PCM bytes kept since the last frequency() call, capped near one second: 2 bytes per
         * mono 16-bit sample, so 88200 bytes at 44100 Hz.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * Whether the first write since the last reset has already been dropped.
         */
        private boolean skipped;
        /**
         * Stays 0 until a write has been kept, which keeps frequency() waiting.
         */
        private int sampleRate;

        /**
         * Called on the tone thread. Synchronizing with frequency() guards the buffer, and
         * notifyAll wakes its wait.
         */
        @Override
        public synchronized void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
            // The first write after a reset may hold samples made before the last change.
            if (!skipped) {
                skipped = true;
                return;
            }
            sampleRate = format.getSampleRate();
            if (data.size() < 2 * sampleRate) data.write(audioData, 0, audioData.length);
            notifyAll();
        }

        /** Counts the sign changes in one second of samples written after this call. */
        synchronized double frequency() throws InterruptedException {
            // Clearing both fields means only writes made after this call are measured.
            data.reset();
            skipped = false;
            // Gives up waiting after 10 s of real time.
            long end = System.currentTimeMillis() + 10000;
            while ((sampleRate == 0 || data.size() < 2 * sampleRate) && System.currentTimeMillis() < end) {
                // wait releases the lock, so that the writer can append meanwhile.
                wait(100);
            }
            byte[] bytes = data.toByteArray();
            int crossings = 0;
            for (int i = 1; i < sampleRate; i++) {
                // Little-endian samples: the low byte is masked and the high byte keeps its sign.
                // For example, bytes 0x18 then 0xFC give −1000.
                short previous = (short) ((bytes[2 * i - 2] & 0xff) | (bytes[2 * i - 1] << 8));
                short current = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
                // A sine crosses zero twice per cycle, so a 999 Hz tone gives about 1998 sign
                // changes in 44100 samples, and the method returns 999.
                if ((previous < 0) != (current < 0)) crossings++;
            }
            return crossings / 2.0;
        }
    }
}
