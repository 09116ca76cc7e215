/*
 * Checks how ResourceMp3 reads ID3 tags: first from the example files, then from tags built byte
 * by byte for versions 2, 3 and 4. tagFile writes a ten-byte header, the frames and zero padding
 * to a temporary file, and each test parses it with parseNoThrow. parseNoThrow reports whether a
 * tag was read, and the getters give "Unknown" for whatever was not found.
 */
package com.sytenia.geardev.musiccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResourceMp3Test {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    // An ID3 tag of that version and flags around the frames, written to a file.
    private String tagFile(int version, int flags, byte[] frames) throws Exception {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // The size goes in the header's last two bytes, seven bits each, so the frames must stay
        // under 16384 bytes; 200 bytes are written as 1 and 72.
        tag.write(new byte[]{'I', 'D', '3', (byte) version, 0, (byte) flags, 0, 0, (byte) (frames.length >> 7), (byte) (frames.length & 127)});
        tag.write(frames);
        // Zero bytes follow the declared tag, so the file goes on past the frames.
        tag.write(new byte[64]);
        File file = temp.newFile();
        Files.write(file.toPath(), tag.toByteArray());
        return file.getPath();
    }

    /**
     * Taking ints lets tests write values such as 0xFF without casting each one.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void readsTitleArtistAndLyricsOrUnknown() {
        ResourceMp3 tagged = new ResourceMp3("examples/music/Rock/amber.mp3");
        assertTrue(tagged.parseNoThrow());
        assertEquals("Amber", tagged.getTitle());
        assertEquals("Ann", tagged.getArtist());
        assertEquals("La la la", tagged.getLrics());

        ResourceMp3 untagged = new ResourceMp3("examples/music/Jazz/untagged.mp3");
        // A file without a tag gives false, and all three getters fall back to "Unknown".
        assertFalse(untagged.parseNoThrow());
        assertEquals("Unknown", untagged.getTitle());
        assertEquals("Unknown", untagged.getArtist());
        assertEquals("Unknown", untagged.getLrics());
    }

    @Test
    public void readsId3v22FramesWithThreeLetterIds() throws Exception {
        // Version 2 frames have three-letter ids and three size bytes; size 4 is the encoding byte
        // plus "Old".
        ResourceMp3 mp3 = new ResourceMp3(tagFile(2, 0, bytes(
                'T', 'T', '2', 0, 0, 4, 0, 'O', 'l', 'd',
                'T', 'P', '1', 0, 0, 4, 0, 'D', 'u', 'o')));
        assertTrue(mp3.parseNoThrow());
        assertEquals("Old", mp3.getTitle());
        assertEquals("Duo", mp3.getArtist());
    }

    @Test
    public void takesTheFirstArtistFrameOfAnId3v23Tag() throws Exception {
        // TPE2 comes before TPE1, and the artist is taken from that first one; with no title frame
        // the title stays "Unknown".
        ResourceMp3 mp3 = new ResourceMp3(tagFile(3, 0, bytes(
                'T', 'P', 'E', '2', 0, 0, 0, 4, 0, 0, 0, 'B', 'a', 'n',
                'T', 'P', 'E', '1', 0, 0, 0, 4, 0, 0, 0, 'S', 'o', 'l')));
        assertTrue(mp3.parseNoThrow());
        assertEquals("Ban", mp3.getArtist());
        assertEquals("Unknown", mp3.getTitle());
    }

    @Test
    public void readsSyncsafeFrameSizesOfAnId3v24Tag() throws Exception {
        // The lyrics frame is 200 bytes: syncsafe 0 0 1 72, which as a plain number is 328.
        byte[] lyrics = new byte[194];
        Arrays.fill(lyrics, (byte) 'a');
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // 200 = 1 encoding byte + 3 language bytes + "W" and its terminator + 194 lyric bytes;
        // read as a plain 328 the reader would land past the TIT2 frame and miss "New".
        frames.write(bytes('U', 'S', 'L', 'T', 0, 0, 1, 72, 0, 0, 0, 'e', 'n', 'g', 'W', 0));
        frames.write(lyrics);
        frames.write(bytes('T', 'I', 'T', '2', 0, 0, 0, 4, 0, 0, 0, 'N', 'e', 'w'));
        ResourceMp3 mp3 = new ResourceMp3(tagFile(4, 0, frames.toByteArray()));
        assertTrue(mp3.parseNoThrow());
        assertEquals("New", mp3.getTitle());
        assertEquals(new String(lyrics), mp3.getLrics());
    }

    @Test
    public void joinsTheTextsOfSyncedLyrics() throws Exception {
        // UTF-16 with byte order marks: an empty descriptor, then "Hi " at 0 ms and "you" at 900 ms.
        ResourceMp3 mp3 = new ResourceMp3(tagFile(3, 0, bytes(
                'T', 'I', 'T', '2', 0, 0, 0, 3, 0, 0, 0, 'S', 'o',
                'S', 'Y', 'L', 'T', 0, 0, 0, 38, 0, 0, 1, 'e', 'n', 'g', 2, 1, 0xFF, 0xFE, 0, 0,
                0xFF, 0xFE, 'H', 0, 'i', 0, ' ', 0, 0, 0, 0, 0, 0, 0,
                0xFF, 0xFE, 'y', 0, 'o', 0, 'u', 0, 0, 0, 0, 0, 3, 0x84)));
        // Size 38 is six header bytes, four for the empty descriptor and fourteen for each of the
        // two entries: byte order mark, text, terminator and a four-byte time.
        assertTrue(mp3.parseNoThrow());
        assertEquals("Hi you", mp3.getLrics());
    }

    @Test
    public void undoesUnsynchronisation() throws Exception {
        // The title ends in 0xFF, which the unsynchronised tag stores as 0xFF 0x00.
        ResourceMp3 mp3 = new ResourceMp3(tagFile(3, 0x80, bytes(
                'T', 'I', 'T', '2', 0, 0, 0, 4, 0, 0, 0, 'M', 'y', 0xFF, 0,
                'T', 'P', 'E', '1', 0, 0, 0, 4, 0, 0, 0, 'B', 'a', 'n')));
        // Flag 0x80 marks the tag as unsynchronised; once the stored 0x00 is dropped the title
        // frame is its declared 4 bytes, and the artist frame right after it still parses.
        assertTrue(mp3.parseNoThrow());
        assertEquals("My\u00ff", mp3.getTitle());
        assertEquals("Ban", mp3.getArtist());
    }
}
