/*
 * Kalle converter that uses fastjson to parse the whole 2xx body as a TeamWork object, with no
 * envelope, and ignores the requested success type. The value is cast to S unchecked, so callers
 * must ask for a type that a TeamWork can be assigned to.
 */
package uni.dcloud.jwell.im.tools;

import com.alibaba.fastjson.JSON;
import com.yanzhenjie.kalle.Response;
import com.yanzhenjie.kalle.simple.Converter;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.lang.reflect.Type;

import uni.dcloud.jwell.im.model.TeamWork;

public class JsonNewConverter implements Converter {

    @Override
    public <S, F> SimpleResponse<S, F> convert(Type succeed, Type failed, Response response, boolean fromCache) throws Exception {
        TeamWork succeedData = null;
        F failedData = null;
        int code = response.code();
        String body = response.body().string();

        if (code >= 200 && code < 300) {
            // This preset failure stays only if parsing throws. Other codes map to fixed messages,
            // as in JsonConverter.
            failedData = (F) "数据异常";
            try {
                succeedData = JSON.parseObject(body, TeamWork.class);
                failedData = null;
            } catch (Exception e) {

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
                .succeed((S) succeedData)
                .failed(failedData)
                .build();
    }
}
