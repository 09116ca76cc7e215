package phone;

import android.media.MediaMetadataRetriever;

import com.mpatric.mp3agic.Mp3File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stand-in for the phone's media metadata reader, which Robolectric lacks: getEmbeddedPicture
 * gives the picture embedded in the MP3 file given to setDataSource, or null.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowCoverRetriever extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        try {
            Mp3File mp3 = new Mp3File(path);
            return mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getAlbumImage() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
