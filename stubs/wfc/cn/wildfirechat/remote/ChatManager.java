// Stand-in for the IM client SDK: the client. Keeps the local store (ImStore) in step with the IM part of the stub
// server (JSON over HTTP, see the project's protocol notes): connect, a pull loop while connected, send, recall, read
// receipts, users, groups and members. Callbacks and listeners run on the main thread.
package cn.wildfirechat.remote;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.MessageStatus;
import cn.wildfirechat.message.notification.ChangeGroupNameNotificationContent;
import cn.wildfirechat.message.notification.ChangeGroupPortraitNotificationContent;
import cn.wildfirechat.message.notification.GroupAllowMemberNotificationContent;
import cn.wildfirechat.message.notification.GroupMuteMemberNotificationContent;
import cn.wildfirechat.message.notification.GroupMuteNotificationContent;
import cn.wildfirechat.message.notification.NotificationMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.ConversationSearchResult;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.ModifyGroupInfoType;
import cn.wildfirechat.model.NullGroupInfo;
import cn.wildfirechat.model.NullUserInfo;
import cn.wildfirechat.model.ReadEntry;
import cn.wildfirechat.model.UserInfo;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ChatManager {
    // connection status values (passed to the listeners and to JS as they are)
    private static final int STATUS_TOKEN_INCORRECT = -6;
    private static final int STATUS_LOGOUT = -2;
    private static final int STATUS_UNCONNECTED = -1;
    private static final int STATUS_CONNECTING = 0;
    private static final int STATUS_CONNECTED = 1;
    // error code of a call that did not reach the server
    private static final int ERROR_NETWORK = -1;
    private static final long PULL_INTERVAL_MS = 400;
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static ChatManager instance;

    private final Application app;
    private final String baseUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler workHandler;
    private final ExecutorService net = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "im-net");
        t.setDaemon(true);
        return t;
    });
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
    private final ImStore store = new ImStore();
    private final Set<String> fetchingUsers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> fetchingGroups = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    // ids the server has no group for (looked up again only on refresh)
    private final Set<String> missingGroups = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private volatile String userId;
    private volatile String token;
    private volatile int status = STATUS_UNCONNECTED;
    private volatile boolean connectCalled;
    private volatile int session;
    private volatile long cursor;
    private volatile boolean logging;
    private volatile int unreadFriendRequests;

    private final List<OnReceiveMessageListener> receiveListeners = new CopyOnWriteArrayList<>();
    private final List<OnRecallMessageListener> recallListeners = new CopyOnWriteArrayList<>();
    private final List<OnSendMessageListener> sendListeners = new CopyOnWriteArrayList<>();
    private final List<OnMessageUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private final List<OnClearMessageListener> clearListeners = new CopyOnWriteArrayList<>();
    /**
     * These are kept but never called by this class. The SDK calls them when delivery receipts
     * arrive.
     */
    private final List<OnMessageDeliverListener> deliverListeners = new CopyOnWriteArrayList<>();
    private final List<OnMessageReadListener> readListeners = new CopyOnWriteArrayList<>();
    private final List<OnDeleteMessageListener> deleteListeners = new CopyOnWriteArrayList<>();
    private final List<OnGroupMembersUpdateListener> groupMembersListeners = new CopyOnWriteArrayList<>();
    private final List<OnGroupInfoUpdateListener> groupInfoListeners = new CopyOnWriteArrayList<>();
    private final List<OnUserInfoUpdateListener> userInfoListeners = new CopyOnWriteArrayList<>();
    private final List<OnFriendUpdateListener> friendListeners = new CopyOnWriteArrayList<>();
    private final List<OnConversationInfoUpdateListener> conversationInfoListeners = new CopyOnWriteArrayList<>();
    private final List<OnRemoveConversationListener> removeConversationListeners = new CopyOnWriteArrayList<>();
    private final List<OnConnectionStatusChangeListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<OnSettingUpdateListener> settingListeners = new CopyOnWriteArrayList<>();

    private static final class ImError extends Exception {
        final int code;

        ImError(int code) {
            super("IM error " + code);
            this.code = code;
        }
    }

    private interface Task {
        void run() throws ImError;
    }

    private interface Fail {
        void onFail(int errorCode);
    }

    private ChatManager(Application app, String host) {
        this.app = app;
        String base = host.contains("://") ? host : "http://" + host;
        this.baseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        HandlerThread thread = new HandlerThread("im-work");
        thread.setDaemon(true);
        thread.start();
        workHandler = new Handler(thread.getLooper());
    }

    // host: "im.example" (then http://im.example) or a full base URL such as http://127.0.0.1:8090
    public static void init(Application app, String host) {
        if (instance != null) {
            instance.session++;
        }
        instance = new ChatManager(app, host);
    }

    public static ChatManager Instance() {
        if (instance == null) {
            throw new IllegalStateException("ChatManager.init has not run");
        }
        return instance;
    }

    public void startLog() {
        logging = true;
    }

    // ---- threads and HTTP

    public Handler getWorkHandler() {
        return workHandler;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    private void onMain(Runnable r) {
        mainHandler.post(r);
    }

    private void background(final Task task, final Fail fail) {
        net.execute(() -> {
            try {
                task.run();
            } catch (final ImError e) {
                if (fail != null) {
                    onMain(() -> fail.onFail(e.code));
                }
            }
        });
    }

    // Runs a server call off the calling thread and waits for it (for the calls that answer at once).
    private <T> T await(Callable<T> call, T fallback) {
        try {
            return net.submit(call).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            return fallback;
        }
    }

    private JSONObject post(String path, JSONObject body) throws ImError {
        Request.Builder request = new Request.Builder().url(baseUrl + path).post(RequestBody.create(JSON_TYPE, body.toJSONString()));
        if (token != null) {
            request.header("token", token);
        }
        try (Response response = http.newCall(request.build()).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (logging && !path.equals("/im/pull")) {
                Log.d("ChatManager", path + " " + body + " -> " + response.code() + " " + text);
            }
            JSONObject answer = text.trim().startsWith("{") ? JSON.parseObject(text) : new JSONObject();
            if (!response.isSuccessful()) {
                throw new ImError(answer.containsKey("code") ? answer.getIntValue("code") : response.code());
            }
            return answer;
        } catch (IOException | RuntimeException e) {
            if (logging) {
                Log.d("ChatManager", path + " failed", e);
            }
            throw new ImError(ERROR_NETWORK);
        }
    }

    private static JSONObject body(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    // ---- connection

    public String getClientId() {
        SharedPreferences prefs = app.getSharedPreferences("im_client", 0);
        String clientId = prefs.getString("clientId", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString("clientId", clientId).commit();
        }
        return clientId;
    }

    /**
     * Only logs the token, and only when logging is on. The SDK hands the token to the IM server
     * so that pushes reach this device.
     */
    public void setDeviceToken(String token, int pushType) {
        if (logging) {
            Log.d("ChatManager", "device token " + token + " push type " + pushType);
        }
    }

    public boolean connect(final String userId, final String token) {
        if (userId == null || token == null) {
            return false;
        }
        if (!userId.equals(this.userId)) {
            store.clear();
            missingGroups.clear();
            cursor = 0;
        }
        this.userId = userId;
        this.token = token;
        connectCalled = true;
        final int s = ++session;
        final String clientId = getClientId();
        setStatus(STATUS_CONNECTING);
        net.execute(() -> {
            try {
                post("/im/connect", body("userId", userId, "token", token, "clientId", clientId));
            } catch (ImError e) {
                if (s == session) {
                    setStatus(e.code == 401 ? STATUS_TOKEN_INCORRECT : STATUS_UNCONNECTED);
                }
                return;
            }
            if (s != session) {
                return;
            }
            setStatus(STATUS_CONNECTED);
            fetchUsers(Collections.singletonList(userId), false);
            pollLoop(s);
        });
        return true;
    }

    /**
     * disablePush is ignored here; in the SDK it stops pushes to this device after logout.
     */
    public void disconnect(boolean disablePush, boolean clearSession) {
        session++;
        if (clearSession) {
            store.clear();
            cursor = 0;
        }
        setStatus(STATUS_LOGOUT);
    }

    /**
     * True once connect has run with a user and token, even if connecting failed, and it stays
     * true after disconnect. The SDK instead reports whether its IM service is bound.
     */
    public boolean isIMServiceConnected() {
        return connectCalled;
    }

    public int getConnectionStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    private void setStatus(final int newStatus) {
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        onMain(() -> {
            for (OnConnectionStatusChangeListener l : connectionListeners) {
                l.onConnectionStatusChange(newStatus);
            }
        });
    }

    private void pollLoop(int s) {
        while (s == session) {
            try {
                pull(s);
                if (s == session) {
                    setStatus(STATUS_CONNECTED);
                }
            } catch (ImError e) {
                if (s != session) {
                    return;
                }
                if (e.code == 401) {
                    setStatus(STATUS_TOKEN_INCORRECT);
                    return;
                }
                setStatus(STATUS_UNCONNECTED);
            }
            try {
                Thread.sleep(PULL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void pull(int s) throws ImError {
        JSONObject answer = post("/im/pull", body("cursor", cursor));
        if (s != session) {
            return;
        }
        JSONArray events = answer.getJSONArray("events");
        final List<Message> received = new ArrayList<>();
        final List<ReadEntry> reads = new ArrayList<>();
        for (int i = 0; events != null && i < events.size(); i++) {
            JSONObject event = events.getJSONObject(i);
            String kind = event.getString("kind");
            if ("message".equals(kind)) {
                Message m = store.receive(store.messageFromJson(event.getJSONObject("message"), userId), userId);
                if (m != null) {
                    received.add(m);
                }
                continue;
            }
            deliverReceived(received);
            if ("recall".equals(kind)) {
                final Message m = store.recall(event.getLongValue("messageUid"), event.getString("operatorId"), userId);
                if (m != null) {
                    fireRecall(m);
                }
            } else if ("read".equals(kind)) {
                reads.add(store.read(event, userId));
            } else if ("groupMembers".equals(kind)) {
                fetchMembers(event.getString("groupId"), true);
            } else if ("groupInfo".equals(kind)) {
                fetchGroup(event.getString("groupId"), true);
            } else if ("friendRequest".equals(kind)) {
                onMain(() -> {
                    for (OnFriendUpdateListener l : friendListeners) {
                        // Always an empty list here; the SDK passes the users whose requests are
                        // new.
                        l.onFriendRequestUpdate(new ArrayList<String>());
                    }
                });
            } else if ("userInfo".equals(kind)) {
                fetchUsers(Collections.singletonList(event.getString("uid")), true);
            }
        }
        deliverReceived(received);
        if (!reads.isEmpty()) {
            onMain(() -> {
                for (OnMessageReadListener l : readListeners) {
                    l.onMessageRead(reads);
                }
            });
        }
        cursor = answer.getLongValue("cursor");
    }

    // Hands the received messages to the listeners, then fetches their unknown senders and groups.
    private void deliverReceived(List<Message> received) {
        if (received.isEmpty()) {
            return;
        }
        final List<Message> batch = new ArrayList<>(received);
        received.clear();
        onMain(() -> {
            for (OnReceiveMessageListener l : receiveListeners) {
                // hasMore is always false here, even when one pull returns many messages. The SDK
                // sets it while more messages are still being synced.
                l.onReceiveMessage(batch, false);
            }
        });
        List<String> uids = new ArrayList<>();
        for (Message m : batch) {
            uids.add(m.sender);
            if (m.conversation.type == Conversation.ConversationType.Single) {
                uids.add(m.conversation.target);
            } else if (!store.hasGroup(m.conversation.target)) {
                fetchGroup(m.conversation.target, false);
            }
        }
        List<String> unknown = store.unknownUsers(uids);
        if (!unknown.isEmpty()) {
            fetchUsers(unknown, false);
        }
    }

    // ---- content types

    public void registerMessageContent(Class<? extends MessageContent> cls) {
        store.register(cls);
    }

    // ---- users

    // Fetches users from the server (on the calling thread); fires onUserInfoUpdate for those new or changed, or for
    // all of them when `always`.
    private List<UserInfo> fetchUsers(List<String> uids, boolean always) {
        List<UserInfo> users = new ArrayList<>();
        try {
            JSONArray list = post("/im/users", body("uids", uids)).getJSONArray("users");
            for (int i = 0; list != null && i < list.size(); i++) {
                users.add(list.getObject(i, UserInfo.class));
            }
        } catch (ImError e) {
            return users;
        }
        List<UserInfo> changed = store.putUsers(users);
        final List<UserInfo> event = always ? copies(users) : changed;
        if (!event.isEmpty()) {
            onMain(() -> {
                for (OnUserInfoUpdateListener l : userInfoListeners) {
                    l.onUserInfoUpdate(event);
                }
            });
        }
        return users;
    }

    private static List<UserInfo> copies(List<UserInfo> users) {
        List<UserInfo> result = new ArrayList<>();
        for (UserInfo u : users) {
            result.add(ImStore.copy(u));
        }
        return result;
    }

    private void fetchUserLater(final String uid) {
        if (uid == null || !fetchingUsers.add(uid)) {
            return;
        }
        net.execute(() -> {
            try {
                fetchUsers(Collections.singletonList(uid), false);
            } finally {
                fetchingUsers.remove(uid);
            }
        });
    }

    // The cached user (a copy), or a NullUserInfo; a miss or refresh fetches it in the background, and
    // onUserInfoUpdate follows when it is new or changed.
    public UserInfo getUserInfo(String uid, boolean refresh) {
        UserInfo u = store.user(uid);
        if (u == null || refresh) {
            fetchUserLater(uid);
        }
        return u == null ? new NullUserInfo(uid) : u;
    }

    // As getUserInfo, with the member's alias in the group as display name when it has one.
    public UserInfo getUserInfo(String uid, String groupId, boolean refresh) {
        UserInfo u = getUserInfo(uid, refresh);
        if (groupId != null) {
            GroupMember m = findMember(store.members(groupId), uid);
            if (m != null && m.alias != null && !m.alias.isEmpty()) {
                u.displayName = m.alias;
            }
        }
        return u;
    }

    public void getUserInfo(final String uid, boolean refresh, final GetUserInfoCallback callback) {
        final UserInfo cached = store.user(uid);
        if (cached != null && !refresh) {
            onMain(() -> callback.onSuccess(cached));
            return;
        }
        background(() -> {
            List<UserInfo> users = fetchUsers(Collections.singletonList(uid), false);
            if (users.isEmpty()) {
                throw new ImError(404);
            }
            final UserInfo u = ImStore.copy(users.get(0));
            onMain(() -> callback.onSuccess(u));
        }, callback::onFail);
    }

    public List<UserInfo> getUserInfos(List<String> uids, String groupId) {
        List<UserInfo> result = new ArrayList<>();
        for (String uid : uids) {
            result.add(getUserInfo(uid, groupId, false));
        }
        return result;
    }

    public String getUserDisplayName(String uid) {
        UserInfo u = getUserInfo(uid, false);
        return u.displayName != null && !u.displayName.isEmpty() ? u.displayName : u.name != null ? u.name : uid;
    }

    // ---- groups

    // Fetches a group (on the calling thread) and keeps it; fires onGroupInfoUpdate when it is new or changed, or
    // always when `always`. Null when the server has none.
    private GroupInfo fetchGroup(String groupId, boolean always) {
        GroupInfo g;
        try {
            g = post("/im/group", body("groupId", groupId)).toJavaObject(GroupInfo.class);
        } catch (ImError e) {
            if (e.code == 404) {
                missingGroups.add(groupId);
            }
            return null;
        }
        missingGroups.remove(groupId);
        if (store.putGroup(g) || always) {
            final List<GroupInfo> event = Collections.singletonList(ImStore.copy(g));
            onMain(() -> {
                for (OnGroupInfoUpdateListener l : groupInfoListeners) {
                    l.onGroupInfoUpdate(event);
                }
            });
        }
        return ImStore.copy(g);
    }

    // The cached group (a copy), or a NullGroupInfo; a miss or refresh fetches it in the background.
    public GroupInfo getGroupInfo(final String groupId, boolean refresh) {
        GroupInfo g = store.group(groupId);
        if ((g == null && !missingGroups.contains(groupId) || refresh) && groupId != null && fetchingGroups.add(groupId)) {
            net.execute(() -> {
                try {
                    fetchGroup(groupId, false);
                } finally {
                    fetchingGroups.remove(groupId);
                }
            });
        }
        return g == null ? new NullGroupInfo(groupId) : g;
    }

    public void getGroupInfo(final String groupId, boolean refresh, final GetGroupInfoCallback callback) {
        final GroupInfo cached = store.group(groupId);
        if (cached != null && !refresh) {
            onMain(() -> callback.onSuccess(cached));
            return;
        }
        background(() -> {
            final GroupInfo g = fetchGroup(groupId, false);
            if (g == null) {
                throw new ImError(404);
            }
            onMain(() -> callback.onSuccess(g));
        }, callback::onFail);
    }

    // Fetches the members (on the calling thread) and keeps them; fires onGroupMembersUpdate when they are new or
    // changed, or always when `always`.
    private List<GroupMember> fetchMembers(final String groupId, boolean always) throws ImError {
        JSONArray list = post("/im/group/members", body("groupId", groupId)).getJSONArray("members");
        List<GroupMember> members = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i++) {
            members.add(ImStore.memberFromJson(list.getJSONObject(i)));
        }
        if (store.putMembers(groupId, members) || always) {
            final List<GroupMember> event = store.members(groupId);
            onMain(() -> {
                for (OnGroupMembersUpdateListener l : groupMembersListeners) {
                    l.onGroupMembersUpdate(groupId, event);
                }
            });
        }
        return store.members(groupId);
    }

    // The cached members; when none are cached yet they are fetched first (an empty list if that fails).
    public List<GroupMember> getGroupMembers(final String groupId, boolean refresh) {
        List<GroupMember> members = store.members(groupId);
        if (members != null && !refresh) {
            return members;
        }
        // Unlike the SDK, which answers from its local store and updates in the background, a miss
        // or refresh here blocks the calling thread on the server for up to 30 seconds.
        // getGroupMember and getGroupMembersByType inherit this.
        List<GroupMember> fetched = await(() -> fetchMembers(groupId, false), null);
        return fetched != null ? fetched : members != null ? members : new ArrayList<GroupMember>();
    }

    public void getGroupMembers(final String groupId, boolean refresh, final GetGroupMembersCallback callback) {
        final List<GroupMember> cached = store.members(groupId);
        if (cached != null && !refresh) {
            onMain(() -> callback.onSuccess(cached));
            return;
        }
        background(() -> {
            final List<GroupMember> members = fetchMembers(groupId, false);
            onMain(() -> callback.onSuccess(members));
        }, callback::onFail);
    }

    private static GroupMember findMember(List<GroupMember> members, String memberId) {
        if (members != null) {
            for (GroupMember m : members) {
                if (m.memberId.equals(memberId)) {
                    return m;
                }
            }
        }
        return null;
    }

    public GroupMember getGroupMember(String groupId, String memberId) {
        return findMember(getGroupMembers(groupId, false), memberId);
    }

    public List<GroupMember> getGroupMembersByType(String groupId, GroupMember.GroupMemberType type) {
        List<GroupMember> result = new ArrayList<>();
        for (GroupMember m : getGroupMembers(groupId, false)) {
            if (m.type == type) {
                result.add(m);
            }
        }
        return result;
    }

    // The member's alias in the group, else the user's name (from the cache only).
    public String getGroupMemberDisplayName(String groupId, String memberId) {
        GroupMember m = findMember(store.members(groupId), memberId);
        if (m != null && m.alias != null && !m.alias.isEmpty()) {
            return m.alias;
        }
        return getUserDisplayName(memberId);
    }

    public void muteGroupMember(final String groupId, final boolean isSet, final List<String> memberIds, final List<Integer> notifyLines,
                                final MessageContent notifyMsg, final GeneralCallback callback) {
        background(() -> {
            post("/im/group/mute", body("groupId", groupId, "isSet", isSet, "memberIds", memberIds));
            store.setMemberType(groupId, memberIds, isSet ? GroupMember.GroupMemberType.Muted : GroupMember.GroupMemberType.Normal);
            GroupMuteMemberNotificationContent n = new GroupMuteMemberNotificationContent();
            n.groupId = groupId;
            n.operator = userId;
            n.type = isSet ? 1 : 0;
            n.memberIds = memberIds;
            succeeded(callback, groupId, notifyLines, notifyMsg != null ? notifyMsg : n);
        }, callback == null ? null : callback::onFail);
    }

    public void allowGroupMember(final String groupId, final boolean isSet, final List<String> memberIds, final List<Integer> notifyLines,
                                 final MessageContent notifyMsg, final GeneralCallback callback) {
        background(() -> {
            post("/im/group/allow", body("groupId", groupId, "isSet", isSet, "memberIds", memberIds));
            store.setMemberType(groupId, memberIds, isSet ? GroupMember.GroupMemberType.Allowed : GroupMember.GroupMemberType.Normal);
            GroupAllowMemberNotificationContent n = new GroupAllowMemberNotificationContent();
            n.groupId = groupId;
            n.operator = userId;
            n.type = isSet ? 1 : 0;
            n.memberIds = memberIds;
            succeeded(callback, groupId, notifyLines, notifyMsg != null ? notifyMsg : n);
        }, callback == null ? null : callback::onFail);
    }

    public void modifyGroupInfo(final String groupId, final ModifyGroupInfoType type, final String newValue, final List<Integer> lines,
                                final MessageContent notifyMsg, final GeneralCallback callback) {
        background(() -> {
            post("/im/group/modify", body("groupId", groupId, "type", type.value(), "value", newValue));
            MessageContent n = notifyMsg;
            if (type == ModifyGroupInfoType.Modify_Group_Mute) {
                int mute = Integer.parseInt(newValue);
                store.setGroupMute(groupId, mute);
                GroupMuteNotificationContent c = new GroupMuteNotificationContent();
                c.groupId = groupId;
                c.operator = userId;
                c.type = mute;
                n = n != null ? n : c;
            } else if (type == ModifyGroupInfoType.Modify_Group_Name) {
                ChangeGroupNameNotificationContent c = new ChangeGroupNameNotificationContent();
                c.groupId = groupId;
                c.operator = userId;
                c.name = newValue;
                n = n != null ? n : c;
            } else if (type == ModifyGroupInfoType.Modify_Group_Portrait) {
                ChangeGroupPortraitNotificationContent c = new ChangeGroupPortraitNotificationContent();
                c.groupId = groupId;
                c.operator = userId;
                n = n != null ? n : c;
            }
            fetchGroup(groupId, false);
            succeeded(callback, groupId, lines, n);
        }, callback == null ? null : callback::onFail);
    }

    // After a group change: the callback, then the notification message to the group on each line (0 when none given).
    private void succeeded(final GeneralCallback callback, String groupId, List<Integer> lines, MessageContent notification) {
        if (callback != null) {
            onMain(() -> callback.onSuccess());
        }
        if (notification == null) {
            return;
        }
        if (notification instanceof NotificationMessageContent) {
            ((NotificationMessageContent) notification).fromSelf = true;
        }
        // Each line gets its own message, sent by this client through sendMessage after the change
        // has succeeded. In the SDK, notifyLines and notifyMsg go to the server with the change
        // itself, and the server sends the notification.
        for (int line : lines == null || lines.isEmpty() ? Collections.singletonList(0) : lines) {
            Message m = new Message();
            m.conversation = new Conversation(Conversation.ConversationType.Group, groupId, line);
            m.content = notification;
            sendMessage(m, null);
        }
    }

    // ---- friend requests

    public int getUnreadFriendRequestStatus() {
        // Asks the server and blocks the calling thread for up to 30 seconds, keeping the last
        // count on failure. The SDK reads its local count.
        unreadFriendRequests = await(() -> post("/im/friend/unread", new JSONObject()).getIntValue("count"), unreadFriendRequests);
        return unreadFriendRequests;
    }

    public boolean clearUnreadFriendRequestStatus() {
        boolean ok = await(() -> {
            post("/im/friend/clear", new JSONObject());
            return true;
        }, false);
        if (ok) {
            unreadFriendRequests = 0;
        }
        return ok;
    }

    // ---- conversations

    public List<ConversationInfo> getConversationList(List<Conversation.ConversationType> types, List<Integer> lines) {
        return store.conversations(types, lines);
    }

    public ConversationInfo getConversation(Conversation conversation) {
        return store.conversation(conversation);
    }

    public List<ConversationSearchResult> searchConversation(String keyword, List<Conversation.ConversationType> types, List<Integer> lines) {
        List<ConversationSearchResult> result = new ArrayList<>();
        for (Conversation c : store.searchConversations(keyword, types, lines)) {
            ConversationSearchResult r = new ConversationSearchResult();
            r.conversation = c;
            result.add(r);
        }
        return result;
    }

    private interface InfoEvent {
        void fire(OnConversationInfoUpdateListener l, ConversationInfo info);
    }

    private void fireInfo(final ConversationInfo info, final InfoEvent event, final boolean setting) {
        onMain(() -> {
            for (OnConversationInfoUpdateListener l : conversationInfoListeners) {
                event.fire(l, info);
            }
            if (setting) {
                for (OnSettingUpdateListener l : settingListeners) {
                    l.onSettingUpdate();
                }
            }
        });
    }

    public void clearUnreadStatus(Conversation conversation) {
        ConversationInfo[] info = new ConversationInfo[1];
        final long readDt = store.clearUnread(conversation, info);
        if (info[0] == null) {
            return;
        }
        fireInfo(info[0], (l, i) -> l.onConversationUnreadStatusClear(i), false);
        if (readDt > 0) {
            final JSONObject body = body("conversation", ImStore.toJson(conversation), "readDt", readDt);
            background(() -> post("/im/read", body), null);
        }
    }

    public void removeConversation(final Conversation conversation, boolean clearMsg) {
        store.removeConversation(conversation, clearMsg);
        onMain(() -> {
            for (OnRemoveConversationListener l : removeConversationListeners) {
                l.onConversationRemove(conversation);
            }
        });
    }

    /**
     * Changes only the local store. The SDK also saves top and silent as user settings on the
     * server, so they follow the user to other devices.
     */
    public void setConversationTop(Conversation conversation, final boolean top) {
        fireInfo(store.setTop(conversation, top), (l, info) -> l.onConversationTopUpdate(info, top), true);
    }

    public void setConversationTop(Conversation conversation, boolean top, final GeneralCallback callback) {
        setConversationTop(conversation, top);
        if (callback != null) {
            onMain(() -> callback.onSuccess());
        }
    }

    /**
     * Local only here as well, not saved on the server as the SDK does.
     */
    public void setConversationSilent(Conversation conversation, final boolean silent) {
        fireInfo(store.setSilent(conversation, silent), (l, info) -> l.onConversationSilentUpdate(info, silent), true);
    }

    public void setConversationDraft(Conversation conversation, final String draft) {
        if (draft == null && !store.exists(conversation)) {
            return;
        }
        fireInfo(store.setDraft(conversation, draft, System.currentTimeMillis()), (l, info) -> l.onConversationDraftUpdate(info, draft), false);
    }

    // uid -> time up to which that user has read the conversation
    public Map<String, Long> getConversationRead(Conversation conversation) {
        return store.reads(conversation);
    }

    public void clearMessages(final Conversation conversation) {
        store.clearMessages(conversation);
        onMain(() -> {
            for (OnClearMessageListener l : clearListeners) {
                l.onClearMessage(conversation);
            }
        });
    }

    // ---- messages

    // Fills msg in place: messageId, direction and status Sending now; status, messageUid and serverTime when the
    // server answers.
    public void sendMessage(final Message msg, final SendMessageCallback callback) {
        if (msg.sender == null) {
            msg.sender = userId;
        }
        msg.messageUid = 0;
        msg.serverTime = System.currentTimeMillis();
        final JSONObject body = body("conversation", ImStore.toJson(msg.conversation), "payload", ImStore.toJson(msg.content.encode()),
                "toUsers", msg.toUsers);
        store.saveSending(msg);
        final long savedTime = msg.serverTime;
        onMain(() -> {
            if (callback != null) {
                callback.onPrepare(msg.messageId, savedTime);
            }
            for (OnSendMessageListener l : sendListeners) {
                l.onSendPrepare(msg, savedTime);
            }
        });
        net.execute(() -> {
            try {
                JSONObject answer = post("/im/send", body);
                final long uid = answer.getLongValue("messageUid");
                final long time = answer.getLongValue("serverTime");
                store.sendResult(msg.messageId, uid, time, true);
                onMain(() -> {
                    msg.messageUid = uid;
                    msg.serverTime = time;
                    msg.status = MessageStatus.Sent;
                    if (callback != null) {
                        callback.onSuccess(uid, time);
                    }
                    for (OnSendMessageListener l : sendListeners) {
                        l.onSendSuccess(msg);
                    }
                });
            } catch (final ImError e) {
                store.sendResult(msg.messageId, 0, 0, false);
                onMain(() -> {
                    msg.status = MessageStatus.Send_Failure;
                    if (callback != null) {
                        callback.onFail(e.code);
                    }
                    for (OnSendMessageListener l : sendListeners) {
                        l.onSendFail(msg, e.code);
                    }
                });
            }
        });
    }

    public Message getMessage(long messageId) {
        return store.message(messageId);
    }

    // Oldest first. before: older than the message fromIndex (0, -2 or Long.MAX_VALUE: the newest); else newer.
    public List<Message> getMessages(Conversation conversation, long fromIndex, boolean before, int count, String withUser) {
        return store.page(conversation, null, withUser, fromIndex, before, count, new boolean[1]);
    }

    public void getMessages(Conversation conversation, long fromIndex, boolean before, int count, String withUser,
                            GetMessageCallback callback) {
        getMessagesByMessageStatus(conversation, null, fromIndex, before, count, withUser, callback);
    }

    public void getMessagesByMessageStatus(final Conversation conversation, final List<Integer> statuses, final long fromIndex,
                                           final boolean before, final int count, final String withUser,
                                           final GetMessageCallback callback) {
        workHandler.post(() -> {
            final boolean[] hasMore = new boolean[1];
            final List<Message> messages = store.page(conversation, statuses, withUser, fromIndex, before, count, hasMore);
            onMain(() -> callback.onSuccess(messages, hasMore[0]));
        });
    }

    // Messages before beforeMessageUid (0 or Long.MAX_VALUE: the newest) from the server, kept locally; oldest first.
    public void getRemoteMessages(final Conversation conversation, final long beforeMessageUid, final int count,
                                  final GetRemoteMessageCallback callback) {
        background(() -> {
            long before = beforeMessageUid == Long.MAX_VALUE ? 0 : beforeMessageUid;
            JSONArray list = post("/im/history", body("conversation", ImStore.toJson(conversation), "beforeUid", before,
                    "count", count)).getJSONArray("messages");
            List<Message> fetched = new ArrayList<>();
            for (int i = 0; list != null && i < list.size(); i++) {
                fetched.add(store.messageFromJson(list.getJSONObject(i), userId));
            }
            final List<Message> messages = store.history(fetched);
            onMain(() -> callback.onSuccess(messages));
        }, callback::onFail);
    }

    public List<Message> searchMessage(Conversation conversation, String keyword, boolean desc, int limit, int offset) {
        return store.search(conversation, keyword, desc, limit, offset);
    }

    public boolean deleteMessage(Message message) {
        final Message removed = store.delete(message);
        if (removed == null) {
            return false;
        }
        onMain(() -> {
            for (OnDeleteMessageListener l : deleteListeners) {
                l.onDeleteMessage(removed);
            }
        });
        return true;
    }

    // On success message.content becomes the RecallMessageContent, and the recall listeners hear of it.
    public void recallMessage(final Message message, final GeneralCallback callback) {
        background(() -> {
            String operatorId = post("/im/recall", body("messageUid", message.messageUid)).getString("operatorId");
            final Message recalled = store.recall(message.messageUid, operatorId != null ? operatorId : userId, userId);
            final Message current = recalled != null ? recalled : store.messageByUid(message.messageUid);
            onMain(() -> {
                if (current != null) {
                    message.content = current.content;
                }
                callback.onSuccess();
            });
            if (recalled != null) {
                fireRecall(recalled);
            }
        }, callback::onFail);
    }

    private void fireRecall(final Message m) {
        onMain(() -> {
            for (OnRecallMessageListener l : recallListeners) {
                l.onRecallMessage(m);
            }
        });
    }

    public void updateMessage(long messageId, MessageContent newContent) {
        final Message updated = store.update(messageId, newContent);
        if (updated == null) {
            return;
        }
        onMain(() -> {
            for (OnMessageUpdateListener l : updateListeners) {
                l.onMessageUpdate(updated);
            }
        });
    }

    public void setMediaMessagePlayed(long messageId) {
        store.setStatus(messageId, MessageStatus.Played);
    }

    // ---- listeners

    public void addOnReceiveMessageListener(OnReceiveMessageListener l) {
        add(receiveListeners, l);
    }

    public void removeOnReceiveMessageListener(OnReceiveMessageListener l) {
        receiveListeners.remove(l);
    }

    public void addRecallMessageListener(OnRecallMessageListener l) {
        add(recallListeners, l);
    }

    public void removeRecallMessageListener(OnRecallMessageListener l) {
        recallListeners.remove(l);
    }

    public void addSendMessageListener(OnSendMessageListener l) {
        add(sendListeners, l);
    }

    public void removeSendMessageListener(OnSendMessageListener l) {
        sendListeners.remove(l);
    }

    public void addOnMessageUpdateListener(OnMessageUpdateListener l) {
        add(updateListeners, l);
    }

    public void removeOnMessageUpdateListener(OnMessageUpdateListener l) {
        updateListeners.remove(l);
    }

    public void addClearMessageListener(OnClearMessageListener l) {
        add(clearListeners, l);
    }

    public void removeClearMessageListener(OnClearMessageListener l) {
        clearListeners.remove(l);
    }

    public void addMessageDeliverListener(OnMessageDeliverListener l) {
        add(deliverListeners, l);
    }

    public void removeMessageDeliverListener(OnMessageDeliverListener l) {
        deliverListeners.remove(l);
    }

    public void addMessageReadListener(OnMessageReadListener l) {
        add(readListeners, l);
    }

    public void removeMessageReadListener(OnMessageReadListener l) {
        readListeners.remove(l);
    }

    public void addDeleteMessageListener(OnDeleteMessageListener l) {
        add(deleteListeners, l);
    }

    public void removeDeleteMessageListener(OnDeleteMessageListener l) {
        deleteListeners.remove(l);
    }

    public void addGroupMembersUpdateListener(OnGroupMembersUpdateListener l) {
        add(groupMembersListeners, l);
    }

    public void removeGroupMembersUpdateListener(OnGroupMembersUpdateListener l) {
        groupMembersListeners.remove(l);
    }

    public void addGroupInfoUpdateListener(OnGroupInfoUpdateListener l) {
        add(groupInfoListeners, l);
    }

    public void removeGroupInfoUpdateListener(OnGroupInfoUpdateListener l) {
        groupInfoListeners.remove(l);
    }

    public void addUserInfoUpdateListener(OnUserInfoUpdateListener l) {
        add(userInfoListeners, l);
    }

    public void removeUserInfoUpdateListener(OnUserInfoUpdateListener l) {
        userInfoListeners.remove(l);
    }

    public void addFriendUpdateListener(OnFriendUpdateListener l) {
        add(friendListeners, l);
    }

    public void removeFriendUpdateListener(OnFriendUpdateListener l) {
        friendListeners.remove(l);
    }

    public void addConversationInfoUpdateListener(OnConversationInfoUpdateListener l) {
        add(conversationInfoListeners, l);
    }

    public void removeConversationInfoUpdateListener(OnConversationInfoUpdateListener l) {
        conversationInfoListeners.remove(l);
    }

    public void addRemoveConversationListener(OnRemoveConversationListener l) {
        add(removeConversationListeners, l);
    }

    public void removeRemoveConversationListener(OnRemoveConversationListener l) {
        removeConversationListeners.remove(l);
    }

    public void addConnectionChangeListener(OnConnectionStatusChangeListener l) {
        add(connectionListeners, l);
    }

    public void removeConnectionChangeListener(OnConnectionStatusChangeListener l) {
        connectionListeners.remove(l);
    }

    public void addSettingUpdateListener(OnSettingUpdateListener l) {
        add(settingListeners, l);
    }

    private static <T> void add(List<T> listeners, T l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }
}
