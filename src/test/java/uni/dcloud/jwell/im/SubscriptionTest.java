/*
 * Checks the module's subscription callbacks after login. Each test registers a Calls recorder
 * through an on… or …Updated method with null params, triggers a change and reads the recorded
 * payloads. The change is a send, a silent setting, or a user, group or friend request change made
 * through as(). Changes whose payloads may arrive later are polled with waitFor; the send, setting
 * and friend request results are read right after the call.
 */
package uni.dcloud.jwell.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The module's own subscriptions: sending, setting, user / group info and friend request updates. */
public class SubscriptionTest extends ImTest {

    @Test
    public void sendingReportsPrepareThenSuccessOrFailure() {
        login();
        Calls sending = new Calls(), sent = new Calls(), failed = new Calls();
        module.onSendingMessages(null, sending);
        module.sendMessage(JSON.parseObject("{conversation:{type:0,target:'" + LISI + "',line:0},content:{contentType:1,content:'hi'}}"), sent);
        assertEquals(1, sent.last().getIntValue("success"));
        // One send gives the sending callback two payloads: the first with status 0, the last with
        // status 1 and a positive messageUid.
        assertEquals(2, sending.payloads.size());
        JSONObject prepared = (JSONObject) JSON.toJSON(sending.payloads.get(0));
        assertEquals(0, prepared.getIntValue("status"));
        assertEquals(1, sending.last().getIntValue("status"));
        assertTrue(sending.last().getLongValue("messageUid") > 0);

        // A send to an unknown target fails. The send callback gets success 0 and the sending
        // callback's latest status becomes 2.
        module.sendMessage(JSON.parseObject("{conversation:{type:0,target:'nobody',line:0},content:{contentType:1,content:'hi'}}"), failed);
        assertEquals(0, failed.last().getIntValue("success"));
        assertEquals(2, sending.last().getIntValue("status"));
    }

    @Test
    public void settingAndUserInfoUpdatesReachTheirCallbacks() {
        login();
        Calls setting = new Calls(), users = new Calls(), groups = new Calls();
        module.onSettingUpdated(null, setting);
        module.onUserInfoUpdated(null, users);
        module.groupInfoUpdated(null, groups);
        module.setConversationisSilent(JSON.parseObject("{type:1,target:'" + GROUP + "',line:0,isSilent:'yes'}"), new Calls());
        // Changing a conversation's silent flag is enough to fire the setting callback once.
        assertEquals(1, setting.last().getIntValue("onSettingUpdated"));

        as(ME, "/jplat-im/im/user/create?userId=" + WANG + "&displayName=Wang5", "");
        waitFor(() -> JSON.toJSONString(users.payloads).contains("Wang5"));
        // The latest user payload is an array whose first entry is the created user.
        JSONArray updated = (JSONArray) JSON.toJSON(users.payloads.get(users.payloads.size() - 1));
        assertEquals(WANG, updated.getJSONObject(0).getString("uid"));
        as(ME, "/im/group/modify", JSON.parse("{groupId:'" + GROUP + "',type:0,value:'项目群三'}"));
        waitFor(() -> JSON.toJSONString(groups.payloads).contains("项目群三"));
        // Group payloads carry the renamed group but not the user name changed just before, so a
        // user change does not leak into the group callback.
        assertFalse(JSON.toJSONString(groups.payloads).contains("Wang5"));
    }

    @Test
    public void friendRequestUpdatesReachTheCallback() {
        login();
        Calls friends = new Calls();
        module.onFriendRequestUpdated(null, friends);
        as(LISI, "/im/friend/request", JSON.parse("{targetUid:'" + ME + "',reason:'hi'}"));
        // The request sent as LISI to ME reaches ME's callback with friendRequestUpdated 1.
        assertEquals(1, friends.last().getIntValue("friendRequestUpdated"));
    }
}
