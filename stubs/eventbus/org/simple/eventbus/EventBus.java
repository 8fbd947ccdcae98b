// Replacement for AndroidEventBus's EventBus (own code): delivers post(event, tag) to the registered @Subscriber
// methods of that tag whose parameter type the event is an instance of; subscribers are held weakly.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventBus {
    public static final String DEFAULT_TAG = "default_tag";
    private static final EventBus DEFAULT = new EventBus();

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        if (subscriber == null || isRegistered(subscriber)) {
            return;
        }
        for (Class<?> c = subscriber.getClass(); c != null && !isSystemClass(c.getName()); c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Subscriber annotation = method.getAnnotation(Subscriber.class);
                if (annotation == null || method.getParameterTypes().length != 1) {
                    continue;
                }
                method.setAccessible(true);
                subscriptions.add(new Subscription(subscriber, method, method.getParameterTypes()[0],
                        annotation.tag(), annotation.mode()));
            }
        }
    }

    public synchronized void unregister(Object subscriber) {
        for (Subscription s : subscriptions) {
            Object target = s.target.get();
            if (target == null || target == subscriber) {
                subscriptions.remove(s);
            }
        }
    }

    public void post(Object event, String tag) {
        if (event == null) {
            return;
        }
        for (final Subscription s : subscriptions) {
            if (!s.tag.equals(tag) || !s.paramType.isInstance(event)) {
                continue;
            }
            final Object target = s.target.get();
            if (target == null) {
                continue;
            }
            // Only MAIN and POST exist here. AndroidEventBus also has ASYNC, which runs the
            // subscriber off the posting thread.
            if (s.mode == ThreadMode.MAIN) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (subscriptions.contains(s)) {
                        invoke(s, target, event);
                    }
                });
            } else {
                invoke(s, target, event);
            }
        }
    }

    private static void invoke(Subscription s, Object target, Object event) {
        try {
            s.method.invoke(target, event);
        } catch (Exception e) {
            Log.e("EventBus", "subscriber " + s.method + " failed on tag " + s.tag, e);
        }
    }

    private boolean isRegistered(Object subscriber) {
        for (Subscription s : subscriptions) {
            if (s.target.get() == subscriber) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSystemClass(String name) {
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
    }

    private static final class Subscription {
        final WeakReference<Object> target;
        final Method method;
        final Class<?> paramType;
        final String tag;
        final ThreadMode mode;

        Subscription(Object target, Method method, Class<?> paramType, String tag, ThreadMode mode) {
            this.target = new WeakReference<>(target);
            this.method = method;
            this.paramType = paramType;
            this.tag = tag;
            this.mode = mode;
        }
    }
}
