// Stand-in for Kalle's Headers: an ordered multi-map of header names to values; null or empty values are dropped.
package com.yanzhenjie.kalle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Headers {
    private final Map<String, List<String>> values = new LinkedHashMap<>();

    public void add(String key, String value) {
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
            return;
        }
        List<String> list = values.get(key);
        if (list == null) {
            list = new ArrayList<>();
            values.put(key, list);
        }
        list.add(value);
    }

    /** Replaces the values of every name that the other headers have. */
    public void set(Headers headers) {
        for (String key : headers.keySet()) {
            values.put(key, new ArrayList<>(headers.get(key)));
        }
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public List<String> get(String key) {
        return values.get(key);
    }

    public static Headers from(okhttp3.Headers headers) {
        Headers result = new Headers();
        for (int i = 0; i < headers.size(); i++) {
            result.add(headers.name(i), headers.value(i));
        }
        return result;
    }

    public okhttp3.Headers toOkHttp() {
        okhttp3.Headers.Builder builder = new okhttp3.Headers.Builder();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            for (String value : entry.getValue()) {
                builder.add(entry.getKey(), value);
            }
        }
        return builder.build();
    }
}
