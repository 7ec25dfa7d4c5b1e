/*
 * Holds one shared Handler bound to the main looper, so any thread can post work onto the UI
 * thread.
 */
package app.tunnel.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler class for main thread cases.
 */

public class MainHandler {

    public static final MainHandler INSTANCE = new MainHandler();

    public final Handler handler;

    public MainHandler() {
        handler = new Handler(Looper.getMainLooper());
    }

}
