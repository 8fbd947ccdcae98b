// Stand-in for the uni-app host's Weex page instance: holds the hosting Activity and receives the components' events.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** Called for every WXComponent.fireEvent; the host overrides it to pass the event on to JS. */
    public void fireEvent(String ref, String type, Map<String, Object> data) {
    }
}
