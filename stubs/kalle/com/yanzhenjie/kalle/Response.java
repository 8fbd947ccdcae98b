// Stand-in for Kalle's Response: the status code, headers and fully read body of an answer, given to a Converter.
package com.yanzhenjie.kalle;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.MediaType;

public final class Response {
    private final int code;
    private final Headers headers;
    private final ResponseBody body;

    private Response(int code, Headers headers, ResponseBody body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    /** Reads the whole OkHttp answer; the body text is decoded with its Content-Type charset, else UTF-8. */
    public static Response from(okhttp3.Response response) throws IOException {
        okhttp3.ResponseBody okBody = response.body();
        byte[] bytes = okBody == null ? new byte[0] : okBody.bytes();
        MediaType type = okBody == null ? null : okBody.contentType();
        Charset charset = type == null ? null : type.charset();
        return new Response(response.code(), Headers.from(response.headers()),
                new ResponseBody(bytes, charset == null ? Charset.forName("UTF-8") : charset));
    }

    public int code() {
        return code;
    }

    public Headers headers() {
        return headers;
    }

    public ResponseBody body() {
        return body;
    }
}
