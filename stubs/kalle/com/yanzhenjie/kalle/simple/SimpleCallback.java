// Stand-in for Kalle's SimpleCallback: a Callback whose failed value is a String message; only onResponse must be
// written, the other steps do nothing unless overridden (so an exception gives no onResponse).
package com.yanzhenjie.kalle.simple;

import java.lang.reflect.Type;

public abstract class SimpleCallback<S> extends Callback<S, String> {

    @Override
    public Type getFailed() {
        return String.class;
    }

    @Override
    public void onStart() {
    }

    @Override
    public abstract void onResponse(SimpleResponse<S, String> response);

    @Override
    public void onException(Exception e) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onEnd() {
    }
}
