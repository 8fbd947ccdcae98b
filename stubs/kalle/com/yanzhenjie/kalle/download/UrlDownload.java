// Stand-in for Kalle's UrlDownload: downloads a URL with OkHttp into directory/fileName. The bytes go to
// fileName + ".kalle" first (resumed with a Range header when that file is there), then an old directory/fileName is
// deleted and the temp file renamed to it. Progress is reported about every 400 ms and once more at 100. An answer
// that is not 2xx is an exception (nothing is saved).
package com.yanzhenjie.kalle.download;

import com.yanzhenjie.kalle.Canceller;
import com.yanzhenjie.kalle.Kalle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UrlDownload {

    public static class Api {
        private final String url;
        private String directory;
        private String fileName;
        private Download.ProgressBar progressBar;

        public Api(String url) {
            this.url = url;
        }

        public Api directory(String directory) {
            this.directory = directory;
            return this;
        }

        public Api fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Api onProgress(Download.ProgressBar progressBar) {
            this.progressBar = progressBar;
            return this;
        }

        public Canceller perform(final Callback callback) {
            // directory and fileName must both be set here. A null either way makes new File throw
            // NullPointerException to the caller before onStart, so no callback runs. Kalle can
            // instead take the file name from the answer or the URL when none is given.
            final File dir = new File(directory);
            final File target = new File(dir, fileName);
            final File temp = new File(dir, fileName + ".kalle");
            final AtomicBoolean cancelled = new AtomicBoolean();
            Kalle.onMain(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
            Call call = null;
            try {
                Request.Builder request = new Request.Builder().url(url);
                if (temp.length() > 0) {
                    request.header("Range", "bytes=" + temp.length() + "-");
                }
                call = Kalle.client().newCall(request.build());
            } catch (RuntimeException e) {
                finish(callback, null, e, false);
            }
            if (call != null) {
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        finish(callback, null, e, cancelled.get());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            finish(callback, save(response, dir, target, temp, cancelled), null, false);
                        } catch (Exception e) {
                            finish(callback, null, e, cancelled.get());
                        } finally {
                            response.close();
                        }
                    }
                });
            }
            final Call running = call;
            return new Canceller() {
                @Override
                public void cancel() {
                    cancelled.set(true);
                    if (running != null) {
                        running.cancel();
                    }
                }

                @Override
                public boolean isCancelled() {
                    return cancelled.get();
                }
            };
        }

        private String save(Response response, File dir, File target, File temp, AtomicBoolean cancelled) throws IOException {
            if (!response.isSuccessful()) {
                if (response.code() == 416) {
                    temp.delete();
                }
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            ResponseBody body = response.body();
            boolean append = response.code() == 206;
            long done = append ? temp.length() : 0;
            long total = body.contentLength() < 0 ? -1 : done + body.contentLength();
            long lastTime = System.nanoTime();
            long lastBytes = done;
            long speed = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp, append)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled.get()) {
                        throw new IOException("Canceled");
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.nanoTime();
                    if (now - lastTime >= 400_000_000L) {
                        speed = (done - lastBytes) * 1_000_000_000L / (now - lastTime);
                        progress(total > 0 ? (int) (done * 100 / total) : 0, done, speed);
                        lastTime = now;
                        lastBytes = done;
                    }
                }
            }
            progress(100, done, speed);
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot delete " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
            return target.getAbsolutePath();
        }

        private void progress(final int progress, final long byteCount, final long speed) {
            if (progressBar == null) {
                return;
            }
            Kalle.onMain(new Runnable() {
                @Override
                public void run() {
                    progressBar.onProgress(progress, byteCount, speed);
                }
            });
        }

        private static void finish(final Callback callback, final String path, final Exception error, final boolean cancelled) {
            Kalle.onMain(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        callback.onCancel();
                    } else if (error != null) {
                        callback.onException(error);
                    } else {
                        callback.onFinish(path);
                    }
                    callback.onEnd();
                }
            });
        }
    }
}
