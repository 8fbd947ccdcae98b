// Stand-in for the part of Kalle's request builders that SimpleUrlRequest.Api and SimpleBodyRequest.Api share: the
// URL, headers, params and converter, and perform(), which runs the request on OkHttp's threads, converts the answer
// there (for any HTTP status) and delivers the callback on the main thread.
package com.yanzhenjie.kalle.simple;

import com.yanzhenjie.kalle.Canceller;
import com.yanzhenjie.kalle.FormBody;
import com.yanzhenjie.kalle.Headers;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;

public abstract class RequestApi<T extends RequestApi<T>> {
    private final String url;
    private final String method;
    private final Headers headers = new Headers();
    private final List<String[]> params = new ArrayList<>();
    private Converter converter;
    /** Set by body requests; null means the params are the body (POST) or the query (GET). */
    FormBody body;

    RequestApi(String url, String method) {
        this.url = url;
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T converter(Converter converter) {
        this.converter = converter;
        return self();
    }

    public T setHeaders(Headers headers) {
        this.headers.set(headers);
        return self();
    }

    public T param(String key, String value) {
        params.add(new String[]{key, value});
        return self();
    }

    private Request buildRequest() {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        okhttp3.RequestBody requestBody = null;
        if ("GET".equals(method) || body != null) {
            for (String[] param : params) {
                urlBuilder.addQueryParameter(param[0], param[1]);
            }
            if (body != null) {
                requestBody = body.toOkHttp();
            }
        } else {
            okhttp3.FormBody.Builder form = new okhttp3.FormBody.Builder();
            for (String[] param : params) {
                form.add(param[0], param[1] == null ? "" : param[1]);
            }
            requestBody = form.build();
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).headers(headers.toOkHttp());
        if (headers.get("Accept") == null) {
            builder.header("Accept", "*/*");
        }
        return builder.method(method, requestBody).build();
    }

    public <S, F> Canceller perform(final Callback<S, F> callback) {
        // With no converter set, convert fails with NullPointerException on OkHttp's thread and
        // the callback gets onException. Kalle would fall back to the converter in its global
        // config.
        final Converter converter = this.converter;
        final Type succeed = callback.getSucceed();
        final Type failed = callback.getFailed();
        Kalle.onMain(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        final Call call;
        try {
            call = Kalle.client().newCall(buildRequest());
        } catch (final RuntimeException e) {
            finish(callback, null, e, false);
            return new Canceller() {
                @Override
                public void cancel() {
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }
            };
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(callback, null, e, call.isCanceled());
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    // Every answer here is marked fromCache false because this stub has no cache.
                    // Kalle's cache mode can answer from a stored copy and set it true.
                    SimpleResponse<S, F> result = converter.convert(succeed, failed, Response.from(response), false);
                    finish(callback, result, null, false);
                } catch (Exception e) {
                    finish(callback, null, e, call.isCanceled());
                } finally {
                    response.close();
                }
            }
        });
        return new Canceller() {
            @Override
            public void cancel() {
                call.cancel();
            }

            @Override
            public boolean isCancelled() {
                return call.isCanceled();
            }
        };
    }

    private static <S, F> void finish(final Callback<S, F> callback, final SimpleResponse<S, F> result,
                                      final Exception error, final boolean cancelled) {
        Kalle.onMain(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    callback.onCancel();
                } else if (error != null) {
                    callback.onException(error);
                } else {
                    callback.onResponse(result);
                }
                callback.onEnd();
            }
        });
    }
}
