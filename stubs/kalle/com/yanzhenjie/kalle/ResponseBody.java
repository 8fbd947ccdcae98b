// Stand-in for Kalle's ResponseBody: the bytes of an answer, already read, and their text.
package com.yanzhenjie.kalle;

import java.io.IOException;
import java.nio.charset.Charset;

public final class ResponseBody {
    private final byte[] bytes;
    private final Charset charset;

    ResponseBody(byte[] bytes, Charset charset) {
        this.bytes = bytes;
        this.charset = charset;
    }

    public String string() throws IOException {
        return new String(bytes, charset);
    }
}
