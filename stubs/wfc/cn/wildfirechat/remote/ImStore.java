// Stand-in for the IM client SDK: the local store in memory (conversations, messages, users, groups, members, read
// maps), the registry of content types, and the JSON shapes of the IM server protocol. Every method is synchronized;
// what it hands out are copies.
package cn.wildfirechat.remote;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.wildfirechat.message.CardMessageContent;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.StickerMessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.message.TypingMessageContent;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.MessageStatus;
import cn.wildfirechat.message.core.PersistFlag;
import cn.wildfirechat.message.notification.AddGroupMemberNotificationContent;
import cn.wildfirechat.message.notification.ChangeGroupNameNotificationContent;
import cn.wildfirechat.message.notification.ChangeGroupPortraitNotificationContent;
import cn.wildfirechat.message.notification.CreateGroupNotificationContent;
import cn.wildfirechat.message.notification.GroupAllowMemberNotificationContent;
import cn.wildfirechat.message.notification.GroupMuteMemberNotificationContent;
import cn.wildfirechat.message.notification.GroupMuteNotificationContent;
import cn.wildfirechat.message.notification.KickoffGroupMemberNotificationContent;
import cn.wildfirechat.message.notification.KickoffGroupMemberVisibleNotificationContent;
import cn.wildfirechat.message.notification.NotificationMessageContent;
import cn.wildfirechat.message.notification.QuitGroupNotificationContent;
import cn.wildfirechat.message.notification.QuitGroupVisibleNotificationContent;
import cn.wildfirechat.message.notification.RecallMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.ReadEntry;
import cn.wildfirechat.model.UnreadCount;
import cn.wildfirechat.model.UserInfo;

/**
 * Keeps the whole client state in plain maps guarded by the object's lock. Conversations are kept
 * in insertion order, each conversation key has one message list sorted by time, with an id index
 * beside it, and users, groups and members are cached. Server JSON is turned into messages here,
 * and a single chat aimed at the local user is re-targeted to the other side. Unlike the real
 * client SDK, which keeps conversations and messages in an on-device database, nothing here
 * outlives the process or a call to clear.
 */
final class ImStore {
    private static final class Conv {
        Conversation conversation;
        boolean top;
        boolean silent;
        String draft;
        long draftTime;
        long myReadDt;
        UnreadCount unread = new UnreadCount();
        Map<String, Long> reads = new HashMap<>();
    }

    // A payload of a type nobody registered: kept as it came.
    private static final class UnknownContent extends MessageContent {
        MessagePayload payload;

        @Override
        public MessagePayload encode() {
            return payload;
        }

        @Override
        public void decode(MessagePayload payload) {
            this.payload = payload;
        }

        @Override
        public String digest(Message message) {
            return "[未知消息]";
        }

        @Override
        public int getMessageContentType() {
            return payload == null ? 0 : payload.contentType;
        }
    }

    private static final Comparator<Message> BY_TIME = (a, b) -> {
        if (a.serverTime != b.serverTime) {
            return a.serverTime < b.serverTime ? -1 : 1;
        }
        return Long.compare(a.messageId, b.messageId);
    };

    private final Map<Integer, Class<? extends MessageContent>> registry = new HashMap<>();
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    // per conversation key, sorted by server time then id
    private final Map<String, List<Message>> messages = new HashMap<>();
    private final Map<Long, Message> byId = new HashMap<>();
    private final Map<String, UserInfo> users = new HashMap<>();
    private final Map<String, GroupInfo> groups = new HashMap<>();
    private final Map<String, List<GroupMember>> members = new HashMap<>();
    private long nextId = 1;

    ImStore() {
        Class<?>[] builtIn = {TextMessageContent.class, CardMessageContent.class, StickerMessageContent.class,
                TypingMessageContent.class, RecallMessageContent.class, CreateGroupNotificationContent.class,
                AddGroupMemberNotificationContent.class, KickoffGroupMemberNotificationContent.class,
                KickoffGroupMemberVisibleNotificationContent.class, QuitGroupNotificationContent.class,
                QuitGroupVisibleNotificationContent.class, ChangeGroupNameNotificationContent.class,
                ChangeGroupPortraitNotificationContent.class, GroupMuteNotificationContent.class,
                GroupMuteMemberNotificationContent.class, GroupAllowMemberNotificationContent.class};
        for (Class<?> c : builtIn) {
            register(c.asSubclass(MessageContent.class));
        }
    }

