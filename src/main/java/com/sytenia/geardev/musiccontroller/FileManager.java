/*
 * Reads music entries from the MediaStore audio table, turns them into Song objects, and builds
 * lists or JSON from them for the rest of the app. Every lookup runs a query that matches on the
 * start of the file path through getCursorByFolder, and getSongsFromCursor then reads the rows
 * into Songs and closes the cursor. The two JSON builders sort songs by name and group
 * neighbouring entries that share a first character under an "alphabet" key. getSongByAlphabet
 * also marks each song with a favorite flag by checking it against a list of favorite paths.
 */
package com.sytenia.geardev.musiccontroller;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {
    private Context context;
    private static final String TAG = "FileManager";

    public FileManager(Context context) {
        this.context = context;
    }

    /**
     * Returns each distinct parent directory, in the order first seen, taken by cutting the path
     * at its last '/'. For example, "/sdcard/Music/a.mp3" gives "/sdcard/Music". Every path must
     * contain a '/', because substring(0, -1) throws.
     */
    public ArrayList<String> getFolders(ArrayList<Song> songs) {
        ArrayList<String> listFolder = new ArrayList<String>();

        for (Iterator<Song> iterator = songs.iterator(); iterator.hasNext(); ) {
            Song song = iterator.next();
            String path = song.getData();
            String root = path.substring(0, path.lastIndexOf('/'));
            if (!listFolder.contains(root)) {
                listFolder.add(root);
            }
        }
        return listFolder;
    }

    /**
     * Queries from the external storage root, so the prefix match returns every music entry under
     * it.
     */
    public ArrayList<Song> getAllSongs() {
        String root_sd = Environment.getExternalStorageDirectory().toString();
        Cursor cursor = getCursorByFolder(root_sd, context);
        return getSongsFromCursor(cursor);
    }

    public ArrayList<Song> getSongByFolder(String path) {
        Cursor cursor = getCursorByFolder(path, context);
        return getSongsFromCursor(cursor);
    }

    public Cursor getCursorByFolder(String path, Context context) {
        // IS_MUSIC filters out non-music audio rows. The LIKE argument is the path followed by
        // '%', so any DATA that starts with the given string matches, including files in nested
        // folders.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        selection = selection + " and " + MediaStore.Audio.Media.DATA + " like ?";
        String[] projection = {MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media._ID, };
        String[] selectionArgs = new String[]{
                path + "%",
        };
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Rows come back sorted by full file path in locale order. This returns whatever the
        // resolver gives, which can be null; getSongsFromCursor handles null by returning an empty
        // list.
        return context.getContentResolver().query(uri, projection, selection,
                selectionArgs,
                MediaStore.Audio.Media.DATA + " COLLATE LOCALIZED ASC");
    }

    /**
     * Looks up the column indexes once and passes them to getSong for each row. On an empty
     * cursor, moveToFirst leaves isAfterLast true, so the loop does not run. If an exception
     * occurs, it is logged and the songs already read are still returned. The finally block closes
     * the cursor in every case, so callers must not use it after this call.
     */
    public ArrayList<Song> getSongsFromCursor(Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<Song>();
        if (cursor != null) {
            try {
                int name = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int artis = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int duration = cursor
                        .getColumnIndex(MediaStore.Audio.Media.DURATION);
                int data = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        Song song = getSong(cursor, id, name, artis, duration, data);
                        songs.add(song);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return songs;
    }

    /**
     * Reads each column at the given index instead of looking it up by name. The caller must
     * therefore pass the indexes in the order id, name, artist, duration, data.
     */
    public Song getSong(Cursor cursor, int id, int name, int artis, int duration, int data) {
        Song song = new Song();
        song.setId(cursor.getInt(id));
        song.setName(cursor.getString(name));
        song.setArtist(cursor.getString(artis));
        song.setData(cursor.getString(data));
        song.setDuration(cursor.getInt(duration));
        return song;
    }

    /**
     * Returns a JSON array of groups. For example, the names Apple, Avenue and Bee give
     * [{"alphabet":"A","song":[Apple, Avenue]},{"alphabet":"B","song":[Bee]}]. The sort uses
     * case-sensitive String.compareTo, so "apple" comes after "Zoo" and forms its own "a" group.
     * Each song carries "data" for its file path, "path" for the folder that was queried, and
     * "position" for its index in the sorted list.
     */
    public String getSongByAlphabet(String path, ArrayList<String> favoritePath) throws JSONException {

        ArrayList<Song> listSong = getSongByFolder(path);
        JSONArray array = new JSONArray();
        JSONArray arrSong = null;
        JSONObject jsonCategory = null;
        Collections.sort(listSong, new Comparator<Song>() {
            public int compare(Song o1, Song o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        char alphaphat = '-';
        int sizeList = listSong.size();
        for (int i = 0; i < sizeList; i++) {
            JSONObject jsonSong = new JSONObject();
            Song song = listSong.get(i);
            String name = song.getName();
            String tpath = song.getData();
            String favorite = "false";
            // Marks the song as a favorite only when its full path exactly matches an entry. The
            // flag is stored as the string "true" or "false", not as a JSON boolean.
            for (int j = 0; j < favoritePath.size(); j++) {
                if (tpath.equals(favoritePath.get(j))) {
                    favorite = "true";
                    break;
                }
            }
            // start a new group whenever the first letter changes
            if (name.charAt(0) != alphaphat) {
                alphaphat = name.charAt(0);
                // Closes the group before starting a new one; the group still open after the loop
                // is added below. An empty list yields "[]".
                if (jsonCategory != null) {
                    jsonCategory.put("song", arrSong);
                    array.put(jsonCategory);
                }
                arrSong = new JSONArray();
                jsonCategory = new JSONObject();
                jsonCategory.put("alphabet", "" + alphaphat);
            }
            jsonSong.put("favorite", favorite);
            jsonSong.put("data", tpath);
            jsonSong.put("path", path);
            jsonSong.put("name", name);
            jsonSong.put("position", i);
            jsonSong.put("id", song.getId());
            arrSong.put(jsonSong);
        }
        if (jsonCategory != null) {
            jsonCategory.put("song", arrSong);
            array.put(jsonCategory);
        }
        return array.toString();
    }

    /**
     * Runs each favorite entry as its own prefix query, so a folder entry brings in every song
     * under that folder. A song that matches several entries appears once for each entry.
     */
    public ArrayList<Song> getFavoriteSongs(ArrayList<String> favoritePath) {
        ArrayList<Song> allSongs = new ArrayList<Song>();
        int sizeFavoriteList = favoritePath.size();
        for (int i = 0; i < sizeFavoriteList; i++) {
            String favorite = favoritePath.get(i);
            Cursor cursor = getCursorByFolder(favorite, context);
            ArrayList<Song> songs = getSongsFromCursor(cursor);
            for (int j = 0; j < songs.size(); j++) {
                allSongs.add(songs.get(j));
            }
        }
        return allSongs;
    }

    /**
     * Sorts the caller's list in place. The songs are grouped the same way as in
     * getSongByAlphabet, but here "path" holds each song's own file path, and no favorite flag or
     * data key is written.
     */
    public String getFavoriteJson(ArrayList<Song> allSongs) throws JSONException {
        JSONArray array = new JSONArray();
        JSONArray arrSong = null;
        JSONObject jsonCategory = null;
        Collections.sort(allSongs, new Comparator<Song>() {

            public int compare(Song o1, Song o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        char alphaphat = '+';
        int sizeAllSong = allSongs.size();
        for (int i = 0; i < sizeAllSong; i++) {
            JSONObject jsonSong = new JSONObject();
            Song song = allSongs.get(i);
            String name = song.getName();
            String path = song.getData();
            // start a new group whenever the first letter changes
            if (name.charAt(0) != alphaphat) {
                alphaphat = name.charAt(0);
                if (jsonCategory != null) {
                    jsonCategory.put("song", arrSong);
                    array.put(jsonCategory);
                }
                arrSong = new JSONArray();
                jsonCategory = new JSONObject();
                jsonCategory.put("alphabet", "" + alphaphat);
            }
            jsonSong.put("path", path);
            jsonSong.put("name", name);
            jsonSong.put("position", i);
            jsonSong.put("id", song.getId());
            arrSong.put(jsonSong);
        }
        if (jsonCategory != null) {
            jsonCategory.put("song", arrSong);
            array.put(jsonCategory);
        }
        return array.toString();
    }


}
