// Stand-in for the uni-app host's hook interface: the host creates the plug-in's "hooksClass" and calls onCreate once at start.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
