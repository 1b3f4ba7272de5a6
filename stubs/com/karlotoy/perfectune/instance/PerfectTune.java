package com.karlotoy.perfectune.instance;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Replacement for the PerfectTune tone library, written from this app's calls: playTune plays a
 * continuous sine tone through a streaming 16-bit PCM AudioTrack on its own thread until
 * stopTune. setTuneFreq takes effect at once, also while the tone plays.
 */
public class PerfectTune {

    private static final int SAMPLE_RATE = 44100;

    private volatile long tuneFreq;
    private volatile boolean playing;
    private Thread thread;

    public void setTuneFreq(long tuneFreq) {
        this.tuneFreq = tuneFreq;
    }

    public void playTune() {
        if (playing) return;
        playing = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        });
        thread.start();
    }

    private void play() {
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);
        byte[] buffer = new byte[bufferSize];
        double phase = 0;
        track.play();
        while (playing) {
            for (int i = 0; i < buffer.length; i += 2) {
                short sample = (short) (Math.sin(phase) * Short.MAX_VALUE);
                buffer[i] = (byte) sample;
                buffer[i + 1] = (byte) (sample >> 8);
                phase = (phase + 2 * Math.PI * tuneFreq / SAMPLE_RATE) % (2 * Math.PI);
            }
            track.write(buffer, 0, buffer.length);
        }
        track.stop();
        track.release();
    }

    /**
     * Waits for the playing thread to stop and release its track.
     */
    public void stopTune() {
        playing = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }
}
