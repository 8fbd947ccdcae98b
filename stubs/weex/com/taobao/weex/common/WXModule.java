// Stand-in for the host's Weex module base: the host sets mWXSDKInstance before calling any @JSMethod.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
