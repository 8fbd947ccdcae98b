/*
 * Bridges Weex JavaScript pages to the chat SDK's ChatManager singleton. Each @JSMethod reads keys
 * from the params JSONObject and builds a Conversation, where type 1 means a group and anything
 * else a single chat. It then calls ChatManager and answers through the JSCallback, usually with a
 * success flag and data that fastjson has serialized and parsed back into plain JSON. Registration
 * methods store long-lived callbacks in static fields, and the listener overrides push SDK events
 * through them with invokeAndKeepAlive, so the latest registration from any module instance
 * receives the events. loginSuccess registers custom content types, connects and adds the
 * user-info and setting listeners. getMessageList stores the callback and the nulllist that
 * onUserInfoUpdate and onSettingUpdate later use to rebuild the conversation list.
 */
package uni.dcloud.jwell.im;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import cn.wildfirechat.message.CardMessageContent;
import cn.wildfirechat.message.CustomMessageContentDingDan;
import cn.wildfirechat.message.CustomMessageContentShangPin;
import cn.wildfirechat.message.CustomNotification;
import cn.wildfirechat.message.JWellApplicationNotificationContent;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.message.StickerMessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.ConversationSearchResult;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.ModifyGroupInfoType;
import cn.wildfirechat.model.NullUserInfo;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GeneralCallback;
import cn.wildfirechat.remote.GetGroupMembersCallback;
import cn.wildfirechat.remote.GetMessageCallback;
import cn.wildfirechat.remote.GetRemoteMessageCallback;
import cn.wildfirechat.remote.GetUserInfoCallback;
import cn.wildfirechat.remote.OnConnectionStatusChangeListener;
import cn.wildfirechat.remote.OnFriendUpdateListener;
import cn.wildfirechat.remote.OnGroupInfoUpdateListener;
import cn.wildfirechat.remote.OnSettingUpdateListener;
import cn.wildfirechat.remote.OnUserInfoUpdateListener;
import cn.wildfirechat.remote.SendMessageCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import uni.dcloud.jwell.im.tools.DataCleanManager;
import uni.dcloud.jwell.im.tools.MyTools;

/**
 * Implements five ChatManager listener interfaces but receives events only after the matching add
 * call: connection in registStausChangeListener, user info in loginSuccess or getUserInfoServer,
 * settings in loginSuccess, group info in groupInfoUpdated, and friends in onFriendRequestUpdated.
 */
