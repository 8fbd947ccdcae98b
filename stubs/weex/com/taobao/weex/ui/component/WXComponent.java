// Stand-in for the host's Weex native component base: the host builds the component, calls createView,
// applies the @WXComponentProp setters and forwards the Activity's results and lifecycle.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final BasicComponentData mBasicComponentData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        this(instance, parent, 0, basicComponentData);
    }

    public WXComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        mInstance = instance;
        mBasicComponentData = basicComponentData;
    }

    protected T initComponentHostView(@NonNull Context context) {
        return null;
    }

    public void createView() {
        createViewImpl();
    }

    /** Builds the host view in the instance's context and keeps it. */
    protected void createViewImpl() {
        Context context = getContext();
        if (context != null) {
            mHost = initComponentHostView(context);
        }
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance == null ? null : mInstance.getContext();
    }

    /** Hands the event on to the instance, which passes it to JS. */
    public final void fireEvent(String type, Map<String, Object> params) {
        if (mInstance != null) {
            mInstance.fireEvent(mBasicComponentData == null ? null : mBasicComponentData.getRef(), type, params);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
