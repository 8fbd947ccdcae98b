/*
 * Drives the module's message methods by name through invoke and call after login, and checks
 * results through the module and through the stub server as another user. Covers sending several
 * content kinds and reading them back, forwarding into a group, and updating a voice message and
 * marking it played. Also covers recall and delete, paging around a highlighted message with a
 * fallback to server history, and a send refused because ME is muted in a group. setupCovesation
 * lists newest first, which the index checks rely on.
 */
package uni.dcloud.jwell.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Messages through the module, and the paging, failure and forward paths they rest on. */
public class MessagesTest extends ImTest {

    private static JSONObject p(String json) {
        return JSON.parseObject(json);
    }

    private static String conv(int type, String target) {
        return "{type:" + type + ",target:'" + target + "',line:0}";
    }

    /**
     * Opens the conversation through setupCovesation with count 20 and returns its list, newest
     * message first.
     */
    private JSONArray list(int type, String target) {
        return call("setupCovesation", "{conversation:" + conv(type, target) + ",count:20}").getJSONArray("list");
    }

    /**
     * content is raw JSON text spliced into the request, and the target is always a single chat
     * (type 0).
     */
    private JSONObject send(String target, String content) {
        return call("sendMessage", "{conversation:" + conv(0, target) + ",content:" + content + "}");
    }

    @Test
    public void sendsEachKindAndReadsItBack() throws Exception {
        login();
        Calls sending = new Calls();
        // Registered before the sends so it records a status report for outgoing messages; last()
        // gives the most recent one.
        module.onSendingMessages(null, sending);
        assertEquals(1, send(LISI, "{contentType:1,content:'hi lisi'}").getIntValue("success"));
        assertEquals(1, send(LISI, "{contentType:10,name:'王五',portrait:'p',targetId:'" + WANG + "',type:0}").getIntValue("success"));
        assertEquals(1, send(LISI, "{contentType:7,content:'smile',remoteMediaUrl:'http://x/e1.gif'}").getIntValue("success"));
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";
        assertEquals(1, send(LISI, "{contentType:1001,messageContentType:1002,width:2,height:2,remoteUrl:'http://x/a.png',fileId:'f1',"
                + "imgaeString:'" + png + "'}").getIntValue("success"));
        assertEquals(1, sending.last().getIntValue("status"));

        JSONArray list = list(0, LISI);
        // Four sends give four messages: index 0 is the image sent last and index 3 the first
        // text.
        assertEquals(4, list.size());
        assertEquals("[图片]", list.getJSONObject(0).getString("digest"));
        assertEquals("f1", list.getJSONObject(0).getJSONObject("content").getString("fileId"));
        assertTrue(list.getJSONObject(0).getJSONObject("content").getString("thumbnail").length() > 0);
        assertEquals("smile", list.getJSONObject(1).getJSONObject("content").getString("content"));
        assertEquals("[个人名片]王五", list.getJSONObject(2).getString("digest"));
        assertEquals("hi lisi", list.getJSONObject(3).getJSONObject("content").getString("content"));

        // LISI pulls from cursor 0 straight from the server, showing the sends left the client;
        // the card arrives as contentType 10 and some content as binaryContent.
        String pulled = as(LISI, "/im/pull", p("{cursor:0}")).getJSONArray("events").toJSONString();
        assertTrue(pulled.contains("hi lisi") && pulled.contains("\"binaryContent\":\"") && pulled.contains("\"contentType\":10"));

        JSONObject got = call("getMessage", "{messageId:" + list.getJSONObject(3).getLongValue("messageId") + "}");
        assertEquals("hi lisi", got.getJSONObject("message").getJSONObject("content").getString("content"));
        // An id with no local message answers success 0 instead of throwing.
        assertEquals(0, call("getMessage", "{messageId:987654}").getIntValue("success"));

        // An image not uploaded yet, and a local video without a decodable frame or a duration.
        assertEquals(1, send(WANG, "{contentType:1001,messageContentType:1002,width:2,height:2,imgaeString:'" + png + "'}").getIntValue("success"));
        // An empty temp file; its path goes into localPath through File.toString.
        File clip = File.createTempFile("clip", ".mp4");
        assertEquals(1, send(WANG, "{contentType:1001,messageContentType:1006,duration:'3',localPath:'" + clip + "'}").getIntValue("success"));
    }

