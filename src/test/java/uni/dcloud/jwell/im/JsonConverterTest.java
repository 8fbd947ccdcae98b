/*
 * Exercises JsonConverter in two ways: live Kalle posts to the in-process stub server's team-work
 * status endpoint, and direct convert calls on hand-built OkHttp responses. The live posts check
 * that a String or JSONObject succeed type yields the data object. They also check that a
 * different id, an unknown path or an Integer succeed type each fail with their own message. The
 * direct calls cover scalar conversion of the data field, a missing data field, a non-JSON body
 * and a 502 status.
 */
package uni.dcloud.jwell.im;

import com.alibaba.fastjson.JSONObject;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.Response;
import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import uni.dcloud.jwell.im.tools.JsonConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** JsonConverter: the {statusCode, msg, data} envelope, the HTTP status classes and the succeed types. */
public class JsonConverterTest extends ImTest {
    static final String STATUS = "https://api.example/jplat/teamwork/queryTeamWorkStatus";
    /**
     * Shared by every callback and cleared between phases, so indexes 0 to 2 line up with the
     * three failing posts in order.
     */
    final List<SimpleResponse<?, String>> answers = new ArrayList<>();

    @Test
    public void teamWorkAnswersOfTheServerConvert() {
        post(STATUS, "1001", new SimpleCallback<String>() {
            public void onResponse(SimpleResponse<String, String> r) {
                answers.add(r);
            }
        });
        post(STATUS, "1001", new SimpleCallback<JSONObject>() {
            public void onResponse(SimpleResponse<JSONObject, String> r) {
                answers.add(r);
            }
        });
        // Both posts are in flight together, so the test waits for both answers; their order does
        // not matter because each is checked the same way.
        waitFor(() -> answers.size() == 2);
        for (SimpleResponse<?, String> r : answers) {
            assertTrue(r.isSucceed());
            assertEquals("running", JSONObject.parseObject(r.succeed().toString()).getString("status"));
        }
        answers.clear();
        post(STATUS, "1002", new SimpleCallback<String>() {
            public void onResponse(SimpleResponse<String, String> r) {
                answers.add(r);
            }
        });
        // Each failing post waits for its answer before the next is sent, which fixes the order in
        // answers that the failed() checks below rely on.
        waitFor(() -> answers.size() == 1);
        // Swapping the last path segment gives an endpoint that is not queryTeamWorkStatus; it
        // must produce the second failure message.
        post(STATUS.replace("queryTeamWorkStatus", "nothing"), "1001", new SimpleCallback<String>() {
            public void onResponse(SimpleResponse<String, String> r) {
                answers.add(r);
            }
        });
        waitFor(() -> answers.size() == 2);
        // Same endpoint and id as the two successes, so only the Integer succeed type makes this
        // fail, through converting the data object.
        post(STATUS, "1001", new SimpleCallback<Integer>() {
            public void onResponse(SimpleResponse<Integer, String> r) {
                answers.add(r);
            }
        });
        waitFor(() -> answers.size() == 3);
        assertEquals("该协同已结束", answers.get(0).failed());
        assertEquals("发生未知异常", answers.get(1).failed());
        assertEquals("服务器数据格式异常", answers.get(2).failed());
        for (SimpleResponse<?, String> r : answers) assertFalse(r.isSucceed());
    }

    @Test
    public void badBodiesAndServerErrorsFail() throws Exception {
        // data is a string in the envelope; the converter turns '42' into Integer 42 and 'TRUE'
        // into Boolean.TRUE for the requested types.
        assertEquals(42, convert(Integer.class, 200, "{statusCode:200,msg:'ok',data:'42'}").succeed());
        assertEquals(Boolean.TRUE, convert(Boolean.class, 200, "{statusCode:200,data:'TRUE'}").succeed());
        // statusCode 200 with no data gives a failure whose text is msg, and succeed() stays null.
        SimpleResponse<Object, String> noData = convert(String.class, 200, "{statusCode:200,msg:'没有数据'}");
        assertNull(noData.succeed());
        assertEquals("没有数据", noData.failed());
        assertEquals("服务器数据格式异常", convert(String.class, 200, "<html>").failed());
        // A 502 status fails with the server-error message even though the body is a valid success
        // envelope.
        assertEquals("服务器开小差啦", convert(String.class, 502, "{statusCode:200,data:'x'}").failed());
    }

    private static void post(String url, String id, SimpleCallback<?> callback) {
        Kalle.post(Config.url(url)).converter(new JsonConverter()).param("id", id).perform(callback);
    }

    /**
     * Builds an OkHttp response with the given status and JSON body and wraps it for Kalle, so
     * convert runs without any network.
     */
    private static SimpleResponse<Object, String> convert(Class<?> type, int code, String body) throws Exception {
        okhttp3.Response response = new okhttp3.Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m").body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
        return new JsonConverter().convert(type, String.class, Response.from(response), false);
    }
}
