/*
 * Turns each LogSink call into a DeviceCallbacks event that carries the level as its enum name, so
 * WARN is sent as "WARN". Throwables are never passed on: both throwable methods send only the
 * message text.
 */
package app.log;

import app.ble.devices.DeviceCallbacks;

/**
 * Sends log lines to DeviceCallbacks: plain ones through onLog, most coded ones through onLogCoded,
 * both with the level name.
 */
public class RemoteLogSink implements LogSink {
    /**
     * Every method here ends in one of two calls on this object, onLog or onLogCoded.
     */
    private final DeviceCallbacks eventLog;

    public RemoteLogSink(DeviceCallbacks deviceCallbacks) {
        eventLog = deviceCallbacks;
    }

    private void sendLevel(String message, CubbLog.LogLevel level) {
        eventLog.onLog(message, level.toString());
    }

    private void sendLevelCoded(String message, CubbLog.LogLevel level, int code) {
        eventLog.onLogCoded(message, level.toString(), code);
    }

    @Override
    public void warnCoded(String message, int code) {
        sendLevelCoded(message, CubbLog.LogLevel.WARN, code);
    }

    @Override
    public void infoCoded(String message, int code) {
        sendLevelCoded(message, CubbLog.LogLevel.INFO, code);
    }

    @Override
    public void errorCoded(String message, int code) {
        // errorCoded is the only coded variant sent through onLog, so its code is not passed on.
        sendLevel(message, CubbLog.LogLevel.ERROR);
    }

    @Override
    public void fatalThrowable(String message, Throwable t) {
        // The throwable is not sent; only the message goes out, at FATAL level.
        sendLevel(message, CubbLog.LogLevel.FATAL);
    }

    @Override
    public void error(String message) {
        sendLevel(message, CubbLog.LogLevel.ERROR);
    }

    @Override
    public void debug(String message) {
        sendLevel(message, CubbLog.LogLevel.DEBUG);
    }

    @Override
    public void verbose(String message) {
        sendLevel(message, CubbLog.LogLevel.VERBOSE);
    }

    @Override
    public void fatalCoded(String message, int code) {
        sendLevelCoded(message, CubbLog.LogLevel.FATAL, code);
    }

    @Override
    public void errorThrowable(String message, Throwable t) {
        // Errors with a throwable go out at ERROR level, without the throwable.
        sendLevel(message, CubbLog.LogLevel.ERROR);
    }

    @Override
    public void info(String message) {
        sendLevel(message, CubbLog.LogLevel.INFO);
    }

    @Override
    public void warn(String message) {
        sendLevel(message, CubbLog.LogLevel.WARN);
    }

    @Override
    public void fatal(String message) {
        sendLevel(message, CubbLog.LogLevel.FATAL);
    }

    @Override
    public void verboseCoded(String message, int code) {
        sendLevelCoded(message, CubbLog.LogLevel.VERBOSE, code);
    }

    @Override
    public void debugCoded(String message, int code) {
        sendLevelCoded(message, CubbLog.LogLevel.DEBUG, code);
    }

}
