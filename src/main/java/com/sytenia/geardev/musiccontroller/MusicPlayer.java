/*
 * Plays a list of Songs through one MediaPlayer and tracks the current index. setSource loads a
 * track from its MediaStore id and prepares it synchronously. next and previous move the index,
 * reset the player and load the new track, and playback resumes only if it was playing before.
 * count is cached from the list, so after the list changes, setCount or notifyData has to run
 * before navigating.
 */
package com.sytenia.geardev.musiccontroller;

import android.content.ContentUris;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MusicPlayer {
    private MediaPlayer mediaPlayer;

    private ArrayList<Song> songs;

    private Context context;

    private int curPosition = 0;

    /**
     * Tracks what play, pause and stop last requested, so next and previous can decide whether to
     * resume. isPlaying() instead asks the MediaPlayer for its current state.
     */
    private boolean isPlaying = false;

    private static final String TAG = "MusicPlayer";

    private Random rand;

    private boolean shuffle = false;

    private long curId;
    private int count;
    private boolean isLoop = false;


    public MusicPlayer(Context context, ArrayList<Song> songs) {

        this.context = context;
        initMusicPlayer();
        rand = new Random();

        this.songs = songs;
        count = songs.size();
        // With an empty list nothing is loaded, and calling play then has no data source.
        if (count > 0) {
            curId = songs.get(curPosition).getId();
            setSource(this.curPosition);
        }


    }

    public void initMusicPlayer() {
        mediaPlayer = new MediaPlayer();
        //set player properties
        mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void setCount() {
        count = songs.size();
    }

    public int getCount() {
        return count;
    }

    /**
     * Requires a non-empty list, since it reads index 0. It rewinds to the first song and loads
     * it.
     */
    public void notifyData() {
        setCount();
        curPosition = 0;
        curId = songs.get(curPosition).getId();
        setSource(this.curPosition);
    }

    /**
     * Returns the player to the idle state, which is required before setDataSource can be called
     * for another track.
     */
    public void reset() {
        mediaPlayer.stop();
        mediaPlayer.reset();
    }


    public void prepare() {
        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void play() {
        mediaPlayer.start();
        isPlaying = true;
    }

    public void pause() {
        mediaPlayer.pause();
        isPlaying = false;
    }

    public void stop() {
        mediaPlayer.stop();
        isPlaying = false;
    }

    public void release() {
        mediaPlayer.release();
    }

    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
        mediaPlayer.setLooping(isLoop);
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    /**
     * Updates curPosition and curId before loading. Load errors are printed and swallowed, so the
     * index still points at the requested song even if it did not load. The stored loop flag is
     * applied again to the newly prepared player.
     */
    public void setSource(int curPosition) {
        this.curPosition = curPosition;
        Song currentSong = songs.get(curPosition);
        curId = currentSong.getId();
        Uri trackUri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                curId);
        try {
            mediaPlayer.setDataSource(context, trackUri);
            prepare();
            setLoop(isLoop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void next() {

        if (shuffle) {
            curPosition = randomSong(curPosition);
        } else {
            // Wraps around at the ends. For example, with count 5, next from index 4 goes to 0 and
            // previous from 0 goes to 4.
            curPosition++;
            if (curPosition >= count) {
                curPosition = 0;
            }
        }
        reset();
        setSource(curPosition);

        // Uses the flag rather than the player state, because reset has already stopped the
        // player.
        if (isPlaying) {
            play();
        }
    }

    public void previous() {

        if (shuffle) {
            curPosition = randomSong(curPosition);
        } else {
            curPosition--;
            if (curPosition < 0) {
                curPosition = count - 1;
            }
        }

        reset();
        setSource(curPosition);

        if (isPlaying) {
            play();
        }
    }

    /**
     * Draws random indexes until one differs from the current song, so shuffle never repeats the
     * same track twice in a row. count must be at least 1.
     */
    public int randomSong(int curSong) {
        // no other song to pick from
        if (count == 1)
            return curSong;
        int pos = curSong;
        while (pos == curSong)
            pos = rand.nextInt(count);

        return pos;
    }


    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }


    public ArrayList<Song> getSongs() {
        return songs;
    }


    /**
     * Does not refresh count or reload the source; call notifyData after this.
     */
    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
    }


    public Song getCurSong() {
        return songs.get(curPosition);
    }

    public int getCurPosition() {
        return curPosition;
    }

    public int getCurrentTime() {
        return mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void setCompletionListener(
            MediaPlayer.OnCompletionListener completionListener) {
        mediaPlayer.setOnCompletionListener(completionListener);
    }


}