    @Test
    public void forwardUpdatePlayedRecallAndDelete() {
        login();
        send(WANG, "{contentType:1,content:'to forward'}");
        send(WANG, "{contentType:1001,messageContentType:1003,duration:'3',remoteUrl:'http://x/v.amr'}");
        JSONArray list = list(0, WANG);
        // The list is newest first, so index 0 is the voice message sent second and index 1 the
        // text.
        long voice = list.getJSONObject(0).getLongValue("messageId");
        long text = list.getJSONObject(1).getLongValue("messageId");

        // Forwarding targets the group conversation (type 1), and each forward must answer success
        // 1.
        assertEquals(1, call("performForward", "{conversation:" + conv(1, GROUP) + ",messageId:" + text + "}").getIntValue("success"));
        assertEquals(1, call("performForward", "{conversation:" + conv(1, GROUP) + ",messageId:" + voice + "}").getIntValue("success"));
        // The forwarded copies also list newest first: the voice at 0 and the text at 1.
        JSONArray group = list(1, GROUP);
        assertEquals("[语音]", group.getJSONObject(0).getString("digest"));
        assertEquals("3", group.getJSONObject(0).getJSONObject("content").getString("duration"));
        assertEquals("to forward", group.getJSONObject(1).getJSONObject("content").getString("content"));

        // The answer is not checked here; the effect is read back through getMessage on the next
        // line.
        invoke("updateMessage", "{messageId:" + voice + ",localPath:'/tmp/v.amr'}");
        assertEquals("/tmp/v.amr", call("getMessage", "{messageId:" + voice + "}").getJSONObject("message").getJSONObject("content").getString("localPath"));
        invoke("setMediaMessagePlayed", "{messageId:" + voice + "}");
        // The filter 7 must match the status that setMediaMessagePlayed gave the voice message and
        // not the text's status, so exactly one message comes back.
        JSONArray played = call("getMessageWithStatus", "{conversation:" + conv(0, WANG) + ",count:10,messageStatus:'[7]'}").getJSONArray("messages");
        assertEquals(1, played.size());
        assertEquals(voice, played.getJSONObject(0).getLongValue("messageId"));

        JSONObject recalled = call("performRecall", "{messageId:" + text + "}");
        assertEquals(1, recalled.getIntValue("success"));
        assertEquals(80, recalled.getJSONObject("content").getIntValue("contentType"));

        assertEquals(1, call("performDelete", "{messageId:" + voice + "}").getIntValue("success"));
        assertEquals(0, call("getMessage", "{messageId:" + voice + "}").getIntValue("success"));
        // A second delete of the same id answers 0 because the message is already gone.
        assertEquals(0, call("performDelete", "{messageId:" + voice + "}").getIntValue("success"));
    }

    @Test
    public void pagesAroundAMessageAndFallsBackToTheServer() {
        login();
        // Target 10000 gets five texts, m1 to m5, so the paging checks have known neighbours.
        for (int i = 1; i <= 5; i++) {
            send("10000", "{contentType:1,content:'m" + i + "'}");
        }
        JSONArray all = list(0, "10000");
        // Index 2 of the newest-first list m5, m4, m3, and so on, so this is m3.
        long m3 = all.getJSONObject(2).getLongValue("messageId");
        // With count 1 around m3, the answer holds one message on each side plus m3 itself, newest
        // first: m4, m3, m2.
        JSONArray around = call("setupCovesation", "{conversation:" + conv(0, "10000") + ",count:1,highlightMessageId:" + m3 + "}").getJSONArray("list");
        assertEquals("m4,m3,m2", texts(around));
        // isHistory 1 pages older than m3, newest first, and stops at m1 even though count is 5;
        // without isHistory the next call pages newer, oldest first.
        String older = texts(call("loadMoreMessageWithmessge", "{conversation:" + conv(0, "10000") + ",messgeInfo:{messageId:" + m3 + ",isHistory:1,count:5}}").getJSONArray("list"));
        assertEquals("m2,m1", older);
        String newer = texts(call("loadMoreMessageWithmessge", "{conversation:" + conv(0, "10000") + ",messgeInfo:{messageId:" + m3 + ",count:5}}").getJSONArray("list"));
        assertEquals("m4,m5", newer);

        // Deleted locally: the older page comes from the server's history instead.
        for (int i = 0; i < all.size(); i++) {
            // Every local copy is deleted, so the next load cannot be answered from the local
            // store.
            call("performDelete", "{messageId:" + all.getJSONObject(i).getLongValue("messageId") + "}");
        }
        // messageId 0 gives no local anchor, so the page comes from server history before m4's
        // messageUid (index 1); count 2 older gives m3, m2.
        JSONObject remote = call("loadMoreMessageWithmessge", "{conversation:" + conv(0, "10000")
                + ",messgeInfo:{messageId:0,messageUid:" + all.getJSONObject(1).getLongValue("messageUid") + ",isHistory:1,count:2}}");
        assertEquals("m3,m2", texts(remote.getJSONArray("list")));
    }

    @Test
    public void aRefusedSendAnswersFailureAndMarksTheMessage() {
        login();
        // LISI mutes ME in SERVICES on the server before ME tries to send there.
        as(LISI, "/im/group/mute", p("{groupId:'" + SERVICES + "',isSet:true,memberIds:['" + ME + "']}"));
        Calls sending = new Calls();
        module.onSendingMessages(null, sending);
        assertEquals(0, call("sendMessage", "{conversation:" + conv(1, SERVICES) + ",content:{contentType:1,content:'muted'}}").getIntValue("success"));
        // Status 2 is reported to the sending callback and is also stored on the local message,
        // which is newest at index 0.
        assertEquals(2, sending.last().getIntValue("status"));
        assertEquals(2, list(1, SERVICES).getJSONObject(0).getIntValue("status"));
    }

    /**
     * Joins each entry's content.content with commas, in the list's order.
     */
    private static String texts(JSONArray list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) sb.append(i > 0 ? "," : "").append(list.getJSONObject(i).getJSONObject("content").getString("content"));
        return sb.toString();
    }
}
