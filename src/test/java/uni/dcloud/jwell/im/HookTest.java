/*
 * Checks that events caused by another user on the server reach the callbacks registered on the
 * module after login. LISI sends ME a message, recalls it and marks the conversation read, and ME
 * mutes WANG in GROUP. Each event is checked on its own recording callback, and all four are
 * registered before any server call.
 */
package uni.dcloud.jwell.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The hook's onCreate; another user's messages, recalls, read receipts and member updates reach JS. */
public class HookTest extends ImTest {

    @Test
    public void eventsFromTheServerReachTheJsCallbacks() {
        login();
        Calls received = new Calls(), recalled = new Calls(), read = new Calls(), members = new Calls();
        module.onReceiveMessages(null, received);
        module.onRecallMessages(null, recalled);
        module.onMessageReaded(null, read);
        module.ongroupMemberUpdated(null, members);

        JSONObject sent = as(LISI, "/im/send", JSON.parse("{conversation:{type:0,target:'" + ME + "',line:0},"
                + "payload:{contentType:1,searchableContent:'hook test'}}"));
        // Delivery to ME is asynchronous, so the recorded payloads are polled until the text shows
        // up.
        waitFor(() -> JSON.toJSONString(received.payloads).contains("hook test"));
        JSONObject info = received.last().getJSONArray("onReceiveMessage").getJSONObject(0);
        assertEquals(LISI, info.getJSONObject("conversation").getString("target"));
        assertEquals("hook test", info.getJSONObject("lastMessage").getJSONObject("content").getString("content"));

        as(LISI, "/im/recall", JSON.parse("{messageUid:" + sent.getLongValue("messageUid") + "}"));
        // last() waits for a payload itself, so no separate waitFor is needed here.
        assertEquals(sent.getLongValue("messageUid"), recalled.last().getLongValue("messageUid"));

        as(LISI, "/im/read", JSON.parse("{conversation:{type:0,target:'" + ME + "',line:0},readDt:" + System.currentTimeMillis() + "}"));
        waitFor(() -> !read.payloads.isEmpty());
        // The read payload becomes a JSON array with one entry per reader, and the first entry
        // must be LISI.
        JSONArray entries = (JSONArray) JSON.toJSON(read.payloads.get(0));
        assertEquals(LISI, entries.getJSONObject(0).getString("userId"));

        as(ME, "/im/group/mute", JSON.parse("{groupId:'" + GROUP + "',isSet:true,memberIds:['" + WANG + "']}"));
        assertEquals(GROUP, members.last().getString("groupId"));
    }
}
