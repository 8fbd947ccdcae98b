/*
 * Chat test screen that sends and receives messages through ChatManager. onCreate registers this
 * activity as the receive and recall listener, and onDestroy removes it. A text send goes from
 * sendTextMsg to sendMessage(conversation, content), which wraps the content in a Message, and
 * then to sendMessage(message), which stamps the sender and reports the outcome in a toast.
 * Received batches are converted to MyMessage objects, serialized to JSON and pushed to the JS
 * side through RichAlertWXModule.jsCallback, while tv shows a label for the last message in the
 * batch.
 */
package uni.dcloud.jwell.im;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.wildfirechat.message.CustomNotification;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.OnRecallMessageListener;
import cn.wildfirechat.remote.OnReceiveMessageListener;
import cn.wildfirechat.remote.SendMessageCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

public class MenuActivity extends Activity implements OnRecallMessageListener, OnReceiveMessageListener {
    /**
     * Together with lines, this limits getConversationList to single chats with line value 0.
     */
    private static final List<Conversation.ConversationType> types = Arrays.asList(Conversation.ConversationType.Single);
    private static final List<Integer> lines = Arrays.asList(0);
    private TextView tv;
    private TextView tv_2;
    private EditText et_1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        tv = findViewById(R.id.tv);
        tv_2 = findViewById(R.id.tv_2);
        et_1 = findViewById(R.id.et_1);
        Button bt1 = findViewById(R.id.bt_1);
        Button bt2 = findViewById(R.id.bt_2);
        Button bt3 = findViewById(R.id.bt_3);
        Button bt_getme = findViewById(R.id.bt_getme);
        Button bt = findViewById(R.id.bt);
        Button bt_sender = findViewById(R.id.bt_sender);

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv.setText("");
                Toast.makeText(MenuActivity.this, "吐司", Toast.LENGTH_LONG).show();
            }
        });
        bt_getme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ConversationInfo> conversationInfos = ChatManager.Instance().getConversationList(types, lines);
                for (int i = 0; i < conversationInfos.size(); i++) {
                    ConversationInfo otherUser = conversationInfos.get(i);
                    // The target is read from the library Conversation before the conversation
                    // field is replaced by its converted form below, and it is then used to look
                    // up the peer's user info.
                    String target = ((Conversation)otherUser.conversation).target;

                    // A conversation with no messages keeps a null lastMessage rather than passing
                    // null to the converter.
                    if (otherUser.lastMessage != null) {
                        otherUser.lastMessage = ConvertMessageUtils.convert(otherUser.lastMessage);
                    }
                    otherUser.conversation = ConvertMessageUtils.convertConversation(otherUser.conversation);
                    UserInfo userInfo = ChatManager.Instance().getUserInfo(target, false);
                    otherUser.userInfo = userInfo;
                }
                // Round-trips through a JSON string, so the list, with its converted fields and
                // attached user info, becomes a plain fastjson array.
                JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(conversationInfos));
                JSONObject result = new JSONObject();
                result.put("messageList", jsonArray);
            }
        });
        ChatManager.Instance().isIMServiceConnected();
        ChatManager.Instance().getConnectionStatus();
        ChatManager.Instance().addOnReceiveMessageListener(this);
        ChatManager.Instance().addRecallMessageListener(this);
        // Sends a fixed text to the single chat whose target is the trimmed input; an empty field
        // gives an empty target.
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = et_1.getText().toString().trim();

                Conversation conversation = new Conversation(Conversation.ConversationType.Single, string);
                TextMessageContent content = new TextMessageContent("发送消息");
                sendTextMsg(conversation, content);
            }
        });
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = et_1.getText().toString().trim();

                Conversation conversation = new Conversation(Conversation.ConversationType.Single, "BPBpBpWW");
                //--------------------------------资源消息----------------------------------
                ZdyMessage contentResource = new ZdyMessage();
                contentResource.localPath = "sssssssssssssssssssssss";
                // The custom payload is a ZdyMessage serialized to JSON and carried as the content
                // string of PanCustomizeMessageContent, with extra set alongside.
                String  s = JSON.toJSONString(contentResource);

                PanCustomizeMessageContent pc = new PanCustomizeMessageContent(s);

                pc.extra = "hello extra";

                sendMessage(conversation, pc);
            }
        });
        bt_sender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a CustomNotification with its content set to a fixed single-chat target.
                Conversation conversation = new Conversation(Conversation.ConversationType.Single, "6484614811895202820");
                CustomNotification content = new CustomNotification();
                PanCustomizeMessageContent pc = new PanCustomizeMessageContent();
                pc.setContent("图片文件语音");
                content.setContent("自定义1002");
                sendMessage(conversation, content);
            }
        });
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the status text sends a backCancel event to the JS side;
                // invokeAndKeepAlive leaves the callback usable for later events such as received
                // messages.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "backCancel");
                RichAlertWXModule.jsCallback.invokeAndKeepAlive(jsonObject);
            }
        });
        tv_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Conversation conversation = new Conversation(Conversation.ConversationType.Single, "BPBpBpWW");
                TextMessageContent content = new TextMessageContent("发送消息");
                sendTextMsg(conversation, content);
            }
        });
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same text path as a single chat, but the Group conversation type sends
                // it to a group target.
                Conversation conversation = new Conversation(Conversation.ConversationType.Group, "uEu5u5DD");
                TextMessageContent content = new TextMessageContent("发送群消息到群");
                sendTextMsg(conversation, content);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both listeners matches the adds in onCreate, so ChatManager stops calling back
        // into a destroyed activity.
        ChatManager.Instance().removeOnReceiveMessageListener(this);
        ChatManager.Instance().removeRecallMessageListener(this);
    }

    @Override
    public void onRecallMessage(Message message) {
        // Shows the recalled message's string form in tv.
        tv.setText(message.toString());
    }

    @Override
    public void onReceiveMessage(List<Message> messages, boolean hasMore) {
        // Each library Message is first mapped to a MyMessage with flat content fields, so the
        // JSON built next follows MyMessage's fields.
        List<MyMessage> messageList = ConvertMessageUtils.convertList(messages);
        JSONArray array = JSON.parseArray(JSON.toJSONString(messageList));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("onReceiveMessage", array);

        RichAlertWXModule.jsCallback.invokeAndKeepAlive(jsonObject);
        // Reads the first message's local id, so the batch is expected to hold at least one
        // message.
        Toast.makeText(this, "收到消息id" + messages.get(0).messageId, Toast.LENGTH_LONG).show();

        // tv is overwritten for each message, so only the last one stays visible; in a batch of a
        // text message followed by a custom message, the custom-message label is what remains.
        for (Message m : messages) {
            String string = JSON.toJSONString(m);
            if (m.content instanceof TextMessageContent) {
                String content = ((TextMessageContent) m.content).getContent();
                tv.setText("文字内容是" + content);
            } else if (m.content instanceof PanCustomizeMessageContent) {
                PanCustomizeMessageContent messageContent = (PanCustomizeMessageContent) m.content;

                tv.setText("收到自定义消息");


            } else {
                // Any other content type shows the whole batch's string form, not just this
                // message.
                tv.setText(messages.toString());

            }

        }
    }

    /**
     * Wraps the content in a new Message addressed to the conversation; the sender is filled in by
     * the overload below.
     */
    public void sendMessage(Conversation conversation, MessageContent messageContent) {
        Message message = new Message();
        message.conversation = conversation;
        message.content = messageContent;
        String string = JSON.toJSONString(message);

        sendMessage(message);
    }

    public void sendMessage(Message message) {
        // The sender is always the signed-in user's id, read at send time.
        message.sender = ChatManager.Instance().getUserId();
        ChatManager.Instance().sendMessage(message, new SendMessageCallback() {
            @Override
            public void onSuccess(long messageUid, long timestamp) {
                Toast.makeText(MenuActivity.this, "发送陈宫" + messageUid, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFail(int errorCode) {
                Toast.makeText(MenuActivity.this, "发送失败" + errorCode, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPrepare(long messageId, long savedTime) {

            }
        });
    }

    public void sendTextMsg(Conversation conversation, TextMessageContent content) {
        // Every text gets the same extra before sending, and the conversation's draft is then
        // cleared by setting it to null.
        content.extra = "hello extra";

        sendMessage(conversation, content);

        // 清除之前的草稿
        ChatManager.Instance().setConversationDraft(conversation, null);
    }
}
