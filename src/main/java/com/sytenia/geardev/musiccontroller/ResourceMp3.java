/*
 * Reads artist, title and lyrics from the ID3v2 tag at the start of an MP3 file, and reads the
 * embedded cover picture through MediaMetadataRetriever. parse checks the 10-byte header, skips
 * any extended header, loads the tag body and undoes unsynchronisation. It then walks the frames
 * and keeps the first artist, title and lyrics frame it meets, decoding each with the encoding
 * named by its first byte. The getters return "Unknown" for anything parse has not set, so parse
 * or parseNoThrow must run first; getCover reads the file on each call and needs no parse.
 */
package com.sytenia.geardev.musiccontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import lombok.SneakyThrows;

public class ResourceMp3 {
    private String songPath = "";
    private String m_artist;
    private String m_title;
    private String m_lyrics;

    private String UNKNOWN = "Unknown";


    public ResourceMp3(String path) {
        songPath = path;
    }

    @SneakyThrows
    public Bitmap getCover() {
        Bitmap cover = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(songPath);
            byte[] data = mmr.getEmbeddedPicture();
            if (data != null)
                cover = BitmapFactory.decodeByteArray(data, 0, data.length);
        } finally {
            mmr.release();
        }
        return cover;
    }

    public String getArtist() {
        return m_artist == null ? UNKNOWN : m_artist;
    }

    public String getLrics() {
        return m_lyrics == null ? UNKNOWN : m_lyrics;
    }

    public String getTitle() {
        return m_title == null ? UNKNOWN : m_title;
    }

    public void setSongPath(String path) {
        songPath = path;
    }

    /**
     * Any exception, such as a missing file, yields false, as does a file without a usable tag.
     */
    public boolean parseNoThrow() {
        try {
            File mp3file = new File(songPath);
            return parse(mp3file);
        } catch (Exception e) {

        }
        return false;
    }

    public boolean parse(File mp3file) throws IOException {
        // Reset first so a failed or partial parse never keeps values from an earlier file.
        m_artist = null;
        m_title = null;
        m_lyrics = null;

        RandomAccessFile file = new RandomAccessFile(mp3file, "r");
        byte[] headerbuf = new byte[10];

        file.read(headerbuf);
        if (headerbuf[0] != 'I' || headerbuf[1] != 'D' || headerbuf[2] != '3') {
            file.close();
            return false;
        }
        int version = headerbuf[3];
        if (version < 0 || version > 4) {
            file.close();
            return false;
        }
        // ID3v2.3 sizes use all 8 bits of a byte; ID3v2.4 sizes are syncsafe, 7 bits a byte.
        int sizeShift = version == 3 ? 8 : 7;

        // The four size bytes carry 7 bits each whatever the version: bytes 00 00 02 01 give 2 *
        // 128 + 1 = 257, and with the 10 joined to the top term the buffer gets 267 bytes.
        int tagsize = (headerbuf[9] & 255) | (headerbuf[8] & 255) << 7 |
                (headerbuf[7] & 255) << 14 | ((headerbuf[6] & 255) << 21) + 10;

        // Header flag bit 7 marks unsynchronised data, bit 6 an extended header.
        boolean uses_synch = (headerbuf[5] & 0x80) != 0;
        boolean has_extended_hdr = (headerbuf[5] & 0x40) != 0;

        if (has_extended_hdr) {
            // The v2.3 size leaves out its own four bytes, the v2.4 size counts them.
            int headersize =
                    (file.read() << 3 * sizeShift) |
                            (file.read() << 2 * sizeShift) |
                            (file.read() << sizeShift) |
                            file.read();
            file.skipBytes(version == 3 ? headersize : headersize - 4);
        }

        byte[] buffer = new byte[tagsize];
        file.read(buffer);
        file.close();

        int length = buffer.length;
        int framesize;
        int pos;
        int rembytes;
        // undo ID3 unsynchronisation (0xFF 0x00 -> 0xFF)
        if (uses_synch) {
            int newpos = 0;
            byte[] newbuffer = new byte[tagsize];
            for (int i = 0; i < buffer.length; i++) {
                // The bound on i keeps the look-ahead inside the buffer; FF 00 E0 becomes FF E0,
                // and length drops by one.
                if (i < buffer.length - 1 && (buffer[i] & 255) == 0xff && buffer[i + 1] == 0) {
                    newbuffer[newpos++] = (byte) 0xff;
                    i++; //skip byte that equals to ZERO
                } else {
                    newbuffer[newpos++] = buffer[i];
                }
            }
            length = newpos;
            buffer = newbuffer;
        }
        int frameHeaderSize = (version < 3) ? 6 : 10;

        // The walk ends when fewer bytes remain than a frame header needs, at a first byte that is
        // not an uppercase letter (zero padding, for one), or at a frame that would run past the
        // data.
        for (pos = 0; (rembytes = (length - pos)) >= frameHeaderSize; ) {
            String framename;
            if (buffer[pos] < 'A' || buffer[pos] > 'Z')
                break;

            if (version < 3) { // ID3v2.2 and older: 3-char id, 3-byte size
                framename = new String(buffer, pos, 3);
                framesize = (buffer[pos + 5] & 255) |
                        (buffer[pos + 4] & 255) << 8 |
                        (buffer[pos + 3] & 255) << 16;
            } else { // ID3v2.3 and 2.4: 4-char id, 4-byte size
                framename = new String(buffer, pos, 4);
                // Size bytes 00 00 01 05 give 1 * 256 + 5 = 261 in v2.3 and 1 * 128 + 5 = 133 in
                // v2.4.
                framesize = (buffer[pos + 7] & 255) |
                        (buffer[pos + 6] & 255) << sizeShift |
                        (buffer[pos + 5] & 255) << 2 * sizeShift |
                        (buffer[pos + 4] & 255) << 3 * sizeShift;
            }

            if (pos + frameHeaderSize + framesize > length)
                break;

            // Only the first artist frame counts, whichever of the four ids it has; later ones are
            // passed over.
            if ((framename.equals("TPE1") ||
                    framename.equals("TPE2") ||
                    framename.equals("TPE3") ||
                    framename.equals("TP1")) &&
                    m_artist == null) {
                m_artist = parseTextField(buffer, pos + frameHeaderSize, framesize);

            }
            if (framename.equals("TIT2") || framename.equals("TT2")) {
                if (m_title == null)
                    m_title = parseTextField(buffer, pos + frameHeaderSize, framesize);
                Log.d("mp3.debug", "m_title = " + m_title);
            }
            if (framename.equals("USLT") || framename.equals("SYLT")) {
                if (m_lyrics == null) {
                    m_lyrics = parseLyricsField(buffer, pos + frameHeaderSize, framesize,
                            framename.equals("SYLT"));
                    Log.d("mp3.debug", "lyric = " + m_lyrics);
                }
            }

            pos += frameHeaderSize + framesize;
        }
        // A tag holding only lyrics still yields false.
        return m_title != null || m_artist != null;
    }

    private String parseTextField(byte[] buffer, int pos, int size) {
        if (size < 2)
            return null;

        Charset charset;
        int charcode = buffer[pos];
        // Encoding byte 0 is ISO-8859-1 and 3 is UTF-8; any other value decodes as UTF-16, which
        // reads a byte-order mark when present and otherwise takes big-endian.
        if (charcode == 0)
            charset = Charset.forName("ISO-8859-1");
        else if (charcode == 3)
            charset = Charset.forName("UTF-8");
        else
            charset = Charset.forName("UTF-16");

        ByteBuffer bbuf = ByteBuffer.wrap(buffer, pos + 1, size - 1);
        CharBuffer cbuf = charset.decode(bbuf);

        return cbuf.toString();


    }

    /**
     * USLT holds the text encoding, a language code, a descriptor and the lyrics. SYLT holds the
     * text encoding, a language code, the time stamp format, the content type, a descriptor, then
     * pieces of text, each followed by a 4-byte time stamp; their texts are joined.
     */
    private String parseLyricsField(byte[] buffer, int pos, int size, boolean synced) {
        if (size < 2)
            return null;

        int charcode = buffer[pos];
        Charset charset = Charset.forName(charcode == 0 ? "ISO-8859-1" : charcode == 3 ? "UTF-8" : "UTF-16");
        int width = (charcode == 0 || charcode == 3) ? 1 : 2;
        int end = pos + size;
        // Skips the encoding byte and the 3-byte language, plus for SYLT the time stamp format and
        // content type, then the descriptor and its terminator; with an empty ISO-8859-1 USLT
        // descriptor, start lands at pos + 5.
        int start = textEnd(buffer, pos + (synced ? 6 : 4), end, width) + width;
        StringBuilder lyrics = new StringBuilder();
        while (start < end) {
            // USLT text runs to the frame end, so start passes end and the loop makes one pass;
            // each SYLT piece ends at its terminator, which is skipped with the 4-byte time stamp
            // after it.
            int stop = synced ? textEnd(buffer, start, end, width) : end;
            lyrics.append(new String(buffer, start, stop - start, charset));
            start = stop + width + 4;
        }
        return lyrics.toString();
    }

    /**
     * Where the string that starts at pos ends: at its terminator, a zero byte or, in UTF-16, two,
     * else at end.
     */
    private int textEnd(byte[] buffer, int pos, int end, int width) {
        // Steps in whole units, so a UTF-16 terminator matches only on a character boundary; both
        // bytes of the unit must be zero, and for width 1 that is the same byte.
        while (pos + width <= end && (buffer[pos] != 0 || buffer[pos + width - 1] != 0))
            pos += width;
        // Caps the result at end when the start already lies past it, as in a frame too short for
        // its header fields.
        return Math.min(pos, end);
    }
}