public class RichAlertWXModule extends WXSDKEngine.DestroyableModule implements OnConnectionStatusChangeListener,
        OnUserInfoUpdateListener,
        OnGroupInfoUpdateListener,
        OnSettingUpdateListener,
        OnFriendUpdateListener {


  /**
   * Dialog kept by tracking and set back to null by its own dismiss listener; destroy closes it
   * only while it is showing.
   */
  RichAlert alert;
  public String CONTENT = "content";
  public String CONTENT_COLOR = "contentColor";
  public String CONTENT_ALIGN = "contentAlign";
  public String POSITION = "position";
  public String BUTTONS = "buttons";
  public String CHECKBOX = "checkBox";
  public String TITLE_ALIGN = "titleAlign";
  /**
   * Static, so it outlives this module instance; show overwrites it on every call made from an
   * Activity context.
   */
  public static JSCallback jsCallback;
  /**
   * Set by onReceiveMessages; being static, the most recent registration from any module instance
   * replaces earlier ones.
   */
  public static JSCallback receivejscallback;
  /**
   * Set by onSendingMessages; sendMessageSdk pushes each outgoing message through it at prepare
   * time and again on success or failure.
   */
  public static JSCallback senderjscallback;
  /**
   * Set by onMessageReaded.
   */
  public static JSCallback OnMessageReadjscallback;
  /**
   * Opaque black in Android's ARGB int form.
   */
  public static int defColor = 0xff000000;
  /**
   * Set by registStausChangeListener and fired with the new status on every connection change.
   */
  public static JSCallback statusChangejscallback;
  /**
   * Set by onUserInfoUpdated; receives the whole updated user list as a JSON array on each
   * user-info event.
   */
  public static JSCallback onUserInfoUpdatedjscallback;
  /**
   * Set by onSettingUpdated; receives {onSettingUpdated: 1} on each settings event.
   */
  public static JSCallback onSettingUpdatedjscallback;
  /**
   * Set by groupInfoUpdated; receives the updated groups as a JSON array.
   */
  public static JSCallback onGroupInfoUpdatedjscallback;
  /**
   * Set by ongroupMemberUpdated.
   */
  public static JSCallback onGroupMembersUpdatejscallback;
  /**
   * Set by getUserInfoServer and cleared by onLogout; onUserInfoUpdate answers it with {refresh:
   * 1} rather than the user data.
   */
  public static JSCallback userInfoUpdatejscallback;
  public static JSCallback onFriendUpdateListener;
  /**
   * Set by getMessageList; onUserInfoUpdate and onSettingUpdate pass it back into getMessageList,
   * so a rebuilt list reaches the page that asked for the first one.
   */
  public static JSCallback getMessageListjscallback;
  /**
   * Set by onRecallMessages.
   */
  public static JSCallback onRecallMessagejscallback;
  /**
   * Set to the same callback as onFriendUpdateListener by onFriendRequestUpdated.
   */
  public static JSCallback onFriendListUpdateListener;
  /**
   * Target ids whose cached user info was a NullUserInfo in the last getMessageList run;
   * onUserInfoUpdate removes ids as their info arrives and rebuilds the list once none are left.
   */
  private ArrayList<String> nulllist;
  /**
   * True from loginSuccess until setupCovesation or clearUnreadStatus sets it false; while true,
   * every settings update rebuilds the conversation list.
   */
  private boolean clearUnRead = false;
  /**
   * Conversation types read by getConversationList: single and group chats only.
   */
  private static final List<Conversation.ConversationType>
          types = Arrays.asList(Conversation.ConversationType.Single, Conversation.ConversationType.Group);
  private static final List<Integer> lines = Arrays.asList(0);


  /**
   * Acts only when the Weex context is an Activity: it stores the callback and starts
   * MainActivity, and sends no reply of its own.
   */
  @JSMethod(uiThread = true)
  public void show(JSONObject params, JSCallback callback) {
    if (mWXSDKInstance.getContext() instanceof Activity){
      jsCallback = callback;
      ((Activity) mWXSDKInstance.getContext()).startActivity(new Intent(mWXSDKInstance.getContext(), MainActivity.class));
    }
  }

  /**
   * Creates a Chat and initialises it with a fixed account and the given context.
   */
  private void toNoUi(Context activity) {
    Chat chat = new Chat();
    chat.init("13000000000", "<password>", activity);
  }


  /**
   * Keeps the dialog in alert. A cancel, such as a back press, reports {type: backCancel} to the
   * callback, and any dismissal clears the field so destroy never acts on a closed dialog.
   */
  private void tracking(RichAlert alert, final JSCallback callback) {
    this.alert = alert;
    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        JSONObject map = new JSONObject();
        map.put("type", "backCancel");
        callback.invoke(map);
      }
    });
    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including the one destroy triggers.
        RichAlertWXModule.this.alert = null;
      }
    });

  }

  /**
   * JavaScript entry point that closes the current dialog through destroy.
   */
  @JSMethod(uiThread = true)
  public void dismiss() {
    this.destroy();
  }

  @Override
  public void destroy() {
    // With no dialog, or one already hidden, this does nothing.
    if (alert != null && alert.isShowing()) {
      WXLogUtils.w("Dismiss the active dialog");
      alert.dismiss();
    }
  }

  /**
   * Reads token, uid and clientId from params; these keys are expected to be present, since each
   * value goes straight to the SDK.
   */
  @JSMethod(uiThread = true)
  public void loginSuccess(JSONObject params,JSCallback callback) {

    String userToken = params.getString("token");
    String userid = params.getString("uid");
    String cid = params.getString("cid");
    String clientId = params.getString("clientId");


    ChatManager mChat = ChatManager.Instance();
    // The five custom content classes are registered before connect, so the SDK knows these types
    // when messages start to arrive.
    mChat.registerMessageContent(PanCustomizeMessageContent.class);
    mChat.registerMessageContent(CustomNotification.class);
    mChat.registerMessageContent(CustomMessageContentDingDan.class);
    mChat.registerMessageContent(CustomMessageContentShangPin.class);
    mChat.registerMessageContent(JWellApplicationNotificationContent.class);
    mChat.connect(userid, userToken);

    // Read right after connect, so it reports the service connection at this moment, not the login
    // result; later changes arrive through onConnectionStatusChange once registStausChangeListener
    // has run.
    boolean isRegistIM = ChatManager.Instance().isIMServiceConnected();

    // Hands the caller's clientId to the SDK as the push device token; the second argument is the
    // SDK's push-type code.
    ChatManager.Instance().setDeviceToken(clientId, 5);
    ChatManager.Instance().addUserInfoUpdateListener(this);
    // From here on, settings updates rebuild the conversation list until a conversation is opened
    // or its unread state is cleared.
    clearUnRead = true;
    ChatManager.Instance().addSettingUpdateListener(this);
    ChatManager.Instance().getUnreadFriendRequestStatus();

    // 创建并填充用于返回的数据 JSONObject
    JSONObject result = new JSONObject();
    result.put("isRegistIM", isRegistIM);
    // 调用 JSCallback 返回数据
    callback.invoke(result);
  }


  /**
   * Despite its name, answers once with the current status as an int; live changes need
   * registStausChangeListener.
   */
  @JSMethod(uiThread = true)
  public void onConnectionStatusChanged(JSONObject params,JSCallback callback) {
   int currentConnectionStatus = ChatManager.Instance().getConnectionStatus() ;
    // 创建并填充用于返回的数据 JSONObject
    JSONObject result = new JSONObject();
    result.put("currentConnectionStatus", currentConnectionStatus);
    // 调用 JSCallback 返回数据
    callback.invoke(result);
  }



  /**
   * Answers with the SDK's client id under the key clientId.
   */
  @JSMethod(uiThread = true)
  public void getClientId(JSONObject params, JSCallback callback) {
    String clientId = ChatManager.Instance().getClientId();
    // 创建并填充用于返回的数据 JSONObject
    JSONObject result = new JSONObject();
    result.put("clientId", clientId);
    // 调用 JSCallback 返回数据
    callback.invoke(result);
  }


  /**
   * Builds the conversation list on the SDK work handler, so this UI-thread call returns before
   * the callback fires. Each entry gets a digest of its last message, converted message and
   * conversation objects, and cached user and group info looked up by its target id.
   */
  @JSMethod(uiThread = true)
  public void getMessageList(JSONObject params, JSCallback callback) {
    //消息列表
    List<ConversationInfo> conversationInfos = new ArrayList<>();
    // Reset on every call, so only the ids missing from the latest build are tracked.
    nulllist = new ArrayList<>();
    // Stored so that onUserInfoUpdate and onSettingUpdate can later rebuild the list for the same
    // page.
    getMessageListjscallback = callback;
    ChatManager.Instance().getWorkHandler().post(() -> {
      conversationInfos.addAll(ChatManager.Instance().getConversationList(types, lines));
      for (int i = 0; i < conversationInfos.size(); i++) {
        ConversationInfo conversationInfo = conversationInfos.get(i);
        String targetId = conversationInfo.conversation.target;
        if (conversationInfo.lastMessage != null) {
          // The digest is computed on the raw SDK message and stored on it before it is replaced
          // by its converted form.
          String digest = conversationInfo.lastMessage.digest();
          conversationInfo.lastMessage.digest = digest;
          conversationInfo.lastMessage = ConvertMessageUtils.convert(conversationInfo.lastMessage);
        }
        conversationInfo.conversation = ConvertMessageUtils.convertConversation(conversationInfo.conversation);
        // false reads the local cache and does not force a server refresh.
        UserInfo mUserInfo = ChatManager.Instance().getUserInfo(targetId, false);
        GroupInfo groupInfo = ChatManager.Instance().getGroupInfo(targetId, false);

        // Group info is attached only when the cache has a group for this target.
        if (groupInfo != null) {
          conversationInfo.groupInfo = groupInfo;
        }

        // A NullUserInfo is not attached; the target id is queued in nulllist, and its later
        // arrival in onUserInfoUpdate triggers a rebuild.
        if (mUserInfo instanceof NullUserInfo) {
          nulllist.add(targetId);
        } else {
          conversationInfo.userInfo = mUserInfo;
        }

      }
      // WriteEnumUsingToString writes enums through toString() instead of name(). Serializing and
      // then parsing turns the SDK objects into plain JSON maps for the callback.
      String json = JSON.toJSONString(conversationInfos, SerializerFeature.WriteEnumUsingToString);
      JSONArray jsonArray = JSON.parseArray(json);
      // 创建并填充用于返回的数据 JSONObject
      JSONObject result = new JSONObject();
      result.put("messageList", jsonArray);
      // 调用 JSCallback 返回数据
      callback.invokeAndKeepAlive(result);
    });

  }


  @JSMethod(uiThread = true)
  public void updateSearchResults(JSONObject params, JSCallback callback) {


    String keyWords = params.getString("keyWords");
    // These local raw lists hide the static types and lines fields for the rest of the method.
    List types = Arrays.asList(Conversation.ConversationType.Single, Conversation.ConversationType.Group);
    List lines = Arrays.asList(0, 1);
    List<ConversationSearchResult> searchConversations = ChatManager.Instance().searchConversation(keyWords, types, lines);

    for (int i = 0; i < searchConversations.size(); i++) {
      String targetId = searchConversations.get(i).conversation.target;
      UserInfo userInfo = ChatManager.Instance().getUserInfo(targetId, false);
      GroupInfo group = ChatManager.Instance().getGroupInfo(targetId, false);
      searchConversations.get(i).userInfo = userInfo;
      searchConversations.get(i).groupInfo = group;
    }
    String json = JSON.toJSONString(searchConversations, SerializerFeature.WriteEnumUsingToString);
    JSONArray jsonArray = JSON.parseArray(json);
    // 创建并填充用于返回的数据 JSONObject
    JSONObject result = new JSONObject();
    result.put("searchMessageList", jsonArray);
    // 调用 JSCallback 返回数据
    callback.invoke(result);

  }


  /**
   * Searches the messages of one conversation for keyWords. getIntValue reads missing numbers as
   * 0, so for example limit 20 with offset 40 asks for the third page of 20 matches.
   */
  @JSMethod(uiThread = true)
  public void multipleSearchDataList(JSONObject params, JSCallback callback) {
    String keyWords = params.getString("keyWords");
    int category = params.getIntValue("type");
    String targetId = params.getString("target");
    int line = params.getIntValue("line");
    int limit = params.getIntValue("limit");
    int offset = params.getIntValue("offset");


    Conversation conversation;
    if (category == 1) {
      // 群聊会话
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }

    List<Message> searchMessages = ChatManager.Instance().searchMessage(conversation, keyWords, true, limit, offset);
    JSONArray array = new JSONArray();
    for (int i = 0; i < searchMessages.size(); i++) {
      MyMessage message = ConvertMessageUtils.convert(searchMessages.get(i));
      // Each converted message is paired with its sender's cached user info under the keys message
      // and userInfo.
      UserInfo userInfo = ChatManager.Instance().getUserInfo(message.sender, false);
      JSONObject obj = new JSONObject();
      obj.put("message", message);
      obj.put("userInfo", userInfo);
      array.add(obj);
    }
    // 创建并填充用于返回的数据 JSONObject
    JSONObject result = new JSONObject();
    result.put("searchMessageMultiple", array);
    // 调用 JSCallback 返回数据
    callback.invoke(result);
  }


  /**
   * Pins or unpins a conversation. The isPinned key must be present, because equals is called on
   * it; only "yes" or "YES" pins, and any other text unpins.
   */
  @JSMethod(uiThread = true)
  public void pinned(JSONObject params, JSCallback callback) {
    String isPinned = params.getString("isPinned");

    boolean isTop = false;
    if (isPinned.equals("yes") || isPinned.equals("YES")) {
      isTop = true;
    }

    String targetId = params.getString("target");
    int line = params.getIntValue("line");
    int category = params.getIntValue("type");

    Conversation conversation;
    if (category == 1) {
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }
    ChatManager.Instance().setConversationTop(conversation, isTop);

    final JSONObject result = new JSONObject();
    result.put("isSuccess", true);
    // The reply is sent 500 ms later from a java.util.Timer background thread, not from the UI
    // thread, and it always reports isSuccess true.
    Timer timer  = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // 设置要执行的任务
        callback.invoke(result);
      }
    }, 500);
  }

  /**
   * Clears the unread state first and then removes the conversation with the SDK's second flag set
   * to true; the reply is isSuccess true whatever the SDK did.
   */
  @JSMethod(uiThread = true)
  public void removeSession(JSONObject params, JSCallback callback) {

    String targetId = params.getString("target");
    int line = params.getIntValue("line");
    int category = params.getIntValue("type");
    Conversation conversation;
    if (category == 1) {
      // 群聊会话
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }
    ChatManager.Instance().clearUnreadStatus(conversation);
    ChatManager.Instance().removeConversation(conversation, true);
    // 创建并填充用于返回的数据 JSONObject
    JSONObject result = new JSONObject();

    result.put("isSuccess", true);

    // 调用 JSCallback 返回数据
    callback.invoke(result);


  }

  /**
   * The disablePush key must be present, since the Boolean it returns is unboxed to a boolean.
   */
  @JSMethod(uiThread = true)
  public void onLogout(JSONObject params, JSCallback callback) {


    boolean disablePush = params.getBoolean("disablePush");
    // Only the connection and user-info listeners and the one-shot user-info callback are dropped
    // here; the setting, group and friend listeners and the other static callbacks stay
    // registered.
    ChatManager.Instance().removeConnectionChangeListener(this);
    ChatManager.Instance().removeUserInfoUpdateListener(this);
    userInfoUpdatejscallback = null;
    ChatManager.Instance().disconnect(disablePush, false);
    // 创建并填充用于返回的数据 JSONObject
    JSONObject result = new JSONObject();

    result.put("isLoginOut", true);
    // 调用 JSCallback 返回数据
    callback.invoke(result);
  }


  /**
   * Clears the conversation's stored messages and always answers isSuccess true.
   */
  @JSMethod(uiThread = true)
  public void clearMessage(JSONObject params, JSCallback callback) {

    String targetId = params.getString("target");
    int line = params.getIntValue("line");
    int category = params.getIntValue("type");
    Conversation conversation;


    if (category == 1) {
      // 群聊会话
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }
    ChatManager.Instance().clearMessages(conversation);

    // 创建并填充用于返回的数据 JSONObject
    JSONObject result = new JSONObject();

    result.put("isSuccess", true);
    // 调用 JSCallback 返回数据
    callback.invoke(result);


  }




  /**
   * Only stores the callback; no reply is sent now.
   */
  @JSMethod(uiThread = true)
  public void onReceiveMessages(JSONObject params, JSCallback callback) {
    receivejscallback = callback;

  }

  /**
   * Only stores the callback; sendMessageSdk later uses it for every message it sends.
   */
  @JSMethod(uiThread = true)
  public void onSendingMessages(JSONObject params, JSCallback callback) {
    senderjscallback = callback;

  }

  /**
   * Mutes or unmutes a conversation. The isSilent key must be present, and as in pinned only "yes"
   * or "YES" turns muting on.
   */
  @JSMethod(uiThread = true)
  public void setConversationisSilent(JSONObject params, JSCallback callback) {
    String targetId = params.getString("target");
    int line = params.getIntValue("line");

    String isSilent = params.getString("isSilent");

    boolean silent = false;

    if (isSilent.equals("yes") || isSilent.equals("YES")) {
      silent = true;
    }

    int category = params.getIntValue("type");

    Conversation conversation;
    if (category == 1) {
      // 群聊会话
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }
    ChatManager.Instance().setConversationSilent(conversation, silent);
    JSONObject result = new JSONObject();
    result.put("isSuccess", true);
    // 调用 JSCallback 返回数据
    callback.invoke(result);

  }


  /**
   * Builds a bare Message carrying only messageId and asks the SDK to delete it. messageId must be
   * present, because the Long is unboxed into the long field; the reply is success 1 or 0.
   */
  @JSMethod(uiThread = true)
  public void performDelete(JSONObject params, JSCallback callback) {

    Long messageId = params.getLong("messageId");

    Message message = new Message();
    message.messageId = messageId;
    boolean success = ChatManager.Instance().deleteMessage(message);
    JSONObject result = new JSONObject();
    if (success) {
      result.put("success", 1);
    } else {
      result.put("success", 0);
    }
    // 调用 JSCallback 返回数据
    callback.invoke(result);
  }

  /**
   * Shows params as text in a long toast and sends no reply.
   */
  @JSMethod(uiThread = true)
  public void testJson(JSONObject params, JSCallback callback) {
    String s = params.toString();
    Toast.makeText(mWXSDKInstance.getContext(), s + "", Toast.LENGTH_LONG).show();
  }

  /**
   * 加载会话消息，cType 为 1 时是群聊会话，否则是单聊会话。
   * highlightMessageId 不为 0 时，加载该消息及其前后的消息。
   */
  @JSMethod(uiThread = true)
  public void setupCovesation(JSONObject params, JSCallback callback) {

    // The conversation object carries target, line and type, and count gives the page size.
    JSONObject convesation = params.getJSONObject("conversation");
    String targetId = convesation.getString("target");
    int line = convesation.getIntValue("line");
    int cType = convesation.getIntValue("type");
    int size = params.getIntValue("count");
    // getLongValue reads a missing id as 0, which selects the newest-messages branch below.
    long highlightMessageId = params.getLongValue("highlightMessageId");

    Conversation conversation;
    if (cType == 1) {
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }

    // Setting the flag false stops settings updates from rebuilding the conversation list once a
    // chat is open; the unread state is cleared before the messages load.
    clearUnRead = false;
    ChatManager.Instance().clearUnreadStatus(conversation);

    if (highlightMessageId == 0) {
      // A start index of 0 with before true loads the newest count messages through an
      // asynchronous callback.
      ChatManager.Instance().getMessages(conversation, 0, true, size, null, new GetMessageCallback() {
        @Override
        public void onSuccess(List<Message> messages, boolean hasNewMessage) {

          List<MyMessage> convertMessages = ConvertMessageUtils.convertList(messages);

          // Sorts newest first by serverTime, for example 100, 300, 200 becomes 300, 200, 100;
          // equal times keep their order because Collections.sort is stable.
          Collections.sort(convertMessages, new Comparator<MyMessage>() {
            @Override
            public int compare(MyMessage o1, MyMessage o2) {
              if (o1.serverTime > o2.serverTime) {
                return -1;
              }
              if (o1.serverTime < o2.serverTime) {
                return 1;
              }
              return 0;
            }
          });

          JSONArray jsArray = JSON.parseArray(JSON.toJSONString(convertMessages));
          // 创建并填充用于返回的数据 JSONObject
          JSONObject result = new JSONObject();
          result.put("success", 1);
          result.put("list", jsArray);
          // 调用 JSCallback 返回数据
          callback.invoke(result);

        }

        @Override
        public void onFail(int errorCode) {
          JSONObject result = new JSONObject();
          // On failure the raw error code is placed under success, so the page sees 1 only on
          // success.
          result.put("success", errorCode);
          callback.invoke(result);
        }
      });
    } else {
      // The blocking getMessages and getMessage calls run on the SDK work handler rather than the
      // UI thread.
      ChatManager.Instance().getWorkHandler().post(() -> {
        List<Message> hasmessages = new ArrayList<>();
        // Gathers up to count messages before the highlighted one, the message itself, and up to
        // count after it, skipping any null part; count 10 yields at most 21 messages.
        List<Message> newMesaagelist = ChatManager.Instance().getMessages(conversation, highlightMessageId, true, size, null);
        Message joinMessage = ChatManager.Instance().getMessage(highlightMessageId);
        List<Message> newestMesaagelist = ChatManager.Instance().getMessages(conversation, highlightMessageId, false, size, null);

        if (newMesaagelist != null) {
          hasmessages.addAll(newMesaagelist);
        }

        if (joinMessage != null) {
          hasmessages.add(joinMessage);
        }

        if (newestMesaagelist != null) {
          hasmessages.addAll(newestMesaagelist);
        }

        List<MyMessage> convertMessages = ConvertMessageUtils.convertList(hasmessages);

        // The merged list is sorted newest first, so the older and newer halves end up in one
        // order around the highlighted message.
        Collections.sort(convertMessages, new Comparator<MyMessage>() {
          @Override
          public int compare(MyMessage o1, MyMessage o2) {
            if (o1.serverTime > o2.serverTime) {
              return -1;
            }
            if (o1.serverTime < o2.serverTime) {
              return 1;
            }
            return 0;
          }
        });

        JSONArray jsArray = JSON.parseArray(JSON.toJSONString(convertMessages));
        // 创建并填充用于返回的数据 JSONObject
        JSONObject result = new JSONObject();
        result.put("success", 1);
        result.put("list", jsArray);
        // 调用 JSCallback 返回数据
        callback.invoke(result);
      });
    }
  }

  /**
   * Pages through a conversation from a given message. isHistory 1 loads older messages and any
   * other value newer ones. When the local store returns nothing, the page is fetched remotely
   * from messageUid with the same count.
   */
  @JSMethod(uiThread = true)
  public void loadMoreMessageWithmessge(JSONObject params, JSCallback callback) {
    JSONObject convesation = params.getJSONObject("conversation");
    String targetId = convesation.getString("target");
    int line = convesation.getIntValue("line");
    int cType = convesation.getIntValue("type");
    JSONObject messgeInfo = params.getJSONObject("messgeInfo");
    long messageId = messgeInfo.getLongValue("messageId");
    long messageUid = messgeInfo.getLongValue("messageUid");
    boolean before;
    if (messgeInfo.getIntValue("isHistory") == 1) {
      before = true;
    } else {
      before = false;
    }
    int size = messgeInfo.getIntValue("count");

    Conversation conversation;
    if (cType == 1) {
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }

    ChatManager.Instance().getMessages(conversation, messageId, before, size, null, new GetMessageCallback() {
      @Override
      public void onSuccess(List<Message> messages, boolean hasNewMessage) {
        // The remote call takes no direction, so before only decides how its result is sorted.
        if (messages == null || messages.isEmpty()) {

          // 本地没有消息时从服务器拉取
          ChatManager.Instance().getRemoteMessages(conversation, messageUid, size, new GetRemoteMessageCallback() {
            @Override
            public void onSuccess(List<Message> messages) {
              List<MyMessage> convertMessages = ConvertMessageUtils.convertList(messages);
              // Older pages come back newest first and newer pages oldest first: times 100, 300,
              // 200 give 300, 200, 100 when before is true and 100, 200, 300 otherwise.
              if (before) {

                Collections.sort(convertMessages, new Comparator<MyMessage>() {
                  @Override
                  public int compare(MyMessage o1, MyMessage o2) {
                    if (o1.serverTime > o2.serverTime) {
                      return -1;
                    }
                    if (o1.serverTime < o2.serverTime) {
                      return 1;
                    }
                    return 0;
                  }
                });

              } else {

                Collections.sort(convertMessages, new Comparator<MyMessage>() {
                  @Override
                  public int compare(MyMessage o1, MyMessage o2) {
                    if (o1.serverTime > o2.serverTime) {
                      return 1;
                    }
                    if (o1.serverTime < o2.serverTime) {
                      return -1;
                    }
                    return 0;
                  }
                });
              }

              JSONArray jsArray = JSON.parseArray(JSON.toJSONString(convertMessages));
              // 创建并填充用于返回的数据 JSONObject
              JSONObject result = new JSONObject();
              result.put("success", 1);
              result.put("list", jsArray);
              // 调用 JSCallback 返回数据
              callback.invoke(result);
            }

            @Override
            public void onFail(int errorCode) {
              JSONObject result = new JSONObject();
              // Both failure paths answer success 0 with no error code.
              result.put("success", 0);
              callback.invoke(result);
            }
          });


        } else {
          List<MyMessage> convertMessages = ConvertMessageUtils.convertList(messages);
          if (before) {
            Collections.sort(convertMessages, new Comparator<MyMessage>() {
              @Override
              public int compare(MyMessage o1, MyMessage o2) {
                if (o1.serverTime > o2.serverTime) {
                  return -1;
                }
                if (o1.serverTime < o2.serverTime) {
                  return 1;
                }
                return 0;
              }
            });

          } else {

            Collections.sort(convertMessages, new Comparator<MyMessage>() {
              @Override
              public int compare(MyMessage o1, MyMessage o2) {
                if (o1.serverTime > o2.serverTime) {
                  return 1;
                }
                if (o1.serverTime < o2.serverTime) {
                  return -1;
                }
                return 0;
              }
            });
          }

          JSONArray jsArray = JSON.parseArray(JSON.toJSONString(convertMessages));
          // 创建并填充用于返回的数据 JSONObject
          JSONObject result = new JSONObject();
          result.put("success", 1);
          result.put("list", jsArray);
          // 调用 JSCallback 返回数据
          callback.invoke(result);
        }
      }

      @Override
      public void onFail(int errorCode) {
        JSONObject result = new JSONObject();
        result.put("success", 0);
        callback.invoke(result);
      }
    });
  }


  /**
   * Clears the unread state with no reply and, like setupCovesation, stops settings updates from
   * rebuilding the list.
   */
  @JSMethod(uiThread = true)
  public void clearUnreadStatus(JSONObject params, JSCallback callback) {
    JSONObject convesation = params.getJSONObject("conversation");
    String targetId = convesation.getString("target");
    int line = convesation.getIntValue("line");
    int cType = convesation.getIntValue("type");
    Conversation conversation;
    if (cType == 1) {
      // 群聊会话
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }

    clearUnRead = false;
    ChatManager.Instance().clearUnreadStatus(conversation);
  }


  /**
   * Sends a message whose content.contentType picks the kind: 1 text, 10 card, 7 sticker, 1001
   * custom content with its own messageContentType. Any other value sends nothing and never
   * answers the callback.
   */
  @JSMethod(uiThread = true)
  public void sendMessage(JSONObject params, JSCallback callback) {

    JSONObject convesation = params.getJSONObject("conversation");
    String targetId = convesation.getString("target");
    int line = convesation.getIntValue("line");
    int cType = convesation.getIntValue("type");
    Conversation conversation;
    if (cType == 1) {
      // 群聊会话
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }


    JSONObject msgContent = params.getJSONObject("content");
    // A missing isForward counts as false; performForward passes true.
    boolean isForward = params.getBoolean("isForward") == null ? false : params.getBoolean("isForward");

    int contentType = msgContent.getIntValue("contentType");


    if (contentType == 1) {
      //普通消息
      String content = msgContent.getString("content");
      TextMessageContent textMessageContent = new TextMessageContent(content);
      // mentionedType 1 copies the mentionedTargets array into a String list, 2 sets the type
      // without targets, and any other value leaves the content's default.
      int mentionedType = msgContent.getIntValue("mentionedType");

      if (mentionedType == 1) {
        List<String> targets = JSONArray.parseArray(msgContent.getJSONArray("mentionedTargets").toString(), String.class);
        textMessageContent.mentionedType = 1;
        textMessageContent.mentionedTargets = targets;
      } else if (mentionedType == 2) {
        textMessageContent.mentionedType = 2;
      }

      // Forwarded text gets an empty customContent instead of the value carried in the forwarded
      // content.
      if (!isForward) {
        textMessageContent.customContent = msgContent.getString("customContent");
      } else{
        textMessageContent.customContent = "";
      }



      sendMessageSdk(conversation, textMessageContent, callback);
    } else if (contentType == 10) {
      //个人名片
      String name = msgContent.getString("name");
      String portrait = msgContent.getString("portrait");
      String cardTargetId = msgContent.getString("targetId");
      int type = msgContent.getIntValue("type");
      // The card's own targetId, name, portrait and type come from the content object, not from
      // the conversation being sent to.
      CardMessageContent content = new CardMessageContent(type, cardTargetId, name, portrait);
      sendMessageSdk(conversation, content, callback);
    } else if (contentType == 7) {
      //表情

      StickerMessageContent stickerMessageContent = new StickerMessageContent();

      String url = msgContent.getString("remoteMediaUrl");
      String emoji = msgContent.getString("content");
      stickerMessageContent.content = emoji;
      stickerMessageContent.remoteMediaUrl = url;
      sendMessageSdk(conversation, stickerMessageContent, callback);

    } else if (contentType == 1001) {
      // Builds a ZdyMessage describing the media, which is serialized to JSON as the content
      // string. fileId and isCloudMessage are set for every subtype, and each recognised subtype
      // also sets its own push text.
      PanCustomizeMessageContent panCustomizeMessageContent = new PanCustomizeMessageContent();


      String localPath = "";
      String remoteUrl = "";
      String imgaeString = "";
      int messageContentType = msgContent.getIntValue("messageContentType");
      ZdyMessage zdyMessage = new ZdyMessage();

      localPath = msgContent.getString("localPath");
      remoteUrl = msgContent.getString("remoteUrl");
      imgaeString = msgContent.getString("imgaeString");

      String fileId = msgContent.getString("fileId");
      int isCloudMessage = msgContent.getIntValue("isCloudMessage");
      zdyMessage.isCloudMessage = isCloudMessage;
      zdyMessage.fileId = fileId;

      // For images, imgaeString is kept out of the stored description and used only to build the
      // thumbnail bytes.
      if (messageContentType == 1002) {
        panCustomizeMessageContent.pushContent = "[图片]";
        String name = msgContent.getString("name");
        String typeName = msgContent.getString("typeName");
        int width = msgContent.getIntValue("width");
        int height = msgContent.getIntValue("height");

        zdyMessage.localPath = localPath;
        zdyMessage.remoteUrl = remoteUrl;
        zdyMessage.width = width;
        zdyMessage.height = height;
        zdyMessage.name = name;
        zdyMessage.imgaeString = "";
        zdyMessage.messageContentType = messageContentType;

        // A thumbnail is built only when imgaeString is non-empty and remoteUrl, if any, does not
        // contain "gif".
        if (!TextUtils.isEmpty(imgaeString) && (zdyMessage.remoteUrl == null || !zdyMessage.remoteUrl.contains("gif"))) {
          byte[] bytesData = Base64.decode(imgaeString, Base64.DEFAULT);
          // The base64 text is decoded to bytes, decoded to a Bitmap, and recompressed by
          // MyTools.compressByQuality.
          panCustomizeMessageContent.thumbnailBytes = MyTools.compressByQuality(BitmapFactory.decodeByteArray(bytesData, 0, bytesData.length));
        }
      } else if (messageContentType == 1003) {
        // For voice, the duration is passed through as the caller's string.
        panCustomizeMessageContent.pushContent = "[语音]";
        String duration = msgContent.getString("duration");
        String typeName = msgContent.getString("typeName");
        zdyMessage.localPath = localPath;
        zdyMessage.remoteUrl = remoteUrl;
        zdyMessage.duration = duration;
        zdyMessage.messageContentType = messageContentType;
      } else if (messageContentType == 1004) {
        // For files, name and size describe the attachment; no thumbnail is built.
        panCustomizeMessageContent.pushContent = "[文件]";
        String name = msgContent.getString("name");
        String typeName = msgContent.getString("typeName");
        long size = msgContent.getLongValue("size");
        zdyMessage.localPath = localPath;
        zdyMessage.remoteUrl = remoteUrl;
        zdyMessage.name = name;
        zdyMessage.size = size;
        zdyMessage.messageContentType = messageContentType;
      } else if (messageContentType == 1005) {
        zdyMessage.messageContentType = messageContentType;
      } else if (messageContentType == 1006) {
        // For video, imgaeString is kept in the description, and the duration and thumbnail may be
        // replaced below.
        panCustomizeMessageContent.pushContent = "[视频]";
        zdyMessage.imgaeString = imgaeString;
        String name = msgContent.getString("name");
        String typeName = msgContent.getString("typeName");
        long size = msgContent.getLongValue("size");
        String duration = msgContent.getString("duration");

        int width = msgContent.getIntValue("width");
        int height = msgContent.getIntValue("height");

        zdyMessage.width = width;
        zdyMessage.height = height;

        zdyMessage.localPath = localPath;
        zdyMessage.remoteUrl = remoteUrl;

        zdyMessage.name = name;
        zdyMessage.size = size;
        zdyMessage.duration = duration;
        zdyMessage.messageContentType = messageContentType;

        // With a local video file that holds a duration, the duration passed by the caller is
        // replaced by the file's own metadata. The metadata gives milliseconds, cut down to whole
        // seconds, so 65432 becomes "65".
        if (!TextUtils.isEmpty(localPath)) {
          MediaMetadataRetriever media = new MediaMetadataRetriever();
          media.setDataSource(localPath);
          String times = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
          // A failing release is swallowed so that it cannot stop the send.
          try {
            media.release();
          } catch (Exception e) {
          }
          if (times != null) {
            int time = Integer.parseInt(times) / 1000;
            zdyMessage.duration = time + "";
          }
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          // A MICRO_KIND frame is compressed to JPEG at quality 75 and base64-encoded into
          // thumbnail. Its size is recorded as the thumbnail width and height; a video whose frame
          // cannot be decoded gets an empty thumbnail.
          Bitmap vr = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Video.Thumbnails.MICRO_KIND);
          if (vr != null) {
            vr.compress(Bitmap.CompressFormat.JPEG, 75, bos);
            int vw = vr.getWidth();
            int vh = vr.getHeight();

            zdyMessage.thumbnailWidth = vw;
            zdyMessage.thumbnailHeight = vh;
          }

          panCustomizeMessageContent.thumbnail = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);

          // Bytes decoded from the caller's imgaeString take priority; without them the freshly
          // compressed JPEG frame is used.
          if(!TextUtils.isEmpty(imgaeString)){
            panCustomizeMessageContent.thumbnailBytes = Base64.decode(imgaeString, Base64.DEFAULT);
          } else{
            panCustomizeMessageContent.thumbnailBytes = bos.toByteArray();
          }


        } else if(!TextUtils.isEmpty(imgaeString)){
          byte[] bytesData = Base64.decode(imgaeString, Base64.DEFAULT);
          Bitmap vr = BitmapFactory.decodeByteArray(bytesData, 0, bytesData.length);
          if(MyTools.isBitmap(vr)){
            panCustomizeMessageContent.thumbnailBytes = MyTools.compressImageByte(vr);
            panCustomizeMessageContent.thumbnail = Base64.encodeToString(panCustomizeMessageContent.thumbnailBytes, Base64.DEFAULT);
          }

        }

      }
      // localPath and remoteUrl are set on the content directly as well as inside the serialized
      // description.
      String zdyMessageinfo = JSON.toJSONString(zdyMessage);
      panCustomizeMessageContent.setContent(zdyMessageinfo);
      panCustomizeMessageContent.localPath = localPath;
      panCustomizeMessageContent.remoteUrl = remoteUrl;
      sendMessageSdk(conversation, panCustomizeMessageContent, callback);
    }
  }

  /**
   * Sends content to conversation as the current user. Each SDK callback converts msg again and
   * pushes it to senderjscallback, so the page sees the message at prepare time and again on
   * success or failure. callback may be null and, when given, gets success 1 or 0 exactly once.
   */
  public void sendMessageSdk(Conversation conversation, MessageContent content, JSCallback callback) {
    Message msg = new Message();
    msg.conversation = conversation;
    msg.content = content;
    msg.sender = ChatManager.Instance().getUserId();
    ChatManager.Instance().sendMessage(msg, new SendMessageCallback() {
      @Override
      public void onSuccess(long messageUid, long timestamp) {
        String json = JSON.toJSONString(ConvertMessageUtils.convert(msg));
        JSONObject messageItem = JSON.parseObject(json);
        if (senderjscallback != null) {
          senderjscallback.invokeAndKeepAlive(messageItem);
        }

        if (callback != null) {
          // 创建并填充用于返回的数据 JSONObject
          JSONObject result = new JSONObject();
          result.put("success", 1);
          // 调用 JSCallback 返回数据
          callback.invoke(result);
        }
      }


      @Override
      public void onFail(int errorCode) {
        String json = JSON.toJSONString(ConvertMessageUtils.convert(msg));
        JSONObject messageItem = JSON.parseObject(json);
        if (senderjscallback != null) {
          senderjscallback.invokeAndKeepAlive(messageItem);
        }

        if (callback != null) {
          // 创建并填充用于返回的数据 JSONObject
          JSONObject result = new JSONObject();
          result.put("success", 0);
          // 调用 JSCallback 返回数据
          callback.invoke(result);
        }

      }

      @Override
      public void onPrepare(long prepareId, long prepareTime) {
        String json = JSON.toJSONString(ConvertMessageUtils.convert(msg));
        JSONObject messageItem = JSON.parseObject(json);
        if (senderjscallback != null) {
          senderjscallback.invokeAndKeepAlive(messageItem);
        }
      }
    });
  }


  /**
   * Forwards a stored message by loading it by id, converting it, and passing its content with
   * isForward true back into sendMessage, so the same contentType dispatch applies.
   */
  @JSMethod(uiThread = true)
  public void performForward(JSONObject params, JSCallback callback) {

    JSONObject convesation = params.getJSONObject("conversation");
    String targetId = convesation.getString("target");
    int line = convesation.getIntValue("line");
    int cType = convesation.getIntValue("type");
    Conversation conversation;
    if (cType == 1) {
      // 群聊会话
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }
    long messageId = params.getLong("messageId");
    MyMessage myMessage = ConvertMessageUtils.convert(ChatManager.Instance().getMessage(messageId));
    MyConversation myConversation = ConvertMessageUtils.convertConversation(conversation);

    // sendMessage reads conversation and content back with getJSONObject, which makes fastjson
    // convert these objects; their fields therefore have to serialize as target, line, type and
    // contentType.
    JSONObject infoMap = new JSONObject();
    infoMap.put("conversation", myConversation);
    infoMap.put("content", myMessage.content);
    infoMap.put("isForward", true);

    this.sendMessage(infoMap, callback);
  }

  /**
   * Adds this module as connection listener and stores the callback for every later status change.
   */
  @JSMethod(uiThread = true)
  public void registStausChangeListener(JSONObject params, JSCallback callback) {
    ChatManager.Instance().addConnectionChangeListener(this);
    statusChangejscallback = callback;
  }

  /**
   * Events are dropped while no callback is registered.
   */
  @Override
  public void onConnectionStatusChange(int connectionStatus) {
    if (statusChangejscallback != null) {
      JSONObject result = new JSONObject();
      result.put("status", connectionStatus);
      statusChangejscallback.invokeAndKeepAlive(result);
    }
  }


  /**
   * The true flag asks the SDK to refresh from the server. The answer arrives through
   * onUserInfoUpdate, which invokes the callback with {refresh: 1}, not the user data.
   */
  @JSMethod(uiThread = true)
  public void getUserInfoServer(JSONObject params, JSCallback callback) {
    //获取用户接口
    String targetId = params.getString("target");
    ChatManager.Instance().addUserInfoUpdateListener(this);
    userInfoUpdatejscallback = callback;
    ChatManager.Instance().getUserInfo(targetId, true);
  }

  /**
   * Notifies the one-shot callback, removes arrived users from nulllist and rebuilds the
   * conversation list once it is empty, then pushes the full update to the keep-alive callback.
   */
  @Override
  public void onUserInfoUpdate(List<UserInfo> userInfos) {
    if (userInfoUpdatejscallback != null) {
      JSONObject result = new JSONObject();
      result.put("refresh", 1);
      // Plain invoke lets Weex release the callback after this call, while the field keeps its
      // reference until logout or the next registration.
      userInfoUpdatejscallback.invoke(result);
    }


    // For example, nulllist [a, b] and an update for a leave [b] and no rebuild; a later update
    // for b empties it, and the list is rebuilt.
    if (nulllist != null && nulllist.size() > 0) {
      for (int i = 0; i < userInfos.size(); i++) {
        Iterator<String> it = nulllist.iterator();
        while (it.hasNext()) {
          String targetId = it.next();
          if (userInfos.get(i).uid.equals(targetId)) {
            it.remove();// 使用迭代器的remove()方法删除元素
          }
        }
      }

      if (nulllist.size() == 0 && getMessageListjscallback != null) {
        JSONObject result = new JSONObject();
        // Set to null before the rebuild; getMessageList then starts a fresh list for any ids that
        // are still missing.
        nulllist = null;
        this.getMessageList(result, getMessageListjscallback);
      }
    }

    if (onUserInfoUpdatedjscallback != null) {
      JSONArray result = JSON.parseArray(JSON.toJSONString(userInfos));
      onUserInfoUpdatedjscallback.invokeAndKeepAlive(result);
    }

  }

  /**
   * Pushes the updated groups only while groupInfoUpdated has registered a callback.
   */
  @Override
  public void onGroupInfoUpdate(List<GroupInfo> groupInfos) {
    if (onGroupInfoUpdatedjscallback != null) {
      JSONArray result = JSON.parseArray(JSON.toJSONString(groupInfos));
      onGroupInfoUpdatedjscallback.invokeAndKeepAlive(result);
    }
  }

  /**
   * Marks the media message as played and sends no reply.
   */
  @JSMethod(uiThread = true)
  public void setMediaMessagePlayed(JSONObject params, JSCallback callback) {

    long messageId = params.getLongValue("messageId");
    ChatManager.Instance().setMediaMessagePlayed(messageId);
  }

  /**
   * The message must exist, since its content is read at once. Custom content gets the new
   * localPath before being written back, other content is written back unchanged, and no reply is
   * sent.
   */
  @JSMethod(uiThread = true)
  public void updateMessage(JSONObject params, JSCallback callback) {

    long messageId = params.getLongValue("messageId");
    String localPath = params.getString("localPath");
    Message message = ChatManager.Instance().getMessage(messageId);
    if (message.content instanceof PanCustomizeMessageContent) {
      ((PanCustomizeMessageContent) message.content).localPath = localPath;
      ChatManager.Instance().updateMessage(messageId, message.content);
    } else {
      ChatManager.Instance().updateMessage(messageId, message.content);
    }
  }

  public void test() {

    SerializeConfig config = new SerializeConfig();


  }

  /**
   * Rebuilds the conversation list while clearUnRead is true and a list callback exists, then
   * notifies the settings callback.
   */
  @Override
  public void onSettingUpdate() {

    if (clearUnRead && getMessageListjscallback != null) {
      JSONObject result = new JSONObject();
      this.getMessageList(result, getMessageListjscallback);
    }

    if (onSettingUpdatedjscallback != null) {
      JSONObject result = new JSONObject();
      result.put("onSettingUpdated", 1);
      onSettingUpdatedjscallback.invokeAndKeepAlive(result);
    }
  }


  /**
   * Only stores the callback for onSettingUpdate.
   */
  @JSMethod(uiThread = true)
  public void onSettingUpdated(JSONObject params, JSCallback callback) {
    onSettingUpdatedjscallback = callback;
  }

  /**
   * Only stores the callback for onUserInfoUpdate.
   */
  @JSMethod(uiThread = true)
  public void onUserInfoUpdated(JSONObject params, JSCallback callback) {
    onUserInfoUpdatedjscallback = callback;
  }


  /**
   * Answers success 0 when the id is unknown; otherwise success 1 with the converted message.
   */
  @JSMethod(uiThread = true)
  public void getMessage(JSONObject params, JSCallback callback) {
    long messageId = params.getLongValue("messageId");
    Message message = ChatManager.Instance().getMessage(messageId);

    JSONObject result = new JSONObject();

    if (message == null) {
      result.put("success", 0);
      callback.invoke(result);
    } else {
      String json = JSON.toJSONString(ConvertMessageUtils.convert(message));
      JSONObject messageItem = JSON.parseObject(json);
      result.put("success", 1);
      result.put("message", messageItem);
      callback.invoke(result);
    }
  }

  /**
   * Looks the user up in the context of groupId; refresh 1 forces a server refresh and any other
   * value reads the cache.
   */
  @JSMethod(uiThread = true)
  public void getUserInfo(JSONObject params, JSCallback callback) {
    String groupId = params.getString("groupId");
    String targetId = params.getString("target");
    int refresh = params.getIntValue("refresh");
    UserInfo userInfo = null;
    if (refresh == 1) {
      userInfo = ChatManager.Instance().getUserInfo(targetId, groupId, true);
    } else {
      userInfo = ChatManager.Instance().getUserInfo(targetId, groupId, false);
    }

    JSONObject result = new JSONObject();

    if (userInfo == null) {
      result.put("success", 0);
      callback.invoke(result);
    } else {
      String json = JSON.toJSONString(userInfo);
      JSONObject userInfoItem = JSON.parseObject(json);
      result.put("success", 1);
      result.put("userInfo", userInfoItem);
      callback.invoke(result);
    }

  }

  /**
   * Only refresh 0 or 1 runs a lookup; any other value leaves group null and answers success 0.
   */
  @JSMethod(uiThread = true)
  public void getGroupInfo(JSONObject params, JSCallback callback) {
    String groupId = params.getString("groupId");
    GroupInfo group = null;
    int refresh = params.getIntValue("refresh");
    if (refresh == 0) {
      group = ChatManager.Instance().getGroupInfo(groupId, false);
    } else if (refresh == 1) {
      group = ChatManager.Instance().getGroupInfo(groupId, true);
    }

    JSONObject result = new JSONObject();

    if (group == null) {
      result.put("success", 0);
      callback.invoke(result);
    } else {
      String json = JSON.toJSONString(group);
      JSONObject groupInfoItem = JSON.parseObject(json);
      result.put("success", 1);
      result.put("groupInfo", groupInfoItem);
      callback.invoke(result);
    }
  }

  /**
   * Adds this module as group-info listener and stores the callback for onGroupInfoUpdate.
   */
  @JSMethod(uiThread = true)
  public void groupInfoUpdated (JSONObject params, JSCallback callback) {
    ChatManager.Instance().addGroupInfoUpdateListener(this);
    onGroupInfoUpdatedjscallback = callback;
  }




  /**
   * refresh 1 forces a server fetch. An empty member list is reported as success 0; otherwise
   * memberArray and userIds list the same members in the same order.
   */
  @JSMethod(uiThread = true)
  public void getGroupMembers(JSONObject params, JSCallback callback) {
    String groupId = params.getString("groupId");
    int refresh = params.getIntValue("refresh");
    JSONObject json = new JSONObject();

    ChatManager.Instance().getGroupMembers(groupId, refresh == 1, new GetGroupMembersCallback() {
      @Override
      public void onSuccess(List<GroupMember> groupMembers) {
        // 获得群成员
        if (groupMembers.size() == 0) {
          // 返回数据为空，则错误
          json.put("success", 0);
        } else {
          List<String> necessaryUids = new ArrayList<>();
          List<MyGroupMember> memberArray = new ArrayList<>();
          for (GroupMember member : groupMembers) {
            // 必须要的uid返回出去
            necessaryUids.add(member.memberId);

            MyGroupMember myGroupMember = new MyGroupMember();
            myGroupMember.setAlias(member.alias);
            myGroupMember.setCreateDt(member.createDt);
            myGroupMember.setGroupId(member.groupId);
            myGroupMember.setMemberId(member.memberId);
            // The member type enum is stored as its int value.
            myGroupMember.setType(member.type.value());
            myGroupMember.setUpdateDt(member.updateDt);
            memberArray.add(myGroupMember);
          }

          json.put("success", 1);
          json.put("memberArray", memberArray);
          json.put("userIds", necessaryUids);
        }
        callback.invoke(json);
      }

      @Override
      public void onFail(int errorCode) {
        json.put("success", errorCode);
        callback.invoke(json);
      }
    });
  }

  /**
   * userIds must be present; an empty result answers success 0.
   */
  @JSMethod(uiThread = true)
  public void getUserInfos(JSONObject params, JSCallback callback) {
    String groupId = params.getString("groupId");
    JSONArray array = params.getJSONArray("userIds");

    List<String> userIds = JSONArray.parseArray(array.toString(), String.class);

    List<UserInfo> userInfos = ChatManager.Instance().getUserInfos(userIds, groupId);

    JSONObject result = new JSONObject();


    if (userInfos.size() == 0) {
      result.put("success", 0);
      callback.invoke(result);
    } else {
      result.put("success", 1);
      result.put("userInfos", userInfos);
      callback.invoke(result);
    }


  }
  /**
   * Only stores the callback.
   */
  @JSMethod(uiThread = true)
  public void onMessageReaded(JSONObject params, JSCallback callback) {
    OnMessageReadjscallback = callback;
  }


  /**
   * Answers with the SDK's read map for the conversation, or success 0 when the SDK returns null.
   */
  @JSMethod(uiThread = true)
  public void getConversationRead(JSONObject params, JSCallback callback) {
    JSONObject convesation = params.getJSONObject("conversation");
    String targetId = convesation.getString("target");
    int line = convesation.getIntValue("line");
    int cType = convesation.getIntValue("type");
    Conversation conversation;
    if (cType == 1) {
      // 群聊会话
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }
    Map<String, Long> reads = ChatManager.Instance().getConversationRead(conversation);
    JSONObject result = new JSONObject();

    if (reads != null) {
      result.put("success", 1);
      result.put("data", reads);
      callback.invoke(result);
    } else {
      result.put("success", 0);
      callback.invoke(result);
    }
  }



  /**
   * The message is looked up by id and handed to recallMessage; on success the reply carries the
   * converted message's content.
   */
  @JSMethod(uiThread = true)
  public void performRecall(JSONObject params, JSCallback callback) {

    long messageId = params.getLongValue("messageId");
    Message message = ChatManager.Instance().getMessage(messageId);
    ChatManager.Instance().recallMessage(message, new GeneralCallback() {
      @Override
      public void onSuccess() {
        MyMessage myMessage = ConvertMessageUtils.convert(message);
        JSONObject result = new JSONObject();
        result.put("success", 1);
        result.put("content", myMessage.content);
        callback.invoke(result);
      }

      @Override
      public void onFail(int errorCode) {
        JSONObject result = new JSONObject();
        result.put("success", 0);
        callback.invoke(result);
      }
    });
  }


  /**
   * Only stores the callback.
   */
  @JSMethod(uiThread = true)
  public void onRecallMessages(JSONObject params, JSCallback callback){
    onRecallMessagejscallback = callback;
  }


  /**
   * memberIds and notifyLines arrive as JSON array strings and are parsed here. isSet must be
   * present, since the Integer is unboxed; 1 mutes and any other value unmutes.
   */
  @JSMethod(uiThread = true)
  public void muteGroupMember(JSONObject params, JSCallback callback) {


    String groupId = params.getString("groupId");

    int isSet = params.getInteger("isSet");

    String members = params.getString("memberIds");

    String notifyLinesstr = params.getString("notifyLines");

    List<String> memberIds = JSONArray.parseArray(members.toString(), String.class);

    List<Integer> notifyLines = JSONArray.parseArray(notifyLinesstr.toString(), Integer.class);



    ChatManager.Instance().muteGroupMember(groupId, isSet==1, memberIds, notifyLines, null, new GeneralCallback() {
      @Override
      public void onSuccess() {
        JSONObject result = new JSONObject();
        result.put("success", 1);
        callback.invoke(result);
      }

      @Override
      public void onFail(int errorCode) {
        JSONObject result = new JSONObject();
        result.put("success", 0);
        callback.invoke(result);
      }
    });
  }

  @JSMethod(uiThread = true)
  public void modifyGroupInfoMute(JSONObject params, JSCallback callback) {

    String target = params.getString("target");

    int isSet = params.getInteger("mute");

    ChatManager.Instance().modifyGroupInfo(target, ModifyGroupInfoType.Modify_Group_Mute, String.valueOf(isSet), Collections.singletonList(0), null, new GeneralCallback() {
      @Override
      public void onSuccess() {
        JSONObject result = new JSONObject();
        result.put("success", 1);
        callback.invoke(result);
      }

      @Override
      public void onFail(int errorCode) {
        JSONObject result = new JSONObject();
        result.put("success", 0);
        callback.invoke(result);
      }
    });
  }


  /**
   * Only stores the callback.
   */
  @JSMethod(uiThread = true)
  public void ongroupMemberUpdated(JSONObject params, JSCallback callback) {
    onGroupMembersUpdatejscallback = callback;
  }



  /**
   * Unlike muteGroupMember, memberIds and notifyLines arrive here as JSON arrays; isSet 1 allows
   * the members and any other value withdraws that.
   */
  @JSMethod(uiThread = true)
  public void allowGroupMember(JSONObject params, JSCallback callback) {

    String groupId = params.getString("groupId");

    int isSet = params.getInteger("isSet");

    JSONArray memberIdArray = params.getJSONArray("memberIds");

    JSONArray notifyLineArray = params.getJSONArray("notifyLines");

    List<String> memberIds = JSONArray.parseArray(memberIdArray.toJSONString(), String.class);

    List<Integer> notifyLines = JSONArray.parseArray(notifyLineArray.toJSONString(), Integer.class);





    ChatManager.Instance().allowGroupMember(groupId, isSet==1, memberIds, notifyLines, null, new GeneralCallback() {
      @Override
      public void onSuccess() {
        JSONObject result = new JSONObject();
        result.put("success", 1);
        callback.invoke(result);
      }

      @Override
      public void onFail(int errorCode) {
        JSONObject result = new JSONObject();
        result.put("success", 0);
        callback.invoke(result);
      }
    });
  }

  /**
   * 按类型获取群成员
   */
  @JSMethod(uiThread = true)
  public void loadMutedMemberList(JSONObject params, JSCallback callback) {

    // The int type is mapped with GroupMemberType.type, and the members of that type are returned
    // under mutedMemberList whatever the type is.
    String target = params.getString("target");
    int type = params.getInteger("type");
    List<GroupMember> groupMembers = ChatManager.Instance().getGroupMembersByType(target, GroupMember.GroupMemberType.type(type));
    JSONObject result = new JSONObject();

    if (groupMembers != null) {
      result.put("success", 1);
      result.put("mutedMemberList", groupMembers);
      callback.invoke(result);
    } else {
      result.put("success", 0);
      callback.invoke(result);
    }
  }


  /**
   * Asynchronous lookup; refresh 1 forces a server fetch, and the user comes back under the key
   * mutedMemberList.
   */
  @JSMethod(uiThread = true)
  public void getNormalUserInfo(JSONObject params, JSCallback callback) {
    String target = params.getString("target");
    int refresh = params.getInteger("refresh");
    ChatManager.Instance().getUserInfo(target, refresh == 1, new GetUserInfoCallback() {
      @Override
      public void onSuccess(UserInfo userInfo) {
        JSONObject result = new JSONObject();
        result.put("success", 1);
        result.put("mutedMemberList", userInfo);
        callback.invoke(result);
      }

      @Override
      public void onFail(int errorCode) {
        JSONObject result = new JSONObject();
        result.put("success", 0);
        callback.invoke(result);
      }
    });
  }


  /**
   * Succeeds only when both the user info and the group membership are found; the member is
   * returned under the key groupMenber.
   */
  @JSMethod(uiThread = true)
  public void getGroupUserInfo(JSONObject params, JSCallback callback) {
    String target = params.getString("target");
    String groupId = params.getString("groupId");
    int refresh = params.getInteger("refresh");
    UserInfo userInfo = ChatManager.Instance().getUserInfo(target, groupId, refresh == 1);

    GroupMember groupMember = ChatManager.Instance().getGroupMember(groupId, target);

    if (userInfo != null && groupMember != null) {
      JSONObject result = new JSONObject();
      result.put("success", 1);
      result.put("userInfo", userInfo);
      result.put("groupMenber", groupMember);
      callback.invoke(result);
    } else {
      JSONObject result = new JSONObject();
      result.put("success", 0);
      callback.invoke(result);
    }
  }

  /**
   * messageStatus arrives as a JSON array string of status ints, and count limits the page loaded
   * from the newest message.
   */
  @JSMethod(uiThread = true)
  public void getMessageWithStatus(JSONObject params, JSCallback callback) {


    JSONObject convesation = params.getJSONObject("conversation");
    String targetId = convesation.getString("target");
    int line = convesation.getIntValue("line");
    int cType = convesation.getIntValue("type");
    Conversation conversation;

    int size = params.getIntValue("count");

    String statusText = params.getString("messageStatus");


    if (cType == 1) {
      // 群聊会话
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }

    List<Integer> messageStatus = JSONArray.parseArray(statusText, Integer.class);



    ChatManager.Instance().getMessagesByMessageStatus(conversation, messageStatus, 0, true, size, null, new GetMessageCallback() {

      @Override
      public void onSuccess(List<Message> messages, boolean hasNewMessage) {
        // The raw SDK messages are sorted newest first and put into the reply unconverted.
        Collections.sort(messages, new Comparator<Message>() {
          @Override
          public int compare(Message o1, Message o2) {
            if (o1.serverTime > o2.serverTime) {
              return -1;
            }
            if (o1.serverTime < o2.serverTime) {
              return 1;
            }
            return 0;
          }
        });
        JSONObject result = new JSONObject();
        result.put("success", 1);
        result.put("messages", messages);
        callback.invoke(result);
      }
      @Override
      public void onFail(int errorCode) {
        JSONObject result = new JSONObject();
        result.put("success", 0);
        callback.invoke(result);
      }
    });
  }


  /**
   * Returns the SDK's unread friend-request count under the key unreandCount.
   */
  @JSMethod(uiThread = true)
  public void getUnreadFriendRequest(JSONObject params, JSCallback callback) {

    int unreadCount = ChatManager.Instance().getUnreadFriendRequestStatus();
    JSONObject result = new JSONObject();
    result.put("success", 1);
    result.put("unreandCount", unreadCount);
    callback.invoke(result);

  }

  /**
   * Clears the unread friend-request state and always answers success 1.
   */
  @JSMethod(uiThread = true)
  public void clearUnreadFriendRequestStatus(JSONObject params, JSCallback callback) {

    ChatManager.Instance().clearUnreadFriendRequestStatus();
    JSONObject result = new JSONObject();
    result.put("success", 1);
    callback.invoke(result);
  }

  /**
   * Always answers success 1; info is whatever the SDK returns for the conversation.
   */
  @JSMethod(uiThread = true)
  public void getConversationTopAndSilent(JSONObject params, JSCallback callback) {
    JSONObject convesation = params.getJSONObject("conversation");
    String targetId = convesation.getString("target");
    int line = convesation.getIntValue("line");
    int cType = convesation.getIntValue("type");
    Conversation conversation;
    if (cType == 1) {
      // 群聊会话
      conversation = new Conversation(Conversation.ConversationType.Group, targetId, line);
    } else {
      conversation = new Conversation(Conversation.ConversationType.Single, targetId, line);
    }

    ConversationInfo info = ChatManager.Instance().getConversation(conversation);

    JSONObject result = new JSONObject();
    result .put("success", 1);
    result.put("info", info);
    callback.invoke(result);
  }

  /**
   * Stores one callback in both friend fields after adding this module as friend listener.
   */
  @JSMethod(uiThread = true)
  public void onFriendRequestUpdated(JSONObject params, JSCallback callback) {

    ChatManager.Instance().addFriendUpdateListener(this);
    onFriendUpdateListener = callback;
    onFriendListUpdateListener = callback;
  }

  /**
   * Friend-list updates are ignored here.
   */
  @Override
  public void onFriendListUpdate(List<String> strings) {
    // 好友列表更新时不做处理
  }


  /**
   * Pushes the changed ids only while a callback exists and the unread friend-request count is
   * above zero.
   */
  @Override
  public void onFriendRequestUpdate(List<String> strings) {
    if (onFriendUpdateListener != null) {
      JSONObject result = new JSONObject();
      int unreadCount = ChatManager.Instance().getUnreadFriendRequestStatus();
      if (unreadCount > 0) {
        unreadCount = ChatManager.Instance().getUnreadFriendRequestStatus();
        result.put("friendRequestUpdated", 1);
        result.put("list", strings);
        onFriendUpdateListener.invokeAndKeepAlive(result);
      }
    }
  }


  /**
   * Any exception leaves size at 0, and the reply still reports success 1.
   */
  @JSMethod(uiThread = true)
  public void getLocalCacheSize(JSONObject params, JSCallback callback) {

    long size = 0;
    try {
      size = DataCleanManager.getCacheSize(mWXSDKInstance.getContext());
    } catch (Exception e) {

    }
    JSONObject result = new JSONObject();
    result.put("success", 1);
    result.put("size", size);
    callback.invoke(result);
  }


  /**
   * Clears the cache through DataCleanManager and always answers success 1.
   */
  @JSMethod(uiThread = true)
  public void clearLocalCache(JSONObject params, JSCallback callback) {
    DataCleanManager.clearAllCache(mWXSDKInstance.getContext());
    JSONObject result = new JSONObject();
    result.put("success", 1);
    callback.invoke(result);
  }

  /**
   * Finishes the host Activity when the Weex context is one; no reply is sent.
   */
  @JSMethod(uiThread = true)
  public void onFinish(JSONObject params, JSCallback callback) {
    if (mWXSDKInstance.getContext() instanceof Activity) {
      ((Activity) mWXSDKInstance.getContext()).finish();
    }
  }


}
