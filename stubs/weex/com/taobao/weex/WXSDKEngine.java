// Stand-in for the host's Weex engine: only the module base that the plug-in's module extends.
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {

    /** A module that the host destroys with its instance. */
    public static abstract class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