    // ---- content registry

    synchronized void register(Class<? extends MessageContent> cls) {
        ContentTag tag = cls.getAnnotation(ContentTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(cls.getName() + " has no @ContentTag");
        }
        registry.put(tag.type(), cls);
    }

    synchronized MessageContent decode(MessagePayload payload) {
        MessageContent content;
        try {
            Class<? extends MessageContent> cls = registry.get(payload.contentType);
            content = cls == null ? new UnknownContent() : cls.newInstance();
        } catch (Exception e) {
            content = new UnknownContent();
        }
        content.mentionedType = payload.mentionedType;
        content.mentionedTargets = payload.mentionedTargets;
        content.extra = payload.extra;
        content.pushContent = payload.pushContent;
        content.decode(payload);
        return content;
    }

    static PersistFlag flag(MessageContent content) {
        ContentTag tag = content.getClass().getAnnotation(ContentTag.class);
        return tag == null ? PersistFlag.Persist : tag.flag();
    }

    // ---- JSON shapes of the protocol

    static JSONObject toJson(Conversation c) {
        JSONObject o = new JSONObject();
        o.put("type", c.type.getValue());
        o.put("target", c.target);
        o.put("line", c.line);
        return o;
    }

    static Conversation conversationFromJson(JSONObject o) {
        return new Conversation(Conversation.ConversationType.type(o.getIntValue("type")), o.getString("target"), o.getIntValue("line"));
    }

    static JSONObject toJson(MessagePayload p) {
        JSONObject o = new JSONObject();
        o.put("contentType", p.contentType);
        o.put("searchableContent", p.searchableContent);
        o.put("pushContent", p.pushContent);
        o.put("content", p.content);
        o.put("binaryContent", p.binaryContent == null ? null : Base64.encodeToString(p.binaryContent, Base64.NO_WRAP));
        o.put("mentionedType", p.mentionedType);
        o.put("mentionedTargets", p.mentionedTargets);
        o.put("extra", p.extra);
        o.put("remoteMediaUrl", p.remoteMediaUrl);
        o.put("mediaType", p.mediaType);
        return o;
    }

    static MessagePayload payloadFromJson(JSONObject o) {
        MessagePayload p = new MessagePayload();
        p.contentType = o.getIntValue("contentType");
        p.searchableContent = o.getString("searchableContent");
        p.pushContent = o.getString("pushContent");
        p.content = o.getString("content");
        String binary = o.getString("binaryContent");
        p.binaryContent = binary == null ? null : Base64.decode(binary, Base64.DEFAULT);
        p.mentionedType = o.getIntValue("mentionedType");
        JSONArray targets = o.getJSONArray("mentionedTargets");
        p.mentionedTargets = targets == null ? null : targets.toJavaList(String.class);
        p.extra = o.getString("extra");
        p.remoteMediaUrl = o.getString("remoteMediaUrl");
        p.mediaType = o.getIntValue("mediaType");
        return p;
    }

    // A message from the server as the user `me` sees it: in a single chat the other side is the target.
    Message messageFromJson(JSONObject o, String me) {
        Message m = new Message();
        m.messageUid = o.getLongValue("messageUid");
        m.serverTime = o.getLongValue("serverTime");
        m.sender = o.getString("sender");
        m.conversation = conversationFromJson(o.getJSONObject("conversation"));
        if (m.conversation.type == Conversation.ConversationType.Single && m.conversation.target.equals(me) && !me.equals(m.sender)) {
            m.conversation.target = m.sender;
        }
        JSONArray to = o.getJSONArray("toUsers");
        m.toUsers = to == null ? null : to.toArray(new String[0]);
        m.content = decode(payloadFromJson(o.getJSONObject("payload")));
        m.direction = me.equals(m.sender) ? MessageDirection.Send : MessageDirection.Receive;
        if (m.content instanceof NotificationMessageContent) {
            ((NotificationMessageContent) m.content).fromSelf = me.equals(m.sender);
        }
        return m;
    }

