// Stand-in for afinal's Utils (net.tsz.afinal.utils): where a cache lives on disk.
package net.tsz.afinal.utils;

import android.content.Context;

import java.io.File;

public final class Utils {

    private Utils() {
    }

    /** The folder uniqueName under the app's cache directory. */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // This always uses the internal cache; afinal prefers the external cache when it is
        // mounted.
        return new File(context.getCacheDir(), uniqueName);
    }
}
