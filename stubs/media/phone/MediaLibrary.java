package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the phone's media library, which Robolectric lacks: the provider of the "media"
 * authority answers MediaStore.Audio.Media.EXTERNAL_CONTENT_URI from an SQLite table of the .mp3
 * files below the external storage folder, scanned as the media scanner would (title and artist
 * from the tags, else the file name and "&lt;unknown&gt;"), and tells Robolectric's MediaPlayer the
 * length of each track.
 */
public class MediaLibrary extends ContentProvider {
    private SQLiteDatabase db;

    /** Scans the external storage folder into a new library. */
    public static void install() {
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                + " duration INTEGER, is_music INTEGER)");
        scan(Environment.getExternalStorageDirectory());
        return true;
    }

    private void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (file.getName().toLowerCase().endsWith(".mp3")) {
                add(file);
            }
        }
    }

    private void add(File file) {
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (Exception e) {
            return; // not a playable MP3: the scanner skips it
        }
        ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
        String name = file.getName();
        int duration = (int) mp3.getLengthInMilliseconds();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, tag != null && tag.getTitle() != null ? tag.getTitle() : name.substring(0, name.length() - 4));
        values.put(MediaStore.Audio.Media.ARTIST, tag != null && tag.getArtist() != null ? tag.getArtist() : MediaStore.UNKNOWN_STRING);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        long id = db.insert("audio", null, values);
        Uri track = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), track),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
