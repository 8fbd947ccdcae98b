/*
 * Checks how custom message types 1001 to 1005, sent to ME by LISI through the test server, reach
 * the receive callback, the conversation list and a history page, and checks the encode/decode and
 * Parcel round trips of their content classes. sendAsLisi posts one single-chat payload from LISI
 * to ME. The first test keeps only received messages whose contentType is above 1000, so built-in
 * messages never enter its count. roundTrip chains encode, decode into a new instance and a Parcel
 * write and read, so a field lost at any stage fails the assertion that follows it.
 */
package uni.dcloud.jwell.im;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.wildfirechat.message.CustomMessageContentDingDan;
import cn.wildfirechat.message.CustomMessageContentShangPin;
import cn.wildfirechat.message.CustomNotification;
import cn.wildfirechat.message.JWellApplicationNotificationContent;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.message.core.MessagePayload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The custom contents sent by another user arrive decoded and show in the lists; their encode and Parcel round trips. */
public class ContentsTest extends ImTest {

    /**
     * The payload is spliced in as raw object text, not as a quoted string, so callers pass
     * fastjson-parsable object syntax with unquoted keys allowed.
     */
    private static void sendAsLisi(String payload) {
        as(LISI, "/im/send", JSON.parse("{conversation:{type:0,target:'" + ME + "',line:0},payload:" + payload + "}"));
    }

