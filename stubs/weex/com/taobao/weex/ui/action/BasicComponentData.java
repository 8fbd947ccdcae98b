// Stand-in for the host's Weex component data: only the component's ref, which its events carry.
package com.taobao.weex.ui.action;

public class BasicComponentData {
    private final String mRef;

    public BasicComponentData(String ref) {
        mRef = ref;
    }

    public String getRef() {
        return mRef;
    }
}