    static GroupMember memberFromJson(JSONObject o) {
        GroupMember m = new GroupMember();
        m.groupId = o.getString("groupId");
        m.memberId = o.getString("memberId");
        m.alias = o.getString("alias");
        m.type = GroupMember.GroupMemberType.type(o.getIntValue("type"));
        m.updateDt = o.getLongValue("updateDt");
        m.createDt = o.getLongValue("createDt");
        return m;
    }

    // ---- copies

    static Message copy(Message m) {
        if (m == null) {
            return null;
        }
        Message c = new Message();
        c.messageId = m.messageId;
        c.conversation = new Conversation(m.conversation.type, m.conversation.target, m.conversation.line);
        c.sender = m.sender;
        c.toUsers = m.toUsers;
        c.content = m.content;
        c.direction = m.direction;
        c.status = m.status;
        c.messageUid = m.messageUid;
        c.serverTime = m.serverTime;
        return c;
    }

    static UserInfo copy(UserInfo u) {
        return u == null ? null : JSON.parseObject(JSON.toJSONString(u), UserInfo.class);
    }

    static GroupInfo copy(GroupInfo g) {
        return g == null ? null : JSON.parseObject(JSON.toJSONString(g), GroupInfo.class);
    }

    static GroupMember copy(GroupMember m) {
        GroupMember c = new GroupMember();
        c.groupId = m.groupId;
        c.memberId = m.memberId;
        c.alias = m.alias;
        c.type = m.type;
        c.updateDt = m.updateDt;
        c.createDt = m.createDt;
        return c;
    }

    static String key(Conversation c) {
        return c.type.getValue() + "|" + c.target + "|" + c.line;
    }

    // ---- conversations

    synchronized void clear() {
        convs.clear();
        messages.clear();
        byId.clear();
        users.clear();
        groups.clear();
        members.clear();
    }

    private Conv conv(Conversation c, boolean create) {
        Conv conv = convs.get(key(c));
        if (conv == null && create) {
            conv = new Conv();
            conv.conversation = new Conversation(c.type, c.target, c.line);
            convs.put(key(c), conv);
        }
        return conv;
    }

    private List<Message> list(Conversation c) {
        List<Message> list = messages.get(key(c));
        if (list == null) {
            list = new ArrayList<>();
            messages.put(key(c), list);
        }
        return list;
    }

    private ConversationInfo info(Conv conv) {
        ConversationInfo info = new ConversationInfo();
        info.conversation = new Conversation(conv.conversation.type, conv.conversation.target, conv.conversation.line);
        List<Message> list = messages.get(key(conv.conversation));
        info.lastMessage = list == null || list.isEmpty() ? null : copy(list.get(list.size() - 1));
        info.timestamp = Math.max(info.lastMessage == null ? 0 : info.lastMessage.serverTime, conv.draft == null ? 0 : conv.draftTime);
        info.draft = conv.draft;
        info.isTop = conv.top;
        info.isSilent = conv.silent;
        info.unreadCount.unread = conv.unread.unread;
        info.unreadCount.unreadMention = conv.unread.unreadMention;
        info.unreadCount.unreadMentionAll = conv.unread.unreadMentionAll;
        return info;
    }

    // Pinned first, then the newest first.
    synchronized List<ConversationInfo> conversations(List<?> types, List<?> lines) {
        List<ConversationInfo> result = new ArrayList<>();
        for (Conv conv : convs.values()) {
            if (types.contains(conv.conversation.type) && lines.contains(conv.conversation.line)) {
                result.add(info(conv));
            }
        }
        Collections.sort(result, (a, b) -> {
            if (a.isTop != b.isTop) {
                return a.isTop ? -1 : 1;
            }
            return Long.compare(b.timestamp, a.timestamp);
        });
        return result;
    }

    synchronized ConversationInfo conversation(Conversation c) {
        Conv conv = conv(c, false);
        if (conv == null) {
            ConversationInfo info = new ConversationInfo();
            info.conversation = new Conversation(c.type, c.target, c.line);
            return info;
        }
        return info(conv);
    }

    synchronized boolean exists(Conversation c) {
        return conv(c, false) != null;
    }

    synchronized ConversationInfo setTop(Conversation c, boolean top) {
        Conv conv = conv(c, true);
        conv.top = top;
        return info(conv);
    }

    synchronized ConversationInfo setSilent(Conversation c, boolean silent) {
        Conv conv = conv(c, true);
        conv.silent = silent;
        return info(conv);
    }

