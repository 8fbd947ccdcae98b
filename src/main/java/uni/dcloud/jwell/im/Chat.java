/*
 * Logs in with a phone number and SMS code through AppService. On success it connects the shared
 * chat manager with the returned user id and token, saves both in the private "config" preferences
 * and shows a toast with the connect result. As a receive-message listener, it answers each
 * incoming batch with a fixed "backCancel" object sent to JS through RichAlertWXModule's callback,
 * without reading the messages.
 */
package uni.dcloud.jwell.im;

import android.content.Context;
import android.widget.Toast;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.remote.OnReceiveMessageListener;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import uni.dcloud.jwell.im.kit.AppService;
import uni.dcloud.jwell.im.kit.ChatManagerHolder;
import uni.dcloud.jwell.im.kit.LoginResult;

class Chat implements OnReceiveMessageListener {

    public void init(final String phonecd, final String smscd, final Context context) {
        AppService.Instance().smsLogin(phonecd, smscd, new AppService.LoginCallback() {

            @Override
        public void onUiSuccess(final LoginResult result) {
            // The boolean from connect only goes into the toast; the id and token are saved
            // whether it is true or false.
            boolean connect = ChatManagerHolder.gChatManager.connect(result.getUserId(), result.getToken());
            context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit()
                .putString("id", result.getUserId())
                .putString("token", result.getToken())
                .apply();

            Toast.makeText(context, "\u767b\u5f55\u9648\u5bab\uff1aconnect " + connect, Toast.LENGTH_SHORT).show();
        }

            @Override
            public void onUiFailure(int code, String msg) {
                // Failures show only a toast with the code and message, and nothing is saved.
                Toast.makeText(context, "\u767b\u5f55\u5931\u8d25\uff1a" + code + " " + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onReceiveMessage(List<Message> messages, boolean hasMore) {
        JSONObject object = new JSONObject();
        object.put("type", "backCancel");
        // invokeAndKeepAlive keeps the JS callback usable, so later batches can fire it again.
        RichAlertWXModule.jsCallback.invokeAndKeepAlive(object);
    }

    private void registe() {

    }
}
