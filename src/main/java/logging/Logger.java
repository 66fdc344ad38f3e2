/*
 * The callback that PushPayManager reports each spoken sentence and each coded error to.
 */
package logging;

/**
 * Receives what PushPayManager reports while it plays.
 */
public interface Logger {

    void info(String info);

    void error(String code, String tag, Throwable e);
}
