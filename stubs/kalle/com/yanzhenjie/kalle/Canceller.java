// Stand-in for Kalle's Canceller: stops a request or download that is under way.
package com.yanzhenjie.kalle;

public interface Canceller {
    void cancel();

    boolean isCancelled();
}
