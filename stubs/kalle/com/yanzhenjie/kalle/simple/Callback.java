// Stand-in for Kalle's request Callback: its type arguments tell the Converter what to build; every method is called
// on the main thread, in the order onStart, then one of onResponse / onException / onCancel, then onEnd.
package com.yanzhenjie.kalle.simple;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class Callback<S, F> {

    /** The succeed type argument written where the callback class was declared, e.g. FileData or List<EmoData>. */
    public Type getSucceed() {
        return typeArgument(0);
    }

    public Type getFailed() {
        return typeArgument(1);
    }

    private Type typeArgument(int index) {
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return Object.class;
    }

    public abstract void onStart();

    public abstract void onResponse(SimpleResponse<S, F> response);

    public abstract void onException(Exception e);

    public abstract void onCancel();

    public abstract void onEnd();
}
