/*
 * Tells whether the caller is on the main thread by comparing thread ids, caching the main
 * looper's thread id in mainThreadId on first use; -1 means not yet cached.
 */
package app.tunnel.core;

import android.os.Looper;

public class ThreadUtils {

    public static long mainThreadId = -1;

    public static boolean isMainThread() {
        long currId = Thread.currentThread().getId();
        if (mainThreadId < 0) {
            mainThreadId = Looper.getMainLooper().getThread()
                    .getId();
        }
        return currId == mainThreadId;
    }

}
