package uni.dcloud.jwell.im;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.Utils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

import cn.wildfirechat.remote.ChatManager;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stub.server.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stub server in-process on a free port with the setting pointing at it, the
 * hook started as the host starts it, an Activity with a Weex instance that records fired events,
 * and the module as the host hands it out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTest {
    static final String ME = "6484614798817362948";
    static final String LISI = "6484614811895202820";
    static final String WANG = "BPBpBpWW";
    static final String GROUP = "uEu5u5DD";
    static final String SYNERGY = "synergy-6484614798817362948-1001";
    static final String SERVICES = "services-6484614811895202820-2001";

    static StubServer server;
    private static final OkHttpClient http = new OkHttpClient();

    protected Application app;
    protected Activity activity;
    protected RichAlertWXModule module;
    protected final List<Object[]> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws IOException {
        server = StubServer.start(0);
        System.setProperty("jwell.server", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        new RichAlert_AppProxy().onCreate(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new RichAlertWXModule();
        module.mWXSDKInstance = new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                events.add(new Object[]{type, data});
            }
        };
    }

    /** Logs ME in through the module and waits for the first pull of the seeded messages. */
    protected void login() {
        JSONObject params = new JSONObject();
        params.put("uid", ME);
        params.put("token", token(ME));
        params.put("clientId", "test-client");
        module.loginSuccess(params, new Calls());
        waitFor(() -> !ChatManager.Instance().getConversationList(
                java.util.Arrays.asList(cn.wildfirechat.model.Conversation.ConversationType.Single), java.util.Arrays.asList(0)).isEmpty());
    }

    /** Calls the module's method by its name, as the host dispatches it, with a callback that records. */
    protected Calls invoke(String method, String json) {
        Calls calls = new Calls();
        try {
            RichAlertWXModule.class.getMethod(method, JSONObject.class, JSCallback.class).invoke(module, JSON.parseObject(json), calls);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return calls;
    }

    /** The last answer of the module's method called by its name. */
    protected JSONObject call(String method, String json) {
        return invoke(method, json).last();
    }

    /** The last answer of the module's method given by reference. */
    protected static JSONObject call(BiConsumer<JSONObject, JSCallback> method, JSONObject params) {
        Calls calls = new Calls();
        method.accept(params, calls);
        return calls.last();
    }

    /** The params that the host gives a list component: an account and ME with a token. */
    protected static JSONObject param() {
        JSONObject param = new JSONObject();
        param.put("accountid", "a1");
        param.put("token", token(ME));
        param.put("uid", ME);
        return param;
    }

    /** A token from the app server, as another client of that user would get one. */
    static String token(String uid) {
        return post("/jplat-im/im/getToken", new FormBody.Builder().add("userId", uid).add("clientId", "c-" + uid).add("platform", "2").build(), null)
                .getJSONObject("data").getString("token");
    }

    /** An IM call made by another user straight to the server. */
    static JSONObject as(String uid, String path, Object body) {
        return post(path, RequestBody.create(MediaType.parse("application/json"), JSON.toJSONString(body)), token(uid));
    }

    private static JSONObject post(String path, RequestBody body, String token) {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:" + server.port() + path).post(body);
        if (token != null) request.header("token", token);
        try (Response response = http.newCall(request.build()).execute()) {
            return JSON.parseObject(response.body().string());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while the network and worker threads answer. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                step();
                if (Boolean.TRUE.equals(condition.call())) return;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Lets the main looper and the network run for a while. */
    protected static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** 20 ms of real time for the other threads, and the same on the main looper's clock for its delayed tasks. */
    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The component's recyclerView, measured and laid out at a phone's size so that its rows are built. */
    protected static RecyclerView recycler(View root) {
        RecyclerView rv = root.findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** The titles of the rows that recycler(root) shows. */
    protected static List<String> titles(View root) {
        List<String> out = new ArrayList<>();
        RecyclerView rv = recycler(root);
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
        }
        return out;
    }

    /** The JSCallback that the host hands in, recording each payload. */
    protected static class Calls implements JSCallback {
        final List<Object> payloads = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            payloads.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            payloads.add(data);
        }

        JSONObject last() {
            waitFor(() -> !payloads.isEmpty());
            return (JSONObject) JSON.toJSON(payloads.get(payloads.size() - 1));
        }
    }
}
