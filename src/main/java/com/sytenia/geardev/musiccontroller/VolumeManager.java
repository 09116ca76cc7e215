/*
 * Keeps the peer's volume in step with the phone's music volume: two SystemSettings observers on
 * the speaker and headset music-volume settings pass each change to AppController.sendVolumeData,
 * while setVolume sets the music stream for requests from the peer.
 */
package com.sytenia.geardev.musiccontroller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Volume Manager: manager and send volume change
 */
public class VolumeManager {

    private AudioManager audioManager;
    private Handler mHandler;
    private Context context;
    private boolean sync = false;
    private SystemSettings mSystemSpeakerVolume,mSystemHeadSetVolume;
    private AppController appController;

    public VolumeManager(Context context, AppController controller){
        mHandler = new Handler();
        this.context = context;
        appController = controller;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mSystemSpeakerVolume = new SystemSettings(mHandler, context, "volume_music_speaker"){
            @Override
            protected void handleValueChanged() {
                if (sync)
                    appController.sendVolumeData(getVolume());
                sync = true;
            }
        };
        mSystemHeadSetVolume = new SystemSettings(mHandler, context, "volume_music_headset"){
            @Override
            protected void handleValueChanged() {
                if (sync)
                    appController.sendVolumeData(getVolume());
                sync = true;
            }
        };
    }

    public int getVolume(){
        sync = true;
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int val){
        // Cleared so the next handleValueChanged, as from this change, sends nothing and only sets
        // sync again.
        sync = false;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
        // ADJUST_SAME leaves the level just set and only shows the system volume panel.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

    }
}
