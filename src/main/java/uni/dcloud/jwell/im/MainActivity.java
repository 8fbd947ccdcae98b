/*
 * Login test screen for the chat client. Both sign-in paths end the same way: ChatManager connects
 * with a user id and token, the pair is saved under "id" and "token" in the private "config"
 * preferences, and MenuActivity replaces this screen. The SMS path gets the pair from AppService
 * and first registers two custom content types. The gettoken path posts a form with OkHttp and
 * reads the pair from the JSON reply. Other buttons create a user on the server, disconnect the
 * client, or show a toast, and the OkHttp client they use is built in onCreate.
 */
package uni.dcloud.jwell.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.wildfirechat.message.CustomNotification;
import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.remote.ChatManager;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;

import uni.dcloud.jwell.im.kit.AppService;
import uni.dcloud.jwell.im.kit.ChatManagerHolder;
import uni.dcloud.jwell.im.kit.LoginResult;

public class MainActivity extends Activity {
    private OkHttpClient client;
    /**
     * Shared by every instance; at BODY level it logs request and response headers and bodies
     * under the tag OkHttpLog.
     */
    private static Interceptor loggingInterceptor = new HttpLoggingInterceptor(message -> Log.i("OkHttpLog", "OkHttp====Message:" + message)).setLevel(HttpLoggingInterceptor.Level.BODY);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Button button = findViewById(R.id.bt_1);
        TextView tv_1 = findViewById(R.id.tv_1);
        TextView tv_2 = findViewById(R.id.tv_2);
        Button bt2 = findViewById(R.id.bt_2);
        Button bt3 = findViewById(R.id.bt_3);
        Button bt4 = findViewById(R.id.bt_4);
        Button bt6 = findViewById(R.id.bt_6);
        Button bt_toast = findViewById(R.id.bt_toast);
        EditText et_3 = findViewById(R.id.et_3);
        EditText et_4 = findViewById(R.id.et_4);
        bt6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearchache();
            }
        });
        bt_toast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                // A fresh fastjson object has no keys, and getLongValue returns 0 for a missing
                // key, so this test holds and the toast shows on every click.
                if(jsonObject.getLongValue("highlightMessageId") == 0){
                    Toast.makeText(MainActivity.this, "吐司", Toast.LENGTH_LONG).show();
                }
            }
        });
        bt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String clientId = ChatManagerHolder.gChatManager.getClientId();
            }
        });
        // Built before any click listener can fire, so createAPi and gettoken always find a
        // non-null client.
        client = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two text views supply the login's first and second arguments, and the
                // outcome comes back through the onUi callbacks.
                AppService.Instance().smsLogin(tv_1.getText().toString(), tv_2.getText().toString(), new AppService.LoginCallback() {
                    @Override
                    public void onUiSuccess(LoginResult loginResult) {
                        // The reply can arrive after the screen has begun finishing; returning
                        // then avoids connecting or starting another screen from it.
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }
                        // Both custom types are registered before connect, so messages of these
                        // types can be turned into these classes once the link is up.
                        ChatManager.Instance().registerMessageContent(PanCustomizeMessageContent.class);

                        ChatManager.Instance().registerMessageContent(CustomNotification.class);

                        ChatManager.Instance().connect(loginResult.getUserId(), loginResult.getToken());
                        // apply stores the pair asynchronously, so the UI thread does not wait on
                        // disk.
                        MainActivity.this.getSharedPreferences("config", MODE_PRIVATE)
                                .edit()
                                .putString("id", loginResult.getUserId())
                                .putString("token", loginResult.getToken())
                                .apply();
                        Intent intent = new Intent(MainActivity.this, MenuActivity.class);
                        // 去除启动页面
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MainActivity.this.startActivity(intent);
                        // Finishing removes the login screen, so Back from the menu does not
                        // return here.
                        MainActivity.this.finish();
                    }

                    @Override
                    public void onUiFailure(int code, String msg) {
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }
                        // Shows the failure code and message briefly and leaves the screen open
                        // for another try.
                        Toast.makeText(MainActivity.this, "网络出问题了:" + code + " " + msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gettoken();
            }
        });
//创建用户
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createAPi only enqueues the call, so this extra thread just starts it and the
                // network work runs on OkHttp's dispatcher.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        createAPi();
                    }
                }).start();

            }
        });

    }

    /**
     * Posts a fixed form to the user-create endpoint with fixed authorization, uid and accountid
     * headers. The call is asynchronous: a failure prints the exception message, and a 2xx reply
     * such as 200 has its body read, while 404 or 500 skips reading.
     */
    private void createAPi() {
        FormBody formBody = new FormBody.Builder()
                //传递键值对参数
                .add("userId", "10000")
                .add("name", "超级管理员")
                .add("displayName", "超级管理员")
                .add("mobile", "13000000000")
                .build();
        //创建Request
        final Request request = new Request.Builder().url(Config.url("http://203.0.113.1:9500/jplat-im/im/user/create")).addHeader("authorization", "1").addHeader("uid", "10000").addHeader("accountid", "10000").post(formBody).build();
        //创建/Call
        Call call = client.newCall(request);
        //加入队列 异步操作
        call.enqueue(new Callback() {
            //请求错误回调方法
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 300) {
                    response.body().string();
                }
                // Closing in every branch releases the connection even when the body was not read.
                response.close();
            }
        });
    }

    /**
     * Requests a token for a fixed user and client id. On a 2xx reply shaped like
     * {"data":{"token":...,"userId":...}} it connects, saves the pair and opens the menu as the
     * SMS path does, but without registering the custom content types.
     */
    private void gettoken() {
        FormBody formBody = new FormBody.Builder()
                .add("userId", "6484614798817362948")
                .add("clientId", "e50f13c5ab1bdce21582528976497")
                .add("platform", "2")
                .build();
        //创建Request
        final Request request = new Request.Builder().url(Config.url("http://203.0.113.1:9500/jplat-im/im/getToken")).addHeader("authorization", "1").addHeader("uid", "6484614798817362948").addHeader("accountid", "10000").post(formBody).build();

        Call call = client.newCall(request);
        //加入队列 异步操作
        call.enqueue(new Callback() {
            //请求错误回调方法
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() >= 200 && response.code() < 300) {
                    String string = response.body().string();
                    try {
                        // A missing data, token or userId key throws JSONException, which is
                        // caught below, so a malformed reply only prints a stack trace and nothing
                        // connects.
                        org.json.JSONObject jsonObject = new org.json.JSONObject(string);
                        org.json.JSONObject data = jsonObject.getJSONObject("data");
                        String token = data.getString("token");
                        String uid = data.getString("userId");

                        // This runs on OkHttp's callback thread, not the UI thread.
                        ChatManager.Instance().connect(uid, token);
                        MainActivity.this.getSharedPreferences("config", MODE_PRIVATE)
                                .edit()
                                .putString("id", uid)
                                .putString("token", token)
                                .apply();
                        Intent intent = new Intent(MainActivity.this, MenuActivity.class);
                        // 去除启动页面
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MainActivity.this.startActivity(intent);
                        MainActivity.this.finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                response.close();
            }
        });
    }


    /**
     * Only disconnects ChatManager; the id and token saved in preferences are left in place.
     */
    public void clearchache() {
        ChatManager.Instance().disconnect(false, false);

    }
}
