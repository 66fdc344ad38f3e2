/* Stand-in for the uni-app host (not to be had here): the page's JavaScript callback. */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the page once; the callback is spent. */
    void invoke(Object data);

    /** Answers the page and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
