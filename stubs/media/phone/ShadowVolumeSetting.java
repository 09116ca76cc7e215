package phone;

import android.media.AudioManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for the phone's volume setting: when the music volume changes, by the app or by the
 * volume keys, the new level is stored as the system setting volume_music_speaker, as the phone
 * does, which tells that setting's observers.
 */
@Implements(AudioManager.class)
public class ShadowVolumeSetting extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setStreamVolume(int streamType, int index, int flags) {
        int before = getStreamVolume(streamType);
        super.setStreamVolume(streamType, index, flags);
        int after = getStreamVolume(streamType);
        if (streamType == AudioManager.STREAM_MUSIC && after != before) {
            Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "volume_music_speaker", after);
        }
    }
}
