// Stand-in for Kalle's Converter: turns an answer into the succeed or failed value a callback expects.
package com.yanzhenjie.kalle.simple;

import com.yanzhenjie.kalle.Response;

import java.lang.reflect.Type;

public interface Converter {
    <S, F> SimpleResponse<S, F> convert(Type succeed, Type failed, Response response, boolean fromCache) throws Exception;
}
