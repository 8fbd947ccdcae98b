// Stand-in for the Kalle HTTP library's entry point: builds the request chains; the HTTP itself is done by OkHttp
// (one shared client: 10 s connect and read timeouts, redirects followed), callbacks go to the main thread.
package com.yanzhenjie.kalle;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.kalle.download.UrlDownload;
import com.yanzhenjie.kalle.simple.SimpleBodyRequest;
import com.yanzhenjie.kalle.simple.SimpleUrlRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class Kalle {
    private static OkHttpClient client;
    private static Handler mainHandler;

    private Kalle() {
    }

    public static SimpleUrlRequest.Api get(String url) {
        return new SimpleUrlRequest.Api(url);
    }

    public static SimpleBodyRequest.Api post(String url) {
        return new SimpleBodyRequest.Api(url);
    }

    public static class Download {
        public static UrlDownload.Api get(String url) {
            return new UrlDownload.Api(url);
        }
    }

    /** The OkHttp client that runs every request of this stand-in. */
    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /** Runs the task on the main thread, always posted. */
    public static synchronized void onMain(Runnable task) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(task);
    }
}
