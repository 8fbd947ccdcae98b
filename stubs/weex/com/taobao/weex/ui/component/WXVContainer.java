// Stand-in for the host's Weex container component (only a parent type here).
package com.taobao.weex.ui.component;

import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

public abstract class WXVContainer<T extends ViewGroup> extends WXComponent<T> {
    public WXVContainer(WXSDKInstance instance, WXVContainer parent, BasicComponentData data) {
        super(instance, parent, data);
    }
}
