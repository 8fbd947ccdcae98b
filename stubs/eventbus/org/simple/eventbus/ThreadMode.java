// Replacement for AndroidEventBus's ThreadMode (own code): where a subscriber is called.
package org.simple.eventbus;

public enum ThreadMode {
    /** Posted to the main looper, also when posting from the main thread. */
    MAIN,
    /** Called on the posting thread. */
    POST
}
