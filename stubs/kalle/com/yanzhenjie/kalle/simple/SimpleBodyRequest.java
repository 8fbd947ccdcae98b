// Stand-in for Kalle's SimpleBodyRequest: a POST sending a FormBody (multipart) or else its params urlencoded.
package com.yanzhenjie.kalle.simple;

import com.yanzhenjie.kalle.FormBody;

public class SimpleBodyRequest {

    public static class Api extends RequestApi<Api> {
        public Api(String url) {
            super(url, "POST");
        }

        public Api body(FormBody body) {
            this.body = body;
            return this;
        }
    }
}
