/*
 * Starts one background thread with a message loop at urgent-audio priority when the class loads,
 * and shares a Handler on it. post and postDelayed queue runnables that run one at a time on that
 * thread.
 */
package app.bluetooth2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.annotation.NonNull;

public class BackgroundHandler {
    @NonNull private final static Handler handler;

    static {
        HandlerThread backgroundHandlerThread = new HandlerThread("CUBBHandlerThread", Process.THREAD_PRIORITY_URGENT_AUDIO);
        backgroundHandlerThread.start();
        // getLooper waits until the started thread has built its Looper, so start must come first.
        handler = new Handler(backgroundHandlerThread.getLooper());
    }

    @NonNull
    public static Handler getHandler() {
        return handler;
    }

    public static void post(@NonNull Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public static void postDelayed(@NonNull Runnable runnable, long delayMillis) {
        if (handler != null) {
            handler.postDelayed(runnable, delayMillis);
        }
    }
}
