/*
 * LogSink that writes every message to Android logcat under one fixed tag. The coded variants drop
 * the code and call the plain method of the same level. Fatal messages go through Log.wtf. A
 * single instance is built on first use through the holder class, and CubbLog adds it as its first
 * sink.
 */
package app.log;

import android.util.Log;

import androidx.annotation.NonNull;

public class LogcatLogger implements LogSink {
    private LogcatLogger() {
    }
    @NonNull
    static public LogcatLogger getInstance() {
        return LogcatLoggerHolder.instance;
    }
    @Override
    public void warnCoded(String message, int code) {
        warn(message);
    }

    @Override
    public void infoCoded(String message, int code) {
        info(message);
    }

    @Override
    public void errorCoded(String message, int code) {
        error(message);
    }

    @Override
    public void fatalThrowable(String message, Throwable t) {
        // Depending on system settings, Log.wtf may end the process; this applies to both fatal
        // paths.
        Log.wtf("CUBB-Native", message, t);
    }

    @Override
    public void error(String message) {
        Log.e("CUBB-Native", message);
    }

    @Override
    public void debug(String message) {
        Log.d("CUBB-Native", message);
    }

    @Override
    public void verbose(String message) {
        Log.v("CUBB-Native", message);
    }

    @Override
    public void fatalCoded(String message, int code) {
        fatal(message);
    }

    @Override
    public void errorThrowable(String message, Throwable t) {
        Log.e("CUBB-Native", message, t);
    }

    @Override
    public void info(String message) {
        Log.i("CUBB-Native", message);
    }

    @Override
    public void warn(String message) {
        Log.w("CUBB-Native", message);
    }

    @Override
    public void fatal(String message) {
        Log.wtf("CUBB-Native", message);
    }

    @Override
    public void verboseCoded(String message, int code) {
        verbose(message);
    }

    @Override
    public void debugCoded(String message, int code) {
        debug(message);
    }


    /**
     * Initialized on the first getInstance call; the private constructor keeps this the only
     * instance.
     */
    private static class LogcatLoggerHolder {
        static final LogcatLogger instance = new LogcatLogger();
    }

}
