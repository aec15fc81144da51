/*
 * Small Android helpers: whether the device is in car UI mode, whether this build is the station
 * directory, and building the MediaItems of the Android Auto browse trees.
 */
package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import com.quarotor.branded.BrandedApplication;

public class Utility {
    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * True in the station directory build, false in the branded station app: the manifest's
     * "radiopup" meta-data.
     */
    public static boolean isRadiopup() {
        Context context = BrandedApplication.getContext();
        try {
            // Reads the flag from the app's own meta-data bundle; Bundle.getBoolean gives false
            // when the key is absent.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getBoolean("radiopup");
        }
        catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static MediaItem mediaItem(String mediaId, String title, int flags) {
        // The description carries only the media id and title; the callers shown pass
        // MediaItem.FLAG_BROWSABLE or FLAG_PLAYABLE as flags.
        return new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }
}
