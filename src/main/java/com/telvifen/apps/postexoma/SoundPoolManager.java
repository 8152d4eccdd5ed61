/*
 * Plays the call ringing as an endless loop and a one-shot disconnect tone from one process-wide
 * SoundPool, which is created on the first getInstance call. ringingWanted records whether ringing
 * is currently requested, and ringingLoaded records whether its sample is ready. Together they let
 * a playRinging that arrives before loading finishes be started later by the load listener.
 * ringingStreamId holds the looping stream, with 0 meaning none, and both play methods call
 * stopRinging before starting a sound. After release, the next getInstance builds a fresh pool.
 */
package com.telvifen.apps.postexoma;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

public class SoundPoolManager {
    private static SoundPoolManager instance;
    private SoundPool soundPool;
    private int ringingSoundId;
    private int disconnectSoundId;
    private int ringingStreamId;
    private boolean ringingLoaded;
    private boolean ringingWanted;

    private SoundPoolManager(Context context) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();
        // Loading is asynchronous: a ringing asked for before the sound is ready starts once it is.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            if (sampleId == ringingSoundId && status == 0) {
                ringingLoaded = true;
                if (ringingWanted) {
                    // A loop count of -1 repeats until stop is called; playDisconnect passes 0 to
                    // play once.
                    ringingStreamId = pool.play(ringingSoundId, 1f, 1f, 1, -1, 1f);
                }
            }
        });
        ringingSoundId = soundPool.load(context, R.raw.ringing, 1);
        disconnectSoundId = soundPool.load(context, R.raw.disconnect, 1);
    }

    public static SoundPoolManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity.
            instance = new SoundPoolManager(context.getApplicationContext());
        }
        return instance;
    }

    public void playRinging() {
        stopRinging();
        ringingWanted = true;
        if (ringingLoaded) {
            ringingStreamId = soundPool.play(ringingSoundId, 1f, 1f, 1, -1, 1f);
        }
    }

    public void stopRinging() {
        ringingWanted = false;
        // SoundPool.play returns 0 when it fails, so 0 also serves as the "nothing playing" value.
        if (ringingStreamId != 0) {
            soundPool.stop(ringingStreamId);
            ringingStreamId = 0;
        }
    }

    public void playDisconnect() {
        stopRinging();
        soundPool.play(disconnectSoundId, 1f, 1f, 1, 0, 1f);
    }

    public void release() {
        soundPool.release();
        instance = null;
    }
}
