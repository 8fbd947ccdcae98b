/*
 * Kalle response converter that uses fastjson to unwrap a JSON envelope into HttpEntity. It turns
 * the envelope's data string into the requested success type, or else puts a message in the
 * failure slot. The HTTP code picks the branch, and for 2xx responses the envelope's own
 * statusCode must be 200 before any data is converted.
 */
package uni.dcloud.jwell.im.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yanzhenjie.kalle.Response;
import com.yanzhenjie.kalle.simple.Converter;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.lang.reflect.Type;
import java.util.Objects;

import uni.dcloud.jwell.im.model.HttpEntity;

public class JsonConverter implements Converter {

    @Override
    public <S, F> SimpleResponse<S, F> convert(Type succeed, Type failed, Response response, boolean fromCache) throws Exception {
        S succeedData = null;
        F failedData = null;
        int code = response.code();
        String body = response.body().string();

        // Codes outside 2xx, 4xx and 5xx, such as 3xx, set neither slot, so the response has both
        // success and failure null.
        if (code >= 200 && code < 300) {

            HttpEntity data = null;
            try {
                // requireNonNull turns a null parse result into an exception, so it gets the same
                // fallback as malformed JSON.
                data = Objects.requireNonNull(JSON.parseObject(body, HttpEntity.class));
            } catch (Exception e) {
                // An unparsable or empty body becomes an envelope with status 0, so it takes the
                // non-200 branch and reports the format-error message.
                data = new HttpEntity();
                data.setStatusCode(0);
                data.setMsg("服务器数据格式异常");
            }

            if (data.getStatusCode() == 200) {
                // The format-error message is preset so that a conversion exception leaves it in
                // place with no success value. For example, requesting Integer with data "abc"
                // gives that result. A clean conversion clears it: data "42" with Integer
                // requested yields 42 and a null failure.
                failedData = (F) "服务器数据格式异常";
                try {
                    String entityString = data.getData();
                    if (entityString != null) {
                        if (succeed == Integer.class) {
                            succeedData = (S) Integer.valueOf(Integer.parseInt(entityString));
                        } else if (succeed == Long.class) {
                            succeedData = (S) Long.valueOf(Long.parseLong(entityString));
                        } else if (succeed == String.class) {
                            succeedData = (S) entityString;
                        } else if (succeed == Boolean.class) {
                            succeedData = (S) Boolean.valueOf(Boolean.parseBoolean(entityString));
                        } else if (succeed == JSONObject.class) {
                            succeedData = (S) JSONObject.parseObject(entityString);
                        } else {
                            // Any other requested type is parsed from the data string as JSON, so
                            // data must itself be a JSON text.
                            succeedData = JSON.parseObject(entityString, succeed);
                        }
                        failedData = null;
                    } else {
                        // Status 200 with no data field is reported as a failure carrying the
                        // envelope's message.
                        failedData = (F) data.getMsg();
                    }
                } catch (Exception e) {
                }
            } else {
                failedData = (F) data.getMsg();
            }
        } else if (code >= 400 && code < 500) {
            failedData = (F) "发生未知异常";
        } else if (code >= 500) {
            failedData = (F) "服务器开小差啦";
        }

        return SimpleResponse.<S, F>newBuilder()
                .code(response.code())
                .headers(response.headers())
                .fromCache(fromCache)
                .succeed(succeedData)
                .failed(failedData)
                .build();
    }
}
