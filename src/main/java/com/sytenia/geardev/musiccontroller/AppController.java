/*
 * Routes JSON commands that arrive over a provider connection to a music player, and sends the
 * resulting player state back as JSON messages built by AppUtils.createJson. receiveConsumerData
 * reads each message's type and data fields and dispatches to playback, playlist, folder, favorite
 * and config handlers, many of which reply through connection.sendData, so setConnection must be
 * called before any command that replies. The songs list is shared with the MusicPlayer through
 * setSongs. Favorite paths are held in memory; they are loaded from shared preferences at
 * construction and written back by release. While music plays, a runnable posted on a Handler
 * reports the current time every 500 ms, and the notification is kept in step with the play state
 * and the current song.
 */
package com.sytenia.geardev.musiccontroller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intended as a process-wide single instance obtained through getInstance. It registers itself as
 * the player's completion listener, so end-of-track handling runs in onCompletion.
 */
public class AppController implements MediaPlayer.OnCompletionListener {
    public static final String TAG = "AppController";

    private FileManager fileManager;
    private ArrayList<Song> songs;
    private MusicPlayer musicPlayer;
    private Context context;
    private MusicProvider.MusicProviderConnection connection;
    private VolumeManager volumeManager;
    /**
     * Gates the outgoing time, song and play-state messages; it starts as true and is changed only
     * through setIsAliveConnection.
     */
    private boolean isAliveConnection = true;
    /**
     * Read only in onCompletion, where it decides whether playback wraps past the last song or
     * stops there.
     */
    private boolean loopAll = false;
    private boolean isShowNotification = false;
    /**
     * True from construction until setIsInitial changes it; while true, a CONFIG message applies
     * the peer's settings instead of resending the current state.
     */
    private boolean isInitial = false;
    private RegisterBroadcast registerBroadcast = null;
    /**
     * The shared instance; removeInstance clears it so the next getInstance builds a new
     * controller.
     */
    private static AppController mAppController = null;
    private CustomNotification customNotification;

    // Use for onCalling
    private boolean isContinuePlay = false;
    /**
     * Rebuilt by sendFavorite from the favorite paths, and used as the active playlist when
     * playSong is given a type other than song_folder.
     */
    private ArrayList<Song> favoriteSongs;
    /**
     * File paths that are compared against Song.getData. addFavoritePath keeps this list free of
     * duplicates, and saveFavorite persists it.
     */
    private ArrayList<String> favoritePathSongs;