    synchronized ConversationInfo setDraft(Conversation c, String draft, long now) {
        Conv conv = conv(c, true);
        conv.draft = draft == null || draft.isEmpty() ? null : draft;
        conv.draftTime = now;
        return info(conv);
    }

    // Marks received messages read; returns the time to report to the server (0 = nothing new), the info in info[0].
    synchronized long clearUnread(Conversation c, ConversationInfo[] info) {
        Conv conv = conv(c, false);
        if (conv == null) {
            return 0;
        }
        conv.unread = new UnreadCount();
        long last = 0;
        for (Message m : list(c)) {
            if (m.direction == MessageDirection.Receive) {
                if (m.status == MessageStatus.Unread) {
                    m.status = MessageStatus.Readed;
                }
                last = Math.max(last, m.serverTime);
            }
        }
        info[0] = info(conv);
        if (last <= conv.myReadDt) {
            return 0;
        }
        conv.myReadDt = last;
        return last;
    }

    synchronized void removeConversation(Conversation c, boolean clearMessages) {
        convs.remove(key(c));
        if (clearMessages) {
            clearMessages(c);
        }
    }

    synchronized void clearMessages(Conversation c) {
        Conv conv = conv(c, false);
        if (conv != null) {
            conv.unread = new UnreadCount();
        }
        List<Message> list = messages.remove(key(c));
        if (list != null) {
            for (Message m : list) {
                byId.remove(m.messageId);
            }
        }
    }

    synchronized Map<String, Long> reads(Conversation c) {
        Conv conv = conv(c, false);
        return conv == null ? new HashMap<String, Long>() : new HashMap<>(conv.reads);
    }

    // A read receipt from another user, as `me` sees it.
    synchronized ReadEntry read(JSONObject event, String me) {
        ReadEntry entry = new ReadEntry();
        entry.conversation = conversationFromJson(event.getJSONObject("conversation"));
        entry.userId = event.getString("userId");
        entry.readDt = event.getLongValue("readDt");
        if (entry.conversation.type == Conversation.ConversationType.Single && entry.conversation.target.equals(me)) {
            entry.conversation.target = entry.userId;
        }
        Conv conv = conv(entry.conversation, true);
        Long old = conv.reads.get(entry.userId);
        conv.reads.put(entry.userId, old == null ? entry.readDt : Math.max(old, entry.readDt));
        return entry;
    }

    // ---- messages

    private void insert(Message m) {
        m.messageId = nextId++;
        List<Message> list = list(m.conversation);
        list.add(m);
        Collections.sort(list, BY_TIME);
        byId.put(m.messageId, m);
        conv(m.conversation, true);
    }

    // An own message being sent: fills in id, direction and status and keeps a copy.
    synchronized void saveSending(Message m) {
        m.direction = MessageDirection.Send;
        m.status = MessageStatus.Sending;
        if (flag(m.content) == PersistFlag.Transparent) {
            return;
        }
        Message stored = copy(m);
        insert(stored);
        m.messageId = stored.messageId;
    }

    synchronized void sendResult(long messageId, long messageUid, long serverTime, boolean ok) {
        Message m = byId.get(messageId);
        if (m == null) {
            return;
        }
        m.status = ok ? MessageStatus.Sent : MessageStatus.Send_Failure;
        if (ok) {
            m.messageUid = messageUid;
            m.serverTime = serverTime;
            Collections.sort(list(m.conversation), BY_TIME);
        }
    }

    private Message byUid(long uid) {
        if (uid == 0) {
            return null;
        }
        for (Message m : byId.values()) {
            if (m.messageUid == uid) {
                return m;
            }
        }
        return null;
    }

    // A new message from the server: stored and counted; null when already known or not kept.
    synchronized Message receive(Message m, String me) {
        if (byUid(m.messageUid) != null || flag(m.content) == PersistFlag.Transparent) {
            return null;
        }
        m.status = m.direction == MessageDirection.Receive ? MessageStatus.Unread : MessageStatus.Sent;
        insert(m);
        if (m.direction == MessageDirection.Receive && flag(m.content) == PersistFlag.Persist_And_Count) {
            UnreadCount unread = conv(m.conversation, true).unread;
            unread.unread++;
            if (m.content.mentionedType == 1 && m.content.mentionedTargets != null && m.content.mentionedTargets.contains(me)) {
                unread.unreadMention++;
            } else if (m.content.mentionedType == 2) {
                unread.unreadMentionAll++;
            }
        }
        return copy(m);
    }

