/* Stand-in for the uni-app host SDK (not served): the JS callback that the host hands a module method. */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
