// Stand-in for Kalle's SimpleUrlRequest: a GET whose params go into the URL query.
package com.yanzhenjie.kalle.simple;

public class SimpleUrlRequest {

    public static class Api extends RequestApi<Api> {
        public Api(String url) {
            super(url, "GET");
        }
    }
}
