// Stand-in for Kalle's FormBody: a multipart/form-data body whose parts (params and files) keep the order they were
// added in; a file part carries the file's name and a content type guessed from its extension.
package com.yanzhenjie.kalle;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;

public class FormBody {
    private final List<String> keys;
    private final List<Object> values;

    private FormBody(Builder builder) {
        keys = new ArrayList<>(builder.keys);
        values = new ArrayList<>(builder.values);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The OkHttp body that sends these parts. */
    public okhttp3.RequestBody toOkHttp() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < keys.size(); i++) {
            Object value = values.get(i);
            if (value instanceof File) {
                File file = (File) value;
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
                builder.addFormDataPart(keys.get(i), file.getName(), okhttp3.RequestBody.create(mediaType, file));
            } else {
                builder.addFormDataPart(keys.get(i), value == null ? "" : value.toString());
            }
        }
        return builder.build();
    }

    public static class Builder {
        private final List<String> keys = new ArrayList<>();
        private final List<Object> values = new ArrayList<>();

        public Builder param(String key, String value) {
            keys.add(key);
            values.add(value);
            return this;
        }

        public Builder param(String key, int value) {
            return param(key, Integer.toString(value));
        }

        public Builder file(String key, File file) {
            keys.add(key);
            values.add(file);
            return this;
        }

        public FormBody build() {
            return new FormBody(this);
        }
    }
}