    @Test
    public void customContentsFromTheServerArriveDecodedAndShowInTheLists() {
        login();
        List<JSONObject> received = new ArrayList<>();
        // The callback stays registered and fires once per batch; each batch entry carries the
        // message under lastMessage.
        module.onReceiveMessages(null, new Calls() {
            @Override
            public void invokeAndKeepAlive(Object data) {
                JSONArray infos = ((JSONObject) data).getJSONArray("onReceiveMessage");
                for (int i = 0; i < infos.size(); i++) {
                    JSONObject message = infos.getJSONObject(i).getJSONObject("lastMessage");
                    if (message.getJSONObject("content").getIntValue("contentType") > 1000) received.add(message);
                }
            }
        });
        // Serialises the inner object and escapes its quotes so that it can sit inside a
        // double-quoted content string in the outer payload; the 1001 content field is then JSON
        // text.
        String zdy = JSON.toJSONString(JSON.parse("{messageContentType:1004,name:'b.pdf',size:5,fileId:'f9'}")).replace("\"", "\\\"");
        // The inner messageContentType (1004 here) chooses the digest: "[文件]" followed by the file
        // name, as the assertions below check.
        sendAsLisi("{contentType:1001,content:\"" + zdy + "\",binaryContent:'AQID',remoteMediaUrl:'http://x/b.pdf'}");
        sendAsLisi("{contentType:1002,content:'系统通知'}");
        sendAsLisi("{contentType:1003,content:\"{\\\"appUid\\\":7,\\\"appName\\\":\\\"审批\\\",\\\"messageContent\\\":\\\"待办\\\",\\\"messageContentType\\\":2}\"}");
        sendAsLisi("{contentType:1004,content:'{\"no\":1}'}");
        sendAsLisi("{contentType:1005,content:'{\"sku\":2}'}");
        // The index-based assertions below assume the five messages arrive in the order they were
        // sent.
        waitFor(() -> received.size() == 5);

        JSONObject file = received.get(0).getJSONObject("content");
        assertEquals("[文件]b.pdf", received.get(0).getString("digest"));
        assertEquals("f9", file.getString("fileId"));
        // The binaryContent text comes back as the thumbnail with a trailing newline added.
        assertEquals("AQID\n", file.getString("thumbnail"));
        assertEquals("系统通知", received.get(1).getString("digest"));
        JSONObject app = received.get(2).getJSONObject("content");
        // Comparing one list shows all five values at once when any one differs.
        assertEquals(Arrays.asList(1003, 7, "审批", "待办", 2), Arrays.asList(app.getIntValue("contentType"), app.getIntValue("appUid"),
                app.getString("appName"), app.getString("messageContent"), app.getIntValue("messageContentType")));
        assertEquals("[审批]:待办", received.get(2).getString("digest"));
        // Type 1004 gets a fixed label as digest whatever its content holds, while 1005 passes its
        // content text through unchanged.
        assertEquals("[订单]", received.get(3).getString("digest"));
        assertEquals("{\"sku\":2}", received.get(4).getJSONObject("content").getString("content"));

        Calls list = new Calls();
        module.getMessageList(null, list);
        // "[商品]" is the digest of the last message sent, so its appearance means the list has
        // caught up with all five.
        waitFor(() -> list.last().getJSONArray("messageList").toJSONString().contains("[商品]"));
        Calls page = new Calls();
        // A page of count 5 returns newest first, hence the descending type order asserted below.
        module.setupCovesation(JSON.parseObject("{conversation:{type:0,target:'" + LISI + "',line:0},count:5}"), page);
        JSONArray history = page.last().getJSONArray("list");
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < history.size(); i++) types.append(history.getJSONObject(i).getJSONObject("content").getIntValue("contentType")).append(' ');
        assertEquals("1005 1004 1003 1002 1001 ", types.toString());
    }

    @SuppressWarnings("unchecked")
    private static <T extends MessageContent> T roundTrip(T content, Parcelable.Creator<T> creator) throws Exception {
        MessagePayload payload = content.encode();
        // Needs a public no-argument constructor; decoding into a new instance means only what the
        // payload carried survives.
        T decoded = (T) content.getClass().newInstance();
        decoded.decode(payload);
        Parcel parcel = Parcel.obtain();
        decoded.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void encodeDecodeAndParcelRoundTrips() throws Exception {
        PanCustomizeMessageContent pan = new PanCustomizeMessageContent("{\"messageContentType\":1002}");
        pan.thumbnailBytes = new byte[]{1, 2, 3};
        pan.remoteUrl = "http://x/a.png";
        pan.extra = "e";
        pan = roundTrip(pan, PanCustomizeMessageContent.CREATOR);
        assertEquals("{\"messageContentType\":1002}", pan.getContent());
        assertArrayEquals(new byte[]{1, 2, 3}, pan.thumbnailBytes);
        assertEquals("http://x/a.png|e", pan.remoteUrl + "|" + pan.extra);

        // Built from a hand-made payload because this type's fields are filled by decode; the
        // parcel must keep all five of them.
        MessagePayload payload = new MessagePayload();
        payload.contentType = 1003;
        payload.content = "{\"appUid\":3,\"appLogo\":\"l\",\"appName\":\"n\",\"messageContent\":\"m\",\"messageContentType\":4}";
        JWellApplicationNotificationContent app = new JWellApplicationNotificationContent();
        app.decode(payload);
        Parcel parcel = Parcel.obtain();
        app.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        app = JWellApplicationNotificationContent.CREATOR.createFromParcel(parcel);
        assertEquals("3 l n m 4", app.appUid + " " + app.appLogo + " " + app.appName + " " + app.messageContent + " " + app.messageContentType);
        assertEquals(1003, app.encode().contentType);
        // Exact string equality requires encode to write the same keys in this order with nothing
        // extra.
        assertEquals(payload.content, app.encode().content);

        // Each of the last three contents checks the base content text together with one added
        // field: pushContent, mentionedType or extra.
        CustomNotification n = new CustomNotification();
        n.setContent("n1");
        n.pushContent = "p";
        n = roundTrip(n, CustomNotification.CREATOR);
        assertEquals("n1p", n.getContent() + n.pushContent);
        CustomMessageContentDingDan d = new CustomMessageContentDingDan();
        d.setContent("d1");
        d.mentionedType = 2;
        d = roundTrip(d, CustomMessageContentDingDan.CREATOR);
        assertEquals("d1 2", d.getContent() + " " + d.mentionedType);
        CustomMessageContentShangPin s = new CustomMessageContentShangPin();
        s.setContent("s1");
        s.extra = "x";
        s = roundTrip(s, CustomMessageContentShangPin.CREATOR);
        assertEquals("s1x", s.getContent() + s.extra);
    }
}
