/*
 * One method per level for a plain message and one for a message with an integer code, plus error
 * and fatal variants with a throwable; CubbLog calls whichever matches the message.
 */
package app.log;

public interface LogSink {
    void warnCoded(String message, int code);
    void infoCoded(String message, int code);
    void errorCoded(String message, int code);
    void fatalThrowable(String message, Throwable t);
    void error(String message);
    void debug(String message);
    void verbose(String message);
    void fatalCoded(String message, int code);
    void errorThrowable(String message, Throwable t);
    void info(String message);
    void warn(String message);
    void fatal(String message);
    void verboseCoded(String message, int code);
    void debugCoded(String message, int code);
}
