/*
 * Process-wide logger that drops each message below a minimum level and sends the rest to every
 * registered LogSink. The single instance is created by the holder class on first use and starts
 * with the logcat sink and a DEBUG threshold. The static helpers route through logMessage,
 * logCoded or logThrowable. Each of these compares level ordinals and then calls the sink method
 * that matches the level. Sinks added with addSink receive every later message.
 */
package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

public final class CubbLog {
    @Nullable
    private Set<LogSink> sinks = new HashSet<LogSink>();
    /**
     * The minimum level; a message whose level ordinal is below this one is dropped.
     */
    private LogLevel level = null;

    private CubbLog() {
        sinks.add(LogcatLogger.getInstance());

        level = LogLevel.DEBUG;
    }

    public static void debug(String message) {
        logMessage(LogLevel.DEBUG, message);
    }

    public static void debugCoded(String message, int code) {
        logCoded(LogLevel.DEBUG, message, code);
    }

    public static void error(String message) {
        logMessage(LogLevel.ERROR, message);
    }

    public static void errorWithException(String message, Exception e) {
        logThrowable(LogLevel.ERROR, message, e);
    }

    @NonNull
    public static CubbLog getInstance() {
        return CubbLogHolder.instance;
    }

    public static void info(String message) {
        logMessage(LogLevel.INFO, message);
    }

    private static void logMessage(@NonNull LogLevel logLevel, @NonNull String message) {
        CubbLog cubbLog = getInstance();
        // Ordinals follow the declared order, so with the DEBUG default VERBOSE (0 < 1) is dropped
        // and INFO (2) passes; setting OFF (6) drops everything.
        if (logLevel.ordinal() < cubbLog.level.ordinal()) {
            return;
        }
        Set<LogSink> sinks = cubbLog.sinks;
        switch (logLevel) {
        case VERBOSE:
            for(LogSink sink : sinks){
                sink.verbose(message);
            }
            break;
        case DEBUG:
            for(LogSink sink : sinks){
                sink.debug(message);
            }
            break;
        case INFO:
            for(LogSink sink : sinks){
                sink.info(message);
            }
            break;
        case WARN:
            for(LogSink sink : sinks){
                sink.warn(message);
            }
            break;
        case ERROR:
            for(LogSink sink : sinks){
                sink.error(message);
            }
            break;
        // OFF has no case, so a message at that level reaches no sink.
        case FATAL:
            for(LogSink sink : sinks){
                sink.fatal(message);
            }
        default:
        }
    }

    private static void logCoded(@NonNull LogLevel logLevel, @NonNull String message, int code) {
        CubbLog cubbLog = getInstance();
        if (logLevel.ordinal() < cubbLog.level.ordinal()) {
            return;
        }
        Set<LogSink> sinks = cubbLog.sinks;
        switch (logLevel) {
            case VERBOSE:
                for(LogSink sink : sinks){
                    sink.verboseCoded(message, code);
                }
                break;
            case DEBUG:
                for(LogSink sink : sinks){
                    sink.debugCoded(message, code);
                }
                break;
            case INFO:
                for(LogSink sink : sinks){
                    sink.infoCoded(message, code);
                }
                break;
            case WARN:
                for(LogSink sink : sinks){
                    sink.warnCoded(message, code);
                }
                break;
            case ERROR:
                for(LogSink sink : sinks){
                    sink.errorCoded(message, code);
                }
                break;
            case FATAL:
                for(LogSink sink : sinks){
                    sink.fatalCoded(message, code);
                }
            default:
        }
    }

    private static void logThrowable(LogLevel logLevel, String message, Throwable t) {
        CubbLog cubbLog = getInstance();
        if (logLevel.ordinal() < cubbLog.level.ordinal()) {
            return;
        }
        // Unlike the other two paths, throwable logging puts the logcat sink back when the sink
        // set is empty.
        if (cubbLog.sinks.size() == 0) {
            cubbLog.sinks.add(LogcatLogger.getInstance());
        }

        Set<LogSink> sinks = cubbLog.sinks;
        // Only ERROR and FATAL reach sinks with a throwable; lower levels are dropped here even
        // when they pass the threshold.
        switch (logLevel) {
            case VERBOSE: break;
            case DEBUG: break;
            case INFO: break;
            case WARN: break;
            case ERROR:
                for(LogSink sink : sinks){
                    sink.errorThrowable(message, t);
                }
                break;
            case FATAL:
                for(LogSink sink : sinks){
                    sink.fatalThrowable(message, t);
                }
            default:
        }
    }

    public static void verbose(String message) {
        logMessage(LogLevel.VERBOSE, message);
    }

    public static void warn(String message) {
        logMessage(LogLevel.WARN, message);
    }

    /**
     * The sink takes effect for every later message that passes the threshold.
     */
    public void addSink(LogSink sink) {
        sinks.add(sink);
    }


    public LogLevel getLevel() {
        return level;
    }

    /**
     * Must not be null, because each log call reads this level's ordinal.
     */
    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public enum LogLevel {
        VERBOSE(0),
        DEBUG(1),
        INFO(2),
        WARN(3),
        ERROR(4),
        FATAL(5),
        OFF(6);

        /**
         * Equal to the ordinal for every constant; fromValue maps back from it.
         */
        private final int value;

        LogLevel(final int newValue) {
            this.value = newValue;
        }

        @NonNull
        public static LogLevel fromValue(int value) {
            LogLevel level = OFF;
            // Any value of 6 or more gives OFF, so 9 gives OFF; values 0 to 5 map one to one.
            if (value >= level.getValue()) {
                return level;
            } else {
                switch (value) {
                    case 0: return VERBOSE;
                    case 1: return DEBUG;
                    case 2: return INFO;
                    case 3: return WARN;
                    case 4: return ERROR;
                    case 5: return FATAL;
                    // Only negative values reach this case; they give VERBOSE and log a warning,
                    // so -1 gives VERBOSE.
                    default:
                        level = VERBOSE;
                        CubbLog.warn(String.format("Reached default case when trying to determine LoggerLevel for value: %s. Level set to %s", value, level.name()));
                        return level;
                }
            }
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * The instance is built once, by class initialization on the first getInstance call.
     */
    private static class CubbLogHolder {
        static final CubbLog instance = new CubbLog();

        private CubbLogHolder() {
        }
    }

}