    // Older messages fetched from the server: stored when new, not counted; the stored copies, oldest first.
    synchronized List<Message> history(List<Message> fetched) {
        List<Message> result = new ArrayList<>();
        for (Message m : fetched) {
            Message known = byUid(m.messageUid);
            if (known == null && flag(m.content) != PersistFlag.Transparent) {
                m.status = m.direction == MessageDirection.Receive ? MessageStatus.Readed : MessageStatus.Sent;
                insert(m);
                known = m;
            }
            if (known != null) {
                result.add(copy(known));
            }
        }
        Collections.sort(result, BY_TIME);
        return result;
    }

    synchronized Message message(long messageId) {
        return copy(byId.get(messageId));
    }

    synchronized Message messageByUid(long messageUid) {
        return copy(byUid(messageUid));
    }

    // A page of a conversation, oldest first; hasMore[0] tells whether more lie beyond it.
    synchronized List<Message> page(Conversation c, List<Integer> statuses, String withUser, long fromIndex, boolean before,
                                    int count, boolean[] hasMore) {
        List<Message> all = new ArrayList<>();
        for (Message m : list(c)) {
            if ((statuses == null || statuses.contains(m.status.value())) && (withUser == null || withUser.equals(m.sender))) {
                all.add(m);
            }
        }
        int anchor = -1;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).messageId == fromIndex) {
                anchor = i;
            }
        }
        List<Message> candidates = new ArrayList<>();
        if (anchor >= 0) {
            candidates.addAll(before ? all.subList(0, anchor) : all.subList(anchor + 1, all.size()));
        } else if (before && (fromIndex <= 0 || fromIndex == Long.MAX_VALUE)) {
            candidates.addAll(all);
        } else {
            for (Message m : all) {
                if (before ? m.messageId < fromIndex : m.messageId > fromIndex) {
                    candidates.add(m);
                }
            }
        }
        int n = count <= 0 ? candidates.size() : Math.min(count, candidates.size());
        hasMore[0] = candidates.size() > n;
        List<Message> result = new ArrayList<>();
        for (Message m : before ? candidates.subList(candidates.size() - n, candidates.size()) : candidates.subList(0, n)) {
            result.add(copy(m));
        }
        return result;
    }

    private static boolean matches(Message m, String keyword) {
        MessagePayload p = m.content.encode();
        return keyword != null && !keyword.isEmpty() && p.searchableContent != null && p.searchableContent.contains(keyword);
    }

    synchronized List<Message> search(Conversation c, String keyword, boolean desc, int limit, int offset) {
        List<Message> found = new ArrayList<>();
        for (Message m : list(c)) {
            if (matches(m, keyword)) {
                found.add(copy(m));
            }
        }
        if (desc) {
            Collections.reverse(found);
        }
        int from = Math.min(Math.max(offset, 0), found.size());
        int to = limit <= 0 ? found.size() : Math.min(found.size(), from + limit);
        return new ArrayList<>(found.subList(from, to));
    }

    // Conversations whose name or any message matches the keyword.
    synchronized List<Conversation> searchConversations(String keyword, List<?> types, List<?> lines) {
        List<Conversation> result = new ArrayList<>();
        if (keyword == null || keyword.isEmpty()) {
            return result;
        }
        for (ConversationInfo info : conversations(types, lines)) {
            Conversation c = info.conversation;
            UserInfo u = users.get(c.target);
            GroupInfo g = groups.get(c.target);
            boolean hit = c.type == Conversation.ConversationType.Single && u != null
                    ? contains(u.displayName, keyword) || contains(u.name, keyword)
                    : g != null && contains(g.name, keyword);
            for (Message m : list(c)) {
                hit = hit || matches(m, keyword);
            }
            if (hit) {
                result.add(c);
            }
        }
        return result;
    }

    private static boolean contains(String s, String keyword) {
        return s != null && s.contains(keyword);
    }

    // The recalled message with its content replaced; null when unknown or already recalled.
    synchronized Message recall(long messageUid, String operatorId, String me) {
        Message m = byUid(messageUid);
        if (m == null || m.content instanceof RecallMessageContent) {
            return null;
        }
        MessagePayload original = m.content.encode();
        JSONObject o = new JSONObject();
        o.put("messageUid", messageUid);
        o.put("operatorId", operatorId);
        o.put("originalSender", m.sender);
        o.put("originalContentType", original.contentType);
        o.put("originalSearchableContent", original.searchableContent);
        o.put("originalContent", original.content);
        o.put("originalExtra", original.extra);
        o.put("originalMessageTimestamp", m.serverTime);
        MessagePayload payload = new MessagePayload();
        payload.contentType = new RecallMessageContent().getMessageContentType();
        payload.content = o.toJSONString();
        RecallMessageContent recall = (RecallMessageContent) decode(payload);
        recall.fromSelf = me.equals(operatorId);
        if (m.direction == MessageDirection.Receive && m.status == MessageStatus.Unread && flag(m.content) == PersistFlag.Persist_And_Count) {
            Conv conv = conv(m.conversation, true);
            conv.unread.unread = Math.max(0, conv.unread.unread - 1);
        }
        m.content = recall;
        return copy(m);
    }

    // Removes by id, or by uid when the id is 0; the removed message or null.
    synchronized Message delete(Message target) {
        Message m = target.messageId > 0 ? byId.get(target.messageId) : byUid(target.messageUid);
        if (m == null) {
            return null;
        }
        byId.remove(m.messageId);
        list(m.conversation).remove(m);
        return copy(m);
    }

    synchronized Message update(long messageId, MessageContent content) {
        Message m = byId.get(messageId);
        if (m == null) {
            return null;
        }
        m.content = content;
        return copy(m);
    }

    synchronized void setStatus(long messageId, MessageStatus status) {
        Message m = byId.get(messageId);
        if (m != null) {
            m.status = status;
        }
    }

    // ---- users, groups, members

    synchronized UserInfo user(String uid) {
        return copy(users.get(uid));
    }

    // Keeps the users; returns those that are new or changed.
    synchronized List<UserInfo> putUsers(List<UserInfo> list) {
        List<UserInfo> changed = new ArrayList<>();
        for (UserInfo u : list) {
            UserInfo old = users.put(u.uid, u);
            if (old == null || !JSON.toJSONString(old).equals(JSON.toJSONString(u))) {
                changed.add(copy(u));
            }
        }
        return changed;
    }

    synchronized GroupInfo group(String groupId) {
        return copy(groups.get(groupId));
    }

    // Keeps the group; true when it is new or changed.
    synchronized boolean putGroup(GroupInfo g) {
        GroupInfo old = groups.put(g.target, g);
        return old == null || !JSON.toJSONString(old).equals(JSON.toJSONString(g));
    }

    synchronized void setGroupMute(String groupId, int mute) {
        GroupInfo g = groups.get(groupId);
        if (g != null) {
            g.mute = mute;
        }
    }

    synchronized List<GroupMember> members(String groupId) {
        List<GroupMember> list = members.get(groupId);
        if (list == null) {
            return null;
        }
        List<GroupMember> result = new ArrayList<>();
        for (GroupMember m : list) {
            result.add(copy(m));
        }
        return result;
    }

    // Keeps the members; true when they are new or changed.
    synchronized boolean putMembers(String groupId, List<GroupMember> list) {
        List<GroupMember> old = members.put(groupId, list);
        return old == null || !JSON.toJSONString(old).equals(JSON.toJSONString(list));
    }

    synchronized void setMemberType(String groupId, List<String> memberIds, GroupMember.GroupMemberType type) {
        List<GroupMember> list = members.get(groupId);
        if (list == null) {
            return;
        }
        for (GroupMember m : list) {
            if (memberIds.contains(m.memberId)) {
                m.type = type;
            }
        }
    }

    // Ids among these that are not cached.
    synchronized List<String> unknownUsers(Iterable<String> uids) {
        List<String> result = new ArrayList<>();
        for (String uid : uids) {
            if (uid != null && !users.containsKey(uid) && !result.contains(uid)) {
                result.add(uid);
            }
        }
        return result;
    }

    synchronized boolean hasGroup(String groupId) {
        return groups.containsKey(groupId);
    }
}
