package phone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Stand-in for the phone's part in PendingIntent.getService: the system keeps a copy of the
 * intent, so a caller that changes its intent afterwards (as CustomNotification does between its
 * buttons) does not change the PendingIntent. Robolectric keeps the caller's object instead.
 */
@Implements(PendingIntent.class)
public class ShadowCopiedPendingIntent extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getService(context, requestCode, new Intent(intent), flags);
    }
}
