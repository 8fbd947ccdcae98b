/*
 * An application startup hook that initializes the chat client, registers itself for received,
 * recalled, group-member and read events, and sets global styling for pull-to-refresh headers and
 * popups. Each event handler turns the chat objects into fastjson structures and passes them to a
 * static callback on RichAlertWXModule. If that callback has not been set, the handler returns
 * without doing anything. Because invokeAndKeepAlive is used, one registered callback keeps
 * receiving later events.
 */
package uni.dcloud.jwell.im;

import android.app.Application;
import android.content.Context;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.ReadEntry;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.OnGroupMembersUpdateListener;
import cn.wildfirechat.remote.OnMessageReadListener;
import cn.wildfirechat.remote.OnRecallMessageListener;
import cn.wildfirechat.remote.OnReceiveMessageListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lxj.xpopup.XPopup;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;

import io.dcloud.weex.AppHookProxy;

import java.util.ArrayList;
import java.util.List;

import uni.dcloud.jwell.im.customView.ClassicsHeader;
import uni.dcloud.jwell.im.kit.ChatManagerHolder;
import uni.dcloud.jwell.im.tools.UIUtils;

public class RichAlert_AppProxy  implements AppHookProxy, OnReceiveMessageListener, OnRecallMessageListener, OnGroupMembersUpdateListener, OnMessageReadListener {
    private Application application;

    @Override
    public void onCreate(Application app) {
        application = app;
        // Stores the application in a static field so other code can read it through UIUtils.
        UIUtils.application = app;
        ChatManager.init(app,Config.url("im.example"));
        // Instance() is only called after init, so the listeners below attach to the client that
        // was just configured.
        ChatManager chatManager = ChatManager.Instance();
        // Shares the same client through a static holder for code outside this class.
        ChatManagerHolder.gChatManager = chatManager;
        chatManager.startLog();
        chatManager.addOnReceiveMessageListener(this);
        chatManager.addRecallMessageListener(this);
        chatManager.addGroupMembersUpdateListener(this);
        chatManager.addMessageReadListener(this);

        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                // Every refresh header created anywhere in the app gets white primary colors.
                layout.setPrimaryColorsId(R.color.white, android.R.color.white);//全局设置主题颜色
                return new ClassicsHeader(context);//指定为经典Header
            }
        });

        //全局设置
        XPopup.setShadowBgColor(app.getResources().getColor(R.color.transparent));
        XPopup.setPrimaryColor(app.getResources().getColor(R.color.transparent)); //全局设置主题颜色
    }

     @Override
     public void onRecallMessage(Message message) {
         if (RichAlertWXModule.onRecallMessagejscallback==null)return;
         // Serializing to a string and parsing it back turns the converted message into a
         // JSONObject map that can be passed to the callback.
         JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(ConvertMessageUtils.convert(message)));
         RichAlertWXModule.onRecallMessagejscallback.invokeAndKeepAlive(jsonObject);
     }

     @Override
     public void onReceiveMessage(List<Message> messages, boolean hasMore) {
         if (RichAlertWXModule.receivejscallback==null)return;
         List<ConversationInfo> reserveObjectList = new ArrayList<>();
         for (Message message : messages) {
             // Builds one entry per message, not per conversation. Two messages in the same
             // conversation therefore produce two entries, each carrying its own message as
             // lastMessage.
             ConversationInfo info = ChatManager.Instance().getConversation(message.conversation);
             info.userInfo =  ChatManager.Instance().getUserInfo(message.conversation.target,false);
             info.conversation =  ConvertMessageUtils.convertConversation(info.conversation);
             info.lastMessage =  ConvertMessageUtils.convert(message);
             reserveObjectList.add(info);
         }
         JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(reserveObjectList));
         JSONObject jsonObject = new JSONObject();
         // The array is wrapped under the key "onReceiveMessage", unlike the read handler, which
         // passes its array directly.
         jsonObject.put("onReceiveMessage",jsonArray);
         RichAlertWXModule.receivejscallback.invokeAndKeepAlive(jsonObject);
     }

     @Override
     public void onGroupMembersUpdate(String groupId, List<GroupMember> members) {
         if (RichAlertWXModule.onGroupMembersUpdatejscallback==null)return;
         JSONObject jsonObject = new JSONObject();
         // The payload carries only the group id. The members list is not forwarded, so the
         // receiver must fetch members itself.
         jsonObject.put("groupId",groupId);
         RichAlertWXModule.onGroupMembersUpdatejscallback.invokeAndKeepAlive(jsonObject);
     }

     @Override
     public void onMessageRead(List<ReadEntry> readEntries) {

         if (RichAlertWXModule.OnMessageReadjscallback==null)return;

         List<MessageReaded> messageReadeds = new ArrayList<>();

         // Copies readDt into the timestamp field of a separate object, so the JSON sent to the
         // callback uses that field name.
         for (ReadEntry entry : readEntries){
             MessageReaded messageReaded = new MessageReaded();
             messageReaded.setConversation(entry.conversation);
             messageReaded.setTimestamp(entry.readDt);
             messageReaded.setUserId(entry.userId);
             messageReadeds.add(messageReaded);//转换
         }

         JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(messageReadeds));
         RichAlertWXModule.OnMessageReadjscallback.invokeAndKeepAlive(jsonArray);

     }
 }
