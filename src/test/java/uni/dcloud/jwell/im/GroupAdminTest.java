/*
 * Calls the module's group-admin methods by name with JSON argument text, then checks the effect
 * by sending as other users through the server. sendAs gives null when a send went through and the
 * error code otherwise. The tests cover muting one member, muting a whole group while allowing one
 * member, and a plain member's attempts being refused with success 0. newestDigest reads the
 * newest message of a group through setupCovesation, so a test can wait for the notice that each
 * change produces.
 */
package uni.dcloud.jwell.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Muting and allowing members and muting a whole group, as the server then enforces them. */
public class GroupAdminTest extends ImTest {

    /** The error code of another user's send to the group, null when it went through. */
    private static Integer sendAs(String uid, String group) {
        JSONObject answer = as(uid, "/im/send", JSON.parse("{conversation:{type:1,target:'" + group + "',line:0},payload:{contentType:1,searchableContent:'x'}}"));
        // A send that went through answers with a messageUid; any other answer is treated as an
        // error and its code returned.
        return answer.containsKey("messageUid") ? null : answer.getInteger("code");
    }

    private String newestDigest(String group) {
        return call("setupCovesation", "{conversation:{type:1,target:'" + group + "',line:0},count:1}").getJSONArray("list").getJSONObject(0).getString("digest");
    }

    @Test
    public void muteAndUnmuteAMember() {
        login();
        // memberIds and notifyLines arrive as JSON array text here.
        assertEquals(1, call("muteGroupMember", "{groupId:'" + GROUP + "',isSet:1,memberIds:'[\"" + WANG + "\"]',notifyLines:'[0]'}").getIntValue("success"));
        JSONArray muted = call("loadMutedMemberList", "{target:'" + GROUP + "',type:3}").getJSONArray("mutedMemberList");
        assertEquals(WANG, muted.getJSONObject(0).getString("memberId"));
        // The muted member is rejected while another member can still send.
        assertNotNull(sendAs(WANG, GROUP));
        assertNull(sendAs(LISI, GROUP));

        assertEquals(1, call("muteGroupMember", "{groupId:'" + GROUP + "',isSet:0,memberIds:'[\"" + WANG + "\"]',notifyLines:'[0]'}").getIntValue("success"));
        assertEquals(0, call("loadMutedMemberList", "{target:'" + GROUP + "',type:3}").getJSONArray("mutedMemberList").size());
        assertNull(sendAs(WANG, GROUP));
    }

    @Test
    public void muteTheGroupButAllowOneMember() {
        login();
        // Here memberIds and notifyLines are real JSON arrays, so both forms are accepted.
        assertEquals(1, call("allowGroupMember", "{groupId:'" + SYNERGY + "',isSet:1,memberIds:['" + LISI + "'],notifyLines:[0]}").getIntValue("success"));
        // Waiting for this notice confirms the allow took effect before the group is muted.
        waitFor(() -> "你已将 李四 解除禁言".equals(newestDigest(SYNERGY)));
        assertEquals(1, call("modifyGroupInfoMute", "{target:'" + SYNERGY + "',mute:1}").getIntValue("success"));
        waitFor(() -> "你开启了全员禁言".equals(newestDigest(SYNERGY)));
        // refresh 0 reads the stored group info, which must already show mute 1.
        assertEquals(1, call("getGroupInfo", "{groupId:'" + SYNERGY + "',refresh:0}").getJSONObject("groupInfo").getIntValue("mute"));
        assertNotNull(sendAs(WANG, SYNERGY));
        // The allowed member can still send while the whole group is muted.
        assertNull(sendAs(LISI, SYNERGY));

        assertEquals(1, call("modifyGroupInfoMute", "{target:'" + SYNERGY + "',mute:0}").getIntValue("success"));
        assertNull(sendAs(WANG, SYNERGY));
    }

    @Test
    public void aMemberCannotMuteOthers() {
        login();
        // ME only belongs to SERVICES as a plain member, so all three calls must report success 0.
        assertEquals(0, call("muteGroupMember", "{groupId:'" + SERVICES + "',isSet:1,memberIds:'[\"" + LISI + "\"]',notifyLines:'[0]'}").getIntValue("success"));
        assertEquals(0, call("modifyGroupInfoMute", "{target:'" + SERVICES + "',mute:1}").getIntValue("success"));
        assertEquals(0, call("allowGroupMember", "{groupId:'" + SERVICES + "',isSet:1,memberIds:['" + ME + "'],notifyLines:[0]}").getIntValue("success"));
    }
}
