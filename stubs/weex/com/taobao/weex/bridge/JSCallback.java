// Stand-in for the host's Weex JS callback, handed in by the host with each module call.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers once; the callback is spent afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback usable for later answers. */
    void invokeAndKeepAlive(Object data);
}