    // Send update time to Gear
    private Runnable updateSongTime = new Runnable() {

        @Override
        public void run() {
            // Send time update to Gear
            if (musicPlayer.isPlaying() && isAliveConnection) {
                try {
                    // The time is sent as a string in the data field under the update_time type.
                    String respone = AppUtils.createJson("update_time", musicPlayer.getCurrentTime() + "");
                    connection.sendData(respone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The runnable reschedules itself only while the player is still playing and
            // connected, so a pause or a dropped connection ends the loop until updateTime posts
            // it again.
            if (musicPlayer.isPlaying() && isAliveConnection) {
                handler.postDelayed(this, 500);
            }
        }
    };

    // Handler to update time
    private Handler handler = new Handler();


    // Description of JSON sent to Gear
    public static final String TYPE = "type";
    /**
     * These key names match the literal "type" and "data" keys used by AppUtils.createJson and by
     * receiveConsumerData.
     */
    public static final String DATA = "data";

    // Description of commands
    public static final String PAUSE_PLAY = "pause_play";
    /**
     * These values are matched against the type field in the switch in receiveConsumerData.
     */
    public static final String NEXT_PRE = "next_pre";
    public static final String SEEK_TO = "seek_to";
    public static final String SHUFFLE = "shuffle";
    public static final String LOOP = "loop";
    public static final String VOLUME = "volume";
    public static final String FOLDER = "get_folder";
    public static final String LIST_SONG = "list_song";
    public static final String PLAY_SONG = "play_song";
    public static final String CONFIG = "config";
    public static final String GET_ALL = "get_all";

    public static final String DOCUMENT_VISIBLE = "document-visibility";
    public static final String ADD_FAVORITE = "add_favorite";
    public static final String REMOVE_FAVORITE = "remove_favorite";
    public static final String GET_FAVORITE = "get_favorite";

    // Descriptions of shuffle
    public static final String SHUFFLE_ENABLE = "shuffle";
    /**
     * shuffle() compares only against SHUFFLE_NONE, so any other value turns shuffle on.
     */
    public static final String SHUFFLE_NONE = "none";

    // Descriptions of repeat
    public static final String LOOP_ONE = "one";
    /**
     * loop() compares against the equivalent literals rather than these constants.
     */
    public static final String LOOP_ALL = "all";
    public static final String LOOP_NONE = "none";

    // Type of data return
    public static final String SONG_COVER = "song_cover";
    /**
     * These are type values that appear only in outgoing messages.
     */
    public static final String SONG_ALL = "song_all";

    public AppController(Context context) {
        isInitial = true;
        this.context = context;

        // Init manager service
        fileManager = new FileManager(context);
        songs = fileManager.getAllSongs();
        // Both favorite lists must exist before getFavoritePathFromRef fills favoritePathSongs a
        // few lines below.
        favoritePathSongs = new ArrayList<String>();
        favoriteSongs = new ArrayList<Song>();
        // The player receives the same list object as songs, so the two stay in step until
        // setSongs replaces both.
        musicPlayer = new MusicPlayer(context, songs);
        musicPlayer.setCompletionListener(this);
        getFavoritePathFromRef();
        volumeManager = new VolumeManager(context, this);
        customNotification = new CustomNotification(context);

        registerBroadcast = new RegisterBroadcast(context);
    }

    /**
     * Only the first context passed in is used; calls made after the instance exists ignore their
     * argument.
     */
    public static AppController getInstance(Context context) {
        if(mAppController == null) {
            Log.d(TAG, "init App controller");
            mAppController = new AppController(context);
        }

        return mAppController;
    }

    public static void removeInstance() {
        mAppController = null;
    }

    public void setConnection(MusicProvider.MusicProviderConnection connection) {
        this.connection = connection;
    }

    public ArrayList<Song> getAllSong() {
        return songs;
    }

    /**
     * Both the controller and the player must point at the same list, because indexes sent to the
     * peer refer to this list. sendFavorite and playSong switch the active playlist through this
     * method.
     */
    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        musicPlayer.setSongs(songs);
    }

    public void sendVolumeData(int volume) {
        try {
            String respone = AppUtils.createJson(AppController.VOLUME, volume + "");
            connection.sendData(respone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message must contain string fields "type" and "data", otherwise getString throws
     * JSONException to the caller. Unknown types do nothing. For example,
     * {"type":"seek_to","data":"30000"} reaches seekTo and calls musicPlayer.seekTo(30000).
     */
    public void receiveConsumerData(String data) throws JSONException {
        JSONObject object = new JSONObject(data);
        String type = object.getString("type");
        String command = object.getString("data");

        switch (type) {
            case GET_ALL:
                getAll();
                break;
            case PAUSE_PLAY:
                // Show notification
                if (!isShowNotification) {
                    showNotification();
                    isShowNotification = true;
                }
                pausePlay(command);
                // The notification view is updated only when a notification has actually been
                // built.
                if (customNotification.getNotification() != null)
                    customNotification.updateViewPlay(musicPlayer.isPlaying());
                break;
            case NEXT_PRE:
                nextPrevious(command);
                if (customNotification.getNotification() != null)
                    customNotification.updateView(musicPlayer.getCurSong());
                break;
            case SEEK_TO:
                seekTo(command);
                break;
            case SHUFFLE:
                shuffle(command);
                break;
            case LOOP:
                loop(command);
                break;
            case VOLUME:
                // A non-numeric data value throws NumberFormatException here.
                volumeManager.setVolume(Integer.parseInt(command));
                break;
            case FOLDER:
                sendFolders();
                break;
            case LIST_SONG:
                sendListSong(command);
                break;
            case PLAY_SONG:
                playSong(command);
                break;
            case CONFIG:
                // The volume is sent first in both branches. After that, the first config applies
                // the peer's shuffle, loop and song, and any later config only resends the list,
                // the play state and the time.
                sendVolumeData(volumeManager.getVolume());
                if (isInitial) {
                    Log.d(TAG, "isInitial == true");
                    setupConfig(command);
                } else {
                    Log.d(TAG, "isInitial == false");
                    getAll();
                    sendPlayPause();
                    updateTime();
                }
                break;
            case DOCUMENT_VISIBLE:
                if (command.equals("hidden")) {
                }
                break;
            case ADD_FAVORITE:
                addFavoritePath(command);
                break;
            case REMOVE_FAVORITE:
                removeFavoritePath(command);
                break;
            case GET_FAVORITE:
                sendFavorite();
                break;
        }
    }

    /**
     * The value "curr_song" resolves to the file path of the current song, and any other value is
     * taken as a path. The change stays in memory until saveFavorite runs.
     */
    public void addFavoritePath(String path) {
        String songPath = "";
        if (path.equals("curr_song")) {
            Song curSong = musicPlayer.getCurSong();
            songPath = curSong.getData();
        } else {
            songPath = path;
        }

        // add if not exist
        for(int i=0; i<favoritePathSongs.size(); i++)
            if (favoritePathSongs.get(i).equals(songPath))
                return;
        favoritePathSongs.add(songPath);
        Log.d(TAG, "addFavoritePath:"+songPath);
    }

    public void removeFavoritePath(String path) {
        String songPath = "";
        if (path.equals("curr_song")) {
            Song curSong = musicPlayer.getCurSong();
            songPath = curSong.getData();
        } else {
            songPath = path;
        }

        // This removes the first equal entry, and a path that is not in the list leaves it
        // unchanged.
        favoritePathSongs.remove(songPath);
        Log.d(TAG, "addFavoritePath:"+songPath);
    }

    // Get all favorite song
    public void sendFavorite() throws JSONException {
        // The favorites are rebuilt from a fresh scan in favorite-path order, taking the first
        // song whose path matches and skipping paths with no match. For example, paths [b, a] over
        // songs a, b, c give [b, a].
        favoriteSongs.clear();

        ArrayList<Song> songs = fileManager.getAllSongs();
        for(int i=0; i<favoritePathSongs.size(); i++) {
            for(int j=0; j<songs.size(); j++) {
                if (songs.get(j).getData().equals(favoritePathSongs.get(i))) {
                    favoriteSongs.add(songs.get(j));
                    break;
                }
            }
        }

        // Sending favorites also makes them the active playlist for the player.
        setSongs(favoriteSongs);
        String allFavoriteSongs = fileManager.getFavoriteJson(favoriteSongs);
        String respone = AppUtils.createJson(GET_FAVORITE, allFavoriteSongs);
        Log.d("sample.user", respone);
        connection.sendData(respone);
    }

    /**
     * The stored string is split on "---" and each piece is appended to whatever the list already
     * holds.
     */
    public void getFavoritePathFromRef() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String favoritePaths = sharedPreferences.getString("favorite_song", "");
        String [] array = favoritePaths.split("---");
        for(int i=0; i<array.length; i++)
            favoritePathSongs.add(array[i]);
        Log.d(TAG, "favoritePaths:"+favoritePaths);
    }

    /**
     * The paths are joined with "---", the separator that getFavoritePathFromRef splits on; for
     * example, [x, y] is stored as "x---y". commit writes synchronously.
     */
    public void saveFavorite() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String allPaths = "";

        for(int i=0; i<favoritePathSongs.size(); i++) {
            if (allPaths.isEmpty())
                allPaths = favoritePathSongs.get(i);
            else
                allPaths = allPaths + "---" + favoritePathSongs.get(i);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("favorite_song", allPaths);
        editor.commit();
    }


    // Get config to setup playlist
    public void setupConfig(String strConfig) throws JSONException {
        JSONObject config = new JSONObject(strConfig);

        String shuffle = config.getString("shuffle");
        String loop = config.getString("loop");
        int id = config.getJSONObject("song").getInt("id");

        initPlaySong(id);
        shuffle(shuffle);
        loop(loop);
        getAll();
    }

    private void initPlaySong(int id) throws JSONException {
        // Find position of song by id
        int position = 0;
        for (int i = 0; i < songs.size(); i++) {
            if (id == songs.get(i).getId()) {
                position = i;
                break;
            }
        }

        // This only selects the source; playback does not start here.
        musicPlayer.reset();
        musicPlayer.setSource(position);
    }

    /**
     * The data must have at least three "---"-separated parts. For example,
     * "/music/rock---2---song_folder" loads that folder's songs sorted by name and plays the song
     * at index 2 of the sorted list, so the peer's position must refer to the same name ordering.
     */
    public void playSong(String data) {
        /***************************************************************************
         * folder ---- position ---- type (song_folder, otherwise favorites)
         ***************************************************************************/
        // Get information
        String[] arrayStr = data.split("---");

        // Get list song
        if (arrayStr[2].equals("song_folder")) {
            ArrayList<Song> listSong = fileManager.getSongByFolder(arrayStr[0]);
            Collections.sort(listSong, new Comparator<Song>() {
                @Override
                public int compare(Song lhs, Song rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            setSongs(listSong);
        } else {
            // The favorites list is sorted in place, so this reorders the shared favoriteSongs
            // list itself.
            Collections.sort(favoriteSongs, new Comparator<Song>() {
                @Override
                public int compare(Song lhs, Song rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            setSongs(favoriteSongs);
        }

        musicPlayer.setCount();
        musicPlayer.reset();
        musicPlayer.setSource(Integer.parseInt(arrayStr[1]));
        musicPlayer.play();


        String respone = null;
        try {
            // After playback starts, the new list, play state, notification, time loop and current
            // song details are all pushed out so the peer and the notification match the player.
            respone = AppUtils.createJson(SONG_ALL, song2Json(songs));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connection.sendData(respone);

        sendPlayPause();

        // The first playback builds the notification; later playbacks only refresh it.
        if (!isShowNotification) {
            customNotification.showNotification(musicPlayer.getCurSong());
            isShowNotification = true;
        } else
            customNotification.updateView(musicPlayer.getCurSong());
        customNotification.updateViewPlay(musicPlayer.isPlaying());
        updateTime();
        sendDataSong();
    }

    public void sendListSong(String folder) throws JSONException {
        // The favorite paths are passed along so the folder listing can reflect them.
        String songStr = fileManager.getSongByAlphabet(folder, favoritePathSongs);
        String respone = AppUtils.createJson(LIST_SONG, songStr);
        connection.sendData(respone);
    }

    /**
     * Folders are grouped by the first character of their last path segment into [{alphabet,
     * folder:[{path, name}]}]. For example, /a/Rock, /b/Jazz and /c/Rap sort to Jazz, Rap, Rock
     * and give groups J:[Jazz] and R:[Rap, Rock].
     */
    public void sendFolders() throws JSONException {
        ArrayList<Song> songs = fileManager.getAllSongs();
        ArrayList<String> folders = fileManager.getFolders(songs);

        JSONArray arrayAlphabet = new JSONArray();
        JSONObject alphabet = null;
        JSONArray jsonFolders = null;
        // The '-' sentinel makes the first folder open a new group.
        char currentAlphatbet = '-';

        // Sort folders
        Collections.sort(folders, new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                String lname = lhs.substring(lhs.lastIndexOf("/") + 1, lhs.length());
                String rname = rhs.substring(rhs.lastIndexOf("/") + 1, rhs.length());
                return lname.compareTo(rname);
            }
        });

        for (int i = 0; i < folders.size(); i++) {
            JSONObject folder = new JSONObject();
            String path = folders.get(i);
            String name = path.substring(path.lastIndexOf("/") + 1, path.length());

            // charAt(0) requires a non-empty last segment, meaning the path must not end with "/".
            if (name.charAt(0) != currentAlphatbet) {
                // Add to alphbet
                currentAlphatbet = name.charAt(0);
                // The previous group is closed before a new group replaces it.
                if (alphabet != null) {
                    alphabet.put("folder", jsonFolders);
                    arrayAlphabet.put(alphabet);
                }

                jsonFolders = new JSONArray();
                alphabet = new JSONObject();
                alphabet.put("alphabet", "" + currentAlphatbet);
            }

            folder.put("path", path);
            folder.put("name", name);

            jsonFolders.put(folder);
        }
        // This flushes the last open group; with no folders, the message carries an empty array.
        if (alphabet != null) {
            alphabet.put("folder", jsonFolders);
            arrayAlphabet.put(alphabet);
        }

        // Send folders to Gear
        String respone = AppUtils.createJson(FOLDER, arrayAlphabet.toString());
        connection.sendData(respone);
    }

    public void getAll() throws JSONException {
        // Send current list song to Gear
        String respone = AppUtils.createJson(SONG_ALL, song2Json(songs));
        connection.sendData(respone);

        sendDataSong();
    }

    // Convert ArrayList<Song> to JSON
    private String song2Json(ArrayList<Song> songs) throws JSONException {
        Gson gson = new Gson();
        JSONArray jsonArray = new JSONArray();

        for (Song song : songs) {
            String strJson = gson.toJson(song);
            JSONObject obj = new JSONObject(strJson);
            jsonArray.put(obj);
        }

        return jsonArray.toString();
    }

    /**
     * The argument is ignored; the method toggles based on the player's current state. updateTime
     * restarts the time loop, and the loop stops on its first tick if the player is now paused.
     */
    private void pausePlay(String togglePause) {
        if (musicPlayer.isPlaying()) {
            musicPlayer.pause();
        } else
            musicPlayer.play();
        updateTime();
    }

    private void nextPrevious(String toogleNext) {
        // Any value other than "next" (compared case-insensitively) moves to the previous song.
        if (toogleNext.equalsIgnoreCase("next")) {
            musicPlayer.next();
        } else
            musicPlayer.previous();

        if (musicPlayer.isPlaying())
            updateTime();
        sendDataSong();
    }

    private void shuffle(String shuffle) {
        if (AppController.SHUFFLE_NONE.equalsIgnoreCase(shuffle)) {
            musicPlayer.setShuffle(false);
        } else
            musicPlayer.setShuffle(true);
    }

    /**
     * "all" sets loopAll and turns off single-song looping. "one" turns on single-song looping and
     * leaves loopAll as it was. Any other value clears both.
     */
    private void loop(String loop) {
        if ("all".equalsIgnoreCase(loop)) {
            loopAll = true;
            musicPlayer.setLoop(false);
        } else if ("one".equalsIgnoreCase(loop)) {
            musicPlayer.setLoop(true);
        } else {
            loopAll = false;
            musicPlayer.setLoop(false);
        }
    }

    private void seekTo(String time) {
        int toTime = Integer.parseInt(time);
        musicPlayer.seekTo(toTime);
    }

    /**
     * Favorites are saved before the receiver is unregistered and the player is released; the
     * singleton reference is left untouched.
     */
    public void release() {
        saveFavorite();
        registerBroadcast.unregisterReceiver(context);
        musicPlayer.release();
    }

    public void sendCover() throws JSONException {
        // The cover is read from the current song's file. It is sent as base64 PNG, or as
        // "no_cover" when the file has none.
        ResourceMp3 resourceMp3 = new ResourceMp3(musicPlayer.getCurSong().getData());
        Bitmap coverBitmap = resourceMp3.getCover();
        String respone;
        if (coverBitmap != null) {
            String coverRespone = AppUtils.encodeBase64Image(coverBitmap);
            respone = AppUtils.createJson(SONG_COVER, coverRespone);
            // The bitmap is recycled only after encoding, because encodeBase64Image still reads
            // its pixels.
            coverBitmap.recycle();
        } else {
            respone = AppUtils.createJson(SONG_COVER, "no_cover");
        }
        connection.sendData(respone);

    }

    public void sendPositionSong() throws JSONException {
        Song song = musicPlayer.getCurSong();
        String favoriteSong = "false";
        // The loop scans all favorite paths, so the result is "true" if any entry matches.
        for(int i=0; i<favoritePathSongs.size(); i++) {
            if (song.getData().equals(favoritePathSongs.get(i))) {
                favoriteSong = "true";
            }
        }
        // The flag is set on the shared Song object before Gson serialises it, so the Song keeps
        // this value afterwards.
        song.setFv(favoriteSong);
        Gson gson = new Gson();
        String strSong = gson.toJson(song);
        String respone = AppUtils.createJson("song_position", strSong + "");
        connection.sendData(respone);
    }

    /**
     * Position is sent before cover. A JSON failure is logged, and the remaining send is skipped.
     */
    public void sendDataSong() {
        if (isAliveConnection) {
            try {
                sendPositionSong();
                sendCover();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateTime() {
        // The first time tick arrives after 200 ms, and later ticks follow every 500 ms from the
        // runnable itself.
        handler.postDelayed(updateSongTime, 200);
    }

    private void resetTime2Gear() {
        if (isAliveConnection) {
            try {
                // A zero time is sent when playback is rewound to the start in onCompletion.
                String respone = AppUtils.createJson("update_time", 0 + "");
                connection.sendData(respone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion at " + musicPlayer.getCurPosition());
        // Playback stops only after the last index and only when loopAll is off. For example, with
        // 5 songs and position 4, the player is reset to song 0, is not started, and the peer is
        // told "pause" with time 0. In every other case the player advances.
        if (musicPlayer.getCurPosition() == musicPlayer.getCount() - 1 && !loopAll) {
            musicPlayer.reset();
            musicPlayer.setSource(0);
            customNotification.updateViewPlay(false);
            sendPlayPause();
            resetTime2Gear();
        } else {
            musicPlayer.next();
        }

        // Song details and the notification are refreshed in both cases, because the current song
        // has changed.
        sendDataSong();
        customNotification.updateView(musicPlayer.getCurSong());
    }

    private void showNotification() {
        customNotification.showNotification(musicPlayer.getCurSong());
    }

    public void cancelNotification() {
        customNotification.cancelNotification();
    }

    private void sendPlayPause() {
        try {
            if (isAliveConnection) {
                // The string "play" or "pause" reflects the player's state at the moment of
                // sending.
                String respone = AppUtils.createJson(PAUSE_PLAY, musicPlayer.isPlaying() ? "play" : "pause");
                connection.sendData(respone);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Four notification actions are matched case-insensitively, and any other action is ignored.
     * Closing resets isShowNotification so the next play/pause command builds the notification
     * again.
     */
    public void handleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("action_notification_play_pause")) {
                pausePlay("play");
                sendPlayPause();
                customNotification.updateViewPlay(musicPlayer.isPlaying());
            } else if (intent.getAction().equalsIgnoreCase("action_notification_fast_forward")) {
                nextPrevious("next");
                customNotification.updateView(musicPlayer.getCurSong());
            } else if (intent.getAction().equalsIgnoreCase("action_notification_rewind")) {
                nextPrevious("pre");
                customNotification.updateView(musicPlayer.getCurSong());
            } else if (intent.getAction().equalsIgnoreCase("action_notification_close")) {
                isShowNotification = false;
                customNotification.cancelNotification();
            }
        }
    }

    /**
     * Passing true pauses the music only if it is playing, and remembers that in isContinuePlay.
     * Passing false resumes only when that flag is set, so music the user had already paused stays
     * paused after the call.
     */
    public void handleCalling(boolean stopMusic) {
        Log.d(TAG, "handleCalling Pause" + isContinuePlay);
        if (stopMusic) {
            if (musicPlayer.isPlaying()) {
                Log.d(TAG, "handleCalling ContinuePlaying");
                musicPlayer.pause();
                sendPlayPause();
                updateTime();
                isContinuePlay = true;
            }
        } else {
            // Call resume - only resume if music was playing
            if (isContinuePlay && !musicPlayer.isPlaying()) {
                Log.d(TAG, "handleCalling ContinuePlaying");
                musicPlayer.play();
                sendPlayPause();
                isContinuePlay = false;
                updateTime();
            }
        }
    }

    void playTest() {
        musicPlayer.play();
    }

    /**
     * This reapplies the current list, selects the first song without playing it, and sends its
     * position. Any exception is discarded.
     */
    public void setTestFunc() {
        setSongs(songs);
        musicPlayer.setCount();
        musicPlayer.reset();
        musicPlayer.setSource(0);
        try {
            sendPositionSong();
        } catch (Exception e) {

        }
    }

    public boolean isAliveConnection() {
        return isAliveConnection;
    }

    public void setIsAliveConnection(boolean isAliveConnection) {
        this.isAliveConnection = isAliveConnection;
    }

    public MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    public Handler getHandler() {
        return handler;
    }

    public Runnable getUpdateSongTime() {
        return updateSongTime;
    }

    public void setIsInitial(boolean isInitial) {
        this.isInitial = isInitial;
    }

    public boolean isShowNotification() {
        return isShowNotification;
    }
}
