/*
 * Lazily created singleton that holds one OkHttpClient and a main-looper Handler. smsLogin builds
 * a form request and enqueues it, so the network work runs off the UI thread. It parses the JSON
 * reply with fastjson and routes every outcome through mainHandler, so the callbacks always land
 * on the UI thread.
 */
package uni.dcloud.jwell.im.kit;

import android.os.Handler;
import android.os.Looper;

import cn.wildfirechat.remote.ChatManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uni.dcloud.jwell.im.Config;

/**
 * Calls to the app server. smsLogin posts phone and code with this device's IM client id and
 * answers on the UI thread.
 */
public class AppService {

    /**
     * Passed through Config.url before each request.
     */
    private static final String LOGIN_URL = "http://203.0.113.1:9500/jplat-im/im/login";

    private static AppService instance;

    /**
     * One client is shared by all calls, so its connection pool and threads are reused.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface LoginCallback {
        void onUiSuccess(LoginResult loginResult);

        void onUiFailure(int code, String msg);
    }

    private AppService() {
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized AppService Instance() {
        if (instance == null) {
            instance = new AppService();
        }
        return instance;
    }

    /**
     * Answer {"statusCode":200,"data":{"userId","token"}} succeeds; any other status, an HTTP error
     * or a network failure (code -1) fails with the server's message.
     */
    public void smsLogin(String phone, String smsCode, final LoginCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("mobile", phone)
                .add("code", smsCode)
                .add("clientId", ChatManager.Instance().getClientId())
                .add("platform", "2")
                .build();
        Request request = new Request.Builder().url(Config.url(LOGIN_URL)).post(body).build();
        // enqueue returns at once; both callbacks below run on OkHttp's own thread, which is why
        // results are posted to mainHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, -1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply fails with the HTTP status code and reason phrase.
                if (!response.isSuccessful()) {
                    fail(callback, response.code(), response.message());
                    return;
                }
                try {
                    // A body that cannot be parsed throws here and ends in the catch below with
                    // code -1.
                    JSONObject json = JSON.parseObject(response.body().string());
                    JSONObject data = json.getJSONObject("data");
                    // Both conditions are needed: {"statusCode":200} without data still fails,
                    // with code 200 and the server's msg.
                    if (json.getIntValue("statusCode") == 200 && data != null) {
                        final LoginResult result = data.toJavaObject(LoginResult.class);
                        mainHandler.post(() -> callback.onUiSuccess(result));
                    } else {
                        // getIntValue gives 0 when statusCode is absent, so a reply with neither
                        // field fails with code 0.
                        fail(callback, json.getIntValue("statusCode"), json.getString("msg"));
                    }
                } catch (Exception e) {
                    // Any exception from parsing or from mapping onto LoginResult becomes code -1
                    // with the exception's message.
                    fail(callback, -1, e.getMessage());
                }
            }
        });
    }

    /**
     * Failures are posted to the main thread too, so callers can touch views in either callback
     * method.
     */
    private void fail(final LoginCallback callback, final int code, final String msg) {
        mainHandler.post(() -> callback.onUiFailure(code, msg));
    }
}
