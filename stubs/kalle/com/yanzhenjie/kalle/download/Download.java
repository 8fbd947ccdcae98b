// Stand-in for Kalle's Download: holds the progress listener type of a download.
package com.yanzhenjie.kalle.download;

public interface Download {

    interface ProgressBar {
        /** progress is 0..100, byteCount the bytes saved so far, speed in bytes per second. */
        void onProgress(int progress, long byteCount, long speed);
    }
}
