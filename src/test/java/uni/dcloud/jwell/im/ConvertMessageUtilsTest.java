package uni.dcloud.jwell.im;

import org.junit.Test;

import java.util.Arrays;

import cn.wildfirechat.message.CardMessageContent;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.notification.CreateGroupNotificationContent;
import cn.wildfirechat.message.notification.GroupAllowMemberNotificationContent;
import cn.wildfirechat.message.notification.GroupMuteNotificationContent;
import cn.wildfirechat.message.notification.QuitGroupNotificationContent;
import cn.wildfirechat.message.notification.RecallMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.NullGroupInfo;
import cn.wildfirechat.model.NullUserInfo;
import cn.wildfirechat.remote.ChatManager;

import static org.junit.Assert.assertEquals;

/** The digests and notification texts that ConvertMessageUtils builds for the lists and rows. */
public class ConvertMessageUtilsTest extends ImTest {

    private void loginAndCache() {
        login();
        // &= evaluates every lookup on each poll, so all five records must be cached in the same
        // poll for it to pass.
        waitFor(() -> {
            boolean ready = true;
            for (String uid : Arrays.asList(LISI, WANG, "10000")) {
                ready &= !(ChatManager.Instance().getUserInfo(uid, false) instanceof NullUserInfo);
            }
            for (String gid : Arrays.asList(GROUP, SYNERGY)) {
                ready &= !(ChatManager.Instance().getGroupInfo(gid, false) instanceof NullGroupInfo);
            }
            return ready;
        });
    }

    private static MyMessage convert(String target, int line, String sender, MessageContent content) {
        Message m = new Message();
        m.conversation = new Conversation(Conversation.ConversationType.Group, target, line);
        m.sender = sender;
        m.content = content;
        return ConvertMessageUtils.convert(m);
    }

    private static String digest(String sender, MessageContent content) {
        return convert(GROUP, 0, sender, content).digest;
    }

    private static GroupAllowMemberNotificationContent allow(boolean fromSelf, int type, String... targets) {
        GroupAllowMemberNotificationContent c = new GroupAllowMemberNotificationContent();
        c.groupId = GROUP;
        // Operator is ME for own notices, otherwise uid 10000, whose notices read as from the
        // group owner.
        c.operator = fromSelf ? ME : "10000";
        c.fromSelf = fromSelf;
        c.type = type;
        c.memberIds = Arrays.asList(targets);
        return c;
    }

    private static GroupMuteNotificationContent mute(boolean fromSelf, int type) {
        GroupMuteNotificationContent c = new GroupMuteNotificationContent();
        c.groupId = GROUP;
        c.fromSelf = fromSelf;
        c.type = type;
        return c;
    }

    @Test
    public void muteAndAllowTexts() {
        loginAndCache();
        // Example: five targets name only the first three, then "等5人" gives the total; two targets
        // are all named, with no count.
        assertEquals("你已将 王五、李四、超级管理员 等5人 禁言", digest(ME, allow(true, 0, WANG, LISI, "10000", "x4", "x5")));
        assertEquals("你已将 王五、李四 解除禁言", digest(ME, allow(true, 1, WANG, LISI)));
        // When the notice is not from self and ME is among the targets, the text addresses "你"
        // alone and drops the other names.
        assertEquals("你 已被群主禁言", digest("10000", allow(false, 0, WANG, ME)));
        assertEquals("群主已将 王五、李四、超级管理员 等4人 解除禁言", digest("10000", allow(false, 1, WANG, LISI, "10000", "x4")));
        assertEquals("群主已将 王五 禁言", digest("10000", allow(false, 0, WANG)));

        assertEquals("你开启了全员禁言", digest(ME, mute(true, 1)));
        assertEquals("群主关闭了全员禁言", digest("10000", mute(false, 0)));
        assertEquals("欢迎使用协同号，连接服务商", convert(SYNERGY, 40, ME, mute(true, 0)).digest);
        assertEquals("采购协同已关闭信息服务，暂无法连接", convert(SYNERGY, 40, ME, mute(true, 1)).digest);
    }

    @Test
    public void senderPrefixAndMediaDigests() {
        loginAndCache();
        assertEquals("李四:hi", digest(LISI, new TextMessageContent("hi")));
        // Own messages get no sender prefix, and neither do line-40 messages from others.
        assertEquals("hi", digest(ME, new TextMessageContent("hi")));
        assertEquals("hi", convert(SYNERGY, 40, LISI, new TextMessageContent("hi")).digest);
        assertEquals("李四:[个人名片]王五", digest(LISI, new CardMessageContent(0, WANG, "王五", "")));
        assertEquals("[个人名片]王五", digest(ME, new CardMessageContent(0, WANG, "王五", "")));
        Message lone = new Message();
        lone.sender = LISI;
        lone.content = new CardMessageContent(0, WANG, "王五", "");
        // A message without a conversation still converts; it gets no prefix even though LISI sent
        // it.
        assertEquals("[个人名片]王五", ConvertMessageUtils.convert(lone).digest);

        // Inner messageContentType 1002 gives the "[图片]" digest, while the converted contentType
        // reported is 1001.
        PanCustomizeMessageContent image = new PanCustomizeMessageContent("{\"messageContentType\":1002,\"width\":4}");
        image.thumbnailBytes = new byte[]{1, 2, 3};
        MyMessage converted = convert(GROUP, 0, LISI, image);
        assertEquals("李四:[图片]", converted.digest);
        assertEquals("AQID\n", converted.content.thumbnail);
        assertEquals(1001, converted.content.contentType);
        // Inner type 1005 gives an empty digest, without even a sender prefix.
        assertEquals("", digest(LISI, new PanCustomizeMessageContent("{\"messageContentType\":1005}")));
        // Content that is not JSON does not throw; the type is still reported as 1001.
        assertEquals(1001, convert(GROUP, 0, ME, new PanCustomizeMessageContent("not json")).content.contentType);
    }

    @Test
    public void groupLifecycleAndRecallTexts() {
        loginAndCache();
        CreateGroupNotificationContent create = new CreateGroupNotificationContent();
        create.groupName = "项目群";
        create.creator = LISI;
        // Text differs by fromSelf: the creator's name plus "you joined", or "you started" for
        // your own.
        assertEquals("李四创建了项目群群聊，您已加入", digest(LISI, create));
        create.fromSelf = true;
        assertEquals("您发起了群聊项目群", digest(ME, create));
        assertEquals("欢迎使用协同号，连接服务商", convert(SYNERGY, 40, ME, create).digest);

        QuitGroupNotificationContent quit = new QuitGroupNotificationContent();
        quit.groupId = GROUP;
        quit.operator = WANG;
        // The quit text takes the group name from the cached group record.
        assertEquals("王五已退出项目群群", digest(WANG, quit));

        MessagePayload payload = new MessagePayload();
        payload.content = "{\"messageUid\":123,\"operatorId\":\"" + LISI + "\",\"originalContentType\":1}";
        RecallMessageContent recall = new RecallMessageContent();
        recall.decode(payload);
        MyMessage recalled = convert(SYNERGY, 40, LISI, recall);
        assertEquals("采购协同 撤回了一条消息", recalled.digest);
        assertEquals("123", recalled.content.messageUid);
        assertEquals(80, recalled.content.contentType);
    }
}
