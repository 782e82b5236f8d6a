/* Stand-in for the AR engine (not rebuilt here): the least that CameraPreviewBase and EvvivoCameraActivity call. */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

public final class a {
    /** Whether the screen is landscape. */
    public static boolean e(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
