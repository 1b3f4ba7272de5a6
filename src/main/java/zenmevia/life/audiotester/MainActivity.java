/*
 * Runs a single screen with three audio checks. The first plays left-only, right-only and
 * both-channel clips. The second is a sync test that ticks once a second while a bar sweeps across
 * the screen. The third is a tone generator whose frequency comes from a seek bar, step buttons or
 * a typed value. Every frequency input writes freqValue, and while isFreqPlay is true each one
 * also pushes the new value to the PerfectTune player. onResume creates the MediaPlayers and a
 * fresh PerfectTune, onPause stops every test and releases them, and onDestroy also frees the
 * SoundPool loaded in onCreate.
 */
package zenmevia.life.audiotester;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.karlotoy.perfectune.instance.PerfectTune;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    private LinearLayout adLayout;
    private AdView adView;

    private LinearLayout latencyPlayButton;
    private TextView latencyPlayText;
    private ImageView latencyPlayImage;
    private LinearLayout latencyLayout;
    private LinearLayout animBar;
    private LinearLayout centerBar;

    /**
     * Built by initBeep with room for one stream at a time; nulled only in onDestroy, and
     * startLatencyTest rebuilds it when it finds null.
     */
    private SoundPool soundPool;
    /**
     * Repeating timer that plays the tick; it is non-null only while the sync test runs, and
     * cancelling it in stopLatencyTest ends the beeps.
     */
    private Timer beepTimer;
    /**
     * Built lazily by initAnim and nulled by stopAnim, so each start of the sync test reads the
     * layout widths afresh.
     */
    private ObjectAnimator barAnim;
    private boolean isRemoveAds;
    /**
     * Static, so the running flag is shared by every instance of this activity; startLatencyTest
     * reads it to choose between starting and stopping.
     */
    private static boolean isLatencyStart;
    /**
     * Sample id returned by SoundPool.load and passed to play on every tick.
     */
    private int soundPoolId;
    private TextView leftSymbol;
    private TextView rightSymbol;
    private TextView bothSymbol;
    /**
     * Created by initStereo on each resume and released by clearStereoTest on pause; the play
     * handlers treat null as a cue to recreate all three.
     */
    private MediaPlayer leftMediaPlayer;
    private MediaPlayer rightMediaPlayer;
    private MediaPlayer bothMediaPlayer;
    private Button freqValueText;
    private SeekBar freqSeekBar;
    private Button freqMinusOne, freqPlusOne, freqMinusTen, freqPlusTen;
    /**
     * Current tone frequency in Hz. The buttons and dialog keep it within 0 to 20000, the seek bar
     * path can leave a fraction, and every display or send to the player truncates it to a long.
     */
    private double freqValue;
    private LinearLayout freqStart;
    private TextView freqPlayText;
    private ImageView freqPlayImage;
    /**
     * True from startFreq until stopFreqTest; while set, every frequency change is forwarded at
     * once to perfectTune.
     */
    private boolean isFreqPlay;
    /**
     * onResume makes a new one, stopFreqTest stops and nulls it, and startFreq creates one if it
     * is null.
     */
    private PerfectTune perfectTune;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViews();
        initBeep();
        // checkAd reads the same file and key again on every resume; the ad is only requested here
        // when the flag is false.
        SharedPreferences pref = getSharedPreferences("SHARED_PREF_NAME", MODE_PRIVATE);
        isRemoveAds = pref.getBoolean("REMOVE_ADS", false);
        if(!isRemoveAds) showAd();
    }

    private void initBeep() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // With at most one stream, starting a new tick while one still sounds makes the pool stop
        // a stream rather than mix two.
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build();
        soundPoolId = soundPool.load(this, R.raw.tick, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Icons of overflow items are only drawn once the appcompat MenuBuilder is told to show
        // optional icons.
        if(menu instanceof MenuBuilder){
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == R.id.menu_info){
            infoAction();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void infoAction(){
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initStereo and the new PerfectTune rebuild what onPause released, because
        // clearStereoTest nulled the players and stopFreqTest nulled perfectTune.
        checkAd();
        initStereo();
        perfectTune = new PerfectTune();
        atNarrowWidth();
    }

    /**
     * Reads the full display width in physical pixels. At 900 or fewer, for example 720, the ten
     * TextViews ms1 to ms10 get 9sp text and 5 px left padding. Nothing restores the larger size,
     * and since this runs on every resume the same values are simply set again.
     */
    private void atNarrowWidth(){
        Display display;
        DisplayMetrics metrics;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if(wm !=null) {
            display = wm.getDefaultDisplay();
            metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int width = metrics.widthPixels;
            if (width <= 900) {
                TextView ms;
                ms = findViewById(R.id.ms1);
                ms.setTextSize(9f);
                ms.setPadding(5, 0, 0, 0);
                ms = findViewById(R.id.ms2);
                ms.setTextSize(9f);
                ms.setPadding(5,0,0,0);
                ms = findViewById(R.id.ms3);
                ms.setTextSize(9f);
                ms.setPadding(5,0,0,0);
                ms = findViewById(R.id.ms4);
                ms.setTextSize(9f);
                ms.setPadding(5,0,0,0);
                ms = findViewById(R.id.ms5);
                ms.setTextSize(9f);
                ms.setPadding(5,0,0,0);
                ms = findViewById(R.id.ms6);
                ms.setTextSize(9f);
                ms.setPadding(5,0,0,0);
                ms = findViewById(R.id.ms7);
                ms.setTextSize(9f);
                ms.setPadding(5,0,0,0);
                ms = findViewById(R.id.ms8);
                ms.setTextSize(9f);
                ms.setPadding(5,0,0,0);
                ms = findViewById(R.id.ms9);
                ms.setTextSize(9f);
                ms.setPadding(5,0,0,0);
                ms = findViewById(R.id.ms10);
                ms.setTextSize(9f);
                ms.setPadding(5,0,0,0);
            }
        }
    }

    /**
     * The worker thread only posts back to the UI thread, so the preference read and hideAd both
     * run on the UI thread. Because this runs on every resume, a REMOVE_ADS flag set while the
     * screen was hidden takes effect when it returns.
     */
    private void checkAd(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences pref = getSharedPreferences("SHARED_PREF_NAME", MODE_PRIVATE);
                        isRemoveAds = pref.getBoolean("REMOVE_ADS", false);
                        if(isRemoveAds) hideAd();
                    }
                });
            }
        }).start();
    }

    /**
     * The container is made visible only in portrait, matching findViews, which hides it in
     * landscape. The AdView itself becomes visible only when onAdLoaded fires, so a failed load
     * leaves its visibility unchanged.
     */
    private void showAd(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adLayout != null && getResources().getConfiguration().orientation !=
                        Configuration.ORIENTATION_LANDSCAPE) {
                    adLayout.setVisibility(View.VISIBLE);
                }
                adView = findViewById(R.id.adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                if(adView != null) {
                    adView.loadAd(adRequest);
                }
                if(adView != null) {
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Destroys the AdView and sets both it and its container to GONE, so the ad area takes no
     * space.
     */
    private void hideAd(){
        adView = findViewById(R.id.adView);
        if(adView != null) {
            adView.setVisibility(View.GONE);
            adView.destroy();
        }
        adLayout = findViewById(R.id.ad_layout);
        if(adLayout != null) {
            adLayout.setVisibility(View.INVISIBLE);
            adLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops everything onPause stops, which also covers the case where onPause already ran. It
        // then releases the SoundPool, which pauses keep so the tick stays loaded.
        super.onDestroy();
        clearStereoTest();
        stopLatencyTest();
        stopFreqTest();
        clearSoundPool();
    }

    private void clearSoundPool(){
        if(soundPool != null){
            soundPool.release();
            soundPool = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearStereoTest();
        stopLatencyTest();
        stopFreqTest();
    }

    /**
     * stop is called only when a player is playing. reset and release then free it, and nulling
     * each field makes the play handlers go through initStereo instead of touching a released
     * player.
     */
    private void clearStereoTest(){
        if(leftMediaPlayer != null){
            if(leftMediaPlayer.isPlaying())leftMediaPlayer.stop();
            leftMediaPlayer.reset();
            leftMediaPlayer.release();
            leftMediaPlayer = null;
        }
        if(rightMediaPlayer != null){
            if(rightMediaPlayer.isPlaying())rightMediaPlayer.stop();
            rightMediaPlayer.reset();
            rightMediaPlayer.release();
            rightMediaPlayer = null;
        }
        if(bothMediaPlayer != null){
            if(bothMediaPlayer.isPlaying())bothMediaPlayer.stop();
            bothMediaPlayer.reset();
            bothMediaPlayer.release();
            bothMediaPlayer = null;
        }
    }

    /**
     * setVolume(1,0) mutes the right channel and setVolume(0,1) the left, so each clip is heard on
     * one side only; the both clip keeps its default volume. All three fields are overwritten on
     * every call.
     */
    private void initStereo(){
        leftMediaPlayer = MediaPlayer.create(this, R.raw.left);
        leftMediaPlayer.setVolume(1,0);
        rightMediaPlayer = MediaPlayer.create(this, R.raw.right);
        rightMediaPlayer.setVolume(0,1);
        bothMediaPlayer = MediaPlayer.create(this, R.raw.both);
    }

    /**
     * Looks up the views and wires every click and seek listener. It must run before the other
     * methods, because the handlers, initAnim and the stop methods use these fields.
     */
    private void findViews(){
        adLayout = findViewById(R.id.ad_layout);
        // In landscape the ad container is collapsed from the start, and showAd leaves it that
        // way.
        if( getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE){ //横向きの時
            adLayout.setVisibility(View.INVISIBLE);
            adLayout.setVisibility(View.GONE);
        }
        LinearLayout left_play = findViewById(R.id.left_play);
        left_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftPlay();
            }
        });
        LinearLayout right_play = findViewById(R.id.right_play);
        right_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightPlay();
            }
        });
        LinearLayout both_play = findViewById(R.id.both_play);
        both_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bothPlay();
            }
        });
        leftSymbol = findViewById(R.id.left_symbol);
        rightSymbol = findViewById(R.id.right_symbol);
        bothSymbol = findViewById(R.id.both_symbol);

        latencyPlayButton = findViewById(R.id.latency_test_start);
        latencyPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startLatencyTest();
            }
        });
        latencyPlayText = findViewById(R.id.latency_test_start_text);
        latencyPlayImage = findViewById(R.id.latency_test_start_image);
        latencyLayout = findViewById(R.id.latency_layout);
        animBar = findViewById(R.id.anim_bar);
        animBar.setVisibility(View.INVISIBLE);
        centerBar = findViewById(R.id.center_bar);

        freqValueText = findViewById(R.id.frequency_test_value);
        freqSeekBar = findViewById(R.id.frequency_seek_bar);
        freqSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // Maps progress p to f = p × min(1000/(2001−p), 10), which is finely graded
                    // low down and steps by 10 Hz at the top. For example, p = 1000 gives 1000 ×
                    // 1000/1001 ≈ 999 Hz. From p = 1901 the factor is capped at 10, so p = 1950
                    // gives 19500 Hz.
                    double x = 2001 - progress;
                    double y = 1000/x;
                    if (y >= 10) y = 10;
                    freqValue = progress*y;
                    if(isFreqPlay) {
                        if (perfectTune != null) perfectTune.setTuneFreq((long) freqValue);
                    }
                }
                // Also runs after programmatic setProgress calls, so the label is refreshed from
                // freqValue even without a drag; only drags change freqValue.
                freqValueText.setText((long) freqValue +"Hz");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Sets the starting frequency from the seek bar's initial progress, using the same mapping
        // as the listener.
        double x = 2001 - freqSeekBar.getProgress();
        double y = 1000/x;
        if(y >= 10) y = 10;
        freqValue = freqSeekBar.getProgress()*y;
        freqValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout dialogLayout = new LinearLayout(MainActivity.this);
                final EditText et = new EditText(MainActivity.this);
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                et.setTextSize(24);
                et.requestFocus();

                int padding = convertDipToPixels(10, MainActivity.this);
                dialogLayout.setPadding(padding, padding*3, padding, padding);
                dialogLayout.setGravity(Gravity.CENTER);
                dialogLayout.addView(et);

                final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(getString(R.string.input_freq)+"(Hz)")
                        .setCancelable(true)
                        .setView(dialogLayout)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String str = et.getText().toString();
                                // An empty entry closes the dialog with no change. A number too
                                // long for a long makes parseLong throw, and the empty catch
                                // swallows it, so that also changes nothing.
                                if(str.length() <= 0) return;
                                try {
                                    long valueLong = Long.parseLong(str);
                                    // Accepts 0 to 20000 inclusive; any other value keeps the old
                                    // frequency and shows a toast.
                                    if (valueLong <= 20000 && valueLong >= 0) {
                                        freqValue = valueLong;
                                        // The label shows the typed string as entered, so "0440"
                                        // appears as "0440Hz" while freqValue is 440.
                                        freqValueText.setText(str + "Hz");
                                        if (isFreqPlay) {
                                            if (perfectTune != null)
                                                perfectTune.setTuneFreq((long) freqValue);
                                        }
                                        // Solving f = 1000p/(2001−p) for p gives p =
                                        // 2001f/(f+1000), the inverse of the uncapped curve. For
                                        // 1000 Hz that is 2001000/2000 = 1000.5, truncated to
                                        // progress 1000. The listener leaves freqValue alone here
                                        // because the change is not from the user.
                                        double x = 2001 * freqValue;
                                        x /= (freqValue + 1000);
                                        freqSeekBar.setProgress((int) x);
                                    } else {
                                        Toast.makeText(MainActivity.this, getString(R.string.out_of_range), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                }

                            }
                        });
                final AlertDialog dialog = alert.create();

                // The EditText has already requested focus, and this soft-input mode opens the
                // keyboard together with the dialog.
                if (dialog.getWindow() != null) {
                    //ダイアログ表示時にキーボードを出す
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                // getButton only returns the button once the dialog is shown, which is why the OK
                // button is styled in the show listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        ok.setTextSize(20);
                        ok.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                    }
                });
                dialog.show();
            }
        });

        freqMinusOne = findViewById(R.id.minus_one);
        freqMinusOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast first drops any fraction left by the seek bar, so 999.6 Hz minus one
                // gives 998. A result outside 0 to 20000, such as 5 minus 10, is ignored and
                // nothing changes.
                long valueLong = (long)freqValue - 1;
                if(valueLong <= 20000 && valueLong >= 0) {
                    freqValue = valueLong;
                    freqValueText.setText((long)freqValue + "Hz");
                    if(isFreqPlay){
                        if(perfectTune != null)perfectTune.setTuneFreq((long)freqValue);
                    }
                    // Moves the seek bar to match, using the same inverse mapping as the dialog.
                    double x = 2001 * freqValue;
                    x /= (freqValue + 1000);
                    freqSeekBar.setProgress((int)x);
                }
            }
        });

        freqPlusOne = findViewById(R.id.plus_one);
        freqPlusOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as the minus-one button; at 20000 a further step is rejected.
                long valueLong = (long)freqValue + 1;
                if(valueLong <= 20000 && valueLong >= 0) {
                    freqValue = valueLong;
                    freqValueText.setText((long) freqValue + "Hz");
                    if (isFreqPlay) {
                        if (perfectTune != null) perfectTune.setTuneFreq((long) freqValue);
                    }
                    double x = 2001 * freqValue;
                    x /= (freqValue + 1000);
                    freqSeekBar.setProgress((int) x);
                }
            }
        });
        freqMinusTen = findViewById(R.id.minus_ten);
        freqMinusTen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ten-Hz step down; from 7 Hz the result of −3 is rejected.
                long valueLong = (long)freqValue - 10;
                if(valueLong <= 20000 && valueLong >= 0) {
                    freqValue = valueLong;
                    freqValueText.setText((long)freqValue + "Hz");
                    if(isFreqPlay) {
                        if (perfectTune != null)perfectTune.setTuneFreq((long) freqValue);
                    }
                    double x = 2001 * freqValue;
                    x /= (freqValue + 1000);
                    freqSeekBar.setProgress((int)x);

                }
            }
        });
        freqPlusTen = findViewById(R.id.plus_ten);
        freqPlusTen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ten-Hz step up; from 19995 Hz the result of 20005 is rejected.
                long valueLong = (long) freqValue + 10;
                if (valueLong <= 20000 && valueLong >= 0) {
                    freqValue = valueLong;
                    freqValueText.setText((long) freqValue + "Hz");
                    if (isFreqPlay) {
                        if (perfectTune != null) perfectTune.setTuneFreq((long) freqValue);
                    }
                    double x = 2001 * freqValue;
                    x /= (freqValue + 1000);
                    freqSeekBar.setProgress((int) x);
                }
            }
        });
        freqStart = findViewById(R.id.frequency_test_start);
        freqStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                freqPlay();
            }
        });
        freqPlayText = findViewById(R.id.frequency_test_start_text);
        freqPlayImage = findViewById(R.id.frequency_test_start_image);

        // Each of the three info dialogs only shows a description string with an OK button that
        // dismisses it. Padding is 20 dip on three sides and three times that on top.
        LinearLayout stereoTestInfo = findViewById(R.id.stereo_test_info);
        stereoTestInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout dialogLayout = new LinearLayout(MainActivity.this);
                TextView tv = new TextView(MainActivity.this);
                tv.setText(getString(R.string.stereo_desc));
                int padding = convertDipToPixels(20, MainActivity.this);
                dialogLayout.setPadding(padding, padding*3, padding ,padding);
                dialogLayout.setGravity(Gravity.CENTER);
                dialogLayout.addView(tv);

                final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(getString(R.string.stereo_test_title))
                        .setCancelable(true)
                        .setView(dialogLayout)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                final AlertDialog dialog = alert.create();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        ok.setTextSize(20);
                        ok.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                    }
                });
                dialog.show();
            }
        });

        LinearLayout syncTestInfo = findViewById(R.id.delay_test_info);
        syncTestInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout dialogLayout = new LinearLayout(MainActivity.this);
                TextView tv = new TextView(MainActivity.this);
                tv.setText(getString(R.string.sync_desc));
                int padding = convertDipToPixels(20, MainActivity.this);
                dialogLayout.setPadding(padding, padding*3, padding ,padding);
                dialogLayout.setGravity(Gravity.CENTER);
                dialogLayout.addView(tv);

                final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(getString(R.string.sync_test_title))
                        .setCancelable(true)
                        .setView(dialogLayout)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                final AlertDialog dialog = alert.create();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        ok.setTextSize(20);
                        ok.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                    }
                });
                dialog.show();
            }
        });

        LinearLayout frequencyTestInfo = findViewById(R.id.frequency_test_info);
        frequencyTestInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout dialogLayout = new LinearLayout(MainActivity.this);
                TextView tv = new TextView(MainActivity.this);
                tv.setText(getString(R.string.freq_test_desc));
                int padding = convertDipToPixels(20, MainActivity.this);
                dialogLayout.setPadding(padding, padding*3, padding ,padding);
                dialogLayout.setGravity(Gravity.CENTER);
                dialogLayout.addView(tv);

                final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(getString(R.string.frequency_test_title))
                        .setCancelable(true)
                        .setView(dialogLayout)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                final AlertDialog dialog = alert.create();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        ok.setTextSize(20);
                        ok.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Multiplies by the display density and adds 0.5 before the int cast, rounding to the nearest
     * pixel; 10 dip at density 2.75 is 27.5 + 0.5 = 28 px.
     */
    public static int convertDipToPixels(float sizeInDip, Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return (int) (sizeInDip * dm.density + 0.5f);
    }

    /**
     * Toggles on isFreqPlay, so the same button starts and stops the tone.
     */
    private void freqPlay(){
        if(!isFreqPlay){
            startFreq();
        }else{
            stopFreqTest();
        }
    }

    private void startFreq(){
        if(perfectTune == null) perfectTune = new PerfectTune();
        // The frequency is set before playTune so the tone starts at the chosen pitch.
        perfectTune.setTuneFreq((long)freqValue);
        perfectTune.playTune();
        freqPlayText.setText(getString(R.string.stop));
        freqPlayImage.setImageResource(R.drawable.ic_stop);
        freqValueText.setTextColor(Color.GREEN);
        isFreqPlay = true;
    }

    /**
     * Also runs from onPause and onDestroy when nothing plays; it then only resets the label, icon
     * and color. Nulling perfectTune means the next start or resume builds a new player.
     */
    private void stopFreqTest(){
        if(perfectTune != null){
            perfectTune.stopTune();
            perfectTune = null;
        }
        freqPlayText.setText(getString(R.string.start));
        freqValueText.setTextColor(Color.WHITE);
        freqPlayImage.setImageResource(R.drawable.ic_play);
        isFreqPlay = false;
    }


    /**
     * Turns the left symbol green and schedules a one-shot Timer. After 700 ms that Timer cancels
     * its own thread and posts the color reset to the UI thread, since views may only be touched
     * there. When the player is null, the tap only rebuilds all three players through initStereo
     * and plays nothing.
     */
    private void leftPlay(){
        if(leftMediaPlayer != null) {
            leftMediaPlayer.start();
            leftSymbol.setTextColor(Color.GREEN);
            final Timer timer = new Timer();
            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            leftSymbol.setTextColor(Color.WHITE);
                        }
                    });
                }
            };
            timer.schedule(t, 700);
        }else{
            initStereo();
        }
    }

    /**
     * Same flow as leftPlay, for the right-only clip and symbol.
     */
    private void rightPlay(){
        if(rightMediaPlayer != null) {
            rightMediaPlayer.start();
            rightSymbol.setTextColor(Color.GREEN);
            final Timer timer = new Timer();
            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rightSymbol.setTextColor(Color.WHITE);
                        }
                    });
                }
            };
            timer.schedule(t, 700);
        }else{
            initStereo();
        }
    }

    /**
     * Same flow as leftPlay, for the clip that plays on both channels.
     */
    private void bothPlay(){
        if(bothMediaPlayer != null) {
            bothMediaPlayer.start();
            bothSymbol.setTextColor(Color.GREEN);
            final Timer timer = new Timer();
            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bothSymbol.setTextColor(Color.WHITE);
                        }
                    });
                }
            };
            timer.schedule(t, 700);
        }else{
            initStereo();
        }
    }

    /**
     * Toggles on isLatencyStart. The tick task runs on the Timer's own thread, first after 500 ms
     * and then every 1000 ms, while the bar sweeps once per 1000 ms from the same moment. Each
     * tick therefore lands halfway through a sweep. If anything in the block throws,
     * isLatencyStart stays false.
     */
    private void startLatencyTest(){
        if(!isLatencyStart) {
            if(soundPool == null)initBeep();
            try {
                initAnim();
                final TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        soundPool.play(soundPoolId, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                };
                beepTimer = new Timer();
                beepTimer.schedule(task, 500, 1000);
                startAnim();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        latencyPlayText.setText(getString(R.string.stop));
                        latencyPlayImage.setImageResource(R.drawable.ic_stop);
                    }
                });
                isLatencyStart = true;
            }catch(Exception ignore){}
        }else{
            stopLatencyTest();
        }
    }

    /**
     * Reads the system animator duration scale, defaulting to 0 when unset. If it is not exactly
     * 1, calls ValueAnimator.setDurationScale through reflection to force 1, so the 1000 ms sweep
     * keeps pace with the 1000 ms tick period. At a scale of 0.5, each sweep would otherwise take
     * 500 ms. The method is static, so the change reaches every animator in the process, and a
     * failed call is ignored.
     */
    private void setAnimatorDurationScale(){
        if(Settings.Global.getFloat(getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 0.0f) != 1f) { //アニメ速度が1倍でなければ
            try {
                ValueAnimator.class.getMethod("setDurationScale", Float.TYPE)
                        .invoke(null, 1.0f);
            } catch (final Throwable ignore) {}
        }
    }

    /**
     * Only one value per property is given, so the bar moves from its current translation, 0 after
     * stopAnim, to the container width plus the bar's own width. Those widths are read now, so the
     * layout must already be measured.
     */
    private void initAnim(){
        if(barAnim == null) {
            setAnimatorDurationScale();
            barAnim = ObjectAnimator.ofPropertyValuesHolder(animBar,
                    PropertyValuesHolder.ofFloat("translationX", latencyLayout.getWidth() + animBar.getWidth()),
                    PropertyValuesHolder.ofFloat("translationY", 0)
            );
            barAnim.setDuration(1000);
            // With the default restart mode, every cycle snaps back to the start value, so the bar
            // sweeps left to right once a second.
            barAnim.setRepeatCount(ObjectAnimator.INFINITE);
            barAnim.setInterpolator(new LinearInterpolator()); //一定の（直線的な）動きにする
        }
    }

    /**
     * Listeners are removed before cancel so no end callbacks run. A zero-duration animator then
     * snaps the translation back to 0 and the bar is hidden, ready for the next initAnim.
     */
    private void stopAnim(){
        if(barAnim != null) {
            barAnim.removeAllListeners();
            barAnim.cancel();
            barAnim = null;
        }

        ObjectAnimator barReset = ObjectAnimator.ofPropertyValuesHolder(
                animBar,
                PropertyValuesHolder.ofFloat("translationX", 0),
                PropertyValuesHolder.ofFloat("translationY", 0)
        );
        barReset.setDuration(0);
        barReset.setRepeatMode(ValueAnimator.REVERSE);
        barReset.start();

        if(animBar != null)animBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Relies on initAnim having built barAnim first, as startLatencyTest does.
     */
    private void startAnim(){
        animBar.setVisibility(View.VISIBLE);
        barAnim.start();
    }

    /**
     * Runs from the toggle, onPause and onDestroy, even when the test never started. It always
     * resets the bar, the labels and the center bar's background to the accent color.
     */
    private void stopLatencyTest(){
        if(beepTimer != null) {
            beepTimer.cancel();
            beepTimer = null;
        }
        stopAnim();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                latencyPlayText.setText(getString(R.string.start));
                latencyPlayImage.setImageResource(R.drawable.ic_play);
                centerBar.setBackgroundResource(R.color.colorAccent);
            }
        });
        isLatencyStart = false;
    }
}
